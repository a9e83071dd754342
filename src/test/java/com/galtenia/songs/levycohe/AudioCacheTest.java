/*
 * Runs the real AudioCacheService, FileDownloader, songs screen and AudioService inside AppHost
 * against a local HTTP server. The server has three paths: a 100000-byte song, an HTML page served
 * under an .mp3 name, and a slow body sent in 64 chunks 100 ms apart. Each test picks a
 * context-menu action or sends an intent, and host.settle() runs the services, loopers and tasks
 * to completion. It then checks the cache entry, the file on disk and the broadcasts. Later tests
 * save the cache, reload it in a fresh AppHost, and merge an older cache file.
 */
package com.galtenia.songs.levycohe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.List;

/** The audio cache service, its helpers, and the songs screen's cache handlers. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * The service's extra names are built from this prefix, for example EXTRA + "FROM_URI".
     */
    private static final String EXTRA = "com.galtenia.songs.levycohe.extra.";
    /**
     * Filled in serve() with i cast to byte, so the content cycles through all 256 values. A
     * byte-for-byte comparison then catches a truncated or shifted copy.
     */
    private static final byte[] SONG = new byte[100000];
    /**
     * Each test instance gets a new AppHost, which clears the app's static state first.
     */
    private final AppHost host = new AppHost();
    private List<Intent> downloader;
    private HttpServer server;
    private String song;
    private String page;
    private String slow;

    @Before
    public void serve() throws Exception {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        server = Ui.serve("/song.mp3", "audio/mpeg", SONG);
        // Answers 200 with an HTML type and body although the path ends in .mp3. The test expects
        // this answer to end the download in ERROR.
        server.createContext("/page.mp3", exchange -> {
            final byte[] body = "<html>moved</html>".getBytes();
            exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.createContext("/slow.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // 64 chunks of 20000 bytes at 100 ms each take about 6.4 s. That is long enough for a
            // test to cancel mid-way.
            exchange.sendResponseHeaders(200, 64 * 20000);
            try (OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 64; i++) {
                    out.write(new byte[20000]);
                    out.flush();
                    Thread.sleep(100);
                }
            } catch (Exception e) {
                // the download was stopped
            }
        });
        song = Ui.address(server, "/song.mp3");
        page = Ui.address(server, "/page.mp3");
        slow = Ui.address(server, "/slow.mp3");
        // Playlist order fixes the menu indexes used by choose(): 0 is the song, 1 the page, 2 the
        // slow track.
        Ui.savePlaylist(host, Ui.playlist(Ui.track(AudioItem.Kind.URL, song, "Song"),
                Ui.track(AudioItem.Kind.URL, page, "Page"), Ui.track(AudioItem.Kind.URL, slow, "Slow")));

        // Records FileDownloader's progress and downloading broadcasts so tests can read the byte
        // counts.
        final IntentFilter filter = new IntentFilter("com.galtenia.songs.levycohe.FileDownloader.broadcast.PROGRESS");
        filter.addAction("com.galtenia.songs.levycohe.FileDownloader.broadcast.DOWNLOADING");
        downloader = Ui.broadcasts(host, filter);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    private AudioCacheService cache() {
        return host.service(AudioCacheService.class);
    }

    /**
     * The menu item's id is the track's playlist position and its group picks the action. settle()
     * then runs everything the handler started.
     */
    private void choose(Audio535668 activity, int group, int index) {
        final RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
        host.settle();
    }

    /**
     * A cached track must be DOWNLOADED and pinned, its file must sit directly in the cache
     * directory, and its bytes must equal SONG exactly.
     */
    private void assertCached(String url) throws Exception {
        final File file = new File(cache().getFilePath(url));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, cache().getItem(url).status);
        assertTrue(cache().getItem(url).pinned);
        assertEquals(cache().cacheMap.getCacheDir(), file.getParent());
        assertArrayEquals(SONG, Files.readAllBytes(file.toPath()));
    }

    @Test
    public void aDownloadIntentFetchesTheFileIntoTheCache() throws Exception {
        host.start(Audio535668.class);

        host.app.startService(new Intent("com.galtenia.songs.levycohe.AudioCache.action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", song));
        host.settle();

        assertCached(song);
        // The last progress broadcast must report every byte out of a total equal to the song's
        // length.
        final Intent progress = downloader.get(downloader.size() - 1);
        assertEquals(SONG.length, progress.getLongExtra(EXTRA + "PROGRESS_BYTES", 0));
        assertEquals(SONG.length, progress.getLongExtra(EXTRA + "TOTAL_BYTES", 0));
    }

    @Test
    public void theCacheHandlerDownloadsTheTrack() throws Exception {
        final Audio535668 activity = host.start(Audio535668.class).get();

        choose(activity, Audio535668.GROUPID_CACHE, 0);

        assertCached(song);
    }

    @Test
    public void playCachedStartsPlaybackFromTheCachedFile() throws Exception {
        final Audio535668 activity = host.start(Audio535668.class).get();

        // Playing from the cache downloads first and then plays the local file, so the player is
        // not streaming.
        choose(activity, Audio535668.GROUPID_PLAY_CACHE, 0);

        assertCached(song);
        final AudioService player = host.service(AudioService.class);
        assertTrue(player.isPlaying());
        assertEquals("Song", player.getTitle());
        assertFalse(player.isStreaming());
    }

    @Test
    public void aRequestForATrackAlreadyCachedLeavesNoDownloadNotification() throws Exception {
        final Audio535668 activity = host.start(Audio535668.class).get();
        choose(activity, Audio535668.GROUPID_CACHE, 0);

        // A second cache request for the same track leaves the entry READY and no foreground
        // notification behind.
        choose(activity, Audio535668.GROUPID_CACHE, 0);

        assertEquals(CacheItem.ItemStatus.READY, cache().getItem(song).status);
        assertNull(shadowOf(cache()).getLastForegroundNotification());
    }

    @Test
    public void anHtmlAnswerEndsInError() {
        final Audio535668 activity = host.start(Audio535668.class).get();

        choose(activity, Audio535668.GROUPID_CACHE, 1);

        assertEquals(CacheItem.ItemStatus.ERROR, cache().getItem(page).status);
        assertFalse(cache().isCached(page));
        // The failed download must leave no partial file at its path.
        assertFalse(new File(cache().getFilePath(page)).exists());
    }

    @Test
    public void cancelStopsADownload() throws Exception {
        final Audio535668 activity = host.start(Audio535668.class).get();
        final RoboMenuItem item = new RoboMenuItem(2);
        item.setGroupId(Audio535668.GROUPID_CACHE);
        activity.onContextItemSelected(item);
        // Only starts are delivered here, not settle(), so the slow download stays in flight. The
        // loop waits up to 100 x 20 ms for DOWNLOADING, idling the main looper each round.
        host.deliverStarts();
        host.deliverStarts();
        for (int i = 0; i < 100 && cache().getItem(slow).status != CacheItem.ItemStatus.DOWNLOADING; i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        // Cancelling mid-download must end in CANCELLED and remove the partly written file.
        choose(activity, Audio535668.GROUPID_CANCEL, 2);

        assertEquals(CacheItem.ItemStatus.CANCELLED, cache().getItem(slow).status);
        assertFalse(new File(cache().getFilePath(slow)).exists());
    }

    @Test
    public void aReturnToTheScreenKeepsACachedTrackPinnedOnlyWhileItsFileIsThere() throws Exception {
        final ActivityController<Audio535668> screen = host.start(Audio535668.class);
        choose(screen.get(), Audio535668.GROUPID_CACHE, 0);

        // A full pause, stop and return cycle keeps the track cached while its file exists.
        screen.pause().stop().restart().start().resume();
        host.settle();
        assertTrue(cache().isCached(song));

        screen.pause().stop();
        // The file is deleted while the screen is stopped, so the check made on return finds it
        // missing.
        new File(cache().getFilePath(song)).delete();
        screen.restart().start().resume();
        host.settle();
        assertFalse(cache().isCached(song));
    }

    @Test
    public void deleteRemovesTheFileAndResetsTheEntry() throws Exception {
        final Audio535668 activity = host.start(Audio535668.class).get();
        choose(activity, Audio535668.GROUPID_CACHE, 0);
        final File file = new File(cache().getFilePath(song));

        choose(activity, Audio535668.GROUPID_DELETE, 0);

        assertFalse(file.exists());
        assertFalse(cache().isCached(song));
        assertEquals(CacheItem.ItemStatus.READY, cache().getItem(song).status);
    }

    @Test
    public void aSavedCacheIsReadBackByANewService() throws Exception {
        final Audio535668 activity = host.start(Audio535668.class).get();
        choose(activity, Audio535668.GROUPID_CACHE, 0);
        final String path = cache().getFilePath(song);

        // SAVE_CACHE must write audio_cache.dat into the app's files directory.
        host.app.startService(new Intent("com.galtenia.songs.levycohe.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.settle();
        assertTrue(host.app.getFileStreamPath("audio_cache.dat").exists());

        // A second AppHost clears static state as a new process would, while the written file
        // stays. The service it creates is a separate instance that loads the saved file.
        final AppHost restarted = new AppHost();
        restarted.app.startService(new Intent("com.galtenia.songs.levycohe.AudioCache.action.LOAD_CACHE", null, restarted.app, AudioCacheService.class)
                .putExtra(EXTRA + "FILENAME", "audio_cache.dat"));
        restarted.settle();
        restarted.start(Audio535668.class);

        final AudioCacheService reloaded = restarted.service(AudioCacheService.class);
        assertTrue(reloaded != cache());
        assertTrue(reloaded.isCached(song));
        assertEquals(path, reloaded.getFilePath(song));
    }

    @Test
    public void aChangeMadeAfterASaveWroteIsWrittenByTheNextSave() throws Exception {
        final Audio535668 activity = host.start(Audio535668.class).get();
        choose(activity, Audio535668.GROUPID_CACHE, 0);
        // saveCache only starts the saver. deliverStarts hands AudioCacheSaver its intent, and
        // idling the saver's worker looper runs the write.
        cache().saveCache("audio_cache.dat");
        host.deliverStarts();
        shadowOf((Looper) ReflectionHelpers.getField(host.service(AudioCacheSaver.class), "mServiceLooper")).idle();
        // The change comes after the save began and after the saver wrote, before its SAVED arrives.
        Thread.sleep(5);
        // This change comes after the write, so the file on disk no longer matches the map.
        cache().cacheMap.setItemStatus(song, CacheItem.ItemStatus.READY);
        host.settle();

        // With ONLY_IF_CHANGED the save must still write, because the map changed after the last
        // write. The file must then show READY.
        host.app.startService(new Intent("com.galtenia.songs.levycohe.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true));
        host.settle();

        try (FileInputStream in = host.app.openFileInput("audio_cache.dat")) {
            assertEquals(CacheItem.ItemStatus.READY, AudioCacheMap.readFrom(in).getStatus(song));
        }
    }

    @Test
    public void anOldSongsCacheIsMergedAndDeletedWhenTheScreenBinds() throws Exception {
        // An older cache file under the screen's own name holds one pinned entry. Binding the
        // screen must merge that entry and delete the file, and isNotFound must then report the
        // old name.
        final AudioCacheMap old = new AudioCacheMap(null);
        old.setFilePath("http://127.0.0.1:1/old.mp3", "/old/path.mp3");
        old.setPinned("http://127.0.0.1:1/old.mp3", true);
        try (FileOutputStream out = host.app.openFileOutput("Audio535668_cache.dat", 0)) {
            old.writeTo(out);
        }

        host.start(Audio535668.class);

        assertTrue(cache().isCached("http://127.0.0.1:1/old.mp3"));
        assertFalse(host.app.getFileStreamPath("Audio535668_cache.dat").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "Audio535668_cache.dat"));
    }

    @Test
    public void aDownloadForAnotherCacheFileGoesThroughTheUpdater() throws Exception {
        host.start(Audio535668.class);
        final String path = new File(cache().cacheMap.getCacheDir(), "other.mp3").getAbsolutePath();

        // Given its own target path and cache file name, FileDownloader records the result in
        // elsewhere.dat instead of the running service's map.
        host.app.startService(new Intent(host.app, FileDownloader.class).putExtra(EXTRA + "FROM_URI", song)
                .putExtra(EXTRA + "TO_PATH", path).putExtra(EXTRA + "AUDIO_CACHE_FILENAME", "elsewhere.dat"));
        host.settle();

        final AudioCacheMap elsewhere;
        try (FileInputStream in = host.app.openFileInput("elsewhere.dat")) {
            elsewhere = AudioCacheMap.readFrom(in);
        }
        assertTrue(elsewhere.isCached(song));
        assertEquals(path, elsewhere.getFilePath(song));
        // The running service's map must gain no entry for the song.
        assertFalse(cache().hasItem(song));
    }
}
