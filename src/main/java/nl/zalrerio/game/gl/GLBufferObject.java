/*
 * Owns one OpenGL buffer name, generated on the first update and deleted by cleanup or by the
 * reference's dispose.
 */
package nl.zalrerio.game.gl;

import java.lang.ref.ReferenceQueue;
import java.util.Arrays;
import java.util.List;

import javax.media.opengl.GL2ES1;

public class GLBufferObject extends AbstractGLResource {

	// === Utility functions ===================================================

	private static void cleanupBuffers(GL2ES1 gl, int[] ptrs, List<GLResourceListener> listeners) {
		gl.glDeleteBuffers(ptrs.length, ptrs, 0);
		// Zeroing lets a later update generate a new buffer and makes getBufferPointer return 0 in
		// the meantime.
		Arrays.fill(ptrs, 0);
		fireDisposed(listeners);
	}

	// === Inner Classes =======================================================

	private static class BufferRef extends GLRef<GLBufferObject> {
		/**
		 * Shares the owner's ptrs array and listener list, so dispose can delete the buffer and
		 * notify listeners without reaching the owner.
		 */
		private int[] ptrs;
		private List<GLResourceListener> listeners;

		BufferRef(GLBufferObject ref, ReferenceQueue<? super GLResource> q,
				int[] ptrs, List<GLResourceListener> listeners)
		{
			super(ref, q);

			this.ptrs = ptrs;
			this.listeners = listeners;
		}

		@Override
		public void dispose(GL2ES1 gl) {
			cleanupBuffers(gl, ptrs, listeners);
		}
	}

	// === Members =============================================================

	private int[] ptrs = new int[1];

	public GLBufferObject() {
	}

	@Override
	public GLRef<GLBufferObject> createRef(ReferenceQueue<? super GLResource> q) {
		return new BufferRef(this, q, ptrs, listeners);
	}

	@Override
	public void update(GL2ES1 gl) {
		// Zero means no buffer has been generated yet, so repeated updates generate only once.
		if (ptrs[0] == 0) {
			gl.glGenBuffers(1, ptrs, 0);
		}
	}

	@Override
	public void cleanup(GL2ES1 gl) {
		cleanupBuffers(gl, ptrs, listeners);
	}

	public int getBufferPointer() {
		return ptrs[0];
	}

}
