/*
 * Turns a millisecond count into clock-style text for playback positions.
 */
package com.dralerio.marshmellosong;

import java.util.Locale;

public final class TimeFormatter {
	private TimeFormatter() {
	}

	/**
	 * Formats milliseconds as m:ss, or h:mm:ss from one hour on: "0:00", "3:07", "1:02:03".
	 */
	public static String format(long ms) {
		// Integer division truncates: 59999 ms is 59 seconds, giving "0:59".
		long seconds = ms / 1000L;
		long hours = seconds / 3600L;
		// Example: 3723000 ms is 3723 s, so 1 hour, 2 minutes and 3 seconds, giving "1:02:03".
		long minutes = (seconds / 60L) % 60L;

		seconds %= 60L;

		if (hours > 0L) {
			return String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds);
		}

		return String.format(Locale.US, "%d:%02d", minutes, seconds);
	}
}
