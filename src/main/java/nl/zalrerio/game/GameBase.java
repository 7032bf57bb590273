package nl.zalrerio.game;

import java.awt.Container;
import java.awt.Dimension;
import java.io.IOException;

import javax.media.opengl.GL2ES1;
import javax.swing.SwingUtilities;

import nl.zalrerio.game.debug.TextureViewer;
import nl.zalrerio.game.gl.GLImageStore;
import nl.zalrerio.game.gl.GLInfo;
import nl.zalrerio.game.gl.GLManager;
import nl.zalrerio.game.input.UserInput;
import nl.zalrerio.game.sound.SoundManager;

/**
 * The class a game extends. It opens the resource manager, hosts itself in a
 * {@link GameFrameBase} set up from the config, and is driven by the frame's GL listener, which
 * holds this object's lock while it calls in. A game overrides update(UserInput, float), draw and
 * loadResources, and calls the super method: update first, draw last, so that the debug overlay
 * gets the keys first and is drawn over the game.
 */
public abstract class GameBase {

	private final ConfigBase config;
	private final ResourceManager resourceManager;
	private final GLInfo glInfo;
	private final int width, height;
	private int realWidth, realHeight;
	private GameFrameBase gameFrame;
	private TextureViewer textureViewer;
	private boolean disposed;

	public GameBase(ConfigBase config, ResourceManager rm) {
		this.config = config;
		this.resourceManager = rm;

		glInfo = new GLInfo();
		width = config.getGraphics().getWidth();
		height = config.getGraphics().getHeight();

		if (config.isDebug()) {
			textureViewer = new TextureViewer();
		}
	}

	//Functions
	/**
	 * Opens the resource manager and shows the game inside c, or in a window of its own when c is
	 * null. Resources are loaded once GL is up.
	 */
	public void start(Container c) throws IOException {
		ConfigBase.GraphicsView gfx = config.getGraphics();
		String gameName = config.getGame().getGameName();

		resourceManager.open(gameName, c);

		gameFrame = new GameFrameBase(gameName, gfx.getWidth(), gfx.getHeight(), gfx.getFPS(),
				gfx.getStartFullscreen(), config.getUseTrueFullscreen(), config.isDebug(), true);
		gameFrame.start(this, c);
	}

	/**
	 * Called by the GL listener, with the context current, before the first frame.
	 */
	public void loadResources() {
		resourceManager.loadResources(glInfo);

		GLImageStore imageStore = resourceManager.getImageStore();
		imageStore.setTextureMemory(config.getGraphics().getTextureMemory());

		SoundManager soundManager = resourceManager.getSoundManager();
		soundManager.setBGMVolume(config.getAudio().getBGMVolume());
		soundManager.setSFXVolume(config.getAudio().getSFXVolume());

		if (textureViewer != null) {
			textureViewer.setResourceStore(imageStore);
		}
	}

	public void cleanup(GL2ES1 gl) {
		resourceManager.cleanup(gl);
	}

	public void update(GL2ES1 gl) {
		resourceManager.update(gl);
	}

	public void update(UserInput input, float dt) {
		if (textureViewer != null) {
			textureViewer.update(input, dt);
		}
	}

	public void draw(GLManager glm) {
		if (textureViewer != null) {
			textureViewer.draw(glm, getWidth(), getHeight());
		}
	}

	public void onResize(Dimension size) {
		realWidth = size.width;
		realHeight = size.height;
	}

	/**
	 * Stops the frame, unloads the resources and lets the program end. The window-close handler
	 * calls this while it holds this object's lock, and the animator's frame waits for that lock:
	 * stopping the animator here would wait forever, so the work runs on a thread of its own.
	 */
	public void dispose() {
		if (disposed) return;
		disposed = true;

		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				gameFrame.dispose();

				// Queued after the frame's disposal, which gives the GL listener its last cleanup.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						resourceManager.unloadResources();
					}
				});
			}
		}, "GameBase-dispose");
		t.start();
	}

	//Getters
	public GLInfo getGLInfo() {
		return glInfo;
	}

	/**
	 * The game's own resolution.
	 */
	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * The size the game draws into, as onResize last set it.
	 */
	public int getRealWidth() {
		return realWidth;
	}

	public int getRealHeight() {
		return realHeight;
	}

	public GLImageStore getImageStore() {
		return resourceManager.getImageStore();
	}

	public ResourceManager getResourceManager() {
		return resourceManager;
	}

	public GameFrameBase getGameFrame() {
		return gameFrame;
	}

}
