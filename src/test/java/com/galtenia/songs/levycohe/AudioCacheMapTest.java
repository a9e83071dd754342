/*
 * Drives AudioCacheMap directly, with no service behind it. The tests cover merging, which changes
 * reach the status listener, the conditions for isCached, replacing a file path, and a write and
 * read round trip. Maps are built with a null callback where nothing should be reported. The third
 * test passes a callback that records each replaced path with its success flag.
 */
package com.galtenia.songs.levycohe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/** The audio cache map's rules. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    /**
     * Used only as a map key in these tests; nothing is fetched from it.
     */
    private static final String URL = "http://127.0.0.1:1/a.mp3";
    /**
     * Collects what the callbacks report, in the order they fire.
     */
    private final List<String> told = new ArrayList<>();

    @Test
    public void aMergeTakesTheOtherMapsEntriesOverItsOwn() {
        final AudioCacheMap loaded = new AudioCacheMap(null);
        loaded.setItemStatus(URL, CacheItem.ItemStatus.STOPPED);
        loaded.setItemStatus("http://127.0.0.1:1/old.mp3", CacheItem.ItemStatus.DOWNLOADED);
        final AudioCacheMap current = new AudioCacheMap(null);
        current.setItemStatus(URL, CacheItem.ItemStatus.DOWNLOADING);

        // Merging keeps entries only the loaded map has, such as old.mp3, and takes current's
        // entry for the shared URL. Changing current afterwards must not reach loaded, so the
        // merge copies entries rather than sharing them.
        loaded.mergeFrom(current);
        current.setItemStatus(URL, CacheItem.ItemStatus.ERROR);

        assertEquals(CacheItem.ItemStatus.DOWNLOADING, loaded.getStatus(URL));
        assertEquals(CacheItem.ItemStatus.DOWNLOADED, loaded.getStatus("http://127.0.0.1:1/old.mp3"));
    }

    @Test
    public void statusChangesAreToldAndOnlyAKeptFileIsCached() {
        final AudioCacheMap map = new AudioCacheMap(null);
        map.statusListener = (url, status) -> told.add(url + " " + status);

        // A DOWNLOADED status alone, then with a path, still does not count as cached; the entry
        // must also be pinned. Only the status change reaches the listener, so exactly one line is
        // recorded.
        map.setItemStatus(URL, CacheItem.ItemStatus.DOWNLOADED);
        assertFalse(map.isCached(URL));
        map.setFilePath(URL, "/cache/a.mp3");
        assertFalse(map.isCached(URL));
        map.setPinned(URL, true);

        assertTrue(map.isCached(URL));
        assertEquals(List.of(URL + " DOWNLOADED"), told);
        // An unknown URL reads as NONE and the query adds no entry.
        assertEquals(CacheItem.ItemStatus.NONE, map.getStatus("http://127.0.0.1:1/unknown.mp3"));
        assertFalse(map.hasItem("http://127.0.0.1:1/unknown.mp3"));
    }

    @Test
    public void aNewPathDeletesTheFileItReplaces() throws IOException {
        final AudioCacheMap map = new AudioCacheMap((url, path, success) -> told.add(path + " " + success));
        final File first = File.createTempFile("first", ".mp3");
        map.setFilePath(URL, first.getAbsolutePath());

        // newFilePath yields a path inside the cache directory. Setting it deletes the old temp
        // file and reports that path with true.
        map.setFilePath(URL, map.newFilePath(URL));

        assertFalse(first.exists());
        assertEquals(List.of(first.getAbsolutePath() + " true"), told);
        assertTrue(map.getFilePath(URL).startsWith(map.getCacheDir()));
    }

    @Test
    public void aWrittenMapReadsBackTheSame() throws IOException {
        final AudioCacheMap map = new AudioCacheMap(null);
        map.setItemStatus(URL, CacheItem.ItemStatus.PAUSED);
        map.setFilePath(URL, "/cache/a.mp3");
        map.setPinned(URL, true);
        // Progress is checked too, so the written form must carry status, path, pin and progress.
        map.setItemProgress(URL, 4200);
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        map.writeTo(bytes);

        final AudioCacheMap read = AudioCacheMap.readFrom(new ByteArrayInputStream(bytes.toByteArray()));

        assertEquals(CacheItem.ItemStatus.PAUSED, read.getStatus(URL));
        assertEquals("/cache/a.mp3", read.getFilePath(URL));
        assertTrue(read.isCached(URL));
        assertEquals(4200, read.getItem(URL).progress);
    }

    @Test(expected = IOException.class)
    public void aFileThatIsNotACacheIsRefused() throws IOException {
        // Input that does not hold a written cache must raise IOException rather than return an
        // empty map.
        AudioCacheMap.readFrom(new ByteArrayInputStream("{\"not\":\"a cache\"}".getBytes()));
    }
}
