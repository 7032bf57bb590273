package nl.zalrerio.game.text;

import java.awt.Font;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import nl.zalrerio.game.gl.GLCached;
import nl.zalrerio.game.gl.GLImage;
import nl.zalrerio.game.gl.GLImageStore;
import nl.zalrerio.game.gl.GLManager;

/**
 * Glyphs of one font, style and size, each rendered once and kept in the image store. dispose()
 * releases them; they are rendered again when next asked for.
 */
public class TextRenderer implements GLCached {

	private final GLImageStore imageStore;
	private final TextRendererKey key;
	private final Font font;
	private final GlyphProducer glyphProducer;
	private final Map<Integer, Glyph> glyphs;
	private RenderData renderData;
	private long lastUsedTime;

	public TextRenderer(GLImageStore imageStore, TextRendererKey key, Font font,
			GlyphProducer glyphProducer)
	{
		this.imageStore = imageStore;
		this.key = key;
		this.font = font;
		this.glyphProducer = glyphProducer;
		glyphs = new HashMap<Integer, Glyph>();
		use();
	}

	//Functions
	@Override
	public void dispose() {
		for (Glyph glyph : glyphs.values()) {
			glyph.dispose();
		}
		glyphs.clear();
	}

	@Override
	public void use() {
		lastUsedTime = System.currentTimeMillis();
	}

	public Glyph getChar(GLManager glm, int codePoint) {
		use();
		Glyph glyph = glyphs.get(codePoint);
		if (glyph == null) {
			glyph = glyphProducer.produce(imageStore, font, codePoint);
			glyphs.put(codePoint, glyph);
		}
		return glyph;
	}

	/**
	 * Places the glyphs from the pen position x on the baseline y, and hands each glyph whose
	 * index lies in the range from-to (a glyph partly in it too) to the glyph renderer. The
	 * bounds of what it handed on and the pen position after the last glyph are left in
	 * {@link #getRenderData()}. The last argument is not used.
	 */
	public void drawGlyphs(GlyphRenderBuffer grb, Collection<Glyph> glyphs, float from, float to,
			float x, float y, GlyphRenderer gr, boolean unused)
	{
		use();
		Rectangle2D.Float bounds = null;
		int index = 0;
		for (Glyph glyph : glyphs) {
			Rectangle2D.Float vb = glyph.getVisualBounds();
			if (index + 1 > from && index < to) {
				GLImage image = glyph.getImage();
				gr.drawGlyph(grb, glyph, new Rectangle2D.Float(x + vb.x, y + vb.y,
						(image != null ? image.getWidth() : 0), vb.height), from, to, index);

				Rectangle2D.Float r = new Rectangle2D.Float(x, y + vb.y, vb.x + vb.width, vb.height);
				if (bounds == null) {
					bounds = r;
				} else {
					bounds.add(r);
				}
			}
			x += vb.x + vb.width;
			index++;
		}
		renderData = new RenderData(bounds, new Point2D.Float(x, y));
	}

	//Getters
	public TextRendererKey getKey() {
		return key;
	}

	public RenderData getRenderData() {
		return renderData;
	}

	@Override
	public long getLastUsedTime() {
		return lastUsedTime;
	}

	@Override
	public int getMemoryUsage() {
		int mem = 0;
		for (Glyph glyph : glyphs.values()) {
			if (glyph.getImage() != null) {
				mem += glyph.getImage().getMemoryUsage();
			}
		}
		return mem;
	}

}
