/*
 * Weak reference to a GLResource, enqueued after the resource is collected; subclasses define
 * dispose, which receives a GL handle.
 */
package nl.zalrerio.game.gl;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;

import javax.media.opengl.GL2ES1;

public abstract class GLRef<T extends GLResource> extends WeakReference<T> {
	
	public GLRef(T referent, ReferenceQueue<? super T> q) {
		super(referent, q);
	}
	
	public abstract void dispose(GL2ES1 gl);
	
}
