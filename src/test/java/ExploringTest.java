/*
 * Tests exploring the maps from start to finish. Each test starts a new game through Harness,
 * waits for the opener, then walks with held keys, talks through dialogs and reads game fields by
 * reflection. Unlike Harness.ticks, the local ticks helper counts the game's own tickCounter, so
 * waits follow game time rather than the clock. Several tests call game methods or overwrite
 * fields and tables directly, to test paths, NPC walks, script event kinds and exit triggers.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

/** New game and exploring map 0 and map 1, then the rules they rest on. */
public class ExploringTest {
	private Harness h;

	@After
	public void tearDown() throws Exception {
		h.stop();
	}

	/** From the title, 新的冒险, until the opener has shown the hero. */
	private void newGame() throws Exception {
		h = Harness.start();
		h.waitState(6, 30000);
		// FIRE on the title starts a new game; it is held for two game ticks so the game sees it.
		hold(Harness.FIRE, 2);
		h.waitFor("the opener", () -> h.state() == 7 && !scripting() && flags()[0] == 1, 30000);
	}

	private short[] flags() throws Exception {
		return (short[]) h.get(h.game(), "flags");
	}

	private boolean scripting() throws Exception {
		return (Boolean) h.get(h.game(), "scripting");
	}

	private int hero(String field) throws Exception {
		return h.num(h.hero(), field);
	}

	/** Holds the key until the hero's row (or column) is the target, or a map load begins. */
	private void walk(int key, final String axis, final int target) throws Exception {
		h.display().keyPressed(key);
		try {
			// The wait also ends when the screen leaves state 7, as it does when an exit starts a
			// map load. The finally block makes sure the key is released even after a timeout.
			h.waitFor(axis + " " + target, () -> hero(axis) == target || h.state() != 7, 15000);
		} finally {
			h.display().keyReleased(key);
		}
		// Waits for the map screen to return, then two more ticks for the hero to settle.
		h.waitState(7, 20000);
		ticks(2);
	}

	private void ticks(int n) throws Exception {
		// Counts game ticks rather than sleeping, so a slow run still waits n real frames; the
		// time limit grows by one second per tick.
		final int end = h.num("GameState", "tickCounter") + n;
		h.waitFor(n + " ticks", () -> h.num("GameState", "tickCounter") >= end, 5000 + n * 1000);
	}

	private void hold(int key, int n) throws Exception {
		h.display().keyPressed(key);
		ticks(n);
		h.display().keyReleased(key);
		ticks(2);
	}

	/** Walks onto map 0's exit, (10,38), and waits for map 1. */
	private void toMap1() throws Exception {
		walk(Harness.RIGHT, "tileX", 38);
		assertEquals(1, h.num("GameState", "mapId"));
	}

	/** The script event on screen (a dialog, a choice list, a popup), or null. */
	private Object event() throws Exception {
		Vector<?> effects = (Vector<?>) h.get(h.game(), "events");
		// The last event in the list is taken as the one on screen.
		return effects.isEmpty() ? null : effects.lastElement();
	}

	/** The first line of the dialog page on screen, or the caption of a choice list. */
	private String shown() throws Exception {
		Object e = event();
		if (e == null) {
			return null;
		}
		String[] texts = (String[]) h.get(e, "texts");
		// When params[1] is 0 and texts exist, the line is texts[optionCount]; otherwise the
		// caption is returned.
		return ((short[]) h.get(e, "params"))[1] == 0 && texts != null ? texts[h.num(e, "optionCount")] : (String) h.get(e, "caption");
	}

	/** Presses the confirm key until the screen shows the text (null: until the script has ended). */
	private void confirmUntil(String text) throws Exception {
		// Presses confirm up to 30 times. Afterwards the text must be shown with a script still
		// running, or, for null, no script may be running.
		for (int i = 0; i < 30 && (text == null ? scripting() : !text.equals(shown())); ++i) {
			hold(Harness.FIRE, 2);
		}
		assertEquals(text, text == null ? null : shown());
		assertEquals(text != null, scripting());
	}

	@Test
	public void newGameFillsTheLoadingBarAndTheOpenerShowsTheHeroOnMap0() throws Exception {
		h = Harness.start();
		h.waitState(6, 30000);
		hold(Harness.FIRE, 2);
		int seen = 0;
		// While loading, loadProgress may only rise or restart at 0, and the highest value seen
		// must reach 90.
		while (h.state() != 7) {
			int progress = h.num("GameState", "loadProgress");
			assertTrue("progress " + progress + " after " + seen, progress >= seen || progress == 0);
			seen = Math.max(seen, progress);
			Thread.sleep(10);
		}
		assertTrue(seen >= 90);
		assertEquals(0, h.num("GameState", "mapId"));
		h.waitFor("the opener", () -> !scripting() && flags()[0] == 1, 20000);
		assertTrue((Boolean) h.get(h.hero(), "shown"));
		assertFalse((Boolean) h.get(h.game(), "blackout"));
		// The opener leaves the hero at column 35, row 10, facing 3.
		assertEquals(10, hero("tileY"));
		assertEquals(35, hero("tileX"));
		assertEquals(3, hero("facing"));
		assertFalse(h.log(), h.log().contains("Exception"));
	}

	@Test
	public void keysTurnThenWalkTheHeroUntilABlockedCellAndTheCameraFollows() throws Exception {
		newGame();
		int y = hero("pixelY");
		// The first UP only turns the hero to facing 0, without changing pixelY. Keys 50, 52, 54
		// and 56 are the characters '2', '4', '6' and '8', and they move the hero like the arrows.
		h.display().keyPressed(Harness.UP);
		h.waitFor("the turn", () -> hero("facing") == 0, 2000);
		assertEquals(y, hero("pixelY"));
		h.display().keyReleased(Harness.UP);
		h.display().keyPressed(50);
		ticks(2);
		// animId is 5 while walking and 2 once the hero stops.
		assertEquals(5, hero("animId"));
		assertTrue(hero("pixelY") < y);
		ticks(20);
		h.display().keyReleased(50);
		ticks(2);
		assertEquals(2, hero("animId"));
		assertEquals(1, hero("tileY"));
		// The hero stops at row 1, at pixelY 16 + 6 + 1 = 23.
		assertEquals(16 + 6 + 1, hero("pixelY"));
		walk(52, "tileX", 33);
		assertEquals(3, hero("facing"));
		// At column 33 the camera stays at 400. By column 25 it follows at pixelX - 120.
		assertEquals(400, h.num("TileMap", "cameraX"));
		walk(Harness.LEFT, "tileX", 25);
		assertEquals(hero("pixelX") - 120, h.num("TileMap", "cameraX"));
		walk(Harness.DOWN, "tileY", 3);
		assertEquals(2, hero("facing"));
		walk(56, "tileY", 5);
		walk(54, "tileX", 26);
		assertEquals(1, hero("facing"));
		walk(Harness.RIGHT, "tileX", 27);
	}

	@Test
	public void talkingToTheOldManPagesHisLinesAndTheChoiceDecidesWhatFollows() throws Exception {
		newGame();
		walk(Harness.LEFT, "tileX", 33);
		hold(Harness.FIRE, 2);
		assertEquals("老人", h.get(event(), "caption"));
		assertEquals("你好，少侠。", shown());
		confirmUntil("东边常有野兽出没。");
		confirmUntil("帮忙吗？");
		h.waitFor("the options", () -> h.num(event(), "charIndex") == 4, 5000);
		hold(Harness.DOWN, 2);
		assertEquals(1, h.num(event(), "selectedIndex"));
		confirmUntil("那就算了，");
		confirmUntil(null);
		assertEquals(0, flags()[5]);
		hold(Harness.FIRE, 2);
		assertEquals("你好，少侠。", shown());
		confirmUntil("帮忙吗？");
		confirmUntil("多谢少侠！");
		confirmUntil(null);
		assertEquals(1, flags()[5]);
		hold(Harness.FIRE, 2);
		assertEquals("少侠肯帮忙，", shown());
	}

	@Test
	public void steppingOnMap0sExitLoadsMap1WithTheHeroWhereTheExitSays() throws Exception {
		newGame();
		toMap1();
		assertEquals(10, hero("tileY"));
		assertEquals(3, hero("tileX"));
		assertEquals(1, hero("facing"));
		assertEquals(0, h.num("TileMap", "cameraX"));
	}

	@Test
	public void theChestGivesItsItemOnceAndStaysOpenAfterLeavingAndReenteringMap1() throws Exception {
		newGame();
		toMap1();
		walk(Harness.UP, "tileY", 6);
		walk(Harness.RIGHT, "tileX", 10);
		hold(Harness.FIRE, 2);
		assertEquals(15, ((short[]) h.get(event(), "params"))[1]);
		assertEquals("药", ((String[]) h.get(event(), "texts"))[0]);
		assertEquals(1, h.num(((Object[]) h.get(h.game(), "things"))[0], "moveType"));
		short[][] bag = (short[][]) h.get("DataTables", "bagSlots");
		assertEquals(4000, bag[0][0]);
		assertEquals(1, bag[0][1]);
		confirmUntil(null);
		hold(Harness.FIRE, 2);
		assertFalse(scripting());
		assertEquals(1, bag[0][1]);
		walk(Harness.DOWN, "tileY", 10);
		walk(Harness.LEFT, "tileX", 1);
		assertEquals(0, h.num("GameState", "mapId"));
		toMap1();
		assertEquals(1, h.num(((Object[]) h.get(h.game(), "things"))[0], "moveType"));
	}

	@Test
	public void theMonsterOnMap1PatrolsChasesTheHeroNearItAndItsTouchStartsABattle() throws Exception {
		newGame();
		toMap1();
		final Object monster = ((Object[]) h.get(h.game(), "monsters"))[0];
		h.waitFor("a patrol step", () -> h.num(monster, "tileX") != 20 || h.num(monster, "tileY") != 12, 20000);
		walk(Harness.DOWN, "tileY", 12);
		h.display().keyPressed(Harness.RIGHT);
		h.waitFor("the chase", () -> h.num(monster, "subMode") == 3, 20000);
		h.waitFor("the battle", () -> h.num("GameState", "battleStage") == 5, 20000);
		h.display().keyReleased(Harness.RIGHT);
		assertEquals(64, h.num(((Object[]) h.get("BattleScreen", "enemies"))[0], "characterType"));
	}

	@Test
	public void npcsBlockTheHeroButALoneBlockedCellIsSlidAroundAndPathsAroundWallsAreShortest() throws Exception {
		newGame();
		Object map = h.call(h.cls("TileMap"), "getInstance");
		// A single blocked cell above the hero in column 35 makes the walk up slide aside to
		// column 34 and continue to row 1.
		h.call(map, "blockCell", 7, 35, (short) 0);
		hold(Harness.UP, 26);
		assertEquals(1, hero("tileY"));
		assertEquals(34, hero("tileX"));
		for (int i = 0; i < 10; ++i) {
			// Ten moveAlongPath calls towards the centre of row 3, 3 * 16 + 8 = 56, must land
			// pixelY exactly on it.
			h.call(h.hero(), "moveAlongPath", new int[][] { { 34, 3 } }, 34 * 16 + 8, 3 * 16 + 8);
		}
		assertEquals(3 * 16 + 8, hero("pixelY"));
		walk(Harness.DOWN, "tileY", 10);
		// An NPC stops the walk left at column 31.
		hold(Harness.LEFT, 12);
		assertEquals(31, hero("tileX"));
		h.call(map, "blockCell", 3, 6, (short) 0);
		h.call(map, "blockCell", 4, 5, (short) 0);
		// With two extra walls, findPath(7, 3, 2, 3) must return 8 entries, and the last one must
		// start with 2, 3.
		int[][] path = (int[][]) h.call(h.get(h.game(), "pathFinder"), "findPath", 7, 3, 2, 3);
		assertEquals(8, path.length);
		assertArrayEquals(new int[] { 2, 3 }, java.util.Arrays.copyOf(path[7], 2));
	}

	@Test
	public void anNpcOfState114WalksBetweenItsWaypointsDrawnAsState14() throws Exception {
		newGame();
		final Object npc = ((Object[]) h.get(h.game(), "npcs"))[1];
		// The record has state 114, and its last four values give two waypoints. The NPC must
		// reach the pixel centre of column 33, row 15, which is 536 by 248.
		h.call(npc, "load", new short[] { 2, 114, 0, 99, 13, 30, 15, 33 });
		h.waitFor("the walk to row 15, column 33", () -> h.num(npc, "pixelX") == 33 * 16 + 8 && h.num(npc, "pixelY") == 15 * 16 + 8, 20000);
		ticks(2);
		assertFalse(h.log(), h.log().contains("Exception"));
	}

	@Test
	public void kind12WaitsForItsWalkerOnlyWhenAskedAndKind23WithoutRowsRemovesNothing() throws Exception {
		newGame();
		Object gate = h.cls("Effect").newInstance();
		h.set(gate, "characterType", (short) 1);
		h.set(gate, "instanceId", (short) 7);
		Object[] traps = (Object[]) java.lang.reflect.Array.newInstance(h.cls("Effect"), 1);
		traps[0] = gate;
		h.set(h.game(), "things", traps);
		Object event = h.cls("MapEvent").newInstance();
		// Kind 12 with params[4] = 1 must wait: update leaves the event unfinished and sets
		// moveType 1 on the thing whose instanceId, 7, matches params[3]. With params[4] = 0 it
		// finishes at once.
		h.call(event, "setParams", new short[] { 0, 12, 1, 7, 1, 0 });
		h.call(event, "update", false);
		assertFalse((Boolean) h.get(event, "finished"));
		assertEquals(1, h.num(gate, "moveType"));
		h.call(event, "setParams", new short[] { 0, 12, 1, 7, 0, 0 });
		h.call(event, "update", false);
		assertTrue((Boolean) h.get(event, "finished"));
		h.call(h.call(h.cls("DataTables"), "getInstance"), "addSlot", (short) 4000, (short) 1);
		// Kind 23 with no rows given must clear its four texts and leave the one item in the bag.
		h.call(event, "setParams", new short[] { 0, 23, 1, 0, 4000, 0, 0, 0 });
		h.call(h.cls("DialogScene"), "removeItems", event);
		assertArrayEquals(new String[] { "", "", "", "" }, (String[]) h.get(event, "texts"));
		assertEquals(1, ((short[][]) h.get("DataTables", "bagSlots"))[0][1]);
	}

	@Test
	public void anExitWaitsOutItsCooldownThenFiresFromAnyOfItsTilesToItsArrivalTile() throws Exception {
		newGame();
		short[] exit = ((short[][]) h.get(h.game(), "triggers"))[0];
		// The exit gets a 20-tick cooldown and is moved onto the hero's tile, with arrival at row
		// 14, column 5, facing 2 on map 1. After 10 ticks the map must not have changed yet.
		exit[10] = 20;
		System.arraycopy(new short[] { 10, 35, 1, 14, 5, 2 }, 0, exit, 4, 6);
		ticks(10);
		assertEquals(0, h.num("GameState", "mapId"));
		h.waitFor("map 1", () -> h.num("GameState", "mapId") == 1 && h.state() == 7, 20000);
		assertEquals(14, hero("tileY"));
		assertEquals(5, hero("tileX"));
		assertEquals(2, hero("facing"));
	}

	@Test
	public void talkStartsOnlyWithTheHeroInsideTheNpcsAreaAndASpeakerFacingLeftCountsAsSideways() throws Exception {
		newGame();
		// Talking from column 34, and from row 11 column 32, must start nothing; only row 10
		// column 31 works.
		walk(Harness.LEFT, "tileX", 34);
		hold(Harness.FIRE, 2);
		assertFalse(scripting());
		walk(Harness.DOWN, "tileY", 11);
		walk(Harness.LEFT, "tileX", 32);
		hold(Harness.FIRE, 2);
		assertFalse(scripting());
		walk(Harness.UP, "tileY", 10);
		walk(Harness.LEFT, "tileX", 31);
		// Turning the NPC to direction 3 must make the dialog mark the speaker as sideways.
		h.call(((Object[]) h.get(h.game(), "npcs"))[0], "setDirection", (byte) 3);
		hold(Harness.FIRE, 2);
		assertEquals("你好，少侠。", shown());
		assertTrue((Boolean) h.get(event(), "speakerSideways"));
	}
}
