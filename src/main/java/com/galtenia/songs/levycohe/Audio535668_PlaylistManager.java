/*
 * Handles playlist work one request at a time on an IntentService worker thread: it loads a saved
 * playlist file, expands the loaded playlist from string-array resources, and writes a playlist to
 * private storage. Results go out as local broadcasts that carry the filename, playlist id or
 * status name. Each status change is also written to SharedPreferences, so the static getStatus,
 * isLoading, isExpanding and isSaving helpers can read it through any context. The current
 * playlist is kept in a static field that load and expand replace and save writes out. A CANCEL
 * intent takes effect in onStartCommand on the main thread and flags whatever file or expand task
 * is running.
 */
package com.galtenia.songs.levycohe;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio535668_PlaylistManager extends IntentService {

	private static final String TAG              = "Audio535668_PlaylistManager";
	private static final String ACTION_PREFIX    = "com.galtenia.songs.levycohe.Audio535668.PlaylistManager.action.";
	private static final String BROADCAST_PREFIX = "com.galtenia.songs.levycohe.Audio535668.PlaylistManager.broadcast.";
	private static final String PREFERENCES_NAME = "com.galtenia.songs.levycohe.Audio535668.PlaylistManager";

	/**
	 * Used when a LOAD intent has no max-age extra; a file older than this is reported STALE
	 * instead of being loaded.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;

	/**
	 * Sets max age 0, which loadPlaylist treats as no age limit, so a readable file is accepted
	 * however old it is.
	 */
	static Intent createLoadIntent(Context context, String file) {
		final Intent intent = new Intent(ACTION_LOAD, null, context, Audio535668_PlaylistManager.class);
		intent.putExtra(Extra.FILENAME, file);
		intent.putExtra(Extra.MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static final String ACTION_LOAD   = ACTION_PREFIX+"LOAD";
	public static final String ACTION_EXPAND = ACTION_PREFIX+"EXPAND";
	public static final String ACTION_SAVE   = ACTION_PREFIX+"SAVE";
	public static final String ACTION_CANCEL = ACTION_PREFIX+"CANCEL";

	public static final class Extra {
		private static final String EXTRA_PREFIX              = "com.galtenia.songs.levycohe.PlaylistManager.extra.";
		public static final String FILENAME                   = EXTRA_PREFIX+"FILENAME";
		public static final String PLAYLIST_ID                = EXTRA_PREFIX+"PLAYLIST_ID";
		public static final String MAX_AGE_MILLISECS          = EXTRA_PREFIX+"MAX_AGE_MILLISECS";
		public static final String SAVE_AFTER_EXPANDING       = EXTRA_PREFIX+"SAVE_AFTER_EXPANDING";
		public static final String FILES_RES_ID               = EXTRA_PREFIX+"FILES_RES_ID";
		public static final String TITLES_RES_ID              = EXTRA_PREFIX+"TITLES_RES_ID";
		public static final String DESCRIPTIONS_RES_ID        = EXTRA_PREFIX+"DESCRIPTIONS_RES_ID";
		public static final String TRACK_TYPES_RES_ID         = EXTRA_PREFIX+"TRACK_TYPES_RES_ID";
		public static final String STATUS                     = EXTRA_PREFIX+"STATUS";
	}

	private static final String BROADCAST_ERROR               = BROADCAST_PREFIX+"ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED     = BROADCAST_PREFIX+"PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX+"PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED   = BROADCAST_PREFIX+"PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED      = BROADCAST_PREFIX+"PLAYLIST_SAVED";


	public static String getPreferencesName() {
		return "com.galtenia.songs.levycohe.Audio535668.PlaylistManager.";
	}
	public static final String PREFERENCES_STATUS = "STATUS";

	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * writes these fields on the worker thread.
	 */
	private volatile PlaylistStatus status            = PlaylistStatus.UNKNOWN;
	private volatile Playlist.Expander expandTask = null;
	private volatile Playlist.FileTask fileTask = null;

	private LocalBroadcastManager broadcaster = null;
	private volatile boolean cancelled = false;
	/**
	 * Static, so the loaded or expanded playlist outlives this service instance and
	 * getLoadedPlaylist can still return it.
	 */
	private static Playlist loadedPlaylist = null;

	public Audio535668_PlaylistManager() {
		super(TAG);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		this.broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here because the worker thread is busy with the current request; flagging the
		// tasks lets that request notice the cancel, and stopSelf leads to onDestroy. The intent
		// still goes to super, and onHandleIntent ignores it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			// Stays set for the life of this instance, so any later LOAD or EXPAND it handles ends
			// as cancelled.
			this.cancelled = true;
			if (this.fileTask != null) {
				this.fileTask.state = Playlist.FileTask.State.CANCELLED;
			}
			if (this.expandTask != null) {
				this.expandTask.cancel();
			}
			this.stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(Extra.FILENAME);
				Playlist playlist = null;
				// With no extra the limit is one day; createLoadIntent passes 0 to lift it.
				final long maxAgeMillisecs = intent.getLongExtra(Extra.MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					playlist = this.loadPlaylist(filename, maxAgeMillisecs);
				} else {
					// filename is missing or empty
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				// Checked after loading so that a cancel arriving mid-load wins over any result,
				// including a null from a stale or failed load.
				if (this.cancelled || (this.fileTask != null && this.fileTask.isCancelled()) || (this.expandTask != null && this.expandTask.isCancelled())) {
					// was cancelled during loadPlaylist
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					// successfully loaded playlist
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// Only a successful load replaces the shared playlist; stale or failed loads
					// leave the previous one in place.
					Audio535668_PlaylistManager.loadedPlaylist = playlist;
					broadcast.putExtra(Extra.FILENAME, filename);
					broadcast.putExtra(Extra.PLAYLIST_ID, playlist.id);
					this.broadcaster.sendBroadcast(broadcast);
				} else {
					// was not able to load playlist
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status name tells receivers why: STALE, NOT_FOUND or ERROR_LOADING as
					// set in loadPlaylist, or still LOADING when the task ended FAILED without
					// throwing.
					broadcast.putExtra(Extra.STATUS, this.status.name());
					broadcast.putExtra(Extra.FILENAME, filename);
					this.broadcaster.sendBroadcast(broadcast);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = Audio535668_PlaylistManager.loadedPlaylist;
				if (playlist == null) {
					// there is no loaded playlist to expand
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return;
				}
				final String playlistId = (playlist != null) ? playlist.id : null;
				Playlist expandedPlaylist = null;
				int filesRes = 0;
				int titlesRes = 0;
				int descsRes = 0;
				int trackTypesRes = 0;
				String filename = null;
				boolean saveAfterExpansion = false;
				filesRes = intent.getIntExtra(Extra.FILES_RES_ID, 0);
				titlesRes = intent.getIntExtra(Extra.TITLES_RES_ID, 0);
				descsRes = intent.getIntExtra(Extra.DESCRIPTIONS_RES_ID, 0);
				trackTypesRes = intent.getIntExtra(Extra.TRACK_TYPES_RES_ID, 0);
				filename = intent.getStringExtra(Extra.FILENAME);
				// Saving needs both the SAVE_AFTER_EXPANDING flag and a filename that is not
				// empty; a null filename passes this test, and savePlaylist then reports
				// ERROR_SAVING.
				saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(Extra.SAVE_AFTER_EXPANDING, false);
				if (this.cancelled) {
					// was cancelled before performing any work
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, (playlist != null) ? playlist.id : null);
					return;
				}
				if (playlist != null) {
					// expand the loaded playlist from the resource arrays
					final Resources res = this.getResources();
					if (res != null) {
						this.expandTask = new Playlist.Expander(playlist.id, playlist.name);
						if (this.expandTask != null) {
							final String[] files;
							String[] titles = null;
							String[] descs = null;
							String[] trackTypes = null;
							files = res.getStringArray(filesRes);
							titles = res.getStringArray(titlesRes);
							descs = res.getStringArray(descsRes);
							trackTypes = res.getStringArray(trackTypesRes);
							// Copies the loaded playlist's metadata onto the expander so the
							// expanded playlist keeps the same source, description, default track
							// type and artwork.
							this.expandTask.source = playlist.source;
							this.expandTask.description = playlist.description;
							this.expandTask.defaultTrackType = playlist.defaultTrackType;
							this.expandTask.artwork = playlist.artwork;
							expandedPlaylist = this.expandTask.expand(files, titles, descs, trackTypes).toPlaylist();
						}
					}
				}
				// Cancellation is only checked after expand returns, so a cancel sent from
				// onStartCommand during expansion ends up here.
				if (this.expandTask != null && this.expandTask.isCancelled()) {
					// the expansion was cancelled while running
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, playlistId);
					return;
				}
				if (expandedPlaylist != null) {
					// playlist has successfully been expanded
					this.setStatus(PlaylistStatus.EXPANDED);
					// The service, the broadcast and the static field all get the expanded playlist.
					AudioService.playlistExpanded(expandedPlaylist);
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					Audio535668_PlaylistManager.loadedPlaylist = expandedPlaylist;
					broadcast.putExtra(Extra.PLAYLIST_ID, expandedPlaylist.id);
					this.broadcaster.sendBroadcast(broadcast);
					// Runs after the EXPANDED broadcast; savePlaylist sets its own SAVING status
					// and then SAVED or ERROR_SAVING.
					if (saveAfterExpansion) {
						this.savePlaylist(expandedPlaylist, filename);
					}
				} else {
					// we were not able to expand the playlist.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, playlistId);
				}
			} else if (ACTION_SAVE.equals(action)) {
				this.setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(Extra.FILENAME);
				// Saves whatever playlist is currently shared; if none has been loaded,
				// savePlaylist reports ERROR_SAVING.
				this.savePlaylist(Audio535668_PlaylistManager.loadedPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// CANCEL ACTION is handled by onStartCommand.
			}
		}
	}

	@Override
	public void onDestroy() {
		// While saving, the file task is left alone so a write in progress is not marked
		// cancelled; only PENDING or RUNNING tasks are cancelled.
		if (this.status != PlaylistStatus.SAVING && fileTask != null) {
			if (fileTask.state == Playlist.FileTask.State.PENDING || fileTask.state == Playlist.FileTask.State.RUNNING) {
				fileTask.state = Playlist.FileTask.State.CANCELLED;
			}
		}
		if (this.expandTask != null) {
			if (this.expandTask.state == Playlist.Expander.State.PENDING || this.expandTask.state == Playlist.Expander.State.RUNNING) {
				this.expandTask.cancel();
			}
		}
		super.onDestroy();
	}

	/**
	 * Returns a playlist only when the file reads without being cancelled or FAILED and passes the
	 * age test; otherwise it returns null and leaves the status at STALE, NOT_FOUND, ERROR_LOADING
	 * or the caller's LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist playlist = null;
		this.fileTask = new Playlist.FileTask();
		if (fileTask != null) {
			long loadStartTime = 0;
			try {
				loadStartTime = System.currentTimeMillis();
				this.fileTask.load(this, filename);
				if (!this.fileTask.isCancelled() && this.fileTask.state != Playlist.FileTask.State.FAILED) {
					long age = loadStartTime-fileTask.timestamp;
					// A limit of 0 or less accepts any age. Example: with the one-day default, a
					// file stamped 2 hours before the load started is FRESH, one stamped 25 hours
					// before is STALE, and a timestamp after the load start gives a negative age,
					// also STALE.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						playlist = new Playlist(this.fileTask, this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.playlistLoaded(playlist);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename and write errors all fall through to ERROR_SAVING
	 * and an error broadcast; success returns early after the SAVED broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			this.fileTask = new Playlist.FileTask(playlist);
			if (this.fileTask != null) {
				try {
					this.fileTask.state = Playlist.FileTask.State.RUNNING;
					DataOutputStream out = null;
					try {
						// MODE_PRIVATE replaces any existing file of this name in the app's
						// private storage.
						out = new DataOutputStream(new BufferedOutputStream(this.openFileOutput(filename, MODE_PRIVATE)));
						this.fileTask.write(out);
						this.fileTask.state = Playlist.FileTask.State.FINISHED;
					} catch (IOException e) {
						this.fileTask.state = Playlist.FileTask.State.FAILED;
						throw e;
					} finally {
						// flush sits in its own try so close still runs if flushing throws; an
						// IOException from either goes to the outer catch, even after the write
						// itself succeeded.
						if (out != null) {
							try {
								out.flush();
							} finally {
								out.close();
							}
						}
					}
					// playlist was saved.
					this.setStatus(PlaylistStatus.SAVED);
					final Intent broadcast = new Intent();
					broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					broadcast.putExtra(Extra.FILENAME, filename);
					this.broadcaster.sendBroadcast(broadcast);
					return;
				} catch (IOException e) {
					// could not save playlist
					e.printStackTrace();
				}
			}
		}
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(Extra.STATUS, this.status.name());
		if (filename != null) {
			broadcast.putExtra(Extra.FILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(Extra.PLAYLIST_ID, playlistId);
		}
		this.broadcaster.sendBroadcast(broadcast);
	}

	/**
	 * Keeps the in-memory status for broadcasts and stores its name so getStatus can read it from
	 * other components after this service is gone.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREFERENCES_STATUS, status.name());
				// commit writes synchronously, so the stored status is current before the next
				// broadcast is sent.
				editor.commit();
			}
		}
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	static void setLoadedPlaylist(Playlist playlist) {
		Audio535668_PlaylistManager.loadedPlaylist = playlist;
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet; valueOf throws IllegalArgumentException if
	 * the stored string is not a PlaylistStatus name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREFERENCES_STATUS)) {
				status = PlaylistStatus.valueOf(prefs.getString(PREFERENCES_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	/**
	 * EXPANDING counts as loading here and, in isSaving, as saving too.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
}
