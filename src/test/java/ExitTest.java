/*
 * Opens main-menu entry 5 and expects the game thread to end within five seconds and the emulator
 * to hold a different current MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest extends GameDriver {

	@Test
	public void exitDestroysTheMidletAndEndsTheGameLoop() throws Exception {
		choose(5);
		final Thread loop = (Thread) get(canvas, "gameThread");
		waitFor("the game loop's end", new Condition() {
			public boolean holds() {
				return !loop.isAlive();
			}
		}, 5000);
		assertNotSame("the host has taken the MIDlet back", midlet, current());
	}
}
