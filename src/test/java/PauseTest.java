/*
 * Starts a new game with the sound on and checks, during play, the in-game menu's moves and
 * choices, the pause screen reached from the back key and from the host, and when the music player
 * is started or held prefetched.
 */
import static org.junit.Assert.*;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** The in-game menu, the pause screen and the music, in play. */
public class PauseTest extends GameDriver {

	@Before
	public void newGame() throws Exception {
		quietEnemies();
		backToMainMenu();
		set(canvas, "soundOn", Boolean.TRUE);
		// The sound is on before the new game starts, so the music checks can expect music in
		// play.
		play(0);
	}

	static Condition inGameState(final int gameState) {
		return new Condition() {
			public boolean holds() throws Exception {
				return inGame(gameState);
			}
		};
	}

	static boolean soundOn() throws Exception {
		return ((Boolean) get(canvas, "soundOn")).booleanValue();
	}

	@Test
	public void inGameMenuMovesWrapsAndChooses() throws Exception {
		tap(GameCanvas.KEY_SELECT, inGameState(3));
		int[] keys = { GameCanvas.KEY_DOWN, GameCanvas.KEY_NUM8, GameCanvas.KEY_DOWN,
				GameCanvas.KEY_UP, GameCanvas.KEY_NUM2 };
		// From entry 0: down to 1, 8 to 2, down wraps to 0, up wraps to 2, and 2 goes back to 1.
		int[] entries = { 1, 2, 0, 2, 1 };
		for (int i = 0; i < keys.length; i++) {
			tap(keys[i]);
			assertEquals(entries[i], state("settingsIndex"));
		}
		// Entry 2 toggles the sound, by 5 and by SELECT alike.
		tap(GameCanvas.KEY_DOWN);
		boolean sound = soundOn();
		tap(GameCanvas.KEY_NUM5);
		assertEquals(!sound, soundOn());
		tap(GameCanvas.KEY_SELECT);
		assertEquals(sound, soundOn());
		// Down from 2 wraps to entry 0, which FIRE takes back to play.
		tap(GameCanvas.KEY_DOWN);
		tap(GameCanvas.KEY_FIRE, inGameState(0));
		tap(GameCanvas.KEY_SELECT, inGameState(3));
		tap(GameCanvas.KEY_BACK, inGameState(0));

		tap(GameCanvas.KEY_SELECT, inGameState(3));
		tap(GameCanvas.KEY_DOWN);
		// Entry 1 asks before quitting; BACK dismisses the question but leaves the menu open.
		tap(GameCanvas.KEY_FIRE);
		assertTrue("the question", ((Boolean) get(canvas, "confirmQuestion")).booleanValue());
		tap(GameCanvas.KEY_BACK);
		assertFalse(((Boolean) get(canvas, "confirmQuestion")).booleanValue());
		assertTrue(inGame(3));
		tap(GameCanvas.KEY_FIRE);
		// The answer leads to the transition screen bound for the main menu.
		tap(GameCanvas.KEY_SELECT, new Condition() {
			public boolean holds() throws Exception {
				return inGame(6) && state("returnState") == GameCanvas.MODE_MENU;
			}
		});
		waitForMainMenu();
	}

	@Test
	public void pauseScreenFromTheSoftKeyAndFromTheHost() throws Exception {
		Actor hero = hero();
		int x = mapX();
		tap(GameCanvas.KEY_BACK, inGameState(8));
		// Keys held while paused move nothing.
		hold(GameCanvas.KEY_RIGHT, 500);
		assertTrue(inGame(8));
		tap(GameCanvas.KEY_NUM5, inGameState(0));
		assertEquals("play goes on where it was", x, mapX());
		// The hero is the same object, so resuming did not restart the map.
		assertSame(hero, hero());

		// Pausing from the host and hiding the canvas both land on the pause screen too.
		midlet.pauseApp();
		assertTrue(inGame(8));
		midlet.startApp();
		tap(GameCanvas.KEY_NUM5, inGameState(0));

		canvas.hideNotify();
		assertTrue(inGame(8));
		canvas.showNotify();
		tap(GameCanvas.KEY_NUM5, inGameState(0));
		assertEquals(x, mapX());
	}

	/**
	 * Music is judged by the player's own state: STARTED while it plays, PREFETCHED when stopped
	 * but ready.
	 */
	static Condition music(final int playerState) {
		return new Condition() {
			public boolean holds() throws Exception {
				return ((Player) get(canvas, "musicPlayer")).getState() == playerState;
			}
		};
	}

	@Test
	public void musicPlaysOnlyInPlayAndOnlyWithTheSound() throws Exception {
		waitFor("music in play", music(Player.STARTED), 2000);
		tap(GameCanvas.KEY_SELECT, inGameState(3));
		waitFor("no music in the menu", music(Player.PREFETCHED), 2000);
		tap(GameCanvas.KEY_BACK, inGameState(0));
		waitFor("music in play", music(Player.STARTED), 2000);
		tap(GameCanvas.KEY_BACK, inGameState(8));
		waitFor("no music while paused", music(Player.PREFETCHED), 2000);
		tap(GameCanvas.KEY_NUM5, inGameState(0));
		waitFor("music in play", music(Player.STARTED), 2000);

		tap(GameCanvas.KEY_SELECT, inGameState(3));
		// Up from entry 0 wraps to the sound entry.
		tap(GameCanvas.KEY_UP);
		tap(GameCanvas.KEY_FIRE);
		assertFalse(soundOn());
		tap(GameCanvas.KEY_BACK, inGameState(0));
		// The music must stay off for a full second of play.
		Thread.sleep(1000);
		assertFalse(music(Player.STARTED).holds());

		quitToMainMenu();
		set(canvas, "soundOn", Boolean.TRUE);
		choose(0);
		waitFor("the dialog", inGameState(4), 10000);
		Thread.sleep(500);
		assertFalse("no music in the dialog", music(Player.STARTED).holds());
		// Skipping the dialog goes through the transition, after which the music starts.
		tap(GameCanvas.KEY_NUM0, inGameState(6));
		waitFor("music in play", music(Player.STARTED), 10000);
	}
}
