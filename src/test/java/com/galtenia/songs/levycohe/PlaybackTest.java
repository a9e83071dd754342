/*
 * Plays tracks from the songs screen and checks both the bound AudioService's state and what the
 * activity shows. Taps and menu choices go through Ui helpers. Time passes only through
 * host.idleFor and host.settle, so waits are exact and track ends can be reached on purpose. The
 * tracks, in row order, are "Morning Tone", "Evening Tone" and a third, and several tests depend
 * on that order.
 */
package com.galtenia.songs.levycohe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.view.View;
import android.widget.SeekBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Playback from the songs screen through the bound AudioService. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {
    /**
     * A fresh host per test, so service and playlist state never carries over between tests.
     */
    private final AppHost host = new AppHost();

    /**
     * Starts the songs screen and taps a row. settle lets the service start playing before any
     * assertion runs.
     */
    private Audio535668 playRow(int index) {
        final Audio535668 activity = host.start(Audio535668.class).get();
        Ui.row(activity, index).performClick();
        host.settle();
        return activity;
    }

    private AudioService service() {
        return host.service(AudioService.class);
    }

    @Test
    public void tappingARowPlaysIt() {
        final Audio535668 activity = playRow(1);

        assertTrue(service().isPlaying());
        assertEquals("Evening Tone", Ui.text(activity, R.id.track_title));
        // Total time is shown as minutes and seconds.
        assertEquals("0:03", Ui.text(activity, R.id.time_total));
        assertTrue(activity.findViewById(R.id.seekbar).isEnabled());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void pauseBlinksTheTimeAndPlayResumes() {
        final Audio535668 activity = playRow(0);
        // Playing for a second first lets the resume check below prove that pausing kept the
        // position, since it must be at least 1000 ms.
        host.idleFor(1000);

        Ui.tap(host, activity, R.id.pause);
        assertEquals(AudioService.State.Paused, service().getState());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        final View time = activity.findViewById(R.id.time_current);
        // Two half-second waits must see the current-time view in different visibility states,
        // which is how the paused time blinks.
        host.idleFor(500);
        final int first = time.getVisibility();
        host.idleFor(500);
        assertNotEquals(first, time.getVisibility());

        Ui.tap(host, activity, R.id.play);
        assertTrue(service().isPlaying());
        assertTrue(service().getPosition() >= 1000);
        // After resuming, the blinking stops with the time left visible.
        assertEquals(View.VISIBLE, time.getVisibility());
    }

    @Test
    public void nextAndPreviousChangeTheTrack() {
        final Audio535668 activity = playRow(0);

        Ui.tap(host, activity, R.id.next);
        // From row 0, next goes to row 1 and previous comes back to row 0, and playback keeps
        // running throughout.
        assertEquals("Evening Tone", service().getTitle());
        Ui.tap(host, activity, R.id.prev);
        assertEquals("Morning Tone", service().getTitle());
        assertTrue(service().isPlaying());
    }

    @Test
    public void nextOnlyMovesTheSelectionWhileAnotherPlaylistPlays() {
        final Audio535668 activity = host.start(Audio535668.class).get();
        // The service plays a different playlist, one that is not the screen's. Next must then
        // only move the screen's selection from 0 to 1 while the service keeps playing
        // "Elsewhere".
        final Playlist other = Ui.playlist(Ui.track(AudioItem.Kind.ASSET, "night_tone.wav", "Elsewhere"));
        other.id = other.name = "Other/playlist";
        other.folder = Ui.PLAYLIST_KEY;
        service().setPlaylist(other);
        service().play(0);
        host.settle();

        Ui.tap(host, activity, R.id.next);

        assertEquals("Elsewhere", service().getTitle());
        assertEquals(1, ((PlaylistAdapter) activity.playlistView.getAdapter()).playlist.getCurrentIndex());
    }

    @Test
    public void draggingTheSeekBarSeeks() {
        final Audio535668 activity = playRow(0);
        final SeekBar seekBar = activity.findViewById(R.id.seekbar);

        // fromUser true makes the call look like a drag. 1500 ms displays as "0:01" because the
        // seconds are truncated, not rounded.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 1500, true);
        host.settle();

        assertEquals(1500, service().getPosition());
        assertEquals("0:01", Ui.text(activity, R.id.time_current));
    }

    @Test
    public void stopFromTheMenuStopsAndResetsTheProgress() {
        final Audio535668 activity = playRow(0);
        host.idleFor(1000);

        Ui.chooseMenu(host, activity, R.id.stop);

        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("0:00", Ui.text(activity, R.id.time_current));
        assertEquals(0, ((SeekBar) activity.findViewById(R.id.seekbar)).getProgress());
    }

    @Test
    public void aTrackEndMovesOnToTheNextTrack() {
        final Audio535668 activity = playRow(0);

        // Waiting one track length plus 100 ms lets the track end fire before checking.
        host.idleFor(AppHost.TRACK_MILLIS + 100);

        assertEquals("Evening Tone", service().getTitle());
        assertEquals("Evening Tone", Ui.text(activity, R.id.track_title));
        assertTrue(service().isPlaying());
    }

    @Test
    public void theLastTrackEndStopsUnlessAllRepeat() {
        // Row 2 is the last track: with repeat off its end stops playback. Under repeat-all the
        // same end wraps to row 0, "Morning Tone".
        final Audio535668 activity = playRow(2);
        host.idleFor(AppHost.TRACK_MILLIS + 100);
        assertEquals(AudioService.State.Stopped, service().getState());

        Ui.chooseMenu(host, activity, R.id.repeat_mode_all);
        Ui.row(activity, 2).performClick();
        host.settle();
        host.idleFor(AppHost.TRACK_MILLIS + 100);
        assertEquals("Morning Tone", service().getTitle());
        assertTrue(service().isPlaying());
    }

    @Test
    public void repeatOneStartsTheSameTrackAgain() {
        final Audio535668 activity = playRow(1);
        Ui.chooseMenu(host, activity, R.id.repeat_mode_single);

        host.idleFor(AppHost.TRACK_MILLIS + 100);

        assertEquals("Evening Tone", service().getTitle());
        assertTrue(service().isPlaying());
        // A position under 1000 ms shows that the track restarted from the beginning rather than
        // running on.
        assertTrue(service().getPosition() < 1000);
    }

    @Test
    public void aPlayForAPlaylistTheServiceLacksLoadsItFirst() throws Exception {
        // The saved playlist is one the service does not hold. The play intent therefore carries a
        // pending load intent, and the service must load the playlist first and then play index 1,
        // "Saved Evening".
        Ui.savePlaylist(host, Ui.playlist(Ui.track(AudioItem.Kind.ASSET, "morning_tone.wav", "Saved Morning"),
                Ui.track(AudioItem.Kind.ASSET, "evening_tone.wav", "Saved Evening")));
        final PendingIntent load = PendingIntent.getService(host.app, 1,
                Audio535668_PlaylistManager.createLoadIntent(host.app, Ui.SAVED_PLAYLIST), PendingIntent.FLAG_IMMUTABLE);

        host.app.startService(new Intent(AudioService.ACTION_PLAY, null, host.app, AudioService.class)
                .putExtra(AudioService.EXTRA_TRACK_INDEX, 1)
                .putExtra(AudioService.EXTRA_PLAYLIST_ID, Ui.PLAYLIST_KEY)
                .putExtra(AudioService.EXTRA_PLAYLIST_LOAD_INTENT, load));
        host.settle();

        assertEquals("Saved Evening", service().getTitle());
        assertTrue(service().isPlaying());
    }

    @Test
    public void anExpansionHandsTheNewerPlaylistToThePlayingService() {
        // The service plays a one-track playlist with timestamp 1. Expanding the track titles
        // yields a newer three-track playlist, which must reach the service with index 1 still
        // current and playback uninterrupted.
        final Playlist old = Ui.playlist(Ui.track(AudioItem.Kind.ASSET, "evening_tone.wav", "Evening Tone"));
        old.timestamp = 1;
        service().setPlaylist(old);
        service().play(0);
        Audio535668_PlaylistManager.setLoadedPlaylist(old);

        Ui.expand(host, R.array.Audio535668_track_titles);
        host.settle();

        assertEquals(3, service().getPlaylist().size());
        assertEquals(1, service().getPlaylist().getCurrentIndex());
        assertTrue(service().isPlaying());
    }

    @Test
    public void aTrackThatCannotBeOpenedShowsTheError() throws Exception {
        // The saved playlist holds a single asset that does not exist. Tapping it leaves the
        // service stopped and puts the error in the title view.
        Ui.savePlaylist(host, Ui.playlist(Ui.track(AudioItem.Kind.ASSET, "missing.wav", "Missing")));
        final Audio535668 activity = playRow(0);

        assertEquals(AudioService.State.Stopped, service().getState());
        assertEquals("Unable to open Missing", Ui.text(activity, R.id.track_title));
    }
}
