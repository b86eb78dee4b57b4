/*
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves: only what the game
 * uses. DirectUtils.getDirectGraphics hands out the implementation.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Image;

/**
 * Declares only drawImage, unlike Nokia's fuller interface.
 */
public interface DirectGraphics {

	/**
	 * manipulation is a rotation of 0, 90, 180 or 270 degrees counter-clockwise, plus 8192 to
	 * mirror the image left to right first.
	 */
	void drawImage(Image image, int x, int y, int anchor, int manipulation);
}
