package nl.zalrerio.game;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import javax.jnlp.DownloadService;
import javax.jnlp.PersistenceService;

import nl.zalrerio.common.jnlp.JnlpUtil;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * ResourceManager and ArchiveDownloader under the JNLP client stand-in (stubs/standin/jnlp).
 */
public class JnlpBranchesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * ServiceManager takes one stub per JVM and keeps what it looked up, so the branches run in a
	 * JVM of their own, started through the stand-in's launcher.
	 */
	@Test
	public void branchesRunUnderTheJnlpClientStandIn() throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"),
				"standin.jnlp.LocalServiceManagerStub", tmp.getRoot().getPath(),
				"org.junit.runner.JUnitCore", UnderClient.class.getName())
				.redirectErrorStream(true).start();
		String out = ArchiveDownloaderTest.read(p.getInputStream());
		assertEquals(out, 0, p.waitFor());
		assertTrue(out, out.contains("OK (3 tests)"));
	}

	public static class UnderClient {

		@Rule
		public TemporaryFolder tmp = new TemporaryFolder();

		private final ArchiveDownloaderTest.Server server = ArchiveDownloaderTest.Server.start();
		private final String home = System.getProperty("user.home");

		@After
		public void stop() {
			server.http.stop(0);
			System.setProperty("user.home", home);
		}

		private static void write(ResourceManager rm, String path, String text) throws Exception {
			OutputStream out = rm.getOutputStream(path);
			out.write(text.getBytes("UTF-8"));
			out.close();
		}

		@Test
		public void resourcesAreReadWrittenAndDeletedInPersistence() throws Exception {
			File root = tmp.getRoot();
			new File(root, "res").mkdirs();
			FileOutputStream local = new FileOutputStream(new File(root, "res/x.txt"));
			local.write("local".getBytes("UTF-8"));
			local.close();
			ResourceManager rm = new ResourceManager(root.toURI());
			rm.open("jnlpTest", null);

			write(rm, "save.txt", "saved");
			assertFalse(new File(root, "save.txt").exists());
			assertTrue(rm.getFileExists("save.txt"));
			assertEquals(5, rm.getFileSize("save.txt"));
			assertEquals("saved", ArchiveDownloaderTest.read(rm.getInputStream("save.txt")));

			// Persistence comes before the folders
			assertEquals("local", ArchiveDownloaderTest.read(rm.getInputStream("x.txt")));
			write(rm, "x.txt", "stored");
			assertEquals("stored", ArchiveDownloaderTest.read(rm.getInputStream("x.txt")));
			assertTrue(rm.delete("x.txt"));
			assertEquals("local", ArchiveDownloaderTest.read(rm.getInputStream("x.txt")));
			assertFalse(rm.delete("x.txt"));

			// Only paths below the codebase
			assertFalse(rm.delete("../save.txt"));
			try {
				rm.getOutputStream("a/../../escape.txt");
				fail("wrote outside the codebase");
			} catch (FileNotFoundException e) {
				// Expected
			}
		}

		@Test
		public void archivesAreDownloadedIntoPersistenceWithTheirStamp() throws Exception {
			long t1 = ArchiveDownloaderTest.stamp(-3600000), t2 = ArchiveDownloaderTest.stamp(3600000);
			byte[] v1 = ArchiveDownloaderTest.zip("a.txt", "v1"), v2 = ArchiveDownloaderTest.zip("a.txt", "v2");
			server.put("res.zip", v1, t1);
			System.setProperty("user.home", tmp.getRoot().getPath());
			URL base = server.base();
			ArchiveDownloaderTest.RecordingDownloader dl = new ArchiveDownloaderTest.RecordingDownloader();
			ResourceManager rm = new ResourceManager(base.toURI(), "res.zip");
			rm.open("jnlpDownloadTest", null, dl);
			assertEquals("v1", ArchiveDownloaderTest.read(rm.getInputStream("a.txt")));
			assertFalse(new File(tmp.getRoot(), ".jnlpDownloadTest/res.zip").exists());
			assertTrue(dl.dialogGone());
			PersistenceService ps = JnlpUtil.getPersistenceService();
			assertEquals(t1, readStamp(ps, base));

			// Kept while the server's stamp is not newer
			server.put("res.zip", v2, t1);
			assertArrayEquals(v1, ArchiveDownloaderTest.read(dl.download(base, "res.zip")));
			server.put("res.zip", v2, t2);
			assertArrayEquals(v2, ArchiveDownloaderTest.read(dl.download(base, "res.zip")));
			assertEquals(t2, readStamp(ps, base));
		}

		private static long readStamp(PersistenceService ps, URL base) throws Exception {
			DataInputStream in = new DataInputStream(JnlpUtil.createPersistenceInputStream(ps, base, "res.zip.info"));
			long stamp = in.readLong();
			in.close();
			return stamp;
		}

		@Test
		public void preloadingGoesThroughTheDownloadService() throws Exception {
			server.put("lib.jar", ArchiveDownloaderTest.zip("a.class", "code"), ArchiveDownloaderTest.stamp(0));
			URL base = server.base(), url = new URL(base + "lib.jar");
			DownloadService ds = JnlpUtil.getDownloadService();
			assertFalse(ds.isResourceCached(url, null));

			ArchiveDownloaderTest.RecordingDownloader dl = new ArchiveDownloaderTest.RecordingDownloader();
			dl.preloadJAR(base, "lib.jar");
			assertTrue(ds.isResourceCached(url, null));
			assertTrue(dl.dialogGone());
			assertEquals(100, dl.value);
			// Cached: not fetched again
			int requests = server.requests.get();
			dl.preloadJAR(base, "lib.jar");
			assertEquals(requests, server.requests.get());
		}

	}

}
