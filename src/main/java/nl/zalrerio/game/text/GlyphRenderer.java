package nl.zalrerio.game.text;

import java.awt.geom.Rectangle2D;

/**
 * Decides how a glyph is drawn. from and to are the range being drawn and charIndex is the
 * glyph's index, in the same units.
 */
public interface GlyphRenderer {

	public void drawGlyph(GlyphRenderBuffer grb, Glyph glyph, Rectangle2D.Float bounds,
			float from, float to, float charIndex);

}
