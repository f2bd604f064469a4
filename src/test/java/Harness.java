/*
 * Drives the game in the headless emulator for the tests. start launches it with an in-memory
 * record store and a 240 by 320 screen, then waits until GameState.instance exists. Keys are sent
 * through the running MIDlet's display access, and the timed helpers sleep in multiples of TICK.
 * Fields and methods are found by reflection through the MIDlet's own class loader, searching
 * superclasses and ignoring access. Standard output and error are copied into a shared log, which
 * start clears.
 */
import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts GameMidlet in MicroEmulator's headless host, as the README's start command does (the host's MIDlet class
 * loader finds the resources), presses keys through the host and reads the game's fields from the classes the host
 * loaded.
 */
public class Harness {
	public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;
	/**
	 * Milliseconds per game tick as assumed by the sleeping helpers; these are wall-clock sleeps,
	 * not counts of real ticks.
	 */
	public static final int TICK = 80;

	private static final ByteArrayOutputStream LOG = new ByteArrayOutputStream();

	static {
		// Set once when the class loads, so every later print reaches both the console and LOG.
		System.setOut(tee(System.out));
		System.setErr(tee(System.err));
	}

	private static PrintStream tee(final PrintStream to) {
		return new PrintStream(new OutputStream() {
			public void write(int b) {
				to.write(b);
				// Each byte is appended under the LOG lock, so log() never reads it halfway
				// through a write.
				synchronized (LOG) {
					LOG.write(b);
				}
			}
		}, true);
	}

	/** What the host and the game printed since this harness started the game. */
	public String log() {
		synchronized (LOG) {
			return LOG.toString();
		}
	}

	public static Harness start(String... extra) throws Exception {
		synchronized (LOG) {
			// Cleared on each start, so log() covers only the game from the latest start.
			LOG.reset();
		}
		// The MIDlet class name must come last; any extra options go between base and the name.
		String[] base = { "--rms", "memory", "--resizableDevice", "240", "320", "--appclasspath", "target/classes" };
		String[] args = new String[base.length + extra.length + 1];
		System.arraycopy(base, 0, args, 0, base.length);
		System.arraycopy(extra, 0, args, base.length, extra.length);
		args[args.length - 1] = "GameMidlet";
		Headless.main(args);
		final Harness h = new Harness();
		// The game may not be ready yet when Headless.main returns, so this waits up to 10 seconds
		// for GameMidlet and its GameState instance.
		h.waitFor("the game canvas", new Condition() {
			public boolean holds() throws Exception {
				return MIDletBridge.getCurrentMIDlet().getClass().getName().equals("GameMidlet") && h.get("GameState", "instance") != null;
			}
		}, 10000);
		return h;
	}

	/** Ends the MIDlet as the host does on close. */
	public void stop() throws Exception {
		// destroyApp is skipped when there is no MIDlet access or no game instance, for example
		// after start has timed out.
		if (MIDletBridge.getMIDletAccess() != null && get("GameState", "instance") != null) {
			MIDletBridge.getMIDletAccess().destroyApp(true);
		}
	}

	public interface Condition {
		boolean holds() throws Exception;
	}

	public void waitFor(String what, Condition c, long millis) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// Polls every 20 ms. The condition is checked before the clock, so it can still pass one
		// poll past the limit.
		while (!c.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	public void waitState(final int state, long millis) throws Exception {
		waitFor("screen state " + state, new Condition() {
			public boolean holds() throws Exception {
				return state() == state;
			}
		}, millis);
	}

	public int state() throws Exception {
		return ((Number) get("GameState", "screenState")).intValue();
	}

	public DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** A short press: down, held for two ticks, up, then two ticks for the game to act on it. */
	public void press(int key) throws Exception {
		display().keyPressed(key);
		// Uses wall-clock sleeps of two ticks down and two ticks up, not tied to the game's own
		// tick count.
		Thread.sleep(2 * TICK);
		display().keyReleased(key);
		Thread.sleep(2 * TICK);
	}

	public void press(int key, int times) throws Exception {
		for (int i = 0; i < times; ++i) {
			press(key);
		}
	}

	public void hold(int key, long millis) throws Exception {
		display().keyPressed(key);
		Thread.sleep(millis);
		display().keyReleased(key);
		Thread.sleep(2 * TICK);
	}

	public void ticks(int n) throws Exception {
		Thread.sleep(n * TICK);
	}

	public Class<?> cls(String name) throws Exception {
		// The game's classes come from the MIDlet's class loader, so names are resolved there;
		// copies on the test classpath would be different classes.
		return Class.forName(name, true, MIDletBridge.getCurrentMIDlet().getClass().getClassLoader());
	}

	public Object get(String cls, String field) throws Exception {
		return field(cls(cls), field).get(null);
	}

	public void set(String cls, String field, Object value) throws Exception {
		field(cls(cls), field).set(null, value);
	}

	public Object get(Object obj, String field) throws Exception {
		return field(obj.getClass(), field).get(obj);
	}

	public void set(Object obj, String field, Object value) throws Exception {
		field(obj.getClass(), field).set(obj, value);
	}

	public int num(Object obj, String field) throws Exception {
		return ((Number) get(obj, field)).intValue();
	}

	public int num(String cls, String field) throws Exception {
		return ((Number) get(cls, field)).intValue();
	}

	public Object game() throws Exception {
		return get("GameState", "instance");
	}

	public Object hero() throws Exception {
		return get("GameState", "hero");
	}

	public Object call(Object target, String name, Object... args) throws Exception {
		// A Class target means a static call. The first method with that name and argument count
		// is taken, searching up through the superclasses, so overloads with the same count are
		// not told apart.
		Class<?> c = target instanceof Class ? (Class<?>) target : target.getClass();
		for (; c != null; c = c.getSuperclass()) {
			for (Method m : c.getDeclaredMethods()) {
				if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
					m.setAccessible(true);
					return m.invoke(target instanceof Class ? null : target, args);
				}
			}
		}
		throw new NoSuchMethodException(name);
	}

	/**
	 * Searches the class, then each superclass, for a declared field of any access.
	 */
	private static Field field(Class<?> c, String name) throws Exception {
		for (Class<?> k = c; k != null; k = k.getSuperclass()) {
			try {
				Field f = k.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
			}
		}
		throw new NoSuchFieldException(name);
	}
}
