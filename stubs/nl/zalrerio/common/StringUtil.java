// Stand-in for the maker's utility library class nl.zalrerio.common.StringUtil (not served by any
// registry).
package nl.zalrerio.common;

import java.util.concurrent.TimeUnit;

public class StringUtil {

	/** A duration as h:mm:ss, or m:ss under an hour. */
	public static String formatTime(long value, TimeUnit unit) {
		long s = unit.toSeconds(value);
		if (s >= 3600) {
			return String.format("%d:%02d:%02d", s / 3600, (s / 60) % 60, s % 60);
		}
		return String.format("%d:%02d", s / 60, s % 60);
	}

	/** A byte count with a binary unit, e.g. "1.5 KiB". */
	public static String formatMemoryAmount(double bytes) {
		String[] units = {"B", "KiB", "MiB", "GiB", "TiB"};
		int u = 0;
		while (Math.abs(bytes) >= 1024 && u < units.length - 1) {
			bytes /= 1024;
			u++;
		}
		return (u == 0 ? String.format("%.0f %s", bytes, units[u]) : String.format("%.1f %s", bytes, units[u]));
	}

	/** The string's code points. */
	public static int[] toUnicodeArray(String s) {
		return s.codePoints().toArray();
	}

}
