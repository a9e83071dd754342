package com.galtenia.songs.levycohe;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * The network state, read through the application's ConnectivityManager.
 */
final class NetworkUtil {
	private NetworkUtil() {
	}

	static boolean isOnline() {
		final NetworkInfo info = connectivity().getActiveNetworkInfo();
		// getActiveNetworkInfo is null when there is no active network.
		return info != null && info.isConnected();
	}

	/** Downloads start by themselves only on a network that is not metered. */
	static boolean isAutoDownloadAllowed() {
		return isOnline() && !connectivity().isActiveNetworkMetered();
	}

	private static ConnectivityManager connectivity() {
		try {
			// Reached by reflection so callers need no Context; a failed lookup ends as
			// IllegalStateException.
			final Context application = (Context)Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
			return (ConnectivityManager)application.getSystemService(Context.CONNECTIVITY_SERVICE);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}
}
