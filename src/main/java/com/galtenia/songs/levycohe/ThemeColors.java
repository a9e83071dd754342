package com.galtenia.songs.levycohe;

import android.content.Context;

/**
 * The app's theme colour and the name that goes with it.
 */
final class ThemeColors {
	private ThemeColors() {
	}

	/**
	 * colorPrimary of the context's theme, or -1 (opaque white) when it has none.
	 */
	static int getDefault(Context context) {
		return ThemeUtils.resolveColor(context, R.attr.colorPrimary);
	}

	/** The app's name, which stands for the app wherever no track can be named. */
	static String getName(Context context, int themeColor) {
		return context.getString(R.string.app_name);
	}
}
