/*
 * Runs the engine's window hosting under a real display through HostedGame: a windowed game
 * letterboxed at its own resolution, switches between fullscreen and windowed frames, embedding in
 * a caller's panel, a shown menu bar kept across a fullscreen switch, and the program ending when
 * its window is closed. Each test starts the game and waits for a few updated frames so the canvas
 * has drawn, then grabs the canvas pixels and checks them with assertLetterboxed. The close test
 * runs CloseMain in a separate JVM because it needs the whole process to exit.
 */
package nl.zalrerio.game;

import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Window;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import nl.zalrerio.game.HostedGame.Pixels;
import nl.zalrerio.game.gl.GLManager;
import nl.zalrerio.game.input.UserInput;
import nl.zalrerio.game.sound.SoundManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 1: hosting a game in a window (GameBase, GameFrameBase, its animator and GL listener). */
public class GameFrameBaseTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** 400x300, green top-left quadrant on red, so placement and orientation show. */
	private HostedGame newGame(ConfigBase config) {
		// Resources are read from the temporary folder, so no archive or server is involved.
		HostedGame game = new HostedGame(config, tmp.getRoot());
		game.drawHook = new HostedGame.Hook<GLManager>() {
			public void run(GLManager glm) {
				glm.setColor(0, 1, 0, 1);
				// Over HostedGame's red fill this paints the top-left 200x150 green, one quarter
				// of the 400x300 game.
				glm.fillRect(0, 0, 200, 150);
			}
		};
		return game;
	}

	/** Checks the letterboxed 400x300 picture: black bars, quadrants where they belong. */
	private static void assertLetterboxed(Pixels p) {
		// Scale that fits 400x300 inside the canvas; an 800x300 canvas gives s = min(2, 1) = 1, so
		// dx = 200 and dy = 0.
		float s = Math.min(p.w / 400f, p.h / 300f);
		int dx = Math.round((p.w - 400 * s) / 2), dy = Math.round((p.h - 300 * s) / 2);
		// Centres of three quadrants: top-left green, top-right and bottom-left red, which also
		// shows the picture is not flipped.
		assertEquals(0xFF00FF00, p.at(dx + Math.round(100 * s), dy + Math.round(75 * s)));
		assertEquals(0xFFFF0000, p.at(dx + Math.round(300 * s), dy + Math.round(75 * s)));
		assertEquals(0xFFFF0000, p.at(dx + Math.round(100 * s), dy + Math.round(225 * s)));
		// The bars are checked only when wider than two pixels, halfway across each bar at mid
		// height.
		if (dx > 2) {
			assertEquals(0xFF000000, p.at(dx / 2, p.h / 2));
			assertEquals(0xFF000000, p.at(p.w - 1 - dx / 2, p.h / 2));
		}
	}

	private static JFrame frameOf(HostedGame game) {
		return (JFrame)SwingUtilities.getWindowAncestor(game.canvas());
	}

	@Test(timeout = 60000)
	public void hostsGameInWindowLetterboxedAtItsResolution() throws Exception {
		ConfigBase config = HostedGame.config("Host Test", 400, 300);
		// The fps set here is checked below through the update count and dt.
		config.getGraphics().setPropertyValue("fps", 30);
		config.getGraphics().setTextureMemory(12345678);
		config.getAudio().setBGMVolume(.3f);
		config.getAudio().setSFXVolume(.4f);
		final HostedGame game = newGame(config);
		game.start(null);
		game.waitFrames(3);
		final GameFrameBase gf = game.getGameFrame();
		final JFrame frame = frameOf(game);

		// The config reached the frame, the image store and the sound manager; loaded once.
		assertEquals("Host Test", frame.getTitle());
		assertEquals(1, game.loads);
		assertEquals(12345678, game.getImageStore().getTextureMemory());
		SoundManager sm = game.getResourceManager().getSoundManager();
		assertEquals(.3f, sm.getBGMVolume(), 0);
		assertEquals(.4f, sm.getSFXVolume(), 0);

		// Per-frame updates at the configured rate, the first one with a sane time too.
		assertTrue(game.firstDt > 0 && game.firstDt < .2f);
		// Counted over one second; 5 to 33 allows a slow display while ruling out a rate well
		// above 30.
		int f0 = game.frames;
		Thread.sleep(1000);
		int n = game.frames - f0;
		assertTrue("frames in 1 s: " + n, n >= 5 && n <= 33);
		// dt is in seconds, so at 30 fps it sits near 0.033.
		assertEquals(1 / 30f, game.lastDt, .05f);

		// A wider window: the game keeps its resolution and is letterboxed.
		HostedGame.onEdt(new Runnable() {
			public void run() {
				// Resized on the event thread through onEdt, as Swing components are changed
				// there.
				frame.setSize(800, 300);
				frame.validate();
			}
		});
		game.waitFrames(3);
		Pixels p = game.grab();
		assertEquals(800, p.w);
		// The game's own size stays 400x300 even though the canvas is now 800 wide.
		assertEquals(400, game.getRealWidth());
		assertEquals(300, game.getRealHeight());
		assertLetterboxed(p);

		HostedGame.onEdt(new Runnable() {
			public void run() {
				gf.setSubTitle("Level 2");
				// The subtitle is joined to the game name with four spaces, a bar and four spaces;
				// null removes it again.
				assertEquals("Host Test    |    Level 2", frame.getTitle());
				gf.setSubTitle(null);
				assertEquals("Host Test", frame.getTitle());

				BufferedImage icon = new BufferedImage(64, 64, BufferedImage.TYPE_INT_ARGB);
				gf.setIcon(icon, true);
				List<Image> icons = frame.getIconImages();
				// With true the frame gets two icons: one 32 pixels wide first, then the given
				// 64-pixel image itself.
				assertEquals(2, icons.size());
				assertEquals(32, icons.get(0).getWidth(null));
				assertSame(icon, icons.get(1));

				gf.setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
				assertEquals(Cursor.CROSSHAIR_CURSOR, game.canvas().getCursor().getType());
			}
		});

		// disposeAndWait returns once the image store is unloaded; by then the frame must be
		// disposed and the game frame inactive.
		game.disposeAndWait();
		assertFalse(frame.isDisplayable());
		assertFalse(gf.isActive());
	}

	@Test(timeout = 60000)
	public void startsFullscreenSwitchesToWindowAndBack() throws Exception {
		ConfigBase config = HostedGame.config("Fullscreen Test", 400, 300);
		config.getGraphics().setStartFullscreen(true);
		final HostedGame game = newGame(config);
		game.start(null);
		game.waitFrames(3);
		final GameFrameBase gf = game.getGameFrame();
		JFrame full = frameOf(game);
		assertTrue(gf.isFullscreen());
		assertTrue(full.isUndecorated());
		Pixels p = game.grab();
		// A fullscreen frame covers the screen, so this expects a display of at least 1280x1024.
		assertTrue(p.w >= 1280 && p.h >= 1024);
		assertLetterboxed(p);

		HostedGame.onEdt(new Runnable() {
			public void run() {
				// Keeps the event thread busy until the animator's next frame waits for it, so
				// stopping the animator here must not wait for the animator's thread.
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					throw new RuntimeException(e);
				}
				gf.setSubTitle("Stage 3");
				// The switch replaces the frame: the old undecorated one is disposed and a new
				// decorated one holds the canvas.
				gf.setFullScreen(false);
			}
		});
		game.waitFrames(3);
		assertFalse(gf.isFullscreen());
		assertFalse(full.isDisplayable());
		assertFalse(frameOf(game).isUndecorated());
		// The rebuilt frame keeps the subtitle.
		assertEquals("Fullscreen Test    |    Stage 3", frameOf(game).getTitle());
		p = game.grab();
		assertEquals(400, p.w);
		assertLetterboxed(p);

		HostedGame.onEdt(new Runnable() {
			public void run() {
				gf.setFullScreen(true);
			}
		});
		game.waitFrames(3);
		assertTrue(frameOf(game).isUndecorated());
		assertLetterboxed(game.grab());
		// Textures come back in each new context, the resources are loaded only once.
		assertEquals(1, game.loads);
		game.disposeAndWait();
	}

	@Test(timeout = 60000)
	public void embedsInGivenContainer() throws Exception {
		final JFrame host = new JFrame("Host");
		final JPanel panel = new JPanel();
		final HostedGame game = newGame(HostedGame.config("Embedded", 400, 300));
		// An array so the listener, an inner class, can write its result back.
		final boolean[] removedOnEdt = {false};
		HostedGame.onEdt(new Runnable() {
			public void run() {
				// Closed as a user would: the host disposes itself, its listener disposes the game.
				host.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				host.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e) {
						game.dispose();
					}
				});
				panel.addContainerListener(new ContainerAdapter() {
					public void componentRemoved(ContainerEvent e) {
						// Runs when the game takes its canvas out of the panel; the test requires
						// that to happen on the event thread.
						removedOnEdt[0] = SwingUtilities.isEventDispatchThread();
					}
				});
				host.setContentPane(panel);
				host.setSize(600, 300);
				host.setVisible(true);
			}
		});
		try {
			// Passing the panel embeds the canvas there instead of giving the game a frame of its
			// own.
			game.start(panel);
			game.waitFrames(3);
			assertTrue(game.getGameFrame().isEmbedded());
			assertSame(panel, game.canvas().getParent());
			assertSame(host, SwingUtilities.getWindowAncestor(game.canvas()));
			Pixels p = game.grab();
			assertEquals(600, p.w);
			assertLetterboxed(p);

			HostedGame.onEdt(new Runnable() {
				public void run() {
					// Fires WINDOW_CLOSING directly, so the listener above disposes the game and
					// DISPOSE_ON_CLOSE disposes the host.
					host.dispatchEvent(new WindowEvent(host, WindowEvent.WINDOW_CLOSING));
				}
			});
			game.disposeAndWait();
			assertFalse(host.isDisplayable());
			// Disposing the game took its canvas out of the panel.
			assertEquals(0, panel.getComponentCount());
			assertTrue(removedOnEdt[0]);
		} finally {
			// Runs even when an assertion failed, so the host window does not outlive the test.
			host.dispose();
		}
	}

	@Test(timeout = 60000)
	public void fullscreenSwitchKeepsShownMenuBar() throws Exception {
		HostedGame game = newGame(HostedGame.config("Menu Test", 400, 300));
		// Built by hand instead of through game.start, so createMenuBar can be overridden to
		// supply a menu bar.
		final GameFrameBase gf = new GameFrameBase("Menu Test", 400, 300, 30, false, false, false, true) {
			protected JMenuBar createMenuBar() {
				return new JMenuBar();
			}
		};
		// With game.start bypassed, the resources are opened here before the frame starts the
		// game.
		game.getResourceManager().open("Menu Test", null);
		gf.start(game, null);
		game.waitFrames(3);
		try {
			HostedGame.onEdt(new Runnable() {
				public void run() {
					gf.setMenuBarVisible(true);
					gf.setFullScreen(true);
				}
			});
			// Once onEdt returns the switch is done, and the frame now holding the canvas must
			// still carry a menu bar.
			assertNotNull(((JFrame)SwingUtilities.getWindowAncestor((Component)gf.getGLCanvas())).getJMenuBar());
		} finally {
			// The frame was started by hand, so it is disposed here even when the assertion fails.
			gf.dispose();
		}
	}

	/** Started in its own JVM: closes its window from within a frame and must end by itself. */
	public static class CloseMain {
		public static void main(String[] args) throws Exception {
			final HostedGame game = new HostedGame(HostedGame.config("Close Test", 200, 150), new File(args[0]));
			game.updateHook = new HostedGame.Hook<UserInput>() {
				public void run(UserInput input) {
					// frames is raised only after this hook returns, so the close event is posted
					// in exactly one update.
					if (game.frames == 10) {
						Window w = SwingUtilities.getWindowAncestor(game.canvas());
						// Posted to the event queue, as a click on the window's close button would
						// be.
						w.getToolkit().getSystemEventQueue().postEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING));
					}
				}
			};
			// Runs only when the JVM shuts down and prints whether the image store was unloaded,
			// for the parent test to read.
			Runtime.getRuntime().addShutdownHook(new Thread() {
				public void run() {
					System.out.println("unloaded=" + (game.getImageStore() == null));
				}
			});
			// start returns at once; the process must then end by itself after the window closes.
			game.start(null);
		}
	}

	@Test(timeout = 60000)
	public void closingTheWindowDisposesTheGameAndEndsTheProgram() throws Exception {
		File out = tmp.newFile("out.txt");
		// Same java binary and classpath as the test, with the temporary folder as the game's
		// resource folder.
		ProcessBuilder pb = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
				"-cp", System.getProperty("java.class.path"), CloseMain.class.getName(), tmp.getRoot().getPath());
		pb.redirectErrorStream(true);
		pb.redirectOutput(out);
		Process proc = pb.start();
		// A process still alive after 60 s is killed, so the test fails instead of hanging.
		boolean ended = proc.waitFor(60, TimeUnit.SECONDS);
		if (!ended) proc.destroyForcibly();
		String log = new String(Files.readAllBytes(out.toPath()), StandardCharsets.UTF_8);
		assertTrue("still running:\n" + log, ended);
		// The exit code must be 0, with the output as the failure message.
		assertEquals(log, 0, proc.exitValue());
		// unloaded=true shows the game was disposed before the JVM shut down.
		assertTrue(log, log.contains("unloaded=true"));
	}

}
