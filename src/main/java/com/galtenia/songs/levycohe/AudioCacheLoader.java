/*
 * Runs on the IntentService worker thread, one request at a time, and answers with a local
 * broadcast whose action is the prefix plus the result name. A map that was read in full is
 * registered with AudioCacheService only if the service was not destroyed in the meantime.
 */
package com.galtenia.songs.levycohe;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads a cache file into a map registered under the file's name, then broadcasts LOADED,
 * FILE_NOT_FOUND, ERROR or CANCELLED with the FILENAME and MERGE_AND_DELETE extras it was given.
 */
public class AudioCacheLoader extends IntentService {
	private static final String BROADCAST_PREFIX = "com.galtenia.songs.levycohe.AudioCacheLoader.broadcast.";
	static final String EXTRA_FILENAME = "com.galtenia.songs.levycohe.extra.FILENAME";
	static final String EXTRA_MERGE_AND_DELETE = "com.galtenia.songs.levycohe.extra.MERGE_AND_DELETE";

	/**
	 * Set by onDestroy and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try (FileInputStream in = openFileInput(filename)) {
			final AudioCacheMap map = AudioCacheMap.readFrom(in);
			// A cancelled load has still read the whole file, but it leaves the registry
			// untouched.
			if (cancelled) {
				result = "CANCELLED";
			} else {
				AudioCacheService.registerCacheMap(filename, map);
				result = "LOADED";
			}
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | RuntimeException e) {
			result = "ERROR";
		}
		final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	@Override
	public void onDestroy() {
		cancelled = true;
		super.onDestroy();
	}
}
