/*
 * Marks one key as downloaded in a cache file and saves it, on the IntentService worker thread.
 * The map comes from AudioCacheService's registry when one is registered under the file's name,
 * otherwise from the file, otherwise it is a new empty map. The map is changed in place, so a
 * registered map sees the change at once, and it is then written straight to the file.
 */
package com.galtenia.songs.levycohe;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * SET_DOWNLOADED records KEY as downloaded at PATH in the cache file AUDIO_CACHE_FILENAME, which is not
 * the service's current one, and saves that file. It broadcasts SAVED, ERROR or CANCELLED with all the
 * extras it was given (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT among them).
 */
public class AudioCacheUpdater extends IntentService {
	static final String ACTION_SET_DOWNLOADED = "com.galtenia.songs.levycohe.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String BROADCAST_PREFIX = "com.galtenia.songs.levycohe.AudioCacheUpdater.broadcast.";
	private static final String EXTRA_PREFIX = "com.galtenia.songs.levycohe.extra.";

	private volatile boolean cancelled;

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action is dropped without a broadcast.
		if (!ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			return;
		}
		final String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
		final String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
		final String path = intent.getStringExtra(EXTRA_PREFIX + "PATH");
		String result = "ERROR";
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try (FileInputStream in = openFileInput(filename)) {
					map = AudioCacheMap.readFrom(in);
				} catch (FileNotFoundException e) {
					// A cache file that does not exist yet starts as an empty map.
					map = new AudioCacheMap(null);
				}
			}
			// Path comes before pin and status: setFilePath may delete a file at the path it
			// replaces, and isCached needs both pinned and a non-empty path.
			map.setFilePath(key, path);
			map.setPinned(key, true);
			map.setItemStatus(key, CacheItem.ItemStatus.DOWNLOADED);
			// A cancelled update keeps its change in a registered map but skips the write.
			if (cancelled) {
				result = "CANCELLED";
			} else {
				try (FileOutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
					map.writeTo(out);
				}
				result = "SAVED";
			}
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
