/*
 * Turns the information XML into a tree of Item objects with SAX. Each item element becomes an
 * Item holding its id, title and url attributes, nested item elements become its children, and
 * top-level items are collected in itemsList. The handler keeps a stack of open items in
 * parentChain and a depth counter in level, both reset at document start, so a later parse
 * replaces the earlier result. Items whose platform attribute names an excluded platform are kept
 * off the tree, together with everything nested inside them.
 */
package philips.myremote.apphome;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import philips.myremote.utils.TLog;

public class InformationXMLParser {

	public static final String TAG = "InformationXMLParser";
	private static final String LOG = InformationXMLParser.class.getSimpleName();
	private static final String ID = "id";
	private static final String TITLE = "title";
	private static final String URL = "url";
	private static final String PLATFORM = "platform";
	private static final String ITEM = "item";
	/**
	 * Set by parse and read in startElement to decide whether "ipad" items are excluded.
	 */
	private boolean isPhone;

	/**
	 * Nesting depth of item elements, where 1 means top level.
	 */
	private int level = 0;
	public static class Item {

		public String id;
		public String title;
		public String url;
		public List<Item> children;
	}

	/**
	 * startDocument replaces this list rather than clearing it, so a list returned earlier by
	 * getItemsList keeps its old contents.
	 */
	private List<Item> itemsList = new ArrayList();
	/**
	 * Stack of item elements still open; its last entry is the parent of the next item.
	 */
	private final List<Item> parentChain = new ArrayList();

	/**
	 * The string is fed to the parser as UTF-8 bytes. Errors are only logged, so after a SAX error
	 * the list holds whatever was built before the error.
	 */
	public void parse(String xmlToParse, boolean isPhone) {
		this.isPhone = isPhone;

		// Create SAX Parser
		final SAXParserFactory factory = SAXParserFactory.newInstance();
		try {
			final SAXParser parser = factory.newSAXParser();
			InputStream inputStream = new ByteArrayInputStream(xmlToParse.getBytes("UTF-8"));
			BaseUrlXmlHandler baseUrlXmlHandler = new BaseUrlXmlHandler();

			parser.parse(inputStream, baseUrlXmlHandler);
		} catch (ParserConfigurationException e) {
			TLog.w(LOG, "ParserConfigurationException:" + e.getMessage());
		} catch (SAXException e) {
			TLog.w(LOG, "SAXException:" + e.getMessage());
		} catch (IOException e) {
			TLog.w(LOG, "IOException:" + e.getMessage());
		}
	}

	public List<Item> getItemsList() {
		return itemsList;
	}

	class BaseUrlXmlHandler extends DefaultHandler {

		@Override
		public void startDocument() throws SAXException {
			super.startDocument();
			itemsList = new ArrayList();
			level = 0;
			parentChain.clear();
		}
		
		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			super.startElement(uri, localName, qName, attributes);
			TLog.d(TAG, String.format("StartElement %s %s", qName, localName));
			// The element name is the qName, or the localName when the qName is empty.
			if ((qName.length() == 0 ? localName : qName).equalsIgnoreCase(ITEM)) {
				level++;
				Item item = new Item();

				int length = attributes.getLength();
				for (int i = 0; i < length; i++) {
					String name = attributes.getQName(i);
					if (name.length() == 0) {
						name = attributes.getLocalName(i);
					}

					if (name.equalsIgnoreCase(ID)) {
						try {
							item.id = attributes.getValue(i);

						} catch (NumberFormatException e) {
							TLog.w(LOG, "NumberFormatException:" + e.getMessage());
							item.id = "";
						}
					}

					if (name.equalsIgnoreCase(TITLE)) {
						item.title = attributes.getValue(i);
					}

					if (name.equalsIgnoreCase(URL)) {
						item.url = attributes.getValue(i);
					}

					// Compared in lower case: "ios" and "iphone" are always excluded, and "ipad"
					// only on phones. Example: platform="iPad" on a tablet is kept.
					if (name.equalsIgnoreCase(PLATFORM)) {
						if (attributes.getValue(i).toLowerCase().equals("ios")
								|| (isPhone && attributes.getValue(i).toLowerCase().equals("ipad") )
								|| attributes.getValue(i).toLowerCase().equals("iphone")) {
							// The excluded item is still pushed so that its end tag pops it and
							// the stack stays balanced; its descendants attach to it and are
							// dropped with it.
							item.children = new ArrayList();
							parentChain.add(item);
							return;
						}
					}

				}
				// Only depth-1 items go into itemsList; deeper ones are reached through their
				// parent's children.
				if (1 == level)
					itemsList.add(item);

				item.children = new ArrayList();
				int parentIndex = parentChain.size() - 1;
				if (parentIndex >= 0) {
					// Add the item to its parent's children
					Item parent = parentChain.get(parentIndex);
					parent.children.add(item);
				}
				parentChain.add(item);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			super.endElement(uri, localName, qName);
			// End tags of other elements are ignored so they do not pop the stack.
			if (!(qName.length() == 0 ? localName : qName).equalsIgnoreCase(ITEM)) {
				return;
			}
			level--;
			int parentSize = parentChain.size();
			if (parentSize > 0) {
				parentChain.remove(parentSize - 1);
			} 
		}
	}
}
