package nl.zalrerio.game.text;

import java.util.ArrayList;
import java.util.List;

import nl.zalrerio.game.gl.GLManager;
import nl.zalrerio.game.gl.GLTexture;

/**
 * Collects glyphs, each with the colour current when it was buffered, until flush() draws them.
 */
public class GlyphRenderBuffer {

	private int color;
	private List<Entry> entries;

	/**
	 * @param argb The starting colour.
	 */
	public GlyphRenderBuffer(int argb) {
		color = argb;
		entries = new ArrayList<Entry>();
	}

	//Functions
	public void bufferGlyph(Glyph glyph, float x, float y, float w, float h) {
		entries.add(new Entry(glyph, color, x, y, w, h));
	}

	/**
	 * Draws and then forgets the buffered glyphs. The GLManager's colour is left as it was.
	 */
	public void flush(GLManager glm) {
		glm.pushColor();
		for (Entry e : entries) {
			// Glyphs without pixels, or disposed since they were laid out, have no texture.
			GLTexture tex = (e.glyph.getImage() != null ? e.glyph.getImage().getTexture() : null);
			if (tex == null) {
				continue;
			}
			// Uploads glyphs added since the image store's last update; update binds back the
			// texture bound before, so setTexture stays in step.
			tex.update(glm.getGL());
			glm.setTexture(tex);
			glm.setColorARGB(e.color);
			glm.fillRect(e.x, e.y, e.w, e.h, e.glyph.getUV());
		}
		glm.popColor();
		entries.clear();
	}

	/**
	 * Multiplies the current colour by an ARGB colour.
	 */
	public void mixColor(int argb) {
		mixColor(((argb>>16)&0xFF) / 255f, ((argb>>8)&0xFF) / 255f, (argb&0xFF) / 255f,
				((argb>>24)&0xFF) / 255f);
	}

	/**
	 * Multiplies each component of the current colour, e.g. an alpha of 0.5 halves it.
	 */
	public void mixColor(float r, float g, float b, float a) {
		color = (Math.round(((color>>24)&0xFF) * a) << 24)
			| (Math.round(((color>>16)&0xFF) * r) << 16)
			| (Math.round(((color>>8)&0xFF) * g) << 8)
			| Math.round((color&0xFF) * b);
	}

	//Getters
	public int getColor() {
		return color;
	}

	//Setters
	public void setColor(int argb) {
		color = argb;
	}

	//Inner Classes
	private static class Entry {

		final Glyph glyph;
		final int color;
		final float x, y, w, h;

		Entry(Glyph glyph, int color, float x, float y, float w, float h) {
			this.glyph = glyph;
			this.color = color;
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}

	}

}
