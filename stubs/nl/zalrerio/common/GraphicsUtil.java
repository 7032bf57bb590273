// Stand-in for the maker's utility library class nl.zalrerio.common.GraphicsUtil (not served by any
// registry).
package nl.zalrerio.common;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.image.BufferedImage;

public class GraphicsUtil {

	/** The largest size of aspect ratio w:h that fits in maxW x maxH. */
	public static Dimension getProportionalScale(int w, int h, int maxW, int maxH) {
		if (w * (long)maxH > h * (long)maxW) {
			return new Dimension(maxW, Math.round(h * (float)maxW / w));
		}
		return new Dimension(Math.round(w * (float)maxH / h), maxH);
	}

	/**
	 * The image scaled to fit in maxW x maxH, keeping its aspect ratio.
	 * @param imageType The {@link BufferedImage} type of the result.
	 * @param hints The {@link Image} scaling hints, e.g. {@link Image#SCALE_AREA_AVERAGING}.
	 */
	public static BufferedImage getScaledImageProp(BufferedImage img, int maxW, int maxH,
			int imageType, int hints)
	{
		Dimension d = getProportionalScale(img.getWidth(), img.getHeight(), maxW, maxH);
		BufferedImage result = new BufferedImage(d.width, d.height, imageType);
		Graphics2D g = result.createGraphics();
		g.drawImage(img.getScaledInstance(d.width, d.height, hints), 0, 0, null);
		g.dispose();
		return result;
	}

	/** The colour with its alpha replaced (0..255). */
	public static Color setAlpha(Color c, int alpha) {
		return new Color(c.getRed(), c.getGreen(), c.getBlue(), alpha);
	}

}
