/*
 * Turns a UPnP device description held in a string into SSDPdevice records with their icons. parse
 * runs a SAX parser over the string's UTF-8 bytes with a new inner handler. The handler adds each
 * device to the outer m_devicesList as soon as its start tag is seen, so getDevicesList shows what
 * the latest parse found. The handler keeps a stack of open devices and the icon being read. Text
 * gathered between tags is stored at each end tag into the innermost open icon or device, and
 * elements outside any device are ignored.
 */
package philips.myremote.services;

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

/**
 * Parses a UPnP device description with SAX. Each device element, the root device and any
 * embedded one, becomes an SSDPdevice in document order, so the root device comes first. Element
 * names are matched case-insensitively, without their namespace prefix.
 */
public class BaseUrlParser {

    private static final String LOG = BaseUrlParser.class.getSimpleName();

    private static final String DEVICE = "device";
    private static final String ICON = "icon";
    private static final String MANUFACTURER = "manufacturer";
    private static final String MODEL_NAME = "modelName";
    private static final String MODEL_DESCRIPTION = "modelDescription";
    private static final String FRIENDLY_NAME = "friendlyName";
    private static final String PRESENTATION_URL = "presentationURL";
    private static final String UDN = "UDN";
    /**
     * Vendor element that marks a device with a screen, e.g. {@code <pns:XScreen>}.
     */
    private static final String X_SCREEN = "XScreen";
    private static final String HEIGHT = "height";
    private static final String URL = "url";

    /**
     * A plain holder. A field stays null when its element is absent, and iconList stays empty when
     * the device lists no icons.
     */
    public static class SSDPdevice {
        public String manufacturer;
        public String modelName;
        public String modelDescription;
        public String friendlyName;
        public String presentationURL;
        public String xScreen;
        public String UDN;
        public List<Icon> iconList = new ArrayList<Icon>();
        /**
         * Not in the description. SSDP fills it from the LOCATION the description came from.
         */
        public String baseURL;
    }

    public static class Icon {
        public String height;
        public String url;
    }

    /**
     * Replaced, not cleared, on each parse, so a list that getDevicesList returned earlier keeps
     * its old contents.
     */
    private List<SSDPdevice> m_devicesList = new ArrayList<SSDPdevice>();

    /**
     * Errors are only logged. The list is reset first, so an empty or broken document leaves no
     * devices from an earlier parse; after a failure mid-document it holds the devices read so far.
     */
    public void parse(String xmlToParse) {
        m_devicesList = new ArrayList<SSDPdevice>();

        SAXParserFactory factory = SAXParserFactory.newInstance();
        try {
            SAXParser parser = factory.newSAXParser();
            // getBytes with a charset name can throw UnsupportedEncodingException, an IOException
            // that the last catch takes.
            InputStream is = new ByteArrayInputStream(xmlToParse.getBytes("UTF-8"));
            // A new handler per parse starts with an empty device stack, no open icon and an empty
            // text buffer.
            parser.parse(is, new BaseUrlXmlHandler());
        } catch (ParserConfigurationException e) {
            TLog.w(LOG, "ParserConfigurationException:" + e.getMessage());
        } catch (SAXException e) {
            TLog.w(LOG, "SAXException:" + e.getMessage());
        } catch (IOException e) {
            TLog.w(LOG, "IOException:" + e.getMessage());
        }
    }

    /**
     * Devices of the last parse, root device first.
     */
    public List<SSDPdevice> getDevicesList() {
        return m_devicesList;
    }

    class BaseUrlXmlHandler extends DefaultHandler {

        /**
         * Open device elements. Fields go to the innermost one.
         */
        private final List<SSDPdevice> m_deviceChain = new ArrayList<SSDPdevice>();
        /**
         * Non-null only between an icon start tag and its end tag inside some device.
         */
        private Icon m_icon = null;
        /**
         * SAX may split one text node over several characters calls, so the pieces are appended
         * here and read once, at the end tag.
         */
        private final StringBuilder m_text = new StringBuilder();

        /**
         * Takes qName when the parser gives one, else localName, then drops everything up to the
         * first colon. For "pns:XScreen" this gives "XScreen"; with no colon, indexOf returns -1
         * and substring(0) keeps the whole name.
         */
        private String name(String localName, String qName) {
            String name = (qName.length() == 0) ? localName : qName;
            return name.substring(name.indexOf(':') + 1);
        }

        @Override
        public void startElement(String uri, String localName, String qName, Attributes attributes)
                throws SAXException {
            super.startElement(uri, localName, qName, attributes);
            // Dropping text seen before a start tag keeps a parent's whitespace out of the child's
            // value.
            m_text.setLength(0);
            String name = name(localName, qName);

            if (name.equalsIgnoreCase(DEVICE)) {
                SSDPdevice device = new SSDPdevice();
                m_devicesList.add(device);
                m_deviceChain.add(device);
            } else if (name.equalsIgnoreCase(ICON) && !m_deviceChain.isEmpty()) {
                m_icon = new Icon();
                m_deviceChain.get(m_deviceChain.size() - 1).iconList.add(m_icon);
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
            super.characters(ch, start, length);
            m_text.append(ch, start, length);
        }

        @Override
        public void endElement(String uri, String localName, String qName) throws SAXException {
            super.endElement(uri, localName, qName);
            String name = name(localName, qName);
            // trim removes the newlines and indentation around a value, e.g. "\n   TV\n" becomes
            // "TV".
            String value = m_text.toString().trim();
            m_text.setLength(0);

            // End tags outside any device, such as the root element's, change nothing.
            if (m_deviceChain.isEmpty()) {
                return;
            }
            // For a device end tag this is the device being closed; for any other tag it is the
            // innermost open device.
            SSDPdevice device = m_deviceChain.get(m_deviceChain.size() - 1);

            if (name.equalsIgnoreCase(DEVICE)) {
                m_deviceChain.remove(m_deviceChain.size() - 1);
            } else if (name.equalsIgnoreCase(ICON)) {
                m_icon = null;
            } else if (m_icon != null) {
                if (name.equalsIgnoreCase(HEIGHT)) {
                    m_icon.height = value;
                } else if (name.equalsIgnoreCase(URL)) {
                    m_icon.url = value;
                }
            } else if (name.equalsIgnoreCase(MANUFACTURER)) {
                device.manufacturer = value;
            } else if (name.equalsIgnoreCase(MODEL_NAME)) {
                device.modelName = value;
            } else if (name.equalsIgnoreCase(MODEL_DESCRIPTION)) {
                device.modelDescription = value;
            } else if (name.equalsIgnoreCase(FRIENDLY_NAME)) {
                device.friendlyName = value;
            } else if (name.equalsIgnoreCase(PRESENTATION_URL)) {
                device.presentationURL = value;
            } else if (name.equalsIgnoreCase(UDN)) {
                device.UDN = value;
            } else if (name.equalsIgnoreCase(X_SCREEN)) {
                device.xScreen = value;
            }
        }
    }
}
