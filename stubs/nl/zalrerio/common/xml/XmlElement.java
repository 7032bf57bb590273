// Stand-in for the maker's utility library class nl.zalrerio.common.xml.XmlElement (not served by
// any registry): an element (or a whole document) of the JDK's DOM.
package nl.zalrerio.common.xml;

import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Wraps a DOM document or element.
 */
public class XmlElement {

	private final Node node;

	public XmlElement(Node node) {
		this.node = node;
	}

	/** The first child that is an element, or null. */
	public XmlElement getFirstElementChild() {
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element) {
				return new XmlElement(n);
			}
		}
		return null;
	}

	/** The child elements with the given name, in document order. */
	public List<XmlElement> getChildren(String name) {
		List<XmlElement> list = new ArrayList<XmlElement>();
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (n instanceof Element && name.equals(n.getNodeName())) {
				list.add(new XmlElement(n));
			}
		}
		return list;
	}

	/** The attribute's value, or null when absent. */
	public String getAttribute(String name) {
		if (node instanceof Element && ((Element)node).hasAttribute(name)) {
			return ((Element)node).getAttribute(name);
		}
		return null;
	}

	public void setAttribute(String name, String value) {
		((Element)node).setAttribute(name, value);
	}

	/** Appends a new child element with the given name and returns it. */
	public XmlElement addChild(String name) {
		Document doc = (node instanceof Document ? (Document)node : node.getOwnerDocument());
		return new XmlElement(node.appendChild(doc.createElement(name)));
	}

}
