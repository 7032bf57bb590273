// Stand-in for the maker's utility library class nl.zalrerio.common.xml.XmlReader (not served by
// any registry): parses XML with the JDK's DOM parser.
package nl.zalrerio.common.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class XmlReader {

	/** Parses the stream; the result's first element child is the root element. */
	public XmlElement read(InputStream in) throws SAXException, IOException {
		try {
			return new XmlElement(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in));
		} catch (ParserConfigurationException pce) {
			throw new IOException(pce);
		}
	}

}
