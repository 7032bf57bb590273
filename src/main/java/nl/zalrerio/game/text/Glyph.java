/*
 * Holds one rendered character of a font: its GLImage, visual bounds, line height and the texture
 * coordinates of the image within its texture. The uv array is computed once in the
 * package-private constructor and stays all zero when there is no image. Two glyphs are equal when
 * they share the font and character, which keeps equals consistent with a hash made from the
 * character alone. dispose releases the image only on its first call.
 */
package nl.zalrerio.game.text;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import nl.zalrerio.game.gl.GLImage;
import nl.zalrerio.game.gl.GLTexUtil;
import nl.zalrerio.game.gl.GLTexture;

public class Glyph {
    
    private final Font font;
    private final int character;
    private final GLImage image;
    private final Rectangle2D.Float visualBounds;
    private final float lineHeight;
    private final float[] uv;
    private boolean disposed;
    
    Glyph(Font font, int character, GLImage image, Rectangle2D.Float visualBounds,
          float lineHeight)
    {
        this.font = font;
        this.character = character;
        this.image = image;
        this.visualBounds = visualBounds;
        this.lineHeight = lineHeight;
        this.uv = new float[4];
        
        if (image != null) {
            GLTexture t = image.getTexture();
            Rectangle rect = new Rectangle(image.getTexRect().getRect());
            GLTexUtil.getUV(uv, t.getTexWidth(), t.getTexHeight(), rect);
        }
    }
    
    public void dispose() {
        if (!isDisposed()) {
            // Set before disposing the image, so a repeated call does nothing.
            disposed = true;
            
            if (image != null) {
                image.dispose();
            }
        }
    }
    
    //Functions
    @Override
    public boolean equals(Object object) {
        if (object instanceof Glyph) {
            return equals((Glyph)object);
        }
        return false;
    }

    public boolean equals(Glyph other) {
        if ((font == other.getFont() || font.equals(other.getFont())) &&
            character == other.getCharacter())
        {
            return true;
        }
        return false;
    }
    
    @Override
    public int hashCode() {
        // Equal glyphs share the character, so they share the hash; glyphs of different fonts for
        // one character collide.
        return character;
    }

    //Getters
    public final boolean isDisposed() {
        return disposed;
    }
    
    public Font getFont() {
        return font;
    }
    
    public int getCharacter() {
        return character;
    }
    
    public GLImage getImage() {
        return image;
    }
    
    public float getLineHeight() {
        return lineHeight;
    }

    public Rectangle2D.Float getVisualBounds() {
        return visualBounds;
    }

    public float[] getUV() {
        // Returns the internal array, so writes by a caller change this glyph's coordinates.
        return uv;
    }
    
}
