// Stand-in for a JNLP client (Java Web Start), which this machine lacks: the ServiceManagerStub that
// such a client registers, offering a PersistenceService kept in a local folder (one file per entry,
// named by its URL; sizes are not limited) and a DownloadService that fetches resources into that
// folder with progress to its listener. Members that no caller uses refuse.
// Run a game under it with: java standin.jnlp.LocalServiceManagerStub <folder> <main class> [args...]
package standin.jnlp;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.Arrays;

import javax.jnlp.DownloadService;
import javax.jnlp.DownloadServiceListener;
import javax.jnlp.FileContents;
import javax.jnlp.JNLPRandomAccessFile;
import javax.jnlp.PersistenceService;
import javax.jnlp.ServiceManager;
import javax.jnlp.ServiceManagerStub;
import javax.jnlp.UnavailableServiceException;

import nl.zalrerio.common.jnlp.JnlpRandomAccessWrapper;

public class LocalServiceManagerStub implements ServiceManagerStub {

	private final Persistence persistence;
	private final Download download;

	public LocalServiceManagerStub(File folder) {
		persistence = new Persistence(new File(folder, "persistence"));
		download = new Download(new File(folder, "download"));
	}

	/**
	 * Registers a stub kept in args[0], then runs the main class args[1] with the other arguments.
	 */
	public static void main(String[] args) throws Exception {
		ServiceManager.setServiceManagerStub(new LocalServiceManagerStub(new File(args[0])));
		Class.forName(args[1]).getMethod("main", String[].class)
				.invoke(null, (Object)Arrays.copyOfRange(args, 2, args.length));
	}

	@Override
	public Object lookup(String name) throws UnavailableServiceException {
		if (name.equals("javax.jnlp.PersistenceService")) return persistence;
		if (name.equals("javax.jnlp.DownloadService")) return download;
		throw new UnavailableServiceException(name);
	}

	@Override
	public String[] getServiceNames() {
		// Throws here, where a JNLP client's stub returns the names of the services it offers.
		throw refuse();
	}

	static UnsupportedOperationException refuse() {
		return new UnsupportedOperationException("Not offered by the stand-in JNLP client");
	}

	/**
	 * The file of a URL's entry in a folder.
	 */
	static File entryFile(File folder, URL url) {
		try {
			return new File(folder, URLEncoder.encode(url.toString(), "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	// === Persistence ===
	static class Persistence implements PersistenceService {

		private final File folder;

		Persistence(File folder) {
			this.folder = folder;
		}

		@Override
		public long create(URL url, long maxSize) throws IOException {
			File f = entryFile(folder, url);
			folder.mkdirs();
			if (!f.createNewFile()) {
				throw new IOException("Entry exists: " + url);
			}
			// Grants every size that is asked for, so entries are never limited; a JNLP client's
			// PersistenceService may grant less than the requested maximum.
			return maxSize;
		}

		@Override
		public FileContents get(URL url) throws IOException {
			File f = entryFile(folder, url);
			if (!f.isFile()) throw new FileNotFoundException(url.toString());
			return new Contents(f);
		}

		@Override
		public void delete(URL url) throws IOException {
			File f = entryFile(folder, url);
			if (!f.isFile()) throw new FileNotFoundException(url.toString());
			if (!f.delete()) throw new IOException("Unable to delete: " + url);
		}

		/**
		 * Entry listing and the cached, dirty and temporary tags are refused here, unlike a JNLP
		 * client, which supports them.
		 */
		@Override public String[] getNames(URL url) { throw refuse(); }
		@Override public int getTag(URL url) { throw refuse(); }
		@Override public void setTag(URL url, int tag) { throw refuse(); }

	}

	static class Contents implements FileContents {

		private final File file;

		Contents(File file) {
			this.file = file;
		}

		@Override
		public InputStream getInputStream() throws IOException {
			return new FileInputStream(file);
		}

		@Override
		public OutputStream getOutputStream(boolean overwrite) throws IOException {
			return new FileOutputStream(file, !overwrite);
		}

		@Override
		public long getLength() {
			return file.length();
		}

		@Override
		public JNLPRandomAccessFile getRandomAccessFile(String mode) throws IOException {
			return new JnlpRandomAccessWrapper(file, mode);
		}

		@Override public String getName() { throw refuse(); }
		@Override public boolean canRead() { throw refuse(); }
		@Override public boolean canWrite() { throw refuse(); }
		@Override public long getMaxLength() { throw refuse(); }
		@Override public long setMaxLength(long maxLength) { throw refuse(); }

	}

	// === Download ===
	static class Download implements DownloadService {

		private final File folder;

		Download(File folder) {
			this.folder = folder;
		}

		@Override
		public boolean isResourceCached(URL url, String version) {
			// The version is ignored, so any cached copy of the URL counts; a JNLP client checks
			// the requested version.
			return entryFile(folder, url).isFile();
		}

		/**
		 * Fetches into a temporary file first, so a failed download leaves nothing cached.
		 */
		@Override
		public void loadResource(URL url, String version, DownloadServiceListener listener) throws IOException {
			// The version is ignored here too, and the resource is fetched again on every call
			// even when it is already cached.
			folder.mkdirs();
			File dst = entryFile(folder, url);
			File tmp = new File(folder, dst.getName() + ".part");
			try {
				URLConnection con = url.openConnection();
				long total = con.getContentLengthLong();
				InputStream in = con.getInputStream();
				OutputStream out = new FileOutputStream(tmp);
				try {
					byte[] buf = new byte[8192];
					long done = 0;
					for (int r; (r = in.read(buf)) >= 0; ) {
						out.write(buf, 0, r);
						done += r;
						if (listener != null) {
							listener.progress(url, version, done, total, total > 0 ? (int)(100 * done / total) : -1);
						}
					}
				} finally {
					out.close();
					in.close();
				}
				if (!tmp.renameTo(dst)) throw new IOException("Unable to store: " + url);
			} catch (IOException e) {
				tmp.delete();
				if (listener != null) listener.downloadFailed(url, version);
				throw e;
			}
		}

		@Override public boolean isPartCached(String part) { throw refuse(); }
		@Override public boolean isPartCached(String[] parts) { throw refuse(); }
		@Override public boolean isExtensionPartCached(URL url, String version, String part) { throw refuse(); }
		@Override public boolean isExtensionPartCached(URL url, String version, String[] parts) { throw refuse(); }
		@Override public void loadPart(String part, DownloadServiceListener l) { throw refuse(); }
		@Override public void loadPart(String[] parts, DownloadServiceListener l) { throw refuse(); }
		@Override public void loadExtensionPart(URL url, String version, String part, DownloadServiceListener l) { throw refuse(); }
		@Override public void loadExtensionPart(URL url, String version, String[] parts, DownloadServiceListener l) { throw refuse(); }
		@Override public void removeResource(URL url, String version) { throw refuse(); }
		@Override public void removePart(String part) { throw refuse(); }
		@Override public void removePart(String[] parts) { throw refuse(); }
		@Override public void removeExtensionPart(URL url, String version, String part) { throw refuse(); }
		@Override public void removeExtensionPart(URL url, String version, String[] parts) { throw refuse(); }
		@Override public DownloadServiceListener getDefaultProgressWindow() { throw refuse(); }

	}

}
