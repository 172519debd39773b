/*
 * Turns an ampersand-separated query string into a Hashtable of names and values.
 */
package com.lanvebex.PPRNBBaseApplet.services;

import java.util.Hashtable;
import java.util.StringTokenizer;

public class AppletServices {

    /**
     * @return the name=value pairs of a query string, e.g. "Root=/cmd/graph&ID=3"; empty for null
     */
    public static Hashtable extractParameters(String query) {
        Hashtable params = new Hashtable();
        if (query != null) {
            StringTokenizer st = new StringTokenizer(query, "&");
            while (st.hasMoreTokens()) {
                String param = st.nextToken();
                int idx = param.indexOf("=");
                // Splits at the first '=', so ID=3=4 gives ID -> 3=4; tokens without '=' are
                // skipped, and a repeated name keeps its last value.
                if (idx != -1) params.put(param.substring(0, idx), param.substring(idx + 1));
            }
        }
        return params;
    }
}
