package com.galtenia.songs.levycohe;

import android.app.Activity;
import android.content.Intent;

/**
 * How a photo becomes the wallpaper on this device: through the system's "Set as" chooser, with no
 * vendor wallpaper screen of its own to fall back to.
 */
final class WallpaperCompat {
	private WallpaperCompat() {
	}

	static boolean useSetAsChooser() {
		return true;
	}

	static boolean hasCustomHandler() {
		return false;
	}

	/** Opens the system's wallpaper picker. */
	static void openCustomHandler(Activity activity) {
		// A null title leaves the chooser's title to the system.
		activity.startActivity(Intent.createChooser(new Intent(Intent.ACTION_SET_WALLPAPER), null));
	}
}
