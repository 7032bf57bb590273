/*
 * Tests ArchiveDownloader against a local HTTP server. One test runs a full ResourceManager open
 * that downloads a zip into a cache under the user's home and reports progress in a dialog; the
 * others check the cache rules when the file changes, disappears or arrives cut short. Each test
 * gets its own Server, whose files and Last-Modified stamps it sets before downloading. The @After
 * method stops that server and restores user.home, since the first test points it at a temporary
 * folder. Stamps are rounded to whole seconds so the cache comparison is not thrown off by
 * milliseconds that HTTP dates drop.
 */
package nl.zalrerio.game;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Window;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.jnlp.JNLPRandomAccessFile;
import javax.swing.JDialog;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Downloads from a local HTTP server standing in for the remote one. The progress dialog needs a
 * display (Xvfb).
 */
public class ArchiveDownloaderTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * JUnit makes a new instance for each test, so each test has its own server, port and empty
	 * file maps.
	 */
	private final Server server = Server.start();
	/**
	 * Saved before any test changes user.home, so stop can put it back for later tests in the same
	 * JVM.
	 */
	private final String home = System.getProperty("user.home");

	@After
	public void stop() {
		// A delay of 0 closes the listener at once instead of waiting for open exchanges to
		// finish.
		server.http.stop(0);
		System.setProperty("user.home", home);
	}

	/** Serves files with a Last-Modified stamp on 127.0.0.1, 404 for others, counting requests. */
	static class Server implements HttpHandler {
		final HttpServer http;
		final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
		final Map<String, Long> stamps = new ConcurrentHashMap<String, Long>();
		final AtomicInteger requests = new AtomicInteger();
		/**
		 * Number of bytes held back from the end of each body; above 0 the response is sent
		 * chunked and then broken off.
		 */
		volatile int cut;

		private Server() throws IOException {
			// Port 0 lets the system pick a free port, which base reads back; a backlog of 0 takes
			// the default.
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			http.createContext("/", this);
			http.start();
		}

		static Server start() {
			try {
				return new Server();
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}

		URL base() throws IOException {
			return new URL("http://127.0.0.1:" + http.getAddress().getPort() + "/");
		}

		void put(String name, byte[] data, long stamp) {
			files.put(name, data);
			stamps.put(name, stamp);
		}

		@Override
		public void handle(HttpExchange ex) throws IOException {
			requests.incrementAndGet();
			// Drops the leading slash, so a request for /res.zip looks up the key res.zip.
			String name = ex.getRequestURI().getPath().substring(1);
			byte[] data = files.get(name);
			if (data == null) {
				// Length -1 sends the 404 with no body at all.
				ex.sendResponseHeaders(404, -1);
			} else {
				ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
						Instant.ofEpochMilli(stamps.get(name)).atOffset(ZoneOffset.UTC)));
				// Length 0 asks for a chunked body, so the client is not told the full size when
				// the transfer will be cut.
				ex.sendResponseHeaders(200, cut > 0 ? 0 : data.length);
				OutputStream out = ex.getResponseBody();
				// With cut 10 and a 200-byte archive, only the first 190 bytes are written.
				out.write(data, 0, data.length - cut);
				if (cut > 0) {
					// Drops the connection amid the chunked body
					out.flush();
					// Throwing out of handle skips ex.close below, so the chunked body never gets
					// its closing chunk.
					throw new IOException("cut");
				}
			}
			ex.close();
		}
	}

	/** Notes whether it showed in a dialog and the progress it was given. */
	static class RecordingDownloader extends ArchiveDownloader {
		volatile boolean shownInDialog;
		volatile int value = -1, max = -1;

		@Override
		public void showDialog(Component parent) {
			// After the inherited showDialog returns, records whether this component then sits in
			// a visible JDialog; the first test requires that.
			super.showDialog(parent);
			Window w = SwingUtilities.getWindowAncestor(this);
			shownInDialog = w instanceof JDialog && w.isVisible();
		}

		@Override
		public void setProgress(int val, int min, int max) {
			super.setProgress(val, min, max);
			// Only the last call is kept, so the test sees the final progress.
			value = val;
			this.max = max;
		}

		boolean dialogGone() throws Exception {
			// An empty task run to completion on the event thread lets any dispose queued before
			// it finish before the window is checked.
			SwingUtilities.invokeAndWait(new Runnable() { public void run() { } });
			Window w = SwingUtilities.getWindowAncestor(this);
			// No window at all, or one already disposed, counts as gone.
			return w == null || !w.isDisplayable();
		}
	}

	/** Seconds only, as HTTP dates carry them. */
	static long stamp(long offsetMillis) {
		// An offset that yields 12345 ms gives 12000: the remainder below a second is dropped.
		return (System.currentTimeMillis() + offsetMillis) / 1000 * 1000;
	}

	static byte[] zip(String name, String text) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream out = new ZipOutputStream(bytes);
		out.putNextEntry(new ZipEntry(name));
		out.write(text.getBytes("UTF-8"));
		out.close();
		return bytes.toByteArray();
	}

	static String read(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int b; (b = in.read()) >= 0; ) out.write(b);
		in.close();
		return out.toString("UTF-8");
	}

	static byte[] read(JNLPRandomAccessFile f) throws IOException {
		// Reads the whole file into one array, so its length must fit an int.
		byte[] data = new byte[(int)f.length()];
		f.readFully(data);
		f.close();
		return data;
	}

	// === Job ===
	@Test
	public void remoteArchivesAreDownloadedIntoTheCacheWithAProgressDialog() throws Exception {
		byte[] archive = zip("a.txt", "remote");
		server.put("res.zip", archive, stamp(-3600000));
		// ResourceManager places its cache under user.home, so this sends it into the temporary
		// folder.
		System.setProperty("user.home", tmp.getRoot().getPath());

		RecordingDownloader dl = new RecordingDownloader();
		ResourceManager rm = new ResourceManager(server.base().toURI(), "res.zip");
		// The downloader is handed to open, so the remote archive is fetched through it and its
		// dialog and progress are recorded.
		rm.open("downloadTest", null, dl);
		assertEquals("remote", read(rm.getInputStream("a.txt")));
		// Cached in the game's own folder, the progress shown in a dialog that is gone again
		assertTrue(new File(tmp.getRoot(), ".downloadTest/res.zip").isFile());
		assertTrue(dl.dialogGone());
		assertTrue(dl.shownInDialog);
		// The last progress value and the maximum both equal the archive's byte count, so the
		// download ended at its full size.
		assertEquals(archive.length, dl.value);
		assertEquals(archive.length, dl.max);
	}

	// === Rules ===
	@Test
	public void cachedCopyIsKeptUnlessTheServerHasANewerOne() throws Exception {
		ArchiveDownloader dl = new ArchiveDownloader();
		File cache = tmp.newFolder();
		dl.setCacheFolder(cache);
		URL base = server.base();
		byte[] v1 = zip("a.txt", "v1"), v2 = zip("a.txt", "v2");

		server.put("res.zip", v1, stamp(-3600000));
		// With an empty cache the first call must fetch v1 from the server.
		assertArrayEquals(v1, read(dl.download(base, "res.zip")));
		// Changed, but not newer than the cache
		server.put("res.zip", v2, stamp(-3600000));
		assertArrayEquals(v1, read(dl.download(base, "res.zip")));
		// One hour ahead of the cached copy, so this time v2 replaces it.
		server.put("res.zip", v2, stamp(3600000));
		assertArrayEquals(v2, read(dl.download(base, "res.zip")));
		// Gone from the server: the cached copy serves
		server.files.clear();
		assertArrayEquals(v2, read(dl.download(base, "res.zip")));
		try {
			dl.download(base, "other.zip");
			fail("downloaded what neither server nor cache has");
		} catch (FileNotFoundException e) {
			// Expected: ResourceManager skips such an archive
		}
	}

	@Test
	public void brokenDownloadLeavesNoCopyThatCountsAsCurrent() throws Exception {
		ArchiveDownloader dl = new ArchiveDownloader();
		dl.setCacheFolder(tmp.newFolder());
		byte[] v1 = zip("a.txt", "v1");
		server.put("res.zip", v1, stamp(-3600000));
		// The connection drops 10 bytes before the end
		server.cut = 10;
		try {
			dl.download(server.base(), "res.zip");
			fail();
		} catch (IOException e) {
		}
		server.cut = 0;
		// After the broken attempt a full download must happen; had the partial file counted as
		// current, it would not equal v1.
		assertArrayEquals(v1, read(dl.download(server.base(), "res.zip")));
	}

}
