package com.galtenia.songs.levycohe;

/**
 * Forwards Shoutcast info for one item to the owner activity.
 */
final class Audio535668$16 implements ShoutcastInfoLoader.Listener {
	final Audio535668 owner;
	final AudioItem item;

	Audio535668$16(Audio535668 a, AudioItem audio_item) {
		owner = a;
		item = audio_item;
	}

	@Override
	public final void onShoutcastInfo(ShoutcastInfo info) {
		Audio535668.access$3300(owner, item, info);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only error codes -1 and -3 keep the HTML response on the owner; other errors are dropped
		// silently.
		if (errorCode == -1 || errorCode == -3) {
			owner.lastBadHtml = html;
		}
	}
}
