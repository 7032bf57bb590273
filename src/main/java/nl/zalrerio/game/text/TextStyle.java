package nl.zalrerio.game.text;

import nl.zalrerio.common.xml.XmlElement;

/**
 * Font, size, anchor, colour and underline of text. Anchors are numpad positions: 7, 8 and 9 are
 * top left, centre and right, 4 to 6 the middle and 1 to 3 the bottom. Equality is by value, so
 * styles can be map keys.
 */
public class TextStyle {

	private final String fontName;
	private final int fontStyle;
	private final float fontSize;
	private final int anchor;
	private int color;
	private boolean underlined;

	/**
	 * @param fontStyle A java.awt.Font style, e.g. Font.BOLD.
	 */
	public TextStyle(String fontName, int fontStyle, float fontSize, int anchor) {
		this.fontName = fontName;
		this.fontStyle = fontStyle;
		this.fontSize = fontSize;
		this.anchor = anchor;
		this.color = 0xFFFFFFFF;
	}

	//Functions
	/**
	 * Reads a style written by {@link #save(XmlElement)}.
	 */
	public static TextStyle fromXml(String typeName, XmlElement xml) {
		TextStyle style = new TextStyle(xml.getAttribute("fontName"),
				Integer.parseInt(xml.getAttribute("fontStyle")),
				Float.parseFloat(xml.getAttribute("fontSize")),
				Integer.parseInt(xml.getAttribute("anchor")));
		style.setColor((int)Long.parseLong(xml.getAttribute("color"), 16));
		style.setUnderlined(Boolean.parseBoolean(xml.getAttribute("underline")));
		return style;
	}

	public void save(XmlElement xml) {
		xml.setAttribute("fontName", fontName);
		xml.setAttribute("fontStyle", String.valueOf(fontStyle));
		xml.setAttribute("fontSize", String.valueOf(fontSize));
		xml.setAttribute("anchor", String.valueOf(anchor));
		xml.setAttribute("color", String.format("%08x", color));
		xml.setAttribute("underline", String.valueOf(underlined));
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof TextStyle)) {
			return false;
		}
		TextStyle s = (TextStyle)o;
		return (fontName == null ? s.fontName == null : fontName.equals(s.fontName))
			&& fontStyle == s.fontStyle && Float.compare(fontSize, s.fontSize) == 0
			&& anchor == s.anchor && color == s.color && underlined == s.underlined;
	}

	@Override
	public int hashCode() {
		int h = (fontName != null ? fontName.hashCode() : 0);
		h = 31 * h + fontStyle;
		h = 31 * h + Float.floatToIntBits(fontSize);
		h = 31 * h + anchor;
		h = 31 * h + color;
		return 31 * h + (underlined ? 1 : 0);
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

	public int getAnchor() {
		return anchor;
	}

	/**
	 * ARGB, opaque white unless set.
	 */
	public int getColor() {
		return color;
	}

	public boolean isUnderlined() {
		return underlined;
	}

	//Setters
	public void setColor(int argb) {
		color = argb;
	}

	public void setUnderlined(boolean u) {
		underlined = u;
	}

}
