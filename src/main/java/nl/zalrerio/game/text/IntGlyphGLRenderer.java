/*
 * Draws a glyph either fully or not at all, depending on whether its index lies within the range.
 */
package nl.zalrerio.game.text;

import java.awt.geom.Rectangle2D;

import nl.zalrerio.game.gl.GLManager;

public class IntGlyphGLRenderer extends DefaultGLGlyphRenderer {

    @Override
    public void drawGlyph(GLManager glm, Glyph glyph, Rectangle2D.Float bounds,
            float[] texCoords, float from, float to, float charIndex)
    {
        // Both ends are inclusive: with from 2 and to 5, indices 2 through 5 are drawn.
        if (charIndex >= from && charIndex <= to) {
            super.drawGlyph(glm, glyph, bounds, texCoords, from, to, charIndex);
        }
    }
    
}
