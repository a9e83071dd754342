/*
 * Writes a registered cache map to app-private storage on the IntentService worker thread.
 * onStartCommand puts the service in the foreground before each request is queued. onHandleIntent
 * writes to a .part file and then renames that file onto the cache file's name; the result name is
 * appended to the broadcast prefix.
 */
package com.galtenia.songs.levycohe;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under a cache file's name to that file, then broadcasts SAVED, ERROR or
 * CANCELLED with its FILENAME. It is started in the foreground, so it shows the cache's notification
 * while it writes.
 */
public class AudioCacheSaver extends IntentService {
	private static final String BROADCAST_PREFIX = "com.galtenia.songs.levycohe.AudioCacheSaver.broadcast.";
	static final String EXTRA_FILENAME = "com.galtenia.songs.levycohe.extra.FILENAME";

	private volatile boolean cancelled;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		startForeground(R.id.audio_download_notification, new NotificationCompat.Builder(this, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_sys_download).build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		// When no map is registered under that name, the result is ERROR and no file is touched.
		final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		String result = "ERROR";
		if (map != null) {
			final File part = getFileStreamPath(filename + ".part");
			try (FileOutputStream out = new FileOutputStream(part)) {
				map.writeTo(out);
			} catch (IOException e) {
				e.printStackTrace();
			}
			// A cancelled save deletes its .part file, so the cache file keeps its last saved
			// contents.
			if (cancelled) {
				part.delete();
				result = "CANCELLED";
			} else if (part.renameTo(getFileStreamPath(filename))) {
				result = "SAVED";
			}
		}
		final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
