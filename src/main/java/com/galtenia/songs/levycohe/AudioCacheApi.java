package com.galtenia.songs.levycohe;

/**
 * The audio cache as its clients see it; AudioCacheService implements it.
 */
interface AudioCacheApi {
	/**
	 * Both calls name the remote file by its fromUri address.
	 */
	boolean download(String fromUri, boolean overwrite, boolean autoplay, android.app.PendingIntent intent);

	boolean delete(String fromUri);
}
