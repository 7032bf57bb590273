/*
 * Blank element of fixed width and height that may mark a line break; it has no text and no
 * glyphs.
 */
package nl.zalrerio.game.text.layout;

public class Spacing implements LineElement {
	
	private boolean sealed;
	
	private boolean linebreak;
	private float width, height;
	
	public Spacing(float w, float h, boolean lb) {
		width = w;
		height = h;
		linebreak = lb;
	}
	
	@Override
	public void seal() {
		sealed = true;
	}

	@Override
	public Spacing[] split(float firstPartWidth) {
		return new Spacing[] {
			new Spacing(firstPartWidth, height, false),
			new Spacing(width - firstPartWidth, height, linebreak)
		};
	}
	
	@Override
	public Spacing[] splitByStyle() {
		// A single copy, as blank space has only one style.
		return new Spacing[] {
			new Spacing(width, height, linebreak)
		};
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
		return linebreak;
	}
	
	@Override
	public String getText() {
		return "";
	}
	
	@Override
	public boolean isSealed() {
		return sealed;
	}

	@Override
	public boolean hasMultipleTextStyles() {
		return false;
	}
	
}
