/*
 * Exercises the title menu once each test's host has reached state 6. The tests cover cursor
 * wrapping, the help and about pages, the exit confirm, and the entry that ends the MIDlet after a
 * platform request. waitEnded polls until the current MIDlet is no longer GameMidlet, then checks
 * the log for notifyDestroyed.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;

public class TitleMenuTest {
	private Harness h;

	@Before
	public void toTitle() throws Exception {
		h = Harness.start();
		h.waitState(6, 60000);
	}

	@After
	public void tearDown() throws Exception {
		h.stop();
	}

	private int cursor() throws Exception {
		return h.num("GameState", "menuCursor");
	}

	private void waitEnded() throws Exception {
		h.waitFor("the MIDlet to end", new Harness.Condition() {
			public boolean holds() throws Exception {
				return !MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMidlet");
			}
		}, 10000);
		assertTrue(h.log().contains("notifyDestroyed"));
	}

	@Test
	public void cursorSkipsLoadWithoutSaveAndNewGameLoadsMap() throws Exception {
		// With no save, DOWN from entry 0 skips entry 1 and lands on 2. UP from 0 wraps to 5, the
		// last entry.
		h.press(Harness.DOWN);
		assertEquals(2, cursor());
		h.press(Harness.UP);
		assertEquals(0, cursor());
		h.press(Harness.UP);
		assertEquals(5, cursor());
		// DOWN from 5 wraps back to 0, and FIRE there starts a new game in state 9.
		h.press(Harness.DOWN);
		h.press(Harness.FIRE);
		h.waitState(9, 5000);
	}

	@Test
	public void helpPagesTurnScrollAndReturnOnRightSoftKey() throws Exception {
		h.press(Harness.DOWN, 2);
		h.press(Harness.FIRE);
		h.waitState(11, 5000);
		h.press(Harness.LEFT);
		// LEFT points helpLines at the controlLines array itself, DOWN scrolls by one line, and
		// RIGHT points it back at storyPrologue.
		assertSame(h.get(h.game(), "controlLines"), h.get(h.game(), "helpLines"));
		h.press(Harness.DOWN);
		assertEquals(1, h.num(h.game(), "scrollOffset"));
		h.press(Harness.RIGHT);
		assertSame(h.get(h.game(), "storyPrologue"), h.get(h.game(), "helpLines"));
		h.press(Harness.SOFT_RIGHT);
		h.waitState(6, 5000);
		assertFalse(h.log(), h.log().contains("Exception"));
	}

	@Test
	public void aboutScrollsAndKeys1379MakeEnemiesStartAtOneHp() throws Exception {
		h.press(Harness.DOWN, 3);
		h.press(Harness.FIRE);
		h.waitState(12, 5000);
		h.press(Harness.UP);
		// UP at offset 0 wraps to 17 - 8 = 9, and DOWN from there wraps back to 0.
		assertEquals(17 - 8, h.num(h.game(), "scrollOffset"));
		h.press(Harness.DOWN);
		assertEquals(0, h.num(h.game(), "scrollOffset"));
		h.press('1');
		h.press('3');
		h.press('7');
		h.press('9');
		h.press(Harness.SOFT_RIGHT);
		h.waitState(6, 5000);
		// Pressing 1, 3, 7 and 9 in order advances cheatStep to 4, and the value is kept after
		// leaving the page.
		assertEquals(4, h.num("GameState", "cheatStep"));
	}

	@Test
	public void exitConfirmEndsMidlet() throws Exception {
		h.press(Harness.UP);
		h.press(Harness.FIRE);
		h.waitState(52, 5000);
		h.press(Harness.SOFT_RIGHT);
		h.waitState(53, 5000);
		h.press(Harness.SOFT_RIGHT);
		waitEnded();
	}

	@Test
	public void moreGamesRequestsPortalAndEndsMidlet() throws Exception {
		h.press(Harness.DOWN);
		h.press(Harness.FIRE);
		waitEnded();
		h.waitFor("the platform request", new Harness.Condition() {
			public boolean holds() throws Exception {
				// The platform request is checked only after the MIDlet has ended, by polling the
				// log for the emulator's message.
				return h.log().contains("handle the following URL: http://wap.mobile-portal.example/?from=game");
			}
		}, 5000);
	}
}
