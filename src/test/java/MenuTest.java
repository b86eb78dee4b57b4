/*
 * Drives the main menu and the screens it opens: stepping and wrapping through its six entries,
 * the title's sparkle and blink, the sound toggle in settings, the five help pages and the about
 * screen. Each test ends back on the main menu for the next one.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MenuTest extends GameDriver {

	@Before
	public void atMainMenu() throws Exception {
		waitForMainMenu();
	}

	@Test
	public void mainMenuStepsThroughItsEntriesAndWraps() throws Exception {
		// Right and 6 alternate; six steps from entry 0 go round to 0 again.
		int[] right = { 1, 2, 3, 4, 5, 0 };
		for (int i = 0; i < right.length; i++) {
			tap(i % 2 == 0 ? GameCanvas.KEY_RIGHT : GameCanvas.KEY_NUM6);
			assertEquals(right[i], state("menuIndex"));
		}
		// Left from 0 wraps to 5, 4 steps back to 4, and two rights from 4 wrap past 5 to 0.
		tap(GameCanvas.KEY_LEFT);
		assertEquals(5, state("menuIndex"));
		tap(GameCanvas.KEY_NUM4);
		assertEquals(4, state("menuIndex"));
		tap(GameCanvas.KEY_RIGHT);
		tap(GameCanvas.KEY_RIGHT);
		assertEquals(0, state("menuIndex"));
	}

	@Test
	public void mainMenuShowsItsSparkleAndBlink() throws Exception {
		final boolean[] seen = new boolean[2];
		waitFor("a sparkle and a blink", new Condition() {
			public boolean holds() throws Exception {
				// Each flag is remembered once it has been seen, so the two need not show in the
				// same poll.
				seen[0] |= ((Boolean) get(canvas, "flashVisible")).booleanValue();
				seen[1] |= ((Boolean) get(canvas, "sparkleVisible")).booleanValue();
				return seen[0] && seen[1];
			}
		}, 15000);
	}

	@Test
	public void settingsTurnTheSoundOnAndOff() throws Exception {
		choose(2);
		assertTrue(inMenu(GameCanvas.SUB_SETTINGS));
		boolean sound = ((Boolean) get(canvas, "soundOn")).booleanValue();
		// FIRE and SELECT both toggle the sound here.
		tap(GameCanvas.KEY_FIRE);
		assertEquals(!sound, ((Boolean) get(canvas, "soundOn")).booleanValue());
		tap(GameCanvas.KEY_SELECT);
		assertEquals(sound, ((Boolean) get(canvas, "soundOn")).booleanValue());
		tap(GameCanvas.KEY_BACK);
		assertTrue(inMenu(GameCanvas.SUB_MAIN));
	}

	@Test
	public void helpTurnsFivePagesAndStopsAtBothEnds() throws Exception {
		choose(3);
		assertTrue(inMenu(GameCanvas.SUB_HELP));
		// Up on the first page stays there, and the last page ignores a further down.
		tap(GameCanvas.KEY_UP);
		assertEquals(0, state("helpPage"));
		int[] down = { 1, 2, 3, 4, 4 };
		for (int i = 0; i < down.length; i++) {
			tap(i % 2 == 0 ? GameCanvas.KEY_DOWN : GameCanvas.KEY_NUM8);
			assertEquals(down[i], state("helpPage"));
		}
		tap(GameCanvas.KEY_NUM2);
		assertEquals(3, state("helpPage"));
		tap(GameCanvas.KEY_NUM5);
		assertTrue(inMenu(GameCanvas.SUB_MAIN));
	}

	@Test
	public void aboutReturnsToTheMainMenu() throws Exception {
		choose(4);
		assertTrue(inMenu(GameCanvas.SUB_ABOUT));
		tap(GameCanvas.KEY_BACK);
		assertTrue(inMenu(GameCanvas.SUB_MAIN));
	}
}
