/*
 * Walks the hero through every door on stages one to four and back, checking the map he reaches
 * and where he lands on it. Stage one starts from a new game; each later stage is first written to
 * the save and then loaded. Before each door, align moves the hero into the band of rows or
 * columns that lines up with it, so the walk that follows reaches the door.
 */
import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/**
 * Every exit in checkPortals, walked through and back. Each arrival is checked against the
 * place setHeroPosition gives, as the hero's hit centre in map pixels.
 */
public class DoorsTest extends GameDriver {

	/**
	 * All tests share one running game, so each starts from the main menu, with enemies kept from
	 * coming back during the walks.
	 */
	@Before
	public void atMainMenu() throws Exception {
		quietEnemies();
		backToMainMenu();
	}

	/**
	 * The map number goes into the message, so a wrong arrival shows which leg of the round trip
	 * failed.
	 */
	static void through(int key, int map, int x, int y) throws Exception {
		int[] at = walkThroughDoor(key, map);
		assertEquals("x on map " + map, x, at[0]);
		assertEquals("y on map " + map, y, at[1]);
	}

	@Test
	public void stageOneDoorsAndBack() throws Exception {
		play(0);
		assertEquals(1, state("mapId"));
		through(GameCanvas.KEY_RIGHT, 2, 38, 99);
		through(GameCanvas.KEY_LEFT, 1, 569, 99);
		align(false, 245, 282);
		through(GameCanvas.KEY_LEFT, 3, 473, 147);
		through(GameCanvas.KEY_RIGHT, 1, 38, 255);
		through(GameCanvas.KEY_RIGHT, 2, 38, 255);
		through(GameCanvas.KEY_LEFT, 1, 569, 271);
	}

	@Test
	public void stageTwoDoors() throws Exception {
		saveStage(2);
		play(1);
		assertEquals(4, state("mapId"));
		align(false, 101, 138);
		through(GameCanvas.KEY_LEFT, 6, 393, 67);
		through(GameCanvas.KEY_RIGHT, 4, 38, 131);
		align(false, 389, 426);
		through(GameCanvas.KEY_LEFT, 6, 393, 339);
		through(GameCanvas.KEY_RIGHT, 4, 38, 403);
		align(true, 342, 377);
		through(GameCanvas.KEY_DOWN, 5, 438, 47);
		through(GameCanvas.KEY_UP, 4, 374, 419);
		// Going down again from the same place lands where the first trip down did; only then does
		// align move on to the other door.
		through(GameCanvas.KEY_DOWN, 5, 438, 47);
		align(true, 38, 73);
		through(GameCanvas.KEY_UP, 6, 102, 419);
		through(GameCanvas.KEY_DOWN, 5, 73, 47);
	}

	@Test
	public void stageThreeDoors() throws Exception {
		saveStage(3);
		play(1);
		assertEquals(7, state("mapId"));
		align(false, 37, 74);
		through(GameCanvas.KEY_LEFT, 8, 441, 51);
		through(GameCanvas.KEY_RIGHT, 7, 38, 51);
		align(false, 341, 378);
		through(GameCanvas.KEY_LEFT, 8, 441, 355);
		through(GameCanvas.KEY_RIGHT, 7, 38, 355);
		align(false, 21, 58);
		through(GameCanvas.KEY_RIGHT, 9, 38, 227);
		through(GameCanvas.KEY_LEFT, 7, 441, 51);
	}

	@Test
	public void stageFourDoors() throws Exception {
		saveStage(4);
		play(1);
		assertEquals(10, state("mapId"));
		through(GameCanvas.KEY_DOWN, 11, 198, 47);
		through(GameCanvas.KEY_UP, 10, 166, 339);
		align(true, 320, 400);
		through(GameCanvas.KEY_DOWN, 11, 550, 47);
		through(GameCanvas.KEY_UP, 10, 550, 339);
		through(GameCanvas.KEY_DOWN, 11, 550, 47);
		align(true, 582, 617);
		through(GameCanvas.KEY_DOWN, 12, 550, 47);
		through(GameCanvas.KEY_UP, 11, 614, 339);
		align(true, 150, 185);
		through(GameCanvas.KEY_DOWN, 12, 150, 47);
		through(GameCanvas.KEY_UP, 11, 182, 339);
	}
}
