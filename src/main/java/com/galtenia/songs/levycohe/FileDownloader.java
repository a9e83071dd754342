package com.galtenia.songs.levycohe;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one download at a time, and broadcasts DOWNLOADING, PROGRESS,
 * DOWNLOADED, ERROR or CANCELLED with all the extras it was given. Its CANCEL action stops the download
 * of a URI that was asked for before the cancel.
 */
public class FileDownloader extends IntentService {
	static final String ACTION_CANCEL = "com.galtenia.songs.levycohe.FileDownloader.action.CANCEL";
	private static final String BROADCAST_PREFIX = "com.galtenia.songs.levycohe.FileDownloader.broadcast.";
	private static final String EXTRA_PREFIX = "com.galtenia.songs.levycohe.extra.";
	private static final long PROGRESS_INTERVAL_MILLIS = 250L;

	/** When each URI was last cancelled. */
	private final Map<String, Long> cancelTimes = new ConcurrentHashMap<String, Long>();

	public FileDownloader() {
		super("FileDownloader");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Handled here, because the worker is busy with the download that is to stop.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			final String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
			if (fromUri != null) {
				// A cancel without TIMESTAMP counts from now, so it stops every request for that
				// URI already made.
				cancelTimes.put(fromUri, intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", System.currentTimeMillis()));
			}
		}
		// The cancel still reaches the queue; onHandleIntent drops it there.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A request is cancelled when a cancel for its URI is at or after its TIMESTAMP; e.g. request
	 * 1000 and cancel 1000 is cancelled, cancel 999 is not. A request without TIMESTAMP counts as
	 * 0, so any earlier cancel of the URI stops it.
	 */
	private boolean isCancelled(Intent intent) {
		final Long cancelTime = cancelTimes.get(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI"));
		return cancelTime != null && cancelTime >= intent.getLongExtra(EXTRA_PREFIX + "TIMESTAMP", 0L);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (ACTION_CANCEL.equals(intent.getAction())) {
			return;
		}
		final String fromUri = intent.getStringExtra(EXTRA_PREFIX + "FROM_URI");
		final File toFile = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
		// Checked before connecting, so a request cancelled while it waited in the queue opens no
		// connection.
		if (isCancelled(intent)) {
			broadcast(intent, "CANCELLED", null);
			return;
		}
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection)new URL(fromUri).openConnection();
			final String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
			if (accept != null) {
				connection.setRequestProperty("Accept", accept);
			}
			// 15 seconds for connecting and 15 for each read.
			connection.setConnectTimeout(15000);
			connection.setReadTimeout(15000);
			final int code = connection.getResponseCode();
			if (code != HttpURLConnection.HTTP_OK) {
				broadcast(intent, "ERROR", "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			// Parameters after ";" are dropped, e.g. "audio/mpeg; charset=x" gives "audio/mpeg";
			// no Content-Type gives "".
			final String type = connection.getContentType() != null ? connection.getContentType().split(";")[0].trim() : "";
			final ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
			// Only the received type is lowercased, so the list must hold lowercase types to
			// match.
			if (unacceptable != null && unacceptable.contains(type.toLowerCase())) {
				broadcast(intent, "ERROR", getString(R.string.error_unacceptable_type, type));
				return;
			}
			broadcast(intent, "DOWNLOADING", null);
			// -1 when the server sends no length; it is passed on unchanged in PROGRESS.
			final long total = connection.getContentLengthLong();
			long done = 0;
			long lastProgress = 0;
			toFile.getParentFile().mkdirs();
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
				final byte[] buffer = new byte[16384];
				int length;
				while ((length = in.read(buffer)) != -1) {
					// Checked before each write, so a cancel stops the download within one read.
					if (isCancelled(intent)) {
						break;
					}
					out.write(buffer, 0, length);
					done += length;
					final long now = System.currentTimeMillis();
					// At most one PROGRESS per 250 ms; lastProgress starts at 0, so the first
					// chunk always sends one.
					if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
						lastProgress = now;
						broadcastProgress(intent, done, total);
					}
				}
			}
			// Checked again after the streams close, because the loop also ends on a cancel; a
			// cancelled download leaves no partial file.
			if (isCancelled(intent)) {
				toFile.delete();
				broadcast(intent, "CANCELLED", null);
			} else {
				// A last PROGRESS with the full count, since the throttle may have skipped the
				// final chunks.
				broadcastProgress(intent, done, total);
				broadcast(intent, "DOWNLOADED", null);
			}
		} catch (IOException | RuntimeException e) {
			// A failed download leaves no partial file either.
			toFile.delete();
			broadcast(intent, "ERROR", e.getMessage());
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private void broadcastProgress(Intent request, long done, long total) {
		final Intent broadcast = echo(request, "PROGRESS");
		broadcast.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
		broadcast.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private void broadcast(Intent request, String result, String errorMessage) {
		final Intent broadcast = echo(request, result);
		if (errorMessage != null) {
			broadcast.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", errorMessage);
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	private static Intent echo(Intent request, String result) {
		final Intent broadcast = new Intent(BROADCAST_PREFIX + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every request extra is copied, so a receiver can tell which request the broadcast
		// answers.
		broadcast.putExtras(request);
		return broadcast;
	}
}
