/*
 * Plays from the title onto map 1 and up to column 18 on row 4, where a popup appears. Confirming
 * the popup must pass through screen states 14 and 24. Key 53 must then lead back to the title,
 * and a new game must start on map 0 without any exception in the log.
 */
import static org.junit.Assert.*;

import java.util.Vector;

import org.junit.After;
import org.junit.Test;

public class ChapterEndTest {
	private Harness h;

	@After
	public void tearDown() throws Exception {
		h.stop();
	}

	/** Holds the key until the hero's tile field reaches the value. */
	private void walk(int key, final String field, final int to) throws Exception {
		h.display().keyPressed(key);
		// The wait gives up after 20 seconds, for example if something blocks the hero.
		h.waitFor(field + " " + to, new Harness.Condition() {
			public boolean holds() throws Exception {
				return h.num(h.hero(), field) == to;
			}
		}, 20000);
		h.display().keyReleased(key);
	}

	private void newGame() throws Exception {
		h.press(Harness.FIRE);
		h.waitState(7, 30000);
		h.waitFor("the opener", new Harness.Condition() {
			public boolean holds() throws Exception {
				return ((short[]) h.get(h.game(), "flags"))[0] == 1 && !((Boolean) h.get(h.game(), "scripting"));
			}
		}, 20000);
	}

	@Test
	public void flag78EndsChapterWithTextCreditsAndTitle() throws Exception {
		h = Harness.start();
		h.waitState(6, 60000);
		newGame();
		h.display().keyPressed(Harness.RIGHT);
		h.waitFor("map 1", new Harness.Condition() {
			public boolean holds() throws Exception {
				return h.state() == 7 && h.num("GameState", "mapId") == 1;
			}
		}, 30000);
		h.display().keyReleased(Harness.RIGHT);
		walk(Harness.UP, "tileY", 4);
		walk(Harness.RIGHT, "tileX", 18);
		h.waitFor("the popup's prompt", new Harness.Condition() {
			public boolean holds() throws Exception {
				Vector effects = (Vector) h.get(h.game(), "events");
				// A charIndex of 5 on the first event means the prompt is ready for FIRE.
				return effects.size() > 0 && h.num(effects.elementAt(0), "charIndex") == 5;
			}
		}, 5000);
		h.press(Harness.FIRE);
		h.waitState(14, 10000);
		h.waitState(24, 30000);
		// Key 53 stays held until the title appears, rather than being a short press.
		h.display().keyPressed(53);
		h.waitState(6, 60000);
		h.display().keyReleased(53);
		newGame();
		assertEquals(0, h.num("GameState", "mapId"));
		assertFalse(h.log(), h.log().contains("Exception"));
	}
}
