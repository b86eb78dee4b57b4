/*
 * Plays a new game on map 1, or on stage 2's map 4 where a test loads it, and checks walking and
 * scrolling, attacks, items, traps, game over and enemies against the game's fields. Whenever a
 * test writes fields or reads the scene, it first holds the game loop through the suspended field
 * and releases it afterwards. Enemy returns depend on Actor.RANDOM: it is quieted by default and
 * seeded with 5 where a test wants enemies back, so each run rolls the same.
 */
import static org.junit.Assert.*;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/** Play on a map after a new game has reached it. */
public class PlayTest extends GameDriver {

	/**
	 * The colour expected 22 px right of and below the hero's drawn corner, whichever way he
	 * faces.
	 */
	static final int HERO_COLOUR = 0xFF8000;

	@Before
	public void newGame() throws Exception {
		quietEnemies();
		backToMainMenu();
		play(0);
	}

	static int heroColour() throws Exception {
		Actor hero = hero();
		return paintedColour(hero.posX + 22, hero.posY + 22);
	}

	@Test
	public void heroWalksScrollsTheViewAndIsStoppedByWalls() throws Exception {
		// Walking left until the map position drops, then waiting out the walk, leaves the hit
		// centre at 22 against the left wall with the view unscrolled.
		final int startX = mapX();
		walkUntil(GameCanvas.KEY_LEFT, new Condition() {
			public boolean holds() throws Exception {
				return mapX() < startX;
			}
		}, 2000);
		Thread.sleep(3000);
		assertEquals("the left wall stops him", 22, mapX());
		assertEquals("the view stays at the map's edge", 0, state("mapOffsetX"));
		assertEquals(0, hero().facing);
		assertEquals("drawn facing left", HERO_COLOUR, heroColour());

		// Map 1 is 38 tiles of 16 px, 608 px wide, so walking right scrolls the view while the
		// hero's right edge stays within 204 px of the screen's left.
		walkUntil(GameCanvas.KEY_NUM6, new Condition() {
			public boolean holds() throws Exception {
				return state("mapOffsetX") >= 64;
			}
		}, 10000);
		waitForHeroToStand();
		assertTrue(hero().hitX + hero().hitHalfW <= 204);
		assertEquals(1, hero().facing);
		assertEquals("drawn facing right", HERO_COLOUR, heroColour());

		int y = mapY();
		// Map 1 is 20 tiles, 320 px, as tall as the view, so walking down never scrolls; the hit
		// box ends above 304, one tile short of the bottom.
		hold(GameCanvas.KEY_NUM8, 5000);
		Thread.sleep(800);
		assertTrue("walked down", mapY() > y);
		assertTrue("the bottom wall stops him", mapY() + hero().hitHalfH < 304);
		assertEquals(0, state("mapOffsetY"));
		y = mapY();
		step(GameCanvas.KEY_NUM2);
		assertEquals(y - 32, mapY());
	}

	/** As a trap knocks him into the wall while his own strike (4) is the last hit recorded. */
	@Test
	public void knockedIntoAWallAfterHisOwnStrike() throws Exception {
		walkUntil(GameCanvas.KEY_LEFT, new Condition() {
			public boolean holds() throws Exception {
				return mapX() == 22;
			}
		}, 10000);
		waitForHeroToStand();
		set(canvas, "suspended", Boolean.TRUE);
		// With the loop held, the field writes and takeDamage fall between frames, and the
		// knockback plays out once the loop resumes.
		Thread.sleep(200);
		set(canvas, "hitActorIndex", new Integer(4));
		hero().facing = 1;
		hero().takeDamage();
		set(canvas, "suspended", Boolean.FALSE);
		waitForHeroToStand();
		assertTrue(mapX() >= 22);
	}

	static int tileColour(int tile) {
		// Tile 0 gets 0x102030 and each following tile adds 0x010203; tile 127 still stays under
		// 0x1000000, so all 128 colours differ.
		return 0x102030 + tile * 0x010203;
	}

	/** Stage 2 opens on map 4, wider and taller than the screen; every tile gets its own colour. */
	@Test
	public void scrollingBothWaysAtOnceRedrawsTheViewAndKeepsEnemiesInPlace() throws Exception {
		quitToMainMenu();
		saveStage(2);
		play(1);
		// Eight 16 px tiles per row and sixteen rows: 128 tiles on a 128 x 256 sheet.
		Image sheet = Image.createImage(128, 256);
		Graphics graphics = sheet.getGraphics();
		for (int tile = 0; tile < 128; tile++) {
			graphics.setColor(tileColour(tile));
			graphics.fillRect(tile % 8 * 16, tile / 8 * 16, 16, 16);
		}
		set(canvas, "suspended", Boolean.TRUE);
		// A new sheet and offset with a forced full redraw start the view at (16, 16) on the map.
		Thread.sleep(200);
		set(canvas, "mapTileSheet", sheet);
		set(canvas, "mapOffsetX", new Integer(16));
		set(canvas, "mapOffsetY", new Integer(16));
		set(canvas, "needFullRedraw", Boolean.TRUE);
		set(canvas, "suspended", Boolean.FALSE);
		Thread.sleep(500);

		set(canvas, "suspended", Boolean.TRUE);
		Thread.sleep(200);
		Actor enemy = ((Actor[]) get(canvas, "enemies"))[0];
		// An enemy fixed on the map shows 16 px further right and down once the view moves back 16
		// px each way.
		int enemyX = enemy.posX + 16;
		int enemyY = enemy.posY + 16;
		// Putting the hero at the screen's corner makes the view scroll back to (0, 0) along both
		// axes at once.
		hero().setPosition(0, 0);
		hero().syncBounds(0, 0);
		set(canvas, "suspended", Boolean.FALSE);
		waitFor("the view at the map's corner", new Condition() {
			public boolean holds() throws Exception {
				return state("mapOffsetX") == 0 && state("mapOffsetY") == 0;
			}
		}, 3000);
		assertEquals("in the same place on the map", enemyX, enemy.posX);
		assertEquals(enemyY, enemy.posY);

		set(canvas, "suspended", Boolean.TRUE);
		Thread.sleep(200);
		Image scene = (Image) get(canvas, "sceneBuffer");
		byte[] tiles = (byte[]) get(canvas, "tileData");
		int[] pixel = new int[1];
		for (int y = 8; y < 320; y += 16) {
			for (int x = 8; x < 240; x += 16) {
				// Each sample is a tile's centre; tile -100 is expected to be drawn as tile 0, and
				// other negative tiles as their absolute value.
				int tile = tiles[x / 16 + y / 16 * state("mapWidthTiles")];
				scene.getRGB(pixel, 0, 1, x, y, 1, 1);
				assertEquals(x + ", " + y, tileColour(tile == -100 ? 0 : Math.abs(tile)), pixel[0] & 0xFFFFFF);
			}
		}
		set(canvas, "suspended", Boolean.FALSE);
	}

	static Condition attacking(final int actionKind) {
		return new Condition() {
			public boolean holds() throws Exception {
				return hero().state == 5 && hero().actionKind == actionKind;
			}
		};
	}

	@Test
	public void attacksChainIntoStrongerMovesAndTheSpecialCostsHealth() throws Exception {
		tap(GameCanvas.KEY_FIRE, attacking(0));
		waitForHeroToStand();
		tap(GameCanvas.KEY_NUM5, attacking(2));
		waitForHeroToStand();
		// Strikes in quick succession step up from move 0 to 2 to 3; after a 1.5 s pause the next
		// strike starts again at 0.
		tap(GameCanvas.KEY_NUM5, attacking(3));
		waitForHeroToStand();
		Thread.sleep(1500);
		tap(GameCanvas.KEY_NUM5, attacking(0));
		waitForHeroToStand();

		int health = hero().health;
		// The special, move 6, costs 1 health as it starts; at 1 health it does not start at all.
		tap(GameCanvas.KEY_NUM3, attacking(6));
		assertEquals(health - 1, hero().health);
		waitForHeroToStand();
		hero().health = 1;
		hold(GameCanvas.KEY_NUM3, 500);
		assertEquals(0, hero().state);
		assertEquals(1, hero().health);
	}

	@Test
	public void itemsRestoreHealthUpToTheMaximumAndAreCounted() throws Exception {
		final int[] items = (int[]) get(canvas, "itemSpawns");
		// At 10 health the first item restores 5; the second, taken at 18, stops at maxHealth. A
		// taken item's slot in itemSpawns becomes 0.
		hero().health = 10;
		step(GameCanvas.KEY_DOWN);
		walkUntil(GameCanvas.KEY_RIGHT, new Condition() {
			public boolean holds() throws Exception {
				return state("itemCount") == 1;
			}
		}, 10000);
		assertEquals(15, hero().health);
		assertEquals("taken off the map", 0, items[0]);
		waitForHeroToStand();

		hero().health = 18;
		align(true, 315, 341);
		align(false, 236, 260);
		assertEquals(2, state("itemCount"));
		assertEquals(hero().maxHealth, hero().health);
		assertEquals(0, items[9]);
	}

	/** To (294, 163) on map 2, above trap 4, on a way that passes no trap. */
	static void walkAboveTrapFour() throws Exception {
		walkThroughDoor(GameCanvas.KEY_RIGHT, 2);
		align(false, 163, 163);
		align(true, 294, 294);
	}

	/** Two steps down take the hero to (294, 227), inside trap 4's area. */
	@Test
	public void trapsCycleAndTheirActiveFrameHurts() throws Exception {
		walkAboveTrapFour();
		final int health = hero().health;
		// trapFrame[4] is trap 4's current frame; every frame from 0 to 5 must show while the hero
		// stands in the trap, and his health must drop.
		final int[] frames = (int[]) get(canvas, "trapFrame");
		final boolean[] seen = new boolean[6];
		step(GameCanvas.KEY_DOWN);
		step(GameCanvas.KEY_DOWN);
		waitFor("the trap to hurt the hero, and all its frames", new Condition() {
			public boolean holds() throws Exception {
				seen[frames[4]] = true;
				return hero().health < health && seen[0] && seen[1] && seen[2] && seen[3]
						&& seen[4] && seen[5];
			}
		}, 10000);
	}

	@Test
	public void gameOverThenANewGameStartsAfresh() throws Exception {
		walkAboveTrapFour();
		// At 1 health the trap's first hurt ends the game.
		hero().health = 1;
		step(GameCanvas.KEY_DOWN);
		step(GameCanvas.KEY_DOWN);
		waitFor("the game over screen", new Condition() {
			public boolean holds() throws Exception {
				return inGame(1);
			}
		}, 8000);
		assertNotNull(get(canvas, "gameOverImage"));
		assertFalse("no music at game over", ((Player) get(canvas, "musicPlayer")).getState() == Player.STARTED);
		Thread.sleep(2000);
		tap(GameCanvas.KEY_NUM5);
		waitForMainMenu();
		play(0);
		assertEquals(1, state("stageNumber"));
		assertEquals(1, state("mapId"));
		assertEquals(0, state("itemCount"));
		assertEquals(hero().maxHealth, hero().health);
	}

	/** Watches one enemy and the hero, every 2 ms, on a thread of its own. */
	static class Watch extends Thread {
		final Actor enemy;
		final Actor hero;
		/**
		 * Once set, each flag stays set: walked and attacked come from the enemy's states 1 and 5,
		 * struck and hurt from a health drop during knockback state 2, died from state 7, and
		 * freed from a dead enemy back in the free state 4, which ends the loop.
		 */
		volatile boolean walked, attacked, struck, hurt, died, freed;

		Watch(Actor enemy, Actor hero) {
			this.enemy = enemy;
			this.hero = hero;
			setDaemon(true);
			start();
		}

		public void run() {
			// Health is tracked as the lowest value seen, so each new drop is compared with the
			// one before.
			int enemyHealth = enemy.health;
			int heroHealth = hero.health;
			while (!freed) {
				walked |= enemy.state == 1;
				attacked |= enemy.state == 5;
				struck |= enemy.health < enemyHealth && enemy.state == 2;
				hurt |= hero.health < heroHealth && hero.state == 2;
				died |= enemy.state == 7;
				freed = died && enemy.state == 4;
				enemyHealth = Math.min(enemyHealth, enemy.health);
				heroHealth = Math.min(heroHealth, hero.health);
				try {
					// 2 ms is far shorter than an 80 ms frame, so a state that lasts a single
					// frame is still seen.
					Thread.sleep(2);
				} catch (InterruptedException e) {
					return;
				}
			}
		}
	}

	/** One move toward the enemy, or a strike when it is next to the hero. */
	static void fight(Actor enemy) throws Exception {
		Actor hero = hero();
		int dx = enemy.hitX - hero.hitX;
		int dy = enemy.hitY - hero.hitY;
		int toward = dx > 0 ? GameCanvas.KEY_RIGHT : GameCanvas.KEY_LEFT;
		// Lines up vertically first, to within 12 px, then closes to 30 px facing the enemy, and
		// only then strikes.
		if (Math.abs(dy) > 12)
			step(dy > 0 ? GameCanvas.KEY_DOWN : GameCanvas.KEY_UP);
		else if (Math.abs(dx) > 30 || hero.facing != (dx > 0 ? 1 : 0))
			step(toward);
		else {
			tap(GameCanvas.KEY_FIRE);
			Thread.sleep(300);
		}
	}

	/** Where a spawn point lies outside the 240 x 320 view, within one step of 4 px or two. */
	static boolean outsideTheView(Actor enemy) {
		return enemy.posX >= 232 || enemy.posX <= -32 || enemy.posY >= 312 || enemy.posY <= -32;
	}

	/** On map 4, at the start of stage 2, spawn point 1 lies just below the view. */
	@Test
	public void enemiesNeverComeBackInsideTheView() throws Exception {
		quitToMainMenu();
		saveStage(2);
		play(1);
		// Seed 5 replaces the quiet random so enemies come back, in the same way every run.
		Actor.RANDOM = new Random(5);
		final Actor[] enemies = (Actor[]) get(canvas, "enemies");
		final boolean[] back = new boolean[enemies.length];
		// The condition never holds and this overload returns false instead of failing, so it
		// polls the full 4 s; a slot is checked only in the poll where it stops being free.
		waitFor(new Condition() {
			public boolean holds() {
				for (int i = 0; i < enemies.length; i++) {
					if (enemies[i].state != 4 && !back[i])
						assertTrue("slot " + i + " back at " + enemies[i].posX + ", "
								+ enemies[i].posY, outsideTheView(enemies[i]));
					back[i] = enemies[i].state != 4;
				}
				return false;
			}
		}, 4000);
	}

	@Test
	public void enemiesComeBackWalkAttackAndDie() throws Exception {
		Actor.RANDOM = new Random(5);
		final Actor[] enemies = (Actor[]) get(canvas, "enemies");
		final int[] slot = { -1 };
		// Walks right until some slot is taken; if several are, the last one found is the one
		// fought.
		walkUntil(GameCanvas.KEY_RIGHT, new Condition() {
			public boolean holds() {
				for (int i = 0; i < enemies.length; i++)
					if (enemies[i].state != 4)
						slot[0] = i;
				return slot[0] >= 0;
			}
		}, 15000);
		Actor enemy = enemies[slot[0]];
		assertEquals(enemy.maxHealth, enemy.health);
		assertTrue("back outside the view", outsideTheView(enemy));
		waitForHeroToStand();

		final Watch watch = new Watch(enemy, hero());
		long end = System.currentTimeMillis() + 60000;
		// Fights for at most 60 s, until the enemy has walked, attacked, been knocked back and
		// knocked the hero back.
		while (!(watch.walked && watch.attacked && watch.struck && watch.hurt)
				&& System.currentTimeMillis() < end)
			fight(enemy);
		assertTrue("the enemy walked", watch.walked);
		assertTrue("the enemy attacked", watch.attacked);
		assertTrue("the hero's strike knocked the enemy back", watch.struck);
		assertTrue("the enemy's strike knocked the hero back", watch.hurt);

		// At 1 health the next strike kills, within the same 60 s deadline.
		enemy.health = 1;
		while (!watch.died && System.currentTimeMillis() < end)
			fight(enemy);
		waitFor("the slot to be free", new Condition() {
			public boolean holds() {
				return watch.freed;
			}
		}, 3000);
	}
}
