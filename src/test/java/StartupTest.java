/*
 * Checks the game's start-up and its life cycle under the emulator. One test waits for states 51,
 * 50, 15 and 6 in turn. The other calls pauseApp, startApp and destroyApp through MIDletBridge and
 * counts GameState.tickCounter to tell whether the game loop runs.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class StartupTest {
	private Harness h;

	@After
	public void tearDown() throws Exception {
		h.stop();
	}

	@Test
	public void bootsThroughLogoSplashAndLoadingToTitle() throws Exception {
		h = Harness.start();
		h.waitState(51, 5000);
		h.waitState(50, 10000);
		h.waitState(15, 20000);
		h.waitState(6, 30000);
		assertFalse(h.log(), h.log().contains("Exception"));
	}

	/** Ticks of the game loop seen over a few ticks' time. */
	private int ticksIn(int n) throws Exception {
		int before = h.num("GameState", "tickCounter");
		h.ticks(n);
		// A difference of 0 over n ticks means the game loop did not step at all.
		return h.num("GameState", "tickCounter") - before;
	}

	@Test
	public void hostPauseStopsTheGameLoopStartResumesItAndDestroyEndsIt() throws Exception {
		h = Harness.start();
		h.waitState(6, 30000);
		MIDletAccess host = MIDletBridge.getMIDletAccess();
		host.pauseApp();
		h.ticks(2);
		assertEquals(0, ticksIn(5));
		host.startApp();
		assertTrue(ticksIn(5) > 0);
		host.destroyApp(true);
		h.ticks(2);
		assertEquals(0, ticksIn(5));
		assertTrue(h.log().contains("notifyDestroyed"));
	}
}
