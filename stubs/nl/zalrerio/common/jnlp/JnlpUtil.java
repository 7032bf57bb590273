// Stand-in for nl.zalrerio.common.jnlp.JnlpUtil of the maker's utility library: finds the JNLP
// services through javax.jnlp.ServiceManager and makes the persistence calls of ResourceManager and
// ArchiveDownloader, each entry named by the codebase URL plus the path.
package nl.zalrerio.common.jnlp;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

import javax.jnlp.DownloadService;
import javax.jnlp.FileContents;
import javax.jnlp.PersistenceService;
import javax.jnlp.ServiceManager;
import javax.jnlp.UnavailableServiceException;

public class JnlpUtil {

	// === Services ===
	/**
	 * Null when no JNLP client provides it.
	 */
	public static PersistenceService getPersistenceService() {
		try {
			return (PersistenceService)ServiceManager.lookup("javax.jnlp.PersistenceService");
		} catch (UnavailableServiceException e) {
			return null;
		}
	}

	/**
	 * Null when no JNLP client provides it.
	 */
	public static DownloadService getDownloadService() {
		try {
			return (DownloadService)ServiceManager.lookup("javax.jnlp.DownloadService");
		} catch (UnavailableServiceException e) {
			return null;
		}
	}

	// === Persistence ===
	private static URL getURL(URL codebase, String path) throws MalformedURLException {
		return new URL(codebase + path);
	}

	public static boolean getFileExists(PersistenceService ps, URL codebase, String path) {
		try {
			ps.get(getURL(codebase, path));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	public static long getFileSize(PersistenceService ps, URL codebase, String path) throws IOException {
		return ps.get(getURL(codebase, path)).getLength();
	}

	/**
	 * A missing entry is a FileNotFoundException.
	 */
	public static InputStream createPersistenceInputStream(PersistenceService ps, URL codebase, String path)
			throws IOException
	{
		return ps.get(getURL(codebase, path)).getInputStream();
	}

	/**
	 * Creates the entry when missing and replaces its contents.
	 */
	public static OutputStream createPersistenceOutputStream(PersistenceService ps, URL codebase, String path)
			throws IOException
	{
		URL url = getURL(codebase, path);
		FileContents fc;
		try {
			fc = ps.get(url);
		} catch (FileNotFoundException e) {
			ps.create(url, Long.MAX_VALUE);
			fc = ps.get(url);
		}
		return fc.getOutputStream(true);
	}

	/**
	 * False when there was nothing to delete or deleting failed.
	 */
	public static boolean deleteFile(PersistenceService ps, URL codebase, String path) {
		try {
			ps.delete(getURL(codebase, path));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * A path is valid when its entry lies below the codebase, "." and ".." segments resolved.
	 */
	public static boolean isValidPath(PersistenceService ps, URL codebase, String path) {
		try {
			String entry = getURL(codebase, path).toURI().normalize().toString();
			String base = codebase.toURI().normalize().toString();
			return entry.startsWith(base) && entry.length() > base.length();
		} catch (MalformedURLException e) {
			return false;
		} catch (URISyntaxException e) {
			return false;
		}
	}

}
