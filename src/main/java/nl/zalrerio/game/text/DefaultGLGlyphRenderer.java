/*
 * Draws each glyph as one textured rectangle over its bounds; subclasses choose which glyphs reach
 * this call.
 */
package nl.zalrerio.game.text;

import java.awt.geom.Rectangle2D;

import nl.zalrerio.game.gl.GLManager;

public class DefaultGLGlyphRenderer implements GlyphRenderer {

    @Override
    public void drawGlyph(GLManager glm, Glyph glyph,
            Rectangle2D.Float bounds, float[] uv,
            float from, float to, float charIndex)
    {
        // The glyph and range arguments are not used here.
        glm.fillRect(bounds.x, bounds.y, bounds.width, bounds.height, uv);
    }
    
}
