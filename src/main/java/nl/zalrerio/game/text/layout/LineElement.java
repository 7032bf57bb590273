/*
 * Common contract for the items on a laid-out line, words and blank spacing, which can be measured
 * and split until they are sealed.
 */
package nl.zalrerio.game.text.layout;

public interface LineElement {

	public LineElement[] split(float firstPartWidth);
	public LineElement[] splitByStyle();
	public void seal();

	public float getWidth();
	public float getHeight();
	public boolean isLineBreaking();
	public String getText();
	public boolean isSealed();
	public boolean hasMultipleTextStyles();

}
