/*
 * Stand-in for the Nokia UI API's DirectUtils, which no registry serves: only what the game uses.
 * Its DirectGraphics draws through the given Graphics with MIDP 2.0 drawRegion transforms.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Offers only getDirectGraphics, unlike Nokia's class, which also creates images; a vertical flip
 * (16384) is ignored here, though Nokia honors it.
 */
public class DirectUtils {

	private static final int FLIP_HORIZONTAL = 8192;

	/**
	 * The MIDP transforms for 0 to 3 quarter turns counter-clockwise, plain and mirrored: MIDP's
	 * own rotations turn clockwise.
	 */
	private static final int[] TURNS = { Sprite.TRANS_NONE, Sprite.TRANS_ROT270,
			Sprite.TRANS_ROT180, Sprite.TRANS_ROT90 };
	private static final int[] MIRRORED_TURNS = { Sprite.TRANS_MIRROR,
			Sprite.TRANS_MIRROR_ROT270, Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_MIRROR_ROT90 };

	public static DirectGraphics getDirectGraphics(final Graphics graphics) {
		return new DirectGraphics() {
			public void drawImage(Image image, int x, int y, int anchor, int manipulation) {
				int quarter = manipulation % FLIP_HORIZONTAL / 90 % 4;
				int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? MIRRORED_TURNS[quarter]
						: TURNS[quarter];
				graphics.drawRegion(image, 0, 0, image.getWidth(), image.getHeight(), transform,
						x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
			}
		};
	}
}
