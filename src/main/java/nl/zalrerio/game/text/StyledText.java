package nl.zalrerio.game.text;

import java.util.Arrays;

import nl.zalrerio.common.StringUtil;

/**
 * A text as code points, with one style per character. A null style means the default style.
 */
public class StyledText {

	private final int[] text;
	private final TextStyle[] styles;

	public StyledText(String str) {
		this(StringUtil.toUnicodeArray(str), null);
	}

	private StyledText(int[] text, TextStyle[] styles) {
		this.text = text;
		this.styles = (styles != null ? styles : new TextStyle[text.length]);
	}

	//Functions
	/**
	 * Gives the characters from (inclusive) to (exclusive), counted in code points, the style.
	 */
	public void setStyle(int from, int to, TextStyle style) {
		Arrays.fill(styles, from, to, style);
	}

	public StyledText substring(int from) {
		return substring(from, length());
	}

	public StyledText substring(int from, int to) {
		return new StyledText(Arrays.copyOfRange(text, from, to), Arrays.copyOfRange(styles, from, to));
	}

	public StyledText copy() {
		return substring(0);
	}

	//Getters
	/**
	 * Returns the internal array of code points.
	 */
	public int[] getText() {
		return text;
	}

	/**
	 * Returns the internal array, one style per code point.
	 */
	public TextStyle[] getStyles() {
		return styles;
	}

	public int length() {
		return text.length;
	}

}
