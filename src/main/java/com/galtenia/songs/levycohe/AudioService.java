/*
 * Plays one playlist's tracks with one MediaPlayer at a time, driven by start actions and by the
 * player's callbacks, and reports state, track and errors as local broadcasts. play builds and
 * prepares a player, onPrepared starts or pauses it, onCompletion asks the playlist for the next
 * track, and onError stops. A PLAY for a playlist the service does not hold waits in
 * pendingPlaylistId until the manager's load reaches takePlaylist on the main thread through the
 * static running reference. The service's state is copied into the current playlist's playerState.
 */
package com.galtenia.songs.levycohe;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of one playlist with MediaPlayer, driven by actions, and tells the screens what it
 * does with local broadcasts. A packaged track plays from its asset, a remote one from the audio cache
 * when the cache holds it, and otherwise from its address.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum State { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PREFIX = "com.galtenia.songs.levycohe.audio.action.";
	private static final String EXTRA_PREFIX = "com.galtenia.songs.levycohe.extra.";
	private static final String BROADCAST_PREFIX = "com.galtenia.songs.levycohe.broadcast.";
	public static final String ACTION_START = ACTION_PREFIX + "START";
	public static final String ACTION_PLAY = ACTION_PREFIX + "PLAY";
	public static final String ACTION_PAUSE = ACTION_PREFIX + "PAUSE";
	public static final String ACTION_STOP = ACTION_PREFIX + "STOP";
	public static final String ACTION_PREV = ACTION_PREFIX + "PREV";
	public static final String ACTION_NEXT = ACTION_PREFIX + "NEXT";
	static final String EXTRA_TRACK_INDEX = EXTRA_PREFIX + "TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = EXTRA_PREFIX + "PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = EXTRA_PREFIX + "PLAYLIST_LOAD_INTENT";
	/** The cache file that the songs screen shares with this service. */
	static final String CACHE_FILENAME = "audio_cache.dat";

	/** The running service, told of playlists that the playlist manager loads or expands. */
	private static volatile AudioService running;

	/**
	 * The track index that PLAY uses when the intent has no TRACK_INDEX.
	 */
	public int startIndex;
	/**
	 * When set, a prepared track stays Paused instead of starting.
	 */
	private boolean startPaused;
	/**
	 * The main-thread handler that playlist hand-overs from the manager's worker thread are posted
	 * to.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper());
	private LocalBroadcastManager broadcaster;
	private MediaPlayer player;
	private State state = State.Stopped;
	private Playlist playlist;
	private Playlist.Repeat repeatMode = Playlist.Repeat.OFF;
	private AudioItem currentItem;
	private boolean started;
	private boolean streaming;
	/**
	 * Kept across starts: an intent without PLAYER_TYPE keeps the last value, and every
	 * STATE_CHANGED broadcast carries it.
	 */
	private int playerType;
	private String pendingPlaylistId;
	/**
	 * The index to play once the playlist named by pendingPlaylistId arrives.
	 */
	private int pendingIndex = -1;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		running = this;
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent != null ? intent.getAction() : null;
		// A restart without an intent, or an intent without an action, does nothing.
		if (action == null) {
			return START_NOT_STICKY;
		}
		playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
		if (ACTION_PLAY.equals(action)) {
			final int index = intent.getIntExtra(EXTRA_TRACK_INDEX, startIndex);
			final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			// A PLAY that names a playlist other than the one held is put off; a PLAY without an
			// id plays in the current playlist.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
				// Plays once the manager has loaded that playlist; see playlistLoaded.
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
				if (loadIntent != null) {
					try {
						loadIntent.send();
					} catch (PendingIntent.CanceledException e) {
						// If the load intent cannot be sent, the wait is dropped; with no load
						// intent at all, the PLAY still waits for a playlist hand-over.
						pendingPlaylistId = null;
					}
				}
			} else {
				play(index);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			// Pausing applies only while Playing; a track still Preparing is not paused.
			if (state == State.Playing) {
				player.pause();
				setState(State.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_NEXT.equals(action)) {
			// Playlist decides the move; false leaves the current track alone.
			if (playlist != null && playlist.advance(Playlist.Advance.MANUAL)) {
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_PREV.equals(action)) {
			if (playlist != null && playlist.previous()) {
				play(playlist.getCurrentIndex());
			}
		}
		return START_NOT_STICKY;
	}

	public String getStartAction() {
		return ACTION_START;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPrevAction() {
		return ACTION_PREV;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/** Plays the playlist's track at index; the paused current track resumes where it was. */
	void play(int index) {
		if (playlist == null || !playlist.hasItem(index)) {
			return;
		}
		final AudioItem item = playlist.getItem(index);
		started = true;
		// The track resumes rather than reloads only when Paused on the same index with the same
		// item, compared by kind and normalized address, so a different item at that index is
		// loaded fresh.
		if (state == State.Paused && index == playlist.getCurrentIndex() && AudioItem.isSameItem(item, currentItem)) {
			player.start();
			setState(State.Playing);
			return;
		}
		// The old player is released first; any late callbacks from it then fail the identity
		// check in onPrepared and onCompletion.
		releasePlayer();
		playlist.setCurrentIndex(index);
		currentItem = item;
		streaming = false;
		player = new MediaPlayer();
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (item.isAsset()) {
				final String folder = playlist.folder;
				// Assets live under the playlist's folder: folder "songs" and url "a.mp3" open
				// "songs/a.mp3", and an empty folder opens the url as given.
				final AssetFileDescriptor descriptor = getAssets().openFd(folder != null && folder.length() > 0 ? folder + "/" + item.url : item.url);
				player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				descriptor.close();
			} else {
				final String cachedPath = getCachedPath(item);
				// Streaming means no cached file was found, so the player reads the remote
				// address.
				streaming = cachedPath == null;
				player.setDataSource(streaming ? item.url : cachedPath);
			}
			setState(State.Preparing);
			broadcast(new Intent(BROADCAST_PREFIX + "TRACK_CHANGED"));
			broadcast(new Intent(BROADCAST_PREFIX + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA_PREFIX + "NOW_PLAYING_TEXT", item.title));
			// Preparation runs asynchronously; onPrepared then chooses between Playing and Paused.
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			releasePlayer();
			setState(State.Stopped);
			broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
					getString(R.string.error_unable_to_open_track, item.title)));
		}
	}

	/** The cached file of a remote track, when the shared audio cache holds one on disk. */
	private static String getCachedPath(AudioItem item) {
		final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
		if (cacheMap != null && item.isCacheable() && cacheMap.isCached(item.url)) {
			final String path = cacheMap.getFilePath(item.url);
			// The map may still list a file that is gone from storage; in that case the track
			// streams from its address.
			if (path != null && new File(path).exists()) {
				return path;
			}
		}
		return null;
	}

	private void stop() {
		releasePlayer();
		setState(State.Stopped);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Ignores a player that play has already replaced.
		if (mediaPlayer != player) {
			return;
		}
		if (startPaused) {
			setState(State.Paused);
		} else {
			player.start();
			setState(State.Playing);
		}
	}

	/** At a track's end the playlist moves on by its repeat and shuffle modes, or playback stops. */
	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (mediaPlayer != player) {
			return;
		}
		if (playlist != null && playlist.advance(Playlist.Advance.AUTOMATIC)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		final String title = currentItem != null ? currentItem.title : "";
		stop();
		broadcast(new Intent(BROADCAST_PREFIX + "ERROR").putExtra(EXTRA_PREFIX + "ERROR_MESSAGE",
				getString(R.string.error_unable_to_open_track, title)));
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion and advance the playlist.
		return true;
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null) {
			// Copies the state onto the playlist, so code that reads the playlist sees the
			// player's state.
			playlist.playerState = newState;
		}
		broadcast(new Intent(BROADCAST_PREFIX + "STATE_CHANGED")
				.putExtra(EXTRA_PREFIX + "STATE", newState.name())
				.putExtra(EXTRA_PLAYER_TYPE, playerType));
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	/** True until the first track is asked for. */
	public boolean isStarting() {
		return !started;
	}

	public boolean isStreaming() {
		return streaming && state != State.Stopped;
	}

	public boolean hasTrack() {
		return state != State.Stopped && currentItem != null;
	}

	public String getTitle() {
		return currentItem != null ? currentItem.title : "";
	}

	/** In milliseconds, or -1 while no track is ready. */
	public int getDuration() {
		// player is read only in Playing or Paused, the states reached after a player was
		// prepared.
		return state == State.Playing || state == State.Paused ? player.getDuration() : -1;
	}

	/** In milliseconds, or -1 while no track is ready. */
	public int getPosition() {
		return state == State.Playing || state == State.Paused ? player.getCurrentPosition() : -1;
	}

	public void seekTo(int position) {
		if (state == State.Playing || state == State.Paused) {
			player.seekTo(position);
			broadcast(new Intent(BROADCAST_PREFIX + "POSITION_CHANGED").putExtra(EXTRA_PREFIX + "SEEK_POSITION", position));
		}
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The repeat mode belongs to the service and is pushed onto each playlist it takes; the
	 * shuffle mode stays with the playlist.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	public void setStartPaused(boolean startPaused) {
		this.startPaused = startPaused;
	}

	public Playlist.Mode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.Mode.SEQUENTIAL;
	}

	public Playlist.Repeat getRepeatMode() {
		return repeatMode;
	}

	public void setRepeatMode(Playlist.Repeat repeatMode) {
		this.repeatMode = repeatMode;
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	/** Told by the playlist manager, on its worker thread, of a playlist it loaded. */
	static void playlistLoaded(Playlist loaded) {
		handOver(loaded);
	}

	/** Told by the playlist manager, on its worker thread, of a playlist it expanded. */
	static void playlistExpanded(Playlist expanded) {
		handOver(expanded);
	}

	/**
	 * Reads running once, then posts so that takePlaylist runs on the main thread; when no service
	 * is alive, the playlist is dropped.
	 */
	private static void handOver(final Playlist newer) {
		final AudioService service = running;
		if (service == null || newer == null) {
			return;
		}
		service.handler.post(new Runnable() {
			@Override
			public void run() {
				service.takePlaylist(newer);
			}
		});
	}

	/**
	 * Plays the track that waited for this playlist, or takes a newer copy of the playlist being played
	 * and keeps its current track.
	 */
	private void takePlaylist(Playlist newer) {
		// A waiting PLAY comes first: the playlist is taken and pendingIndex is played.
		if (pendingPlaylistId != null && pendingPlaylistId.equals(newer.id)) {
			pendingPlaylistId = null;
			setPlaylist(newer);
			play(pendingIndex);
		} else if (playlist != null && playlist.isSamePlaylist(newer) && newer.timestamp > playlist.timestamp) {
			// Every match sets the index, so with the current item at both 2 and 5 the newer copy
			// points at 5; with no match it keeps its own index.
			for (int index = 0; index < newer.size(); index++) {
				if (AudioItem.isSameItem(newer.getItem(index), currentItem)) {
					newer.setCurrentIndex(index);
				}
			}
			// State and shuffle mode carry over from the old copy; setPlaylist then adds the
			// repeat mode.
			newer.playerState = state;
			newer.shuffleMode = playlist.shuffleMode;
			setPlaylist(newer);
		}
	}
}
