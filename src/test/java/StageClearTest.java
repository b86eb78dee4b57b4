/*
 * Checks stage clears from the main menu, with enemies quieted before each test. The record store
 * keeps its saves across tests in this JVM, so the tests rely on running in name order.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The record store starts empty in this JVM, so the load without a record runs first. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StageClearTest extends GameDriver {

	@Before
	public void atMainMenu() throws Exception {
		quietEnemies();
		backToMainMenu();
	}

	/** One step down, then onto an item with nine already counted; waits for the next dialog. */
	static void takeTenthItem() throws Exception {
		set(canvas, "itemCount", new Integer(9));
		step(GameCanvas.KEY_DOWN);
		walkUntil(GameCanvas.KEY_RIGHT, new Condition() {
			public boolean holds() throws Exception {
				return inGame(7);
			}
		}, 20000);
		waitFor("the next dialog", new Condition() {
			public boolean holds() throws Exception {
				return inGame(4);
			}
		}, 10000);
	}

	@Test
	public void loadGameWithoutRecordStartsStageOne() throws Exception {
		play(1);
		assertEquals(1, state("stageNumber"));
		assertEquals(1, state("mapId"));
	}

	@Test
	public void tenthItemClearsTheStageAndSavesIt() throws Exception {
		play(0);
		takeTenthItem();
		assertEquals(2, state("stageNumber"));
		assertEquals("第二关开始了！", get(canvas, "dialogText"));
		RecordStore store = RecordStore.openRecordStore("ranmin", false);
		byte[] record = store.getRecord(1);
		store.closeRecordStore();
		// The save is record 1 of store ranmin and holds the stage number as UTF-16BE text, here
		// "2".
		assertEquals("2", new String(record, "UTF-16BE"));

		// Tapping 0 at the stage dialog leads into play on map 4, the map of stage 2.
		tap(GameCanvas.KEY_NUM0);
		waitForPlay();
		assertEquals(4, state("mapId"));

		quitToMainMenu();
		// play(1) loads the save just written, so stage 2 and map 4 come back.
		play(1);
		assertEquals(2, state("stageNumber"));
		assertEquals(4, state("mapId"));
	}

	@Test
	public void tenthItemOfTheLastStageEndsTheGame() throws Exception {
		// A saved stage 4 makes play(1) start the last stage, on map 10.
		saveStage(4);
		play(1);
		assertEquals(10, state("mapId"));
		takeTenthItem();
		assertEquals(5, state("levelNumber"));
		assertEquals("恭喜你！", get(canvas, "dialogText"));
		// Taps 5 at most ten times and stops as soon as the mode leaves MODE_GAME.
		for (int i = 0; i < 10 && state("mode") == GameCanvas.MODE_GAME; i++)
			tap(GameCanvas.KEY_NUM5);
		waitForMainMenu();
	}
}
