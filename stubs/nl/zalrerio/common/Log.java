// Stand-in for the maker's utility library class nl.zalrerio.common.Log (not served by any registry):
// a logger that writes the level and the message to standard error.
package nl.zalrerio.common;

/**
 * Static logger; every message goes to standard error, prefixed by its level.
 */
public class Log {

	public static void verbose(String message) {
		write("VERBOSE", message);
	}

	public static void verbose(Throwable t) {
		write("VERBOSE", t);
	}

	public static void warning(String message) {
		write("WARNING", message);
	}

	public static void warning(Throwable t) {
		write("WARNING", t);
	}

	public static void error(String message) {
		write("ERROR", message);
	}

	public static void error(Throwable t) {
		write("ERROR", t);
	}

	/** An error the user should see; written like any other error. */
	public static void showError(String message) {
		write("ERROR", message);
	}

	public static void showError(Throwable t) {
		write("ERROR", t);
	}

	private static void write(String level, String message) {
		System.err.println("[" + level + "] " + message);
	}

	private static void write(String level, Throwable t) {
		System.err.print("[" + level + "] ");
		t.printStackTrace();
	}

}
