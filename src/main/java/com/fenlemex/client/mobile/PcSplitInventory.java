/*
 * Lays out the extended inventory: 180 normal slots are followed by five categories of 135 slots
 * each. It converts between slot numbers, category indexes and unlock counts. classify() sorts an
 * item into a category by its vnum and kind, and two methods store a per-category boolean in
 * private preferences.
 */
package com.fenlemex.client.mobile;

final class PcSplitInventory {
	static final int CATEGORY_SIZE = 135, HEIGHT = 414, NORMAL = 180;
	static final String[] ICONS = {"bk", "yuk", "tas", "sandik", "cicek"};
	static final String[] KEYS = {"EXTRA_INVENTORY_BOOKS", "EXTRA_INVENTORY_MATERIALS",
		"EXTRA_INVENTORY_STONES", "EXTRA_INVENTORY_BOXES", "EXTRA_INVENTORY_FLOWERS"};
	private PcSplitInventory() {}
	/**
	 * Example: category 2 begins at 180 + 2 * 135 = 450.
	 */
	static int begin(int category) { return NORMAL + category * CATEGORY_SIZE; }
	static int firstLockedPage(boolean active) { return active ? 1 : 2; }
	/**
	 * Category slots cover 180..854. For example, slot 500 gives (500 - 180) / 135 = 2, while slot
	 * 855 or slot 179 gives -1.
	 */
	static int categoryAt(int slot) {
		if (slot < NORMAL || slot >= NORMAL + 5 * CATEGORY_SIZE) return -1;
		return (slot - NORMAL) / CATEGORY_SIZE;
	}
	/**
	 * The result is 45 plus 5 per extension, with the extension count clamped to 0..18, so it runs
	 * from 45 to 135, which is one full category.
	 */
	static int unlocked(int extensions) { return 45 + Math.max(0, Math.min(18, extensions)) * 5; }
	static int extensionIndex(int slot, boolean active) {
		// Example: with active false the offset is 2 * 45 = 90, so a slot value of 95 gives 1 + 5
		// / 5 = 2.
		return 1 + (slot - firstLockedPage(active) * 45) / 5;
	}
	static boolean together(android.content.Context context, String key) {
		// Reads from the "inventory_companions" preferences file, and a key that was never written
		// reads as false.
		return context.getSharedPreferences("inventory_companions", android.content.Context.MODE_PRIVATE)
			.getBoolean(key, false);
	}
	static void together(android.content.Context context, String key, boolean value) {
		// apply() updates the in-memory value at once and writes it to disk in the background.
		context.getSharedPreferences("inventory_companions", android.content.Context.MODE_PRIVATE)
			.edit().putBoolean(key, value).apply();
	}

	/** Category index as in ICONS/KEYS (0 books .. 4 flowers), or -1 for the normal inventory. */
	static int classify(int vnum, String kind) {
		// The order of checks decides the result. The refinement lists come first so those vnums
		// win over any kind rule. The stone check runs before the material check. normalOnly then
		// keeps its vnums out of every later rule based on kind.
		if (refinementNormal(vnum)) return -1;
		if (refinementStone(vnum)) return 2;
		if (refinementMaterial(vnum)) return 1;
		if (normalOnly(vnum)) return -1;
		if (vnum == 27987) return 1;
		if (rewardContainer(vnum)) return 3;
		return switch (vnum) {
			// These vnums stay in the normal inventory whatever their kind is.
			case 39004, 39028, 39029, 70024, 71084, 71085, 71151, 71152, 76015, 76023, 76024, 72304 -> -1;
			// Flowers (50721..50738 and 50741) go to 4. Listed book vnums and skill book kinds go
			// to 0. Metin goes to 2, and materials plus some listed vnums go to 1. Treasure and
			// gift boxes go to 3 unless they fall in the excluded ranges. Everything else returns
			// -1.
			default -> vnum >= 50721 && vnum <= 50738 || vnum == 50741 ? 4
			: vnum == 50060 || vnum == 50061 || vnum >= 50301 && vnum <= 50321
			|| vnum == 50325 || vnum >= 50330 && vnum <= 50343
			|| "ITEM_SKILLBOOK".equals(kind) || "ITEM_SKILLFORGET".equals(kind) ? 0
			: "ITEM_METIN".equals(kind) ? 2
			: "ITEM_MATERIAL".equals(kind) ? 1
			: vnum == 27992 || vnum == 27993 || vnum == 27994 || vnum == 71123
			|| vnum == 71129 || vnum == 244120 || vnum == 244121 ? 1
			: "ITEM_TREASURE_BOX".equals(kind) || "ITEM_GIFTBOX".equals(kind)
				? (vnum >= 50187 && vnum <= 50197 || vnum >= 50255 && vnum <= 50260 || vnum == 51504 || vnum == 51510 ? -1 : 3) : -1;
		};
	}

	/**
	 * vnums that classify() always keeps in the normal inventory, whatever their kind.
	 */
	private static boolean normalOnly(int vnum) {
		return switch (vnum) {
			case 25106,25107,50187,50188,50189,50190,50191,50192,50193,50194,50195,50196,50197,
				50252,50255,50256,50257,50258,50259,50260,51501,51502,51503,51504,51505,51506,
				51507,51508,51509,51510,51541,51548,51549,51562,51569,51576,51583,51590,51597,
				51604,51611,51618,51625,51632,71095,71130,71174,71175,71201,72342,76010,76019,
				76040,30190,30191,83014 -> true;
			default -> false;
		};
	}
	/**
	 * vnums that classify() files under materials (1) before it looks at kind.
	 */
	private static boolean refinementMaterial(int vnum) {
		return switch (vnum) {
			case 25041,25042,25043,70027,70028,70428,72306,72307,72301,90015,90016,90017,30280,30281,30282,
				30283,30284,70602,70603,49990,49991,49992,49993,49994,49995,71021,71032,76009,76016,
				79605,79606,79607,79608,79609,79610,79611,79612,79613,79614,79615,79616,79617,79618,79619,79620,
				79621,79622,79623,79624,79625,79626,79627,79628,79629,79630,79631,79632,79633,79634,79635,79636,
				79637,79638,79639,79640,79641,79642,79643,79644,79645,79646,79647,79648,79649,79650,79651,79652,
				79653,79654,79655,79656,79657,79658,79659,90010,90011,90012,70031,70039,72309,72314,39007,39022,
				39014,51001,27799,39001 -> true;
			default -> false;
		};
	}
	/**
	 * Checked first of all, so these vnums stay normal even if other lists contain them.
	 */
	private static boolean refinementNormal(int vnum) {
		return switch (vnum) { case 25040,70065,70070,100200,100100,100101 -> true;
			default -> false; };
	}
	private static boolean refinementStone(int vnum) {
		// Checked before the material list, so a vnum in both goes to stones (2).
		return vnum == 18900 || vnum == 50621 || vnum >= 50623 && vnum <= 50639 || vnum >= 50661 && vnum <= 50664;
	}
	private static boolean rewardContainer(int vnum) {
		// Listed boxes go to category 3 even when their kind is not a treasure box or gift box.
		return switch (vnum) {
			case 50023,50097,50098,50130,50133,50134,50135,50136,50137,50181,50218,50219,
				50220,50285,50286,50287,50288,50290,50934,72734,72735,72737,72738,
				70009,70440,70441,70442,70608,70611,83022,
				71178,71179,
				71203,
				71204,71205,71206,71207,71208,71209,71210,71211,71212,71213,71214,71215,71216,71217,71218,
				71150,71146,
				54700,54701,54702,54703,54704,54705,83115,83116,83117,83118,83119,83120,83121,
				83122,83123,83124,83125,83126,83075,83076,38010,38011,38057,38056,38054,27999,
				83001,83002,83003,83013,70605,71147 -> true;
			default -> false;
		};
	}
}
