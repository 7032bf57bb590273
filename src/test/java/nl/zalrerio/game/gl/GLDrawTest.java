package nl.zalrerio.game.gl;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Drawing through GLManager and GLImage on a real GL context, read back.
 */
public class GLDrawTest extends ImageStoreTestBase {

	private GLManager glm;

	@Before
	public void startFrame() {
		glm = ctx.glm;
		glm.init(ctx.gl, 0);
		ctx.clear();
	}

	private static void assertRGB(int expected, int actual) {
		for (int shift = 0; shift < 24; shift += 8) {
			assertEquals(String.format("%06x ~ %06x", expected, actual & 0xFFFFFF),
					(expected >> shift) & 0xFF, (actual >> shift) & 0xFF, 2);
		}
	}

	@Test
	public void colourStackRestoresColours() {
		glm.setColorARGB(RED);
		glm.pushColor();
		glm.setColorRGBA(0x00FF00FF);
		glm.fillRect(0, 0, 1, 1);
		glm.pushColor();
		glm.mixColorARGB(0xFF808080);
		assertEquals(0xFF008000, glm.getColor());
		glm.fillRect(1, 0, 1, 1);
		glm.popColor();
		glm.popColor();
		glm.fillRect(2, 0, 1, 1);
		// Popping an empty stack draws white and keeps the stored colour
		glm.popColor();
		glm.fillRect(3, 0, 1, 1);
		assertEquals(RED, glm.getColor());

		assertEquals(GREEN, ctx.argb(0, 0));
		assertEquals(0xFF008000, ctx.argb(1, 0));
		assertEquals(RED, ctx.argb(2, 0));
		assertEquals(WHITE, ctx.argb(3, 0));
	}

	@Test
	public void blendModesMixOrAdd() {
		glm.setColor(0, 0, 1, 1);
		glm.fillRect(0, 0, 3, 1);
		glm.setColor(1, 0, 0, .5f);
		glm.fillRect(0, 0, 1, 1);
		glm.pushBlendMode(BlendMode.LIGHT);
		glm.fillRect(1, 0, 1, 1);
		glm.popBlendMode();
		glm.fillRect(2, 0, 1, 1);

		assertRGB(0x800080, ctx.argb(0, 0));
		assertRGB(0x8000FF, ctx.argb(1, 0));
		assertRGB(0x800080, ctx.argb(2, 0));
	}

	@Test
	public void fillsAndClearsTransformedRectangles() {
		glm.translate(10, 5);
		glm.scale(2, 2);
		glm.setColorARGB(WHITE);
		glm.fillRect(0, 0, 4, 3);
		glm.clearRect(1, 1, 1, 1, 0, 0, 1);
		ctx.gl.glLoadIdentity();

		// 8x6 pixels at 10,5, of which 2x2 at 12,7 are cleared to blue
		assertEquals(48, ctx.countLit(0, 0, 24, 16));
		assertEquals(WHITE, ctx.argb(10, 5));
		assertEquals(WHITE, ctx.argb(17, 10));
		assertEquals(WHITE, ctx.argb(11, 6));
		assertEquals(BLUE, ctx.argb(12, 7));
		assertEquals(BLUE, ctx.argb(13, 8));
	}

	@Test
	public void drawsImagesScaledAndTiled() throws Exception {
		png("t.png", 4, 1, RED, GREEN, BLUE, WHITE);
		load();
		GLImage img = store.getImage("t.png", true);
		GLImage mid = img.derive(store, "mid", 1, 0, 2, 1);
		frame();
		assertArrayEquals(new int[] {GREEN, BLUE}, drawRow(mid, 0, 0, 1));
		// Tiling places each edge at a part of the image's width from its left edge: 0..1 is all
		// of it, and U 0.25..0.75 with .5..1.5 becomes 0.5..1.0
		mid.setTiling(0, 1, 0, 1);
		assertArrayEquals(new int[] {GREEN, BLUE}, drawRow(mid, 0, 0, 1));
		mid.setTilingU(.5f, 1.5f);
		assertArrayEquals(new int[] {BLUE, WHITE}, drawRow(mid, 0, 0, 1));

		// Drawn at a size of its own
		ctx.clear();
		img.draw(glm, 0, 0, 8, 2);
		assertEquals(RED, ctx.argb(0, 1));
		assertEquals(WHITE, ctx.argb(7, 1));
		assertEquals(BLACK, ctx.argb(8, 1));
		assertEquals(BLACK, ctx.argb(0, 2));
	}

}
