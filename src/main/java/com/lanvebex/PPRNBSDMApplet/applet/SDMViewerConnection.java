/*
 * Hosts a single diagram viewer in an applet panel and serves as the connection that viewer uses
 * for its path and resource URL, exchanging XML event logs with a server. connect stores the
 * server parameters and posts a Connection event. sendEvent and request post an EventLog through
 * sendToURL, and any reply goes to processMessage, which can create the viewer, record environment
 * values and apply a colour theme. Events queue in _log until they are sent, and _log is rebuilt
 * after each exchange. The public _applet field must be set by the host before images, the
 * document base, file loading or page navigation are used.
 */
package com.lanvebex.PPRNBSDMApplet.applet;

import com.lanvebex.PPRNBBaseApplet.interfaces.CATXmlAppletComponent;
import com.lanvebex.PPRNBBaseApplet.interfaces.CATXmlAppletConnection;
import com.lanvebex.PPRNBBaseApplet.interfaces.ImageAccessInterface;
import com.lanvebex.PPRNBBaseApplet.services.AppletServices;
import com.lanvebex.PPRNBSDMApplet.CATXmlSDMViewer;
import com.lanvebex.catjsystem.CATXMLNode;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Image;
import java.awt.Panel;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

public class SDMViewerConnection extends Panel implements ImageAccessInterface, CATXmlAppletConnection {

    public boolean isDoubleBuffered() {
        return true;
    }

    /**
      * This implementation search for a resource with the gif extension
      * under resources/graphic and caches the loaded image.
      */
    public final Image getImage(String name) {
        // Images are cached by name, and a load is tried again only while none is cached. The
        // resource URI is joined without a separator, so it must end in a slash: "R/" and "node"
        // give "R/resources/graphic/node.gif".
        Image image = (Image)_images.get(name);
        if (image == null) {
            try {
                URL imageURL = new URL(this.getResourceURI() + "resources/graphic/" + name + ".gif");
                image = _applet.getImage(imageURL);
                if (image != null) _images.put(name,image);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        return image;
    }

    /**
     * @see com.lanvebex.PPRNBBaseApplet.interfaces.CATXmlAppletConnection#getBaseDocument()
     */
    public URL getBaseDocument() {
        return _applet.getDocumentBase();
    }
	
    /**
     * The viewer's init passes this to its SDM engine as the base URL.
     */
    public String getBaseResources() {
        return this.getResourceURI();
    }
    
    
     
    
    public SDMViewerConnection() {
        super(new BorderLayout());
    }

    /**
     * Save the content in the cache when the session stops
     */
    protected void stop(String path, Hashtable data) {
        // A viewer loaded from a file holds no node, so nothing is stored for it.
        if (_content != null) {
            _content.setInCache(path, data);
        }
    }

    /**
     * @return true if the content is active and displayed
     */
    protected boolean isGraphActivated() {
        return _content != null;
    }

    /**
     * Ask an event refresh to the server.
     */
    protected void needRefresh() {
        // The event source is the last Root segment with its slash: Root "/cmd/graph" gives
        // "/graph". With no Root parameter getRootPath returns an empty string, no slash is found
        // and _path is used.
        String path = getRootPath();
        String localId = _path;
        if (path != null) {
            int startIdx = path.lastIndexOf("/");
            if (startIdx != -1) localId = path.substring(startIdx);
        }
        // A fresh log replaces _log, so events queued with logEvent are dropped rather than sent
        // with the refresh.
        _log = new CATXMLNode("EventLog");
        CATXMLNode evt = new CATXMLNode("Event");
        _log.addNode(evt);
        evt.setAttr("Source", localId);
        evt.setAttr("Type", "needRefresh");
        if (_content == null) {
            evt.setAttr("ActiveGraph", "NO");
        }
        CATXMLNode rep = request(_log);
        if (rep != null) {
            processMessage(rep);
        }
        _log = new CATXMLNode("EventLog");
    }

    /**
     * Load a file relative to the document base into a new viewer.
     */
    public void connect(String fileName) {
        // No server is contacted and no event log is created in this mode.
        _content = new CATXmlSDMViewer();
        _content.initFromFile(_applet.getDocumentBase(),fileName);
        this.add("Center",_content);
    }

    public void connect(String servlet, String cmd, String doc, String param, String cmdId, String key, String res, String cmdURL) {
        _servlet = servlet;
        _command = cmd;
        _document = doc;
        _parameters = param;
        _commandID = cmdId;
        _cookie = key;
        _resourceURI = res;
        _cmdURL = cmdURL;
        _log = new CATXMLNode("EventLog");
        CATXMLNode event = new CATXMLNode("Connection");
        event.setAttr("Session","New");
        // The Session=New event is posted at once and its reply is processed before the check
        // below, so a viewer created by that reply is already in _content.
        sendEvent(event);

        // Without an ID from the server, the first path segment is used: "/cmd/graph" gives "cmd",
        // since indexOf finds 4 and substring takes 1 to 4. A one-segment path like "/graph"
        // leaves _commandID null.
        if (_commandID == null && _content != null) {
            String path = _content.getPath();
            if (path.indexOf("/",1) != -1) {
                _commandID = path.substring(1,path.indexOf("/",1));
            }
        }
    }

    public void setConnectionParameters(String servlet, String cmd, String doc, String param, String cmdId, String key,
                                        String res, String cmdURL) {
        // Stores the same fields as connect but creates no log and contacts no server, so logEvent
        // and sendEvent still need a log from connect, initFromCache or needRefresh.
        _servlet = servlet;
        _command = cmd;
        _document = doc;
        _parameters = param;
        _commandID = cmdId;
        _cookie = key;
        _resourceURI = res;
        _cmdURL = cmdURL;
    }

    /**
     * Create the viewer from data saved in cache
     */
    public void initFromCache(String path, Object data) {
        _content = new CATXmlSDMViewer();
        _content.initFromCache(this,data);
        this.add("Center",_content);
        _log = new CATXMLNode("EventLog");
        // Unlike connect, this Connection event carries no Session attribute, and it is sent after
        // the cached viewer is already in place.
        CATXMLNode event = new CATXMLNode("Connection");
        sendEvent(event);
    }

    /**
     * Open the command URL for the given service in the current page.
     */
    public CATXMLNode requestHTML(String service) {
        String param = _parameters;
        Hashtable params = AppletServices.extractParameters(param);
        // The Root value becomes the parameter name: "/a/b" loses its leading slash and becomes
        // "a_b". With service "Edit" and ID "7" the query is "a_b=LaunchCmd_Edit&ID=7". Without
        // Root the name is empty, and a missing ID is written as "null".
        param = (String)params.get("Root");
        if (param != null) {
            if (param.startsWith("/")) param = param.substring(1);
            param = param.replace('/','_');
        }
        else  param = ""; 
          
        param = param + "=LaunchCmd_" + service + "&ID=" + params.get("ID");
        String startUrl = _cmdURL + "null?" + param;
        Cursor startCursor = this.getCursor();
        this.setCursor(_waitCursor);
        try {
            try {
                URL uurl = new URL(startUrl);
         	   // The page is replaced and nothing is read back, so the method always returns null.
         	   _applet.getAppletContext().showDocument(uurl,"_self");
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        finally {
            this.setCursor(startCursor);
        }
        return null;
    }

    /**
     * Send a synchronous request to the server and return its reply.
     */
    public CATXMLNode request(CATXMLNode req) {
        String params = _parameters;
        if (_commandID != null) {
            // The ID is appended to any existing parameters: "Root=/a" with ID "c1" gives
            // "Root=/a&ID=c1". With no parameters only "ID=c1" is sent, and with neither the bare
            // servlet URL is used.
            params = (params == null ? "ID=" + _commandID : params + "&ID=" + _commandID);
        }
        String catUrl = _servlet;
        if (params != null) catUrl = catUrl + "null?" + params;
        return sendToURL(catUrl,req);
    }

    /**
     * Send a synchronous request to the given URL.
     */
    private CATXMLNode sendToURL(String url, CATXMLNode req) {
        CATXMLNode r = null;
        Cursor startCursor = this.getCursor();
        this.setCursor(_waitCursor);
        try {
            try {
                URL uurl = new URL(url);
                URLConnection connection = uurl.openConnection();
                // Output is enabled only when there is a request body, so for a null request only
                // the reply is read.
                connection.setDoOutput((req != null));
                connection.setDoInput(true);
                connection.setUseCaches(false);
                connection.setRequestProperty("Content-type", "text/xml");

                if (req != null) {
                    OutputStream out = connection.getOutputStream();
                    OutputStreamWriter writer = new OutputStreamWriter(out, "UTF8");
                    // The request is written as UTF-8, as its XML declaration implies, and the reply
                    // is read as UTF-8.
                    writer.write("<?xml version=\"1.0\"?>\r\n");
                    req.streamNode(writer);
                    writer.write("\r\n");
                    writer.flush();
                    writer.close();
                    out.close();
                }

                // Any failure in connecting, writing, reading or parsing is printed and yields
                // null, which callers treat as no reply. The finally block restores the cursor in
                // every case.
                connection.connect();

                InputStream in = connection.getInputStream();
                InputStreamReader reader = new InputStreamReader(in, "UTF8");
                r = CATXMLNode.createNode(reader);
                // close the reader and session.
                reader.close();
                in.close();
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }
        finally {
            this.setCursor(startCursor);
        }
        return r;
    }

    /**
     * Add an event to the pending log.
     * the logEvent method can be used to pack a list of events.
     */
    public void logEvent(CATXMLNode evt) {
        // Queued events go out with the next sendEvent. _log must already exist, since the
        // constructor does not create one.
        _log.addNode(evt);
    }

    /**
     * Send the pending events to the server and process the reply,
     * then start a new event log.
     */
    public void sendEvent(CATXMLNode evt) {
        // The given event is appended after any queued ones. The log is replaced even when no
        // reply came, so queued events are posted only once.
        _log.addNode(evt); 
        CATXMLNode rep = request(_log);
        if (rep != null) {
            processMessage(rep);
        }
        _log = new CATXMLNode("EventLog");
    }

    /**
     * @param req  Event received
     *
     */
    public void processMessage(CATXMLNode req) {
        // req must not be null, and both callers check replies before passing them here. Only an
        // EventLog root is handled, child by child in order; any other root is printed.
        if (req.tagIs("EventLog")) {
            for (Enumeration e = req.getChildren();e.hasMoreElements();) {
                CATXMLNode event = (CATXMLNode)e.nextElement();
                if (event.tagIs("CreateComponent")) {
                    for (Enumeration e2 = event.getChildren();e2.hasMoreElements();) {
                        // An existing viewer is removed from the panel but _content still refers
                        // to it, so the SDMViewer test below fails and no second viewer is
                        // created.
                        if (_content != null) { this.remove(_content);}
                        CATXMLNode component = (CATXMLNode)e2.nextElement();
                        String cclass = component.getTag();
                        // The class name is what follows the last ".CAT": "com.x.CATSDMViewer"
                        // gives "SDMViewer". A tag without ".CAT" is compared as it is.
                        int idx = cclass.lastIndexOf(".CAT");
                        if (idx >= 0) {
                            cclass = cclass.substring(idx + 4);
                        }
                        if (cclass.equals("SDMViewer") && _content == null) {
                            _content = new CATXmlSDMViewer();
                            _content.init(this,component);
                            this.add("Center",_content);
                            if (_commandID == null) {                              
                            	String path = _content.getPath();
                                System.out.println("Path="+path);
                                // The first segment after a slash at 0 or 1: "/graph" gives "graph",
                                // "/cmd/graph" gives "cmd", as connect does.
                                int idx2 = path.lastIndexOf("/",1);
                                if (idx2 != -1)
                                	_commandID = path.substring(idx2+1).split("/")[0];
                            }
                            
                        }
                        else {
                            System.out.println("CreateComponent not supported"
                                + " componentClass=" + cclass + " _content=" + _content);
                        }
                    }
                }
                else if (event.tagIs("Environment")) {
                    for (Enumeration e2 = event.getChildren();e2.hasMoreElements();) {
                        CATXMLNode att = (CATXMLNode)e2.nextElement();
                        // A later value under the same Name overwrites an earlier one, and missing
                        // attributes are stored as empty strings.
                        _env.put(att.getAttr("Name",""),att.getAttr("Value",""));
                    }
                }
                else if (event.tagIs("Theme")) {
                    for (Enumeration e2 = event.getChildren();e2.hasMoreElements();) {
                        CATXMLNode color = (CATXMLNode)e2.nextElement();
                        // Colours without an rgb attribute are skipped, so an earlier value for
                        // that name survives.
                        if (color.tagIs("Color") && !color.getAttr("rgb","?").equals("?")) {
                            _color.put(color.getAttr("Name",""),color.getAttr("rgb",""));
                        }
                    }
                    if (this.getColor("Background") != null) {
                        String cl = this.getColor("Background");
                        // Background is read as six hex digits RRGGBB: "FF8000" gives red 255,
                        // green 128 and blue 0.
                        int red = Integer.parseInt(cl.substring(0,2), 16);
                        int green = Integer.parseInt(cl.substring(2,4), 16);
                        int blue = Integer.parseInt(cl.substring(4,6), 16);
                        Color background = new Color(red,green,blue);
                        this.setBackground(background);
                        if (_applet != null) {
                            _applet.setBackground(background);
                        }
                    }
                }
                else {
                    System.out.println("Unknown tag: " + event.getTag()
                        + "\n" + event.toString(true,"| "));
                }
            }
        }
        else {
            System.out.println("Unknown tag: " + req.getTag()
                + "\n" + req.toString(true,"| "));
        }
    }

    /**
     * Retrieve a color from the theme.
     */
    public synchronized String getColor(String value) {
        // Returns null for a name that no Theme message has defined.
        return (String)_color.get(value);
    }

    /**
     * Tell the environement that a series of processMessage has terminated.
     * Nothing to do for this connection.
     */
    public void commit() {
    }

    public String getServlet() { return _servlet; }

    public String getCommand() { return _command; }

    public String getDocument() { return _document; }

    public String getParameters() { return _parameters; }

    public String getCommandID() { return _commandID; }

    public String getSessionID() { return _cookie; }

    @Override
	public String getPath() { return _path; }

    public String getResourceURI() { return _resourceURI; }

    /**
     * Scans the &-separated parameters and returns the value of the first one named Root:
     * "A=1&Root=/x/y" gives "/x/y". With no parameters or no Root it returns an empty string,
     * never null.
     */
    public String getRootPath() {
        String root = "";
        if (_parameters != null) {
            StringTokenizer st = new StringTokenizer(_parameters,"&");
            while (st.hasMoreTokens()) {
                String param = st.nextToken();
                int idx = param.indexOf("=");
                if (idx != -1) {
                    String pname = param.substring(0,idx);
                    if (pname != null && pname.equals("Root")) {
                        return param.substring(idx + 1);
                    }
                }
            }
        }
        return root;
    }

    /*-------------------------------------------------------------------------
      -------------------------------------------------------------------------
      ---------------------------- INSTANCE VARIABLES -------------------------
      -------------------------------------------------------------------------
      ------------------------------------------------------------------------- */
    private Cursor _waitCursor = new Cursor(Cursor.WAIT_CURSOR);
    protected String _servlet;
    private String _command;
    private String _document;
    /**
     * Query string sent with each request and read by getRootPath and requestHTML.
     */
    private String _parameters;
    /**
     * Sent as the ID parameter of every request. While it is null, it is derived from the viewer
     * path.
     */
    private String _commandID;
    private String _cookie = "";
    private String _path = "";
    /**
     * Prefix for image URLs and for the viewer engine's base URL.
     */
    private String _resourceURI = "";
    private String _cmdURL = "";
    /**
     * Pending event log. It stays null until connect, initFromCache or needRefresh creates it.
     */
    private CATXMLNode _log;
    private Hashtable _images = new Hashtable();
    private Hashtable _env = new Hashtable();
    private Hashtable _color = new Hashtable();
    /**
     * The one viewer shown in the panel. It stays null until a file connect, a cache load or a
     * CreateComponent reply.
     */
    private CATXmlAppletComponent _content;
    public Applet _applet  = null;
}
