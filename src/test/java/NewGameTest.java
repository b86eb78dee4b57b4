/*
 * Follows a new game from the main menu through the loading bar, the stage-one dialog and the
 * level loader to play on map 1. It checks the dialog's lines and how a key press moves through
 * them, then the loaded map's size and one pixel of its drawn tiles.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class NewGameTest extends GameDriver {

	static String dialogText() throws Exception {
		return (String) get(canvas, "dialogText");
	}

	@Test
	public void newGameShowsTheDialogThenPlaysMapOne() throws Exception {
		choose(0);
		waitFor("the loading bar", new Condition() {
			public boolean holds() throws Exception {
				return inGame(6) && state("transitionTarget") == 4;
			}
		}, 5000);
		waitFor("the dialog", new Condition() {
			public boolean holds() throws Exception {
				return inGame(4);
			}
		}, 5000);
		assertEquals("第一关开始了！", dialogText());

		canvas.keyPressed(GameCanvas.KEY_NUM5);
		waitFor("the whole line", new Condition() {
			public boolean holds() throws Exception {
				// A line counts as fully shown once stateFrames / 3 reaches its length, which is
				// one character every three frames.
				return state("stateFrames") / 3 >= dialogText().length();
			}
		}, 1000);
		canvas.keyReleased(GameCanvas.KEY_NUM5);
		// Holding 5 while the line is still being shown leaves it in place.
		assertEquals("第一关开始了！", dialogText());
		// The pause lets the release register before the second press moves on.
		Thread.sleep(400);
		canvas.keyPressed(GameCanvas.KEY_NUM5);
		waitFor("the next line", new Condition() {
			public boolean holds() throws Exception {
				return !"第一关开始了！".equals(dialogText());
			}
		}, 1000);
		canvas.keyReleased(GameCanvas.KEY_NUM5);
		assertEquals("收集满10个任务物品就可以过关。", dialogText());
		// The new line starts showing from its beginning.
		assertTrue(state("stateFrames") / 3 < dialogText().length());

		// The last line moves on by itself to "/end", which starts the level loader.
		waitFor("the level loader", new Condition() {
			public boolean holds() throws Exception {
				return inGame(6) && state("transitionTarget") == 9;
			}
		}, 10000);
		waitFor("the arrival", new Condition() {
			public boolean holds() throws Exception {
				return inGame(9);
			}
		}, 5000);
		waitForPlay();
		assertEquals(1, state("mapId"));
		assertEquals(38, state("mapWidthTiles"));
		assertEquals(20, state("mapHeightTiles"));
		Image scene = (Image) get(canvas, "sceneBuffer");
		int[] pixel = new int[1];
		scene.getRGB(pixel, 0, 1, 120, 160, 1, 1);
		assertEquals("map 1's tiles", 0x406030, pixel[0] & 0xFFFFFF);
	}
}
