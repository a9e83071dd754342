/*
 * Checks the Playlist rules directly and the playlist manager through the broadcasts it sends.
 * Three-track playlists built by threeTracks cover advancing, going back, shuffling and the saved
 * round-trip. listen must run before the manager is driven, so that load and the expansion test
 * can read its answers from the captured broadcasts.
 */
package com.galtenia.songs.levycohe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.HashSet;
import java.util.List;

/** The playlist's order rules, its saved copy and the playlist manager's answers. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistRulesTest {
    /**
     * Prefix of the manager's broadcast action names; listen appends "broadcast." and each name.
     */
    private static final String MANAGER = "com.galtenia.songs.levycohe.Audio535668.PlaylistManager.";
    private final AppHost host = new AppHost();
    private List<Intent> broadcasts;

    /**
     * Tracks A, B and C at indexes 0 to 2, with the given repeat mode and current index.
     */
    private static Playlist threeTracks(Playlist.Repeat repeat, int current) {
        final Playlist playlist = Ui.playlist(Ui.track(AudioItem.Kind.ASSET, "a.wav", "A"),
                Ui.track(AudioItem.Kind.ASSET, "b.wav", "B"), Ui.track(AudioItem.Kind.ASSET, "c.wav", "C"));
        playlist.repeatMode = repeat;
        playlist.setCurrentIndex(current);
        return playlist;
    }

    @Test
    public void aTrackEndMovesOnByTheRepeatMode() {
        // At the last index, an automatic advance with repeat off returns false and stays on 2.
        // ONE_TRACK returns true but stays on 1, and ALL_TRACKS wraps from 2 to 0.
        final Playlist off = threeTracks(Playlist.Repeat.OFF, 2);
        assertFalse(off.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(2, off.getCurrentIndex());

        final Playlist one = threeTracks(Playlist.Repeat.ONE_TRACK, 1);
        assertTrue(one.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(1, one.getCurrentIndex());

        final Playlist all = threeTracks(Playlist.Repeat.ALL_TRACKS, 2);
        assertTrue(all.advance(Playlist.Advance.AUTOMATIC));
        assertEquals(0, all.getCurrentIndex());
    }

    @Test
    public void theUserMovesOnAndBackWhateverTheRepeatMode() {
        // A manual advance ignores ONE_TRACK and wraps from 1 to 2 to 0. previous wraps from 0 to
        // 2 even with repeat off, while an empty playlist refuses to advance.
        final Playlist one = threeTracks(Playlist.Repeat.ONE_TRACK, 1);
        assertTrue(one.advance(Playlist.Advance.MANUAL));
        assertEquals(2, one.getCurrentIndex());
        assertTrue(one.advance(Playlist.Advance.MANUAL));
        assertEquals(0, one.getCurrentIndex());

        final Playlist off = threeTracks(Playlist.Repeat.OFF, 0);
        assertTrue(off.previous());
        assertEquals(2, off.getCurrentIndex());
        assertFalse(Ui.playlist().advance(Playlist.Advance.MANUAL));
    }

    @Test
    public void shuffleVisitsEveryTrackOnceFromTheCurrentOne() {
        final Playlist playlist = threeTracks(Playlist.Repeat.OFF, 1);
        playlist.shuffleMode = Playlist.Mode.SHUFFLE;
        playlist.shuffle();
        // Shuffling puts the current index first in shuffleOrder, so playback continues from the
        // track already selected.
        assertEquals(Integer.valueOf(1), playlist.shuffleOrder.get(0));

        final HashSet<Integer> visited = new HashSet<>();
        visited.add(playlist.getCurrentIndex());
        // Each automatic advance must land on the next entry of shuffleOrder. A failing add would
        // mean a track was repeated, and with repeat off the loop ends once all three have been
        // visited.
        while (playlist.advance(Playlist.Advance.AUTOMATIC)) {
            assertTrue(visited.add(playlist.getCurrentIndex()));
            assertEquals(playlist.shuffleOrder.get(visited.size() - 1), Integer.valueOf(playlist.getCurrentIndex()));
        }
        assertEquals(3, visited.size());
    }

    @Test
    public void aSavedPlaylistReadsBackTheSame() throws Exception {
        final Playlist saved = threeTracks(Playlist.Repeat.ALL_TRACKS, 2);
        saved.shuffleMode = Playlist.Mode.SHUFFLE;
        saved.shuffle();
        Ui.savePlaylist(host, saved);

        // A new Playlist is built from the file the task read, as the manager would load it.
        final Playlist.FileTask task = new Playlist.FileTask();
        task.load(host.app, Ui.SAVED_PLAYLIST);
        final Playlist loaded = new Playlist(task, host.app);

        assertEquals(saved.items, loaded.items);
        assertEquals(saved.shuffleOrder, loaded.shuffleOrder);
        assertEquals(saved.timestamp, loaded.timestamp);
        assertEquals(2, loaded.getCurrentIndex());
        assertEquals(Playlist.Repeat.ALL_TRACKS, loaded.repeatMode);
        assertTrue(loaded.isSamePlaylist(saved));
    }

    private void listen() {
        final IntentFilter filter = new IntentFilter();
        // Registers for the five manager answers; later tests read them in the order they were
        // sent.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(MANAGER + "broadcast." + name);
        }
        broadcasts = Ui.broadcasts(host, filter);
    }

    private Intent load() {
        host.app.startService(Audio535668_PlaylistManager.createLoadIntent(host.app, Ui.SAVED_PLAYLIST)
                .putExtra(Audio535668_PlaylistManager.Extra.MAX_AGE_MILLISECS, 86400000L));
        host.settle();
        // The answer to this load is taken to be the most recent broadcast.
        return broadcasts.get(broadcasts.size() - 1);
    }

    @Test
    public void aMissingOrStaleSavedCopyIsNotLoaded() throws Exception {
        listen();
        // With nothing saved yet, the answer is NOT_LOADED with status NOT_FOUND.
        Intent answer = load();
        assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
        assertEquals("NOT_FOUND", answer.getStringExtra(Audio535668_PlaylistManager.Extra.STATUS));

        final Playlist stale = threeTracks(Playlist.Repeat.OFF, 0);
        // Two days old is past the one-day limit, so the copy is reported STALE.
        stale.timestamp = System.currentTimeMillis() - 2 * 86400000L;
        Ui.savePlaylist(host, stale);
        answer = load();
        assertEquals(MANAGER + "broadcast.PLAYLIST_NOT_LOADED", answer.getAction());
        assertEquals("STALE", answer.getStringExtra(Audio535668_PlaylistManager.Extra.STATUS));

        // A copy saved as a new playlist passes the age check and becomes the manager's loaded
        // playlist with all three tracks.
        Ui.savePlaylist(host, threeTracks(Playlist.Repeat.OFF, 0));
        assertEquals(MANAGER + "broadcast.PLAYLIST_LOADED", load().getAction());
        assertEquals(3, Audio535668_PlaylistManager.getLoadedPlaylist().size());
    }

    @Test
    public void arraysThatDifferInLengthExpandToNothing() {
        final Playlist.Expander expander = new Playlist.Expander("id", "name");
        // Two file names but only one title make the arrays differ in length, so no playlist comes
        // out.
        assertNull(expander.expand(new String[]{"a.wav", "b.wav"}, new String[]{"A"}, new String[]{"", ""}, new String[]{"ASSET", "ASSET"}).toPlaylist());

        listen();
        Audio535668_PlaylistManager.setLoadedPlaylist(Ui.playlist());
        // Expanding the gallery's photo-file array makes the manager answer ERROR_EXPANDING, and
        // it is the first broadcast captured.
        Ui.expand(host, R.array.Gallery203028_photo_files);
        host.settle();

        assertEquals("ERROR_EXPANDING", broadcasts.get(0).getStringExtra(Audio535668_PlaylistManager.Extra.STATUS));
    }

    @Test
    public void aCancelledExpansionGivesNoPlaylist() {
        final Playlist.Expander expander = new Playlist.Expander("id", "name");
        // Cancelling before expand yields no playlist even though the four arrays match, and the
        // expander stays marked cancelled.
        expander.cancel();
        final String[] one = {"ASSET"};

        assertNull(expander.expand(new String[]{"a.wav"}, one, one, one).toPlaylist());
        assertTrue(expander.isCancelled());
    }
}
