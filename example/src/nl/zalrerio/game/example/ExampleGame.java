package nl.zalrerio.game.example;

import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.IOException;

import nl.zalrerio.game.ConfigBase;
import nl.zalrerio.game.GameBase;
import nl.zalrerio.game.ResourceManager;
import nl.zalrerio.game.gl.GLImage;
import nl.zalrerio.game.gl.GLManager;
import nl.zalrerio.game.input.UserInput;
import nl.zalrerio.game.text.ParagraphRenderer;
import nl.zalrerio.game.text.StyledText;
import nl.zalrerio.game.text.TextStyle;
import nl.zalrerio.game.text.layout.ParagraphLayouter;

/**
 * The library's example game: draws an image, a crop of it named in img.xml and a line of text
 * in a built-in font, and plays a sound when space is pressed. Started from the project root, it
 * reads its resources from example/res.
 */
public class ExampleGame extends GameBase {

	private GLImage image, face;
	private ParagraphRenderer text;

	public ExampleGame(ConfigBase config) {
		super(config, new ResourceManager(new File("example").toURI()));
	}

	@Override
	public void loadResources() {
		super.loadResources();

		image = getImageStore().getImage("example.png", true);
		face = getImageStore().getImage("example.png#face", true);

		text = new ParagraphRenderer(getImageStore(), new ParagraphLayouter());
		text.setDefaultStyle(new TextStyle("sans serif", Font.PLAIN, 24f, 7));
		text.setBounds(new Rectangle(40, 40, 560, 40));
	}

	@Override
	public void update(UserInput input, float dt) {
		super.update(input, dt);

		if (input.consumeKey(KeyEvent.VK_SPACE)) {
			getResourceManager().getSoundManager().playSound("beep.wav", 1, 1f);
		}
	}

	@Override
	public void draw(GLManager glm) {
		text.drawLayout(glm, text.getLayout(glm, new StyledText("Press space to play a sound")));
		image.draw(glm, 40, 120);
		face.draw(glm, 240, 120, 192, 192);

		super.draw(glm);
	}

	public static void main(String[] args) throws IOException {
		ConfigBase config = new ConfigBase();
		config.getGame().setPropertyValue("gameName", "Example Game");
		config.getGraphics().setPropertyValue("width", 640);
		config.getGraphics().setPropertyValue("height", 360);

		new ExampleGame(config).start(null);
	}

}
