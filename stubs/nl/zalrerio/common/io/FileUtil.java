// Stand-in for the maker's utility library class nl.zalrerio.common.io.FileUtil (not served by any
// registry).
package nl.zalrerio.common.io;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;

import nl.zalrerio.common.progress.ProgressListener;

public class FileUtil {

	/** Reads the stream to its end and closes it. */
	public static byte[] readFully(InputStream in) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			write(out, in, null, -1, null, null);
			return out.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Copies the stream to its end, reporting the bytes copied so far to the listener (if any)
	 * after each block and the finished message at the end. Neither stream is closed.
	 * @param totalBytes The total reported to the listener, -1 if unknown.
	 */
	public static void write(OutputStream out, InputStream in, ProgressListener pl, int totalBytes,
			String message, String finishedMessage) throws IOException
	{
		byte[] buf = new byte[8192];
		int written = 0;
		for (int r; (r = in.read(buf)) >= 0; ) {
			out.write(buf, 0, r);
			written += r;
			if (pl != null) {
				pl.onProgress(written, totalBytes, message);
			}
		}
		out.flush();
		if (pl != null) {
			pl.onFinished(finishedMessage);
		}
	}

	/**
	 * Puts every file below the folder into the map, keyed by its path relative to the folder
	 * with '/' separators.
	 * @param includeFolders Also put the folders below it (their keys end with '/').
	 */
	public static void collectFiles(Map<String, File> map, File folder, boolean includeFolders) {
		collectFiles(map, folder, "", includeFolders);
	}

	private static void collectFiles(Map<String, File> map, File folder, String prefix, boolean includeFolders) {
		File[] files = folder.listFiles();
		if (files == null) {
			return;
		}
		for (File f : files) {
			if (f.isDirectory()) {
				if (includeFolders) {
					map.put(prefix + f.getName() + "/", f);
				}
				collectFiles(map, f, prefix + f.getName() + "/", includeFolders);
			} else {
				map.put(prefix + f.getName(), f);
			}
		}
	}

	/** Deletes a file, or a folder with everything in it. */
	public static boolean deleteFolder(File f) {
		File[] files = f.listFiles();
		if (files != null) {
			for (File child : files) {
				deleteFolder(child);
			}
		}
		return f.delete();
	}

	/** The name without the extension after its last dot, e.g. "a/font.ttf" gives "a/font". */
	public static String stripExtension(String fn) {
		int dot = fn.lastIndexOf('.');
		if (dot <= fn.lastIndexOf('/')) {
			return fn;
		}
		return fn.substring(0, dot);
	}

}
