/*
 * Builds a tree of items from an XML string using SAX, where each item element carries optional
 * id, title and url attributes. The inner handler writes into the outer parser's fields: level
 * counts the depth of open item elements, and parentChain is a stack of those open items, so each
 * new item is attached to the item on top of the stack and depth-one items also go into itemsList.
 * Elements other than item are ignored, although their children are still visited. Call parse and
 * then getItemsList; one instance holds the state of one parse at a time.
 */
package philips.myremote.apphome;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import philips.myremote.utils.TLog;

public class InfoParser {

	private static final String LOG = InfoParser.class.getSimpleName();

	private static final String ITEM = "item";
	private static final String ID = "id";
	private static final String TITLE = "title";
	private static final String URL = "url";

	private int level = 0;

	public static class Item {

		public int id;
		public String title;
		public String url;

		public List<Item> children;

	}

	/**
	 * Replaced at the start of every document, so a list returned earlier by getItemsList is not
	 * altered by a later parse.
	 */
	private List<Item> itemsList = new ArrayList<InfoParser.Item>();

	/**
	 * Stack of the item elements currently open; its size always moves together with level.
	 */
	private final List<Item> parentChain = new ArrayList<InfoParser.Item>();

	public void parse(String xmlToParse) {

		SAXParserFactory factory = SAXParserFactory.newInstance();
		SAXParser parser;
		try {
			parser = factory.newSAXParser();
			// The string is encoded as UTF-8 bytes; calling getBytes on a null argument throws
			// before parsing starts.
			InputStream is = new ByteArrayInputStream(xmlToParse.getBytes("UTF-8"));
			BaseUrlXmlHandler baseUrlXmlHandler = new BaseUrlXmlHandler();
			// Parse failures are only logged, so itemsList keeps whatever items were added before
			// the error.
			parser.parse(is, baseUrlXmlHandler);
		} catch (ParserConfigurationException e) {
			TLog.w(LOG, "ParserConfigurationException:" + e.getMessage());
		} catch (SAXException e) {
			TLog.w(LOG, "SAXException:" + e.getMessage());
		} catch (IOException e) {
			TLog.w(LOG, "IOException:" + e.getMessage());
		}
	}

	class BaseUrlXmlHandler extends DefaultHandler {

		// External entities are never resolved.
		@Override
		public InputSource resolveEntity(String publicId, String systemId)
				throws IOException, SAXException {
			return new InputSource(new StringReader(""));
		}

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();

			// Reset here rather than in parse so that each document starts with an empty tree and
			// a depth of zero.
			itemsList = new ArrayList<InfoParser.Item>();
			level = 0;
			parentChain.clear();
		}

		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			// The element name is matched without regard to case, but the attribute names below
			// must be written exactly id, title and url.
			if (qName.equalsIgnoreCase(ITEM)) {
				level++;
				Item item = new Item();
				int len = attributes.getLength();
				for (int i = 0; i < len; i++) {
					String name = attributes.getQName(i);
					if (name.equals(ID)) {
						try {
							// A non-numeric id becomes 0, which is also the value when the
							// attribute is absent. For example, id="x" gives 0.
							item.id = Integer.parseInt(attributes.getValue(i));
						} catch (NumberFormatException e) {
							item.id = 0;
						}
					}
					if (name.equals(TITLE)) {
						item.title = attributes.getValue(i);
					}
					if (name.equals(URL)) {
						item.url = attributes.getValue(i);
					}
				}

				// Example: in <root><item id="1"><item id="2"/></item></root>, item 1 is at level
				// 1 and goes into itemsList, while item 2 is at level 2 and ends up only in item
				// 1's children.
				if (1 == level) {
					itemsList.add(item);
				}

				// Each item gets an empty child list, even a leaf, so later lookups can add to it
				// without a null check.
				item.children = new ArrayList<InfoParser.Item>();
				int parentIndex = parentChain.size() - 1;
				if (parentIndex >= 0) {
					Item parent = parentChain.get(parentIndex);
					parent.children.add(item);
				}

				// Pushed after being attached to its parent, so any nested items that follow
				// become its children.
				parentChain.add(item);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName)
				throws SAXException {
			super.endElement(uri, localName, qName);
			if (qName.equalsIgnoreCase(ITEM)) {
				level--;
				int parentSize = parentChain.size();

				// The size guard keeps an unmatched closing item tag from failing on an empty
				// stack.
				if (parentSize > 0) {
					parentChain.remove(parentSize - 1);
				}
			}
		}
	}

	public List<Item> getItemsList() {
		return itemsList;
	}
}
