/*
 * Holds the game's preferences in one store. Construction sets the top-level defaults for debug
 * and exclusive fullscreen and builds three views over the same store, with the prefixes game.,
 * graphics. and audio., each setting its own defaults. installDefaultHandlers adds to the parent's
 * XML handlers, so that TextStyle values can be saved and loaded under the name textStyle.
 */
package nl.zalrerio.game;

import java.util.Map;

import nl.zalrerio.common.PreferenceStore;
import nl.zalrerio.common.PreferenceStoreView;
import nl.zalrerio.common.SystemUtil;
import nl.zalrerio.common.collections.Typed;
import nl.zalrerio.common.xml.XmlElement;
import nl.zalrerio.game.text.TextStyle;

public class ConfigBase extends PreferenceStore {

	private GameView game;
	private GraphicsView graphics;
	private AudioView audio;
	
	public ConfigBase() {
		game = new GameView(this);
		graphics = new GraphicsView(this);
		audio = new AudioView(this);

		setProperty("debug", false);
		setProperty(new Typed("os.windows.fullscreenExclusive", Boolean.class, false));
	}
	
	//Functions
	@Override
	protected void installDefaultHandlers(Map<String, SaverLoader> handlerStore,
			Map<String, String> classNameMapping)
	{
		super.installDefaultHandlers(handlerStore, classNameMapping);
		
		handlerStore.put(TextStyle.class.getName(), new SaverLoader() {
			@Override
			public Object fromXml(String typeName, XmlElement xml) {
				// A style that fails to parse loads as null instead of aborting the whole load.
				try {
					return TextStyle.fromXml(typeName, xml);
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void toXml(XmlElement xml, Typed value) {
				((TextStyle)value.getValue()).save(xml);
			}
		});		
		// Maps the class name to the shorter name textStyle used in saved XML.
		classNameMapping.put(TextStyle.class.getName(), "textStyle");
	}
	
	//Getters
	public GameView getGame() {
		return game;
	}
	
	public GraphicsView getGraphics() {
		return graphics;
	}
	
	public AudioView getAudio() {
		return audio;
	}
	
	public boolean isDebug() {
		// Cast then unboxed: a stored non-Boolean throws ClassCastException, and null throws
		// NullPointerException.
		return (Boolean)getProperty("debug");
	}
	
	/**
	 * Outside Windows this is always true; on Windows it follows os.windows.fullscreenExclusive,
	 * false by default.
	 */
	public boolean getUseTrueFullscreen() {
		if (SystemUtil.isWindowsOS()) {
			return getBooleanProperty("os.windows.fullscreenExclusive", false);
		}
		return true;
	}
	
	//Inner Classes
	public static class GraphicsView extends PreferenceStoreView {
		
		public GraphicsView(PreferenceStore store) {
			super(store, store, "graphics.");
			
			setProperty("fps", 60);
			setProperty("width", 800);
			setProperty("height", 600);
			setProperty("startFullscreen", false);
			setProperty("vsyncEnabled", false);
			setProperty("glslEnabled", true);
			// Stored in bytes: 64*1024*1024 = 67108864, 64 MiB.
			setProperty("textureMemory", 64*1024*1024);
		}
		
		//Getters
		public int getFPS() {
			return (Integer)getProperty("fps");
		}
		
		public int getWidth() {
			return (Integer)getProperty("width");
		}
		
		public int getHeight() {
			return (Integer)getProperty("height");
		}
		
		public boolean getStartFullscreen() {
			return (Boolean)getProperty("startFullscreen");
		}
		
		public boolean isVSyncEnabled() {
			return (Boolean)getProperty("vsyncEnabled");
		}
		
		public boolean isGLSLEnabled() {
			return (Boolean)getProperty("glslEnabled");
		}
		
		public int getTextureMemory() {
			return (Integer)getProperty("textureMemory");
		}
		
		//Setters
		public void setStartFullscreen(boolean f) {
			setPropertyValue("startFullscreen", f);
		}
		
		public void setVSyncEnabled(boolean e) {
			setPropertyValue("vsyncEnabled", e);
		}

		public void setGLSLEnabled(boolean e) {
			setPropertyValue("glslEnabled", e);
		}
		
		public void setTextureMemory(int texmem) {
			setPropertyValue("textureMemory", texmem);
		}
		
	}
	
	public static class AudioView extends PreferenceStoreView {

		public AudioView(PreferenceStore store) {
			super(store, store, "audio.");

			// Float literals matter: the getters cast to Float, so a stored Double would fail the
			// cast.
			setProperty("bgmVolume", 1f);
			setProperty("sfxVolume", 1f);
		}
		
		//Getters
		public float getBGMVolume() {
			return (Float)getProperty("bgmVolume");
		}
		
		public float getSFXVolume() {
			return (Float)getProperty("sfxVolume");
		}
		
		//Setters
		public void setBGMVolume(float v) {
			setPropertyValue("bgmVolume", v);
		}
		
		public void setSFXVolume(float v) {
			setPropertyValue("sfxVolume", v);
		}
		
	}
	
	public static class GameView extends PreferenceStoreView {
		
		public GameView(PreferenceStore store) {
			super(store, store, "game.");
			
			// Default name; this view has no setter for it.
			setProperty("gameName", "Danmaku Time");
		}
		
		//Getters
		public String getGameName() {
			return (String)getProperty("gameName");
		}
		
	}

}
