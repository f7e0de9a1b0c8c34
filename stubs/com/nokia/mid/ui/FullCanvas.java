/*
 * Stand-in for the Nokia UI API's FullCanvas, which no package registry serves. It holds only
 * what GameCanvas uses: a Canvas that fills the whole 240x320 screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
