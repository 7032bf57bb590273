package nl.zalrerio.game.gl;

import java.lang.ref.ReferenceQueue;

import javax.media.opengl.GL2ES1;

public interface GLResource {
	
	/**
	 * The ref is registered with the given queue and appears there after this resource becomes
	 * unreachable.
	 */
	public GLRef<? extends GLResource> createRef(ReferenceQueue<? super GLResource> queue);
	
	/** Performs updates needed for actively used resources */
	public void update(GL2ES1 gl);
	
	/** Performs cleanup to free memory */
	public void cleanup(GL2ES1 gl);
	
	public void addResourceListener(GLResourceListener rl);
	public void removeResourceListener(GLResourceListener rl);
	
}
