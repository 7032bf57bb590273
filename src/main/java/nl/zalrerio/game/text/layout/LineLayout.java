/*
 * Holds the elements of one laid-out line, summing their widths and keeping the tallest height as
 * they are added. Sealing splits multi-style words, puts free-space markers wherever the alignment
 * column changes and at the end, then turns each marker into a Spacing so the line's leftover
 * width is shared among them; after that, adding throws. Drawing walks the sealed elements left to
 * right and advances x. It draws only glyphs inside a character range and joins the underlines of
 * neighbouring underlined words.
 */
package nl.zalrerio.game.text.layout;

import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

import nl.zalrerio.game.gl.GLImageStore;
import nl.zalrerio.game.gl.GLManager;
import nl.zalrerio.game.text.Glyph;
import nl.zalrerio.game.text.GlyphRenderBuffer;
import nl.zalrerio.game.text.GlyphRenderer;
import nl.zalrerio.game.text.RenderData;
import nl.zalrerio.game.text.TextRenderer;
import nl.zalrerio.game.text.TextStyle;

public class LineLayout implements Iterable<LineElement> {

	/**
	 * Width is the sum of the added elements' widths and height their maximum; seal does not
	 * change either, so inserted gaps are not counted.
	 */
	private float width, height;
	private List<LineElement> elements;
	private String text;
	private boolean sealed;
	
	public LineLayout() {
		elements = new ArrayList<LineElement>(16);
	}
	
	public void addElement(LineElement elem) {
		if (isSealed()) {
			throw new IllegalStateException("Invalid operation after sealing");
		}
		
		elements.add(elem);
		width += elem.getWidth();
		height = Math.max(height, elem.getHeight());
	}
	
	@Override
	public Iterator<LineElement> iterator() {
		return Collections.unmodifiableList(elements).iterator();
	}
	
	public void seal(float lineWidth, TextStyle defaultStyle) {
		if (sealed) {
			return;
		}
		
		// A non-positive lineWidth means there is no free space to share, and a line wider than
		// lineWidth gives a negative value.
		float freeSpace = (lineWidth > 0 ? lineWidth - getWidth() : 0);
		
		// Starts at column -1, so a line whose first word is in column -1 gets no leading gap.
		int halign = -1;
		int numGaps = 0;
		List<LineElement> newlist = new ArrayList<LineElement>(elements.size());
		for (LineElement elem : elements) {
			if (elem.hasMultipleTextStyles()) {
				for (LineElement newElem : elem.splitByStyle()) {
					newElem.seal();
					if (newElem instanceof Word) {
						Word word = (Word)newElem;
						
						TextStyle style = word.style();						
						if (style == null) style = defaultStyle;
						// Maps anchor to a column of -1, 0 or 1: anchor 1 gives (0 % 3) - 1 = -1,
						// anchor 2 gives 0, anchor 3 gives 1, anchor 5 gives (4 % 3) - 1 = 0.
						int halign2 = ((style.getAnchor()-1) % 3) - 1;
						if (halign != halign2) {
							newlist.add(null); //Insert a marker for free space
							numGaps++;
							halign = halign2;
						}
					}
					newlist.add(newElem);
				}
			} else {
				elem.seal();
				if (elem instanceof Word) {
					Word word = (Word)elem;
					
					TextStyle style = word.style();
					if (style == null) style = defaultStyle;
					int halign2 = ((style.getAnchor()-1) % 3) - 1;
					if (halign != halign2) {
						newlist.add(null); //Insert a marker for free space
						numGaps++;
						halign = halign2;
					}
				}
				newlist.add(elem);
			}
			
		}
		
		//Add free space to the end
		if (halign != 1) {
			newlist.add(null);
			numGaps++;
		}
		
		this.elements = newlist;
		
		Spacing spacing = null;
		// Equal share per gap, e.g. 30 free units over 2 gaps gives 15 each.
		float gapSize = freeSpace / numGaps;
		ListIterator<LineElement> it = elements.listIterator();
		while (it.hasNext()) {
			LineElement elem = it.next();
			if (elem == null) {
				//Update to a whitespace line element
				float sw = freeSpace < 0 ? Math.max(freeSpace, gapSize) : Math.min(freeSpace, gapSize);
				// Reuses the previous Spacing when the width is unchanged.
				if (spacing == null || spacing.getWidth() != sw) {
					spacing = new Spacing(sw, 0, false); 
				}
				it.set(spacing);
				freeSpace -= sw;
			}
		}
		
		sealed = true;
	}
	
	/**
	 * from and to are glyph indices counted over this line's Words only, matching getNumChars; x
	 * is the start position and moves right as elements are passed.
	 */
	public void draw(GLManager glm, GlyphRenderBuffer grb, GLImageStore imageStore,
			TextStyle defaultStyle, float from, float to, float x, float y,
			GlyphRenderer gr)
	{
		if (!isSealed()) {
			throw new IllegalStateException("Invalid operation before sealing");
		}
		
		Point2D.Float lastUlPos = null;
		TextStyle currentStyle = null;
		TextRenderer tr = null;
		int charIndex = 0;
		for (LineElement elem : elements) {
			if (elem instanceof Word) {
				Word word = (Word)elem;
				
				TextStyle style = word.style();
				if (style == null) {
					style = defaultStyle;
				}
				// Styles are compared by identity, and the renderer is looked up only when the
				// style changes.
				if (style != currentStyle) {
					currentStyle = style;
					tr = imageStore.getTextRenderer(style);
				}
				
				// The buffer colour is restored after each word, so one style's tint does not
				// carry over to the next word.
				int oldColor = grb.getColor();
				if (!tr.getKey().foregroundMatters() && style.getColor() != 0xFFFFFFFF) {
					grb.mixColor(style.getColor());
				}

				Collection<Glyph> glyphs = word.glyphs();
				// Clips the range to this word, e.g. from 3, to 7, charIndex 5 and 4 glyphs give
				// wordFrom 0 and wordTo 2.
				float wordFrom = Math.max(0, from - charIndex);
				float wordTo = Math.min(glyphs.size(), to - charIndex);
				if (wordTo > wordFrom) {
					// Offset starts at the font size. Middle anchors (4 to 6) move down by half
					// the gap between line and element height, and bottom anchors (1 to 3) by the
					// whole gap.
					float yoffset = style.getFontSize();
					if (style.getAnchor() >= 4 && style.getAnchor() <= 6) { //Middle
						yoffset += (height - elem.getHeight()) / 2f;
					} else if (style.getAnchor() >= 1 && style.getAnchor() <= 3) { //Bottom
						yoffset += (height - elem.getHeight());
					}
					
					tr.drawGlyphs(grb, glyphs, wordFrom, wordTo, x, y + yoffset, gr, false);
					
					RenderData rd = tr.getRenderData();
					Rectangle2D.Float r = rd.getBounds();
					if (style.isUnderlined()) {
						glm.setTexture(null);
						float uly = y + yoffset + 4f;
						// Only joins underlines on the same baseline, within a small float
						// tolerance.
						if (lastUlPos != null && Math.abs(lastUlPos.y - uly) <= 0.0001f) {
							//Fill gap between this word and the previous one
							glm.fillRect(lastUlPos.x, uly, r.x - lastUlPos.x, 2);
						}
						//Fill this word
						glm.fillRect(r.x, uly, r.width, 2);
						//Save end position
						lastUlPos = new Point2D.Float(r.x+r.width, uly);
					} else {
						lastUlPos = null;
					}
					
					// Continues from the renderer's cursor so the next element starts where the
					// drawn glyphs ended.
					x = rd.getCursorPos().x;
				} else {
					// Words outside the range still advance x, so later words keep their
					// positions.
					x += word.getWidth();
				}
				
				grb.setColor(oldColor);
				
				charIndex += glyphs.size();
			} else {
				x += elem.getWidth();
			}
			
			// Stops once the range end is reached; the remaining elements need no drawing.
			if (charIndex >= to) {
				break;
			}
		}
	}
	
	public float getWidth() {
		return width;
	}
	
	public float getHeight() {
		return height;
	}
	
	public boolean isEmpty() {
		return elements.isEmpty();
	}
	
	/**
	 * Built once and cached. Spacing has empty text and is skipped, and non-empty texts are joined
	 * with single spaces.
	 */
	public String getText() {
		if (text == null) {
			if (elements != null) {
				StringBuilder sb = new StringBuilder();
				for (LineElement elem : elements) {
					if (elem != null) {
						String txt = elem.getText();
						if (txt.length() > 0) {
							if (sb.length() > 0) sb.append(' ');
							sb.append(txt);
						}
					}
				}
				text = sb.toString();
			}
		}
		return text;
	}
	
	/**
	 * Returns <code>true</code> if {@link #seal(float, TextStyle) } has been called,
	 * <code>false</code> otherwise.
	 */
	public boolean isSealed() {
		return sealed;
	}
	
	/**
	 * Gets the number of chars drawn by this line, not including whitespace
	 * characters.
	 */
	public int getNumChars() {
		// Only Word glyphs count; Spacing adds nothing, which keeps this in step with the indices
		// used by draw.
		int chars = 0;
		for (LineElement elem : elements) {
			if (elem instanceof Word) {
				chars += ((Word)elem).glyphs().size();
			}
		}
		return chars;
	}
	
}
