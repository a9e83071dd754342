/*
 * Shows a fixed list of audio tracks, plays them through a bound playback service and mirrors that
 * playback in a seek bar, time labels, a title line and play/pause buttons. The playlist is built
 * in onCreate from four parallel resource arrays, or it is loaded and expanded by the playlist
 * manager service, which answers through local broadcasts handled by PlaylistManagerReceiver.
 * Taps, buttons and context-menu choices become intents started on the playback or cache service,
 * and the playback service's broadcasts come back through AudioServiceReceiver, which acts only
 * while the service holds this screen's playlist. Bindings and receivers are set up in onStart and
 * released in onStop, and the shuffle and repeat modes persist in a named preferences file that is
 * read back whenever they are needed. The track info dialogs, ids 2 and 3, use the managed
 * showDialog/onPrepareDialog path, with background metadata tasks filling the trackInfo fields.
 */
package com.galtenia.songs.levycohe;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Implements the click listener for the control buttons and the adapter's two callbacks, so taps
 * on list rows arrive in onItemClick and long-press menus are built in onCreateContextMenu with
 * this activity as the menu owner.
 */
public class Audio535668 extends AndromoActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener
{
    /**
     * Vertical scroll offset of the track info dialog; it is captured in onSaveInstanceState,
     * restored in onCreate, reapplied by a posted scrollTo in onPrepareDialog and reset to 0 each
     * time fresh info is shown.
     */
    int trackInfoScrollY;
    
    /**
     * Texts shown in dialog 2; onPrepareDialog hides the heading, divider and text of any section
     * whose string is null or empty, so clearing a field to "" removes that section from the
     * dialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Item whose details are being fetched; it is set before showDialog(3), read by
     * onPrepareDialog to start the fetch, saved as a parcelable across recreation, and cleared
     * when the fetch ends or is cancelled.
     */
    AudioItem pendingTrack;
    /**
     * Running metadata fetch, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    MetadataTask metadataTask;
    /**
     * Compared with a live item's URL in hasChangedBadHtml; when they are equal the stream-info
     * fetch is skipped and empty info is shown. Declared volatile so a write from one thread is
     * seen by reads on another.
     */
    volatile String lastBadHtml;

    private static boolean trackingEnabled = true;
    /**
     * Shared by all instances of the screen and used only by isParentReachable.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Last title colour passed to onToolbarSwatchReady, painted as the background of the music
     * controls bar.
     */
    private int toolbarColor;
    /**
     * Last text given to setTrackTitle, kept even when the title view is not found yet; it is
     * saved in instance state and compared with the no_track string to decide whether the title
     * may be overwritten.
     */
    private String statusText;
    
    /**
     * Obtained first in onCreate because onStart and onStop register and unregister the receivers
     * below on it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Each receiver field is non-null only while registered; onStart registers when null and
     * onStop unregisters and nulls it, so one instance is never registered twice.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    
    /**
     * Started when the cache service connects and cancelled in onStop, so it only runs while the
     * screen is started.
     */
    private PlaylistSyncTask cacheSyncTask;

    /**
     * Content view of dialog 2, created in onCreateDialog; onPrepareDialog and onSaveInstanceState
     * look up its children.
     */
    private View trackInfoView;
    private AudioService audioService;
    /**
     * serviceBound is true once the connection callback ran; serviceBinding is true from the bind
     * call on. onStart binds only when both are false and onStop unbinds when either is true, so a
     * bind that has not connected yet is still released.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private AudioCacheService audioCacheService;
    /**
     * True from the cache connection callback until onStop unbinds or the service disconnects.
     */
    private boolean cacheBound;
    private AudioCacheApi pendingCacheItem;

    /**
     * Receives the playback service, refreshes the controls, adopts or hands over the playlist and
     * then runs any pending autoplay.
     */
    private ServiceConnection playbackConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder)
        {
            // The binder is cast to ServiceBinder and its referenced service fetched; the steps
            // below check audioService for null before using it.
            audioService = (AudioService)((ServiceBinder)binder).serviceRef.get();
            serviceBound = true;
            // Refreshing before the playlist reconciliation shows the service's current state at
            // once; it runs again through later calls once the playlist is settled.
            updateServiceState();

            // When the service is paused on this screen's playlist the time label starts blinking
            // to mark the pause.
            if (audioService != null && isServicePlayingPlaylist() && 
                audioService.getState() == AudioService.State.Paused)
            {
                startBlink();
            }

            if (playlist != null && audioService != null)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no playlist, or an empty one, simply receives this screen's
                // playlist and will not start paused.
                if (servicePlaylist == null || servicePlaylist.size() == 0)
                {
                    audioService.setPlaylist(playlist);
                    audioService.startIndex = 0;
                    audioService.setStartPaused(false);
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                    playlist = servicePlaylist;
                    audioService.startIndex = 0;
                    audioService.setStartPaused(false);

                    PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
                    if (playlistAdapter != null)
                    {
                        playlistAdapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the AutoPlayTrack intent extra wins over a generic
                // autoplay request; both flags are cleared after one attempt so a later reconnect
                // does not restart playback.
                if (autoPlayTrack >= 0)
                {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                }
                else if (autoPlayPending)
                {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            // Shuffle and repeat indicators are redrawn last, because getShuffleMode and
            // getRepeatMode may fall back to the service's modes now that it is available.
            updateModeIndicators();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            // Only the bound flag is cleared; audioService keeps its last reference until
            // onDestroy sets it to null.
            serviceBound = false;
        }
    };

    /**
     * Points the bound cache service at the shared cache file, asks it to merge a leftover
     * per-screen cache file, then starts PlaylistSyncTask to reconcile cache entries with the
     * playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) 
        {
            audioCacheService = (AudioCacheService)((ServiceBinder)binder).serviceRef.get();
            cacheBound = true;

            final String cacheFilename = "audio_cache.dat";

            if (cacheFilename.length() > 0)
            {
                // With a cache map already loaded for another file, that map is registered under
                // its old name and saved before switchTo moves the service to the shared file, so
                // its entries are written out first; with no current file the switch gets true as
                // its second argument.
                if (audioCacheService.cacheMap != null)
                {
                    if (!cacheFilename.equals(audioCacheService.currentFile))
                    {
                        if (audioCacheService.currentFile == null || audioCacheService.currentFile.length() <= 0)
                        {
                            audioCacheService.switchTo(cacheFilename, true);
                        }
                        else
                        {
                            AudioCacheService.registerCacheMap(audioCacheService.currentFile, audioCacheService.cacheMap);

                            audioCacheService.saveCache(audioCacheService.currentFile);

                            audioCacheService.switchTo(cacheFilename, false);
                        }
                    }
                }
                else
                {
                    audioCacheService.switchTo(cacheFilename, false);
                }
            }

            // Merge an older per-activity cache file into the shared one and delete it.
            final String oldCacheFilename = "Audio535668_cache.dat";

            // The merge runs only when the old file is found and is not the file the service is
            // already using, so the service is never asked to merge its current file into itself.
            if (oldCacheFilename.length() > 0 
                && !AudioCacheService.isNotFound(audioCacheService, oldCacheFilename)
                && !oldCacheFilename.equals(audioCacheService.currentFile))
            {
                Intent intent = new Intent(audioCacheService, AudioCacheLoader.class);
                intent.putExtra("com.galtenia.songs.levycohe.extra.FILENAME", oldCacheFilename);
                intent.putExtra("com.galtenia.songs.levycohe.extra.MERGE_AND_DELETE", true);
                audioCacheService.startService(intent);
            }

            // The task reads the activity's playlist and service fields in doInBackground, so its
            // activity reference is set before execute.
            cacheSyncTask = new PlaylistSyncTask();
            cacheSyncTask.activity = Audio535668.this;
            cacheSyncTask.execute();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name)
        {
            cacheBound = false;
            // Clearing the pending cache item on disconnect leaves nothing referring to the lost
            // service.
            pendingCacheItem = null;
        }
    };

    /**
     * True when Playlist.isExpandable says the list comes through the playlist manager; it decides
     * whether onStop saves the list and onRestart reloads or expands it, and is kept across
     * recreation.
     */
    private boolean playlistExpandable;
    /**
     * Requests playback of track 0 once the service and playlist are both present; consumed by the
     * connection callback or refreshPlaylistView.
     */
    private boolean autoPlayPending;
    private boolean configurationChanging;
    /**
     * Colours used for controls and indicators until applyToolbarTheme derives them from the
     * toolbar theme or a swatch.
     */
    private int accentColor = 0xdfffffff;
    private int tintColor = 0xdfffffff;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    protected RecyclerView playlistView;
    protected LinearLayoutManager layoutManager;
    private boolean blinkVisible = false;
    private MenuItem refreshItem;
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;

    /**
     * Set when refresh progress is asked for before the refresh menu item exists;
     * onCreateOptionsMenu checks it and starts the progress once the item is created.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh item in the options menu; when false onCreateOptionsMenu removes it.
     */
    private boolean needRefreshAction;
    /**
     * True while dialog 2 is open or about to be shown; the dialog's OK and cancel handlers clear
     * it and it survives recreation.
     */
    boolean showingTrackInfo;

    /**
     * Ringtone request waiting on a permission or the system settings screen; the code is the
     * context-menu group id and the index the playlist position, and -1 in either means nothing is
     * pending.
     */
    private int pendingRequestCode = -1, pendingRequestIndex = -1;
    private StreamType streamType = StreamType.STREAM;

    /**
     * One Toast reused by showToast, so a new message replaces the shown text instead of queueing
     * behind it.
     */
    private Toast toast = null;

    /**
     * Created with the no-argument constructor, so it uses the looper of the thread that builds
     * the activity; runnables posted from task callbacks run there.
     */
    private final Handler handler = new Handler();

    /**
     * Reads the volatile field once so the check uses a single value. With lastBadHtml null and
     * url "x" the result is true; a null url always gives false.
     */
    private boolean hasChangedBadHtml(String url)
    {
        String previous = lastBadHtml;
        return url != null && !url.equals(previous);
    }

    /**
     * Fills the dialog fields from the track and optional stream info: with a non-empty summary
     * the title becomes the track title, two line breaks and the summary, and the stream text
     * lists status, current and unique listeners, peak, maximum and bitrate on separate lines.
     * Artist, album and year are always cleared, so those sections stay hidden for live items.
     */
    private void setTrackInfo(AudioItem track, ShoutcastInfo shoutcastInfo)
    {
        String shoutcastText;

        // The comparison with ShoutcastInfo.empty() is by reference, so it matches only when the
        // object passed in is the same object that empty() returns.
        if (shoutcastInfo != null && shoutcastInfo != ShoutcastInfo.empty())
        {
            final String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = shoutcastInfo.getSummary().length() > 0
                    ? track.title + lineSeparator + lineSeparator + shoutcastInfo.getSummary()
                    : track.title;

            shoutcastText = new StringBuilder()
                    .append(getString(shoutcastInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(shoutcastInfo.currentListeners), Integer.valueOf(shoutcastInfo.uniqueListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(shoutcastInfo.peakListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_max_listeners, Integer.valueOf(shoutcastInfo.maxListeners)))
                    .append(lineSeparator)
                    .append(getString(R.string.metadata_bitrate, Integer.valueOf(shoutcastInfo.bitrate)))
                    .toString();
        }
        else
        {
            trackInfoTitle = track.title;
            shoutcastText = "";
        }

        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = track.description;
    }

    /**
     * Called from task callbacks and error paths; it clears the task bookkeeping at once, then
     * posts the UI work to the handler so the progress dialog is removed and dialog 2 opened on
     * the handler's thread.
     */
    private void showTrackInfo(final AudioItem track, final ShoutcastInfo shoutcastInfo)
    {
        metadataTask = null;
        pendingTrack = null;

        if (handler != null)
        {
            handler.post(new Runnable()
            {
                @Override
                public void run()
                {
                    // removeDialog drops the managed progress dialog entirely, so the next
                    // showDialog(3) builds a fresh one through onCreateDialog.
                    removeDialog(3);
                    setTrackInfo(track, shoutcastInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasChangedBadHtml(track.url);
                }
            });
        }
    }

    /**
     * Moves the local cursor to index, takes the track from the adapter's playlist (which may be
     * the service's shared instance) and, when both the track and the service exist, hands the
     * playlist over and starts the service's play action with the index as TRACK_INDEX. Nothing is
     * sent when the adapter has no item at that index or the service is not connected yet.
     */
    private void playTrack(int index)
    {
        if (playlist != null)
        {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter)playlistView.getAdapter();
        AudioItem track = null;

        if (adapter != null)
        {
            Playlist adapterPlaylist = adapter.playlist;
            track = adapterPlaylist != null ? adapterPlaylist.getItem(index) : null;
        }

        if (track != null && audioService != null)
        {
            audioService.setPlaylist(playlist);
            audioService.startIndex = 0;
            audioService.setStartPaused(false);

            final String action = audioService.getPlayAction();
            // The action string comes from the service, so the intent addresses whichever service
            // class is bound.
            final Intent intent = new Intent(action, null, this, audioService.getClass());
            intent.putExtra("com.galtenia.songs.levycohe.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes setTrackTitle look it up again and makes the
            // title check in updateServiceState pass, so the new track's title replaces the old
            // text.
            titleView = null;

            // When not yet bound, the same play intent is used to bind; serviceBinding is set
            // first so onStop unbinds even if the connection never arrives.
            if (!serviceBound)
            {
                serviceBinding = true;
                bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else
            {
                updateServiceState();
            }
        }
    }

    /**
     * Stores the text before touching the view, so statusText is correct for onSaveInstanceState
     * even when the title view is missing from the layout.
     */
    private void setTrackTitle(String text)
    {
        statusText = text;

        if (titleView == null)
        {
            titleView = findViewById(R.id.track_title);
        }

        if (titleView != null)
        {
            titleView.setText(text);
        }
    }

    /**
     * Looks the label up once and caches it; onStop does not clear this cache, unlike the title
     * and seek bar.
     */
    private void setCurrentTimeText(String text)
    {
        if (currentTimeView == null)
        {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null)
        {
            currentTimeView.setText(text);
        }
    }

    private void setTotalTimeText(String text)
    {
        if (totalTimeView == null)
        {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null)
        {
            totalTimeView.setText(text);
        }
    }

    /**
     * Null or empty messages are ignored, so setShuffleMode and setRepeatMode can pass null to
     * stay silent.
     */
    private void showToast(String message)
    {
        if (message != null && message.length() > 0)
        {
            if (toast == null)
            {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }

            if (toast != null)
            {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Redraws the controls from the service: with no service, or a service on another playlist,
     * everything is reset to idle; otherwise the seek bar gets the service's duration and
     * position, the title may be refreshed and, while playing, progressUpdater is scheduled to
     * poll again in 1000 ms. The seek bar is looked up afresh each call since onStop clears it.
     */
    private void updateServiceState()
    {
        seekBar = findViewById(R.id.seekbar);
        if (seekBar != null)
        {
            // The idle branch also stops the blink and redraws the list so no row keeps a playing
            // marker.
            if (audioService == null || !isServicePlayingPlaylist())
            {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);

                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else
            {
                seekBar.setEnabled(true);

                if (audioService.hasTrack())
                {
                    int duration = audioService.getDuration();
                    seekBar.setMax(duration);

                    // The service title is used only when no title view is cached, no status text
                    // exists or the status is the no_track text, so a text set by a broadcast,
                    // such as an error message, is not overwritten here.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
                    {
                        setTrackTitle(audioService.getTitle());
                    }

                    int position = audioService.getPosition();
                    String text;
                    // A position of -1 means the service has none yet, so the bar and label show
                    // 0:00 instead.
                    if (position != -1)
                    {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    }
                    else
                    {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }

                    setCurrentTimeText(text);

                    duration = audioService.getDuration();

                    // The duration is read again for the label; -1 gives 0:00.
                    text = duration != -1 ? TimeFormat.format(duration) : "0:00";
                    setTotalTimeText(text);

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
                else
                {
                    seekBar.setProgress(0);
                }

                // A new listener replaces the old one on each refresh. User drags seek the service
                // only while it plays this playlist, but the time label follows the thumb either
                // way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
                {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
                    {
                        if (fromUser && audioService != null)
                        {
                            if (isServicePlayingPlaylist())
                            {
                                audioService.seekTo(progress);
                            }

                            setCurrentTimeText(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) { }
    
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) { }
                });

                // Button state comes last so it reflects the service's playing flag after the bar
                // was set up.
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Central guard for buttons, receivers and the sync task: true only when the service and
     * playlist both exist and Playlist.isSamePlaylist accepts the service's playlist.
     */
    private boolean isServicePlayingPlaylist()
    {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Exactly one of play and pause is visible afterwards; a playing service on another playlist
     * counts as not playing, so play stays visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying)
    {
        isPlaying = isPlaying && isServicePlayingPlaylist();

        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null)
        {
            if (isPlaying)
            {
                playButton.setVisibility(View.GONE);
            }
            else
            {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null)
        {
            if (isPlaying)
            {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else
            {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * A path counts only while the cache service is bound and the path is non-empty; the check
     * then asks the file system whether the file exists.
     */
    private boolean cachedFileExists(String path)
    {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(path).exists();
    }

    /**
     * Gates for the context-menu entries and the share action; they start true and nothing in this
     * class reassigns them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;
    
    /**
     * Each run flips currentTimeView between visible and invisible and toggles blinkVisible; it
     * does nothing while the label has not been looked up.
     */
    private Blinker blinker = new Blinker(new Runnable()
    {
        @Override
        public void run()
        {
            if (currentTimeView != null)
            {
                if (blinkVisible)
                {
                    currentTimeView.setVisibility(View.VISIBLE);
                }
                else
                {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }

                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * The running flag keeps repeated calls from posting the task twice.
     */
    private void startBlink()
    {
        if (blinker != null)
        {
            if (!blinker.running)
            {
                blinker.handler.postDelayed(blinker.task, blinker.interval);
                blinker.running = true;
            }
        }
    }

    /**
     * Removes the posted task and forces the label visible so a blink does not leave it hidden;
     * nothing happens while currentTimeView is null, so the running flag stays set in that case.
     */
    private void stopBlink()
    {
        if (blinker != null && currentTimeView != null)
        {
            blinker.handler.removeCallbacks(blinker.task);
            blinker.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Resets the bar and current time but leaves the total time and title as they are.
     */
    private void resetProgress()
    {
        if (seekBar == null)
        {
            seekBar = findViewById(R.id.seekbar);
        }

        if (seekBar != null)
        {
            seekBar.setProgress(0);
        }

        setCurrentTimeText("0:00");
    }

    private void updateModeIndicators()
    {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * -1 marks "not set"; onCreate replaces it with the default theme colour, whose name is used
     * as the share text when no track text is available.
     */
    int themeColor = -1;
    /**
     * Writes the first fully visible row (0 when none is), the playlist's player state name and
     * current index to the activity's own preferences file; refreshPlaylistView reads listIndex
     * back to restore scrolling. commit writes synchronously.
     */
    private void savePlaybackState()
    {
        if (layoutManager != null)
        {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
            {
                index = 0;
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null)
            {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null)
                {
                    editor.putInt("listIndex", index);

                    if (playlist != null)
                    {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved JSON playlist no older than maxAgeMillis; the
     * manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the latter makes the
     * receiver call expandPlaylist.
     */
    private void loadPlaylistIfStale(long maxAgeMillis)
    {
        final Intent loadIntent = new Intent("com.galtenia.songs.levycohe.Audio535668.PlaylistManager.action.LOAD", null, this, Audio535668_PlaylistManager.class);
        loadIntent.putExtra("com.galtenia.songs.levycohe.PlaylistManager.extra.FILENAME", "Audio535668_playlist.json");
        loadIntent.putExtra("com.galtenia.songs.levycohe.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(loadIntent);
    }

    /**
     * Rebuilds the playlist through the manager: an expander carrying the key, source, current
     * modes and owner class is stored as the manager's loaded playlist, then the manager gets the
     * resource ids of the four track arrays and is told to save after expanding. Refresh progress
     * runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist()
    {
        final Intent updateIntent = new Intent("com.galtenia.songs.levycohe.Audio535668.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio535668_PlaylistManager.class);

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.key = "Audio535668/playlist_976567_833090_535668";
        expander.source = Playlist.Source.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = getClass().getName();
        // The template playlist is stored before the intent is sent; startService returns at once
        // and the manager handles the intent later.
        Audio535668_PlaylistManager.setLoadedPlaylist(expander.build());

        updateIntent.putExtra("com.galtenia.songs.levycohe.PlaylistManager.extra.FILES_RES_ID", R.array.Audio535668_track_files);
        updateIntent.putExtra("com.galtenia.songs.levycohe.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio535668_track_titles);
        updateIntent.putExtra("com.galtenia.songs.levycohe.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio535668_track_descriptions);
        updateIntent.putExtra("com.galtenia.songs.levycohe.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio535668_track_types);
        updateIntent.putExtra("com.galtenia.songs.levycohe.PlaylistManager.extra.FILENAME", "Audio535668_playlist.json");
        updateIntent.putExtra("com.galtenia.songs.levycohe.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(updateIntent);

        showRefreshProgress();
    }

    /**
     * Hands the current playlist to the manager through its static slot, then starts the SAVE
     * action for the same JSON file name used for loading.
     */
    private void savePlaylist()
    {
        Intent saveIntent = new Intent("com.galtenia.songs.levycohe.Audio535668.PlaylistManager.action.SAVE", null, this, Audio535668_PlaylistManager.class);
        saveIntent.putExtra("com.galtenia.songs.levycohe.PlaylistManager.extra.FILENAME", "Audio535668_playlist.json");
        Audio535668_PlaylistManager.setLoadedPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Creates the adapter the first time and swaps its playlist afterwards, restores the saved
     * scroll row, then runs pending autoplay only when the service is starting or is paused on a
     * different playlist, so a playlist already playing is not restarted. Both autoplay flags are
     * cleared after one attempt either way.
     */
    private void refreshPlaylistView()
    {
        if (playlistView == null)
        {
            return;
        }

        if (playlistView.getAdapter() == null)
        {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist));
        }
        else
        {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)playlistView.getAdapter();
            if (playlistAdapter != null)
            {
                playlistAdapter.setPlaylist(playlist);
            }
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null)
        {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null)
            {
                layoutManager.scrollToPosition(index);
            }
        }

        if (playlist != null && audioService != null)
        {
            if (autoPlayTrack >= 0)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStarting() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            }
            else if (autoPlayPending)
            {
                final Playlist servicePlaylist = audioService.getPlaylist();
                final boolean samePlaylist = playlist.isSamePlaylist(servicePlaylist);
                if (audioService.isStarting() || (audioService.isPaused() && !samePlaylist))
                {
                    playTrack(0);
                }
                
                autoPlayPending = false;
            }
        }
    }

    /**
     * Named preferences file for shuffle and repeat modes; the activity's own getPreferences(int)
     * file holds the scroll and track state instead.
     */
    private SharedPreferences getPreferences()
    {
        return getSharedPreferences("com.galtenia.songs.levycohe.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads PLAYLIST_MODE with SEQUENTIAL as default; the stored name must match a Playlist.Mode
     * constant, since Enum.valueOf throws IllegalArgumentException for any other name. The
     * fallbacks to the playlist, the service or SEQUENTIAL are used only when no preferences
     * object is returned.
     */
    private Playlist.Mode getShuffleMode()
    {
        Playlist.Mode shuffleMode = null;

        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            String modeName = prefs.getString("PLAYLIST_MODE", Playlist.Mode.SEQUENTIAL.name());
            shuffleMode = Playlist.Mode.valueOf(modeName);
        }

        if (shuffleMode == null)
        {
            if (playlist != null)
            {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null)
            {
                shuffleMode = audioService.getShuffleMode();
            }
            else
            {
                shuffleMode = Playlist.Mode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    /**
     * Same scheme as getShuffleMode for REPEAT_MODE, defaulting to OFF.
     */
    private Playlist.Repeat getRepeatMode()
    {
        Playlist.Repeat repeat = null;

        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            String modeName = prefs.getString("REPEAT_MODE", Playlist.Repeat.OFF.name());
            repeat = Playlist.Repeat.valueOf(modeName);
        }

        if (repeat == null)
        {
            if (playlist != null)
            {
                repeat = playlist.repeatMode;
            }
            else if (audioService != null)
            {
                repeat = audioService.getRepeatMode();
            }
            else
            {
                repeat = Playlist.Repeat.OFF;
            }
        }

        return repeat;
    }

    /**
     * Applies the mode to the local playlist, reshuffling it for SHUFFLE, then to the service's
     * playlist, redraws the indicator, stores the mode name and shows the optional message.
     */
    private void setShuffleMode(Playlist.Mode shuffleMode, String message)
    {
        if (playlist != null)
        {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.Mode.SHUFFLE)
            {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist;
        if (audioService != null)
        {
            servicePlaylist = audioService.getPlaylist();
        }
        else
        {
            servicePlaylist = null;
        }

        if (servicePlaylist != null)
        {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.Mode.SHUFFLE)
            {
                // Reuse this playlist's shuffle order when it fits the service's playlist.
                boolean copied = false;
                if (playlist != null && playlist.shuffleOrder != null
                        && (servicePlaylist.items == null || servicePlaylist.items.size() == 0
                        || playlist.shuffleOrder.size() == servicePlaylist.items.size()))
                {
                    servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
                    copied = true;
                }

                if (!copied)
                {
                    servicePlaylist.shuffle();
                }
            }
        }

        // The indicator is drawn before the preference is written, so the screen updates even if
        // the editor is unavailable.
        updateShuffleIndicator(shuffleMode);

        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Pushes the mode to the service first, then to the local playlist, the indicator and the
     * preferences, so playback switches even when no playlist is loaded here.
     */
    private void setRepeatMode(Playlist.Repeat repeat, String message)
    {
        if (audioService != null)
        {
            audioService.setRepeatMode(repeat);
        }

        if (playlist != null)
        {
            playlist.repeatMode = repeat;
        }

        updateRepeatIndicator(repeat);

        SharedPreferences prefs = getPreferences();
        if (prefs != null)
        {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null)
            {
                editor.putString("REPEAT_MODE", repeat.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0)
        {
            showToast(message);
        }
    }

    /**
     * Gives the service a freshly loaded or expanded playlist while keeping its current track.
     * When the local and service playlists differ field by field, the new playlist must still be
     * the same playlist as the service's, or the service is left untouched.
     */
    private void syncServicePlaylist(Playlist newPlaylist)
    {
        if (audioService != null && newPlaylist != null)
        {
            final Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null)
            {
                // Playlist.reset() runs before every comparison that has a service playlist.
                Playlist.reset();

                // Two distinct objects count as the same only when name, id, source, folder,
                // modes, owner, timestamp, items and shuffle order all match.
                boolean isSame = true;
                if (playlist != servicePlaylist)
                {
                    isSame = playlist != null
                            && ObjectUtils.equal(servicePlaylist.name, playlist.name)
                            && ObjectUtils.equal(servicePlaylist.id, playlist.id)
                            && ObjectUtils.equal(servicePlaylist.source, playlist.source)
                            && ObjectUtils.equal(servicePlaylist.folder, playlist.folder)
                            && ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode)
                            && ObjectUtils.equal(servicePlaylist.ownerClassName, playlist.ownerClassName)
                            && ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode)
                            && ObjectUtils.equal(servicePlaylist.timestamp, playlist.timestamp)
                            && ObjectUtils.equal(servicePlaylist.items, playlist.items)
                            && ObjectUtils.equal(servicePlaylist.shuffleOrder, playlist.shuffleOrder);
                }

                if (!isSame)
                {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist))
                    {
                        return;
                    }

                    // The service playlist's own index is kept when its item equals the service's
                    // current item; otherwise the new list is searched, first by item equality and
                    // then by URL ignoring case. For example, a current item with URL "a.mp3"
                    // found at position 4 of the new list gives resumeIndex 4.
                    int resumeIndex = servicePlaylist.getCurrentIndex();
                    if (resumeIndex == -1 || !AudioItem.isSameItem(servicePlaylist.getItem(resumeIndex), audioService.getCurrentItem()))
                    {
                        final AudioItem currentItem = audioService.getCurrentItem();
                        resumeIndex = -1;

                        if (currentItem != null)
                        {
                            // Look the service's current item up in the new playlist, first as an item, then by URL.
                            if (newPlaylist.items != null)
                            {
                                final int size = newPlaylist.items.size();
                                for (int index = 0; index < size; index++)
                                {
                                    if (currentItem.equals(newPlaylist.items.get(index)))
                                    {
                                        resumeIndex = index;
                                        break;
                                    }
                                }
                            }

                            if (resumeIndex == -1)
                            {
                                final String url = currentItem.url;
                                if (newPlaylist.items != null && url != null)
                                {
                                    final int size = newPlaylist.items.size();
                                    for (int index = 0; index < size; index++)
                                    {
                                        if (url.equalsIgnoreCase(newPlaylist.items.get(index).url))
                                        {
                                            resumeIndex = index;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }

                    // hasItem guards the index, so a -1 from a failed search leaves the new
                    // playlist's current index unchanged.
                    if (newPlaylist.hasItem(resumeIndex))
                    {
                        newPlaylist.setCurrentIndex(resumeIndex);
                    }
                }

                // The new playlist takes the service's player state so its rows show the right
                // play marker.
                newPlaylist.playerState = audioService.getState();
            }

            // The playlist is handed over whenever both are present, including when the service
            // had no playlist yet.
            audioService.setPlaylist(newPlaylist);
            audioService.startIndex = 0;
        }
    }
    
    int displayRotation = -1;

    /**
     * The same listener serves both buttons, so callers switch on the button id they receive.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder confirmBuilder = new AlertDialog.Builder(this);
        confirmBuilder.setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener);
        AlertDialog confirmDialog = confirmBuilder.create();
        confirmDialog.show();
    }

    /**
     * Track index from the AutoPlayTrack intent extra, -1 when absent; consumed once by the
     * connection callback or refreshPlaylistView.
     */
    int autoPlayTrack = -1;

    /**
     * Builds the controls, restores dialog and status state, then obtains the playlist in one of
     * three ways: wait for an expansion already under way, ask the manager to load a saved list,
     * or build the list directly from resources.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio535668_activity_title);

        // setInflatedId(View.NO_ID) makes the inflated controls keep the id from their own layout;
        // the stub is hidden if inflation returns nothing.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null)
        {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View musicControls = stub.inflate();
            if (musicControls == null)
            {
                stub.setVisibility(View.GONE);
            }
        }
        
        // Each control is optional; a missing id simply gets no listener.
        if (playButton == null)
        {
            playButton = findViewById(R.id.play);
        }
        
        if (playButton != null)
        {
            playButton.setOnClickListener(this);
        }
    
        if (pauseButton == null)
        {
            pauseButton = findViewById(R.id.pause);
        }
    
        if (pauseButton != null)
        {
            pauseButton.setOnClickListener(this);
        }
    
        final ImageButton prev = findViewById(R.id.prev);
        if (prev != null)
        {
            prev.setOnClickListener(this);
        }

        final ImageButton next = findViewById(R.id.next);
        if (next != null)
        {
            next.setOnClickListener(this);
        }

        final ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null)
        {
            shuffle.setOnClickListener(this);
        }

        final ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null)
        {
            repeat.setOnClickListener(this);
        }

        // The recycler view is required: it is used without a null check here and in several later
        // methods.
        playlistView = findViewById(R.id.recycler);
        playlistView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(layoutManager);

        if (this.themeColor == -1)
        {
            this.themeColor = ThemeColors.getDefault(this);
        }

        boolean startAutoplayPaused = false;
        // A restored track info dialog or pending fetch marks autoplay as paused, which changes
        // the load age passed below.
        if (savedInstanceState != null)
        {   
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            startAutoplayPaused = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrack != null)
            {
                startAutoplayPaused = true;
            }
            
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            
            statusText = savedInstanceState.getString("StatusText");
            // A restored status text is written to the title at once, before the service can
            // report its own.
            if (statusText != null)
            {
                setTrackTitle(statusText);
            }
            
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        if (intent != null)
        {
            // The extra is read on every create, so a recreated screen may try the same autoplay
            // again.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }

        autoPlayPending = false;

        // While the manager is already expanding, a fresh start only records the refresh flags; a
        // restored instance keeps its saved flags. Progress is shown if the manager is also
        // loading.
        if (Audio535668_PlaylistManager.isExpanding(this))
        { 
            if (savedInstanceState == null)
            {
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
            }

            if (Audio535668_PlaylistManager.isLoading(this))
            {
                showRefreshProgress();
            }
        }
        else
        {
            // Expandable lists go through the manager; non-expandable ones are built right here.
            playlistExpandable = Playlist.isExpandable(this);
            if (playlistExpandable)
            {
                needRefreshAction = true;
                // The maximum age is one day. While track info is being restored, a maximum age of 0
                // is passed instead.
                loadPlaylistIfStale(!showingTrackInfo && !startAutoplayPaused ? DateUtils.DAY_IN_MILLIS : 0L);
            }
            else
            {
                // Builds the playlist from the four parallel resource arrays, one item per index.
                // When the arrays differ in length, for example 10 files and 9 titles, items stays
                // null and a playlist with no items is built; each type string must name an
                // AudioItem.Kind constant or valueOf throws.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.key = "Audio535668/playlist_976567_833090_535668";
                expander.state = Playlist.PlaylistExpander.State.STARTED;

                Resources res = getResources();
                String[] trackFileNames = res.getStringArray(R.array.Audio535668_track_files);
                String[] trackTitles = res.getStringArray(R.array.Audio535668_track_titles);
                String[] trackDescriptions = res.getStringArray(R.array.Audio535668_track_descriptions);
                String[] trackTypes = res.getStringArray(R.array.Audio535668_track_types);

                expander.items = null;
                expander.state = Playlist.PlaylistExpander.State.STARTED;

                boolean cancelled = false;
                if (trackFileNames != null && trackTitles != null && trackDescriptions != null && trackTypes != null &&
                    trackFileNames.length == trackTitles.length && 
                    trackFileNames.length == trackDescriptions.length &&
                    trackFileNames.length == trackTypes.length)
                {
                    expander.items = new ArrayList<AudioItem>(trackFileNames.length);

                    final int count = trackFileNames.length;
                
                    for (int index = 0; index < count; index++)
                    {
                        if (expander.state == Playlist.PlaylistExpander.State.CANCELLED)
                        {
                            cancelled = true;
                            break;
                        }
                
                        final AudioItem.Kind kind = AudioItem.Kind.valueOf(trackTypes[index]);
                        final AudioItem.Builder builder = new AudioItem.Builder();
                        builder.url = trackFileNames[index];
                        builder.title = trackTitles[index];
                        builder.description = trackDescriptions[index];
                        builder.kind = kind;
                        AudioItem item = builder.build();
                        
                        expander.items.add(item);
                    }
                }
                
                // The timestamp and FINISHED state are set only when the loop was not cancelled.
                if (!cancelled)
                {
                    expander.timestamp = System.currentTimeMillis();
                    expander.state = Playlist.PlaylistExpander.State.FINISHED;
                }

                expander.source = Playlist.Source.AUTOMATIC;
                // Modes come from the preferences so a rebuilt list keeps the user's shuffle and
                // repeat choice.
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = getClass().getName();
                playlist = expander.build();

                // Builds the adapter right away, since this path sends no request to the manager.
                refreshPlaylistView();
            }
        }

        // Makes the volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        AdHelper.loadInto(this, findViewById(R.id.contentAdLayout));

        WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (display != null)
        {
            this.displayRotation = display.getRotation();
        }
        
        // -1 tells applyToolbarTheme to derive the colours from the toolbar theme.
        applyToolbarTheme(-1);
    }

    /**
     * Shows the plain repeat icon in the tint colour for OFF, the repeat-one icon in the accent
     * colour for ONE_TRACK and the plain icon in the accent colour for ALL_TRACKS; the final
     * filter at the end of the method is what stays on the icon.
     */
    private void updateRepeatIndicator(Playlist.Repeat repeat)
    {
        ImageView indicatorRepeat = findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null)
        {
            int color;

            switch (repeat)
            {
                case OFF:
                {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                }

                case ONE_TRACK:
                {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                }

                case ALL_TRACKS:
                {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
                    color = accentColor;
                    break;
                }

                // Any other value sets the plain icon with the tint colour and returns before the
                // shared filter line.
                default:
                {
                    indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorRepeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicatorRepeat.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * SEQUENTIAL sets the shuffle icon in the tint colour; SHUFFLE keeps the current drawable and
     * only switches to the accent colour.
     */
    private void updateShuffleIndicator(Playlist.Mode shuffleMode)
    {
        ImageButton indicatorShuffle = findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null)
        {
            int color;

            switch (shuffleMode)
            {
                case SEQUENTIAL:
                {
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                }
        
                case SHUFFLE:
                {
                    color = accentColor;
                    break;
                }
        
                default:
                {
                    indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorShuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
                }
            }

            indicatorShuffle.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }
    
    /**
     * Runs the ringtone request now when storage writing is granted, otherwise asks for it, first
     * with an explanation dialog when the platform says one should be shown. The request code is
     * the group id (1, 2 or 3), which onRequestPermissionsResult switches on, and the pending
     * values let the result handler find the playlist index again.
     */
    private void requestStoragePermissionForRingtone(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingRequestIndex = index;
    
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
        {
            switch (requestCode)
            {
                case GROUPID_RINGTONE:
                {
                    setRingtone(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                }
    
                case GROUPID_NOTIFICATION:
                {
                    setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }
    
                case GROUPID_ALARM:
                {
                    setRingtone(index, RingtoneManager.TYPE_ALARM);
                    break;
                }
                
                default:
                {
                    // Do nothing
                    break;
                }
            }

            // Cleared only on the immediate path; the other paths keep them until the dialog or
            // permission result comes back.
            pendingRequestCode = -1;
            pendingRequestIndex = -1;
        }
        else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE))
        {
            String message = getString(R.string.file_save_permission_request);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
            {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which)
                    {
                        case DialogInterface.BUTTON_POSITIVE:
                        {
                            // pendingRequestCode holds the same group id as requestCode, so the
                            // permission result reaches the matching case.
                            ActivityCompat.requestPermissions(Audio535668.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
                            break;
                        }

                        default:
                        case DialogInterface.BUTTON_NEGATIVE:
                        {
                            pendingRequestCode = -1;
                            pendingRequestIndex = -1;
                            break;
                        }
                    }
                }
            };
    
            DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
            {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingRequestIndex = -1;
                }
            };
            showConfirmDialog(message, listener, cancelListener);
        }
        else
        {
            // No explanation needed; request the permission
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestCode);
        }
    }
    
    /**
     * Writing system settings needs the user's grant from API 23 on; earlier versions always allow
     * it.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            return Settings.System.canWrite(this);
        }
        else
        {
            return true;
        }
    }
    
    /**
     * Explains why the settings grant is needed and, on OK, opens the system screen for this
     * package with request code 50; onActivityResult continues from there. The other buttons and
     * cancelling clear the pending request.
     */
    private void requestSettingsPermissionForRingtone(int requestCode, int index)
    {
        pendingRequestCode = requestCode;
        pendingRequestIndex = index;
    
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                switch (which)
                {
                    case DialogInterface.BUTTON_POSITIVE:
                    {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.galtenia.songs.levycohe"));
                        startActivityForResult(intent, 50);
                        // Returning keeps the pending code and index for onActivityResult.
                        return;
                    }
                    
                    default:
                    case DialogInterface.BUTTON_NEGATIVE:
                    {
                        pendingRequestCode = -1;
                        pendingRequestIndex = -1;
                        break;
                    }
                }
            }
        };
    
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
        {
            @Override
            public void onCancel(DialogInterface dialog)
            {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        };
        
        showConfirmDialog(message, listener, cancelListener);
    }

    /**
     * Starts SetRingtoneService with the item, the playlist folder and the ringtone type only when
     * external storage is mounted, the playlist and item exist, the item is not live, and the
     * device has a phone or the type is not a ringtone; each failed check shows its own toast.
     */
    private void setRingtone(int index, int ringtoneMode)
    {
        final String state = Environment.getExternalStorageState();

        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            if (playlist != null)
            {
                final AudioItem audioItem = playlist.hasItem(index) ? playlist.getItem(index) : null;

                if (audioItem != null)
                {
                    if (!audioItem.kind.isLive())
                    {
                        if (hasPhone() || ringtoneMode != RingtoneManager.TYPE_RINGTONE)
                        {
                            Intent serviceIntent = new Intent(this, SetRingtoneService.class);
                            serviceIntent.putExtra("com.galtenia.songs.levycohe.SetRingtoneService.AUDIO_ITEM", audioItem);
                            serviceIntent.putExtra("com.galtenia.songs.levycohe.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            serviceIntent.putExtra("com.galtenia.songs.levycohe.SetRingtoneService.RINGTONE_TYPE", ringtoneMode);
                            startService(serviceIntent);
                        }
                        else
                        {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneMode)), Toast.LENGTH_LONG).show();
                    }
                }
                else
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else
        {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneMode)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE returns false.
     */
    private boolean hasPhone()
    {
        final TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
    
    /**
     * Maps the three RingtoneManager types to display names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int ringtoneMode)
    {
        int resId;
        
        switch (ringtoneMode)
        {
            case RingtoneManager.TYPE_ALARM:
            {
                resId = R.string.alarm_sound;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION:
            {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_RINGTONE:
            {
                resId = R.string.ringtone;
                break;
            }
            
            default:
            {
                throw new IllegalArgumentException("Invalid type: " + ringtoneMode);
            }
        }
        
        return getString(resId);
    }

    @Override
    protected boolean getHandleCustomWindowColor()
    {
        return false;
    }

    @Override
    protected boolean isDetailActivity()
    {
        return false;
    }

    /**
     * A colour of -1 derives the accent from the toolbar theme style's primary colour, and keeps
     * the previous accent when no style resolves; any other value becomes the accent directly. The
     * tint is derived from the same style and the accent, or equals the accent. Transport icons
     * and time and title texts take the accent, while the shuffle and repeat indicators take the
     * tint.
     */
    private void applyToolbarTheme(int color)
    {
        if (color == -1)
        {
            final int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
            if (resId != 0)
            {
                color = ThemeUtils.getPrimaryColor(ThemeUtils.getToolbarThemeStyle(this, resId));
                this.accentColor = color;
            }
        }
        else
        {
            this.accentColor = color;
        }

        this.tintColor = accentColor;
        final int resId = ThemeUtils.resolveThemeRes(this, R.attr.toolbar_theme);
        if (resId != 0)
        {
            this.tintColor = ThemeUtils.getTintColor(ThemeUtils.getToolbarThemeStyle(this, resId), accentColor);
        }

        ImageView icon = findViewById(R.id.play);
        if (icon != null)
        {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = findViewById(R.id.pause);
        if (icon != null)
        {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        TextView text = findViewById(R.id.track_title);
        if (text != null)
        {
            text.setTextColor(accentColor);
        }

        text = findViewById(R.id.time_current);
        if (text != null)
        {
            text.setTextColor(accentColor);
        }

        icon = findViewById(R.id.prev);
        if (icon != null)
        {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        
        icon = findViewById(R.id.next);
        if (icon != null)
        {
            icon.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        icon = findViewById(R.id.indicator_shuffle);
        if (icon != null)
        {
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        
        icon = findViewById(R.id.indicator_repeat);
        if (icon != null)
        {
            icon.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }

        text = findViewById(R.id.time_total);
        if (text != null)
        {
            text.setTextColor(accentColor);
        }
    }

    /**
     * A title colour of -1 leaves the controls' background alone; the tint, including -1, goes
     * straight to applyToolbarTheme.
     */
    @Override
    protected void onToolbarSwatchReady(int titleColor, final int tintColor)
    {
        if (titleColor != -1)
        {
            toolbarColor = titleColor;
            LinearLayout controls = findViewById(R.id.music_controls);
            if (controls != null)
            {
                controls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(tintColor);
    }

    @Override
    protected boolean isToolbarEnabled()
    {
        return true;
    }

    /**
     * Expands the refresh item's action view; when the menu has not been created yet the request
     * is deferred through startProgressWhenReady.
     */
    private void showRefreshProgress()
    {
        if (refreshItem != null)
        {
            refreshItem.expandActionView();
            startProgressWhenReady = false;
        }
        else
        {
            startProgressWhenReady = true;
        }
    }

    /**
     * The flag is cleared even without a menu item so a deferred start cannot fire later.
     */
    private void hideRefreshProgress()
    {
        if (refreshItem != null)
        {
            refreshItem.collapseActionView();
        }

        startProgressWhenReady = false;
    }

    @Override
    protected String getActivityTypeForAnalytics()
    {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics()
    {
        return getString(R.string.Audio535668_activity_title);
    }

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName()
    {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Saves the list position on every pause so refreshPlaylistView can scroll back to it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePlaybackState();
        configurationChanging = false;
    }

    /**
     * Saves an expandable playlist unless a save is already running, cancels the sync task,
     * unbinds both services, unregisters the three receivers, drops cached views and stops refresh
     * progress.
     */
    @Override
    protected void onStop()
    {
        super.onStop();

        if (playlistExpandable && !Audio535668_PlaylistManager.isSaving(this))
        {
            savePlaylist();
        }

        if (cacheSyncTask != null)
        {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding)
        {
            unbindService(playbackConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (cacheBound)
        {
            unbindService(cacheConnection);
            cacheBound = false;
            // The cache service reference is cleared with the binding, so cache actions after this
            // point take the startService path.
            audioCacheService = null;
        }

        if (audioServiceReceiver != null)
        {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null)
        {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null)
        {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The title view and seek bar are looked up again after the next start.
        titleView = null;
        seekBar = null;
        hideRefreshProgress();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if (pendingTrack != null)
        {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while dialog 2 is shown and its view exists;
        // otherwise no offset is saved and onCreate restores 0.
        if (showingTrackInfo && trackInfoView != null)
        {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null)
            {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Reads the stream type, binds the playback service with the START action and player type 0,
     * binds the cache service, registers the three receivers and redraws the controls. The
     * connection callbacks arrive later, so updateServiceState here usually sees the idle state.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        streamType = PodcastPreferences.getStreamType(this);

        // Both flags are checked so a bind still in flight from playTrack is not repeated.
        if (!serviceBound && !serviceBinding)
        {
            serviceBinding = true;

            Intent bindIntent = new Intent("com.galtenia.songs.levycohe.audio.action.START", null, this, AudioService.class);
            bindIntent.putExtra("com.galtenia.songs.levycohe.extra.PLAYER_TYPE", 0);
            bindService(bindIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound)
        {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galtenia.songs.levycohe.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.galtenia.songs.levycohe.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.galtenia.songs.levycohe.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.galtenia.songs.levycohe.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.galtenia.songs.levycohe.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
            {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (ringtoneReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galtenia.songs.levycohe.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.galtenia.songs.levycohe.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
            {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (playlistReceiver == null)
        {
            IntentFilter intentFilter = new IntentFilter("com.galtenia.songs.levycohe.Audio535668.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.galtenia.songs.levycohe.Audio535668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.galtenia.songs.levycohe.Audio535668.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.galtenia.songs.levycohe.Audio535668.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.galtenia.songs.levycohe.Audio535668.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
            {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateServiceState();
    }

    @Override
    protected void onUserLeaveHint()
    { }

    /**
     * Delegates to the shared checker with the "material" argument.
     */
    @Override
    protected boolean isParentReachable()
    {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray()
    {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void setContentView()
    {
        setContentView(R.layout.audio_main);
    }

    /**
     * Checks the submenu entries matching the stored modes each time the menu is shown, so changes
     * made with the indicator buttons appear in the menu.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        final MenuItem shuffleModeMenu = menu.findItem(R.id.shuffle_mode);
        if (shuffleModeMenu != null)
        {
            SubMenu subMenu = shuffleModeMenu.getSubMenu();
            if (subMenu != null)
            {
                Playlist.Mode mode = getShuffleMode();
                MenuItem item = subMenu.findItem(mode == Playlist.Mode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }

        final MenuItem repeatModeMenu = menu.findItem(R.id.repeat_mode);
        if (repeatModeMenu != null)
        {
            SubMenu subMenu = repeatModeMenu.getSubMenu();
            if (subMenu != null)
            {
                Playlist.Repeat repeatMode = getRepeatMode();
                int id = R.id.repeat_mode_off;
    
                switch (repeatMode)
                {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;

                    default:
                        break;
                }
                
                MenuItem item = subMenu.findItem(id);
                if (item != null)
                {
                    item.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Pins the share item to the bar with its icon, keeps the refresh item only when
     * needRefreshAction is set and starts deferred refresh progress once that item exists, then
     * hands the menu to the base activity's three-argument overload.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (shareMenuEnabled)
        {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null)
            {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        }
        else
        {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction)
        {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
            {
                showRefreshProgress();
            }
        }
        else
        {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options; cases that leave done false, including the shuffle entries and the
     * repeat entries without a playlist, are also passed to the base class.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean done = false;

        switch (item.getItemId())
        {
            case R.id.goto_current_track:
            {
                // This entry always shows the no_current_track message.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                done = true;
                break;
            }
            
            case R.id.refresh:
            {
                // The scroll position is saved before the rebuild so the list can return to it.
                savePlaybackState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();

                done = true;
                break;
            }

            case R.id.stop:
            {
                if (audioService != null)
                {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                done = true;
                break;
            }

            case R.id.share:
            {
                // The share text prefers the service's title, wrapped in listening_to and followed
                // by the item URL when the item shows URLs; next comes the local playlist's
                // current item; with neither, the theme name is used.
                String trackTitle = "";

                if (audioService != null && audioService.hasTrack())
                {
                    String title = audioService.getTitle();
                    if (title != null && title.length() > 0)
                    {
                        if (!title.equals(getString(R.string.no_track)))
                        {
                            trackTitle = getString(R.string.listening_to, title);
                        }
                    }

                    final AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.shouldShowUrl())
                    {
                        if (trackTitle.length() > 0)
                        {
                            trackTitle += " ";
                        }

                        trackTitle += currentItem.url;
                    }
                }
                else if (playlist != null && playlist.getCurrentIndex() != -1)
                {
                    trackTitle = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (trackTitle.length() == 0)
                {
                    trackTitle = getString(R.string.listening_to, ThemeColors.getName(this, themeColor));
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, trackTitle);

                startActivity(intent);

                done = true;
                break;
            }

            case R.id.shuffle_mode_off:
            {
                setShuffleMode(Playlist.Mode.SEQUENTIAL, null);
                break;
            }

            case R.id.shuffle_mode_on:
            {
                setShuffleMode(Playlist.Mode.SHUFFLE, null);
                break;
            }

            case R.id.repeat_mode_off:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.Repeat.OFF, null);
                    done = true;
                }
                break;
            }

            case R.id.repeat_mode_single:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.Repeat.ONE_TRACK, null);
                    done = true;
                }
                break;
            }

            case R.id.repeat_mode_all:
            {
                if (playlist != null)
                {
                    setRepeatMode(Playlist.Repeat.ALL_TRACKS, null);
                    done = true;
                }
                break;
            }
        }

        if (!done)
        {
            done = super.onOptionsItemSelected(item);
        }

        return done;
    }

    /**
     * Formats an item for sharing: the title with album, artist and year in brackets, separated by
     * commas and skipping empty ones, then the URL when the item shows URLs. For example, title
     * "Song", no album, artist "X" and year "1990" give "Song (X, 1990)". An item without a title
     * yields only its URL, and the result is always wrapped in listening_to.
     */
    private String buildNowPlayingText(AudioItem currentItem)
    {
        String nowPlaying = "";

        if (currentItem != null)
        {
            final String title = currentItem.title;
            if (title != null && title.length() > 0)
            {
                final String album = currentItem.album;
                final String artist = currentItem.artist;
                final String year = currentItem.year;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasYear = year != null && year.length() > 0;
                nowPlaying = title;

                if (hasAlbum || hasArtist || hasYear)
                {
                    nowPlaying += " (";

                    if (hasAlbum)
                    {
                        nowPlaying += album;

                        if (hasArtist)
                        {
                            nowPlaying += ", " + artist;
                        }

                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasArtist)
                    {
                        nowPlaying += artist;

                        if (hasYear)
                        {
                            nowPlaying += ", " + year;
                        }
                    }
                    else if (hasYear)
                    {
                        nowPlaying += year;
                    }

                    nowPlaying += ")";
                }

                if (currentItem.shouldShowUrl())
                {
                    if (nowPlaying.length() > 0)
                    {
                        nowPlaying += " ";
                    }

                    nowPlaying += currentItem.url;
                }
            }
            else
            {
                final String url = currentItem.url;
                if (url != null && url.length() > 0)
                {
                    nowPlaying = currentItem.url;
                }
            }
        }

        return getString(R.string.listening_to, nowPlaying);
    }
    
    /**
     * Request code 50 is the write-settings screen opened by requestSettingsPermissionForRingtone;
     * if the grant was given the storage step runs with the pending values, otherwise they are
     * cleared.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (requestCode == 50)
        {
            if (canWriteSettings())
            {
                if (pendingRequestCode != -1 && pendingRequestIndex != -1)
                {
                    requestStoragePermissionForRingtone(pendingRequestCode, pendingRequestIndex);
                }
            }
            else
            {
                pendingRequestCode = -1;
                pendingRequestIndex = -1;
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
    }

    /**
     * Routes the control buttons. Play hands the local playlist to the service and starts at its
     * current index; prev and next go to the service only while it plays this playlist, otherwise
     * they move the local cursor and redraw the list.
     */
    @Override
    public void onClick(View view)
    {
        if (view != null)
        {
            switch (view.getId())
            {
                case R.id.play:
                {
                    // Play does not bind, so it needs a service connected earlier.
                    if (audioService != null)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                        final String action = audioService.getPlayAction();
                        final Intent intent = new Intent(action, null, this, audioService.getClass());
                        int index = 0;

                        if (playlist != null)
                        {
                            index = playlist.getCurrentIndex();
                        }

                        intent.putExtra("com.galtenia.songs.levycohe.extra.TRACK_INDEX", index);
                        intent.putExtra("com.galtenia.songs.levycohe.extra.PLAYER_TYPE", 0);
                        startService(intent);

                        getAnalyticsEventName();
                        getActivityTitleForAnalytics();
                    }
                    break;
                }
    
                case R.id.pause:
                {
                    if (audioService != null)
                    {
                        final String action = audioService.getPauseAction();
                        final Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }

                case R.id.stop:
                {
                    if (audioService != null)
                    {
                        final String action = audioService.getStopAction();
                        final Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    break;
                }
    
                case R.id.prev:
                {
                    if (isServicePlayingPlaylist())
                    {
                        final String action = audioService.getPrevAction();
                        final Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.previous();

                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
    
                case R.id.next:
                {
                    if (isServicePlayingPlaylist())
                    {
                        final String action = audioService.getNextAction();
                        final Intent intent = new Intent(action, null, this, audioService.getClass());
                        startService(intent);
                    }
                    else if (playlist != null)
                    {
                        playlist.advance(Playlist.Advance.MANUAL);
                        RecyclerView.Adapter adapter = playlistView.getAdapter();
                        if (adapter != null)
                        {
                            adapter.notifyDataSetChanged();
                        }
                    }
                    else
                    {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    break;
                }
    
                // The indicator toggles between sequential and shuffle and announces the new mode.
                case R.id.indicator_shuffle:
                {
                    Playlist.Mode modeType = getShuffleMode();
                    if (modeType == Playlist.Mode.SEQUENTIAL)
                    {
                        setShuffleMode(Playlist.Mode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                    }
                    else
                    {
                        setShuffleMode(Playlist.Mode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                    }
                    break;
                }
    
                case R.id.indicator_repeat:
                {
                    // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, with a message for
                    // each step.
                    Playlist.Repeat repeat = getRepeatMode();

                    switch (repeat)
                    {
                        case OFF:
                        {
                            setRepeatMode(Playlist.Repeat.ONE_TRACK, getString(R.string.repeating_current_song));
                            break;
                        }

                        case ONE_TRACK:
                        {
                            setRepeatMode(Playlist.Repeat.ALL_TRACKS, getString(R.string.repeating_all_songs));
                            break;
                        }
    
                        case ALL_TRACKS:
                        {
                            setRepeatMode(Playlist.Repeat.OFF, getString(R.string.repeat_is_off));
                            break;
                        }
                    }
    
                    break;
                }

                default:
                {
                    // Do nothing
                    break;
                }
            }
        }
    }

    /**
     * Dialog 2 shows track info and clears showingTrackInfo on OK or cancel; dialog 3 is an
     * indeterminate progress dialog whose cancel stops the running fetch and discards itself.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        Dialog dialog = null;

        switch(id)
        {
            case 2:
            {
                // The inflated view is kept in trackInfoView so onPrepareDialog can fill it each
                // time the dialog is shown.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton)
                            {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener()
                        {
                            @Override
                            public void onCancel(DialogInterface dialog)
                            {
                                showingTrackInfo = false;
                            }
                        });
        
                dialog = builder.create();
                break;
            }
            case 3:
            {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
                {
                    @Override
                    public void onCancel(DialogInterface dialog)
                    {
                        // Cancelling without a running task leaves the dialog for removeDialog in
                        // the fetch paths.
                        if (metadataTask != null)
                        {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrack = null;

                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            }

            default:
            {
                dialog = super.onCreateDialog(id);
                break;
            }
        }

        return dialog;
    }

    /**
     * For dialog 2, shows each section only when its text is non-empty; for dialog 3, starts the
     * fetch for pendingTrack, whose callbacks later remove dialog 3 and open dialog 2.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);

        if (id == 2)
        {
            if (showingTrackInfo && trackInfoView != null)
            {
                TextView titleText = trackInfoView.findViewById(R.id.title_text);
                if (titleText != null)
                {
                    // An empty title falls back to the track_has_no_title text instead of hiding
                    // the section.
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                    {
                        titleText.setText(trackInfoTitle);
                    }
                    else
                    {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0)
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.VISIBLE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.VISIBLE);
                    }

                    if (artistText != null)
                    {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (artistHeading != null)
                    {
                        artistHeading.setVisibility(View.GONE);
                    }

                    if (artistLine != null)
                    {
                        artistLine.setVisibility(View.GONE);
                    }

                    if (artistText != null)
                    {
                        artistText.setVisibility(View.GONE);
                    }
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.VISIBLE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.VISIBLE);
                    }

                    if (albumText != null)
                    {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (albumHeading != null)
                    {
                        albumHeading.setVisibility(View.GONE);
                    }

                    if (albumLine != null)
                    {
                        albumLine.setVisibility(View.GONE);
                    }

                    if (albumText != null)
                    {
                        albumText.setVisibility(View.GONE);
                    }
                }

                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0)
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.VISIBLE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.VISIBLE);
                    }

                    if (yearText != null)
                    {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (yearHeading != null)
                    {
                        yearHeading.setVisibility(View.GONE);
                    }

                    if (yearLine != null)
                    {
                        yearLine.setVisibility(View.GONE);
                    }

                    if (yearText != null)
                    {
                        yearText.setVisibility(View.GONE);
                    }
                }

                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else
                {
                    if (shoutcastHeading != null)
                    {
                        shoutcastHeading.setVisibility(View.GONE);
                    }

                    if (shoutcastLine != null)
                    {
                        shoutcastLine.setVisibility(View.GONE);
                    }

                    if (shoutcastText != null)
                    {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }

                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0)
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);

                        // The saved offset is applied only when a description is shown, and
                        // through a post, so it runs after the new text has been laid out.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null)
                        {
                            scrollView.post(new Runnable()
                            {
                                @Override
                                public void run()
                                {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else
                {
                    if (descriptionHeading != null)
                    {
                        descriptionHeading.setVisibility(View.GONE);
                    }

                    if (descriptionLine != null)
                    {
                        descriptionLine.setVisibility(View.GONE);
                    }

                    if (descriptionText != null)
                    {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3)
        {
            // The item is copied to a final local because the callbacks below outlive this call.
            final AudioItem item = pendingTrack;

            if (item != null)
            {
                // Live items fetch stream info unless their URL equals lastBadHtml, in which case
                // empty info is shown at once.
                if (item.kind.isLive())
                {
                    if (hasChangedBadHtml(item.url))
                    {
                        pendingTrack = item;
                        ShoutcastInfoListener listener = new ShoutcastInfoListener()
                        {
                            @Override
                            public void onTaskComplete(int id, ShoutcastInfo shoutcastInfo)
                            {
                                showTrackInfo(item, shoutcastInfo);
                            }
                        };

                        ShoutcastInfoTask shoutcastTask = new ShoutcastInfoTask(listener);
                        metadataTask = shoutcastTask;
                        shoutcastTask.execute(item.url);
                    }
                    else
                    {
                        showTrackInfo(item, ShoutcastInfo.empty());
                    }
                }
                else
                {
                    pendingTrack = item;
                    // On completion the listener clears the task bookkeeping, then posts to the
                    // handler to fill the fields and switch from dialog 3 to dialog 2. A null
                    // metadata result gives empty album, artist and year, and an empty or null
                    // title falls back to the item's own title.
                    final MetadataListener listener = new MetadataListener()
                    {
                        @Override
                        public void onTaskComplete(int id, final Metadata metadata)
                        {
                            metadataTask = null;
                            pendingTrack = null;

                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        removeDialog(3);

                                        String title = metadata != null ? metadata.getTitle() : null;
                                        trackInfoTitle = title != null && title.length() > 0 ? title : item.title;
                                        trackInfoAlbum = metadata != null ? metadata.getAlbum() : "";
                                        trackInfoArtist = metadata != null ? metadata.getArtist() : "";
                                        trackInfoYear = metadata != null ? metadata.getYear() : "";
                                        trackInfoShoutcast = "";
                                        trackInfoDescription = item.description;
                                        trackInfoScrollY = 0;
                                        showingTrackInfo = true;
                                        showDialog(2);
                                    }
                                });
                            }
                        }
                    };

                    if (item.isAsset())
                    {
                        AssetMetadataTask assetTask = new AssetMetadataTask(listener);
                        metadataTask = assetTask;

                        try
                        {
                            String fileName = item.url;
                            String folderName = playlist.folder;
                            // A folder "audio" and URL "a.mp3" give "audio/a.mp3"; a null or empty
                            // folder leaves just "a.mp3". The asset is opened here, so a missing
                            // file raises IOException before the task starts.
                            String filePath = folderName != null && !"".equals(folderName) ? folderName + "/" + fileName : fileName;
                            assetTask.execute(getAssets().openFd(filePath));
                        }
                        catch (IOException e)
                        {
                            // On a failed open the task is dropped and empty info is shown, so the
                            // progress dialog does not stay up.
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrack = null;
                            
                            if (handler != null)
                            {
                                handler.post(new Runnable()
                                {
                                    @Override
                                    public void run()
                                    {
                                        showTrackInfo(item, ShoutcastInfo.empty());
                                    }
                                });
                            }
                        }
                    }
                    else
                    {
                        UrlMetadataTask urlTask = new UrlMetadataTask(listener);
                        metadataTask = urlTask;
                        urlTask.execute(item.url);
                    }
                }
            }
            else
            {
                // Without a pending item there is nothing to fetch, and the dialog is removed
                // through a post rather than while it is being prepared.
                if (handler != null)
                {
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * The request code is the context-menu group id, so each case sets that sound type for
     * pendingRequestIndex when the first result is granted; other codes go to the base class. The
     * pending values are cleared after every result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode)
        {
            case GROUPID_RINGTONE:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }

            case GROUPID_NOTIFICATION:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }

            case GROUPID_ALARM:
            {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                {
                    setRingtone(pendingRequestIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }

            default:
            {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingRequestIndex = -1;
    }

    @Override
    public void onDelayedAdLoad()
    {
        // Reloads the ad into the content layout after the base class handles the delayed load.
        super.onDelayedAdLoad();
        AdHelper.loadInto(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * On restart, an expanded playlist is expanded again, and a saved one is reloaded if it is
     * older than one day.
     */
    @Override
    protected void onRestart()
    {
        super.onRestart();

        if (playlistExpandable)
        {
            // Ads are resumed only on this expandable path; other playlist statuses cause no
            // reload.
            AdHelper.resume();
            PlaylistStatus status = Audio535668_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED)
            {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED)
            {
                loadPlaylistIfStale(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Cancels any metadata fetch so its callback does not touch this activity after destruction.
     */
    @Override
    protected void onDestroy()
    {
        if (metadataTask != null)
        {
            metadataTask.cancel(true);
            metadataTask = null;
        }

        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        // Set when a configuration change retains state; onPause sets it back to false.
        configurationChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onItemClick(int index)
    {
        // Negative indices from the adapter are ignored.
        if (index < 0)
        {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    
    /**
     * Each entry uses the row index as its item id and the action as its group id, which
     * onContextItemSelected decodes; the ringtone entry needs a phone, and the other entries
     * follow their enabled flags.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, int index)
    {
        if (playlist != null && playlist.hasItem(index))
        {
            final AudioItem item = playlist.getItem(index);
        
            if (item != null)
            {
                menu.setHeaderTitle(item.title);
                menu.add(GROUPID_TRACK_INFO, index, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else
            {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
        
            if (ringtoneEnabled && hasPhone())
            {
                menu.add(GROUPID_RINGTONE, index, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
        
            if (notificationEnabled)
            {
                menu.add(GROUPID_NOTIFICATION, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
        
            if (alarmEnabled)
            {
                menu.add(GROUPID_ALARM, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
        
            if (shareEnabled)
            {
                menu.add(GROUPID_SHARE, index, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }
    
    /**
     * Decodes the row index from the item id and the action from the group id; handled groups
     * return true and unknown groups go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        int index = item.getItemId();
        if (index != -1)
        {
            switch (item.getGroupId())
            {
                case GROUPID_TRACK_INFO:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null)
                        {
                            // The item is stored before showDialog(3) because onPrepareDialog
                            // reads it to start the fetch.
                            pendingTrack = audioItem;
                            showDialog(3);
                        }
                    }
                    break;
                }
        
                case GROUPID_RINGTONE:
                {
                    if (ringtoneEnabled)
                    {
                        // Without the settings grant the settings screen comes first; its result
                        // leads back into the storage permission step.
                        if (canWriteSettings())
                        {
                            requestStoragePermissionForRingtone(GROUPID_RINGTONE, index);
                        }
                        else
                        {
                            requestSettingsPermissionForRingtone(GROUPID_RINGTONE, index);
                        }
                    }
                    break;
                }
        
                case GROUPID_NOTIFICATION:
                {
                    if (notificationEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionForRingtone(GROUPID_NOTIFICATION, index);
                        }
                        else
                        {
                            requestSettingsPermissionForRingtone(GROUPID_NOTIFICATION, index);
                        }
                    }
                    break;
                }
        
                case GROUPID_ALARM:
                {
                    if (alarmEnabled)
                    {
                        if (canWriteSettings())
                        {
                            requestStoragePermissionForRingtone(GROUPID_ALARM, index);
                        }
                        else
                        {
                            requestSettingsPermissionForRingtone(GROUPID_ALARM, index);
                        }
                    }
                    break;
                }
        
                case GROUPID_SHARE:
                {
                    if (shareEnabled)
                    {
                        AudioItem currentItem = null;
                        Intent shareIntent = null;

                        if (playlist != null)
                        {
                            currentItem = playlist.getItem(index);
                            if (currentItem != null)
                            {
                                String trackTitle = buildNowPlayingText(currentItem);

                                if (trackTitle.length() == 0)
                                {
                                    trackTitle = getString(R.string.listening_to, ThemeColors.getName(this, themeColor));
                                }

                                shareIntent = new Intent(Intent.ACTION_SEND);
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra(Intent.EXTRA_TEXT, trackTitle);
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        }
                        else
                        {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }

                        if (shareIntent != null)
                        {
                            startActivity(shareIntent);
                        }
                    }
                    break;
                }

                // Wraps a play intent for the item, the playlist id, the manager's preference
                // prefix, the title and a pending load intent, each with a fresh request code,
                // then asks the cache service to download and autoplay through that PendingIntent.
                // Without the bound service the same request goes out as a DOWNLOAD intent.
                case GROUPID_PLAY_CACHE:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
        
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.kind.isLive())
                        {
                            int requestCode = RequestCodes.next();
                            Playlist currentPlaylist = playlist;
                            String title = audioItem.title;

                            Intent playIntent = new Intent("com.galtenia.songs.levycohe.audio.action.PLAY", null, this, AudioService.class);
                            playIntent.putExtra("com.galtenia.songs.levycohe.extra.TRACK_INDEX", index);
                            playIntent.putExtra("com.galtenia.songs.levycohe.extra.PLAYER_TYPE", 0);

                            if (currentPlaylist != null)
                            {
                                playIntent.putExtra("com.galtenia.songs.levycohe.extra.PLAYLIST_ID", currentPlaylist.id);
                            }

                            playIntent.putExtra("com.galtenia.songs.levycohe.extra.PLAYLIST_MANAGER_PREFIX", Audio535668_PlaylistManager.getPreferencesName());

                            if (title != null && !title.isEmpty())
                            {
                                playIntent.putExtra("com.galtenia.songs.levycohe.extra.TITLE", title);
                            }

                            Intent loadIntent = Audio535668_PlaylistManager.createLoadIntent(this, "Audio535668_playlist.json");
                            playIntent.putExtra("com.galtenia.songs.levycohe.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                            PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);

                            if (pendingIntent != null)
                            {
                                if (audioCacheService != null)
                                {
                                    audioCacheService.download(audioItem.url, false, true, pendingIntent);
                                }
                                else
                                {
                                    Intent serviceIntent = new Intent("com.galtenia.songs.levycohe.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    serviceIntent.putExtra("com.galtenia.songs.levycohe.extra.FROM_URI", audioItem.url);
                                    serviceIntent.putExtra("com.galtenia.songs.levycohe.extra.AUTOPLAY", true);
                                    serviceIntent.putExtra("com.galtenia.songs.levycohe.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(serviceIntent);
                                }

                                getAnalyticsEventName();
                                getActivityTitleForAnalytics();
                            }
                            else
                            {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                }
        
                // Starts a download without autoplay, directly on the bound service or through a
                // DOWNLOAD intent.
                case GROUPID_CACHE:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
        
                        if (audioItem != null && audioItem.isCacheable() && !audioItem.kind.isLive())
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.startDownload(audioItem.url);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("com.galtenia.songs.levycohe.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.galtenia.songs.levycohe.extra.FROM_URI", audioItem.url);
                                serviceIntent.putExtra("com.galtenia.songs.levycohe.extra.AUTOPLAY", false);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
        
                // Cancels only items the cache map reports as QUEUED or DOWNLOADING, sending the
                // downloader the URL, the current time and the cache file in use.
                case GROUPID_CANCEL:
                {
                    if (playlist != null && audioCacheService != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
        
                        if (audioItem != null)
                        {
                            AudioCacheService service = audioCacheService;
                            String url = audioItem.url;

                            if (service.cacheMap != null && url != null && url.length() > 0)
                            {
                                CacheItem.ItemStatus status = service.cacheMap.getStatus(url);
                                if (status == CacheItem.ItemStatus.QUEUED || status == CacheItem.ItemStatus.DOWNLOADING)
                                {
                                    Intent cancelIntent = new Intent("com.galtenia.songs.levycohe.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
                                    cancelIntent.putExtra("com.galtenia.songs.levycohe.extra.FROM_URI", url);
                                    cancelIntent.putExtra("com.galtenia.songs.levycohe.extra.TIMESTAMP", System.currentTimeMillis());
                                    cancelIntent.putExtra("com.galtenia.songs.levycohe.extra.AUDIO_CACHE_FILENAME", service.currentFile);
                                    service.startService(cancelIntent);
                                }
                            }
                        }
                    }
                    break;
                }
        
                case GROUPID_PLAY:
                case GROUPID_PLAY_SELECTED:
                {
                    playTrack(index);
                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    break;
                }
        
                // Pause and stop act only when the service holds this playlist and the row is
                // playable; the row index is not sent, so the action applies to whatever the
                // service is playing.
                case GROUPID_PAUSE:
                {
                    if (audioService != null && playlist != null)
                    {
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isPlayable(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setStartPaused(false);
                            final String action = audioService.getPauseAction();
                            final Intent intent = new Intent(action, null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
                
                case GROUPID_STOP:
                {
                    if (audioService != null && playlist != null)
                    {
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isPlayable(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setStartPaused(false);
                            final String action = audioService.getStopAction();
                            final Intent intent = new Intent(action, null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                }
        
                // On the service's playlist the service seeks to 0 and the stored progress is
                // reset; on another playlist only the stored progress is reset. The list redraws
                // only when something changed.
                case GROUPID_RESTART:
                {
                    if (audioService != null && playlist != null)
                    {
                        boolean changed = false;
                        final Playlist servicePlaylist = audioService.getPlaylist();
                        
                        if (playlist.isSamePlaylist(servicePlaylist) && playlist.isPlayable(index))
                        {
                            audioService.startIndex = 0;
                            audioService.setStartPaused(false);
                            audioService.seekTo(0);
        
                            if (audioCacheService != null)
                            {
                                audioCacheService.setItemProgress(playlist.getItemUrl(index), 0);
                            }
        
                            changed = true;
                        }
                        else if (audioCacheService != null)
                        {
                            audioCacheService.setItemProgress(playlist.getItemUrl(index), 0);
                            changed = true;
                        }
        
                        if (changed)
                        {
                            RecyclerView.Adapter adapter = playlistView.getAdapter();
                            if (adapter != null)
                            {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                }

                // Deletes the cached file directly or through a DELETE intent.
                case GROUPID_DELETE:
                {
                    if (playlist != null)
                    {
                        AudioItem audioItem = playlist.getItem(index);
        
                        if (audioItem != null)
                        {
                            if (audioCacheService != null)
                            {
                                audioCacheService.delete(audioItem.url);
                            }
                            else
                            {
                                Intent serviceIntent = new Intent("com.galtenia.songs.levycohe.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                serviceIntent.putExtra("com.galtenia.songs.levycohe.extra.FROM_URI", audioItem.url);
                                startService(serviceIntent);
                            }
                        }
                    }
                    break;
                }
        
                default:
                {
                    return super.onContextItemSelected(item);
                }
            }

            return true;
        }
        
        return super.onContextItemSelected(item);
    }

    /**
     * Context-menu group ids; 1, 2 and 3 also serve as permission request codes, so they must stay
     * distinct from other request codes used here, including 50.
     */
    static final int GROUPID_SHARE = 4;
    static final int GROUPID_ALARM = 3;
    static final int GROUPID_CACHE = 12;
    static final int GROUPID_DELETE = 19;
    static final int GROUPID_RINGTONE = 1;
    static final int GROUPID_RESTART = 18;
    static final int GROUPID_CANCEL = 13;
    static final int GROUPID_TRACK_INFO = 6;
    static final int GROUPID_PLAY_CACHE = 11;
    static final int GROUPID_NOTIFICATION = 2;
    static final int GROUPID_PLAY = 14;
    static final int GROUPID_PLAY_SELECTED = 15;
    static final int GROUPID_PAUSE = 16;
    static final int GROUPID_STOP = 17;

    /**
     * Polls the service position every 1000 ms and stops rescheduling once the service is no
     * longer playing. A position of -1 is passed to the bar, which clamps it to its minimum, while
     * the label shows 0:00.
     */
    private Runnable progressUpdater = new Runnable()
    {
        @Override
        public void run()
        {
            if (audioService != null)
            {
                if (seekBar != null)
                {
                    int seekPos = audioService.getPosition();

                    if (seekPos != -1)
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText(TimeFormat.format(seekPos));
                    }
                    else
                    {
                        seekBar.setProgress(seekPos);
                        setCurrentTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                    {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles the playlist manager's answers: a loaded or expanded playlist replaces the local one
     * and is synced to the service, a missing one triggers expansion, and expansion errors stop
     * the refresh progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();

            if ("com.galtenia.songs.levycohe.Audio535668.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
            {
                // Computed before the playlist is replaced, so it compares the service with the
                // previous local playlist.
                boolean startPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.Repeat repeat = getRepeatMode();
                Playlist.Mode shuffleMode = getShuffleMode();
                Playlist loaded = Audio535668_PlaylistManager.getLoadedPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    // The stored modes override whatever the loaded playlist carried.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();
                    // The loaded list is saved again right away through the manager.
                    savePlaylist();

                    if (startPlayback)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }

                    updateServiceState();

                    if (audioService != null && isServicePlayingPlaylist() && 
                                audioService.getState() == AudioService.State.Paused)
                    {
                        startBlink();
                    }
                }
            }
            else if ("com.galtenia.songs.levycohe.Audio535668.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
            {
                // No saved playlist, or a stale one, so it is rebuilt from the resource arrays.
                expandPlaylist();
            }
            else if ("com.galtenia.songs.levycohe.Audio535668.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
            {
                final boolean startPlayback = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.Repeat repeat = getRepeatMode();
                final Playlist.Mode shuffleMode = getShuffleMode();
                Playlist loaded = Audio535668_PlaylistManager.getLoadedPlaylist();

                if (loaded != null)
                {
                    playlist = loaded;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshPlaylistView();
                    updateModeIndicators();

                    if (startPlayback)
                    {
                        audioService.setPlaylist(playlist);
                        audioService.startIndex = 0;
                    }
                }

                // Progress stops even when no playlist came back.
                hideRefreshProgress();
            }
            else if ("com.galtenia.songs.levycohe.Audio535668.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
            {
            }
            else if ("com.galtenia.songs.levycohe.Audio535668.PlaylistManager.broadcast.ERROR".equals(action))
            {
                String statusString = intent.getStringExtra("com.galtenia.songs.levycohe.PlaylistManager.extra.STATUS");
                
                if (statusString != null)
                {
                    // The status string must name a PlaylistStatus constant or valueOf throws;
                    // only ERROR_EXPANDING changes the screen.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    
                    switch (status)
                    {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                        {
                            break;
                        }

                        case ERROR_EXPANDING:
                        {
                            hideRefreshProgress();
                            break;
                        }
                        
                        default:
                        {
                            break;
                        }
                    }
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Mirrors playback broadcasts into the controls, but ignores every broadcast while the service
     * plays another playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, final Intent intent)
        {
            final String action = intent.getAction();

            if (!isServicePlayingPlaylist())
            {
                return;
            }

            if ("com.galtenia.songs.levycohe.broadcast.STATE_CHANGED".equals(action))
            {
                final String stateName = intent.getStringExtra("com.galtenia.songs.levycohe.extra.STATE");
                AudioService.State state = AudioService.State.valueOf(stateName);

                switch (state)
                {
                    // Preparing already shows the pause button and the service's title and resets
                    // the progress to 0:00.
                    case Preparing:
                    {
                        if (audioService != null)
                        {
                            setTrackTitle(audioService.getTitle());
                        }

                        updatePlayPauseButtons(true);
                        stopBlink();

                        if (seekBar != null)
                        {
                            seekBar.setProgress(0);
                        }

                        setCurrentTimeText("0:00");
                        break;
                    }

                    // On stop the title is blanked unless it is the no_track text, so the idle
                    // text is kept.
                    case Stopped:
                    {
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlink();

                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                        {
                            setTrackTitle("");
                        }

                        break;
                    }

                    // Playing runs the full refresh, which also restarts the one-second position
                    // polling.
                    case Playing:
                    {
                        updateServiceState();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    }

                    case Paused:
                    {
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    }

                    default:
                    {
                        break;
                    }
                }

                // Every state change redraws the list so row markers follow the service.
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("com.galtenia.songs.levycohe.broadcast.POSITION_CHANGED".equals(action))
            {
                if (seekBar != null)
                {
                    // A missing position extra counts as 0.
                    int seekbarPosition = intent.getIntExtra("com.galtenia.songs.levycohe.extra.SEEK_POSITION", 0);

                    seekBar.setProgress(seekbarPosition);
                    setCurrentTimeText(TimeFormat.format(seekbarPosition));
                }
            }
            else if ("com.galtenia.songs.levycohe.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
            {
                String nowPlayingText = intent.getStringExtra("com.galtenia.songs.levycohe.extra.NOW_PLAYING_TEXT");

                // An empty text shows no_track; a stopped service with some other title shown gets
                // a blank title.
                if (nowPlayingText == null || nowPlayingText.length() == 0)
                {
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.State.Stopped 
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                {
                    nowPlayingText = "";
                }

                setTrackTitle(nowPlayingText);
            }
            else if ("com.galtenia.songs.levycohe.broadcast.TRACK_CHANGED".equals(action))
            {
            }
            else if ("com.galtenia.songs.levycohe.broadcast.ERROR".equals(action))
            {
                final String errorMessage = intent.getStringExtra("com.galtenia.songs.levycohe.extra.ERROR_MESSAGE");

                if (errorMessage != null)
                {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's entries with the playlist on a background thread and reports
     * whether anything changed; onPostExecute redraws the list only when something did.
     */
    final class PlaylistSyncTask extends AsyncTask<Object, Object, Object>
    {
        Audio535668 activity;

        @Override
        protected final Object doInBackground(Object... params)
        {
            boolean hasChanges = false;

            // Nothing is done without both a playlist and a bound cache service; the result is
            // then false.
            if (activity.playlist != null && activity.audioCacheService != null)
            {
                final String diskState = Environment.getExternalStorageState();
                // Files count as readable on storage mounted read-write or read-only.
                final boolean isDiskReadable = Environment.MEDIA_MOUNTED.equals(diskState) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(diskState);
                final boolean isAutoDownloadAllowed = NetworkUtil.isAutoDownloadAllowed();

                if (activity.audioService != null)
                {
                    boolean isSamePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service is on another playlist the empty item is used for the
                    // comparison, and the isSamePlaylist check below keeps play states from being
                    // written.
                    final AudioItem currentItem = isSamePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    final int size = activity.playlist.size();

                    for (int index = 0; index < size && !isCancelled(); ++index)
                    {
                        final AudioItem item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            final String url = item.url;
                            boolean isCurrent;

                            if (currentItem != null && item.url != null && currentItem.url != null)
                            {
                                // URLs are normalised and compared ignoring case, so small
                                // differences in form still match.
                                isCurrent = AudioItem.normalizeUrl(item.url).equalsIgnoreCase(AudioItem.normalizeUrl(currentItem.url));
                            }
                            else
                            {
                                isCurrent = false;
                            }

                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                // A pinned item whose file is unreadable or gone is unpinned; an
                                // unpinned DOWNLOADED item is pinned when its file exists, or
                                // reset to NONE when it does not.
                                if (cacheItem.pinned) 
                                {
                                    if (!(isDiskReadable && activity.cachedFileExists(cacheItem.filePath)))
                                    {
                                        activity.audioCacheService.setPinned(url, false);
                                        hasChanges = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED)
                                {
                                    if (isDiskReadable && activity.cachedFileExists(cacheItem.filePath))
                                    {
                                        activity.audioCacheService.setPinned(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.ItemStatus.NONE);
                                    }
                                    hasChanges = true;
                                }
                        
                                CacheItem.ItemStatus status = cacheItem.status;

                                // Queued items start downloading only when NetworkUtil allows
                                // automatic downloads and the item is cacheable and not live.
                                if (isAutoDownloadAllowed && status == CacheItem.ItemStatus.QUEUED)
                                {
                                    if (item.isCacheable() && !item.kind.isLive())
                                    {
                                        activity.audioCacheService.startDownload(item.url);
                                    }
                                }
                                else if ((status == CacheItem.ItemStatus.PLAYING || status == CacheItem.ItemStatus.STREAMING) &&
                                        (!isSamePlaylist || !isCurrent))
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.ItemStatus.STOPPED);
                                    hasChanges = true;
                                }
                            }

                            // The current item gets STREAMING or PLAYING from the service while it
                            // plays, PAUSED while paused, and is left alone otherwise.
                            if (isSamePlaylist && isCurrent)
                            {
                                if (activity.audioService.isPlaying())
                                {
                                    if (activity.audioService.isStreaming())
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.ItemStatus.STREAMING);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.ItemStatus.PLAYING);
                                    }
                                    hasChanges = true;
                                }
                                else if (activity.audioService.isPaused())
                                {
                                    activity.audioCacheService.setItemStatus(url, CacheItem.ItemStatus.PAUSED);
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without a playback service only the pinning checks run; play states are left
                    // unchanged.
                    final int size = activity.playlist.size();

                    for (int index = 0; index < size && !isCancelled(); ++index)
                    {
                        final AudioItem item = activity.playlist.getItem(index);

                        if (item != null)
                        {
                            final String url = item.url;
                            if (activity.audioCacheService.hasItem(url))
                            {
                                CacheItem cacheItem = activity.audioCacheService.getItem(url);

                                if (cacheItem.pinned) 
                                {
                                    if (!(isDiskReadable && activity.cachedFileExists(cacheItem.filePath)))
                                    {
                                        activity.audioCacheService.setPinned(url, false);
                                        hasChanges = true;
                                    }
                                }
                                else if (cacheItem.status == CacheItem.ItemStatus.DOWNLOADED)
                                {
                                    if (isDiskReadable && activity.cachedFileExists(cacheItem.filePath))
                                    {
                                        activity.audioCacheService.setPinned(url, true);
                                    }
                                    else
                                    {
                                        activity.audioCacheService.setItemStatus(url, CacheItem.ItemStatus.NONE);
                                    }
                                    hasChanges = true;
                                }
                            }
                        }
                    }
                }
            }

            return hasChanges;
        }

        @Override
        protected final void onCancelled()
        {
        }

        @Override
        protected final void onPostExecute(Object result)
        {
            // The result is always the Boolean from doInBackground; true means at least one cache
            // entry changed.
            final Boolean booleanResult = (Boolean)result;

            if (!isCancelled() && booleanResult && activity.playlistView != null)
            {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null)
                {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
