import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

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

	static synchronized void start() throws Exception {
		if (midlet != null)
			return;
		System.setProperty("java.awt.headless", "true");
		Headless.main(new String[] { "--appclassloader", "system", "RanMinMidlet" });
		midlet = (RanMinMidlet) MIDletBridge.getCurrentMIDlet();
		canvas = (GameCanvas) get(midlet, "canvas");
	}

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

	static int state(String name) throws Exception {
		return ((Integer) get(canvas, name)).intValue();
	}

	static Actor hero() throws Exception {
		return (Actor) get(canvas, "hero");
	}

	interface Condition {
		boolean holds() throws Exception;
	}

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
		canvas.keyPressed(key);
		waitFor(new Condition() {
			public boolean holds() throws Exception {
				return state("keyCode") == 0;
			}
		}, 240);
		canvas.keyReleased(key);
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
}
