package nl.zalrerio.game.gl;

import java.awt.Dimension;
import java.awt.Rectangle;
import java.nio.IntBuffer;

/**
 * Texture sizes, UV ranges and ARGB pixel copies. Pixel data is a row-major int per pixel; the
 * IntBuffer forms index absolutely, so buffer positions stay unchanged.
 */
public class GLTexUtil {

	// === Functions ===========================================================

	/**
	 * Fills uv with {u1, u2, v1, v2}, the range of r within a tw x th texture.
	 */
	public static void getUV(float[] uv, int tw, int th, Rectangle r) {
		uv[0] = r.x / (float)tw;
		uv[1] = (r.x + r.width) / (float)tw;
		uv[2] = r.y / (float)th;
		uv[3] = (r.y + r.height) / (float)th;
	}

	/**
	 * The texture size for a w x h image: the image size when non power of two textures are
	 * supported, else the next powers of two, e.g. 100x33 gives 128x64.
	 */
	public static Dimension getTextureSize(boolean npotSupported, int w, int h) {
		if (npotSupported) {
			return new Dimension(w, h);
		}
		return new Dimension(nextPowerOfTwo(w), nextPowerOfTwo(h));
	}

	private static int nextPowerOfTwo(int v) {
		int p = 1;
		while (p < v) {
			p <<= 1;
		}
		return p;
	}

	/**
	 * Copies the w x h pixels packed at src[srcOff] into the image dst (row length dstScan, starting
	 * at dstOff) at x, y.
	 */
	public static void copyDataIntoImage(int[] src, int srcOff, int[] dst, int dstOff, int dstScan,
			int x, int y, int w, int h)
	{
		for (int row = 0; row < h; row++) {
			System.arraycopy(src, srcOff + row * w, dst, dstOff + (y + row) * dstScan + x, w);
		}
	}
	public static void copyDataIntoImage(int[] src, int srcOff, IntBuffer dst, int dstOff, int dstScan,
			int x, int y, int w, int h)
	{
		IntBuffer d = dst.duplicate();
		for (int row = 0; row < h; row++) {
			d.position(dstOff + (y + row) * dstScan + x);
			d.put(src, srcOff + row * w, w);
		}
	}
	public static void copyDataIntoImage(IntBuffer src, int srcOff, IntBuffer dst, int dstOff, int dstScan,
			int x, int y, int w, int h)
	{
		copyRect(src, srcOff, w, dst, dstOff + y * dstScan + x, dstScan, w, h);
	}

	/**
	 * Copies the area x, y, w, h of the image src (row length srcScan, starting at srcOff) into dst
	 * at dstOff, with row length dstScan.
	 */
	public static void copyImageIntoData(IntBuffer src, int srcOff, int srcScan, IntBuffer dst,
			int dstOff, int dstScan, int x, int y, int w, int h)
	{
		copyRect(src, srcOff + y * srcScan + x, srcScan, dst, dstOff, dstScan, w, h);
	}

	private static void copyRect(IntBuffer src, int srcOff, int srcScan, IntBuffer dst, int dstOff,
			int dstScan, int w, int h)
	{
		IntBuffer s = src.duplicate();
		IntBuffer d = dst.duplicate();
		s.clear();
		for (int row = 0; row < h; row++) {
			int p = srcOff + row * srcScan;
			s.limit(p + w);
			s.position(p);
			d.position(dstOff + row * dstScan);
			d.put(s);
		}
	}

	/**
	 * Scales the srcW x srcH image src to dstW x dstH into dst, taking the nearest pixel.
	 */
	public static void resizeNearest(int[] dst, int[] src, int srcW, int srcH, int dstW, int dstH) {
		for (int y = 0; y < dstH; y++) {
			int srcRow = (int)((long)y * srcH / dstH) * srcW;
			for (int x = 0; x < dstW; x++) {
				dst[y * dstW + x] = src[srcRow + (int)((long)x * srcW / dstW)];
			}
		}
	}
	public static void resizeNearest(IntBuffer dst, IntBuffer src, int srcW, int srcH, int dstW, int dstH) {
		for (int y = 0; y < dstH; y++) {
			int srcRow = (int)((long)y * srcH / dstH) * srcW;
			for (int x = 0; x < dstW; x++) {
				dst.put(y * dstW + x, src.get(srcRow + (int)((long)x * srcW / dstW)));
			}
		}
	}

	/**
	 * Gives each fully transparent pixel the colour (not the alpha) of a neighbour that is not
	 * fully transparent, so linear filtering blends no light fringe into image edges.
	 */
	public static void fixWhiteHalos(IntBuffer argb, int w, int h) {
		// Only transparent pixels change and only visible ones are read, so one pass in place
		// gives the same result in any order.
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				if ((argb.get(i) >>> 24) != 0) continue;

				int n = 0;
				if (x > 0 && (argb.get(i - 1) >>> 24) != 0) {
					n = argb.get(i - 1);
				} else if (x < w - 1 && (argb.get(i + 1) >>> 24) != 0) {
					n = argb.get(i + 1);
				} else if (y > 0 && (argb.get(i - w) >>> 24) != 0) {
					n = argb.get(i - w);
				} else if (y < h - 1 && (argb.get(i + w) >>> 24) != 0) {
					n = argb.get(i + w);
				} else {
					continue;
				}
				argb.put(i, n & 0xFFFFFF);
			}
		}
	}

	/**
	 * Swaps red and blue of the pixels between position and limit.
	 */
	public static void ARGB2ABGR(IntBuffer buf) {
		for (int i = buf.position(); i < buf.limit(); i++) {
			int c = buf.get(i);
			buf.put(i, (c & 0xFF00FF00) | ((c >> 16) & 0xFF) | ((c & 0xFF) << 16));
		}
	}

	/**
	 * Swaps red and blue back, the inverse of {@link #ARGB2ABGR(IntBuffer)}.
	 */
	public static void ABGR2ARGB(IntBuffer buf) {
		ARGB2ABGR(buf);
	}

}
