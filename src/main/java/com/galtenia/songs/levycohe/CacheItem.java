package com.galtenia.songs.levycohe;

/**
 * One URL's entry in the audio cache: where it stands, whether its file is kept on disk (pinned), the
 * file's path and the playback progress saved for it.
 */
final class CacheItem {
	enum ItemStatus { NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED }

	/**
	 * Shared by every unknown URL, so callers copy it before changing any field.
	 */
	private static final CacheItem EMPTY = new CacheItem();

	volatile ItemStatus status = ItemStatus.NONE;
	volatile boolean pinned;
	volatile String filePath = "";
	volatile int progress;

	/** The shared entry for a URL the cache does not know. */
	static CacheItem empty() {
		return EMPTY;
	}

	/**
	 * Each field is read on its own, so a copy taken while another thread writes can mix old and
	 * new values.
	 */
	CacheItem copy() {
		final CacheItem item = new CacheItem();
		item.status = status;
		item.pinned = pinned;
		item.filePath = filePath;
		item.progress = progress;
		return item;
	}
}
