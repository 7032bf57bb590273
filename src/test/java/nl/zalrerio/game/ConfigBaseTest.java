/*
 * Checks ConfigBase end to end: its default values, that the graphics, audio and game views write
 * under their own key prefixes, and that saving and then loading into a fresh ConfigBase brings
 * back each changed value, untouched defaults and a TextStyle property with colour and underline.
 */
package nl.zalrerio.game;

import static org.junit.Assert.*;

import java.awt.Font;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import nl.zalrerio.game.text.TextStyle;

import org.junit.Test;

public class ConfigBaseTest {

	@Test
	public void defaultsViewsAndSaveLoadWithTextStyle() throws IOException {
		ConfigBase config = new ConfigBase();
		assertEquals(60, config.getGraphics().getFPS());
		assertEquals(800, config.getGraphics().getWidth());
		assertEquals(600, config.getGraphics().getHeight());
		assertEquals(64 * 1024 * 1024, config.getGraphics().getTextureMemory());
		assertFalse(config.getGraphics().getStartFullscreen());
		assertTrue(config.getGraphics().isGLSLEnabled());
		assertEquals(1f, config.getAudio().getBGMVolume(), 0f);
		assertEquals("Danmaku Time", config.getGame().getGameName());
		assertFalse(config.isDebug());
		// Off Windows, fullscreen is always exclusive
		assertTrue(config.getUseTrueFullscreen());

		// Each view keeps its values under its own prefix
		config.getGraphics().setTextureMemory(12345);
		config.getGraphics().setStartFullscreen(true);
		config.getAudio().setSFXVolume(0.25f);
		// The view's setter lands under graphics.textureMemory in the shared store, while the bare
		// key stays unset.
		assertEquals(12345, config.getProperty("graphics.textureMemory"));
		assertEquals(0.25f, config.getProperty("audio.sfxVolume"));
		assertNull(config.getProperty("textureMemory"));
		config.setPropertyValue("debug", true);

		TextStyle style = new TextStyle("serif", Font.BOLD, 18f, 5);
		style.setColor(0x80FF0000);
		style.setUnderlined(true);
		// The property is first set with a plain style, then its value is replaced, so the saved
		// value is the bold, tinted, underlined one.
		config.setProperty("game.titleStyle", new TextStyle("sans", Font.PLAIN, 12f, 7));
		config.setPropertyValue("game.titleStyle", style);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		config.save(out);
		// The saved text must name the property's type as textStyle.
		assertTrue(out.toString("UTF-8").contains("\"textStyle\""));

		ConfigBase loaded = new ConfigBase();
		loaded.load(new ByteArrayInputStream(out.toByteArray()));
		assertEquals(12345, loaded.getGraphics().getTextureMemory());
		assertTrue(loaded.getGraphics().getStartFullscreen());
		assertEquals(0.25f, loaded.getAudio().getSFXVolume(), 0f);
		assertEquals(1f, loaded.getAudio().getBGMVolume(), 0f);
		assertEquals(60, loaded.getGraphics().getFPS());
		assertTrue(loaded.isDebug());
		// TextStyle compares by value, so this checks that font, size, anchor, colour 0x80FF0000
		// and underline all came back.
		assertEquals(style, loaded.getProperty("game.titleStyle"));
	}

}
