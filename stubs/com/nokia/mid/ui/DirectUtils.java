/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), holding only what the MIDlets use.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    /** Returns a DirectGraphics that draws into the given Graphics. */
    public static DirectGraphics getDirectGraphics(Graphics graphics) {
        return new DirectGraphics(graphics);
    }
}
