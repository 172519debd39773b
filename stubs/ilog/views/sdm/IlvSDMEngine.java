// Stand-in for ILOG JViews Diagrammer, which can't be had here: see README.
package ilog.views.sdm;

import ilog.views.IlvGrapher;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads SDM documents, a root element holding node elements (id, optional label) and link
 * elements (id, from, to), into its grapher.
 */
public class IlvSDMEngine {

    public IlvGrapher getGrapher() {
        return _grapher;
    }

    public void setBaseURL(String url) {
        _baseURL = url;
    }

    public String[] getStyleSheets() {
        return _styleSheets;
    }

    /**
     * Reads each style sheet, resolved against the base URL, and keeps their names.
     */
    public void setStyleSheets(String[] sheets) throws IlvSDMException {
        for (String sheet : sheets) {
            try (InputStream in = new URL(_baseURL == null ? null : new URL(_baseURL), sheet).openStream()) {
                in.readAllBytes();
            } catch (Exception e) {
                throw new IlvSDMException("Cannot read style sheet " + sheet, e);
            }
        }
        _styleSheets = sheets;
    }

    public void setXMLFile(String url) throws IlvSDMException {
        try (InputStream in = new URL(url).openStream()) {
            readXML(in);
        } catch (IOException e) {
            throw new IlvSDMException("Cannot read " + url, e);
        }
    }

    /**
     * Replaces the grapher's nodes and links with those of the document.
     */
    public void readXML(InputStream in) throws IlvSDMException, IOException {
        Document doc;
        try {
            doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
        } catch (ParserConfigurationException | SAXException e) {
            throw new IlvSDMException("Not an SDM document", e);
        }
        _grapher.getNodes().clear();
        _grapher.getLinks().clear();
        NodeList nodes = doc.getElementsByTagName("node");
        for (int i = 0; i < nodes.getLength(); i++) {
            Element node = (Element)nodes.item(i);
            String id = node.getAttribute("id");
            _grapher.getNodes().put(id, node.hasAttribute("label") ? node.getAttribute("label") : id);
        }
        NodeList links = doc.getElementsByTagName("link");
        for (int i = 0; i < links.getLength(); i++) {
            Element link = (Element)links.item(i);
            _grapher.getLinks().add(new String[] {link.getAttribute("id"), link.getAttribute("from"), link.getAttribute("to")});
        }
    }

    private final IlvGrapher _grapher = new IlvGrapher();
    private String _baseURL = null;
    private String[] _styleSheets = null;
}
