package nl.zalrerio.game;

import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;
import javax.media.opengl.GL;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.awt.GLCanvas;
import javax.swing.SwingUtilities;

import nl.zalrerio.game.gl.GLManager;
import nl.zalrerio.game.input.UserInput;

/**
 * Test helper: a game that the engine hosts in a real window (or a given container) under Xvfb.
 * It fills its whole area with one colour, counts frames and resource loads, hands each frame's
 * input and GLManager to optional hooks, and reads the canvas back after the engine has drawn.
 */
public class HostedGame extends GameBase {

	public interface Hook<T> {
		void run(T t);
	}

	public volatile float[] color = {1, 0, 0};
	public volatile int frames, loads;
	public volatile float firstDt = -1, lastDt;
	public volatile Hook<UserInput> updateHook;
	public volatile Hook<GLManager> drawHook;
	public volatile Runnable loadHook;

	public HostedGame(ConfigBase config, File folder) {
		super(config, new ResourceManager(folder.toURI()));
	}

	public static ConfigBase config(String name, int w, int h) {
		ConfigBase c = new ConfigBase();
		c.getGame().setPropertyValue("gameName", name);
		c.getGraphics().setPropertyValue("width", w);
		c.getGraphics().setPropertyValue("height", h);
		return c;
	}

	/** Writes a solid w x h PNG to folder/res/img/name. */
	public static void writeImage(File folder, String name, int w, int h, Color c) throws IOException {
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, c.getRGB());
			}
		}
		File f = new File(folder, "res/img/" + name);
		f.getParentFile().mkdirs();
		ImageIO.write(img, "png", f);
	}

	@Override
	public void loadResources() {
		super.loadResources();
		loads++;
		Runnable h = loadHook;
		if (h != null) h.run();
	}

	@Override
	public void update(UserInput input, float dt) {
		super.update(input, dt);
		if (firstDt < 0) firstDt = dt;
		lastDt = dt;
		Hook<UserInput> h = updateHook;
		if (h != null) h.run(input);
		// The GL listener holds this object's lock while it calls update.
		frames++;
		notifyAll();
	}

	@Override
	public void draw(GLManager glm) {
		float[] c = color;
		glm.setTexture(null);
		glm.setColor(c[0], c[1], c[2], 1);
		glm.fillRect(0, 0, getWidth(), getHeight());
		Hook<GLManager> h = drawHook;
		if (h != null) h.run(glm);
		super.draw(glm);
	}

	/** Waits until n more frames have been updated. */
	public synchronized void waitFrames(int n) throws InterruptedException {
		waitFor(frames + n);
	}

	/** Waits until the given number of frames have been updated. */
	public synchronized void waitFor(int target) throws InterruptedException {
		long end = System.currentTimeMillis() + 30000;
		while (frames < target) {
			long left = end - System.currentTimeMillis();
			if (left <= 0) fail("no frames: " + frames + " of " + target);
			wait(left);
		}
	}

	/** Disposes the game and waits until its resources are unloaded. */
	public void disposeAndWait() throws Exception {
		dispose();
		long end = System.currentTimeMillis() + 20000;
		while (getImageStore() != null) {
			if (System.currentTimeMillis() > end) fail("resources not unloaded");
			Thread.sleep(20);
		}
		onEdt(new Runnable() { public void run() { } });
	}

	public Component canvas() {
		return (Component)getGameFrame().getGLCanvas();
	}

	public static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/** The canvas as the next frame leaves it. */
	public Pixels grab() throws Exception {
		final GLCanvas canvas = (GLCanvas)getGameFrame().getGLCanvas();
		final Pixels p = new Pixels();
		final CountDownLatch done = new CountDownLatch(1);
		GLEventListener reader = new GLEventListener() {
			public void init(GLAutoDrawable d) { }
			public void dispose(GLAutoDrawable d) { }
			public void reshape(GLAutoDrawable d, int x, int y, int w, int h) { }
			public void display(GLAutoDrawable d) {
				if (done.getCount() == 0) return;
				GL gl = d.getGL();
				int w = d.getWidth(), h = d.getHeight();
				ByteBuffer b = ByteBuffer.allocateDirect(w * h * 4);
				gl.glReadPixels(0, 0, w, h, GL.GL_RGBA, GL.GL_UNSIGNED_BYTE, b);
				p.w = w;
				p.h = h;
				p.argb = new int[w * h];
				for (int y = 0; y < h; y++) {
					for (int x = 0; x < w; x++) {
						int i = ((h - 1 - y) * w + x) * 4;
						p.argb[y * w + x] = 0xFF000000 | ((b.get(i) & 0xFF) << 16)
								| ((b.get(i + 1) & 0xFF) << 8) | (b.get(i + 2) & 0xFF);
					}
				}
				done.countDown();
			}
		};
		canvas.addGLEventListener(reader);
		try {
			if (!done.await(20, TimeUnit.SECONDS)) fail("no frame drawn");
		} finally {
			canvas.removeGLEventListener(reader);
		}
		return p;
	}

	/** Opaque canvas pixels, top row first. */
	public static class Pixels {
		public int w, h;
		public int[] argb;

		public int at(int x, int y) {
			return argb[y * w + x];
		}

		public static int r(int c) { return (c >> 16) & 0xFF; }
		public static int g(int c) { return (c >> 8) & 0xFF; }
		public static int b(int c) { return c & 0xFF; }
	}

	/** Starts a game inside c, or in a window of its own when c is null. */
	public static HostedGame start(ConfigBase config, File folder, Container c) throws Exception {
		HostedGame game = new HostedGame(config, folder);
		game.start(c);
		game.waitFrames(3);
		return game;
	}

}
