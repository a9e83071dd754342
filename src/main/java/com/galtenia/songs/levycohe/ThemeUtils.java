package com.galtenia.songs.levycohe;

import android.content.Context;
import android.content.res.Resources;
import android.util.TypedValue;

/**
 * Reads colours and styles from the activity's theme and from the toolbar theme it names.
 */
final class ThemeUtils {
	private ThemeUtils() {
	}

	/** The resource id that a theme attribute points at, or 0. */
	static int resolveThemeRes(Context context, int attr) {
		final TypedValue value = new TypedValue();
		// Resolving references means an attribute that points at another attribute gives the final
		// resource.
		return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
	}

	static int resolveColor(Context context, int attr) {
		return resolveColor(context.getTheme(), attr, -1);
	}

	/**
	 * Built fresh from the app's resources, so only styleRes applies and not the activity theme.
	 */
	static Resources.Theme getToolbarThemeStyle(Context context, int styleRes) {
		final Resources.Theme theme = context.getResources().newTheme();
		theme.applyStyle(styleRes, true);
		return theme;
	}

	static int getPrimaryColor(Resources.Theme toolbarTheme) {
		return resolveColor(toolbarTheme, R.attr.colorPrimary, -1);
	}

	/** The toolbar theme's secondary text colour, used for controls that are off. */
	static int getTintColor(Resources.Theme toolbarTheme, int fallback) {
		return resolveColor(toolbarTheme, android.R.attr.textColorSecondary, fallback);
	}

	private static int resolveColor(Resources.Theme theme, int attr, int fallback) {
		final TypedValue value = new TypedValue();
		if (!theme.resolveAttribute(attr, value, true)) {
			return fallback;
		}
		// A colour resource is read through the theme; a literal colour comes straight from data.
		return value.resourceId != 0 ? theme.getResources().getColor(value.resourceId, theme) : value.data;
	}
}
