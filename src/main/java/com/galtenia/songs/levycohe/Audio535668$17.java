package com.galtenia.songs.levycohe;

final class Audio535668$17 implements TrackInfoListener {
	final Audio535668 owner;
	final AudioItem item;

	Audio535668$17(Audio535668 a, AudioItem audio_item) {
		owner = a;
		item = audio_item;
	}

	/**
	 * Fills the owner's track info fields, then swaps dialog 3 for dialog 2.
	 */
	@Override
	public final void onTrackInfo(TrackInfo info) {
		owner.removeDialog(3);
		Audio535668.access$5300(owner);
		owner.trackInfoTitle = item.title;
		// A null result still shows the dialog, with the artist, album and year left empty.
		if (info != null) {
			owner.trackInfoArtist = info.artist;
			owner.trackInfoAlbum = info.album;
			owner.trackInfoYear = info.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		// The fields must be set before this call and before showDialog, which reads them.
		Audio535668.access$5100(owner);
		owner.showingTrackInfo = true;
		Audio535668.access$5500(owner);
		owner.showDialog(2);
	}
}
