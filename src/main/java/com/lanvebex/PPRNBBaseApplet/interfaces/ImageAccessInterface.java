/*
 * Declares one lookup that gives an AWT Image for a name.
 */
package com.lanvebex.PPRNBBaseApplet.interfaces;

import java.awt.Image;

public interface ImageAccessInterface {

    Image getImage(String name);
}
