/*
 * Derives the status page address from the stream's host and port. It fetches the page with a
 * browser User-Agent and 10-second connect and read timeouts, decodes the bytes as ISO-8859-1 and
 * hands the text to ShoutcastInfo.parse. Every failure, whether a non-200 answer, an IOException
 * or a RuntimeException, returns ShoutcastInfo.empty() instead of null. onResult passes the
 * outcome to the listener under TASK_ID.
 */
package com.galtenia.songs.levycohe;

import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches the Shoutcast v1 status page (/7.html) of a live stream's host and port.
 */
final class ShoutcastInfoTask extends MetadataTask<String, ShoutcastInfo> {
	private final ShoutcastInfoListener listener;

	ShoutcastInfoTask(ShoutcastInfoListener listener) {
		this.listener = listener;
	}

	@Override
	protected ShoutcastInfo doInBackground(String... streamUrls) {
		final Uri stream = Uri.parse(streamUrls[0]);
		HttpURLConnection connection = null;
		try {
			// The scheme is always http. When the stream address has no port, getPort gives -1,
			// and URL then uses http's default port.
			final URL statusPage = new URL("http", stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection)statusPage.openConnection();
			// Shoutcast v1 serves its status page only to browsers.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(10000);
			connection.setReadTimeout(10000);
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				return ShoutcastInfo.empty();
			}
			final ByteArrayOutputStream page = new ByteArrayOutputStream();
			try (InputStream in = connection.getInputStream()) {
				final byte[] buffer = new byte[4096];
				int length;
				// A cancelled task stops reading early. The partial page is still parsed, and it
				// usually fails parse's seven-field check.
				while (!isCancelled() && (length = in.read(buffer)) != -1) {
					page.write(buffer, 0, length);
				}
			}
			// ISO-8859-1 maps every byte to one char, so decoding can never fail on odd bytes.
			return ShoutcastInfo.parse(new String(page.toByteArray(), StandardCharsets.ISO_8859_1));
		} catch (IOException | RuntimeException e) {
			return ShoutcastInfo.empty();
		} finally {
			// Runs on every path, including the early return for a non-200 answer.
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	@Override
	void onResult(ShoutcastInfo info) {
		listener.onTaskComplete(TASK_ID, info);
	}
}
