/*
 * Checks Actor's fight rules directly, outside the running game: how much health a knockback costs
 * for each of the hitter's moves, when and in which direction a strike lands, and when a target's
 * own strike blocks it. Each check builds fresh actors with at, so health and state always start
 * anew.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The strike and damage rules that fights rest on, on actors outside the game. */
public class ActorTest {

	/**
	 * Every actor here is placed and has its bounds synced the same way, so only kind and position
	 * differ between them.
	 */
	static Actor at(int kind, int x, int y) {
		Actor actor = new Actor(kind, 10);
		actor.setPosition(x, y);
		actor.syncBounds(0, 0);
		return actor;
	}

	@Test
	public void knockbackCostsHealthByTheHittersMove() {
		// Paired by index: move 0 costs 1, move 2 costs 3, move 3 costs 8, move 6 costs 10 and
		// move 4 costs nothing.
		int[] moves = { 0, 2, 3, 6, 4 };
		int[] costs = { 1, 3, 8, 10, 0 };
		for (int i = 0; i < moves.length; i++) {
			Actor hero = at(0, 100, 100);
			hero.setAttack(moves[i]);
			Actor enemy = at(1, 130, 110);
			int health = enemy.health;
			enemy.startKnockback(hero);
			assertEquals("move " + moves[i], health - costs[i], enemy.health);
			assertEquals(2, enemy.state);
			assertEquals(hero.stepX, enemy.pushX);
		}
		Actor hero = at(0, 100, 100);
		Actor enemy = at(4, 130, 110);
		enemy.setAttack(0);
		hero.startKnockback(enemy);
		assertEquals(hero.maxHealth - 1, hero.health);
	}

	@Test
	public void strikeLandsAheadOnItsTickAndTheSpecialAllAround() {
		Actor hero = at(0, 100, 100);
		hero.facing = 1;
		Actor ahead = at(1, 130, 110);
		Actor behind = at(1, 60, 110);
		hero.setAttack(0);
		assertFalse("not yet the strike's tick", ahead.collidesWith(hero));
		hero.update();
		assertTrue(ahead.collidesWith(hero));
		assertEquals("turned to the hitter", 0, ahead.facing);
		assertFalse(behind.collidesWith(hero));

		hero.setAttack(6);
		int health = behind.health;
		assertTrue(behind.collidesWith(hero));
		assertEquals(health - 10, behind.health);
	}

	@Test
	public void onlyATargetStrikingTowardTheHitterBlocks() {
		Actor hero = at(0, 100, 100);
		hero.facing = 1;
		hero.setAttack(0);
		hero.update();
		Actor blocking = at(1, 130, 110);
		blocking.setAttack(0);
		blocking.facing = 0;
		assertFalse(blocking.collidesWith(hero));
		Actor turnedAway = at(1, 130, 110);
		turnedAway.setAttack(0);
		turnedAway.facing = 1;
		assertTrue(turnedAway.collidesWith(hero));
	}
}
