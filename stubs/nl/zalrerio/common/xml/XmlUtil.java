// Stand-in for the maker's utility library class nl.zalrerio.common.xml.XmlUtil (not served by any
// registry).
package nl.zalrerio.common.xml;

public class XmlUtil {

	/** The attribute as an int, or the default when absent or not a number. */
	public static int getIntAttribute(XmlElement e, String name, int def) {
		String s = e.getAttribute(name);
		if (s == null) {
			return def;
		}
		try {
			return Integer.parseInt(s.trim());
		} catch (NumberFormatException nfe) {
			return def;
		}
	}

}
