/*
 * Reads the tag fields of a packaged audio asset in the background and passes them to a listener.
 * doInBackground points a MediaMetadataRetriever at the asset's byte range, read turns its four
 * fields into a Metadata, and onResult hands that on with TASK_ID.
 */
package com.galtenia.songs.levycohe;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a packaged track's title, album, artist and year from its asset.
 */
final class AssetMetadataTask extends MetadataTask<AssetFileDescriptor, Metadata> {
	private final MetadataListener listener;

	AssetMetadataTask(MetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected Metadata doInBackground(AssetFileDescriptor... descriptors) {
		final MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The offset and length pick out this track's bytes inside the file that the
			// descriptor opens, which holds more than this one asset.
			retriever.setDataSource(descriptors[0].getFileDescriptor(), descriptors[0].getStartOffset(), descriptors[0].getLength());
			return read(retriever);
		} catch (RuntimeException e) {
			// A source that the retriever cannot read gives null instead of a failure.
			return null;
		} finally {
			try {
				retriever.release();
				descriptors[0].close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	static Metadata read(MediaMetadataRetriever retriever) {
		return new Metadata(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
				retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
	}

	@Override
	void onResult(Metadata metadata) {
		listener.onTaskComplete(TASK_ID, metadata);
	}
}
