/*
 * Stand-in: part of the small UPnP stack that replaces the native JNIUPnP library and its devices
 * (the DLNA renderer and media servers a TV or PC offers). XML helpers shared by both sides.
 */
package standin.upnp;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Escaping and namespace-aware DOM reading by local names.
 */
public final class Xml
{
    private Xml()
    {
    }

    public static String escape(String s)
    {
        if (s == null)
            return "";
        StringBuilder b = new StringBuilder(s.length() + 16);
        for (int i = 0; i < s.length(); i++)
        {
            char c = s.charAt(i);
            switch (c)
            {
            case '<': b.append("&lt;"); break;
            case '>': b.append("&gt;"); break;
            case '&': b.append("&amp;"); break;
            case '"': b.append("&quot;"); break;
            case '\'': b.append("&apos;"); break;
            default: b.append(c);
            }
        }
        return b.toString();
    }

    public static String unescape(String s)
    {
        return s.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                .replace("&apos;", "'").replace("&amp;", "&");
    }

    /**
     * Parses a whole document; throws on malformed XML.
     */
    public static Element parse(String xml) throws Exception
    {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        Document d = f.newDocumentBuilder().parse(
                new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        return d.getDocumentElement();
    }

    private static String name(Node n)
    {
        return n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
    }

    /**
     * Direct child elements with the local name, in document order.
     */
    public static List<Element> children(Element parent, String localName)
    {
        List<Element> list = new ArrayList<Element>();
        if (parent == null)
            return list;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
        {
            if (n.getNodeType() == Node.ELEMENT_NODE && (localName == null || localName.equals(name(n))))
                list.add((Element) n);
        }
        return list;
    }

    public static Element child(Element parent, String localName)
    {
        List<Element> list = children(parent, localName);
        return list.isEmpty() ? null : list.get(0);
    }

    /**
     * Trimmed text of the first child with the local name; null when there is none.
     */
    public static String text(Element parent, String localName)
    {
        Element e = child(parent, localName);
        return e == null ? null : e.getTextContent().trim();
    }

    /**
     * First element anywhere below root with the local name.
     */
    public static Element find(Element root, String localName)
    {
        if (localName.equals(name(root)))
            return root;
        for (Element e : children(root, null))
        {
            Element found = find(e, localName);
            if (found != null)
                return found;
        }
        return null;
    }

    /**
     * Attribute by local name, ignoring its namespace; null when absent.
     */
    public static String attr(Element e, String localName)
    {
        for (int i = 0; i < e.getAttributes().getLength(); i++)
        {
            Node a = e.getAttributes().item(i);
            if (localName.equals(name(a)))
                return a.getNodeValue();
        }
        return null;
    }
}
