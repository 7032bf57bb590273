package nl.zalrerio.game.text;

import java.awt.geom.Rectangle2D;

import nl.zalrerio.game.gl.GLManager;

/**
 * Draws glyphs up to 'to', making a glyph partially transparent if
 * 'charIndex' lies less than one character before 'to'.
 */
public class FloatGlyphGLRenderer extends DefaultGLGlyphRenderer {

    @Override
    public void drawGlyph(GLManager glm, Glyph glyph, Rectangle2D.Float bounds,
            float[] texCoords, float from, float to, float charIndex)
    {
        // For example, to=5.25 and charIndex=5 give alpha 0.25; charIndex=6 gives -0.75, so it is
        // skipped.
        float alpha = to - charIndex;
        if (alpha <= 0f) {
            return;
        }

        if (alpha >= 1f) {
            super.drawGlyph(glm, glyph, bounds, texCoords, from, to, charIndex);
        } else {
            // Restores the color afterwards so the fade doesn't carry over to later glyphs.
            glm.pushColor();
            glm.mixColor(1, 1, 1, alpha);
            super.drawGlyph(glm, glyph, bounds, texCoords, from, to, charIndex);
            glm.popColor();
        }
    }
    
}
