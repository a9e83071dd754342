package com.galtenia.songs.levycohe;

/**
 * Told when a cache entry's status changes.
 */
interface StatusListener {
	/**
	 * Called only for status changes, not for path or pin changes.
	 */
	void onStatusChanged(String url, CacheItem.ItemStatus status);
}
