/*
 * Runs an Android service that keeps one current AudioCacheMap of audio files keyed by source URI,
 * and drives helper services by intent: FileDownloader fetches files, AudioCacheSaver and
 * AudioCacheLoader write and read cache list files, and AudioCacheUpdater records downloads that
 * finish for a cache file other than the current one. Requests arrive as onStartCommand actions or
 * as AudioCacheApi calls on the bound service. Results come back as local broadcasts to four
 * receivers registered in onCreate. These receivers update the map, the pending URI set and the
 * active download count, then rebroadcast status to clients. Each status change stamps
 * lastChangeTime, and when the last active download ends the map is saved if it changed and the
 * foreground notification is removed. A static registry keyed by file name holds the maps that
 * getCacheMap looks up.
 */
package com.galtenia.songs.levycohe;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The AudioCacheApi methods forward to the current cacheMap and return a neutral value (false, ""
 * or an empty item) when there is no map.
 */
public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Shared by every instance and created on the first registration. A ConcurrentHashMap rejects
	 * null keys and values, so registerCacheMap filters both out.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	/**
	 * Set only from savingStartTime when a save reports SAVED. hasChanged compares it with
	 * lastChangeTime.
	 */
	private long lastSaveTime;
	/**
	 * Stamped by every status change and by the loader receiver after a load or merge.
	 */
	private long lastChangeTime;
	/**
	 * When the running save began; its SAVED result makes this the lastSaveTime, so a change made
	 * while it runs is still saved next time.
	 */
	private long savingStartTime;
	/**
	 * URIs whose downloads were started and have not yet ended. The set is reset to null whenever
	 * its last entry is removed, so every reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Raised once per download that download() starts. When a finished download brings it to zero
	 * or below, it is reset to 0, the map is saved and foreground mode ends.
	 */
	private int activeDownloads;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Name of the file the loader is working on, or "" when idle; loadFile uses it to skip a
	 * second load of the same name. It stays null until onCreate sets it.
	 */
	private String loadingFile;
	/**
	 * Name of the file the saver is working on, or "" when idle; startSaver uses it to skip a
	 * second save of the same name.
	 */
	private String savingFile;
	/**
	 * Name under which the current cacheMap is saved and registered; defaults for SAVE_CACHE and
	 * LOAD_CACHE requests that carry no file name.
	 */
	String currentFile = "";
	/**
	 * A file name that is loaded once a save ends, whether it succeeded, was cancelled or failed.
	 * loadFile clears it when it starts that same name.
	 */
	private String queuedFile = "";
	/**
	 * When not null, it receives each status change after the broadcast has been sent.
	 */
	private StatusListener clientListener;
	LocalBroadcastManager broadcastManager;

	/**
	 * An empty name is ignored, and a null map removes the entry. For example, ("a", m) stores m,
	 * and ("a", null) removes "a".
	 */
	public static void registerCacheMap(String filename, AudioCacheMap cacheMap)
	{
		if (filename == null || filename.length() <= 0) return;
		
		if (cacheMaps == null) cacheMaps = new ConcurrentHashMap<>();
		if (cacheMaps != null)
		{
			if (cacheMap != null) {
				cacheMaps.put(filename, cacheMap);
			}
			else {
				cacheMaps.remove(filename);
			}
		}
	}
	
	/**
	 * Reads the flag that markNotFound writes under "notfound_" plus the name in the private
	 * "AudioCacheService" preferences. An empty name, or one never marked, returns false.
	 */
	static boolean isNotFound(Context context, String filename)
	{
		if (filename.length() <= 0) return false;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		return prefs != null ? prefs.getBoolean("notfound_" + filename, false) : false;
	}
	
	/**
	 * The flag is never cleared in this service. apply() writes it to disk in the background, but
	 * later reads in this process already see it.
	 */
	private static void markNotFound(Context context, String filename)
	{
		if (filename == null || filename.length() <= 0) return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs == null) return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null) return;
		editor.putBoolean("notfound_" + filename, true);
		editor.apply();
	}
	
	/**
	 * Does nothing unless a status change is newer than the last completed save.
	 */
	private void saveCurrent()
	{
		if (hasChanged())
		{
			startSaver(currentFile, cacheMap);
		}
	}
	
	/**
	 * The map is registered under the name before the saver starts, because the intent carries
	 * only the file name. A request for the name already being saved is dropped; savingStartTime
	 * lets a change made during that save still count as unsaved afterwards.
	 */
	private void startSaver(String filename, AudioCacheMap cacheMap)
	{
		if ((filename == null) || (filename.length() <= 0)) return;
		if (cacheMap == null) return;
		if (filename.equals(savingFile)) return;
		Intent intent = new Intent(this, AudioCacheSaver.class);
		registerCacheMap(filename, cacheMap);
		intent.putExtra("com.galtenia.songs.levycohe.extra.FILENAME", filename);
		savingFile = filename;
		savingStartTime = System.currentTimeMillis();
		// The saver is started as a foreground service, so on API 26+ it can start even while the
		// app is in the background.
		ContextCompat.startForegroundService(this, intent);
	}
	
	/**
	 * For example, a change at 1000 followed by a save that began at 900 leaves lastSaveTime at
	 * 900, so the result is true and the map is saved again.
	 */
	private boolean hasChanged()
	{
		return lastChangeTime > lastSaveTime;
	}
	
	public static AudioCacheMap getCacheMap(String filename)
	{
		if (filename == null || filename.length() <= 0 || cacheMaps == null) return null;
		return cacheMaps.get(filename);
	}
	
	/**
	 * The builder is built once and reused. PROGRESS updates change its text and progress bar and
	 * post it under the same id that startForeground uses. Its "audio_cache" channel is created in
	 * onCreate on API 26+.
	 */
	private NotificationCompat.Builder getNotificationBuilder()
	{
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
				.setContentTitle(getString(R.string.status_downloading))
				.setCategory(Notification.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setTicker("")
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Turns a map-driven deletion result into either a DELETED broadcast or an ERROR broadcast
	 * that carries the path.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onDeleteResult(String url, String path, boolean success)
		{
			if (success) {
				broadcastDeleted(url, path);
			}
			else {
				broadcastErrorMessage(url, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * The current map. switchTo and the merge load replace it, and onDestroy sets it to null,
	 * which is why every API method checks it first.
	 */
	AudioCacheMap cacheMap = new AudioCacheMap(deleteListener);
	/**
	 * Every status change marks the map as unsaved by stamping lastChangeTime, so the next
	 * saveCurrent writes it.
	 */
	private StatusListener statusListener = new StatusListener() {
		@Override
		public void onStatusChanged(String url, CacheItem.ItemStatus status)
		{
			lastChangeTime = System.currentTimeMillis();
			broadcastChange(url, status);
			if (clientListener != null) {
				clientListener.onStatusChanged(url, status);
			}
		}
	};

	/**
	 * The set is created lazily. Adding a URI that is already present changes nothing.
	 */
	private void addPending(String url)
	{
		if (pendingDownloads == null) pendingDownloads = new ArraySet<String>();
		pendingDownloads.add(url);
	}

	/**
	 * The status is sent as its enum name, so receivers must parse it with ItemStatus.valueOf.
	 */
	void broadcastChange(String url, CacheItem.ItemStatus status)
	{
		Intent intent = new Intent();
		intent.setAction("com.galtenia.songs.levycohe.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galtenia.songs.levycohe.extra.STATUS", status.name());
		intent.putExtra("com.galtenia.songs.levycohe.extra.FILE", url);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloading(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.galtenia.songs.levycohe.AudioCache.broadcast.DOWNLOADING");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galtenia.songs.levycohe.extra.FROM_URI", fromUri);
		intent.putExtra("com.galtenia.songs.levycohe.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDownloaded(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.galtenia.songs.levycohe.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galtenia.songs.levycohe.extra.FROM_URI", fromUri);
		intent.putExtra("com.galtenia.songs.levycohe.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastDeleted(String fromUri, String toPath)
	{
		Intent intent = new Intent();
		intent.setAction("com.galtenia.songs.levycohe.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galtenia.songs.levycohe.extra.FROM_URI", fromUri);
		intent.putExtra("com.galtenia.songs.levycohe.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.galtenia.songs.levycohe.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galtenia.songs.levycohe.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastSaved(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.galtenia.songs.levycohe.AudioCache.broadcast.SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galtenia.songs.levycohe.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	void broadcastCancelled(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.galtenia.songs.levycohe.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galtenia.songs.levycohe.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sends ERROR with an empty FILE extra and no ERROR_MESSAGE.
	 */
	void broadcastError()
	{
		Intent intent = new Intent();
		intent.setAction("com.galtenia.songs.levycohe.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galtenia.songs.levycohe.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	// Sends the message in the FILE extra
	void broadcastErrorMessage(String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.galtenia.songs.levycohe.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galtenia.songs.levycohe.extra.FILE", message);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Unlike the one-argument form, the text goes in ERROR_MESSAGE and FILE carries the URI or
	 * name.
	 */
	void broadcastErrorMessage(String filename, String message)
	{
		Intent intent = new Intent();
		intent.setAction("com.galtenia.songs.levycohe.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.galtenia.songs.levycohe.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.galtenia.songs.levycohe.extra.FILE", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the current map under any given name, which need not be currentFile, without checking
	 * hasChanged.
	 */
	void saveCache(String filename)
	{
		startSaver(filename, cacheMap);
	}

	// Makes the given cache file the current one, loading it if it is not registered yet
	void switchTo(final String filename, boolean saveChanges)
	{
		// For an unregistered name, a fresh empty map is registered at once and the loader is
		// started. A later call for the same name, such as the one from the loader's LOADED
		// result, finds the registered map and takes the else branch.
		AudioCacheMap newCacheMap = getCacheMap(filename);
		if (newCacheMap == null) {
			cacheMap = new AudioCacheMap(deleteListener);
			cacheMap.statusListener = statusListener;
			registerCacheMap(filename, cacheMap);
			loadFile(filename);
		}
		else {
			newCacheMap.deleteListener = deleteListener;
			newCacheMap.statusListener = statusListener;
			// Only when saveChanges is set and the maps differ is the outgoing map passed to the
			// incoming map's mergeFrom before the swap.
			if (saveChanges && cacheMap != null && newCacheMap != cacheMap) newCacheMap.mergeFrom(cacheMap);
			cacheMap = newCacheMap;
		}
		currentFile = filename;
	}

	/**
	 * loadingFile is cleared by the loader receiver's CANCELLED, FILE_NOT_FOUND and ERROR results,
	 * and by LOADED only when the name is currentFile.
	 */
	void loadFile(String filename)
	{
		if ((filename == null) || (filename.length() <= 0)) return;
		if (filename.equals(loadingFile)) return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("com.galtenia.songs.levycohe.extra.FILENAME", filename);
		loadingFile = filename;
		startService(intent);
		if (filename.equals(queuedFile)) queuedFile = "";
	}

	boolean isPending(String fromUri)
	{
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}
	
	/**
	 * Returns true when the URI is already pending, already cached with its file on disk, or a
	 * download was started. Returns false when there is no map, the URI is null or empty, or the
	 * device is offline.
	 */
	public boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent intent)
	{
		// Checked first, so a repeated request neither starts a second downloader nor raises
		// activeDownloads twice.
		if (isPending(fromUri)) return true;
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			if (!overwrite) {
				// A cached entry whose file is missing falls through to a new download. With
				// overwrite set, this check is skipped entirely.
				if (cacheMap.isCached(fromUri)) {
					String toPath = cacheMap.getFilePath(fromUri);
					File file = new File(toPath);
					if (file.exists()) {
						cacheMap.setItemStatus(fromUri, CacheItem.ItemStatus.READY);
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.galtenia.songs.levycohe.AudioCache.broadcast.ALREADY_IN_CACHE");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.galtenia.songs.levycohe.extra.FROM_URI", fromUri);
						broadcastIntent.putExtra("com.galtenia.songs.levycohe.extra.TO_PATH", toPath);
						broadcastManager.sendBroadcast(broadcastIntent);
						return true;
					}
				}
			}

			if (NetworkUtil.isOnline()) {
				// Only a download that is started raises activeDownloads and shows the notification;
				// its finish lowers the count again.
				Notification notification = getNotificationBuilder().setContentText("").build();
				// The count is raised before startForeground, and each DOWNLOADED, CANCELLED or
				// ERROR result for a pending URI lowers it again.
				++activeDownloads;
				startForeground(R.id.audio_download_notification, notification);
				cacheMap.setItemStatus(fromUri, CacheItem.ItemStatus.QUEUED);
				// mkdirs returns false when the directory already exists, and that result is
				// ignored.
				new File(cacheMap.getCacheDir()).mkdirs();
				// The new path is stored in the map first, and the intent then reads it back from
				// there.
				String toPath = cacheMap.newFilePath(fromUri);
				cacheMap.setFilePath(fromUri, toPath);
				Intent downloaderIntent = new Intent(this, FileDownloader.class);
				downloaderIntent.putExtra("com.galtenia.songs.levycohe.extra.FROM_URI", fromUri);
				downloaderIntent.putExtra("com.galtenia.songs.levycohe.extra.TO_PATH", cacheMap.getFilePath(fromUri));
				downloaderIntent.putExtra("com.galtenia.songs.levycohe.extra.ACCEPT_HEADER", "audio/*");
				downloaderIntent.putExtra("com.galtenia.songs.levycohe.extra.AUTOPLAY", autoplay);
				// The current file name is stored with the download, so its results can still
				// reach the right cache file after a switchTo.
				downloaderIntent.putExtra("com.galtenia.songs.levycohe.extra.AUDIO_CACHE_FILENAME", currentFile);
				downloaderIntent.putExtra("com.galtenia.songs.levycohe.extra.TIMESTAMP", System.currentTimeMillis());
				if (intent != null) downloaderIntent.putExtra("com.galtenia.songs.levycohe.extra.AUTOPLAY_INTENT", intent);
				// The overwrite argument only decides whether the cache check above is skipped;
				// the downloader always receives false.
				downloaderIntent.putExtra("com.galtenia.songs.levycohe.extra.OVERWRITE", false);
				ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
				unacceptableMimeTypes.add("text/html");
				downloaderIntent.putStringArrayListExtra("com.galtenia.songs.levycohe.extra.UNACCEPTABLE_MIME_TYPES", unacceptableMimeTypes);
				startService(downloaderIntent);
				// Marked pending only after the downloader has been started. Its broadcasts are
				// delivered later on the main thread.
				addPending(fromUri);
				return true;
			}
		}
		return false;
	}

	public boolean startDownload(String url)
	{
		return download(url, false, false, null);
	}

	/**
	 * Returns false when there is no map, the URI is empty, the device is offline or the URI is
	 * not cached. Otherwise it returns true, even when the stored path is empty and nothing
	 * changes.
	 */
	public boolean delete(String fromUri)
	{
		if (cacheMap == null || fromUri == null || fromUri.length() <= 0 || !NetworkUtil.isOnline() || !cacheMap.isCached(fromUri)) return false;
		final String fileToDelete = cacheMap.getFilePath(fromUri);
		if ((fileToDelete != null) && (fileToDelete.length() > 0)) {
			File file = new File(fileToDelete);
			if (file.exists()) {
				// Runs after the background delete. On success the item is unpinned and reset to
				// READY, just as in the branch where the file is already gone.
				FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
					public void onFinished(boolean deleted)
					{
						if (deleted) {
							cacheMap.setPinned(fromUri, false);
							cacheMap.setItemStatus(fromUri, CacheItem.ItemStatus.READY);
							broadcastDeleted(fromUri, fileToDelete);
						}
						else {
							broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, fileToDelete));
						}
					}
				});
				task.execute(fileToDelete);
				return true;
			}
			else {
				cacheMap.setPinned(fromUri, false);
				cacheMap.setItemStatus(fromUri, CacheItem.ItemStatus.READY);
			}
		}
		return true;
	}
	
	/**
	 * Returns CacheItem.empty() rather than null when there is no map.
	 */
	public CacheItem getItem(String url)
	{
		if (cacheMap != null) return cacheMap.getItem(url);
		return CacheItem.empty();
	}
	
	public boolean hasItem(String url)
	{
		if (cacheMap != null) return cacheMap.hasItem(url);
		return false;
	}
	
	public void setItemStatus(String url, CacheItem.ItemStatus status)
	{
		if (cacheMap != null) cacheMap.setItemStatus(url, status);
	}
	
	public void setItemProgress(String url, int progress)
	{
		if (cacheMap != null) cacheMap.setItemProgress(url, progress);
	}
	
	public boolean isCached(String url)
	{
		if (cacheMap != null) return cacheMap.isCached(url);
		return false;
	}
	
	public String getFilePath(String url)
	{
		if (cacheMap != null) return cacheMap.getFilePath(url);
		return "";
	}
	
	public void setPinned(String url, boolean pinned)
	{
		if (cacheMap != null) cacheMap.setPinned(url, pinned);
	}

	/**
	 * Each bind returns a new ServiceBinder that wraps this instance.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Creates the low-importance notification channel on API 26+, attaches the status listener and
	 * registers the four receivers once each. savingFile and loadingFile are reset to "" as their
	 * receivers are registered.
	 */
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		broadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
				getString(R.string.audio_manager_notification_channel),
				NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer has already created a map, so this mainly covers EMPTY_MAP. The
		// status listener must be attached either way, or changes would not stamp lastChangeTime.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY_MAP) {
			cacheMap = new AudioCacheMap(deleteListener);
		}
		cacheMap.statusListener = statusListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galtenia.songs.levycohe.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.galtenia.songs.levycohe.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.galtenia.songs.levycohe.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.galtenia.songs.levycohe.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.galtenia.songs.levycohe.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) broadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galtenia.songs.levycohe.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.galtenia.songs.levycohe.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.galtenia.songs.levycohe.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFile = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galtenia.songs.levycohe.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.galtenia.songs.levycohe.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.galtenia.songs.levycohe.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.galtenia.songs.levycohe.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFile = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.galtenia.songs.levycohe.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.galtenia.songs.levycohe.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.galtenia.songs.levycohe.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) broadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	/**
	 * savingFile is reset before saveCurrent, so a save already running for currentFile does not
	 * block this final save. Its result is no longer received, because the receivers are
	 * unregistered first.
	 */
	@Override
	public void onDestroy()
	{
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveCurrent();
		
		// The map can remain in the static registry, so detaching the listeners stops it calling
		// back into this destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		cacheMap = null;
		super.onDestroy();
	}
	
	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	/**
	 * START and SET_ITEM only start the service. START_NOT_STICKY means the system does not
	 * restart the service with a null intent after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		String action = intent.getAction();
		if (action.equals("com.galtenia.songs.levycohe.AudioCache.action.START")) {
			// do nothing
		}
		else if (action.equals("com.galtenia.songs.levycohe.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("com.galtenia.songs.levycohe.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) filename = currentFile;
			// With ONLY_IF_CHANGED set and no change since the last save, nothing is saved.
			// Without that flag the save always runs.
			if (!intent.getBooleanExtra("com.galtenia.songs.levycohe.extra.ONLY_IF_CHANGED", false) || hasChanged()) saveCache(filename);
		}

		else if (action.equals("com.galtenia.songs.levycohe.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("com.galtenia.songs.levycohe.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0) filename = currentFile;
			loadFile(filename);
		}

		else if (action.equals("com.galtenia.songs.levycohe.AudioCache.action.SET_ITEM")) {
			// do nothing
		}

		else if (action.equals("com.galtenia.songs.levycohe.AudioCache.action.DOWNLOAD")) {
			String fromUri = intent.getStringExtra("com.galtenia.songs.levycohe.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.galtenia.songs.levycohe.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.galtenia.songs.levycohe.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("com.galtenia.songs.levycohe.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, pendingIntent);
		}

		else if (action.equals("com.galtenia.songs.levycohe.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.galtenia.songs.levycohe.extra.FROM_URI");
			delete(fromUri);
		}

		return START_NOT_STICKY;
	}
	
	/**
	 * Returning true makes the system call onRebind, not onBind, when a client binds again.
	 */
	@Override
	public boolean onUnbind(Intent intent)
	{
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent)
	{
		super.onTaskRemoved(rootIntent);
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String cacheMapFilename = intent.getStringExtra("com.galtenia.songs.levycohe.extra.AUDIO_CACHE_FILENAME");
			// True only when the download was tagged with the file that is current now. Results
			// for any other file are handled only if the current map already has the URI.
			boolean forCurrentFile = cacheMapFilename != null && cacheMapFilename.equals(currentFile);

			if ("com.galtenia.songs.levycohe.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.galtenia.songs.levycohe.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0)) return;
				if (!forCurrentFile && !cacheMap.hasItem(fromUri)) return;
				String toPath = intent.getStringExtra("com.galtenia.songs.levycohe.extra.TO_PATH");
				cacheMap.setItemStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);
				addPending(fromUri);
				broadcastDownloading(fromUri, toPath);
			}

			if ("com.galtenia.songs.levycohe.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.galtenia.songs.levycohe.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0)) return;
				// True when the current map should take the result.
				boolean forCurrentMap = forCurrentFile || cacheMap.hasItem(fromUri);
				
				if (forCurrentMap) {
					String toPath = intent.getStringExtra("com.galtenia.songs.levycohe.extra.TO_PATH");
					cacheMap.setPinned(fromUri, true);
					cacheMap.setItemStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);
					if (intent.getBooleanExtra("com.galtenia.songs.levycohe.extra.AUTOPLAY", false)) {
						PendingIntent pendingIntent = intent.getParcelableExtra("com.galtenia.songs.levycohe.extra.AUTOPLAY_INTENT");
						if (pendingIntent != null) {
							try {
								pendingIntent.send();
							}
							catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Computed before the URI leaves the set. A download tagged with the current
					// file lowers the count even when its URI is not in the set.
					boolean pending = forCurrentFile || isPending(fromUri);
					if (isPending(fromUri)) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					broadcastDownloaded(fromUri, toPath);
					if (pending) {
						// With one active download the count goes 1 → 0, so the map is saved if
						// changed and the notification is removed. A count already at 0 goes to -1
						// and is reset to 0.
						if (--activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
				// This can run after the branch above when the current map holds the URI but the
				// download was tagged with another file. The updater then records it in that file
				// too.
				if (!forCurrentFile) {
					// The download belongs to another cache file: let the updater record it there
					String toPath = intent.getStringExtra("com.galtenia.songs.levycohe.extra.TO_PATH");
					if ((cacheMapFilename == null) || (cacheMapFilename.length() <= 0)) return;
					if ((fromUri == null) || (fromUri.length() <= 0)) return;
					if ((toPath == null) || (toPath.length() <= 0)) return;
					Intent updaterIntent = new Intent(
						"com.galtenia.songs.levycohe.AudioCacheUpdater.action.SET_DOWNLOADED",
						null, getApplicationContext(), AudioCacheUpdater.class);
					// All downloader extras are copied, including AUTOPLAY and its PendingIntent,
					// so the updater's SAVED result can still trigger autoplay.
					if (intent != null) updaterIntent.putExtras(intent.getExtras());
					updaterIntent.putExtra("com.galtenia.songs.levycohe.extra.AUDIO_CACHE_FILENAME", cacheMapFilename);
					updaterIntent.putExtra("com.galtenia.songs.levycohe.extra.KEY", fromUri);
					updaterIntent.putExtra("com.galtenia.songs.levycohe.extra.PATH", toPath);
					ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
				}
			}

			if ("com.galtenia.songs.levycohe.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.galtenia.songs.levycohe.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0)) return;
				if (!forCurrentFile && !cacheMap.hasItem(fromUri)) return;
				long current = intent.getLongExtra("com.galtenia.songs.levycohe.extra.PROGRESS_BYTES", 0), total = intent.getLongExtra("com.galtenia.songs.levycohe.extra.TOTAL_BYTES", 0);
				// The notification text is the last path segment. For example, "/x/songs/a.mp3"
				// gives "a.mp3", and a path with no separator is shown whole.
				String name = "";
				String toPath = intent.getStringExtra("com.galtenia.songs.levycohe.extra.TO_PATH");
				if (toPath != null) {
					name = toPath;
					int separator = toPath.lastIndexOf('/');
					if (separator < 0) separator = toPath.lastIndexOf('\\');
					if (separator >= 0) name = toPath.substring(separator + 1);
				}
				Notification notification = getNotificationBuilder()
					.setContentText(name)
					.setProgress((int) total, (int) current, false).build();
				notificationManager.notify(R.id.audio_download_notification, notification);
			}

			if ("com.galtenia.songs.levycohe.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.galtenia.songs.levycohe.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0)) return;
				if (!forCurrentFile && !cacheMap.hasItem(fromUri)) return;
				// Unlike DOWNLOADED, no client broadcast is sent here; clients see only the
				// CANCELLED status change.
				cacheMap.setItemStatus(fromUri, CacheItem.ItemStatus.CANCELLED);
				boolean pending = forCurrentFile || isPending(fromUri);
				if (pending) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					if (--activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
			}

			if ("com.galtenia.songs.levycohe.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.galtenia.songs.levycohe.extra.FROM_URI");
				if ((fromUri == null) || (fromUri.length() <= 0)) return;
				if (!forCurrentFile && !cacheMap.hasItem(fromUri)) return;
				cacheMap.setItemStatus(fromUri, CacheItem.ItemStatus.ERROR);
				String message = intent.getStringExtra("com.galtenia.songs.levycohe.extra.ERROR_MESSAGE");
				// The downloader's message, when present, is sent in the FILE extra, and an empty
				// FILE is sent otherwise.
				if ((message != null) && (message.length() > 0)) broadcastErrorMessage(message);
				else broadcastError();
				boolean pending = forCurrentFile || isPending(fromUri);
				if (pending) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) pendingDownloads = null;
					}
					if (--activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
			}
		}
	}

	/**
	 * Results are acted on only for the name in savingFile, so results arriving after onDestroy
	 * reset it are ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.galtenia.songs.levycohe.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.galtenia.songs.levycohe.extra.FILENAME");
				if (filename == null || !filename.equals(savingFile)) return;
				// Only SAVED moves lastSaveTime. After a cancelled or failed save, hasChanged
				// stays true and the next saveCurrent tries again.
				lastSaveTime = savingStartTime;
				broadcastSaved(filename);
				savingFile = "";
				// A queued load starts only after the saver has finished with its file.
				if (queuedFile != null && queuedFile.length() > 0) {
					loadFile(queuedFile);
					queuedFile = "";
				}
			}

			if ("com.galtenia.songs.levycohe.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.galtenia.songs.levycohe.extra.FILENAME");
				if (filename == null || !filename.equals(savingFile)) return;
				broadcastCancelled(filename);
				savingFile = "";
				if (queuedFile != null && queuedFile.length() > 0) {
					loadFile(queuedFile);
					queuedFile = "";
				}
			}

			if ("com.galtenia.songs.levycohe.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.galtenia.songs.levycohe.extra.FILENAME");
				if (filename == null || !filename.equals(savingFile)) return;
				broadcastError();
				savingFile = "";
				if (queuedFile != null && queuedFile.length() > 0) {
					loadFile(queuedFile);
					queuedFile = "";
				}
			}
		}
	}

	/**
	 * A MERGE_AND_DELETE LOADED for a file other than currentFile takes over its registered map,
	 * folds the current map in, deletes that file and marks it not found. A plain LOADED matters
	 * only for currentFile.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			AudioCacheMap newCacheMap = null;

			if ("com.galtenia.songs.levycohe.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.galtenia.songs.levycohe.extra.FILENAME");
				if ((filename == null) || (filename.length() <= 0)) return;
				if (intent.getBooleanExtra("com.galtenia.songs.levycohe.extra.MERGE_AND_DELETE", false)) {
					// Merge the loaded map into the current one, then delete its file
					if (filename != null && filename.length() > 0 && !filename.equals(currentFile)) newCacheMap = getCacheMap(filename);
					if (newCacheMap != null) {
						newCacheMap.deleteListener = deleteListener;
						newCacheMap.statusListener = statusListener;
						// The loaded map becomes current and is registered under currentFile, so
						// the merged result is saved under the current name.
						if (newCacheMap != cacheMap && cacheMap != null) newCacheMap.mergeFrom(cacheMap);
						cacheMap = newCacheMap;
						registerCacheMap(currentFile, cacheMap);
					}
					else return;
					// The cache list file lives in the app's private files directory under the
					// given name.
					File cacheListFile = getFileStreamPath(filename);
					String path = cacheListFile.getAbsolutePath();
					if (cacheListFile.exists()) {
						FileDeleteTask task = new FileDeleteTask(new CacheListDeleteListener(AudioCacheService.this, path));
						task.execute(path);
					}
					// Marked not found, and its registry entry removed, so isNotFound reports it
					// and getCacheMap no longer returns it.
					markNotFound(AudioCacheService.this, filename);
					if (filename.length() > 0) {
						if (cacheMaps != null) cacheMaps.remove(filename);
					}
					// Stamping the change time makes the next saveCurrent write the merged map.
					lastChangeTime = System.currentTimeMillis();
					broadcastLoaded(filename);
				}
				else {
					// A plain LOADED for any name other than currentFile changes nothing.
					if (filename.equals(currentFile)) {
						// currentFile already holds this name, so switchTo picks up the registered
						// map and merges the outgoing one into it when they differ.
						switchTo(filename, true);
						if (filename.equals(queuedFile)) queuedFile = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}
			}

			if ("com.galtenia.songs.levycohe.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.galtenia.songs.levycohe.extra.FILENAME");
				if (filename == null || !filename.equals(loadingFile)) return;
				broadcastCancelled(filename);
				loadingFile = "";
			}

			if ("com.galtenia.songs.levycohe.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.galtenia.songs.levycohe.extra.FILENAME");
				// For a merge load, a missing file is only marked not found, and no error is
				// broadcast.
				if (intent.getBooleanExtra("com.galtenia.songs.levycohe.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if (filename == null || !filename.equals(loadingFile)) return;
				broadcastError();
				loadingFile = "";
			}

			if ("com.galtenia.songs.levycohe.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.galtenia.songs.levycohe.extra.FILENAME");
				// Errors while loading a file for merging are dropped without a broadcast.
				if (intent.getBooleanExtra("com.galtenia.songs.levycohe.extra.MERGE_AND_DELETE", false)) return;
				if (filename == null || !filename.equals(loadingFile)) return;
				broadcastError();
				loadingFile = "";
			}
		}
	}

	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			// Reached after the updater has recorded a download for another cache file. The
			// autoplay extras arrive here because the downloader receiver copied them into the
			// updater intent.
			if ("com.galtenia.songs.levycohe.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String fromUri = intent.getStringExtra("com.galtenia.songs.levycohe.extra.KEY");
				if (fromUri == null || fromUri.length() <= 0) return;
				String toPath = intent.getStringExtra("com.galtenia.songs.levycohe.extra.PATH");
				if (intent.getBooleanExtra("com.galtenia.songs.levycohe.extra.AUTOPLAY", false)) {
					PendingIntent pendingIntent = intent.getParcelableExtra("com.galtenia.songs.levycohe.extra.AUTOPLAY_INTENT");
					if (pendingIntent != null) {
						try {
							pendingIntent.send();
						}
						catch (PendingIntent.CanceledException e) {
						}
					}
				}
				// When the downloader receiver has already removed this URI from the pending set,
				// only DOWNLOADED is broadcast. This keeps the count from being lowered a second
				// time.
				if (isPending(fromUri)) {
					pendingDownloads.remove(fromUri);
					if (pendingDownloads.isEmpty()) pendingDownloads = null;
					broadcastDownloaded(fromUri, toPath);
					if (--activeDownloads <= 0) {
						activeDownloads = 0;
						saveCurrent();
						stopForeground(true);
					}
				}
				else broadcastDownloaded(fromUri, toPath);
			}

			// CANCELLED and ERROR only undo the pending bookkeeping and send no client broadcast.
			if ("com.galtenia.songs.levycohe.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.galtenia.songs.levycohe.extra.KEY");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (!isPending(fromUri)) return;
				pendingDownloads.remove(fromUri);
				if (pendingDownloads.isEmpty()) pendingDownloads = null;
				if (--activeDownloads <= 0) {
					activeDownloads = 0;
					saveCurrent();
					stopForeground(true);
				}
			}

			if ("com.galtenia.songs.levycohe.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.galtenia.songs.levycohe.extra.KEY");
				if (fromUri == null || fromUri.length() <= 0) return;
				if (!isPending(fromUri)) return;
				pendingDownloads.remove(fromUri);
				if (pendingDownloads.isEmpty()) pendingDownloads = null;
				if (--activeDownloads <= 0) {
					activeDownloads = 0;
					saveCurrent();
					stopForeground(true);
				}
			}
		}
	}
}
