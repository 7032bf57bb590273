/*
 * Callback through which a resource reports that it has been disposed.
 */
package nl.zalrerio.game.gl;

public interface GLResourceListener {
	
	public void onDisposed();
	
}
