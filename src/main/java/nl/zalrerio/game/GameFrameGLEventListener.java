/*
 * Drives one GameBase on one GL canvas. init, reshape and display each lock the game object,
 * initialise the GLManager and load the game's resources once, guarded by gameInited, which
 * GameFrameBase copies to a replacement listener. When the context supports framebuffer objects
 * and non-power-of-two textures and the game has a positive size, the game renders at its own
 * resolution into an offscreen texture that display then draws scaled and centred into the window.
 * Otherwise reshape resizes the game to the window and it draws straight to the screen. display
 * also maps the mouse into game coordinates and keeps a smoothed frame time.
 */
package nl.zalrerio.game;

import java.awt.Dimension;

import javax.media.opengl.DebugGL2;
import javax.media.opengl.DebugGL2ES1;
import javax.media.opengl.GL;
import javax.media.opengl.GL2ES1;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.glu.GLU;

import nl.zalrerio.common.GraphicsUtil;
import nl.zalrerio.game.gl.GLImage;
import nl.zalrerio.game.gl.GLInfo;
import nl.zalrerio.game.gl.GLManager;
import nl.zalrerio.game.gl.GLTexture;
import nl.zalrerio.game.input.InputAccumulator;
import nl.zalrerio.game.input.UserInput;

public class GameFrameGLEventListener implements GLEventListener {

	private GameBase game;
	private GameFrameAnimator animator;
	private UserInput input;
	private InputAccumulator inputAccum;
	private boolean debugGL;
	/**
	 * Package-visible so GameFrameBase can carry it over to a new listener.
	 */
	boolean gameInited;

	/**
	 * Non-null only while a complete framebuffer exists; its presence selects offscreen rendering
	 * in display and a fixed game resolution in reshape.
	 */
	private int fbos[];
	private GLImage fboImage;
	private GLManager glm;
	/**
	 * Drawable size from the last reshape, never below 1×1.
	 */
	private Dimension size;

	/**
	 * Exponential moving average updated at the end of each display.
	 */
	private double curFrameTime; //ns

	public GameFrameGLEventListener(GameBase game, GameFrameAnimator anim,
			UserInput input, InputAccumulator ia, boolean debugGL)
	{
		this.game = game;
		animator = anim;
		this.input = input;
		inputAccum = ia;
		this.debugGL = debugGL;

		glm = new GLManager(game.getGLInfo());
		size = new Dimension(0, 0);
		curFrameTime = 0;
	}

	@Override
	public void init(GLAutoDrawable drawable) {
		// getGL returns null when the context lacks GL2ES1, so each callback then does nothing.
		GL2ES1 gl = getGL(drawable);
		if (gl == null) {
			return;
		}

		synchronized (game) {
			// The old framebuffer and its image are released first, so glm.init gets texture 0 and
			// the following reshape recreates the framebuffer.
			deleteFBO(gl);

			glm.init(gl, getFBOTexturePtr());

			if (!gameInited) {
				game.loadResources();
				gameInited = true;
			}

			gl.glShadeModel(GL2ES1.GL_SMOOTH);
			gl.glClearColor(0, 0, 0, 1);

			game.cleanup(gl);
			game.update(gl);
		}
		// Called directly so size and the framebuffer match the drawable before the first display.
		reshape(drawable, 0, 0, drawable.getWidth(), drawable.getHeight());
	}

	@Override
	public void dispose(GLAutoDrawable drawable) {
		GL2ES1 gl = getGL(drawable);
		if (gl == null) {
			return;
		}

		game.cleanup(gl);
		deleteFBO(gl);
	}

	@Override
	public void display(GLAutoDrawable drawable) {
		GL2ES1 gl = getGL(drawable);
		if (gl == null) {
			return;
		}

		long frameStartTime = System.nanoTime();

		Dimension screenDim;
		if (fboImage != null) {
			screenDim = GraphicsUtil.getProportionalScale(fboImage.getWidth(),
					fboImage.getHeight(), size.width, size.height);
		} else {
			screenDim = GraphicsUtil.getProportionalScale(game.getWidth(), game.getHeight(),
					size.width, size.height);
		}

		// Centres the picture in the window; e.g. a 960×720 picture in a 1280×720 window gives
		// screenDx 160 and screenDy 0.
		int screenDx = (size.width-screenDim.width)/2;
		int screenDy = (size.height-screenDim.height)/2;

		synchronized (game) {
			if (fbos != null) {
				gl.glBindFramebuffer(GL2ES1.GL_FRAMEBUFFER, fbos[0]);
			}

			glm.init(gl, getFBOTexturePtr());

			if (!gameInited) {
				game.loadResources();
				gameInited = true;
			}

			gl.glClear(GL2ES1.GL_COLOR_BUFFER_BIT | GL2ES1.GL_DEPTH_BUFFER_BIT);
			gl.glEnable(GL2ES1.GL_TEXTURE_2D);
			gl.glDisable(GL2ES1.GL_DEPTH_TEST);

			int w = game.getWidth(), h = game.getHeight();
			int rw = game.getRealWidth(), rh = game.getRealHeight();
			setupCamera(gl, rw, rh);
			// Letterboxes the game inside its real size. Example: w=320, h=240, rw=1280, rh=720
			// gives scale min(4, 3) = 3, dx = (1280−960)/2 = 160, dy = 0.
			float scale = Math.min((float)rw / w, (float)rh / h);
			float dx = rw - (scale * w);
			float dy = rh - (scale * h);
			dx *= .5f;
			dy *= .5f;

			input.update(inputAccum);
			int oldMouseX = input.getMouseX();
			int oldMouseY = input.getMouseY();
			float mouseScaleX = (float)w / screenDim.width;
			float mouseScaleY = (float)h / screenDim.height;
			// Maps window pixels into game pixels; with screenDx 160, screenDim.width 960 and w
			// 320, window x 640 becomes (640−160)·320/960 = 160.
			input.setMousePos(Math.round((oldMouseX - screenDx) * mouseScaleX),
					Math.round((oldMouseY - screenDy) * mouseScaleY));

			// The animator's frame time is converted from nanoseconds to seconds.
			game.update(input, (float)(animator.getCurrentFrameTime() / 1000000000.0));

			game.update(gl);
			gl.glPushMatrix();
			{
				glm.translate(dx, dy);
				glm.scale(scale, scale);
				try {
					game.draw(glm);
				} finally {
					//Ensure matrix stack doesn't overflow
					int temp[] = new int[1];
					// Pops down to depth 1, removing the push above plus any pushes draw left
					// behind, even if draw threw.
					gl.glGetIntegerv(GL2ES1.GL_MODELVIEW_STACK_DEPTH, temp, 0);
					while (--temp[0] > 0) {
						gl.glPopMatrix();
					}
				}
				glm.setTexture(null);

				//Clear areas outside the game display
				glm.clearRect(0, 0, dx, rh, 0, 0, 0);
				// Right band; the top and bottom bands span only the width between the side bands.
				glm.clearRect(rw-dx, 0, dx, rh, 0, 0, 0);
				glm.clearRect(dx, 0, rw - dx*2, dy, 0, 0, 0);
				glm.clearRect(dx, rh-dy, rw - dx*2, dy, 0, 0, 0);
			}

			// Restores the raw position after the game's update and draw have used the mapped one.
			input.setMousePos(oldMouseX, oldMouseY);

			if (fbos != null) {
				// Second pass: returns to the window framebuffer and draws the offscreen texture
				// into the centred rectangle.
				gl.glBindFramebuffer(GL2ES1.GL_FRAMEBUFFER, 0);
				gl.glClear(GL2ES1.GL_COLOR_BUFFER_BIT);
				gl.glEnable(GL2ES1.GL_TEXTURE_2D);
				gl.glDisable(GL2ES1.GL_DEPTH_TEST);
				gl.glDisable(GL2ES1.GL_BLEND);
				setupCamera(gl, size.width, size.height);

				glm.setColor(1, 1, 1, 1);
				// Starting at the bottom edge with a negative height flips the texture vertically.
				fboImage.draw(glm, screenDx, screenDim.height + screenDy,
					screenDim.width, -screenDim.height);
			}
		}

		long frameEndTime = System.nanoTime();
		// Each frame moves the average 10% toward the new sample, e.g. a 10 ms average and a 20 ms
		// frame give 11 ms.
		curFrameTime = (curFrameTime * .9) + ((frameEndTime - frameStartTime) * .1);
	}

	@Override
	public void reshape(GLAutoDrawable drawable, int x, int y, int width, int height) {
		GL2ES1 gl = getGL(drawable);
		if (gl == null) {
			return;
		}

		// Clamping avoids a zero size, which setupCamera divides by.
		width = Math.max(width, 1);
		height = Math.max(height, 1);

		synchronized (game) {
			glm.init(gl, getFBOTexturePtr());

			if (!gameInited) {
				game.loadResources();
				gameInited = true;
			}

			size.setSize(width, height);
			Dimension s;

			if (fbos != null && game.getWidth() > 0 && game.getHeight() > 0) {
				//Fix resolution to game's resolution
				s = new Dimension(game.getWidth(), game.getHeight());
			} else {
				//Match game's resolution to window size
				s = new Dimension(width, height);
			}

			Dimension oldGameSize = new Dimension(game.getWidth(), game.getHeight());

			game.update(gl);
			game.onResize(s);

			//Recreate the FBO if needed
			if (fbos == null || game.getWidth() != oldGameSize.width || game.getHeight() != oldGameSize.height) {
				createFBO(gl);
			}
		}
	}

	/**
	 * A 90° perspective with the eye z = max(w, h) away makes the plane z=0 span exactly w×h
	 * pixels, with the origin at the top left and y growing downward; the far plane at 2z leaves
	 * depth room on both sides of that plane.
	 */
	protected void setupCamera(GL2ES1 gl, int w, int h) {
		GLU glu = glm.getGLU();
		gl.glViewport(0, 0, w, h);
		gl.glMatrixMode(GL2ES1.GL_PROJECTION);
		gl.glLoadIdentity();
		float aspect = (float)w / h;
		float z = Math.max(w, h);
		glu.gluPerspective(90.0f, aspect, 1.0f, z * 2);
		gl.glScalef(z/h * 2, z/h * -2, 1);
		gl.glTranslatef(-w / 2, -h / 2, -z);
		gl.glMatrixMode(GL2ES1.GL_MODELVIEW);
		gl.glLoadIdentity();
	}

	protected void createFBO(GL2ES1 gl) {
		int w = game.getWidth(), h = game.getHeight();
		GLInfo glInfo = game.getGLInfo();
		// Without support or with a zero game size nothing changes, and the game draws directly to
		// the window.
		if (glInfo.fboSupported && glInfo.texNPOTSupported && w > 0 && h > 0) {
			deleteFBO(gl);

			fbos = new int[1];
			gl.glGenFramebuffers(1, fbos, 0);

			fboImage = game.getImageStore().addGeneratedImage(null, w, h, true, false);
			GLTexture fboTexture = fboImage.getTexture();
			fboTexture.update(gl);

			gl.glBindTexture(GL2ES1.GL_TEXTURE_2D, fboTexture.getTexturePtr());
			// Allocates w×h RGBA storage for the texture with no initial pixel data.
			gl.glTexImage2D(GL2ES1.GL_TEXTURE_2D, 0, GL2ES1.GL_RGBA, w, h, 0, GL2ES1.GL_RGBA, GL2ES1.GL_UNSIGNED_BYTE, null);
			gl.glBindTexture(GL2ES1.GL_TEXTURE_2D, 0);

			gl.glBindFramebuffer(GL2ES1.GL_FRAMEBUFFER, fbos[0]);
			gl.glFramebufferTexture2D(GL2ES1.GL_FRAMEBUFFER, GL2ES1.GL_COLOR_ATTACHMENT0, GL2ES1.GL_TEXTURE_2D, fboTexture.getTexturePtr(), 0);

			int status = gl.glCheckFramebufferStatus(GL2ES1.GL_FRAMEBUFFER);
			// An incomplete framebuffer is released so display falls back to drawing directly.
			if (status != GL2ES1.GL_FRAMEBUFFER_COMPLETE) {
				Log.error("Error creating FBO, status="+status);
				deleteFBO(gl);
			}
			gl.glBindFramebuffer(GL2ES1.GL_FRAMEBUFFER, 0);
		}
	}

	protected void deleteFBO(GL2ES1 gl) {
		if (fbos != null) {
			gl.glDeleteFramebuffers(1, fbos, 0);
			fbos = null;
		}
		if (fboImage != null) {
			fboImage.dispose();
			fboImage = null;
		}
	}

	protected GL2ES1 getGL(GLAutoDrawable drawable) {
		GL gl = drawable.getGL();
		// With debugGL set, the context is wrapped in a debug pipeline on each call.
		if (debugGL) {
			if (gl.isGL2()) {
				gl = new DebugGL2(gl.getGL2());
			} else if (gl.isGL2ES1()) {
				gl = new DebugGL2ES1(gl.getGL2ES1());
			}
		}
		return (gl.isGL2ES1() ? gl.getGL2ES1() : null);
	}

	protected int getFBOTexturePtr() {
		// Returns 0 when no framebuffer texture exists.
		if (fboImage != null && fboImage.getTexture() != null) {
			return fboImage.getTexture().getTexturePtr();
		}
		return 0;
	}

	public double getCurrentFrameTime() {
		return curFrameTime;
	}

}
