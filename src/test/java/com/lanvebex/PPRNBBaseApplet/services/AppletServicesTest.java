/*
 * Checks that query parsing splits at the first '=', drops tokens without one, and gives an empty
 * table for null.
 */
package com.lanvebex.PPRNBBaseApplet.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Hashtable;

import org.junit.Test;

public class AppletServicesTest {

    @Test
    public void extractsNameValuePairsAndSkipsTokensWithoutValue() {
        // flag has no '=', so only Root and ID remain.
        Hashtable params = AppletServices.extractParameters("Root=/cmd/graph&flag&ID=3=4");
        assertEquals("/cmd/graph", params.get("Root"));
        assertEquals("3=4", params.get("ID"));
        assertEquals(2, params.size());
        assertTrue(AppletServices.extractParameters(null).isEmpty());
    }
}
