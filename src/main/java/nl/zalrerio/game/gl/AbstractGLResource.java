/*
 * Base for GL resources that keeps a listener list and provides an update that does nothing.
 */
package nl.zalrerio.game.gl;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;

import javax.media.opengl.GL2ES1;

public abstract class AbstractGLResource implements GLResource {

	// === Utility functions ===================================================

	protected static void fireDisposed(Collection<GLResourceListener> listeners) {
		// Iterates a snapshot array, so a listener can remove itself from the list inside
		// onDisposed without breaking the loop.
		for (GLResourceListener l : listeners.toArray(new GLResourceListener[listeners.size()])) {
			l.onDisposed();
		}
	}

	// === Members =============================================================

	protected List<GLResourceListener> listeners = new LinkedList<GLResourceListener>();

	@Override
	public void addResourceListener(GLResourceListener l) {
		listeners.add(l);
	}

	@Override
	public void removeResourceListener(GLResourceListener l) {
		listeners.remove(l);
	}

	@Override
	public void update(GL2ES1 gl) {
	}

}
