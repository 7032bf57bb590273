/*
 * Ordered lines of a paragraph. Sealing seals every line against one shared width, the widest line
 * when none is given, so alignment gaps fill each line to the same width. Drawing maps a character
 * range across the lines and stacks them downward by height plus line spacing. It collects all
 * glyphs in one GlyphRenderBuffer and flushes it at the end.
 */
package nl.zalrerio.game.text.layout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import nl.zalrerio.common.StringUtil;
import nl.zalrerio.game.gl.GLImageStore;
import nl.zalrerio.game.gl.GLManager;
import nl.zalrerio.game.text.GlyphRenderBuffer;
import nl.zalrerio.game.text.GlyphRenderer;
import nl.zalrerio.game.text.TextStyle;

public class TextLayout implements Iterable<LineLayout> {

	private List<LineLayout> lines;
	private float lineSpacing;
	private boolean sealed;
	
	public TextLayout(float linespc) {
		lines = new ArrayList<LineLayout>();
		lineSpacing = linespc;
	}
	
	public void addLine(LineLayout line) {
		lines.add(line);
	}
	
	public void removeLine(LineLayout line) {
		lines.remove(line);
	}
	
	public void seal(float width, TextStyle defaultStyle) {
		if (sealed) return;
		
		if (width <= 0) {
			for (LineLayout line : lines) {
				width = Math.max(width, line.getWidth());
			}			
		}
		for (LineLayout line : lines) {
			line.seal(width, defaultStyle);
		}
		sealed = true;
	}
	
	@Override
	public Iterator<LineLayout> iterator() {
		return lines.iterator();
	}
	
	public void draw(GLManager glm, GLImageStore imageStore, TextStyle defaultStyle,
			float from, float to, float x, float y, GlyphRenderer gr)
	{		
		GlyphRenderBuffer grb = new GlyphRenderBuffer(glm.getColor());

		int charIndex = 0;
		for (LineLayout ll : lines) {
			int lineLength = ll.getNumChars();
			
			// Example: from 10, to 15, charIndex 8 and a 5-char line give lineFrom 2 and lineTo 5.
			float lineFrom = Math.max(0, from - charIndex);
			float lineTo = Math.min(lineLength, to - charIndex);
			
			if (lineTo > lineFrom) {
				ll.draw(glm, grb, imageStore, defaultStyle, lineFrom, lineTo, x, y, gr);
			}
			
			// y advances for skipped lines too, so later lines keep their positions.
			y += ll.getHeight();
			y += lineSpacing;
			charIndex += lineLength;
		}
		
		grb.flush(glm);
	}
	
	public static int getNonWhitespaceChars(String text) {
		return getNonWhitespaceChars(StringUtil.toUnicodeArray(text));
	}
	/**
	 * Counts non-whitespace code points, the same characters that become Word glyphs.
	 */
	public static int getNonWhitespaceChars(int text[]) {
		int chars = 0;
		for (int c : text) {
			if (!Character.isWhitespace(c)) {
				chars++;
			}
		}
		return chars;		
	}
		
	// Property Access Methods
	
	public int getNumLines() {
		return lines.size();
	}
	
	public LineLayout getLine(int line) {
		return lines.get(line);
	}
	
	public int getNumChars() {
		int chars = 0;
		for (LineLayout line : lines) {
			chars += line.getNumChars();
		}
		return chars;
	}
	
	public float getWidth() {
		float width = 0;
		for (LineLayout line : lines) {
			width = Math.max(width, line.getWidth());
		}
		return width;
	}
	
	public float getHeight() {
		float height = 0;
		for (LineLayout line : lines) {
			// Spacing goes between lines, not before the first; lines before any with positive
			// height add none.
			if (height > 0) {
				height += lineSpacing;
			}
			height += line.getHeight();
		}
		return height;
	}
	
}
