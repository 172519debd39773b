package com.lanvebex.PPRNBBaseApplet.interfaces;

import java.net.URL;

/**
 * What a component asks of the connection that hosts it.
 */
public interface CATXmlAppletConnection {

    String getPath();

    URL getBaseDocument();

    String getBaseResources();
}
