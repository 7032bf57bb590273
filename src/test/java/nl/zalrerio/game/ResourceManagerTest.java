package nl.zalrerio.game;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceManagerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private static byte[] utf8(String s) throws IOException {
		return s.getBytes("UTF-8");
	}

	private static void writeFile(File f, String text) throws IOException {
		f.getParentFile().mkdirs();
		OutputStream out = new FileOutputStream(f);
		out.write(utf8(text));
		out.close();
	}

	private static String read(ResourceManager rm, String path) throws IOException {
		return new String(ZipArchiveTest.readAll(rm.getInputStream(path)), "UTF-8");
	}

	/** A read folder with res/ and two archives, opened as a game opens it. */
	private ResourceManager openGameFolder() throws IOException {
		File root = tmp.getRoot();
		writeFile(new File(root, "res/img/a.txt"), "res-a");
		ZipArchiveTest.makeZip(new File(root, "first.zip"), null,
				"img/a.txt", utf8("first-a"), "img/b.txt", utf8("first-b"), "stored:snd/c.txt", utf8("first-c"));
		ZipArchiveTest.makeZip(new File(root, "second.zip"), null,
				"img/b.txt", utf8("second-b"), "img/d/e.txt", utf8("second-e"));
		ResourceManager rm = new ResourceManager(root.toURI(), "first.zip", "missing.zip", "second.zip");
		rm.open("resourceManagerTest", null, new ArchiveDownloader());
		return rm;
	}

	@Test
	public void looksUpWritesAndDeletesInOrder() throws IOException {
		ResourceManager rm = openGameFolder();
		assertTrue(rm.isOpened());
		// A writable read folder is also the write folder
		assertEquals(tmp.getRoot().getCanonicalFile(), rm.getWriteFolder().getCanonicalFile());

		// res/ before the archives, the first archive before the second
		assertEquals("res-a", read(rm, "img/a.txt"));
		assertEquals("first-b", read(rm, "img/b.txt"));
		assertEquals("second-e", read(rm, "img/d/e.txt"));
		assertEquals("first-c", read(rm, "snd/c.txt"));
		assertEquals(5, rm.getFileSize("img/a.txt"));
		assertEquals(8, rm.getFileSize("img/d/e.txt"));
		assertTrue(rm.getFileExists("img/b.txt"));
		assertFalse(rm.getFileExists("img/x.txt"));
		assertEquals(new TreeSet<String>(Arrays.asList("img/a.txt", "img/b.txt", "img/d/e.txt")),
				rm.getFolderContents("//img"));

		// A written file goes to the write folder and shadows res/ and the archives
		OutputStream out = rm.getOutputStream("img/new/saved.txt");
		out.write(utf8("saved"));
		out.close();
		out = rm.getOutputStream("img/b.txt");
		out.write(utf8("written-b"));
		out.close();
		assertEquals("saved", read(rm, "img/new/saved.txt"));
		assertEquals("written-b", read(rm, "img/b.txt"));
		assertEquals(9, rm.getFileSize("img/b.txt"));
		assertEquals(new TreeSet<String>(Arrays.asList("img/a.txt", "img/b.txt", "img/d/e.txt",
				"img/new/saved.txt")), rm.getFolderContents("img/"));

		assertTrue(rm.delete("img/b.txt"));
		assertEquals("first-b", read(rm, "img/b.txt"));
		assertTrue(rm.delete("img/new"));
		assertFalse(rm.getFileExists("img/new/saved.txt"));
	}

	@Test
	public void refusesMissingAndUnportablePaths() throws IOException {
		ResourceManager rm = openGameFolder();
		try {
			rm.getInputStream("img/x.txt");
			fail();
		} catch (FileNotFoundException expected) {
		}
		try {
			rm.getFileSize("img/x.txt");
			fail();
		} catch (FileNotFoundException expected) {
		}
		// Found on this file system, but not under the name given
		try {
			rm.getInputStream("img/../img/a.txt");
			fail();
		} catch (FileNotFoundException expected) {
		}
		// Writes may not leave the working directory
		try {
			rm.getOutputStream("../outside.txt");
			fail();
		} catch (FileNotFoundException expected) {
		}
		assertFalse(rm.delete("../outside.txt"));
	}

}
