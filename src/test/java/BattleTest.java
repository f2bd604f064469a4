/*
 * Tests battles from start to finish. Each test starts the game in the headless host through
 * Harness, plays the opener, walks onto map 1 and touches the patrolling monster, then fights
 * using key presses and checks fields read by reflection. The helpers must run in the order
 * toMap1, then any walks, then toBattle, because each waits for the state the one before leaves.
 * Some tests change data tables or actor fields before or during the fight to pin down the damage,
 * reward and loot rules.
 */
import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.After;
import org.junit.Test;

/** Battle: fight, skills, items, escape, win and lose, played through the headless host, then the rules they rest on. */
public class BattleTest {
	/**
	 * Set by toMap1; tearDown stops it, so every test must call toMap1 first.
	 */
	private Harness h;

	@After
	public void tearDown() throws Exception {
		h.stop();
	}

	/**
	 * Every wait here uses the same 60-second limit.
	 */
	private void until(String what, Harness.Condition c) throws Exception {
		h.waitFor(what, c, 60000);
	}

	/** New game; after the opener, right through map 0's exit onto map 1. */
	private void toMap1() throws Exception {
		h = Harness.start();
		h.waitState(6, 30000);
		h.press(Harness.FIRE);
		// The opener is over once screen state 7 is shown, flag 0 is 1 and no script is running.
		until("the opener", () -> h.state() == 7 && ((short[]) h.get(h.game(), "flags"))[0] == 1 && !(Boolean) h.get(h.game(), "scripting"));
		// RIGHT is held down rather than pressed, so the hero keeps walking until mapId becomes 1.
		h.display().keyPressed(Harness.RIGHT);
		until("map 1", () -> h.num("GameState", "mapId") == 1);
		h.display().keyReleased(Harness.RIGHT);
		// Loading a map passes through other screen states, so state 7 is awaited again before any
		// further input.
		h.waitState(7, 30000);
	}

	/** Holds the arrow that brings the hero's tileX or tileY to the value. */
	private void walk(String field, int to) throws Exception {
		// The direction comes from the current value: a value below the target walks right or
		// down, otherwise left or up.
		boolean more = h.num(h.hero(), field) < to;
		int key = field.equals("tileX") ? (more ? Harness.RIGHT : Harness.LEFT) : (more ? Harness.DOWN : Harness.UP);
		h.display().keyPressed(key);
		until(field + " " + to, () -> h.num(h.hero(), field) == to);
		h.display().keyReleased(key);
	}

	/** On map 1: to row 12, then right into the patrolling monster until the battle takes input. */
	private void toBattle() throws Exception {
		walk("tileY", 12);
		h.display().keyPressed(Harness.RIGHT);
		// A battleStage above 0 means the encounter has begun; keys are sent only once stage 5 is
		// reached.
		until("the battle", () -> h.num("GameState", "battleStage") > 0);
		h.display().keyReleased(Harness.RIGHT);
		until("battle stage 5", () -> h.num("GameState", "battleStage") == 5);
	}

	private Object enemy() throws Exception {
		return ((Object[]) h.get("BattleScreen", "enemies"))[0];
	}

	private int hp(Object actor) throws Exception {
		return h.num(actor, "hp");
	}

	/** Presses 5 (attack) once the enemy is in reach, until its HP drops below the value. */
	private void attackUntilBelow(int value) throws Exception {
		// Waits until the enemy is at most 40 battle pixels to the right of the hero. Then it
		// presses attack up to 30 times and stops as soon as the enemy's hp is below value.
		until("the enemy in reach", () -> h.num(enemy(), "battleX") - h.num(h.hero(), "battleX") <= 40);
		for (int i = 0; i < 30 && hp(enemy()) >= value; ++i) {
			h.press('5');
		}
	}

	/**
	 * True when any floating-number row has amount as its second entry; the first entry is not
	 * checked.
	 */
	private static boolean shows(short[][] numbers, int amount) {
		for (short[] n : numbers) {
			if (n[1] == amount) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void fightMovesAttacksAndTakesHitsWithFloatingNumbers() throws Exception {
		toMap1();
		toBattle();
		Object hero = h.hero();
		// Holding key 6 moves the hero right, past x 40, and holding LEFT must then lower battleX.
		h.hold('6', 400);
		int x = h.num(hero, "battleX");
		assertTrue(x > 40);
		h.hold(Harness.LEFT, 400);
		assertTrue(h.num(hero, "battleX") < x);
		h.press(Harness.RIGHT);
		attackUntilBelow(100);
		// Each normal hit costs the enemy 15 of its 100 hp, so the hp lost is a multiple of 15
		// whatever the number of hits.
		assertEquals(0, (100 - hp(enemy())) % 15);
		assertTrue(shows((short[][]) h.get(enemy(), "damageNumbers"), 15));
		// The hero starts with 30 hp, and an enemy hit must show a 5 on the hero.
		until("the enemy's attack", () -> hp(hero) < 30);
		assertTrue(shows((short[][]) h.get(hero, "damageNumbers"), 5));
	}

	@Test
	public void key1UsesTheLearnedSkillAndKey2TheCompanionsUltimate() throws Exception {
		toMap1();
		walk("tileX", 5);
		walk("tileY", 15);
		// At column 5, row 15, FIRE is pressed up to 12 times, until skillSlots[0][1] is positive
		// and no script is running.
		for (int i = 0; i < 12 && (((byte[][]) h.get("BattleScreen", "skillSlots"))[0][1] <= 0 || (Boolean) h.get(h.game(), "scripting")); ++i) {
			h.press(Harness.FIRE);
			h.ticks(4);
		}
		toBattle();
		Object hero = h.hero(), mate = ((Object[]) h.get("GameState", "heroes"))[1];
		// Key 2 needs the companion's energy at maxEnergy. Pressing it empties the gauge at once,
		// and state 8 is the strike that deals the damage.
		until("the companion's full gauge", () -> h.num(mate, "energy") >= h.num(mate, "maxEnergy"));
		h.press('2');
		assertEquals(0, h.num(mate, "energy"));
		until("the ultimate's strike", () -> h.num(mate, "state") == 8);
		until("its damage", () -> hp(enemy()) < 100);
		// A comboLevel of 1 enables key 1. The skill spends it back to 0, the hero takes moveType
		// 21 for the strike, and the hero leaves state 16 when the skill is done.
		until("the hero's full gauge", () -> h.num("BattleScreen", "comboLevel") == 1);
		int before = hp(enemy());
		h.press('1');
		assertEquals(0, h.num("BattleScreen", "comboLevel"));
		until("the skill's strike", () -> h.num(hero, "moveType") == 21);
		until("its damage", () -> hp(enemy()) < before);
		until("the skill's end", () -> h.num(hero, "state") != 16);
		assertFalse("key 1 may start the next skill", (Boolean) h.get("BattleScreen", "skillQueued"));
	}

	@Test
	public void rightSoftKeyItemMenuHealsTheChosenMemberAndUsesUpTheItem() throws Exception {
		toMap1();
		// One unit of item 4000 is added before the battle so that the item menu has something to
		// use.
		h.call(h.call(h.cls("DataTables"), "getInstance"), "addSlot", (short) 4000, (short) 1);
		toBattle();
		Object hero = h.hero();
		until("the enemy's attack", () -> hp(hero) < 30);
		h.press(Harness.SOFT_RIGHT);
		// SOFT_RIGHT opens the item menu as state 19, and two FIRE presses choose the item and the
		// member.
		assertEquals(19, h.num("BattleScreen", "state"));
		h.press(Harness.FIRE);
		int before = hp(hero);
		h.press(Harness.FIRE);
		// The item heals 20 but not beyond the hero's 30 hp; for example, 25 becomes 30. The bag
		// slot then holds id 0, and SOFT_RIGHT closes the menu back to state 0.
		assertEquals(Math.min(30, before + 20), hp(hero));
		assertEquals(0, ((short[][]) h.get("DataTables", "bagSlots"))[0][0]);
		h.press(Harness.SOFT_RIGHT);
		assertEquals(0, h.num("BattleScreen", "state"));
	}

	@Test
	public void leftSoftKeyPausesAndResumesTheBattle() throws Exception {
		toMap1();
		toBattle();
		h.press(Harness.SOFT_LEFT);
		assertTrue((Boolean) h.get("GameState", "paused"));
		// While paused, the enemy's actionTimer must stay the same for 10 ticks; after resuming,
		// it must change again.
		int timer = h.num(enemy(), "actionTimer");
		h.ticks(10);
		assertEquals(timer, h.num(enemy(), "actionTimer"));
		h.press(Harness.SOFT_LEFT);
		assertFalse((Boolean) h.get("GameState", "paused"));
		until("the enemy again", () -> h.num(enemy(), "actionTimer") != timer);
	}

	@Test
	public void holdingLeftAtTheEdgeEscapesBackToTheMap() throws Exception {
		toMap1();
		toBattle();
		// LEFT is held from the start position until the escape, state 15, begins; returning to
		// the map sets battleStage to 0.
		h.display().keyPressed(Harness.LEFT);
		until("the escape", () -> h.num("BattleScreen", "state") == 15);
		until("the map", () -> h.num("GameState", "battleStage") == 0);
		h.display().keyReleased(Harness.LEFT);
		// Escaping costs no hp, and the map monster stays visible, unlike after a win.
		assertEquals(30, hp(h.hero()));
		assertTrue((Boolean) h.get(((Object[]) h.get(h.game(), "monsters"))[0], "shown"));
	}

	@Test
	public void winningAddsExpLevelMoneyAndDropThenTheMonsterIsGone() throws Exception {
		toMap1();
		toBattle();
		attackUntilBelow(1);
		Object screen = h.get("BattleScreen", "instance");
		until("the result panel", () -> h.num("BattleScreen", "state") == 20 && (Boolean) h.get(screen, "resultDone"));
		// The enemy's 20 exp is exactly what level 2 needs, so exp ends at 0.
		assertEquals(2, h.num(h.hero(), "level"));
		assertEquals(0, h.num(h.hero(), "exp"));
		final List<String> drawn = new ArrayList<String>();
		// paintBattle draws into a Graphics stub that records the strings; the string drawn right
		// after the label must be "20".
		h.call(screen, "paintBattle", new Graphics() {
			public void drawString(String text, int x, int y, int anchor) {
				drawn.add(text);
			}

			// The base class only reports these; the panel's text is all that is read here.
			public void setColor(int rgb) {}
			public void setClip(int x, int y, int width, int height) {}
			public void fillRect(int x, int y, int width, int height) {}
			public void drawLine(int x1, int y1, int x2, int y2) {}
			public void drawImage(Image image, int x, int y, int anchor) {}
			public void drawRegion(Image image, int x, int y, int width, int height, int transform, int toX, int toY, int anchor) {}
		});
		assertEquals("20", drawn.get(drawn.indexOf("获得经验") + 1));
		short[][] loot = (short[][]) h.get(screen, "loot");
		// loot[0] holds the money, drawn from 5..10, and loot[1] holds one unit of item 4000.
		// Money starts at 0, so afterwards it equals the money drawn.
		assertTrue(loot[0][1] >= 5 && loot[0][1] <= 10);
		assertArrayEquals(new short[] { 4000, 1 }, loot[1]);
		h.press(Harness.FIRE);
		until("the map", () -> h.num("GameState", "battleStage") == 0);
		assertEquals(loot[0][1], h.num("DataTables", "money"));
		assertArrayEquals(new short[] { 4000, 1 }, ((short[][]) h.get("DataTables", "bagSlots"))[0]);
		// After a win, the map monster is hidden.
		assertFalse((Boolean) h.get(((Object[]) h.get(h.game(), "monsters"))[0], "shown"));
	}

	@Test
	public void losingShowsGameOverAndReturnsToTheTitle() throws Exception {
		toMap1();
		toBattle();
		// With no input the enemy wins: state 2 is the defeat and phase 4 follows it. Then the
		// title, screen state 6, is shown with no hero.
		until("defeat", () -> h.num("BattleScreen", "state") == 2);
		until("游戏结束", () -> h.num("BattleScreen", "phase") == 4);
		h.waitState(6, 60000);
		assertNull(h.hero());
	}

	@Test
	public void hitsAreAttackMinusDefenseAtLeastOneCritsMultiplyAndTheDefeatedHitNoMore() throws Exception {
		toMap1();
		short[] role = (short[]) h.get("DataTables", "roleStats");
		role[12] = 100; // hero crit chance 100%: (15 - 0) * 15 / 10 = 22 a hit
		role[10] = 50; // hero defence 51 against attack 8: 1 a hit
		((short[][]) h.get("DataTables", "enemyTable"))[0][14] = 0; // no level-up to refill the hero's HP
		toBattle();
		Object hero = h.hero();
		// The enemy's hits now cost 1 each, so within 4 more ticks the hero has lost at most 2 hp.
		until("the enemy's attack", () -> hp(hero) < 30);
		h.ticks(4);
		assertTrue(30 - hp(hero) <= 2);
		attackUntilBelow(100);
		// With a crit chance of 100, every hit is 22, and lastHitCrit is 1.
		assertEquals(0, (100 - hp(enemy())) % 22);
		assertEquals(1, h.num(enemy(), "lastHitCrit"));
		// hp is set to 0 directly. Once alive is false, an attack rectangle covering the whole 240
		// by 320 screen must no longer hurt the hero before the result panel appears.
		h.set(enemy(), "hp", 0);
		until("its fall", () -> !(Boolean) h.get(enemy(), "alive"));
		h.set(enemy(), "attackRect", new int[] { 0, 0, 240, 320 });
		int left = hp(hero);
		until("the result panel", () -> h.num("BattleScreen", "state") == 20);
		assertEquals(left, hp(hero));
	}

	@Test
	public void winRewardsRepeatLevelUpsShrinkExpWithTheLevelGapAndCapMoney() throws Exception {
		toMap1();
		((short[][]) h.get("DataTables", "enemyTable"))[0][14] = 60; // level 1 -> 2 (20) -> 3 (30), 10 left
		// 99995 plus at least 5 of loot would pass 99999, so the money must be capped at 99999.
		h.set("DataTables", "money", 99995);
		toBattle();
		// With hp at 1, a single hit wins the fight.
		h.set(enemy(), "hp", 1);
		attackUntilBelow(1);
		Object screen = h.get("BattleScreen", "instance");
		until("the result panel", () -> h.num("BattleScreen", "state") == 20);
		assertEquals(3, h.num(h.hero(), "level"));
		assertEquals(10, h.num(h.hero(), "exp"));
		// the enemy's level is -1 here: a gap of 4 keeps 30%, 5 or more gives 1 per enemy
		assertEquals(18, h.call(screen, "calcExpGain"));
		h.set(h.hero(), "level", (short) 4);
		assertEquals(1, h.call(screen, "calcExpGain"));
		until("the panel's end", () -> (Boolean) h.get(screen, "resultDone"));
		h.press(Harness.FIRE);
		until("the map", () -> h.num("GameState", "battleStage") == 0);
		assertEquals(99999, h.num("DataTables", "money"));
	}

	@Test
	public void aWinOverAnEnemyWithoutADropIdGivesEmptySpoils() throws Exception {
		toMap1();
		((short[][]) h.get("DataTables", "enemyTable"))[0][9] = -1;
		toBattle();
		h.set(enemy(), "hp", 1);
		attackUntilBelow(1);
		Object screen = h.get("BattleScreen", "instance");
		until("the result panel", () -> h.num("BattleScreen", "state") == 20 && (Boolean) h.get(screen, "resultDone"));
		assertArrayEquals(new short[][] { { 0, 0 } }, (short[][]) h.get(screen, "loot"));
		h.press(Harness.FIRE);
		until("the map", () -> h.num("GameState", "battleStage") == 0);
		assertEquals(0, h.num("DataTables", "money"));
		assertEquals(0, ((short[][]) h.get("DataTables", "bagSlots"))[0][0]);
	}
}
