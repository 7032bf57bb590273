// Stand-in for the maker's utility library class nl.zalrerio.common.PreferenceStore (not served by
// any registry): typed properties with defaults, saved to and loaded from XML.
package nl.zalrerio.common;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import nl.zalrerio.common.collections.Typed;
import nl.zalrerio.common.xml.XmlElement;
import nl.zalrerio.common.xml.XmlReader;

import org.w3c.dom.Document;

/**
 * Named properties, each with a type and a default value, and their current values. Values are
 * saved as XML, one <code>property</code> element per key, written and read by the
 * {@link SaverLoader} registered for the property's type.
 */
public class PreferenceStore {

	private final Map<String, Typed> defaults = new LinkedHashMap<String, Typed>();
	private final Map<String, Object> values = new HashMap<String, Object>();
	private final Map<String, SaverLoader> handlers = new HashMap<String, SaverLoader>();
	private final Map<String, String> classNameMapping = new HashMap<String, String>();

	public PreferenceStore() {
		installDefaultHandlers(handlers, classNameMapping);
	}

	// === Handlers ===

	/**
	 * Registers the handlers by class name, and the type name written to the XML for a class name
	 * (the class name itself where none is mapped).
	 */
	protected void installDefaultHandlers(Map<String, SaverLoader> handlerStore,
			Map<String, String> classNameMapping)
	{
		for (Class<?> c : new Class<?>[] {Boolean.class, Integer.class, Float.class, String.class}) {
			handlerStore.put(c.getName(), new ValueSaverLoader(c));
			classNameMapping.put(c.getName(), c.getSimpleName().toLowerCase());
		}
	}

	// === Properties ===

	/** Defines a property whose type is the default value's class. */
	public void setProperty(String key, Object defaultValue) {
		setProperty(new Typed(key, defaultValue.getClass(), defaultValue));
	}

	public void setProperty(Typed t) {
		defaults.put(t.getKey(), t);
	}

	/** The current value, else the default, else null. */
	public Object getProperty(String key) {
		if (values.containsKey(key)) {
			return values.get(key);
		}
		Typed t = defaults.get(key);
		return (t != null ? t.getValue() : null);
	}

	public boolean getBooleanProperty(String key, boolean def) {
		Object v = getProperty(key);
		return (v instanceof Boolean ? (Boolean)v : def);
	}

	public void setPropertyValue(String key, Object value) {
		values.put(key, value);
	}

	// === Save and load ===

	/** Writes the current value of every property that has a handler for its type. */
	public void save(OutputStream out) throws IOException {
		try {
			Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
			XmlElement root = new XmlElement(doc).addChild("preferences");
			for (Typed t : defaults.values()) {
				String className = t.getType().getName();
				SaverLoader handler = handlers.get(className);
				if (handler == null) {
					continue;
				}
				String typeName = classNameMapping.get(className);
				XmlElement e = root.addChild("property");
				e.setAttribute("key", t.getKey());
				e.setAttribute("type", typeName != null ? typeName : className);
				handler.toXml(e, new Typed(t.getKey(), t.getType(), getProperty(t.getKey())));
			}
			Transformer tf = TransformerFactory.newInstance().newTransformer();
			tf.setOutputProperty(OutputKeys.INDENT, "yes");
			tf.transform(new DOMSource(doc), new StreamResult(out));
		} catch (Exception e) {
			throw (e instanceof IOException ? (IOException)e : new IOException(e));
		}
	}

	/** Reads values written by {@link #save(OutputStream)}; entries of unknown type are skipped. */
	public void load(InputStream in) throws IOException {
		XmlElement root;
		try {
			root = new XmlReader().read(in).getFirstElementChild();
		} catch (org.xml.sax.SAXException se) {
			throw new IOException(se);
		}
		for (XmlElement e : root.getChildren("property")) {
			String typeName = e.getAttribute("type");
			String className = typeName;
			for (Map.Entry<String, String> entry : classNameMapping.entrySet()) {
				if (entry.getValue().equals(typeName)) {
					className = entry.getKey();
				}
			}
			SaverLoader handler = handlers.get(className);
			Object value = (handler != null ? handler.fromXml(typeName, e) : null);
			if (value != null) {
				values.put(e.getAttribute("key"), value);
			}
		}
	}

	// === Inner classes ===

	/** Reads a value of one type from a property element and writes it into one. */
	public static abstract class SaverLoader {

		public abstract Object fromXml(String typeName, XmlElement xml);

		protected abstract void toXml(XmlElement xml, Typed value);

	}

	/** Boolean, Integer, Float and String values, kept in a "value" attribute. */
	private static class ValueSaverLoader extends SaverLoader {

		private final Class<?> type;

		public ValueSaverLoader(Class<?> type) {
			this.type = type;
		}

		@Override
		public Object fromXml(String typeName, XmlElement xml) {
			String s = xml.getAttribute("value");
			if (s == null) {
				return null;
			} else if (type == Boolean.class) {
				return Boolean.valueOf(s);
			} else if (type == Integer.class) {
				return Integer.valueOf(s);
			} else if (type == Float.class) {
				return Float.valueOf(s);
			}
			return s;
		}

		@Override
		protected void toXml(XmlElement xml, Typed value) {
			xml.setAttribute("value", String.valueOf(value.getValue()));
		}

	}

}
