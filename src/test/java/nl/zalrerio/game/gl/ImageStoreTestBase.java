package nl.zalrerio.game.gl;

import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.imageio.ImageIO;

import nl.zalrerio.game.ArchiveDownloader;
import nl.zalrerio.game.GLTestContext;
import nl.zalrerio.game.ResourceManager;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * An offscreen GL context and a ResourceManager over a temp folder whose res/img/ gets generated
 * images; frame() does what a game frame does before drawing.
 */
public abstract class ImageStoreTestBase {

	static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF, WHITE = 0xFFFFFFFF;
	static final int BLACK = 0xFF000000;

	static GLTestContext ctx;

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	ResourceManager rm;
	GLImageStore store;

	@BeforeClass
	public static void createContext() {
		ctx = new GLTestContext(64, 64);
	}

	@AfterClass
	public static void disposeContext() {
		ctx.dispose();
	}

	@Before
	public void resetGLInfo() {
		ctx.glm.getGLInfo().init(ctx.glm);
	}

	@After
	public void unload() {
		if (rm != null) {
			rm.cleanup(ctx.gl);
			rm.unloadResources();
		}
	}

	/** Opens the resources as a game does; img.xml files must be written before. */
	void load() throws IOException {
		rm = new ResourceManager(tmp.getRoot().toURI());
		rm.open("imageStoreTest", null, new ArchiveDownloader());
		rm.loadResources(ctx.glm.getGLInfo());
		store = rm.getImageStore();
	}

	void frame() {
		ctx.glm.init(ctx.gl, 0);
		rm.update(ctx.gl);
	}

	/** Runs frames until the image's texture is uploaded. */
	void waitActive(GLImage img) throws InterruptedException {
		for (int n = 0; n < 500 && img.getTexture().getState() != TextureState.ACTIVE; n++) {
			Thread.sleep(10);
			frame();
		}
		assertEquals(TextureState.ACTIVE, img.getTexture().getState());
	}

	/** Clears, draws the image at 8, 8 and returns the pixels at the given x offsets of a row. */
	int[] drawRow(GLImage img, int row, int... dx) {
		ctx.clear();
		img.draw(ctx.glm, 8, 8);
		int[] c = new int[dx.length];
		for (int n = 0; n < dx.length; n++) {
			c[n] = ctx.argb(8 + dx[n], 8 + row);
		}
		return c;
	}

	File file(String path) {
		File f = new File(tmp.getRoot(), "res/img/" + path);
		f.getParentFile().mkdirs();
		return f;
	}

	/** Writes a PNG, columns from left to right in the given colours, w/colours.length each. */
	void png(String path, int w, int h, int... columns) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, columns[x * columns.length / w]);
			}
		}
		ImageIO.write(img, "png", file(path));
	}

	void text(String path, String s) throws IOException {
		Files.write(file(path).toPath(), s.getBytes("UTF-8"));
	}

	static int[] fill(int n, int argb) {
		int[] a = new int[n];
		java.util.Arrays.fill(a, argb);
		return a;
	}

}
