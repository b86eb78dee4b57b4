/*
 * Watches the start-up once, before any test, and records what it saw in two flags. The tests then
 * check those flags, the loaded images, and how the menu answers a host pause and resume.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest extends GameDriver {

	/**
	 * These flags are set only from inside the polled condition, so a phase that begins and ends
	 * between two checks is never seen.
	 */
	static boolean logoShown;
	static boolean loadingBarShown;

	/** Watches the game from its start until the main menu shows. */
	@BeforeClass
	public static void watchTheStart() throws Exception {
		waitFor("the main menu", new Condition() {
			public boolean holds() throws Exception {
				if (state("mode") == GameCanvas.MODE_LOGO && get(canvas, "logoImage") != null)
					logoShown = true;
				if (inGame(6) && state("returnState") == GameCanvas.MODE_MENU)
					loadingBarShown = true;
				return inMenu(GameCanvas.SUB_MAIN);
			}
		}, 20000);
	}

	@Test
	public void logoThenLoadingBarThenMainMenu() throws Exception {
		assertTrue("logo shown", logoShown);
		assertTrue("loading bar shown", loadingBarShown);
		String[] images = { "buttonSheet", "digitSheet", "cursorImage", "backgroundImage",
				"menuTitleImage", "menuBottomImage", "settingsBgImage", "sparkleImage" };
		for (int i = 0; i < images.length; i++)
			assertNotNull(images[i], get(canvas, images[i]));
		assertNotNull(GameCanvas.blinkImage);
	}

	@Test
	public void menuAnswersAfterHostPauseAndResume() throws Exception {
		int entry = state("menuIndex");
		midlet.pauseApp();
		Thread.sleep(200);
		midlet.startApp();
		Thread.sleep(200);
		tap(GameCanvas.KEY_RIGHT);
		// Six entries wrap around, so tapping right at entry 5 gives (5 + 1) % 6 = 0.
		assertEquals((entry + 1) % 6, state("menuIndex"));
	}
}
