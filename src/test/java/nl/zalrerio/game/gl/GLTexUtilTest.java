/*
 * These tests pin down the static pixel helpers of GLTexUtil: texture sizing and UV mapping,
 * copying a block between a flat data array and a wider image row by row, nearest-neighbour
 * resizing, swapping the red and blue bytes, and the pass that colours fully transparent pixels
 * from their neighbours.
 */
package nl.zalrerio.game.gl;

import static nl.zalrerio.game.gl.GLTexUtil.*;
import static org.junit.Assert.*;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.nio.IntBuffer;

import org.junit.Test;

/**
 * The pixel rules that texture loading and packing rest on.
 */
public class GLTexUtilTest {

	@Test
	public void sizesTexturesAndTheirUVs() {
		assertEquals(new Dimension(1, 1), getTextureSize(false, 1, 1));
		// Each side is rounded up to a power of two: 100 becomes 128 and 33 becomes 64.
		assertEquals(new Dimension(128, 64), getTextureSize(false, 100, 33));
		// A side that is already a power of two is kept (64), and one just past it doubles (129
		// becomes 256).
		assertEquals(new Dimension(64, 256), getTextureSize(false, 64, 129));
		// With the first argument true, the size is returned exactly as given.
		assertEquals(new Dimension(100, 33), getTextureSize(true, 100, 33));

		float[] uv = new float[4];
		getUV(uv, 64, 32, new Rectangle(16, 8, 32, 8));
		// The UVs come out as u0, u1, v0, v1: 16/64, 48/64, 8/32 and 16/32.
		assertArrayEquals(new float[] {.25f, .75f, .25f, .5f}, uv, 0f);
	}

	@Test
	public void copiesResizesAndSwapsPixels() {
		// 2x2 data into a 4x3 image at 1,1, and back out of it
		int[] data = {1, 2, 3, 4};
		int[] image = new int[12];
		copyDataIntoImage(data, 0, image, 0, 4, 1, 1, 2, 2);
		// With a row stride of 4, the block at 1,1 fills indices 5 and 6 in row one and 9 and 10
		// in row two.
		assertArrayEquals(new int[] {0, 0, 0, 0, 0, 1, 2, 0, 0, 3, 4, 0}, image);
		IntBuffer buf = IntBuffer.allocate(12);
		copyDataIntoImage(data, 0, buf, 0, 4, 1, 1, 2, 2);
		assertArrayEquals(image, buf.array());
		IntBuffer out = IntBuffer.allocate(5);
		// The data goes in at offset 1 with a stride of 2, so out[0] keeps its zero.
		copyImageIntoData(IntBuffer.wrap(image), 0, 4, out, 1, 2, 1, 1, 2, 2);
		assertArrayEquals(new int[] {0, 1, 2, 3, 4}, out.array());
		IntBuffer image2 = IntBuffer.allocate(12);
		copyDataIntoImage(IntBuffer.wrap(data), 0, image2, 0, 4, 1, 1, 2, 2);
		assertArrayEquals(image, image2.array());
		// Copying through buffers leaves the target's position where it was.
		assertEquals(0, image2.position());

		// Nearest neighbour, down and up
		int[] small = new int[2];
		resizeNearest(small, new int[] {1, 2, 3, 4}, 4, 1, 2, 1);
		// Halving a 4x1 row keeps source columns 0 and 2.
		assertArrayEquals(new int[] {1, 3}, small);
		IntBuffer big = IntBuffer.allocate(4);
		resizeNearest(big, IntBuffer.wrap(new int[] {5, 6}), 1, 2, 2, 2);
		// Each source row is repeated across the doubled width.
		assertArrayEquals(new int[] {5, 5, 6, 6}, big.array());

		// Red and blue swap only between position and limit, and swap back
		int[] px = {0x11223344, 0x80FF0001, 0x55667788, 0x01020304};
		IntBuffer b = IntBuffer.wrap(px);
		b.position(1);
		b.limit(3);
		ARGB2ABGR(b);
		// In 0x80FF0001, the red byte FF and the blue byte 01 trade places while alpha and green
		// stay put; indices 0 and 3 lie outside position and limit and are untouched.
		assertArrayEquals(new int[] {0x11223344, 0x800100FF, 0x55887766, 0x01020304}, px);
		assertEquals(1, b.position());
		ABGR2ARGB(b);
		assertArrayEquals(new int[] {0x11223344, 0x80FF0001, 0x55667788, 0x01020304}, px);
	}

	@Test
	public void fixWhiteHalosColoursOnlyTransparentEdges() {
		int clear = 0x00FFFFFF;
		int[] px = {
			clear, 0xFFFF0000, clear, clear,
			0x800000FF, clear, clear, clear,
		};
		fixWhiteHalos(IntBuffer.wrap(px), 4, 2);
		// Clear pixels beside red or blue take that colour but keep alpha 0, while the
		// half-transparent blue pixel keeps its own value. The last column and index 6 have no
		// coloured neighbour and stay white.
		assertArrayEquals(new int[] {
			0x00FF0000, 0xFFFF0000, 0x00FF0000, clear,
			0x800000FF, 0x000000FF, clear, clear,
		}, px);
	}

}
