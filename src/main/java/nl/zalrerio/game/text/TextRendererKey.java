package nl.zalrerio.game.text;

/**
 * The part of a style that decides a glyph's pixels: font name, style and size. Equality is by
 * value.
 */
public class TextRendererKey {

	private final String fontName;
	private final int fontStyle;
	private final float fontSize;

	private TextRendererKey(String fontName, int fontStyle, float fontSize) {
		this.fontName = fontName;
		this.fontStyle = fontStyle;
		this.fontSize = fontSize;
	}

	//Functions
	public static TextRendererKey fromStyle(TextStyle style) {
		return new TextRendererKey(style.getFontName(), style.getFontStyle(), style.getFontSize());
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TextRendererKey)) {
			return false;
		}
		TextRendererKey k = (TextRendererKey)o;
		return (fontName == null ? k.fontName == null : fontName.equals(k.fontName))
			&& fontStyle == k.fontStyle && Float.compare(fontSize, k.fontSize) == 0;
	}

	@Override
	public int hashCode() {
		int h = (fontName != null ? fontName.hashCode() : 0);
		h = 31 * h + fontStyle;
		return 31 * h + Float.floatToIntBits(fontSize);
	}

	/**
	 * Glyphs are rendered in white, so the colour is never in their pixels and is tinted in when
	 * they are drawn.
	 */
	public boolean foregroundMatters() {
		return false;
	}

	//Getters
	public String getFontName() {
		return fontName;
	}

	public int getFontStyle() {
		return fontStyle;
	}

	public float getFontSize() {
		return fontSize;
	}

}
