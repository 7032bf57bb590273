// Stand-in for the maker's utility library class nl.zalrerio.common.SystemUtil (not served by any
// registry).
package nl.zalrerio.common;

import java.io.File;
import java.io.IOException;

public class SystemUtil {

	public static boolean isWindowsOS() {
		return System.getProperty("os.name", "").toLowerCase().startsWith("windows");
	}

	/**
	 * The folder for a program's own data: %APPDATA%/gameId on Windows, else ~/.gameId.
	 * @throws IOException when the folder's parent is unknown.
	 */
	public static String getAppdataPath(String gameId) throws IOException {
		String appdata = (isWindowsOS() ? System.getenv("APPDATA") : null);
		if (appdata != null) {
			return new File(appdata, gameId).getPath();
		}
		String home = System.getProperty("user.home");
		if (home == null) {
			throw new IOException("No home folder");
		}
		return new File(home, "." + gameId).getPath();
	}

}
