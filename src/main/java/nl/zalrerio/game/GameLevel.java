package nl.zalrerio.game;

/**
 * Base for levels. The resource hooks do nothing unless overridden.
 */
public class GameLevel {

	private final GameBase game;

	public GameLevel(GameBase game) {
		this.game = game;
	}

	public void loadResources() {
	}

	public void unloadResources() {
	}

	/**
	 * Returns the main {@link GameBase} object.
	 */
	public GameBase getGame() {
		return game;
	}

}
