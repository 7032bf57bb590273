/*
 * Declares a marker annotation with no elements; without a retention setting it is kept only in
 * class files.
 */
package nl.zalrerio.game;

public @interface DesktopGL {
}
