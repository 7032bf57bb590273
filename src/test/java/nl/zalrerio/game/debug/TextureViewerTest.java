package nl.zalrerio.game.debug;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

import nl.zalrerio.game.ConfigBase;
import nl.zalrerio.game.HostedGame;
import nl.zalrerio.game.HostedGame.Pixels;
import nl.zalrerio.game.gl.GLImage;
import nl.zalrerio.game.gl.GLTexture;
import nl.zalrerio.game.gl.TextureState;
import nl.zalrerio.game.input.UserInput;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 11: with the debug setting on, F12 shows the texture viewer over the game, F11 zooms. */
public class TextureViewerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private volatile GLImage white;
	private volatile boolean gameSawKey;
	private volatile List<String> shown = new ArrayList<String>();

	private static void key(final HostedGame game, final int id, final int code) throws Exception {
		HostedGame.onEdt(new Runnable() {
			public void run() {
				game.canvas().dispatchEvent(new KeyEvent(game.canvas(), id, System.currentTimeMillis(), 0, code,
						KeyEvent.CHAR_UNDEFINED));
			}
		});
		game.waitFrames(2);
	}

	/** Pixels that are white, or white under the viewer's tint: red stays full. */
	private static int countWhite(Pixels p) {
		int n = 0;
		for (int c : p.argb) {
			if (Pixels.r(c) > 240 && Pixels.g(c) > 40) n++;
		}
		return n;
	}

	@Test(timeout = 60000)
	public void f12ShowsTexturesOverTheGameAndF11ZoomsOne() throws Exception {
		HostedGame.writeImage(tmp.getRoot(), "white.png", 64, 64, Color.WHITE);
		ConfigBase config = HostedGame.config("Debug", 400, 300);
		config.setPropertyValue("debug", true);
		final HostedGame game = new HostedGame(config, tmp.getRoot());
		game.color = new float[] {0, 0, 1};
		game.loadHook = new Runnable() {
			public void run() {
				white = game.getImageStore().getImage("white.png", true);
			}
		};
		game.updateHook = new HostedGame.Hook<UserInput>() {
			public void run(UserInput in) {
				gameSawKey |= in.isKeyPressed(KeyEvent.VK_F11) || in.isKeyPressed(KeyEvent.VK_F12);
				// The textures the viewer lays out in this frame, in its order.
				TreeSet<String> ids = new TreeSet<String>();
				for (GLTexture t : game.getImageStore().getTextures()) {
					if (t.getState() != TextureState.UNLOADED) ids.add(t.getId());
				}
				shown = new ArrayList<String>(ids);
			}
		};
		game.start(null);
		game.waitFrames(3);
		assertEquals(0xFF0000FF, game.grab().at(200, 150));

		key(game, KeyEvent.KEY_PRESSED, KeyEvent.VK_F12);
		key(game, KeyEvent.KEY_RELEASED, KeyEvent.VK_F12);
		game.waitFrames(3);
		Pixels grid = game.grab();

		// Where the grid put the white texture; outside the cells the game shows half dimmed.
		List<String> ids = shown;
		Dimension cells = new TextureViewer().layout(400, 300, ids.size());
		float s = Math.min(400f / cells.width, 300f / cells.height);
		float xo = (400 - s * cells.width) / 2, yo = (300 - s * cells.height) / 2;
		int i = ids.indexOf(white.getTexture().getId());
		int cx = (int)(xo + (i % cells.width) * s + s / 2), cy = (int)(yo + (i / cells.width) * s + s * .6f);
		int outside = grid.at(xo > 2 ? 1 : 200, xo > 2 ? 150 : 1);
		assertEquals(0, Pixels.r(outside));
		assertEquals(128, Pixels.b(outside), 8);
		assertTrue(Pixels.r(grid.at(cx, cy)) > 240);

		final Component c = game.canvas();
		final int mx = cx, my = cy;
		HostedGame.onEdt(new Runnable() {
			public void run() {
				c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, mx, my, 0, false));
			}
		});
		key(game, KeyEvent.KEY_PRESSED, KeyEvent.VK_F11);
		key(game, KeyEvent.KEY_RELEASED, KeyEvent.VK_F11);
		Pixels zoomed = game.grab();
		// One square cell of 300 in the middle, filled by the white texture below its caption.
		assertTrue(Pixels.r(zoomed.at(200, 200)) > 240);
		assertEquals(128, Pixels.b(zoomed.at(20, 150)), 8);
		assertTrue(countWhite(zoomed) > 2 * countWhite(grid));

		key(game, KeyEvent.KEY_PRESSED, KeyEvent.VK_F12);
		assertEquals(0xFF0000FF, game.grab().at(200, 150));
		assertFalse(gameSawKey);
		game.disposeAndWait();
	}

	@Test
	public void gridKeepsTheLargestCells() {
		TextureViewer tv = new TextureViewer();
		assertEquals(new Dimension(2, 2), tv.layout(800, 600, 4));
		assertEquals(new Dimension(3, 3), tv.layout(600, 600, 9));
	}

}
