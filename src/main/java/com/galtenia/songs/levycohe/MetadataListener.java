package com.galtenia.songs.levycohe;

/**
 * Told when a metadata fetch ends; metadata is null when the track could not be read.
 */
interface MetadataListener {
	/**
	 * When metadata is not null, none of its fields are null.
	 */
	void onTaskComplete(int id, Metadata metadata);
}
