/*
 * Saves and loads the game's state and provides shared helpers for drawing, random numbers and
 * array resizing. Each save method writes one part of the game state through a DataOutputStream
 * into a byte array, and writeRecord stores it as record 1 to 4 of the store for
 * GameState.selectedSlot. The matching load method reads that record back through readRecord in
 * the same field order, so a writer and its loader must always change together. IOExceptions and
 * RecordStoreExceptions are caught and ignored, so a load that stops early keeps whatever it has
 * read so far. selectedSlot must be set before any save or load call.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

/**
 * Static helpers: image loading and drawing, random numbers, array growth and the save slots.
 * A slot is the record store "save" + GameState.selectedSlot with four records: role, items,
 * story and map (the map record starts with the slot summary).
 */
public final class CollisionUtil {
	/**
	 * One generator is shared by every random helper below.
	 */
	private static final Random random = new Random();

	/**
	 * Returns null when the resource can't be read, after printing its path, so callers must allow
	 * for a null image.
	 */
	public static Image loadImage(String path) {
		try {
			return Image.createImage(path);
		} catch (IOException e) {
			System.out.println(path);
			return null;
		}
	}

	/**
	 * Draws the whole image; an anchor of 0 is turned into TOP|LEFT by drawClipped.
	 */
	public static void drawTransformed(Graphics g, Image img, int x, int y, int anchor, int transform) {
		drawClipped(0, 0, img.getWidth(), img.getHeight(), x, y, g, img, transform, anchor);
	}

	public static void drawClipped(int sx, int sy, int w, int h, int x, int y, Graphics g, Image img, int transform, int anchor) {
		// A zero or negative width or height draws nothing, so callers can pass a region that has
		// been clipped away without checking it first.
		if (w > 0 && h > 0) {
			g.drawRegion(img, sx, sy, w, h, transform, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
		}
	}

	public static void drawRegion(Graphics g, Image img, int sx, int sy, int w, int h, int x, int y, int transform) {
		drawClipped(sx, sy, w, h, x, y, g, img, transform, 0);
	}

	/**
	 * randomInt() is never negative, so the result lies in 0..n-1 for a positive n; for example, n
	 * = 6 gives 0 to 5. An n of 0 throws ArithmeticException.
	 */
	public static int randomInt(int n) {
		return randomInt() % n;
	}

	public static int randomInt() {
		// The unsigned shift clears the sign bit, which gives 0..Integer.MAX_VALUE.
		return random.nextInt() >>> 1;
	}

	/**
	 * Both ends are inclusive: randomRange(5, 10) draws randomInt(6), which is 0..5, and so
	 * returns 5..10.
	 */
	public static int randomRange(int lo, int hi) {
		return lo + randomInt(hi - lo + 1);
	}

	/**
	 * Points on the edges count as inside. With x = 0 and w = 10, both px = 0 and px = 10 are
	 * hits.
	 */
	public static boolean pointInRect(int px, int py, int x, int y, int w, int h) {
		return px >= x && px <= x + w && py >= y && py <= y + h;
	}

	/**
	 * Returns a new array one element shorter, without element i; a is not changed. For length 4
	 * and i = 1, a[0] is copied, then a[2..3] goes into b[1..2]. i must lie in 0..a.length-1.
	 */
	public static BattleActor[] removeElementAt(BattleActor[] a, short i) {
		BattleActor[] b = new BattleActor[a.length - 1];
		System.arraycopy(a, 0, b, 0, i);
		System.arraycopy(a, i + 1, b, i, b.length - i);
		return b;
	}

	/**
	 * Returns a new array one element longer, with x inserted at index at and the later elements
	 * shifted up by one. at may equal a.length, which appends x at the end.
	 */
	public static BattleActor[] appendActor(BattleActor[] a, short at, BattleActor x) {
		BattleActor[] b = new BattleActor[a.length + 1];
		System.arraycopy(a, 0, b, 0, at);
		b[at] = x;
		System.arraycopy(a, at, b, at + 1, a.length - at);
		return b;
	}

	/**
	 * Inserts a row in the same way as appendActor; the row array itself is stored, not a copy of
	 * it.
	 */
	public static short[][] appendRow(short[][] a, short at, short[] row) {
		short[][] b = new short[a.length + 1][];
		System.arraycopy(a, 0, b, 0, at);
		b[at] = row;
		System.arraycopy(a, at, b, at + 1, a.length - at);
		return b;
	}

	/**
	 * True when a store named "save" plus any slot index of GameState.saveSlots exists.
	 * listRecordStores returns null when the MIDlet has no stores, and the loop guard handles that
	 * case.
	 */
	public static boolean hasSaveFile() {
		String[] names = RecordStore.listRecordStores();
		for (int i = 0; names != null && i < names.length; ++i) {
			for (int slot = 0; slot < GameState.saveSlots.length; ++slot) {
				if (names[i].equals("save" + slot)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Record 1 holds the hero count as a short. Then each hero gives its type and level as shorts,
	 * its hp and exp as ints, and one int per equip entry. Then come each skill slot's bytes and
	 * the combo level as a single byte.
	 */
	public static void saveRoleData() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			out.writeShort(GameState.heroes.length);
			for (int i = 0; i < GameState.heroes.length; ++i) {
				BattleActor actor = GameState.heroes[i];
				out.writeShort(actor.characterType);
				out.writeShort(actor.level);
				out.writeInt(actor.hp);
				out.writeInt(actor.exp);
				for (int j = 0; j < actor.equips.length; ++j) {
					out.writeInt(actor.equips[j]);
				}
			}
			for (int i = 0; i < BattleScreen.skillSlots.length; ++i) {
				// write(byte[]) writes the bytes without a length, so loading depends on each
				// skillSlots row already having the saved length.
				out.write(BattleScreen.skillSlots[i]);
			}
			out.writeByte(BattleScreen.comboLevel);
		} catch (IOException e) {
		}
		writeRecord(1, bytes.toByteArray());
	}

	public static void saveItemData() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// Record 2 holds the money, then every short of every row of the five slot tables, in
			// this order. No sizes are written, so the table shapes must be the same when saving
			// and loading.
			out.writeInt(DataTables.money);
			writeSlots(out, DataTables.bagSlots);
			writeSlots(out, DataTables.weaponSlots);
			writeSlots(out, DataTables.armorSlots);
			writeSlots(out, DataTables.accessorySlots);
			writeSlots(out, DataTables.bagSlotsSpecial);
		} catch (IOException e) {
		}
		writeRecord(2, bytes.toByteArray());
	}

	public static void saveTaskData() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		try {
			// Record 3 holds all flags as shorts, followed by all bit fields as ints, with no
			// counts; the lengths of the two arrays define the layout.
			for (int i = 0; i < GameState.instance.flags.length; ++i) {
				out.writeShort(GameState.instance.flags[i]);
			}
			for (int i = 0; i < GameState.instance.bitFields.length; ++i) {
				out.writeInt(GameState.instance.bitFields[i]);
			}
		} catch (IOException e) {
		}
		writeRecord(3, bytes.toByteArray());
	}

	public static void saveMapData() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		// The summary is written first so that loadMapData can read it even when no hero is
		// loaded.
		String summary = GameState.currentTimeString();
		try {
			out.writeUTF(summary);
			out.writeShort(GameState.mapId);
			// The row is written before the column; loadMapData passes them to setTile in that
			// same read order.
			out.writeInt(GameState.hero.tileY);
			out.writeInt(GameState.hero.tileX);
			out.writeByte(GameState.hero.facing);
		} catch (IOException e) {
		}
		writeRecord(4, bytes.toByteArray());
		// The slot list is updated only after the record has been written, so the new summary
		// shows at once.
		GameState.saveSlots[GameState.selectedSlot] = summary;
	}

	public static void loadRoleData() {
		// If the store or the record is missing, the method returns early and leaves the party
		// unchanged.
		DataInputStream in = readRecord(1);
		if (in == null) {
			return;
		}
		try {
			// The count is saved as a short but kept as a byte.
			GameState.heroCount = (byte) in.readShort();
			GameState.heroes = new BattleActor[GameState.heroCount];
			for (int i = 0; i < GameState.heroCount; ++i) {
				BattleActor actor = new BattleActor();
				int id = in.readShort();
				// setUp gets the saved type and the second short (the level). The hp, exp and
				// equips read afterwards overwrite whatever setUp set.
				actor.setUp(id, 0, 0, in.readShort(), 2, false);
				actor.hp = in.readInt();
				actor.exp = in.readInt();
				for (int j = 0; j < actor.equips.length; ++j) {
					actor.equips[j] = in.readInt();
				}
				// A hero of type 1 is also placed in partners[0].
				if (id == 1) {
					GameState.partners[0] = actor;
				}
				GameState.heroes[i] = actor;
			}
			for (int i = 0; i < BattleScreen.skillSlots.length; ++i) {
				in.readFully(BattleScreen.skillSlots[i]);
			}
			BattleScreen.comboLevel = in.readByte();
		} catch (IOException e) {
		}
		// This runs even after a read has failed, so the first hero always becomes the map hero
		// and is made visible.
		GameState.hero = GameState.heroes[0];
		GameState.hero.shown = true;
	}

	public static void loadItemData() {
		DataInputStream in = readRecord(2);
		if (in == null) {
			return;
		}
		try {
			DataTables.money = in.readInt();
			readSlots(in, DataTables.bagSlots);
			readSlots(in, DataTables.weaponSlots);
			readSlots(in, DataTables.armorSlots);
			readSlots(in, DataTables.accessorySlots);
			readSlots(in, DataTables.bagSlotsSpecial);
		} catch (IOException e) {
		}
	}

	public static void loadTaskData() {
		DataInputStream in = readRecord(3);
		if (in == null) {
			return;
		}
		try {
			for (int i = 0; i < GameState.instance.flags.length; ++i) {
				GameState.instance.flags[i] = in.readShort();
			}
			for (int i = 0; i < GameState.instance.bitFields.length; ++i) {
				GameState.instance.bitFields[i] = in.readInt();
			}
		} catch (IOException e) {
		}
	}

	public static void loadMapData() {
		DataInputStream in = readRecord(4);
		// The slot keeps this placeholder text unless a summary is read below, including when the
		// store or the record is missing.
		GameState.saveSlots[GameState.selectedSlot] = "空";
		if (in == null) {
			return;
		}
		try {
			GameState.saveSlots[GameState.selectedSlot] = in.readUTF();
			// When no hero is loaded, only the summary is read, and mapId and the position stay as
			// they were.
			if (GameState.hero != null) {
				GameState.mapId = in.readShort();
				// Arguments are evaluated left to right, so setTile gets the row first and then
				// the column, in the order saveMapData wrote them.
				GameState.hero.setTile(in.readInt(), in.readInt());
				GameState.hero.setDirection(in.readByte());
				GameState.hero.setMoveType((byte) 0);
				GameState.hero.applyAnimation();
			}
		} catch (IOException e) {
		}
	}

	/**
	 * Writes row by row with no lengths; readSlots relies on tables of the same shapes to read the
	 * same number of shorts.
	 */
	private static void writeSlots(DataOutputStream out, short[][] slots) throws IOException {
		for (int i = 0; i < slots.length; ++i) {
			for (int j = 0; j < slots[i].length; ++j) {
				out.writeShort(slots[i][j]);
			}
		}
	}

	private static void readSlots(DataInputStream in, short[][] slots) throws IOException {
		for (int i = 0; i < slots.length; ++i) {
			for (int j = 0; j < slots[i].length; ++j) {
				slots[i][j] = in.readShort();
			}
		}
	}

	/**
	 * Records in a MIDP store are numbered from 1 in the order they are added. Empty records are
	 * added until record id exists, and then setRecord replaces it. For example, saving record 4
	 * into a new store first creates records 1 to 4. Failures are ignored.
	 */
	private static void writeRecord(int id, byte[] data) {
		try {
			RecordStore store = RecordStore.openRecordStore("save" + GameState.selectedSlot, true);
			while (store.getNumRecords() < id) {
				store.addRecord(null, 0, 0);
			}
			store.setRecord(id, data, 0, data.length);
			store.closeRecordStore();
		} catch (RecordStoreException e) {
		}
	}

	private static DataInputStream readRecord(int id) {
		try {
			RecordStore store = RecordStore.openRecordStore("save" + GameState.selectedSlot, false);
			// A store with fewer records than id gives null, just like a missing store, which
			// throws a RecordStoreException subclass. getRecord also returns null for a record
			// with no data.
			byte[] data = store.getNumRecords() >= id ? store.getRecord(id) : null;
			store.closeRecordStore();
			return data == null ? null : new DataInputStream(new ByteArrayInputStream(data));
		} catch (RecordStoreException e) {
			return null;
		}
	}
}
