package nl.zalrerio.game.text;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * What TextRenderer.drawGlyphs drew: the bounds of the glyphs it handed on, from their pen
 * positions to their advances, and the pen position after the last glyph.
 */
public class RenderData {

	private final Rectangle2D.Float bounds;
	private final Point2D.Float cursorPos;

	public RenderData(Rectangle2D.Float bounds, Point2D.Float cursorPos) {
		this.bounds = bounds;
		this.cursorPos = cursorPos;
	}

	//Getters
	public Rectangle2D.Float getBounds() {
		return bounds;
	}

	public Point2D.Float getCursorPos() {
		return cursorPos;
	}

}
