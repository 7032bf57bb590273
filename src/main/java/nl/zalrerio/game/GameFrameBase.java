/*
 * Hosts a game's OpenGL canvas, either embedded in a supplied container (or an applet's content
 * pane) or in a window it creates, and rebuilds that whole setup whenever the fullscreen mode
 * changes. The constructor only records settings. start supplies the game and container and runs
 * the first build through setFullScreen. Each build throws away the previous animator, frame and
 * canvas, then makes a new GLCanvas wired to a GameFrameGLEventListener and an InputListener, and
 * shows either that canvas or a non-GL component given to setContent. Key and mouse events feed
 * one shared InputAccumulator. Both it and the UserInput are cleared on focus changes and content
 * switches, so no stale presses carry over.
 */
package nl.zalrerio.game;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.event.WindowFocusListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;

import javax.media.opengl.GLCapabilities;
import javax.media.opengl.GLDrawable;
import javax.media.opengl.GLProfile;
import javax.media.opengl.awt.GLCanvas;
import javax.swing.JApplet;
import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.SwingUtilities;

import nl.zalrerio.common.GraphicsUtil;
import nl.zalrerio.common.components.GuiUtil;
import nl.zalrerio.game.input.InputAccumulator;
import nl.zalrerio.game.input.UserInput;

public class GameFrameBase {

	/**
	 * Set by the first dispose call so that later calls do nothing.
	 */
	private boolean disposed;
	private String title, subTitle;
	private List<Image> frameIcons;
	/**
	 * When set and the screen device supports it, fullscreen uses exclusive full-screen window
	 * mode; otherwise the undecorated frame is just sized to cover the screen.
	 */
	private boolean trueFullscreen;
	private float targetFPS;
	private boolean debugGL, useJFrame;
	private GameBase game;
	private InputAccumulator inputAccum;
	private UserInput input;
	private GameFrameGLEventListener glEventListener;
	/**
	 * Current mode; setFullScreen compares the requested mode against it to skip redundant
	 * rebuilds.
	 */
	private boolean isFullscreen;
	/**
	 * Display mode requested when entering fullscreen; it also bounds the canvas's preferred size
	 * in windowed mode.
	 */
	private Dimension fullScreenSize;
	/**
	 * Non-null only when embedded; windowed mode then uses it in place of a frame, while
	 * fullscreen still creates a frame.
	 */
	private Container container;
	private Frame frame;
	private JMenuBar menuBar;
	private GLCanvas canvas;
	private Container contentPane;
	/**
	 * The component currently in the content pane: the canvas or a non-GL component passed to
	 * setContent.
	 */
	private Component content;
	private GameFrameAnimator animator;
	/**
	 * Created once and moved between the container and each new frame, so the same instance is
	 * added and removed.
	 */
	private final FrameFocusListener focusListener;

	public GameFrameBase(String title, int w, int h, int targetFPS, boolean startFullscreen, boolean trueFullscreen,
			boolean debugGL, boolean useJFrame)
	{
		// Nothing is displayed until start is called; the requested size is kept as the fullscreen
		// size.
		this.title = title;
		this.subTitle = "";
		this.frameIcons = new ArrayList<Image>();
		this.trueFullscreen = trueFullscreen;
		this.targetFPS = targetFPS;
		this.debugGL = debugGL;
		this.useJFrame = useJFrame;

		input = new UserInput();
		inputAccum = new InputAccumulator(true);

		isFullscreen = startFullscreen;
		fullScreenSize = new Dimension(w, h);

		focusListener = new FrameFocusListener(inputAccum, input);
	}

	/*-----------------------------------------------------------*/

	public void dispose() {
		if (!disposed) {
			disposed = true;

			if (animator != null && animator.isAnimating()) {
				animator.stop();
			}
			animator = null;

			// The frame field is cleared at once, while the actual window disposal is queued onto
			// the event thread.
			if (frame != null) {
				final Window w = frame;
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						w.dispose();
					}
				});
				frame = null;
			}

			if (container != null) {
				// On the event thread too, where JOGL's own window-closing handling destroys the
				// canvas.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						// getContent is read when the queued task runs, not when dispose is
						// called.
						container.remove(getContent());
					}
				});
			}
		}
	}

	public void start(GameBase gb, Container c) {
		this.game = gb;
		container = c;

		// override is true so the build runs even though isFullscreen already equals the requested
		// mode.
		setFullScreen(isFullscreen, true);
	}

	public void setMenuBarVisible(boolean v) {
		// Returns early when the bar's presence already matches v, so a caller that must reattach
		// a bar has to preset menuBar first, as setFullScreen does. With the default
		// createMenuBar, showing the bar leaves menuBar null.
		if ((menuBar != null) == v) {
			return;
		}

		menuBar = v ? createMenuBar() : null;

		if (frame instanceof JFrame) {
			JFrame jframe = (JFrame)frame;
			if (menuBar != jframe.getJMenuBar()) {
				jframe.setJMenuBar(menuBar);
				jframe.validate();
			}
		} else if (container instanceof JApplet) {
			JApplet applet = (JApplet)container;
			if (menuBar != applet.getJMenuBar()) {
				applet.setJMenuBar(menuBar);
				applet.validate();
			}
		}
	}

	/**
	 * Subclass hook; a bar returned here is attached to the JFrame or JApplet.
	 */
	protected JMenuBar createMenuBar() {
		return null;
	}

	/**
	 * Subclass hook; a listener returned here is added to every new canvas next to the built-in
	 * input listener.
	 */
	protected MouseListener createMouseListener() {
		return null;
	}

	protected MouseMotionListener createMouseMotionListener() {
		return null;
	}

	/*-----------------------------------------------------------*/

	protected GameBase getGame() {
		return game;
	}

	/*-----------------------------------------------------------*/

	public boolean isFullscreen() {
		return isFullscreen;
	}

	public boolean isActive() {
		// Embedded and windowed: active exactly when the container is visible. Otherwise the frame
		// must be visible and not iconified.
		if (isEmbedded() && frame == null) {
			if (container != null && container.isVisible()) return true;
			return false;
		}

		if (frame != null && frame.isVisible() && (frame.getExtendedState() & Frame.ICONIFIED) == 0) {
			return true;
		}
		return false;
	}

	public boolean isFocused() {
		// Embedded windowed mode and fullscreen mode always report focus; a standalone window must
		// be visible and focused.
		if (isEmbedded() && frame == null) {
			return true;
		}

		if (!isFullscreen() && (frame == null || !frame.isVisible() || !frame.isFocused())) {
			return false;
		}
		return true;
	}

	public Container getContentPane() {
		return contentPane;
	}

	public Dimension getFullScreenSize() {
		return fullScreenSize;
	}

	InputAccumulator getInputAccumulator() {
		return inputAccum;
	}

	public GLDrawable getGLCanvas() {
		return canvas;
	}

	public String getSubTitle() {
		return subTitle;
	}

	public float getCurrentFPS() {
		return (float)animator.getCurrentFPS();
	}
	public float getCurrentFrameTime() {
		// Converts the listener's smoothed frame time from nanoseconds to milliseconds, e.g.
		// 16,500,000 ns gives 16.5.
		return (float)(glEventListener.getCurrentFrameTime() / 1000000.0);
	}

	public boolean isEmbedded() {
		// True whenever start was given a container, even while fullscreen shows a separate frame.
		if (container != null) {
			return true;
		}
		return false;
	}

	public Component getContent() {
		return content;
	}
	public boolean isVisible() {
		// Requires contentPane, so it is only valid after start.
		if (contentPane.isVisible() && (frame == null || frame.isVisible())) {
			return true;
		}
		return false;
	}

	/*-----------------------------------------------------------*/

	public void setContent(Component c, String dir) {
		// A null or GLCanvas argument is taken as a request to show this object's own canvas.
		if (c != null && !(c instanceof GLCanvas)) {
			if (content != c) {
				if (content != null) {
					contentPane.remove(content);
				}
				contentPane.add(c, dir);
				contentPane.validate();

				//Stop rendering while a non-GL component is shown
				if (animator != null && animator.isAnimating()) {
					animator.stop();
					inputAccum.clearAll();
					input.clearAll();
				}
			}
		} else {
			c = canvas;
			if (content != c) {
				if (content != null) {
					contentPane.remove(content);
				}
				contentPane.add(c, dir);
				contentPane.validate();

				// Input is cleared before restarting, so events gathered while paused are not
				// applied to the first new frame.
				if (animator != null && !animator.isAnimating()) {
					inputAccum.clearAll();
					input.clearAll();
					animator.start();
				}
			}
		}

		// Focus is requested even when the content did not change, so keyboard events reach the
		// shown component.
		c.requestFocus();
		content = c;
	}

	public void setSubTitle(String s) {
		if (s == null) s = "";

		// Without a frame the subtitle is not stored either. Example: title "Game" and subtitle
		// "Paused" give "Game    |    Paused".
		if (frame != null && !subTitle.equals(s)) {
			subTitle = s;
			if (s.length() > 0) {
				frame.setTitle(title+"    |    "+s);
			} else {
				frame.setTitle(title);
			}
		}
	}

	public void setIcon(BufferedImage icon, boolean autoScale) {
		// Only icons larger than 32 in both dimensions are scaled: a 128×128 icon yields the
		// 32×32-scaled copy followed by the original, while a 64×20 icon is passed on unchanged.
		if (autoScale && icon.getWidth() > 32 && icon.getHeight() > 32) {
			BufferedImage icon32 = GraphicsUtil.getScaledImageProp(icon, 32, 32,
					BufferedImage.TYPE_INT_ARGB_PRE, Image.SCALE_AREA_AVERAGING);
			setIcons(icon32, icon);
		} else {
			setIcons(icon);
		}
	}

	public void setIcons(Image ... images) {
		// The list is kept so that frames created later by setFullScreen receive the same icons.
		frameIcons.clear();
		for (Image i : images) {
			frameIcons.add(i);
		}

		if (frame != null) {
			frame.setIconImages(frameIcons);
		}
	}

	public void setFullScreenSize(Dimension d) {
		// Takes effect on the next fullscreen build or windowed preferred-size calculation.
		fullScreenSize = d;
	}

	public void setCursor(Cursor c) {
		if (contentPane != null) contentPane.setCursor(c);
	}

	public void setVisible(boolean v) {
		// Does nothing when embedded in windowed mode.
		if (frame != null) {
			frame.setVisible(v);
		}
	}

	/*-----------------------------------------------------------*/

	public void setFullScreen(boolean fullscreen) {
		setFullScreen(fullscreen, false);
	}

	protected void setFullScreen(boolean fullscreen, boolean override) {
		// Tears down the previous animator, frame and canvas, then builds a new frame or reuses
		// the container, a new canvas with its listeners, and a new animator, and shows the result
		// windowed or fullscreen.
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice gd = ge.getDefaultScreenDevice();

		if (fullscreen == isFullscreen && !override) return;

		// The old animator must stop before its canvas is discarded; a new one is created below.
		if (animator != null && animator.isAnimating()) {
			animator.stop();
		}
		animator = null;

		// The current content is detached from the old pane so setContent can add it to the new
		// one.
		if (contentPane != null && content != null) {
			contentPane.remove(content);
		}
		contentPane = null;

		Rectangle bounds = null;

		boolean wasMenuBarVisible = false;
		if (frame != null) {
			// bounds is only tested for null later: replacing a windowed frame skips pack and
			// centering.
			if (!isFullscreen) {
				bounds = frame.getBounds();
			}

			// Menu bar presence is captured before the frame is destroyed so the new frame gets
			// the same state.
			wasMenuBarVisible = (frame instanceof JFrame ? ((JFrame)frame).getJMenuBar() : frame.getMenuBar()) != null;

			frame.removeAll();
			frame.setVisible(false);
			frame.dispose();
			frame = null;
		} else if (container != null) {
			// The container gets the listener back only if the new mode is windowed.
			container.removeFocusListener(focusListener);
		}

		isFullscreen = fullscreen;
		// Embedded windowed mode uses the container; standalone mode and embedded fullscreen both
		// build a new frame.
		if (container != null && !isFullscreen) {
			container.addFocusListener(focusListener);
			if (container instanceof JApplet) {
				contentPane = ((JApplet)container).getContentPane();
			} else {
				contentPane = container;
			}
		} else {
			//Recreate frame
			if (useJFrame) {
				JFrame f = new JFrame();
				// Closing then goes only through the windowClosing handler added below, which
				// disposes the game while holding its lock.
				f.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
				contentPane = f.getContentPane();
				frame = f;
			} else {
				frame = new Frame();
				contentPane = frame;
			}
			frame.setUndecorated(isFullscreen);
			frame.setTitle(subTitle.length() > 0 ? title+"    |    "+subTitle : title);
			frame.setFocusable(false);
			frame.setIconImages(frameIcons);
			frame.addWindowListener(new WindowAdapter() {
				@Override
				public void windowClosing(WindowEvent e) {
					synchronized (game) {
						game.dispose();
					}
				}
			});
			frame.addWindowFocusListener(focusListener);
		}

		// Set so that setMenuBarVisible does not return early: null to attach a new bar, a bar to clear it.
		menuBar = wasMenuBarVisible ? null : createMenuBar();
		setMenuBarVisible(wasMenuBarVisible);

		GLCapabilities cap = new GLCapabilities(GLProfile.get(GLProfile.GL2));
		cap.setSampleBuffers(false);

		// The init flag is copied from the old listener so resources are not loaded again for the
		// new canvas.
		boolean gameInited = false;
		if (glEventListener != null) {
			gameInited = glEventListener.gameInited;
		}

		// Rounds the target rate to the nearest whole number of frames per second.
		animator = new GameFrameAnimator((int)(targetFPS+.5f));
		glEventListener = new GameFrameGLEventListener(game, animator, input, inputAccum, debugGL);
		glEventListener.gameInited = gameInited;
		// destroy is overridden with an empty body, so calls to it on this canvas have no effect.
		canvas = new GLCanvas(cap) {
			private static final long serialVersionUID = 0L;
			@Override
			public void destroy() {
			}
		};
		canvas.addGLEventListener(glEventListener);
		// AWT repaint requests are ignored; frames come from the animator.
		canvas.setIgnoreRepaint(true);

		InputListener inputListener = new InputListener();
		canvas.addKeyListener(inputListener);
		canvas.addMouseListener(inputListener);
		canvas.addMouseMotionListener(inputListener);
		canvas.addMouseWheelListener(inputListener);

		MouseListener ml = createMouseListener();
		if (ml != null) {
			canvas.addMouseListener(ml);
		}

		MouseMotionListener mml = createMouseMotionListener();
		if (mml != null) {
			canvas.addMouseMotionListener(mml);
		}

		contentPane.setLayout(new BorderLayout());
		// A non-GL component shown before the rebuild is put back; on the first build content is
		// null, so the new canvas is shown.
		setContent(content, BorderLayout.CENTER);

		if (!fullscreen) {
			gd.setFullScreenWindow(null);

			//Determine initial size of the canvas
			if (fullScreenSize.width >= 800 && fullScreenSize.height >= 600) {
				content.setPreferredSize(new Dimension(800, 600));
			} else {
				content.setPreferredSize(fullScreenSize);
			}

			if (frame != null) {
				// bounds is null for a brand-new window, which is then packed and centered on
				// screen.
				if (bounds == null) {
					frame.pack();
					frame.setLocationRelativeTo(null);
				}
				frame.toFront();
				frame.setVisible(true);
			}
		} else {
			//Set fullscreen window
			if (trueFullscreen && gd.isFullScreenSupported()) {
				gd.setFullScreenWindow(frame);
			}

			//Update display mode
			GuiUtil.trySetDisplayMode(getFullScreenSize());

			// Without exclusive mode the frame covers the screen size, plus one pixel in height.
			if (!trueFullscreen || !gd.isFullScreenSupported()) {
				Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
				frame.setBounds(0, 0, size.width, size.height + 1);
			}

			frame.setVisible(true);
		}

		content.requestFocus();
		// The canvas always joins the new animator, but animation starts only if the canvas is the
		// shown content.
		animator.add(canvas);
		if (content == canvas) {
			animator.start();
		}
	}

	/*-----------------------------------------------------------*/

	private class InputListener implements KeyListener, MouseListener,
		MouseMotionListener, MouseWheelListener
	{
		/**
		 * Forwards key codes and mouse events into the shared accumulator; drags count as moves,
		 * while typed keys, clicks, enter and exit are ignored.
		 */
		@Override
		public void keyPressed(KeyEvent event)  {
			inputAccum.onKeyPressed(event.getKeyCode());
		}
		@Override
		public void keyReleased(KeyEvent event) {
			inputAccum.onKeyReleased(event.getKeyCode());
		}

		@Override
		public void keyTyped(KeyEvent event) {
		}
		@Override
		public void mouseClicked(MouseEvent e) {
		}
		@Override
		public void mouseEntered(MouseEvent e) {
		}
		@Override
		public void mouseExited(MouseEvent e) {
		}
		@Override
		public void mousePressed(MouseEvent e) {
			inputAccum.onMousePressed(e);
		}
		@Override
		public void mouseReleased(MouseEvent e) {
			inputAccum.onMouseReleased(e);
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			inputAccum.onMouseMoved(e);
		}
		@Override
		public void mouseMoved(MouseEvent e) {
			inputAccum.onMouseMoved(e);
		}

		@Override
		public void mouseWheelMoved(MouseWheelEvent e) {
			inputAccum.onMouseScrolled(e);
		}

	}

	/*-----------------------------------------------------------*/

	private static class FrameFocusListener implements FocusListener, WindowFocusListener {

		private InputAccumulator inputAccum;
		private UserInput input;

		public FrameFocusListener(InputAccumulator ia, UserInput ui) {
			inputAccum = ia;
			input = ui;
		}

		/**
		 * Every gain or loss of focus, whether by the component or the window, clears both
		 * accumulated and current input so keys held across the change are dropped.
		 */
		@Override
		public void focusGained(FocusEvent e) {
			inputAccum.clearAll();
			input.clearAll();
		}

		@Override
		public void focusLost(FocusEvent e) {
			inputAccum.clearAll();
			input.clearAll();
		}

		@Override
		public void windowGainedFocus(WindowEvent e) {
			inputAccum.clearAll();
			input.clearAll();
		}

		@Override
		public void windowLostFocus(WindowEvent e) {
			inputAccum.clearAll();
			input.clearAll();
		}

	}

}
