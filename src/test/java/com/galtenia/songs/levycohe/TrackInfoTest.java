/*
 * Checks the dialog behind the Track info context entry. For a packaged track it shows metadata
 * from MediaMetadataRetriever and the track description, hiding the parts that have no value; for
 * a live stream it shows figures from a status page fetched from a local HttpServer. Further tests
 * open a second dialog after closing the first, cancel the fetch through its progress dialog,
 * recreate the activity with a dialog open, and call ShoutcastInfo.parse directly. A server a test
 * starts is kept in server, so stopServer stops it after the test even when an assertion failed.
 */
package com.galtenia.songs.levycohe;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

import java.nio.charset.StandardCharsets;

/** The track info dialogs of the songs screen's context menu. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * The first row's file path under the playlist key; host.assetSource turns it into the source
     * the retriever shadow matches metadata against.
     */
    private static final String MORNING = Ui.PLAYLIST_KEY + "/morning_tone.wav";
    private final AppHost host = new AppHost();
    /**
     * Set only by the live stream tests; it stays null otherwise, which stopServer checks.
     */
    private HttpServer server;

    @After
    public void stopServer() {
        if (server != null) {
            server.stop(0);
        }
    }

    private static String field(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Long-presses the row, picks Track info and returns the newest alert dialog for the checks.
     */
    private Dialog trackInfo(Audio535668 activity, int index) {
        Ui.chooseContext(host, activity, index, "Track info");
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * The page is encoded as ISO-8859-1 and served at /7.html, while the saved track points at
     * /stream on the same server; the status is expected to be fetched from /7.html on the
     * stream's host.
     */
    private Audio535668 liveStream(String page) throws Exception {
        server = Ui.serve("/7.html", "text/html", page.getBytes(StandardCharsets.ISO_8859_1));
        Ui.savePlaylist(host, Ui.playlist(Ui.track(AudioItem.Kind.LIVE, Ui.address(server, "/stream"), "Radio")));
        return host.start(Audio535668.class).get();
    }

    @Test
    public void aPackagedTrackShowsItsMetadataAndDescription() throws Exception {
        // Metadata is registered for the first track before the activity starts, so the dialog
        // shows these values instead of the playlist title.
        ShadowMediaMetadataRetriever.addMetadata(host.assetSource(MORNING), MediaMetadataRetriever.METADATA_KEY_TITLE, "Sunrise");
        ShadowMediaMetadataRetriever.addMetadata(host.assetSource(MORNING), MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Larks");
        ShadowMediaMetadataRetriever.addMetadata(host.assetSource(MORNING), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Dawn");
        ShadowMediaMetadataRetriever.addMetadata(host.assetSource(MORNING), MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");

        final Dialog dialog = trackInfo(host.start(Audio535668.class).get(), 0);

        assertEquals("Sunrise", field(dialog, R.id.title_text));
        assertEquals("The Larks", field(dialog, R.id.artist_text));
        assertEquals("Dawn", field(dialog, R.id.album_text));
        assertEquals("1999", field(dialog, R.id.year_text));
        // The description comes from the packaged description array, not from the metadata.
        assertEquals("A bright tone in A", field(dialog, R.id.description_text));
        assertFalse(shown(dialog, R.id.shoutcast_heading));
    }

    @Test
    public void withoutMetadataThePlaylistTitleShowsAndEmptySectionsHide() {
        // Row 1 has no registered metadata, so the title falls back to the playlist title, the
        // artist, album and year parts are hidden, and the description stays.
        final Dialog dialog = trackInfo(host.start(Audio535668.class).get(), 1);

        assertEquals("Evening Tone", field(dialog, R.id.title_text));
        assertFalse(shown(dialog, R.id.artist_heading));
        assertFalse(shown(dialog, R.id.album_text));
        assertFalse(shown(dialog, R.id.year_line));
        assertTrue(shown(dialog, R.id.description_text));
    }

    @Test
    public void aSecondTracksDialogShowsItsOwnFields() {
        final Audio535668 activity = host.start(Audio535668.class).get();
        ((AlertDialog) trackInfo(activity, 0)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();

        final Dialog dialog = trackInfo(activity, 1);

        assertTrue(dialog.isShowing());
        assertEquals("Evening Tone", field(dialog, R.id.title_text));
    }

    @Test
    public void aLiveStreamShowsItsServersStatus() throws Exception {
        // The body holds seven comma-separated fields in the order current, status, peak, max,
        // unique, bitrate, song. Here that is 5, 1, 10, 100, 4, 128, and the song keeps its own
        // comma, so only the first six commas split fields.
        final Dialog dialog = trackInfo(liveStream("<html><body>5,1,10,100,4,128,Song, with a comma</body></html>"), 0);

        final String sep = System.lineSeparator();
        // The song line follows the playlist title after a blank line, joined with the platform
        // line separator.
        assertEquals("Radio" + sep + sep + "Song, with a comma", field(dialog, R.id.title_text));
        assertEquals("Online" + sep + "Listeners: 5 (4 unique)" + sep + "Peak listeners: 10" + sep
                + "Maximum listeners: 100" + sep + "Bitrate: 128 kbps", field(dialog, R.id.shoutcast_text));
    }

    @Test
    public void aServerThatAnswersGarbageShowsNoStreamInfo() throws Exception {
        // A body that does not parse gives no stream section, and the title is the playlist title
        // alone.
        final Dialog dialog = trackInfo(liveStream("<html>not a status page</html>"), 0);

        assertEquals("Radio", field(dialog, R.id.title_text));
        assertFalse(shown(dialog, R.id.shoutcast_heading));
        assertFalse(shown(dialog, R.id.shoutcast_text));
    }

    @Test
    public void cancellingTheProgressCancelsTheFetch() throws Exception {
        // Port 0 lets the system choose. The handler sleeps 500 ms before answering, which gives
        // the test time to cancel the progress dialog while the fetch is still running.
        server = HttpServer.create(new java.net.InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            try {
                Thread.sleep(500);
                final byte[] page = "1,1,1,1,1,64,Late".getBytes(StandardCharsets.ISO_8859_1);
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the exchange is closed either way.
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        server.start();
        Ui.savePlaylist(host, Ui.playlist(Ui.track(AudioItem.Kind.LIVE, Ui.address(server, "/stream"), "Radio")));
        final Audio535668 activity = host.start(Audio535668.class).get();
        final int entry = Ui.contextEntry(host, activity, 0, "Track info");

        // The entry is clicked directly rather than through chooseContext, which settles the host,
        // so the progress dialog can be grabbed before anything settles.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        final Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        host.settle();
        // Sleeping 700 ms outlasts the server's 500 ms delay, so an uncancelled fetch would have
        // answered by the second settle; assertSame then shows no newer dialog was opened.
        Thread.sleep(700);
        host.settle();

        assertSame(progress, ShadowAlertDialog.getLatestAlertDialog());
        // The cancel must also clear showingTrackInfo.
        assertFalse(activity.showingTrackInfo);
    }

    @Test
    public void theDialogsFieldsSurviveARecreation() {
        final ActivityController<Audio535668> controller = host.start(Audio535668.class);
        // Row 2's dialog is left open during recreation, and the new activity must show it again
        // with the same fields.
        trackInfo(controller.get(), 2);

        controller.recreate();
        host.settle();

        final Dialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Night Tone", field(dialog, R.id.title_text));
        assertEquals("A low tone in C", field(dialog, R.id.description_text));
    }

    @Test
    public void aStatusPageIsReadFieldByField() {
        // Tags and text around the body are skipped; the seven fields go to current, status, peak,
        // max, unique, bitrate and summary, in that order.
        final ShoutcastInfo info = ShoutcastInfo.parse("<HTML><meta http-equiv=\"Pragma\"><body>7,0,9,50,6,96,Artist - Title</body></html>");
        assertEquals(7, info.currentListeners);
        assertEquals(0, info.status);
        assertEquals(9, info.peakListeners);
        assertEquals(50, info.maxListeners);
        assertEquals(6, info.uniqueListeners);
        assertEquals(96, info.bitrate);
        assertEquals("Artist - Title", info.getSummary());

        // Only six fields, a field that is not a number, or null input all give the shared empty
        // instance, checked by identity.
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("7,0,9,50,6,96"));
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse("7,up,9,50,6,96,Song"));
        assertSame(ShoutcastInfo.empty(), ShoutcastInfo.parse(null));
    }
}
