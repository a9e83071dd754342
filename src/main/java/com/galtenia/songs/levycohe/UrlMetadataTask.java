/*
 * Points a MediaMetadataRetriever at the track's address with an empty header map and lets
 * AssetMetadataTask.read pull the fields out. It returns null when the source cannot be read. The
 * retriever is released on every path, and onResult hands the outcome to the listener under
 * TASK_ID.
 */
package com.galtenia.songs.levycohe;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote track's title, album, artist and year from its address.
 */
final class UrlMetadataTask extends MetadataTask<String, Metadata> {
	private final MetadataListener listener;

	UrlMetadataTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected Metadata doInBackground(String... urls) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			retriever.setDataSource(urls[0], new HashMap<String, String>());
			return AssetMetadataTask.read(retriever);
		} catch (RuntimeException e) {
			return null;
		} finally {
			try {
				// A failure to release is only logged, so the metadata already read is still
				// returned.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	void onResult(Metadata metadata) {
		listener.onTaskComplete(TASK_ID, metadata);
	}
}
