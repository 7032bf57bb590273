/*
 * Source and destination blend factor pairs: normal alpha blending, and additive blending for
 * LIGHT.
 */
package nl.zalrerio.game.gl;

import javax.media.opengl.GL2;

public enum BlendMode {
	DEFAULT(GL2.GL_SRC_ALPHA, GL2.GL_ONE_MINUS_SRC_ALPHA),
	LIGHT(GL2.GL_SRC_ALPHA, GL2.GL_ONE);

	public final int sfactor;
	public final int dfactor;

	private BlendMode(int sf, int df) {
		sfactor = sf;
		dfactor = df;
	}
}
