package com.galtenia.songs.levycohe;

/**
 * Formats a playback time in milliseconds as "m:ss", or "h:mm:ss" from one hour on.
 */
final class TimeFormat {
	private TimeFormat() {
	}

	static String format(int millis) {
		// Negative times show as 0:00; e.g. 3,725,000 ms is 1:02:05, and 65,000 ms is 1:05.
		final int totalSeconds = Math.max(millis, 0) / 1000;
		final int hours = totalSeconds / 3600;
		final int minutes = (totalSeconds / 60) % 60;
		final int seconds = totalSeconds % 60;
		if (hours > 0) {
			return String.format("%d:%02d:%02d", hours, minutes, seconds);
		}
		return String.format("%d:%02d", minutes, seconds);
	}
}
