/*
 * A run of non-whitespace characters with its glyphs and the width of the space that precedes it.
 * Width is the sum of each glyph's visual x plus width, and height is the tallest glyph line
 * height. split cuts after the glyphs that fit a width and splitByStyle cuts where the style
 * changes; both throw once sealed, while style() works only after sealing.
 */
package nl.zalrerio.game.text.layout;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import nl.zalrerio.game.text.Glyph;
import nl.zalrerio.game.text.StyledText;
import nl.zalrerio.game.text.TextStyle;

public class Word implements LineElement {
	
	private boolean sealed;
	
	private float width, height, spaceWidth;
	private StyledText stext; //Sequence of characters without whitespace
	private List<Glyph> glyphs;
	
	public Word(StyledText txt, Collection<? extends Glyph> gs, float sw) {
		stext = txt;
		// Copies the glyphs, so the sublists made by split and splitByStyle view this copy.
		glyphs = new ArrayList<Glyph>(gs);
		spaceWidth = sw;
		for (Glyph g : glyphs) {
			Rectangle2D.Float vb = g.getVisualBounds();
			width += vb.getX() + vb.getWidth();
			height = Math.max(height, g.getLineHeight());
		}		
	}
	
	@Override
	public Word[] split(float firstPartWidth) {
		if (isSealed()) {
			throw new IllegalStateException("Invalid operation after sealing");
		}
		
		// Counts the leading glyphs that fit, e.g. extents 10, 10, 10 with 25 give pos 2, so parts
		// of 2 and 1 glyphs.
		int pos = 0;
		float curWidth = 0;		
		for (Glyph glyph : glyphs) {
			Rectangle2D.Float vb = glyph.getVisualBounds();
			float range = vb.x + vb.width;
			if (curWidth + range > firstPartWidth) {
				break;
			} else {
				pos++;
				curWidth += range;
			}
		}
		
		// When no glyph fits, the whole word is returned as one part, so callers must recheck its
		// width.
		if (pos == 0) {
			return new Word[] {
					new Word(stext.substring(pos), glyphs.subList(pos, glyphs.size()), spaceWidth)
			};
		} else if (pos == glyphs.size()) {
			return new Word[] {
				new Word(stext.substring(0, pos), glyphs.subList(0, pos), spaceWidth)
			};
		} else {
			return new Word[] {
				new Word(stext.substring(0, pos), glyphs.subList(0, pos), spaceWidth),
				new Word(stext.substring(pos), glyphs.subList(pos, glyphs.size()), spaceWidth)
			};
		}
	}
	
	@Override
	public Word[] splitByStyle() {
		if (isSealed()) {
			throw new IllegalStateException("Invalid operation after sealing");
		}
		
		// A single copy when there is nothing to split.
		if (stext.length() == 0 || !hasMultipleTextStyles()) {
			return new Word[] {
					new Word(stext.copy(), glyphs, spaceWidth)
			};
		}
		
		TextStyle styles[] = stext.getStyles();
		TextStyle currentStyle = styles[0];
		int written = 0;
		
		List<Word> groups = new ArrayList<Word>();
		for (int n = 0; n < styles.length; n++) {
			// Styles are compared by identity, e.g. A, A, B gives groups [0,2) and [2,3).
			if (styles[n] != currentStyle) {
				groups.add(new Word(stext.substring(written, n), glyphs.subList(written, n), spaceWidth));
				written = n;
				currentStyle = styles[n];
			}
		}
		// Adds the last run, which the loop never closes.
		groups.add(new Word(stext.substring(written, styles.length), glyphs.subList(written, styles.length), spaceWidth));
		
		return groups.toArray(new Word[groups.size()]);
	}
	
	@Override
	public void seal() {
		if (sealed) {
			return;
		}				
		sealed = true;		
	}

	@Override
	public float getWidth() {
		return width;
	}

	@Override
	public float getHeight() {
		return height;
	}
	
	@Override
	public boolean isLineBreaking() {
		return false;
	}
	
	public float getSpaceWidth() {
		return spaceWidth;
	}
	
	@Override
	public String getText() {
		return new String(stext.getText(), 0, stext.length());
	}
	
	@Override
	public boolean isSealed() {
		return sealed;
	}

	@Override
	public boolean hasMultipleTextStyles() {
		// An empty style array counts as single-style.
		TextStyle styles[] = stext.getStyles();
		if (styles.length == 0) {
			return false;
		}
		TextStyle currentStyle = styles[0];
		for (int n = 1; n < styles.length; n++) {
			if (currentStyle != styles[n]) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Returns the live internal list, not a copy.
	 */
	List<Glyph> glyphs() {
		return glyphs;
	}
	
	/** Only works for single-style Words */
	TextStyle style() {
		if (!isSealed()) {
			throw new IllegalStateException("Invalid operation before sealing");
		}

		// Returns null for empty text; callers fall back to the default style.
		return stext.length() > 0 ? stext.getStyles()[0] : null;
	}
	
}
