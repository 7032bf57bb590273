/*
 * Checks that a GameLevel reaches its game's image store: the level's loadResources, run from
 * HostedGame's load hook, fetches a green image that the draw hook then paints over the red fill.
 */
package nl.zalrerio.game;

import static org.junit.Assert.*;

import java.awt.Color;

import nl.zalrerio.game.gl.GLImage;
import nl.zalrerio.game.gl.GLManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 12: a level's resource hook reaches the game's image store through getGame. */
public class GameLevelTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	static class Level extends GameLevel {
		GLImage image;

		Level(GameBase game) {
			super(game);
		}

		@Override
		public void loadResources() {
			image = getGame().getImageStore().getImage("level.png", true);
		}
	}

	@Test(timeout = 60000)
	public void levelLoadsThroughItsGameOnceGLIsUp() throws Exception {
		HostedGame.writeImage(tmp.getRoot(), "level.png", 32, 32, Color.GREEN);
		final HostedGame game = new HostedGame(HostedGame.config("Levels", 400, 300), tmp.getRoot());
		final Level level = new Level(game);
		assertSame(game, level.getGame());
		// The level loads during the game's own resource load, once GL is running, rather than
		// being called directly.
		game.loadHook = new Runnable() {
			public void run() {
				level.loadResources();
			}
		};
		game.drawHook = new HostedGame.Hook<GLManager>() {
			public void run(GLManager glm) {
				glm.setColor(1, 1, 1, 1);
				level.image.draw(glm, 100, 100, 200, 100);
			}
		};
		game.start(null);
		game.waitFrames(3);
		// (200, 150) is the centre of the 200x100 image drawn at (100, 100).
		assertEquals(0xFF00FF00, game.grab().at(200, 150));
		game.disposeAndWait();
	}

}
