/*
 * Reads sound entries from XML into a map keyed by prefixed file name; each entry holds that file
 * name and a name.
 */
package nl.zalrerio.game.sound;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import nl.zalrerio.common.Log;
import nl.zalrerio.common.xml.XmlElement;
import nl.zalrerio.common.xml.XmlReader;

import org.xml.sax.SAXException;

public class SoundDesc {

	private final String filename;
	private final String name;
	
	public SoundDesc(String filename, String name) {
		this.filename = filename;
		this.name = name;
	}
	
	/**
	 * Reads every sound child of the root element, and a later entry with the same prefixed file
	 * name replaces an earlier one; prefix "sfx/" with filename "boom.ogg" gives the key
	 * "sfx/boom.ogg". On a parse or read error the error is logged and the entries gathered so far
	 * are returned.
	 */
	public static Map<String, SoundDesc> fromXML(String prefix, InputStream in) {
		Map<String, SoundDesc> map = new HashMap<String, SoundDesc>();
		
		XmlReader reader = new XmlReader();
		try {
			XmlElement root = reader.read(in).getFirstElementChild();
			
			for (XmlElement soundE : root.getChildren("sound")) {
				String fn = soundE.getAttribute("filename");
				String name = soundE.getAttribute("name");				
				
				// Entries missing, starting with '!' or containing '#' (with the prefix) are skipped
				// with a warning.
				if (fn == null || fn.startsWith("!") || (prefix + fn).indexOf('#') >= 0) {
					Log.warning("Invalid sound entry: " + fn);
					continue;
				}
				fn = prefix + fn;
				
				SoundDesc snd = new SoundDesc(fn, name);
				map.put(snd.getFilename(), snd);
			}
		} catch (SAXException se) {
			Log.error(se);
		} catch (IOException ioe) {
			Log.error(ioe);
		}
		
		return map;
	}
	
	public String getFilename() {
		return filename;
	}

	public String getName() {
		return name;
	}
	
}
