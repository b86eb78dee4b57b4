/*
 * Gives tests a small set of helpers over one running game: read or write the canvas's private
 * fields by reflection, press keys through the canvas's handlers, and poll until the game's thread
 * reaches an expected state. The helpers build on each other: tap and step feed choose, play and
 * align, which in turn feed walkThroughDoor and the menu round trips. All tests share the one
 * game, so each must bring it back to a known screen, usually the main menu, before it starts.
 */
import java.lang.reflect.Field;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts RanMinMidlet in the emulator, in this JVM, once, and drives its GameCanvas through the
 * canvas's own key handlers. The game runs on its own thread at 80 ms a frame, so every check
 * waits for the state it expects.
 */
public class GameDriver {

	static RanMinMidlet midlet;
	static GameCanvas canvas;

	@BeforeClass
	public static void startGame() throws Exception {
		// Set before the emulator starts, so AWT runs without a display.
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--appclassloader", "system", "RanMinMidlet" });
		midlet = (RanMinMidlet) MIDletBridge.getCurrentMIDlet();
		canvas = (GameCanvas) get(midlet, "canvas");
	}

	/**
	 * getDeclaredField looks only at the target's own class, so the field must be declared there
	 * and not inherited; setAccessible opens private fields.
	 */
	static Object get(Object target, String name) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(target);
	}

	static void set(Object target, String name, Object value) throws Exception {
		Field field = target.getClass().getDeclaredField(name);
		field.setAccessible(true);
		field.set(target, value);
	}

	/**
	 * The field's boxed Integer is unboxed, so a field of any other type fails the cast.
	 */
	static int state(String name) throws Exception {
		return ((Integer) get(canvas, name)).intValue();
	}

	static Actor hero() throws Exception {
		return (Actor) get(canvas, "hero");
	}

	interface Condition {
		boolean holds() throws Exception;
	}

	/**
	 * Polls every 10 ms and checks once more after the deadline, so a condition that turns true at
	 * the last moment still counts. It returns false rather than throwing.
	 */
	static boolean waitFor(Condition condition, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			if (condition.holds())
				return true;
			Thread.sleep(10);
		}
		return condition.holds();
	}

	static void waitFor(String what, Condition condition, long millis) throws Exception {
		if (!waitFor(condition, millis))
			throw new AssertionError("timed out waiting for " + what);
	}

	/** Presses a key until the game has taken it, or for three frames, then lets it go. */
	static void tap(int key) throws Exception {
		// The game clears keyCode once it has taken the press, and that is what the wait watches
		// for; 240 ms is three 80 ms frames.
		canvas.keyPressed(key);
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				return state("keyCode") == 0;
			}
		}, 240);
		canvas.keyReleased(key);
		// The pause lets the game act on the key before the next helper reads its state.
		Thread.sleep(200);
	}

	static void hold(int key, long millis) throws Exception {
		canvas.keyPressed(key);
		Thread.sleep(millis);
		canvas.keyReleased(key);
	}

	static boolean inMenu(int sub) throws Exception {
		return state("mode") == GameCanvas.MODE_MENU && state("subState") == sub;
	}

	static boolean inGame(int gameState) throws Exception {
		return state("mode") == GameCanvas.MODE_GAME && state("gameState") == gameState;
	}

	static MIDlet current() {
		return MIDletBridge.getCurrentMIDlet();
	}

	static void waitForMainMenu() throws Exception {
		waitFor("the main menu", new Condition() {
			public boolean holds() throws Exception {
				return inMenu(GameCanvas.SUB_MAIN);
			}
		}, 20000);
	}

	/** Steps the main menu to the entry and opens it. */
	static void choose(int entry) throws Exception {
		waitForMainMenu();
		// The main menu wraps, so stepping right always reaches the entry.
		while (state("menuIndex") != entry)
			tap(GameCanvas.KEY_RIGHT);
		tap(GameCanvas.KEY_FIRE);
	}

	static void waitForPlay() throws Exception {
		waitFor("play", new Condition() {
			public boolean holds() throws Exception {
				return inGame(0);
			}
		}, 20000);
	}

	/** From the main menu: new game (entry 0) or load game (entry 1), the dialog skipped. */
	static void play(int entry) throws Exception {
		choose(entry);
		waitFor("the dialog", new Condition() {
			public boolean holds() throws Exception {
				return inGame(4);
			}
		}, 10000);
		// 0 skips the dialog, and play resumes once gameState is back at 0.
		tap(GameCanvas.KEY_NUM0);
		waitForPlay();
	}

	/** From play, through the in-game menu's 回主菜单 and its question. */
	static void quitToMainMenu() throws Exception {
		tap(GameCanvas.KEY_SELECT);
		// Entry 1 leads back to the main menu: FIRE asks the question and the second SELECT
		// answers it.
		while (state("settingsIndex") != 1)
			tap(GameCanvas.KEY_DOWN);
		tap(GameCanvas.KEY_FIRE);
		tap(GameCanvas.KEY_SELECT);
		waitForMainMenu();
	}

	/** From wherever a test has left the game, back to the main menu. */
	static void backToMainMenu() throws Exception {
		if (state("mode") == GameCanvas.MODE_GAME) {
			// A dialog is skipped into play first, since quitToMainMenu starts from play.
			if (inGame(4)) {
				tap(GameCanvas.KEY_NUM0);
				waitForPlay();
			}
			quitToMainMenu();
		}
		waitForMainMenu();
	}

	/** Saves the stage as the game does: the number as UTF-16 chars in record 1 of "ranmin". */
	static void saveStage(int stage) throws Exception {
		RecordStore store = RecordStore.openRecordStore("ranmin", true);
		// The high byte 0 followed by the digit's byte make one UTF-16 big-endian char, so only
		// stages 0 to 9 fit; stage 2 is written as the bytes 0 and 50.
		byte[] record = { 0, (byte) ('0' + stage) };
		// Record 1 is overwritten when it exists, so the store never gains a second record.
		if (store.getNumRecords() < 1)
			store.addRecord(record, 0, record.length);
		else
			store.setRecord(1, record, 0, record.length);
		store.closeRecordStore();
	}

	/** Every roll comes out 0, so no enemy comes back into a free slot. */
	static void quietEnemies() {
		// Actor.RANDOM is static, so this lasts for every later test until one sets its own.
		Actor.RANDOM = new Random() {
			public int nextInt() {
				return 0;
			}
		};
	}

	/** The hero's hit centre in map pixels. */
	static int mapX() throws Exception {
		// hitX is a screen position; adding the view's offset gives the position on the map.
		return hero().hitX + state("mapOffsetX");
	}

	static int mapY() throws Exception {
		return hero().hitY + state("mapOffsetY");
	}

	static void waitForHeroToStand() throws Exception {
		waitFor("the hero to stand", new Condition() {
			public boolean holds() throws Exception {
				return hero().state == 0;
			}
		}, 3000);
	}

	/** One walk command: the hero walks one cycle, 32 px, unless something stops him. */
	static void step(int key) throws Exception {
		// Holds the key until the hero is walking (state 1), then waits for him to stand (state 0)
		// again.
		canvas.keyPressed(key);
		waitFor("a walk", new Condition() {
			public boolean holds() throws Exception {
				return hero().state == 1;
			}
		}, 2000);
		canvas.keyReleased(key);
		waitForHeroToStand();
	}

	/** Walks until the hero's hit centre lies in [low, high] along x, or along y. */
	static void align(boolean alongX, int low, int high) throws Exception {
		// Each step is 32 px, so the band is reached only where the hero's 32 px grid crosses it;
		// 40 steps cap the walk.
		for (int i = 0; i < 40; i++) {
			int at = alongX ? mapX() : mapY();
			if (at < low)
				step(alongX ? GameCanvas.KEY_RIGHT : GameCanvas.KEY_DOWN);
			else if (at > high)
				step(alongX ? GameCanvas.KEY_LEFT : GameCanvas.KEY_UP);
			else
				return;
		}
		throw new AssertionError("the hero did not get to " + low + ".." + high);
	}

	static void walkUntil(int key, Condition condition, long millis) throws Exception {
		canvas.keyPressed(key);
		try {
			waitFor("the walk's end", condition, millis);
		} finally {
			canvas.keyReleased(key);
		}
	}

	/**
	 * Walks until the map changes to map, waits through the fade and returns the hero's hit
	 * centre on the new map as { x, y }.
	 */
	static int[] walkThroughDoor(int key, final int map) throws Exception {
		walkUntil(key, new Condition() {
			public boolean holds() throws Exception {
				return state("mapId") == map;
			}
		}, 30000);
		// The map id changes before the fade ends, so waiting for play makes the position read the
		// settled arrival.
		waitForPlay();
		return new int[] { mapX(), mapY() };
	}

	/**
	 * Holds a key until the game shows the effect, then lets it go. Where the game has cleared
	 * the key without acting on it (it clears the key after a step that sleeps), the key repeats.
	 */
	static void tap(final int key, final Condition effect) throws Exception {
		canvas.keyPressed(key);
		try {
			waitFor("the key's effect", new Condition() {
				public boolean holds() throws Exception {
					if (effect.holds())
						return true;
					// The key is repeated only once the game has cleared it, so a press not yet
					// read is never sent twice.
					if (state("keyCode") != key)
						canvas.keyRepeated(key);
					return false;
				}
			}, 2000);
		} finally {
			canvas.keyReleased(key);
		}
	}

	/**
	 * Paints one frame of the canvas into an image and returns the colour at (x, y). The game loop
	 * is held while it paints, so the two never paint at once.
	 */
	static int paintedColour(int x, int y) throws Exception {
		set(canvas, "suspended", Boolean.TRUE);
		try {
			// 200 ms is more than two 80 ms frames, enough for the loop to see the flag before
			// this paints.
			Thread.sleep(200);
			Image frame = Image.createImage(GameCanvas.SCREEN_WIDTH, GameCanvas.SCREEN_HEIGHT);
			Graphics graphics = frame.getGraphics();
			canvas.paint(graphics);
			int[] pixel = new int[1];
			frame.getRGB(pixel, 0, 1, x, y, 1, 1);
			// Drops the alpha byte, leaving 0xRRGGBB for comparison.
			return pixel[0] & 0xFFFFFF;
		} finally {
			set(canvas, "suspended", Boolean.FALSE);
		}
	}
}
