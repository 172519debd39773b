package com.lanvebex.PPRNBBaseApplet.interfaces;

import com.lanvebex.catjsystem.CATXMLNode;

import java.awt.Panel;
import java.net.URL;
import java.util.Hashtable;

/**
 * A panel of the applet, built from a file, from a component node sent by the server, or from the
 * cache.
 */
public abstract class CATXmlAppletComponent extends Panel {

    public abstract String getPath();

    public abstract void initFromFile(URL baseUrl, String fichier);

    public abstract void init(CATXmlAppletConnection conn, CATXMLNode node);

    public abstract void initFromCache(CATXmlAppletConnection conn, Object cache);

    public abstract void setInCache(String path, Hashtable cache);

    public abstract void processMessage(CATXMLNode req);
}
