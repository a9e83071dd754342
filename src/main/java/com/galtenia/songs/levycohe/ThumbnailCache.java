package com.galtenia.songs.levycohe;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.util.LruCache;

/**
 * The app's one cache of photo thumbnails by asset path, bounded by the bytes of their bitmaps.
 */
final class ThumbnailCache {
	private static ThumbnailCache instance;

	/**
	 * Bounded by bytes: a 256x256 ARGB_8888 bitmap counts 262,144, so 32 of them fit in 8 MiB.
	 */
	private final LruCache<String, BitmapDrawable> thumbnails = new LruCache<String, BitmapDrawable>(8 * 1024 * 1024) {
		@Override
		protected int sizeOf(String path, BitmapDrawable thumbnail) {
			return thumbnail.getBitmap().getByteCount();
		}
	};

	private ThumbnailCache() {
	}

	/**
	 * Synchronized, so concurrent callers get the same instance.
	 */
	static synchronized ThumbnailCache getInstance(Context context) {
		if (instance == null) {
			instance = new ThumbnailCache();
		}
		return instance;
	}

	/** The cached thumbnail of path; when there is none yet, the loader is started and null returned. */
	BitmapDrawable getThumbnail(String path, PhotoLoadTask loader) {
		final BitmapDrawable thumbnail = thumbnails.get(path);
		// Every miss starts the given loader, so repeated misses for one path start repeated
		// loads.
		if (thumbnail == null) {
			loader.execute(this);
		}
		return thumbnail;
	}

	void put(String path, BitmapDrawable thumbnail) {
		thumbnails.put(path, thumbnail);
	}
}
