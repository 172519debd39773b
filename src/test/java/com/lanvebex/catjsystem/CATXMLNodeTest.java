/*
 * Checks that CATXMLNode survives a write-then-parse round trip, and that parsing drops layout
 * white space and rejects bad XML.
 */
package com.lanvebex.catjsystem;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.Enumeration;

import org.junit.Test;

public class CATXMLNodeTest {

    @Test
    public void streamedNodeParsesBackWithAttributesChildrenAndEscapedText() throws Exception {
        CATXMLNode log = new CATXMLNode("EventLog");
        CATXMLNode event = new CATXMLNode("Event");
        // Quotes, angle brackets and ampersands in an attribute and in text must come back
        // unchanged after escaping and parsing.
        event.setAttr("Type", "a\"<&>b");
        event.setContent("<diagram><node id=\"n1\"/></diagram> & more");
        log.addNode(event);
        log.addNode(new CATXMLNode("Empty"));
        StringWriter out = new StringWriter();
        log.streamNode(out);

        CATXMLNode back = CATXMLNode.createNode(new StringReader(out.toString()));
        assertTrue(back.tagIs("EventLog"));
        // EventLog holds only child elements, so it parses back with no text.
        assertNull(back.getContent());
        Enumeration children = back.getChildren();
        CATXMLNode first = (CATXMLNode)children.nextElement();
        assertEquals("Event", first.getTag());
        assertEquals("a\"<&>b", first.getAttr("Type", "?"));
        assertEquals("?", first.getAttr("Source", "?"));
        assertEquals("<diagram><node id=\"n1\"/></diagram> & more", first.getContent());
        CATXMLNode second = (CATXMLNode)children.nextElement();
        assertFalse(second.getChildren().hasMoreElements());
        assertFalse(children.hasMoreElements());
        // Each line carries the prefix plus two spaces per level. Attributes print in the map's
        // {name=value} form, in insertion order.
        assertEquals("| EventLog {}\n|   Event {Type=a\"<&>b} <diagram><node id=\"n1\"/></diagram> & more\n|   Empty {}",
            back.toString(true, "| "));
    }

    @Test
    public void layoutWhiteSpaceIsNoTextAndMalformedXmlThrows() throws Exception {
        CATXMLNode log = CATXMLNode.createNode(new StringReader("<EventLog>\n  <Theme/>\n</EventLog>"));
        assertNull(log.getContent());
        // An unclosed root element makes the parser throw, and createNode passes the exception on.
        assertThrows(Exception.class, () -> CATXMLNode.createNode(new StringReader("<EventLog>")));
    }
}
