/*
 * Drives the gallery screen through AppHost and checks what the user sees and what leaves the app.
 * Photos are compared byte for byte against the gallery's assets. Intents the activity starts are
 * read back through Robolectric, and wallpaper copies are checked both on external storage and in
 * the host's media rows. Each test gets a fresh AppHost from the field initialiser.
 */
package com.galtenia.songs.levycohe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

/** The gallery: its grid, the photo detail, wallpaper and sharing. */
@RunWith(RobolectricTestRunner.class)
public class GalleryTest {
    /**
     * Asset folder holding the gallery's photos; asset() reads a photo from here as the expected
     * bytes.
     */
    private static final String PHOTOS = "Gallery203028/gallery_976567_833090_203028/";
    private final AppHost host = new AppHost();

    private byte[] asset(String name) throws Exception {
        try (InputStream in = host.app.getAssets().open(PHOTOS + name)) {
            return in.readAllBytes();
        }
    }

    private File pictures(String name) {
        // Wallpaper copies are expected under a "flavour songs" folder inside the public Pictures
        // directory.
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "flavour songs/" + name);
    }

    private Intent chosen(Gallery203028 gallery) {
        // getNextStartedActivity consumes the intent it returns, so each call to chosen sees the
        // next started activity in order. The outer intent must be a chooser, and the intent the
        // user would actually pick is its EXTRA_INTENT.
        final Intent chooser = shadowOf(gallery).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void theGridShowsEachPhotosThumbnail() {
        final Gallery203028 gallery = host.start(Gallery203028.class).get();

        // The first four grid rows must each show a decoded bitmap and carry no tag.
        for (int i = 0; i < 4; i++) {
            final ImageView thumbnail = Ui.row(gallery, i).findViewById(R.id.thumbnail);
            assertTrue(thumbnail.getDrawable() instanceof BitmapDrawable);
            assertNull(thumbnail.getTag());
        }
    }

    @Test
    public void tappingThePhotoOpensItSizedToTheScreen() {
        final Gallery203028 gallery = host.start(Gallery203028.class).get();
        Ui.row(gallery, 2).performClick();
        final Intent open = shadowOf(gallery).getNextStartedActivity();
        // The detail screen is told which photo to show through "index_position", here the tapped
        // row's position 2.
        assertEquals(2, open.getIntExtra("index_position", -1));

        // The detail activity is built with the grid's intent, so it reads the same extras the
        // real launch would carry.
        final Gallery203028_Content detail = host.start(Robolectric.buildActivity(Gallery203028_Content.class, open)).get();

        final View photo = detail.findViewById(R.id.photo);
        final View frame = detail.findViewById(R.id.photo_frame);
        assertTrue(photo instanceof AspectRatioImageView);
        assertEquals(frame.getHeight(), photo.getHeight());
        // The photo fills the frame's height and takes its width from a 180:320 ratio. For
        // example, a frame 640 high gives a width of round(640 × 180 / 320) = 360.
        assertEquals(Math.round(frame.getHeight() * 180f / 320f), photo.getWidth());
    }

    @Test
    public void theWallpaperEntryCopiesThePhotoAndOffersSetAs() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final Gallery203028 gallery = host.start(Gallery203028.class).get();

        // The same photo is chosen twice. The first copy is written as wallpaper.png, and because
        // that name is then taken the second becomes wallpaper1.png. setAs is read from the first
        // choice.
        Ui.chooseContext(host, gallery, 0, "Set as wallpaper");
        final Intent setAs = chosen(gallery);
        Ui.chooseContext(host, gallery, 0, "Set as wallpaper");

        assertArrayEquals(asset("red_square.png"), Files.readAllBytes(pictures("wallpaper.png").toPath()));
        assertTrue(pictures("wallpaper1.png").exists());
        assertEquals(Intent.ACTION_ATTACH_DATA, setAs.getAction());
        // The first copy is registered as media row 1 by its path, and the set-as intent carries
        // that row's content URI rather than the file path.
        assertEquals(pictures("wallpaper.png").getAbsolutePath(), host.mediaStore.rows.get(0).getAsString("_data"));
        assertEquals("content://media/external/images/media/1", setAs.getData().toString());
    }

    @Test
    public void withoutTheGrantTheWallpaperWaitsForIt() throws Exception {
        final Gallery203028 gallery = host.start(Gallery203028.class).get();

        // Without the storage grant, choosing row 3 only requests the permission and writes
        // nothing.
        Ui.chooseContext(host, gallery, 3, "Set as wallpaper");
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(gallery).getLastRequestedPermission().requestedPermissions[0]);
        assertTrue(!pictures("wallpaper.png").exists());

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Delivering the grant by hand with the last request code resumes the waiting copy, and
        // the file that appears is row 3's photo.
        gallery.onRequestPermissionsResult(shadowOf(gallery).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});

        assertArrayEquals(asset("amber_square.png"), Files.readAllBytes(pictures("wallpaper.png").toPath()));
        assertEquals(Intent.ACTION_ATTACH_DATA, chosen(gallery).getAction());
    }

    @Test
    public void shareOffersThePhotoThatTheProviderServes() throws Exception {
        final Gallery203028 gallery = host.start(Gallery203028.class).get();

        Ui.chooseContext(host, gallery, 1, "Share");

        final Intent share = chosen(gallery);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        final Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        // Sharing goes through the app's FileAssetProvider authority. Reading the URI back must
        // give row 1's asset bytes with an image/png type.
        assertEquals("com.galtenia.songs.levycohe.provider.FileAssetProvider", stream.getAuthority());
        assertEquals("image/png", host.app.getContentResolver().getType(stream));
        try (InputStream in = host.app.getContentResolver().openInputStream(stream)) {
            assertArrayEquals(asset("green_wide.png"), in.readAllBytes());
        }
    }
}
