package com.galtenia.songs.levycohe;

/**
 * Told when a cache entry's status changes; filename is the entry's URL.
 */
interface StatusListener {
	void onStatusChanged(String filename, CacheItem.ItemStatus status);
}
