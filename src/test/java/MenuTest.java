/*
 * Drives the game's menus end to end through Harness. Each step presses a key, then waits until a
 * named static or instance field takes the expected value, and the test asserts on hero stats,
 * money, slot tables and save-slot summaries read by reflection. key and menu pair every press
 * with such a wait, so the next press is not sent before the game has reacted. newGame,
 * openNpcMenu, instantSave and returnToTitle walk the shared paths by cursor position. Tests set
 * up money and goods by writing through the arrays that flags() and slots() return.
 */
import static org.junit.Assert.*;

import java.io.File;

import org.junit.After;
import org.junit.Test;

/**
 * The role menu, the NPC menu (save, heal, shop), the pause menu and loading saves, played through the
 * headless host. Where a test needs money or goods first, it writes them into the bag, as winning a battle or
 * buying would have.
 */
public class MenuTest {
	/**
	 * The host of the current test. aSaveMadeInOneRunOfTheHostIsThereInTheNext replaces it midway,
	 * so tearDown stops the second host.
	 */
	private Harness h;

	@After
	public void tearDown() throws Exception {
		h.stop();
	}

	/**
	 * Waits for state 6, presses FIRE, and waits for state 7. It then waits until flags[0] is 1
	 * and the game's scripting field is false, so every test starts with no script running.
	 */
	private void newGame(String... hostArgs) throws Exception {
		h = Harness.start(hostArgs);
		h.waitState(6, 30000);
		h.press(Harness.FIRE);
		h.waitState(7, 30000);
		h.waitFor("the opener", () -> flags()[0] == 1 && !(Boolean) h.get(h.game(), "scripting"), 30000);
	}

	/** Presses a key and waits until the static field shows that the game acted on it. */
	private void key(int key, final String cls, final String field, final int value) throws Exception {
		h.press(key);
		h.waitFor(cls + "." + field + " == " + value, () -> {
			Object v = h.get(cls, field);
			// Booleans count as 1 or 0 and anything else is read as a Number, so one int target
			// covers flags such as paused and isOpen as well as counters. The wait is limited to
			// 5000 ms.
			return (v instanceof Boolean ? (Boolean) v ? 1 : 0 : ((Number) v).intValue()) == value;
		}, 5000);
	}

	/**
	 * menuState is compared as a bare number, for example 99 after SOFT_RIGHT from play and 0
	 * after FIRE on its first entry.
	 */
	private void menu(int key, int menuState) throws Exception {
		key(key, "GameMenu", "menuState", menuState);
	}

	private short[] flags() throws Exception {
		return (short[]) h.get(h.game(), "flags");
	}

	/**
	 * Entries are {id, count} pairs, the shape the assertions compare, such as {4000, 1}.
	 */
	private short[][] slots(String name) throws Exception {
		return (short[][]) h.get("DataTables", name);
	}

	private int stat(String getter) throws Exception {
		return ((Number) h.call(h.hero(), getter)).intValue();
	}

	private int money() throws Exception {
		return h.num("DataTables", "money");
	}

	/**
	 * A saved slot reads as a date and time in the form dddd/dd/dd dd:dd.
	 */
	private String slot(int i) throws Exception {
		return ((String[]) h.get("GameState", "saveSlots"))[i];
	}

	private int menuField(String field) throws Exception {
		return h.num(h.get("GameMenu", "instance"), field);
	}

	/** Stands beside the shopkeeper (walking there is the talk job's path) and talks until the NPC menu opens. */
	private void openNpcMenu() throws Exception {
		// The same tile is read back in assertLoaded as tileY 13 and tileX 33, so the first
		// argument is the row.
		h.call(h.hero(), "setTile", 13, 33);
		// Up to 5 FIRE presses, each followed by up to 20 ticks, so a press that does not open the
		// menu is retried. Both loops stop as soon as npcMenuOpen turns true.
		for (int i = 0; i < 5 && !(Boolean) h.get("GameMenu", "npcMenuOpen"); i++) {
			h.press(Harness.FIRE);
			for (int t = 0; t < 20 && !(Boolean) h.get("GameMenu", "npcMenuOpen"); t++) {
				h.ticks(1);
			}
		}
		// If talking never opened the menu, this fails because menuState is not 20, the NPC top
		// state that later steps return to.
		assertEquals(20, h.num("GameMenu", "menuState"));
	}

	/**
	 * Entry 1 of the pause menu is the save. paused returning to 0 after the confirm shows the
	 * save ran and play resumed. The callers read the result back from slot 0.
	 */
	private void instantSave() throws Exception {
		key(Harness.SOFT_LEFT, "GameState", "paused", 1);
		key(Harness.DOWN, "GameState", "menuCursor", 1);
		h.press(Harness.FIRE);
		h.waitFor("the save confirm", () -> (Boolean) h.get(h.game(), "inSaveConfirm"), 5000);
		key(Harness.FIRE, "GameState", "paused", 0);
	}

	private void returnToTitle() throws Exception {
		key(Harness.SOFT_LEFT, "GameState", "paused", 1);
		// The cursor is stepped one entry at a time, with a wait on each, to entry 4. Sending four
		// DOWN presses at once could lose one.
		for (int i = 1; i <= 4; i++) {
			key(Harness.DOWN, "GameState", "menuCursor", i);
		}
		h.press(Harness.FIRE);
		h.waitFor("the return confirm", () -> (Boolean) h.get(h.game(), "inReturnConfirm"), 5000);
		h.press(Harness.FIRE);
		h.waitState(6, 5000);
	}

	@Test
	public void roleMenuUsesAnItemOnTheHeroEquipsAWeaponAndBacksOutOfEachPage() throws Exception {
		newGame();
		Object hero = h.hero();
		// hp is cut to 5 so the effect of item 4000 shows.
		slots("bagSlots")[0] = new short[] { 4000, 1 };
		slots("weaponSlots")[0] = new short[] { 3020, 1 };
		h.set(hero, "hp", 5);
		int attack = stat("getAttack");
		menu(Harness.SOFT_RIGHT, 99);
		menu(Harness.FIRE, 0);
		menu(Harness.FIRE, 7);
		menu(Harness.FIRE, 0);
		// The item raised hp from 5 to 25, and an id of 0 shows the stack of one was used up.
		assertEquals(25, h.num(hero, "hp"));
		assertEquals(0, slots("bagSlots")[0][0]);
		menu(Harness.SOFT_RIGHT, 99);
		// mainIndex keeps its value between openings, so each single DOWN advances it by one more:
		// 1, then 2, then 3.
		key(Harness.DOWN, "GameMenu", "mainIndex", 1);
		menu(Harness.FIRE, 1);
		menu(Harness.FIRE, 8);
		menu(Harness.FIRE, 1);
		assertEquals(3020, ((int[]) h.get(hero, "equips"))[0]);
		// Equipping 3020 adds exactly 2 attack and takes the weapon out of weaponSlots.
		assertEquals(attack + 2, stat("getAttack"));
		assertEquals(0, slots("weaponSlots")[0][0]);
		menu(Harness.SOFT_RIGHT, 99);
		key(Harness.DOWN, "GameMenu", "mainIndex", 2);
		menu(Harness.FIRE, 4);
		menu(Harness.SOFT_RIGHT, 99);
		key(Harness.DOWN, "GameMenu", "mainIndex", 3);
		menu(Harness.FIRE, 5);
		menu(Harness.SOFT_RIGHT, 99);
		// SOFT_RIGHT at state 99 closes the menu. The log check catches any exception raised
		// during the whole walk.
		key(Harness.SOFT_RIGHT, "GameMenu", "isOpen", 0);
		assertFalse(h.log(), h.log().contains("Exception"));
	}

	@Test
	public void armourChangedInTheMenuGoesBackToTheBagAndItsStatsFollow() throws Exception {
		newGame();
		slots("armorSlots")[0] = new short[] { 2020, 1 };
		slots("armorSlots")[1] = new short[] { 2021, 1 };
		int hp = stat("getMaxHp"), defence = stat("getDefense");
		menu(Harness.SOFT_RIGHT, 99);
		key(Harness.DOWN, "GameMenu", "mainIndex", 1);
		menu(Harness.FIRE, 1);
		h.press(Harness.DOWN);
		menu(Harness.FIRE, 8);
		// Row 1 is the first armour listed, 2020 here: maxHp rises by 5 and defence by 1.
		key(Harness.DOWN, "GameMenu", "cursorRow", 1);
		menu(Harness.FIRE, 1);
		assertEquals(hp + 5, stat("getMaxHp"));
		assertEquals(defence + 1, stat("getDefense"));
		menu(Harness.FIRE, 8);
		// Row 1 now lists 2021. Equipping it gives maxHp + 10 and puts 2020 back into
		// armorSlots[0].
		key(Harness.DOWN, "GameMenu", "cursorRow", 1);
		menu(Harness.FIRE, 1);
		assertEquals(2021, ((int[]) h.get(h.hero(), "equips"))[1]);
		assertEquals(hp + 10, stat("getMaxHp"));
		assertEquals(2020, slots("armorSlots")[0][0]);
		menu(Harness.FIRE, 8);
		// Row 0 takes the armour off. equips[1] becomes 0, defence returns to its starting value,
		// and 2021 lands in armorSlots[1].
		menu(Harness.FIRE, 1);
		assertEquals(0, ((int[]) h.get(h.hero(), "equips"))[1]);
		assertEquals(defence, stat("getDefense"));
		assertEquals(2021, slots("armorSlots")[1][0]);
	}

	@Test
	public void npcMenuSavesToASlotHealsAndBuysAndSells() throws Exception {
		newGame();
		// Money 12 and hp 5 give the heal and the shop something to change.
		h.set("DataTables", "money", 12);
		h.set(h.hero(), "hp", 5);
		openNpcMenu();
		menu(Harness.FIRE, 21);
		// The NPC save writes slot 1 without any cursor move. The summary check shows it ran.
		menu(Harness.FIRE, 28);
		menu(Harness.FIRE, 21);
		assertTrue(slot(1), slot(1).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
		menu(Harness.SOFT_RIGHT, 20);
		// mainIndex 1 is the heal (state 22), which refills hp to getMaxHp.
		key(Harness.DOWN, "GameMenu", "mainIndex", 1);
		menu(Harness.FIRE, 22);
		menu(Harness.FIRE, 20);
		assertEquals(stat("getMaxHp"), h.num(h.hero(), "hp"));
		key(Harness.DOWN, "GameMenu", "mainIndex", 2);
		menu(Harness.FIRE, 23);
		menu(Harness.FIRE, 24);
		// Buying one 4000 at price 5 leaves 12 - 5 = 7 money and puts {4000, 1} in the bag.
		menu(Harness.FIRE, 26);
		menu(Harness.FIRE, 24);
		assertEquals(12 - 5, money());
		assertArrayEquals(new short[] { 4000, 1 }, slots("bagSlots")[0]);
		// The fourth row costs 40. Since 40 > 7, the purchase is refused at once: noMoneyTimer
		// starts, money stays 7 and bag slot 1 stays empty.
		h.press(Harness.DOWN, 3);
		h.press(Harness.FIRE);
		assertTrue("40 is more than 7: refused", menuField("noMoneyTimer") > 0);
		assertEquals(7, money());
		assertEquals(0, slots("bagSlots")[1][0]);
		// noMoneyTimer has to count down to 0 before the next key is sent.
		h.waitFor("the tip to close", () -> menuField("noMoneyTimer") == 0, 5000);
		menu(Harness.SOFT_RIGHT, 23);
		// tabIndex 1 is the sell tab: list state 25, quantity state 27. Selling one 4000 pays 5 /
		// 2 = 2 in integer division, so money goes from 7 to 9.
		key(Harness.DOWN, "GameMenu", "tabIndex", 1);
		menu(Harness.FIRE, 25);
		menu(Harness.FIRE, 27);
		menu(Harness.FIRE, 25);
		assertEquals(7 + 5 / 2, money());
		assertEquals(0, slots("bagSlots")[0][0]);
		// Each SOFT_RIGHT backs out one level: from the sell list to 23, then to 20, then out of
		// the NPC menu.
		key(Harness.SOFT_RIGHT, "GameMenu", "menuState", 23);
		menu(Harness.SOFT_RIGHT, 20);
		key(Harness.SOFT_RIGHT, "GameMenu", "npcMenuOpen", 0);
		assertFalse(h.log(), h.log().contains("Exception"));
	}

	@Test
	public void shopQuantityIsCheckedAgainstTheWholeTotalAndSellingPaysHalf() throws Exception {
		newGame();
		h.set("DataTables", "money", 12);
		openNpcMenu();
		key(Harness.DOWN, "GameMenu", "mainIndex", 1);
		key(Harness.DOWN, "GameMenu", "mainIndex", 2);
		menu(Harness.FIRE, 23);
		menu(Harness.FIRE, 24);
		menu(Harness.FIRE, 26);
		// tradeCount starts at 1. The first UP makes it 2. The second UP would make it 3, which
		// costs 3 × 5 = 15 > 12, so the count stays 2 and buyNoMoneyTimer starts.
		h.press(Harness.UP);
		h.press(Harness.UP);
		assertEquals(2, menuField("tradeCount"));
		assertTrue("3 x 5 is more than 12: refused", menuField("buyNoMoneyTimer") > 0);
		h.waitFor("the tip to close", () -> menuField("buyNoMoneyTimer") == 0, 5000);
		// Buying 2 × 5 = 10 leaves 2 money and a stack of {4000, 2}.
		menu(Harness.FIRE, 24);
		assertEquals(2, money());
		assertArrayEquals(new short[] { 4000, 2 }, slots("bagSlots")[0]);
		menu(Harness.SOFT_RIGHT, 23);
		key(Harness.DOWN, "GameMenu", "tabIndex", 1);
		menu(Harness.FIRE, 25);
		menu(Harness.FIRE, 27);
		// One UP sets the sell count to 2. The expected 2 + 2 * 5 / 2 = 7 halves the whole total
		// of 10; halving each unit first would give 2 + 2 + 2 = 6.
		h.press(Harness.UP);
		menu(Harness.FIRE, 25);
		assertEquals(2 + 2 * 5 / 2, money());
		assertEquals(0, slots("bagSlots")[0][0]);
	}

	@Test
	public void pauseMenuResumesSavesInstantlyOpensHelpAndReturnsToTitle() throws Exception {
		newGame();
		key(Harness.SOFT_LEFT, "GameState", "paused", 1);
		// FIRE on pause entry 0 resumes play.
		key(Harness.FIRE, "GameState", "paused", 0);
		// The text an unsaved slot shows; the round-trip test expects the same text for slot 2.
		assertEquals("空", slot(0));
		instantSave();
		assertTrue(slot(0), slot(0).matches("\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d"));
		key(Harness.SOFT_LEFT, "GameState", "paused", 1);
		for (int i = 1; i <= 3; i++) {
			key(Harness.DOWN, "GameState", "menuCursor", i);
		}
		// Entry 3 opens help. The first SOFT_RIGHT leaves only help, and the second leaves the
		// pause menu.
		key(Harness.FIRE, "GameState", "inHelp", 1);
		key(Harness.SOFT_RIGHT, "GameState", "inHelp", 0);
		key(Harness.SOFT_RIGHT, "GameState", "paused", 0);
		returnToTitle();
		// Back at the title there is no hero.
		assertNull(h.hero());
	}

	@Test
	public void loadingFromPauseAndTitleBringsBackMapPositionPartyMoneyBagAndFlags() throws Exception {
		newGame();
		Object hero = h.hero();
		// These values go into slot 0 on map 0, and assertLoaded later expects them back.
		h.call(hero, "setTile", 13, 33);
		h.set(hero, "level", (short) 2);
		h.set(hero, "hp", 17);
		h.set("DataTables", "money", 77);
		slots("bagSlots")[0] = new short[] { 4001, 3 };
		flags()[5] = 1;
		instantSave();
		// Moving to tile (10, 38) takes the game to map 1. Money, bag and flag are then changed,
		// so the load must restore all of them.
		h.call(h.hero(), "setTile", 10, 38);
		h.waitFor("map 1", () -> h.num("GameState", "mapId") == 1 && h.state() == 7, 30000);
		h.set("DataTables", "money", 1);
		slots("bagSlots")[0] = new short[] { 0, 0 };
		flags()[5] = 0;
		key(Harness.SOFT_LEFT, "GameState", "paused", 1);
		key(Harness.DOWN, "GameState", "menuCursor", 1);
		key(Harness.DOWN, "GameState", "menuCursor", 2);
		h.press(Harness.FIRE);
		h.waitFor("the slot list", () -> (Boolean) h.get(h.game(), "inSaveSlots"), 5000);
		// Slot 1 was never saved, so FIRE on it leaves the slot list open.
		h.press(Harness.DOWN);
		h.waitFor("slot 1", () -> h.num(h.game(), "saveSlot") == 1, 5000);
		h.press(Harness.FIRE);
		assertTrue("an empty slot is not loaded", (Boolean) h.get(h.game(), "inSaveSlots"));
		h.press(Harness.UP);
		h.waitFor("slot 0", () -> h.num(h.game(), "saveSlot") == 0, 5000);
		h.press(Harness.FIRE);
		// Loading passes through state 9 before play resumes in state 7.
		h.waitState(9, 5000);
		h.waitState(7, 30000);
		assertLoaded();
		// Money is changed again, so the load from the title has to restore it as well.
		h.set("DataTables", "money", 1);
		returnToTitle();
		// With a save present, the title cursor starts on entry 1. TitleMenuTest shows that DOWN
		// skips this entry when no save exists.
		assertEquals("the title starts on 读取记录", 1, h.num("GameState", "menuCursor"));
		h.press(Harness.FIRE);
		h.waitState(23, 5000);
		h.press(Harness.FIRE);
		h.waitState(7, 30000);
		assertLoaded();
	}

	private void assertLoaded() throws Exception {
		Object hero = h.hero();
		assertEquals(0, h.num("GameState", "mapId"));
		assertEquals(13, h.num(hero, "tileY"));
		assertEquals(33, h.num(hero, "tileX"));
		assertEquals(1, ((Object[]) h.get("GameState", "heroes")).length);
		assertEquals(2, h.num(hero, "level"));
		assertEquals(17, h.num(hero, "hp"));
		assertEquals(77, money());
		assertArrayEquals(new short[] { 4001, 3 }, slots("bagSlots")[0]);
		assertEquals(1, flags()[5]);
	}

	@Test
	public void aSaveMadeInOneRunOfTheHostIsThereInTheNext() throws Exception {
		// Removes the files one level inside each subdirectory of the store for this id, so a save
		// left by an earlier run cannot satisfy the check.
		File home = new File(System.getProperty("user.home"), ".microemulator/menuTestRestart");
		for (File suite : home.exists() ? home.listFiles() : new File[0]) {
			for (File store : suite.isDirectory() ? suite.listFiles() : new File[0]) {
				store.delete();
			}
		}
		newGame("--rms", "file", "--id", "menuTestRestart");
		h.set("DataTables", "money", 55);
		instantSave();
		h.stop();
		// Both starts pass the same arguments, so the second host reads the store the first one
		// wrote.
		h = Harness.start("--rms", "file", "--id", "menuTestRestart");
		h.waitState(6, 30000);
		assertNotEquals("空", slot(0));
		// Title entry 1, then FIRE twice, through state 23, loads slot 0.
		key(Harness.DOWN, "GameState", "menuCursor", 1);
		h.press(Harness.FIRE);
		h.waitState(23, 5000);
		h.press(Harness.FIRE);
		h.waitState(7, 30000);
		assertEquals(55, money());
	}

	@Test
	public void saveThenLoadRoundTripsEverySectionAndAnEmptySlotReadsEmpty() throws Exception {
		newGame();
		key(Harness.SOFT_LEFT, "GameState", "paused", 1);
		Class<?> util = h.cls("CollisionUtil");
		Object hero = h.hero();
		// Every section gets a distinctive value. Slot 0 of each table gets {100 + i, i + 1}; for
		// armorSlots, where i is 2, that is {102, 3}.
		h.call(hero, "setTile", 7, 12);
		h.call(hero, "setDirection", (byte) 2);
		h.set(hero, "level", (short) 3);
		h.set(hero, "hp", 21);
		h.set(hero, "exp", 13);
		h.set(hero, "equips", new int[] { 3030, 2022, 2123 });
		byte[][] skills = (byte[][]) h.get("BattleScreen", "skillSlots");
		skills[1][1] = 1;
		h.set("BattleScreen", "comboLevel", (byte) 2);
		h.set("DataTables", "money", 321);
		String[] tables = { "bagSlots", "weaponSlots", "armorSlots", "accessorySlots", "bagSlotsSpecial" };
		for (int i = 0; i < tables.length; i++) {
			slots(tables[i])[0] = new short[] { (short) (100 + i), (short) (i + 1) };
		}
		flags()[9] = 42;
		((int[]) h.get(h.game(), "bitFields"))[5] = 1;
		h.set("GameState", "selectedSlot", 3);
		// The four saves run in this order into selectedSlot 3, and the summary is captured after
		// them.
		for (String save : new String[] { "saveRoleData", "saveItemData", "saveTaskData", "saveMapData" }) {
			h.call(util, save);
		}
		String summary = slot(3);
		skills[1][1] = 0;
		h.set("DataTables", "money", 0);
		for (String table : tables) {
			slots(table)[0] = new short[2];
		}
		// flags and bitFields are replaced with new, zeroed arrays, so the loads must fill in the
		// fresh arrays.
		h.set(h.game(), "flags", new short[10]);
		h.set(h.game(), "bitFields", new int[15]);
		for (String load : new String[] { "loadRoleData", "loadItemData", "loadTaskData", "loadMapData" }) {
			h.call(util, load);
		}
		// The hero is fetched again, so the checks hold whether the loads update the old hero or
		// install a new one.
		hero = h.hero();
		assertEquals(7, h.num(hero, "tileY"));
		assertEquals(12, h.num(hero, "tileX"));
		assertEquals(2, h.num(hero, "facing"));
		assertEquals(3, h.num(hero, "level"));
		assertEquals(21, h.num(hero, "hp"));
		assertEquals(13, h.num(hero, "exp"));
		assertArrayEquals(new int[] { 3030, 2022, 2123 }, (int[]) h.get(hero, "equips"));
		assertTrue((Boolean) h.get(hero, "shown"));
		assertEquals(1, ((byte[][]) h.get("BattleScreen", "skillSlots"))[1][1]);
		assertEquals(2, h.num("BattleScreen", "comboLevel"));
		assertEquals(321, money());
		for (int i = 0; i < tables.length; i++) {
			assertArrayEquals(tables[i], new short[] { (short) (100 + i), (short) (i + 1) }, slots(tables[i])[0]);
		}
		assertEquals(42, flags()[9]);
		assertEquals(1, ((int[]) h.get(h.game(), "bitFields"))[5]);
		assertEquals(summary, slot(3));
		// With no hero and slot 2 selected, loading a slot that was never saved sets its summary
		// to the empty text, while hasSaveFile still reports true after the save to slot 3.
		h.set("GameState", "hero", null);
		h.set("GameState", "selectedSlot", 2);
		h.call(util, "loadMapData");
		assertEquals("空", slot(2));
		assertTrue((Boolean) h.call(util, "hasSaveFile"));
	}
}
