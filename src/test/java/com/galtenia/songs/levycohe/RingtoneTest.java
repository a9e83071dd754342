/*
 * Checks that a row's sound entries copy the track into the public folder for that sound, add a
 * media store row flagged for it, make it the system default and broadcast RINGTONE_SET, and that
 * refusals and failures set nothing. listen runs before every test, so results holds each
 * RINGTONE_SET and ERROR local broadcast in the order it arrived. Most tests start the songs
 * activity and act through Ui's context menu helpers, granting storage permission and settings
 * access through Robolectric shadows first. The last test skips the activity and starts
 * SetRingtoneService directly with its three extras.
 */
package com.galtenia.songs.levycohe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.util.List;

/** Setting a track as the ringtone, notification or alarm sound. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * JUnit makes a new instance for each test method, so each test gets its own host.
     */
    private final AppHost host = new AppHost();
    /**
     * Tests read entries by position, so results.get(i) is the i-th broadcast of either action,
     * and an empty list means neither action was sent.
     */
    private List<Intent> results;

    @Before
    public void listen() {
        // Both actions share one filter so success and failure land in a single ordered list.
        final IntentFilter filter = new IntentFilter(SetRingtoneService.RINGTONE_SET);
        filter.addAction(SetRingtoneService.ERROR);
        results = Ui.broadcasts(host, filter);
    }

    /**
     * Sets the WRITE_SETTINGS app op for this process and package: MODE_ALLOWED when allowed,
     * otherwise MODE_ERRORED, so the app reads system settings as not writable.
     */
    private void allowWritingSettings(boolean allowed) {
        shadowOf((AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), host.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /**
     * The row most recently added to host's media store, read right after an entry to see what
     * that entry inserted.
     */
    private ContentValues lastMediaRow() {
        return host.mediaStore.rows.get(host.mediaStore.rows.size() - 1);
    }

    @Test
    public void eachEntryMakesTheCopiedTrackTheDefaultOfItsSound() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Audio535668 activity = host.start(Audio535668.class).get();
        // Each row pairs a context menu title with the public folder its copy must land in and the
        // media store flag that must be true. Index i also picks types[i], so the two arrays must
        // stay in the same order.
        final String[][] entries = {
            {"Set as ringtone", Environment.DIRECTORY_RINGTONES, MediaStore.Audio.Media.IS_RINGTONE},
            {"Set as notification sound", Environment.DIRECTORY_NOTIFICATIONS, MediaStore.Audio.Media.IS_NOTIFICATION},
            {"Set as alarm sound", Environment.DIRECTORY_ALARMS, MediaStore.Audio.Media.IS_ALARM},
        };
        final int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};

        // All three entries act on row 0 of one activity, so after entry i there are i+1
        // broadcasts and results.get(i) belongs to this entry. For example, the alarm entry is
        // third and is checked at results.get(2).
        for (int i = 0; i < types.length; i++) {
            Ui.chooseContext(host, activity, 0, entries[i][0]);

            // The copy keeps the track's own file name inside the folder for this sound.
            final File copy = new File(Environment.getExternalStoragePublicDirectory(entries[i][1]), "morning_tone.wav");
            assertTrue(copy.exists());
            // The new media row must point at that exact path through DATA, and its flag for this
            // sound must be set.
            assertEquals(copy.getAbsolutePath(), lastMediaRow().getAsString(MediaStore.MediaColumns.DATA));
            assertTrue(lastMediaRow().getAsBoolean(entries[i][2]));
            // Only the prefix is compared, so the default can be any row under the external audio
            // content URI, whatever id the store gave it.
            assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]).toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
            assertEquals(SetRingtoneService.RINGTONE_SET, results.get(i).getAction());
        }
    }

    @Test
    public void settingsThatCannotBeWrittenAreAskedForFirst() {
        // Settings access is refused before the activity starts, so choosing the entry must raise
        // the request dialog instead of setting the sound.
        allowWritingSettings(false);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Audio535668 activity = host.start(Audio535668.class).get();

        Ui.chooseContext(host, activity, 1, "Set as alarm sound");
        final AlertDialog request = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Setting a sound needs permission to change system settings.", shadowOf(request).getMessage().toString());
        // Confirming the dialog must start the system screen for managing write settings, for a
        // result.
        request.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        // Granting the op before delivering RESULT_OK mimics the user allowing it there; the
        // activity must then finish setting the alarm, which the broadcast and the non-null
        // default confirm.
        allowWritingSettings(true);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.settle();

        assertEquals(SetRingtoneService.RINGTONE_SET, results.get(0).getAction());
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM) != null);
    }

    @Test
    public void aDeniedStoragePermissionSetsNothing() {
        // Storage permission is not granted here, so choosing the entry must request
        // WRITE_EXTERNAL_STORAGE.
        final Audio535668 activity = host.start(Audio535668.class).get();

        Ui.chooseContext(host, activity, 0, "Set as notification sound");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // The denial is handed straight to the activity under the request code it used.
        activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();

        // Neither action is broadcast, not even ERROR, and no default notification sound is set.
        assertTrue(results.isEmpty());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void aLiveStreamCannotBeASound() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The saved playlist holds only a live track, so row 0 is that stream.
        Ui.savePlaylist(host, Ui.playlist(Ui.track(AudioItem.Kind.LIVE, "http://127.0.0.1:1/stream", "Radio")));
        final Audio535668 activity = host.start(Audio535668.class).get();

        Ui.chooseContext(host, activity, 0, "Set as ringtone");

        // The refusal comes only as a toast, with no broadcast of either action.
        assertEquals("A live stream can't be set as the ringtone", Ui.toast());
        assertTrue(results.isEmpty());
    }

    @Test
    public void withoutMountedStorageNothingIsSet() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Storage is reported unmounted while permission is granted, so the failure comes from the
        // storage check alone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        final Audio535668 activity = host.start(Audio535668.class).get();

        Ui.chooseContext(host, activity, 0, "Set as notification sound");

        assertEquals("Unable to set the notification sound: no storage is mounted", Ui.toast());
        assertTrue(results.isEmpty());
    }

    @Test
    public void aDeviceWithoutAPhoneOffersNoRingtone() {
        // PHONE_TYPE_NONE marks a device without telephony; only the ringtone entry should be left
        // out, while the alarm entry stays.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        final Audio535668 activity = host.start(Audio535668.class).get();

        // contextEntry returns -1 when no entry has that title.
        assertEquals(-1, Ui.contextEntry(host, activity, 0, "Set as ringtone"));
        assertTrue(Ui.contextEntry(host, activity, 0, "Set as alarm sound") >= 0);
    }

    @Test
    public void aTrackThatCannotBeCopiedSendsTheError() {
        // The service gets an asset track named missing.wav, the folder key and the alarm type;
        // the test expects copying that asset to fail.
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.AUDIO_ITEM, Ui.track(AudioItem.Kind.ASSET, "missing.wav", "Missing"))
                .putExtra(SetRingtoneService.AUDIO_FOLDER, Ui.PLAYLIST_KEY)
                .putExtra(SetRingtoneService.RINGTONE_TYPE, RingtoneManager.TYPE_ALARM));
        host.settle();

        // The failure is reported as ERROR, leaves no file in the alarms folder and sets no
        // default alarm.
        assertEquals(SetRingtoneService.ERROR, results.get(0).getAction());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "missing.wav").exists());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM));
    }
}
