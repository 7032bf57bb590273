/*
 * Fades in the character being revealed: alpha is to minus charIndex, e.g. to 5.3 and index 5
 * gives 0.3, index 6 is skipped, index 4 or lower draws fully.
 */
package nl.zalrerio.game.text;

import java.awt.geom.Rectangle2D;

public class FloatGlyphRenderer extends DefaultGlyphRenderer {
    
    public FloatGlyphRenderer() {
    }
    
    //Functions
    @Override
    public void drawGlyph(GlyphRenderBuffer grb, Glyph glyph, Rectangle2D.Float bounds,
            float from, float to, float charIndex)
    {
        float alpha = to-charIndex;
        if (alpha <= 0) {
            return;
        } else if (alpha >= 1) {
            super.drawGlyph(grb, glyph, bounds, from, to, charIndex);
        } else {
            int oldColor = grb.getColor();
            grb.mixColor(1, 1, 1, alpha);
            super.drawGlyph(grb, glyph, bounds, from, to, charIndex);
            // Restores the saved color so the mix does not carry over to later glyphs.
            grb.setColor(oldColor);
        }
    }
    
}
