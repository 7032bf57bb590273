package nl.zalrerio.game.text;

import static org.junit.Assert.*;

import java.awt.Font;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.stream.Stream;

import javax.media.opengl.GL;

import nl.zalrerio.game.GLTestContext;
import nl.zalrerio.game.ResourceManager;
import nl.zalrerio.game.gl.GLImageStore;
import nl.zalrerio.game.text.layout.ParagraphLayouter;
import nl.zalrerio.game.text.layout.TextLayout;

import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Text on a real offscreen GL context: layouts are drawn and the pixels read back. Text is drawn
 * at (X, Y); its baseline is the font size below the line's top.
 */
public class TextTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	static final int W = 400, H = 160, X = 10, Y = 10;
	static final TextStyle SANS = new TextStyle("sans serif", Font.PLAIN, 20f, 7);
	static GLTestContext ctx;
	static ResourceManager rm;
	static GLImageStore store;
	static boolean monoFont;

	@BeforeClass
	public static void setUp() throws IOException {
		// A font for font/, copied from the machine's fonts when it has the one used here.
		File res = tmp.newFolder("res");
		try (Stream<Path> fonts = Files.walk(Paths.get("/usr/share/fonts"))) {
			Path mono = fonts.filter(p -> p.endsWith("DejaVuSansMono.ttf")).findFirst().orElse(null);
			if (mono != null) {
				new File(res, "font").mkdirs();
				Files.copy(mono, new File(res, "font/Mono.ttf").toPath());
				monoFont = true;
			}
		} catch (IOException e) {
			// No system fonts folder
		}
		ctx = new GLTestContext(W, H);
		rm = new ResourceManager(tmp.getRoot().toURI());
		rm.open("texttest", null);
		rm.loadResources(ctx.glm.getGLInfo());
		store = rm.getImageStore();
	}

	@AfterClass
	public static void tearDown() {
		rm.unloadResources();
		ctx.dispose();
	}

	static TextLayout layout(StyledText text, float width, TextStyle style) {
		return ParagraphLayouter.layout(ctx.glm, store, text, width, style, 0);
	}

	static TextLayout layout(String text, float width) {
		return layout(new StyledText(text), width, SANS);
	}

	/** Clears, draws the glyphs from-to and returns the framebuffer. */
	static int[] draw(TextLayout tl, TextStyle style, float from, float to, GlyphRenderer gr) {
		ctx.clear();
		tl.draw(ctx.glm, store, style, from, to, X, Y, gr);
		return read();
	}

	static int[] draw(TextLayout tl, float from, float to, GlyphRenderer gr) {
		return draw(tl, SANS, from, to, gr);
	}

	/** The framebuffer as RGB, row 0 at the top. */
	static int[] read() {
		ctx.gl.glFinish();
		ByteBuffer b = ByteBuffer.allocateDirect(W * H * 4);
		ctx.gl.glReadPixels(0, 0, W, H, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, b);
		int[] px = new int[W * H];
		for (int y = 0; y < H; y++) {
			for (int x = 0; x < W; x++) {
				int i = ((H - 1 - y) * W + x) * 4;
				px[y * W + x] = ((b.get(i) & 0xFF) << 16) | ((b.get(i + 1) & 0xFF) << 8) | (b.get(i + 2) & 0xFF);
			}
		}
		return px;
	}

	/** The highest value of one channel (shift 16 red, 8 green, 0 blue) in [x0,x1) x [y0,y1). */
	static int max(int[] px, int shift, float x0, float y0, float x1, float y1) {
		int m = 0;
		for (int y = (int)Math.ceil(y0); y < y1; y++) {
			for (int x = (int)Math.ceil(x0); x < x1; x++) {
				m = Math.max(m, (px[y * W + x] >> shift) & 0xFF);
			}
		}
		return m;
	}

	static int brightest(int[] px, float x0, float y0, float x1, float y1) {
		return Math.max(max(px, 16, x0, y0, x1, y1), Math.max(max(px, 8, x0, y0, x1, y1), max(px, 0, x0, y0, x1, y1)));
	}

	/** The first column with a lit pixel in rows [y0,y1). */
	static int litColumn(int[] px, int y0, int y1) {
		for (int x = 0; x < W; x++) {
			if (brightest(px, x, y0, x + 1, y1) > 127) return x;
		}
		return -1;
	}

	static int lowestLitRow(int[] px, int x0, int x1) {
		for (int y = H - 1; y >= 0; y--) {
			if (brightest(px, x0, y, x1, y + 1) > 127) return y;
		}
		return -1;
	}

	static float advance(int codePoint) {
		java.awt.geom.Rectangle2D.Float vb = store.getTextRenderer(SANS).getChar(ctx.glm, codePoint).getVisualBounds();
		return vb.x + vb.width;
	}

	@Test
	public void drawsTextInBuiltInFontThroughParagraphRenderer() {
		ParagraphRenderer pr = new ParagraphRenderer(store, new ParagraphLayouter());
		pr.setDefaultStyle(SANS);
		pr.setBounds(new Rectangle(X, Y, 300, 100));
		TextLayout tl = pr.getLayout(ctx.glm, new StyledText("Hello"));
		assertEquals(1, tl.getNumLines());
		assertEquals(5, tl.getNumChars());

		ctx.clear();
		pr.drawLayout(ctx.glm, tl);
		int[] px = read();
		// White glyphs inside the layout's box, one of them in each advance, nothing outside it.
		assertEquals(0xFF, max(px, 8, X, Y, X + tl.getWidth(), Y + tl.getHeight()));
		float pen = X;
		for (char c : "Hello".toCharArray()) {
			assertTrue("glyph " + c, brightest(px, pen, Y, pen + advance(c), Y + tl.getHeight()) > 127);
			pen += advance(c);
		}
		assertEquals(pen, X + tl.getWidth(), 0.01f);
		assertEquals(0, brightest(px, X + tl.getWidth() + 2, 0, W, H));
		assertEquals(0, brightest(px, 0, Y + tl.getHeight() + 2, W, H));
	}

	@Test
	public void usesFontFromFontFolder() {
		Assume.assumeTrue("no DejaVuSansMono.ttf on this machine", monoFont);
		TextStyle mono = new TextStyle("mono", Font.PLAIN, 20f, 7);
		// Monospaced once loaded from font/Mono.ttf; the built-in sans serif is not.
		assertEquals(layout(new StyledText("iii"), 0, mono).getWidth(),
				layout(new StyledText("MMM"), 0, mono).getWidth(), 0.01f);
		assertTrue(layout("MMM", 0).getWidth() > layout("iii", 0).getWidth() + 10);
	}

	@Test
	public void wrapsWordsAndBreaksLines() {
		float w3 = layout("aaa", 0).getWidth();
		float space = layout("aaa aaa", 0).getWidth() - 2 * w3;
		assertTrue(space > 2);

		TextLayout tl = layout("aaa aaa aaa", 2 * w3 + space);
		assertEquals(2, tl.getNumLines());
		assertEquals("aaa aaa", tl.getLine(0).getText());
		assertEquals("aaa", tl.getLine(1).getText());
		// The space before a word counts: half a space too narrow pushes the word down.
		tl = layout("aaa aaa aaa", 2 * w3 + space / 2);
		assertEquals(3, tl.getNumLines());
		assertTrue(tl.getWidth() <= 2 * w3 + space / 2);

		// A word wider than a line is split over lines, and starts a line of its own.
		float wa = layout("a", 0).getWidth();
		tl = layout("a aaaaaaaaaa", 3.5f * wa);
		assertEquals(5, tl.getNumLines());
		assertEquals("a", tl.getLine(0).getText());
		assertEquals("aaa", tl.getLine(1).getText());
		assertEquals("a", tl.getLine(4).getText());
		assertEquals(11, tl.getNumChars());

		// Line breaks, an empty line among them; each line is drawn below the one before.
		tl = layout("aaa\n\naaa", 0);
		assertEquals(3, tl.getNumLines());
		float lh = tl.getLine(0).getHeight();
		assertEquals(lh, tl.getLine(1).getHeight(), 0.01f);
		assertEquals(3 * lh, tl.getHeight(), 0.01f);
		int[] px = draw(tl, 0, 6, new DefaultGlyphRenderer());
		assertTrue(brightest(px, X, Y, X + w3, Y + lh) > 127);
		assertEquals(0, brightest(px, X, Y + lh + 2, X + w3, Y + 2 * lh));
		assertTrue(brightest(px, X, Y + 2 * lh, X + w3, Y + 3 * lh) > 127);
	}

	@Test
	public void alignsByAnchor() {
		float w3 = layout("aaa", 0).getWidth();
		int[] left = new int[3];
		for (int i = 0; i < 3; i++) {
			TextStyle style = new TextStyle("sans serif", Font.PLAIN, 20f, 7 + i);
			int[] px = draw(layout(new StyledText("aaa"), 300, style), style, 0, 3, new DefaultGlyphRenderer());
			left[i] = litColumn(px, Y, Y + 30);
		}
		assertEquals((300 - w3) / 2, left[1] - left[0], 1.01f);
		assertEquals(300 - w3, left[2] - left[0], 1.01f);

		// A small word beside a big one sits at the top (7), middle (4) or bottom (1) of the line.
		int[] bottom = new int[3];
		for (int i = 0; i < 3; i++) {
			StyledText st = new StyledText("AAA aa");
			st.setStyle(0, 3, new TextStyle("sans serif", Font.PLAIN, 60f, 7));
			TextStyle small = new TextStyle("sans serif", Font.PLAIN, 12f, 7 - 3 * i);
			TextLayout tl = layout(st, 0, small);
			int end = X + (int)tl.getWidth();
			bottom[i] = lowestLitRow(draw(tl, small, 0, 5, new DefaultGlyphRenderer()), end - 10, end);
		}
		assertTrue(bottom[0] + 10 < bottom[1] && bottom[1] + 10 < bottom[2]);
	}

	@Test
	public void drawsUnderlinesAndStylesPerRange() {
		TextStyle red = new TextStyle("sans serif", Font.PLAIN, 20f, 7);
		red.setColor(0xFFFF0000);
		red.setUnderlined(true);
		TextStyle green = new TextStyle("sans serif", Font.PLAIN, 20f, 7);
		green.setColor(0xFF00FF00);
		// aa, cc and dd red and underlined, bb plain, the word xy half green.
		StyledText st = new StyledText("aa bb cc dd xy");
		st.setStyle(0, 2, red);
		st.setStyle(6, 11, red);
		st.setStyle(12, 13, green);
		TextLayout tl = layout(st, 0, SANS);
		int[] px = draw(tl, 0, 99, new DefaultGlyphRenderer());

		float a = advance('a'), s = advance(' '), w2 = 2 * a;
		float ul = Y + 20 + 4;
		// Underline under aa, in the GLManager's colour; none under bb; joined across the space between cc and dd.
		assertEquals(0xFFFFFF, px[(int)ul * W + (int)(X + a)] & 0xFFFFFF);
		float bb = X + w2 + s;
		assertEquals(0, brightest(px, bb, ul, bb + 2 * advance('b'), ul + 2));
		float gap = bb + 2 * advance('b') + s + 2 * advance('c');
		assertEquals(0xFFFFFF, px[(int)ul * W + (int)(gap + s / 2)] & 0xFFFFFF);
		// Glyph colours: red aa, white bb, green x and white y of one word.
		assertTrue(max(px, 16, X, Y, X + w2, ul) > 200 && max(px, 8, X, Y, X + w2, ul) == 0);
		assertEquals(0xFF, max(px, 8, bb, Y, bb + 2 * advance('b'), ul));
		float xy = gap + s + 2 * advance('d') + s;
		float xe = xy + advance('x') - 1;
		assertTrue(max(px, 8, xy + 1, Y, xe, ul) > 200 && max(px, 16, xy + 1, Y, xe, ul) == 0);
		assertTrue(max(px, 16, xy + advance('x') + 1, Y, xy + advance('x') + advance('y'), ul + 6) > 200);
	}

	@Test
	public void drawsPartOfTextWithDefaultAndFloatGlyphRenderers() {
		TextLayout tl = layout("abc def\nab", 0);
		int[] full = draw(tl, 0, 99, new DefaultGlyphRenderer());
		// Inner boxes of the glyphs a b c d e f on the first line.
		float[] pen = new float[7];
		String s = "abcdef";
		pen[0] = X;
		for (int i = 0; i < 6; i++) {
			pen[i + 1] = pen[i] + advance(s.charAt(i)) + (i == 2 ? advance(' ') : 0);
		}
		float lh = tl.getLine(0).getHeight();
		for (int i = 0; i < 6; i++) {
			assertEquals(0xFF, brightest(full, pen[i] + 1, Y, pen[i] + advance(s.charAt(i)) - 1, Y + lh));
		}

		int[] part = draw(tl, 0, 2, new DefaultGlyphRenderer());
		assertEquals(0xFF, brightest(part, pen[1] + 1, Y, pen[2] - 1, Y + lh));
		assertEquals(0, brightest(part, pen[2] + 1, 0, W, H));

		// From the middle: e and f where the full text has them, the second line from its start.
		part = draw(tl, 4, 7, new DefaultGlyphRenderer());
		assertEquals(0, brightest(part, 0, 0, pen[4] - 1, Y + lh));
		for (int y = Y; y < Y + lh; y++) {
			for (int x = (int)pen[4]; x < pen[6]; x++) {
				assertEquals(full[y * W + x], part[y * W + x]);
			}
		}
		assertTrue(brightest(part, X, Y + lh, X + advance('a'), Y + 2 * lh) > 127);
		assertEquals(0, brightest(part, X + advance('a') + 1, Y + lh, W, H));

		// Fading: c at a quarter, d not at all.
		part = draw(tl, 0, 2.25f, new FloatGlyphRenderer());
		assertEquals(0xFF, brightest(part, pen[1] + 1, Y, pen[2] - 1, Y + lh));
		int c = brightest(full, pen[2] + 1, Y, pen[3] - 1, Y + lh);
		assertEquals(c * 64 / 255f, brightest(part, pen[2] + 1, Y, pen[3] - 1, Y + lh), 3);
		assertEquals(0, brightest(part, pen[3] + 1, 0, W, H));
	}

}
