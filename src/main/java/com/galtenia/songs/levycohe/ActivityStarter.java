package com.galtenia.songs.levycohe;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;

/**
 * Starts a screen of the app; a screen that cannot be found leaves the user where they are.
 */
final class ActivityStarter {
	private ActivityStarter() {
	}

	static void start(Activity activity, Intent intent) {
		// An intent that no installed screen can handle is only logged, so the caller stays on its
		// own screen.
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			e.printStackTrace();
		}
	}
}
