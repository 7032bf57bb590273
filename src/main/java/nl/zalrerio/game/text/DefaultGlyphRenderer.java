/*
 * Buffers each glyph at its given bounds, ignoring from, to and the character index.
 */
package nl.zalrerio.game.text;

import java.awt.geom.Rectangle2D;

public class DefaultGlyphRenderer implements GlyphRenderer {
    
    public DefaultGlyphRenderer() {
    }
    
    //Functions
    public void drawGlyph(GlyphRenderBuffer grb, Glyph glyph, Rectangle2D.Float bounds,
            float from, float to, float charIndex)
    {
        grb.bufferGlyph(glyph, bounds.x, bounds.y, bounds.width, bounds.height);
    }
    
}
