package com.lanvebex.catjsystem.catjsyxmlapp;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Tag, text and children of an XML element. Every node is a CATXMLNode, which adds the attributes.
 */
public class CATXmlDefaultNode {

    public CATXmlDefaultNode(String tag) {
        _tag = tag;
    }

    public String getTag() {
        return _tag;
    }

    /**
     * @return the text of the element, or null when it has none
     */
    public String getContent() {
        return _content;
    }

    public void setContent(String content) {
        _content = content;
    }

    /**
     * @return the child nodes, an empty Enumeration when there are none
     */
    public Enumeration getChildren() {
        return _children.elements();
    }

    protected String _tag;
    protected String _content = null;
    protected Vector _children = new Vector();
}
