package com.galtenia.songs.levycohe;

/**
 * Fallback that shows the track info dialog with only the item's title and description.
 */
final class Audio535668$18 implements Runnable {
	final Audio535668 owner;
	final AudioItem item;

	Audio535668$18(Audio535668 a, AudioItem audio_item) {
		owner = a;
		item = audio_item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Audio535668.access$5300(owner);
		// The call order differs from the TrackInfoListener path: this call runs here before the
		// fields are filled.
		Audio535668.access$5500(owner);
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		Audio535668.access$5100(owner);
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
