package nl.zalrerio.game.gl;

import javax.media.opengl.GL2ES1;

import nl.zalrerio.game.ResourceManager;

/**
 * Keeps the image store's shaders. The engine creates none, so there is nothing to update or to
 * release.
 */
public class ShaderManager {

	public ShaderManager(ResourceManager rm) {
	}

	//Functions
	public void update(GL2ES1 gl, GLInfo glInfo) {
	}

	public void cleanup(GL2ES1 gl) {
	}

}
