/* Stand-in for the Aurora framework (the host that loads this plugin): only the members the plugin calls. */
package uncertain.composite;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class CompositeLoader {

	/** Parses the XML into a CompositeMap tree: element name to map name, attributes to entries, child elements to children. */
	public CompositeMap loadFromString(String xml, String encoding) throws IOException, SAXException {
		try {
			Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new ByteArrayInputStream(xml.getBytes(encoding))).getDocumentElement();
			return toMap(root);
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	@SuppressWarnings("unchecked")
	private static CompositeMap toMap(Element element) {
		CompositeMap map = new CompositeMap(element.getTagName());
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			map.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
		}
		NodeList nodes = element.getChildNodes();
		for (int i = 0; i < nodes.getLength(); i++) {
			Node node = nodes.item(i);
			if (node instanceof Element) {
				map.getChilds().add(toMap((Element) node));
			}
		}
		return map;
	}
}
