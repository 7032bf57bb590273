package nl.zalrerio.game;

import java.nio.ByteBuffer;

import javax.media.opengl.GL;
import javax.media.opengl.GL2ES1;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLContext;
import javax.media.opengl.GLDrawableFactory;
import javax.media.opengl.GLProfile;

import nl.zalrerio.game.gl.GLInfo;
import nl.zalrerio.game.gl.GLManager;

/**
 * Test helper: a real offscreen GL context (needs a display, e.g. Xvfb) with a GLManager whose
 * coordinates are pixels, origin top-left, y pointing down; pixels are read back with glReadPixels.
 */
public class GLTestContext {

	public final int width, height;
	public final GLAutoDrawable drawable;
	public final GL2ES1 gl;
	public final GLManager glm;

	public GLTestContext(int w, int h) {
		width = w;
		height = h;
		GLProfile glp = GLProfile.get(GLProfile.GL2);
		GLCapabilities caps = new GLCapabilities(glp);
		caps.setOnscreen(false);
		caps.setDoubleBuffered(false);
		drawable = GLDrawableFactory.getFactory(glp).createOffscreenAutoDrawable(null, caps, null, w, h, null);
		drawable.display();
		GLContext context = drawable.getContext();
		context.makeCurrent();
		gl = context.getGL().getGL2ES1();
		glm = new GLManager(new GLInfo());
		glm.init(gl, 0);
		gl.glViewport(0, 0, w, h);
		gl.glMatrixMode(GL2ES1.GL_PROJECTION);
		gl.glLoadIdentity();
		gl.glOrthof(0, w, h, 0, -1, 1);
		gl.glMatrixMode(GL2ES1.GL_MODELVIEW);
		gl.glLoadIdentity();
		gl.glEnable(GL2ES1.GL_TEXTURE_2D);
		clear();
	}

	public void clear() {
		gl.glClearColor(0, 0, 0, 1);
		gl.glClear(GL.GL_COLOR_BUFFER_BIT);
	}

	/** The ARGB colour at (x, y), y counted from the top. */
	public int argb(int x, int y) {
		gl.glFinish();
		ByteBuffer b = ByteBuffer.allocateDirect(4);
		gl.glReadPixels(x, height - 1 - y, 1, 1, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, b);
		return ((b.get(3) & 0xFF) << 24) | ((b.get(0) & 0xFF) << 16) | ((b.get(1) & 0xFF) << 8) | (b.get(2) & 0xFF);
	}

	/** Counts the pixels in the given area whose red, green or blue is above 127. */
	public int countLit(int x, int y, int w, int h) {
		int n = 0;
		for (int j = y; j < y + h; j++) {
			for (int i = x; i < x + w; i++) {
				int c = argb(i, j);
				if (((c >> 16) & 0xFF) > 127 || ((c >> 8) & 0xFF) > 127 || (c & 0xFF) > 127) n++;
			}
		}
		return n;
	}

	public void dispose() {
		drawable.getContext().release();
		drawable.destroy();
	}

}
