/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui), holding only what the MIDlets use:
 * a Canvas that takes the whole screen, so key codes and the canvas size are the phone's.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
