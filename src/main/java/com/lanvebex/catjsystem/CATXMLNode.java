package com.lanvebex.catjsystem;

import com.lanvebex.catjsystem.catjsyxmlapp.CATXmlDefaultNode;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * XML element with attributes, read from and written to the XML messages.
 */
public class CATXMLNode extends CATXmlDefaultNode {

    public CATXMLNode(String tag) {
        super(tag);
    }

    /**
     * @return the value of the attribute, or defaultValue when it is absent
     */
    public String getAttr(String name, String defaultValue) {
        String value = _attrs.get(name);
        return value == null ? defaultValue : value;
    }

    public void setAttr(String name, String value) {
        _attrs.put(name, value);
    }

    public void addNode(CATXMLNode node) {
        _children.addElement(node);
    }

    public boolean tagIs(String tag) {
        return _tag.equals(tag);
    }

    /**
     * Write the node, its attributes, its text and its children as XML.
     */
    public void streamNode(Writer out) throws IOException {
        out.write("<" + _tag);
        for (Map.Entry<String, String> attr : _attrs.entrySet()) {
            out.write(" " + attr.getKey() + "=\"" + escape(attr.getValue()) + "\"");
        }
        out.write(">");
        if (_content != null) out.write(escape(_content));
        for (Enumeration e = getChildren(); e.hasMoreElements();) {
            ((CATXMLNode)e.nextElement()).streamNode(out);
        }
        out.write("</" + _tag + ">");
    }

    /**
     * Parse a whole XML document into a tree of nodes.
     */
    public static CATXMLNode createNode(Reader in) throws Exception {
        return createNode(DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(in)).getDocumentElement());
    }

    private static CATXMLNode createNode(Element element) {
        CATXMLNode node = new CATXMLNode(element.getTagName());
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            node.setAttr(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
        }
        StringBuilder text = new StringBuilder();
        NodeList children = element.getChildNodes();
        for (int i = 0; i < children.getLength(); i++) {
            Node child = children.item(i);
            if (child instanceof Element) node.addNode(createNode((Element)child));
            else if (child.getNodeType() == Node.TEXT_NODE || child.getNodeType() == Node.CDATA_SECTION_NODE) {
                text.append(child.getNodeValue());
            }
        }
        // Layout white space between children is no text.
        if (!text.toString().isBlank()) node.setContent(text.toString());
        return node;
    }

    /**
     * A readable dump of the node, and of its children when deep, each line behind prefix.
     */
    public String toString(boolean deep, String prefix) {
        StringBuilder s = new StringBuilder(prefix + _tag + " " + _attrs);
        if (_content != null) s.append(" ").append(_content);
        for (Enumeration e = getChildren(); deep && e.hasMoreElements();) {
            s.append("\n").append(((CATXMLNode)e.nextElement()).toString(true, prefix + "  "));
        }
        return s.toString();
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private Map<String, String> _attrs = new LinkedHashMap<>();
}
