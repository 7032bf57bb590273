package nl.zalrerio.game.input;

import static org.junit.Assert.*;

import java.awt.AWTEvent;
import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.util.ArrayList;
import java.util.List;

import nl.zalrerio.game.HostedGame;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 10: AWT events on the hosted game's canvas reach its update as keys, mouse and wheel. */
public class UserInputTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** What one frame's update saw, asked in the order a game asks. */
	static class Seen {
		boolean pressed, held, consumed, pressedAfter, down, buttonConsumed;
		int x, y, scroll;
	}

	private final List<Seen> seen = new ArrayList<Seen>();

	/** Sends the events between two frames and returns what the next frame saw. */
	private Seen step(final HostedGame game, final AWTEvent... events) throws Exception {
		final int[] next = new int[1];
		// The canvas is displayed on the event thread, so nothing draws while these go in.
		HostedGame.onEdt(new Runnable() {
			public void run() {
				for (AWTEvent e : events) {
					game.canvas().dispatchEvent(e);
				}
				next[0] = game.frames + 1;
			}
		});
		game.waitFor(next[0]);
		synchronized (game) {
			return seen.get(next[0] - 1);
		}
	}

	private static MouseEvent mouse(Component c, int id, int x, int y, int button) {
		return new MouseEvent(c, id, System.currentTimeMillis(), button == 0 ? 0 : InputEvent.BUTTON1_DOWN_MASK,
				x, y, 1, false, button);
	}

	@Test(timeout = 60000)
	public void keysMouseAndWheelReachTheGameInItsCoordinates() throws Exception {
		// 1600x600 in an 800x600 canvas: scale 2, with 150-pixel bars above and below.
		final HostedGame game = new HostedGame(HostedGame.config("Input", 1600, 600), tmp.getRoot());
		game.updateHook = new HostedGame.Hook<UserInput>() {
			public void run(UserInput in) {
				Seen s = new Seen();
				s.pressed = in.isKeyPressed(KeyEvent.VK_A);
				s.held = in.isKeyHeld(KeyEvent.VK_A);
				s.consumed = in.consumeKey(KeyEvent.VK_A);
				s.pressedAfter = in.isKeyPressed(KeyEvent.VK_A);
				s.down = in.isMouseButtonDown(MouseEvent.BUTTON1);
				s.buttonConsumed = in.consumeMouseButton(MouseEvent.BUTTON1);
				s.x = in.getMouseX();
				s.y = in.getMouseY();
				s.scroll = in.getMouseScroll();
				seen.add(s);
			}
		};
		game.start(null);
		game.waitFrames(3);
		Component c = game.canvas();
		assertEquals(800, c.getWidth());
		assertEquals(600, c.getHeight());
		long t = System.currentTimeMillis();

		Seen s = step(game, new KeyEvent(c, KeyEvent.KEY_PRESSED, t, 0, KeyEvent.VK_A, 'a'),
				mouse(c, MouseEvent.MOUSE_MOVED, 100, 200, 0),
				mouse(c, MouseEvent.MOUSE_PRESSED, 100, 200, MouseEvent.BUTTON1),
				new MouseWheelEvent(c, MouseEvent.MOUSE_WHEEL, t, 0, 100, 200, 0, false,
						MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1),
				new MouseWheelEvent(c, MouseEvent.MOUSE_WHEEL, t, 0, 100, 200, 0, false,
						MouseWheelEvent.WHEEL_UNIT_SCROLL, 3, 1));
		assertTrue(s.pressed && s.held && s.consumed);
		assertFalse(s.pressedAfter);
		assertTrue(s.down && s.buttonConsumed);
		assertEquals(200, s.x);
		assertEquals(100, s.y);
		assertEquals(2, s.scroll);

		// Next frame: the key is held but no longer pressed, the held button stays consumed.
		s = step(game);
		assertTrue(s.held);
		assertFalse(s.pressed || s.consumed);
		assertTrue(s.down);
		assertFalse(s.buttonConsumed);
		assertEquals(200, s.x);
		assertEquals(0, s.scroll);

		s = step(game, new KeyEvent(c, KeyEvent.KEY_RELEASED, t, 0, KeyEvent.VK_A, 'a'),
				mouse(c, MouseEvent.MOUSE_RELEASED, 400, 450, MouseEvent.BUTTON1),
				mouse(c, MouseEvent.MOUSE_MOVED, 400, 450, 0));
		assertFalse(s.held || s.pressed || s.down);
		assertEquals(800, s.x);
		assertEquals(600, s.y);

		game.disposeAndWait();
	}

}
