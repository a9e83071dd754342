package com.galtenia.songs.levycohe;

/**
 * Whether this build of the app leaves out "Set as wallpaper"; this one offers it.
 */
final class WallpaperSupport {
	private WallpaperSupport() {
	}

	/**
	 * Always false here, so wallpaper actions stay offered.
	 */
	static boolean isDisabled() {
		return false;
	}
}
