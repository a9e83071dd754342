/*
 * Helpers that act as a user on the Robolectric screens and read back what they show: tapping
 * views, choosing option and context menu entries, reading row titles and the latest toast. tap,
 * chooseMenu, contextEntry and chooseContext each settle the host before returning, so callers can
 * check results right after. Other helpers build tracks and playlists, write the saved playlist
 * file the songs activity loads at start, collect local broadcasts into a list, and run a loopback
 * HttpServer for the live stream tests.
 */
package com.galtenia.songs.levycohe;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.Adapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.DataOutputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** What a user does and sees on the screens, for the tests. */
final class Ui {
    /**
     * Name of the file in app storage where the saved playlist is written and checked for.
     */
    static final String SAVED_PLAYLIST = "Audio535668_playlist.json";
    /**
     * Used as both constructor arguments of test playlists and as the folder extra of the ringtone
     * service.
     */
    static final String PLAYLIST_KEY = "Audio535668/playlist_976567_833090_535668";

    static View row(Activity activity, int index) {
        final RecyclerView list = activity.findViewById(R.id.recycler);
        return list.getChildAt(index - list.getFirstVisiblePosition());
    }

    /**
     * Reads the item_title text inside the row's view, so that row must currently have a view.
     */
    static String rowTitle(Activity activity, int index) {
        return ((TextView) row(activity, index).findViewById(R.id.item_title)).getText().toString();
    }

    /** The app's local broadcasts of the filter's actions, in the order they are sent. */
    static List<Intent> broadcasts(AppHost host, IntentFilter filter) {
        // The list is returned at once and fills as broadcasts arrive, so register before the
        // action that sends them.
        final List<Intent> sent = new ArrayList<>();
        // CATEGORY_DEFAULT is added to the caller's own filter object, so broadcasts whose intents
        // carry that category still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                sent.add(intent);
            }
        }, filter);
        return sent;
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static void tap(AppHost host, Activity activity, int id) {
        activity.findViewById(id).performClick();
        host.settle();
    }

    /**
     * Runs the options menu item as if the user chose it.
     */
    static void chooseMenu(AppHost host, Activity activity, int id) {
        shadowOf(activity).getOptionsMenu().performIdentifierAction(id, 0);
        host.settle();
    }

    /** Long-presses the row and gives the place of the context menu entry with that title, or -1. */
    static int contextEntry(AppHost host, Activity activity, int index, String title) {
        // The context menu is expected as the latest alert dialog listing MenuItems; entries are
        // matched by exact title.
        row(activity, index).performLongClick();
        host.settle();
        final Adapter entries = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            if (((MenuItem) entries.getItem(i)).getTitle().toString().equals(title)) {
                return i;
            }
        }
        // -1 lets callers show that an entry is absent, as the phone-less ringtone test does.
        return -1;
    }

    static void chooseContext(AppHost host, Activity activity, int index, String title) {
        final int entry = contextEntry(host, activity, index, title);
        // Fails with the title in the message instead of clicking a bad index.
        assertTrue("no context menu entry " + title, entry >= 0);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(entry);
        host.settle();
    }

    static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** Saves a playlist copy where the playlist manager keeps it. */
    static void savePlaylist(AppHost host, Playlist playlist) throws Exception {
        // Mode 0 is MODE_PRIVATE and replaces any existing file; Playlist.FileTask writes the
        // playlist in the form the songs activity loads back.
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(SAVED_PLAYLIST, 0))) {
            new Playlist.FileTask(playlist).write(out);
        }
    }

    /** Asks the playlist manager to expand its loaded playlist from the track arrays, with these titles. */
    static void expand(AppHost host, int titlesRes) {
        // Starts the manager service with ACTION_EXPAND and the packaged array resource ids, where
        // only the titles array is chosen by the caller; no settle is done here.
        host.app.startService(new Intent(Audio535668_PlaylistManager.ACTION_EXPAND, null, host.app, Audio535668_PlaylistManager.class)
                .putExtra(Audio535668_PlaylistManager.Extra.FILES_RES_ID, R.array.Audio535668_track_files)
                .putExtra(Audio535668_PlaylistManager.Extra.TITLES_RES_ID, titlesRes)
                .putExtra(Audio535668_PlaylistManager.Extra.DESCRIPTIONS_RES_ID, R.array.Audio535668_track_descriptions)
                .putExtra(Audio535668_PlaylistManager.Extra.TRACK_TYPES_RES_ID, R.array.Audio535668_track_types));
    }

    /** The songs playlist with the given tracks, made now. */
    static Playlist playlist(AudioItem... items) {
        // Both constructor arguments get the same key; the owner is the songs activity class and
        // the timestamp is the current time.
        final Playlist playlist = new Playlist(PLAYLIST_KEY, PLAYLIST_KEY);
        playlist.ownerClassName = Audio535668.class.getName();
        playlist.timestamp = System.currentTimeMillis();
        for (AudioItem item : items) {
            playlist.items.add(item);
        }
        return playlist;
    }

    /**
     * The description is always "About " plus the title, e.g. "About Radio" for the title "Radio".
     */
    static AudioItem track(AudioItem.Kind kind, String url, String title) {
        final AudioItem.Builder builder = new AudioItem.Builder();
        builder.kind = kind;
        builder.url = url;
        builder.title = title;
        builder.description = "About " + title;
        return builder.build();
    }

    /** A server on this machine that answers every request for path with the body. */
    static HttpServer serve(String path, String contentType, byte[] body) throws Exception {
        // Port 0 lets the system pick a free port, which address reads back.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each request under the path gets status 200, the content type and the whole body with
        // its exact length; closing the body stream ends the exchange.
        server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    /**
     * Builds an http URL on the loopback address with the server's chosen port and the given path.
     */
    static String address(HttpServer server, String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }
}
