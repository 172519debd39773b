/*
 * Puts one SDMViewerConnection in the center of the applet and hands it the page's parameters.
 * init fills it from the first source available: a state saved in the static cache under the
 * connection's root path, then the File parameter, then a servlet session. stop passes the root
 * path and the cache to the connection.
 */
package com.lanvebex.PPRNBSDMApplet.applet;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.util.Hashtable;

/**
 * The applet of the page: shows the diagram of its File parameter, or of the servlet's session.
 */
public class SDMViewerApplet extends Applet {

    @Override
    public void init() {
        _connection = new SDMViewerConnection();
        _connection._applet = this;
        this.setLayout(new BorderLayout());
        this.add("Center", _connection);
        String servlet = getParameter("Servlet");
        String cmd = getParameter("Command");
        String doc = getParameter("Document");
        String param = getParameter("Parameters");
        String cmdId = getParameter("CommandID");
        String key = getParameter("SessionID");
        String res = getParameter("ResourceURI");
        String cmdURL = getParameter("CommandURL");
        // The parameters are set first, because the cache lookup below keys on getRootPath.
        _connection.setConnectionParameters(servlet, cmd, doc, param, cmdId, key, res, cmdURL);
        String root = _connection.getRootPath();
        // Being static, the cache is shared by every applet of this class loaded in the JVM.
        if (_cache.get(root) != null) {
            _connection.initFromCache(root, _cache.get(root));
        }
        else if (getParameter("File") != null) {
            _connection.connect(getParameter("File"));
        }
        else {
            _connection.connect(servlet, cmd, doc, param, cmdId, key, res, cmdURL);
        }
    }

    @Override
    public void start() {
        if (!_connection.isGraphActivated()) _connection.needRefresh();
    }

    @Override
    public void stop() {
        _connection.stop(_connection.getRootPath(), _cache);
    }

    /**
     * What the viewers saved when their applet stopped, by root path, for the browser's session.
     */
    private static final Hashtable _cache = new Hashtable();
    private SDMViewerConnection _connection;
}
