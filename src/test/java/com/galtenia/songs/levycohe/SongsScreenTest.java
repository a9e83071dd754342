/*
 * Checks what the songs activity shows and keeps: its rows, built either from the packaged track
 * arrays or from a saved playlist, the refresh action, the shuffle and repeat modes stored in
 * shared preferences, sharing, going to the current track, and Up from the gallery screen. A test
 * that needs a given playlist writes the saved file through Ui before starting the activity,
 * because loading happens at start. Actions go through Ui helpers that settle the host before the
 * test checks anything.
 */
package com.galtenia.songs.levycohe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.Menu;
import android.view.MenuItem;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The songs screen's list, menus and modes. */
@RunWith(RobolectricTestRunner.class)
public class SongsScreenTest {
    private final AppHost host = new AppHost();

    /**
     * The activity's mode preferences, opened in private mode (0); the tests read PLAYLIST_MODE
     * and REPEAT_MODE from them.
     */
    private SharedPreferences modes() {
        return host.app.getSharedPreferences("com.galtenia.songs.levycohe.AudioActivity", 0);
    }

    @Test
    public void firstStartExpandsTheTrackArraysAndSavesThem() {
        // With no saved file the activity builds its rows from the packaged arrays and writes the
        // saved copy to app storage.
        final Audio535668 activity = host.start(Audio535668.class).get();

        assertEquals("Morning Tone", Ui.rowTitle(activity, 0));
        assertEquals("Night Tone", Ui.rowTitle(activity, 2));
        assertTrue(host.app.getFileStreamPath(Ui.SAVED_PLAYLIST).exists());
        // getStatus must report SAVED once the built playlist is on disk.
        assertEquals(PlaylistStatus.SAVED, Audio535668_PlaylistManager.getStatus(activity));
    }

    @Test
    public void aSecondStartLoadsTheSavedCopy() throws Exception {
        // A one-track saved copy whose title differs from the packaged one, so the row title tells
        // which source was loaded.
        Ui.savePlaylist(host, Ui.playlist(Ui.track(AudioItem.Kind.ASSET, "morning_tone.wav", "Saved Morning")));

        final Audio535668 activity = host.start(Audio535668.class).get();

        assertEquals("Saved Morning", Ui.rowTitle(activity, 0));
        // A single row shows the saved copy was used instead of the three packaged tracks.
        assertEquals(1, activity.playlistView.getAdapter().getCount());
    }

    @Test
    public void refreshExpandsAgainWithItsSpinnerShownThenHidden() throws Exception {
        Ui.savePlaylist(host, Ui.playlist(Ui.track(AudioItem.Kind.ASSET, "morning_tone.wav", "Saved Morning")));
        final Audio535668 activity = host.start(Audio535668.class).get();
        // The item is fetched first so its action view can be read while the rebuild runs.
        final MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);

        // The spinner is checked before settling; settling lets the rebuild finish, collapse the
        // spinner and replace the one saved row with the three packaged ones.
        shadowOf(activity).getOptionsMenu().performIdentifierAction(R.id.refresh, 0);
        assertTrue(refresh.isActionViewExpanded());
        host.settle();

        assertFalse(refresh.isActionViewExpanded());
        assertEquals("Morning Tone", Ui.rowTitle(activity, 0));
        assertEquals(3, activity.playlistView.getAdapter().getCount());
    }

    @Test
    public void shuffleTurnsOnAndOffAndIsKeptAcrossARestart() {
        // The controller is kept so this activity can be torn down and a second one started
        // against the same preferences.
        final ActivityController<Audio535668> controller = host.start(Audio535668.class);

        // Each tap flips shuffle and toasts the new state; the menu choice afterwards stores
        // SHUFFLE under PLAYLIST_MODE.
        Ui.tap(host, controller.get(), R.id.indicator_shuffle);
        assertEquals("Shuffle is on", Ui.toast());
        Ui.tap(host, controller.get(), R.id.indicator_shuffle);
        assertEquals("Shuffle is off", Ui.toast());
        Ui.chooseMenu(host, controller.get(), R.id.shuffle_mode_on);
        assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));

        // After the first activity is destroyed, a new one must read the stored mode back and
        // check the shuffle menu item.
        controller.pause().stop().destroy();
        final Menu menu = shadowOf(host.start(Audio535668.class).get()).getOptionsMenu();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
    }

    @Test
    public void repeatCyclesFromItsIndicatorAndIsSetFromTheMenu() {
        final Audio535668 activity = host.start(Audio535668.class).get();

        // Three taps cycle from off to one song, to all songs and back to off, with one toast per
        // step. The menu items then write REPEAT_MODE directly.
        Ui.tap(host, activity, R.id.indicator_repeat);
        assertEquals("Repeating the current song", Ui.toast());
        Ui.tap(host, activity, R.id.indicator_repeat);
        assertEquals("Repeating all songs", Ui.toast());
        Ui.tap(host, activity, R.id.indicator_repeat);
        assertEquals("Repeat is off", Ui.toast());

        Ui.chooseMenu(host, activity, R.id.repeat_mode_all);
        assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));
        Ui.chooseMenu(host, activity, R.id.repeat_mode_single);
        assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
        Ui.chooseMenu(host, activity, R.id.repeat_mode_off);
        assertEquals("OFF", modes().getString("REPEAT_MODE", null));
    }

    @Test
    public void shareSendsWhatIsBeingListenedTo() {
        final Audio535668 activity = host.start(Audio535668.class).get();

        // The shared text must name the first row's track even though nothing has been played.
        Ui.chooseMenu(host, activity, R.id.share);

        final Intent sent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("Listening to Morning Tone", sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void goToCurrentTrackSaysThereIsNone() {
        final Audio535668 activity = host.start(Audio535668.class).get();

        // A fresh activity has played nothing, so this menu action only shows a toast.
        Ui.chooseMenu(host, activity, R.id.goto_current_track);

        assertEquals("There is no current track", Ui.toast());
    }

    @Test
    public void theGalleryGoesUpToTheSongsScreenWhichHasNoUp() {
        // Both screens are started in the same host; only the gallery's action bar shows Up.
        final Audio535668 songs = host.start(Audio535668.class).get();
        final Gallery203028 gallery = host.start(Gallery203028.class).get();
        assertEquals(0, songs.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
        assertTrue((gallery.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);

        // Up from the gallery must start the songs activity by class name and finish the gallery.
        shadowOf(gallery).clickMenuItem(android.R.id.home);

        assertEquals(Audio535668.class.getName(), shadowOf(gallery).getNextStartedActivity().getComponent().getClassName());
        assertTrue(gallery.isFinishing());
    }
}
