package com.galtenia.songs.levycohe;

import android.os.Handler;

/**
 * Runs a tick every interval on the main thread while running is set; the owner starts it by posting
 * task and stops it by removing task.
 */
final class Blinker {
	final Handler handler = new Handler();
	final long interval = 500L;
	boolean running;
	final Runnable task;

	Blinker(final Runnable tick) {
		task = new Runnable() {
			@Override
			public void run() {
				tick.run();
				// Checked after the tick, so a tick that clears running ends the loop with no
				// further post.
				if (running) {
					handler.postDelayed(this, interval);
				}
			}
		};
	}
}
