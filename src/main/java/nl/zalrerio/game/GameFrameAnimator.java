package nl.zalrerio.game;

import java.awt.EventQueue;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;

import javax.media.opengl.GLAutoDrawable;

/**
 * Displays its drawables from a thread of its own, at most fps times per second, and measures the
 * time between the starts of two frames.
 */
public class GameFrameAnimator {

	private final long targetFrameTime; //ns
	private final List<GLAutoDrawable> drawables;
	private volatile Thread thread;
	private volatile long currentFrameTime; //ns
	private volatile double avgFrameTime; //ns

	public GameFrameAnimator(int fps) {
		targetFrameTime = 1000000000L / fps;
		drawables = new CopyOnWriteArrayList<GLAutoDrawable>();

		// The first frame has no previous one, so it counts as one frame at the target rate.
		currentFrameTime = targetFrameTime;
		avgFrameTime = targetFrameTime;
	}

	//Functions
	public void add(GLAutoDrawable d) {
		drawables.add(d);
	}

	public synchronized void start() {
		if (thread != null) return;

		currentFrameTime = targetFrameTime;
		thread = new Thread(new Runnable() {
			@Override
			public void run() {
				animate();
			}
		}, "GameFrameAnimator");
		thread.start();
	}

	/**
	 * Waits for the frame in progress to end, except on the animator's own thread and on the
	 * event thread: JOGL displays an AWT canvas on the event thread, so a frame in progress may be
	 * waiting there for the caller.
	 */
	public void stop() {
		Thread t;
		synchronized (this) {
			t = thread;
			thread = null;
		}

		if (t != null && t != Thread.currentThread() && !EventQueue.isDispatchThread()) {
			try {
				t.join();
			} catch (InterruptedException ie) {
				Thread.currentThread().interrupt();
			}
		}
	}

	protected void animate() {
		Thread self = Thread.currentThread();
		long lastFrameStart = 0;
		long nextFrameStart = System.nanoTime();
		try {
			while (thread == self) {
				long frameStart = System.nanoTime();
				if (lastFrameStart != 0) {
					currentFrameTime = frameStart - lastFrameStart;
					// Weight 0.1 per frame, like the GL listener's frame time.
					avgFrameTime = avgFrameTime * .9 + currentFrameTime * .1;
				}
				lastFrameStart = frameStart;

				for (GLAutoDrawable d : drawables) {
					d.display();
				}

				// Frames are planned on a fixed schedule, so the rate does not drift. A frame
				// that ran more than one frame late starts the schedule anew.
				nextFrameStart += targetFrameTime;
				long now = System.nanoTime();
				if (nextFrameStart < now - targetFrameTime) {
					nextFrameStart = now;
				}
				while (now < nextFrameStart && thread == self) {
					LockSupport.parkNanos(nextFrameStart - now);
					now = System.nanoTime();
				}
			}
		} finally {
			synchronized (this) {
				if (thread == self) {
					thread = null;
				}
			}
		}
	}

	//Getters
	public boolean isAnimating() {
		return thread != null;
	}

	public double getCurrentFPS() {
		return 1000000000.0 / avgFrameTime;
	}

	/**
	 * The time between the starts of the last two frames, in nanoseconds.
	 */
	public long getCurrentFrameTime() {
		return currentFrameTime;
	}

}
