package nl.zalrerio.game.text;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.font.FontRenderContext;
import java.awt.font.GlyphVector;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.nio.IntBuffer;

import nl.zalrerio.game.gl.GLImage;
import nl.zalrerio.game.gl.GLImageStore;

/**
 * Renders single characters with an AWT font into a scratch image and puts their pixels into an
 * image store. A glyph larger than the scratch image (textureSize square) is cut off.
 */
public class GlyphProducer {

	private final int textureSize;
	private final BufferedImage scratch;
	private final FontRenderContext frc;

	public GlyphProducer(int textureSize) {
		this.textureSize = textureSize;
		scratch = new BufferedImage(textureSize, textureSize, BufferedImage.TYPE_INT_ARGB);
		// Antialiased, with whole-pixel advances.
		frc = new FontRenderContext(null, true, false);
	}

	//Functions
	/**
	 * Renders the character in white. The visual bounds are relative to the pen position on the
	 * baseline: x and y are the image's offset, and x + width is the pen advance. A character
	 * without pixels, such as a space, gets no image.
	 */
	Glyph produce(GLImageStore imageStore, Font font, int codePoint) {
		String str = new String(Character.toChars(codePoint));
		GlyphVector gv = font.createGlyphVector(frc, str);
		float advance = (float)gv.getLogicalBounds().getWidth();
		float lineHeight = font.getLineMetrics(str, frc).getHeight();

		Rectangle pb = gv.getPixelBounds(frc, 0, 0);
		if (pb.isEmpty()) {
			return new Glyph(font, codePoint, null, new Rectangle2D.Float(0, 0, advance, 0), lineHeight);
		}

		// One pixel of margin on each side keeps the antialiased edges.
		int w = Math.min(textureSize, pb.width + 2);
		int h = Math.min(textureSize, pb.height + 2);
		Graphics2D g = scratch.createGraphics();
		g.setComposite(AlphaComposite.Src);
		// Transparent white, so filtering at the edges draws no dark fringe.
		g.setColor(new Color(0x00FFFFFF, true));
		g.fillRect(0, 0, w, h);
		g.setComposite(AlphaComposite.SrcOver);
		g.setColor(Color.WHITE);
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_OFF);
		g.drawGlyphVector(gv, 1 - pb.x, 1 - pb.y);
		g.dispose();

		int[] argb = scratch.getRGB(0, 0, w, h, null, 0, w);
		GLImage image = imageStore.addGeneratedImage(IntBuffer.wrap(argb), w, h, false, false);
		float left = pb.x - 1;
		return new Glyph(font, codePoint, image,
				new Rectangle2D.Float(left, pb.y - 1, advance - left, h), lineHeight);
	}

}
