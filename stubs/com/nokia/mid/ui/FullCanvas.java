/*
 * Stand-in for the Nokia UI extension's FullCanvas, which no package registry serves. It is a
 * plain MIDP Canvas that switches full-screen mode on in its constructor, so the whole display
 * (320x240) is the canvas. Only what the game uses is here.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
