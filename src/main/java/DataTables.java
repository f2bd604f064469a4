/*
 * Loads the game's fixed data tables from bundled resources into static arrays and keeps five
 * inventory lists of [id, count] pairs. loadAll must run before the lookup methods, which find a
 * row by matching column 0 against an id and return that row, or the name row at the same index.
 * Item ids pick their inventory list through slotsFor, and removeSlot keeps each list packed at
 * the front, so addSlot can stop at the first empty slot.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class DataTables {
	/**
	 * Starts at 0. maxMoney is set to 99999 beside it, but nothing in this class enforces that
	 * limit.
	 */
	public static int money;
	public static int maxMoney;
	private static DataTables instance;
	public static short[][] skillTable;
	private static String[][] skillNames;
	public static short[] roleStats;
	public static short[][] teamTable;
	public static short[][] enemyTable;
	private static String[][] equipNames;
	private static short[][] equipTable;
	private static String[][] itemNames;
	private static short[][] itemTable;
	/**
	 * Each row is [id, count]. An id of 0 marks an empty slot.
	 */
	public static short[][] bagSlots;
	public static short[][] weaponSlots;
	public static short[][] armorSlots;
	public static short[][] accessorySlots;
	public static short[][] bagSlotsSpecial;
	public static short[][] dropTable;

	static {
		DataTables.money = 0;
		DataTables.maxMoney = 99999;
		DataTables.instance = null;
		// Slot capacities are 20 for the bag, 28 for weapons, and 20 each for armour, accessories
		// and the special bag.
		DataTables.bagSlots = new short[20][2];
		DataTables.weaponSlots = new short[28][2];
		DataTables.armorSlots = new short[20][2];
		DataTables.accessorySlots = new short[20][2];
		DataTables.bagSlotsSpecial = new short[20][2];
	}

	private static short[][] readShortTable(String path) {
		short[][] table = null;
		try {
			// Reads a header of two shorts, rows then columns, followed by rows * columns shorts
			// in row-major order. For example, a header of 3, 4 is followed by 12 values.
			DataInputStream stream = new DataInputStream(new Object().getClass().getResourceAsStream(path));
			short rows = stream.readShort();
			short cols = stream.readShort();
			table = new short[rows][cols];
			int row = 0;
			while (row < rows) {
				int col = 0;
				while (col < cols) {
					table[row][col] = stream.readShort();
					++col;
				}
				++row;
			}
			stream.close();
		} catch (IOException e) {
			// On a read error the stack trace is printed and the table is still returned. It is
			// null if the header failed, or partly filled if the failure came later.
			e.printStackTrace();
		}

		return table;
	}

	private static String[][] readStringTable(String path) {
		String[][] table = null;
		try {
			DataInputStream stream = new DataInputStream(new Object().getClass().getResourceAsStream(path));
			short rows = stream.readShort();
			short cols = stream.readShort();
			table = new String[rows][cols];
			int row = 0;
			while (row < rows) {
				int col = 0;
				while (col < cols) {
					// Same layout as readShortTable, but each cell is a modified-UTF-8 string read
					// with readUTF.
					table[row][col] = stream.readUTF();
					++col;
				}
				++row;
			}
			stream.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return table;
	}

	public static void loadAll() {
		DataTables.skillTable = DataTables.readShortTable("/roledata/skillData.dat");
		DataTables.skillNames = DataTables.readStringTable("/roledata/skillString.dat");
		DataTables.itemTable = DataTables.readShortTable("/roledata/daojuDate.dat");
		DataTables.itemNames = DataTables.readStringTable("/roledata/daojuString.dat");
		DataTables.enemyTable = DataTables.readShortTable("/roledata/enemyPro.dat");
		// Only the first row of this table is kept.
		DataTables.roleStats = DataTables.readShortTable("/roledata/rolePro.dat") [0];
		DataTables.teamTable = DataTables.readShortTable("/roledata/teamPro.dat");
		DataTables.equipTable = DataTables.readShortTable("/roledata/zhuangbeiDate.dat");
		DataTables.equipNames = DataTables.readStringTable("/roledata/zhuangbeiString.dat");
		DataTables.dropTable = DataTables.readShortTable("/roledata/diaobao.dat");
	}

	/**
	 * Created lazily on first call. The instance methods below still act only on the static slot
	 * arrays.
	 */
	public static DataTables getInstance() {
		if (DataTables.instance == null) {
			DataTables.instance = new DataTables();
		}

		return DataTables.instance;
	}

	/**
	 * Sets the id and count of every slot in all five lists to 0, which leaves them empty.
	 */
	public static void clearSlots() {
		int i = 0;
		while (true) {
			if (i < DataTables.bagSlots.length) {
				DataTables.bagSlots[i][0] = 0;
				DataTables.bagSlots[i][1] = 0;
				++i;
				continue;
			}
			break;
		}
		i = 0;
		while (true) {
			if (i < DataTables.weaponSlots.length) {
				DataTables.weaponSlots[i][0] = 0;
				DataTables.weaponSlots[i][1] = 0;
				++i;
				continue;
			}
			break;
		}
		i = 0;
		while (true) {
			if (i < DataTables.armorSlots.length) {
				DataTables.armorSlots[i][0] = 0;
				DataTables.armorSlots[i][1] = 0;
				++i;
				continue;
			}
			break;
		}
		i = 0;
		while (true) {
			if (i < DataTables.accessorySlots.length) {
				DataTables.accessorySlots[i][0] = 0;
				DataTables.accessorySlots[i][1] = 0;
				++i;
				continue;
			}
			break;
		}
		i = 0;
		while (true) {
			if (i < DataTables.bagSlotsSpecial.length) {
				DataTables.bagSlotsSpecial[i][0] = 0;
				DataTables.bagSlotsSpecial[i][1] = 0;
				++i;
				continue;
			}
			break;
		}
	}

	/**
	 * Ids 2000 to 3999 search equipTable and ids 4000 to 4999 search itemTable, returning the
	 * names at the first matching row. Any other id, or no match, gives null.
	 */
	public static String[] getItemNames(short id) {
		String[] result = null;
		switch (id / 1000) {
			case 2:
			case 3: {
				int i = 0;
				while (true) {
					if (i < DataTables.equipTable.length) {
						if ((DataTables.equipTable[i][0]) != id) {
							++i;
							continue;
						}

						result = DataTables.equipNames[i];
					}

					return result;
				}
			}
			case 4: {
				int i = 0;
				while (true) {
					if (i < DataTables.itemTable.length) {
						if ((DataTables.itemTable[i][0]) != id) {
							++i;
							continue;
						}

						result = DataTables.itemNames[i];
					}

					return result;
				}
			}
		}

		return result;
	}

	/**
	 * Uses the same routing as getItemNames, but returns the data row itself rather than its
	 * names.
	 */
	public static short[] getItemRow(short id) {
		short[] result = null;
		switch (id / 1000) {
			case 2:
			case 3: {
				int i = 0;
				while (true) {
					if (i < DataTables.equipTable.length) {
						if ((DataTables.equipTable[i][0]) != id) {
							++i;
							continue;
						}

						result = DataTables.equipTable[i];
					}

					return result;
				}
			}
			case 4: {
				int i = 0;
				while (true) {
					if (i < DataTables.itemTable.length) {
						if ((DataTables.itemTable[i][0]) != id) {
							++i;
							continue;
						}

						result = DataTables.itemTable[i];
					}

					return result;
				}
			}
		}

		return result;
	}

	/**
	 * 20xx goes to armorSlots and other 2xxx to accessorySlots, 3xxx to weaponSlots, 43xx to
	 * bagSlotsSpecial and other 4xxx to bagSlots. For example 2015 / 100 = 20 and 2150 / 100 = 21.
	 * Any other id gives null, so the slot methods need ids from 2000 to 4999.
	 */
	private static short[][] slotsFor(short id) {
		short[][] result = null;
		switch (id / 1000) {
			case 2: {
				if (id / 100 == 20) {
					result = DataTables.armorSlots;
					break;
				}
				result = DataTables.accessorySlots;
				break;
			}
			case 3: {
				result = DataTables.weaponSlots;
				break;
			}
			case 4: {
				if (id / 100 == 43) {
					result = DataTables.bagSlotsSpecial;
					break;
				}
				result = DataTables.bagSlots;
				break;
			}
		}
		return result;
	}

	/**
	 * Scans from the front and takes the first empty slot, or merges into the first slot with the
	 * same id. A merged count is capped at 99: 95 plus 10 gives 99. A new slot's count is not
	 * capped. If the list is full and no slot matches, nothing is added.
	 */
	public final void addSlot(short id, short count) {
		short[][] slots = DataTables.slotsFor(id);
		int i = 0;
		while (i < slots.length) {
			if (slots[i][0] == 0) {
				slots[i][0] = id;
				slots[i][1] = count;
				break;
			}
			if (slots[i][0] != id) {
				++i;
				continue;
			}

			slots[i][1] += count;
			if (slots[i][1] > 99) {
				slots[i][1] = 99;
			}
			break;
		}

	}

	/**
	 * Only the first slot with this id is reduced. An absent id changes nothing.
	 */
	public final void removeSlot(short id, short count) {
		short[][] slots = DataTables.slotsFor(id);
		int emptied = -1;
		int i = 0;
		while (i < slots.length) {
			if (slots[i][0] != id) {
				++i;
				continue;
			}

			slots[i][1] -= count;
			if (slots[i][1] <= 0) {
				emptied = i;
			}
			break;
		}

		// Shift the following slots up over the emptied one
		if (emptied != -1) {
			// For example, [A,3],[B,2],[0,0] with 3 of A removed becomes [B,2],[0,0],[0,0], and
			// the last slot is always cleared.
			int j = emptied;
			while (j < slots.length) {
				if (j + 1 >= slots.length) {
					slots[j][0] = 0;
					slots[j][1] = 0;
					break;
				}
				slots[j][0] = slots[j + 1][0];
				slots[j][1] = slots[j + 1][1];
				++j;
			}
		}

	}

	/**
	 * Returns the count in the first slot holding this id, or 0 if no slot does.
	 */
	public static short getSlotValue(short id) {
		short[][] slots = DataTables.slotsFor(id);
		int i = 0;
		while (i < slots.length) {
			if (slots[i][0] != id) {
				++i;
				continue;
			}

			return slots[i][1];
		}

		return 0;
	}

	/**
	 * Counts the slots whose id is positive. Because removeSlot packs the lists, this also gives
	 * the index of the first empty slot.
	 */
	public static int countUsed(short[][] slots) {
		int used = 0;
		int i = 0;
		while (i < slots.length) {
			if ((slots[i][0]) > 0) {
				++used;
			}

			++i;
		}

		return used;
	}

	public static String[] getSkillNames(short id) {
		// Only ids below 20 are searched. A larger id, or an id with no matching row, falls back
		// to row 0.
		if (id < 20) {
			int i = 0;
			while (true) {
				if (i < DataTables.skillTable.length) {
					if ((DataTables.skillTable[i][0]) != id) {
						++i;
						continue;
					}

					return DataTables.skillNames[i];
				}

				break;
			}
		}

		return DataTables.skillNames[0];
	}

	/**
	 * Matches the lookup in getSkillNames, so both methods resolve the same id to the same row
	 * index.
	 */
	public static short[] getSkillRow(short id) {
		if (id < 20) {
			int i = 0;
			while (true) {
				if (i < DataTables.skillTable.length) {
					if ((DataTables.skillTable[i][0]) != id) {
						++i;
						continue;
					}

					return DataTables.skillTable[i];
				}

				break;
			}
		}

		return DataTables.skillTable[0];
	}

}
