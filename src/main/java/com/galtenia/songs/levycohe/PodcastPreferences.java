package com.galtenia.songs.levycohe;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The user's playback settings.
 */
final class PodcastPreferences {
	static final String STREAM_TYPE = "stream_type";

	private PodcastPreferences() {
	}

	static StreamType getStreamType(Context context) {
		final String name = PreferenceManager.getDefaultSharedPreferences(context).getString(STREAM_TYPE, StreamType.STREAM.name());
		// An unset preference gives STREAM; a stored name that is no StreamType throws
		// IllegalArgumentException.
		return StreamType.valueOf(name);
	}
}
