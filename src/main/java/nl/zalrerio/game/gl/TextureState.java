/*
 * Lifecycle states a texture moves through, from unloaded to active.
 */
package nl.zalrerio.game.gl;

public enum TextureState {
	UNLOADED, LOADING, DIRTY, ACTIVE
}
