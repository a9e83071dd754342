package com.galtenia.songs.levycohe;

import android.os.Environment;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache's entries by URL, and the folder on external storage that holds their files. A status
 * change is told to statusListener; a file that a new path replaces is deleted and told to deleteListener.
 */
class AudioCacheMap {

	interface DeleteListener {
		void onDeleteResult(String url, String path, boolean success);
	}

	/** A map that stays empty; it is never given listeners. */
	static final AudioCacheMap EMPTY_MAP = new AudioCacheMap(null);

	private static final int FILE_VERSION = 1;

	/**
	 * Concurrent, because service worker threads and the main thread can both reach the same map.
	 */
	private final Map<String, CacheItem> items = new ConcurrentHashMap<String, CacheItem>();
	volatile StatusListener statusListener;
	volatile DeleteListener deleteListener;

	AudioCacheMap(DeleteListener deleteListener) {
		this.deleteListener = deleteListener;
	}

	String getCacheDir() {
		return new File(Environment.getExternalStorageDirectory(), "flavour songs/audio cache").getAbsolutePath();
	}

	boolean hasItem(String url) {
		return url != null && items.containsKey(url);
	}

	CacheItem getItem(String url) {
		final CacheItem item = url != null ? items.get(url) : null;
		// An unknown or null URL gets CacheItem.empty() in place of a stored entry.
		return item != null ? item : CacheItem.empty();
	}

	CacheItem.ItemStatus getStatus(String url) {
		return getItem(url).status;
	}

	/** A URL is cached while its downloaded file is kept (pinned) at a known path. */
	boolean isCached(String url) {
		final CacheItem item = getItem(url);
		// A pinned entry with an empty path does not count as cached.
		return item.pinned && item.filePath.length() > 0;
	}

	String getFilePath(String url) {
		return getItem(url).filePath;
	}

	/** A path in the cache folder that no earlier download of the URL used. */
	String newFilePath(String url) {
		// Keeps the last path segment with other characters replaced by '_', so "x/my song.mp3"
		// gives "my_song.mp3". An address ending in '/' leaves an empty name, which becomes
		// "audio".
		String name = url.substring(url.lastIndexOf('/') + 1).replaceAll("[^A-Za-z0-9._-]", "_");
		if (name.length() == 0) {
			name = "audio";
		}
		// The URL's hash and nanoTime set names apart, so a repeat download of one URL gets a new
		// path.
		return new File(getCacheDir(), Integer.toHexString(url.hashCode()) + "_" + System.nanoTime() + "_" + name).getAbsolutePath();
	}

	/** Sets the URL's file path; a file at the path it replaces is deleted. */
	void setFilePath(String url, String path) {
		final CacheItem item = obtain(url);
		final String oldPath = item.filePath;
		// A null path is stored as empty, which means no file.
		item.filePath = path != null ? path : "";
		// The old file is deleted only when the path really changes, so setting the same path
		// again keeps the file. The listener hears a failed delete too.
		if (oldPath.length() > 0 && !oldPath.equals(item.filePath) && new File(oldPath).exists()) {
			final boolean deleted = new File(oldPath).delete();
			// Read once into a local, so a listener cleared by another thread between the check
			// and the call is never called as null.
			final DeleteListener listener = deleteListener;
			if (listener != null) {
				listener.onDeleteResult(url, oldPath, deleted);
			}
		}
	}

	void setItemStatus(String url, CacheItem.ItemStatus status) {
		obtain(url).status = status;
		final StatusListener listener = statusListener;
		if (listener != null) {
			listener.onStatusChanged(url, status);
		}
	}

	void setPinned(String url, boolean pinned) {
		obtain(url).pinned = pinned;
	}

	void setItemProgress(String url, int progress) {
		obtain(url).progress = progress;
	}

	/** Takes every entry of the other map, over this map's entry for the same URL. */
	void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
			items.put(entry.getKey(), entry.getValue().copy());
		}
	}

	/**
	 * Creates the entry on first use, so the setters accept any URL.
	 */
	private CacheItem obtain(String url) {
		CacheItem item = items.get(url);
		if (item == null) {
			item = new CacheItem();
			items.put(url, item);
		}
		return item;
	}

	/**
	 * Layout: version, count, then for each entry its URL, status name, pinned, path and progress,
	 * in the order readFrom reads them. writeUTF throws for a string over 65535 encoded bytes.
	 */
	void writeTo(OutputStream stream) throws IOException {
		final DataOutputStream out = new DataOutputStream(stream);
		out.writeInt(FILE_VERSION);
		out.writeInt(items.size());
		for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
			final CacheItem item = entry.getValue();
			out.writeUTF(entry.getKey());
			// Status is stored by its enum name, so renaming a constant makes older files
			// unreadable.
			out.writeUTF(item.status.name());
			out.writeBoolean(item.pinned);
			out.writeUTF(item.filePath);
			out.writeInt(item.progress);
		}
		out.flush();
	}

	static AudioCacheMap readFrom(InputStream stream) throws IOException {
		final DataInputStream in = new DataInputStream(stream);
		// A different version, or an unknown status name below, becomes an IOException, so callers
		// treat it like a broken file.
		if (in.readInt() != FILE_VERSION) {
			throw new IOException("Not an audio cache file");
		}
		// A map read from a file starts with no listeners.
		final AudioCacheMap map = new AudioCacheMap(null);
		// A count of zero or less gives an empty map.
		for (int count = in.readInt(); count > 0; count--) {
			final CacheItem item = new CacheItem();
			final String url = in.readUTF();
			try {
				item.status = CacheItem.ItemStatus.valueOf(in.readUTF());
			} catch (IllegalArgumentException e) {
				throw new IOException("Not an audio cache file", e);
			}
			item.pinned = in.readBoolean();
			item.filePath = in.readUTF();
			item.progress = in.readInt();
			map.items.put(url, item);
		}
		return map;
	}
}
