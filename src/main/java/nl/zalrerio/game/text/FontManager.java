/*
 * Keeps java.awt fonts in a map by lower-cased name, preloaded with serif and sans serif and with
 * sans serif as the default under the null key. init reads each file in the "font" folder and
 * registers only those ending in ttf, ttc or fon as TrueType fonts. getFont with a style and size
 * falls back to the default font when a name is unknown.
 */
package nl.zalrerio.game.text;

import java.awt.Font;
import java.awt.FontFormatException;
import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import nl.zalrerio.common.io.FileUtil;
import nl.zalrerio.game.Log;
import nl.zalrerio.game.ResourceManager;

public class FontManager {

	private ResourceManager resourceManager;
    private Map<String, Font> fonts;
	
	public FontManager(ResourceManager rm) {
		this.resourceManager = rm;
        this.fonts = new HashMap<String, Font>();

        Font serif = new Font("serif", Font.PLAIN, 12);
        Font sansSerif = new Font("sans serif", Font.PLAIN, 12);
        
        addFont("serif", serif);
        addFont("sans serif", sansSerif);
        // The null key is the fallback getFont(name, style, size) uses for unknown names.
        addFont(null, sansSerif);
	}
	
	//Functions
    public void dispose() {
        fonts.clear();
    }
    
	public void init() {
		String folder = "font";
        Set<String> files = resourceManager.getFolderContents(folder);
		for (String filename : files) {
			InputStream in = null;
			try {
                in = resourceManager.getInputStream(filename);
                if (in != null) {
                    in = new BufferedInputStream(in);
                    // The key is the path minus "font/"; the suffix test in loadFont is
                    // case-sensitive and runs before lower-casing.
                    loadFont(filename.substring(folder.length()+1), in);
                }
			} catch (Exception e) {
				// Any failure, including a bad font format, is logged and only that file is
				// skipped.
				Log.warning("Error loading font (" + filename + "): " + e);
			} finally {
				try {
                    if (in != null) in.close();
                } catch (IOException e) {
                	//Ignore
                }
			}
		}
	}
	
	private void loadFont(String name, InputStream in) throws FontFormatException, IOException {		
	    if (name.endsWith("ttf") || name.endsWith("ttc") || name.endsWith("fon")) {
    		Font font = Font.createFont(Font.TRUETYPE_FONT, in);
		    addFont(name, font);
	    }
	}
	
	public void clear() {
		fonts.clear();
	}
	
	public void addFont(String filename, Font f) {
        String fn = (filename != null ? filename.toLowerCase() : null);
		fonts.put(fn, f);
		// A name with a dot is also stored under the name FileUtil.stripExtension gives, so
		// "Arial.TTF" is found as "arial.ttf" and by its stripped name.
		if (fn != null && fn.indexOf('.') >= 0) {
			fonts.put(FileUtil.stripExtension(fn), f);
		}
	}
	
	public Font getFont(String name) {
		return fonts.get(name != null ? name.toLowerCase() : null);
	}
	
	public Font getFont(String name, int style, float size) {
		Font f = getFont(name);
		if (f == null) {
			Log.warning("Font not found: " + name);
			f = getFont(null);
		}
		// deriveFont returns a new Font, so the stored one keeps its style and size.
		return f.deriveFont(style, size);
	}
	
}
