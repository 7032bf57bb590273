/*
 * Lays styled text out to the width of its bounds, then draws the layout at the bounds' x and y
 * with a DefaultGlyphRenderer. setBounds must come before getLayout or drawLayout, since both read
 * the bounds.
 */
package nl.zalrerio.game.text;

import java.awt.Rectangle;

import nl.zalrerio.game.gl.GLImageStore;
import nl.zalrerio.game.gl.GLManager;
import nl.zalrerio.game.text.layout.ParagraphLayouter;
import nl.zalrerio.game.text.layout.TextLayout;

/**
 * Lays text out to the width of its bounds and draws it at their position.
 */
public class ParagraphRenderer {

	private final GLImageStore imageStore;
	private final ParagraphLayouter layouter;
	private final GlyphRenderer glyphRenderer;
	private TextStyle defaultStyle;
	private Rectangle bounds;

	public ParagraphRenderer(GLImageStore imageStore, ParagraphLayouter layouter) {
		this.imageStore = imageStore;
		this.layouter = layouter;
		glyphRenderer = new DefaultGlyphRenderer();
	}

	//Functions
	public TextLayout getLayout(GLManager glm, StyledText stext) {
		return layouter.doLayout(glm, imageStore, stext, bounds.width, defaultStyle, 0f);
	}

	public void drawLayout(GLManager glm, TextLayout layout) {
		// Draws every character, from 0 to getNumChars(), using the same default style that
		// getLayout used.
		layout.draw(glm, imageStore, defaultStyle, 0, layout.getNumChars(), bounds.x, bounds.y,
				glyphRenderer);
	}

	//Setters
	public void setDefaultStyle(TextStyle style) {
		defaultStyle = style;
	}

	public void setBounds(Rectangle r) {
		// The rectangle itself is kept, so later changes to it take effect on the next call.
		bounds = r;
	}

}
