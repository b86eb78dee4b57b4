/*
 * Stand-in for the Nokia UI API's FullCanvas, which no registry serves: only what the game uses.
 * A canvas that takes the whole 240 x 320 screen, through MIDP 2.0 full-screen mode.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Lacks Nokia's softkey constants, and addCommand does not throw.
 */
public abstract class FullCanvas extends Canvas {

	protected FullCanvas() {
		setFullScreenMode(true);
	}
}
