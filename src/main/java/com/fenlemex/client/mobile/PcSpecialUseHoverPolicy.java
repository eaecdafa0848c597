/*
 * Decides whether an item whose use type is special (ring socket, element upgrade, downgrade or
 * change, costume attribute change or reset) can be applied to a target item, using the target's
 * prototype and its detail words. handles() and isElement() classify the used item, and canUse()
 * checks the target against that.
 */
package com.fenlemex.client.mobile;

final class PcSpecialUseHoverPolicy {
	private static final int REFINE_ELEMENT_MAX = 3;
	private PcSpecialUseHoverPolicy() {}

	static boolean handles(PcItemProto.Entry use) { return use != null && "ITEM_USE".equals(use.type)
		&& switch (use.subType) { case "USE_PUT_INTO_RING_SOCKET", "USE_ELEMENT_UPGRADE",
			"USE_ELEMENT_DOWNGRADE", "USE_ELEMENT_CHANGE", "USE_CHANGE_COSTUME_ATTR",
			"USE_RESET_COSTUME_ATTR" -> true; default -> false; }; }

	static boolean isElement(PcItemProto.Entry use) { return use != null && "ITEM_USE".equals(use.type)
		&& ("USE_ELEMENT_UPGRADE".equals(use.subType) || "USE_ELEMENT_DOWNGRADE".equals(use.subType)
			|| "USE_ELEMENT_CHANGE".equals(use.subType)); }

	static boolean canUse(PcItemProto.Entry use, PcItemProto.Entry target, PcItemDetail detail) {
		// The detail must belong to the target: its word 3 has to equal the target's vnum.
		if (!handles(use) || target == null || detail == null || detail.words[3] != target.vnum) return false;
		// Ring socket items are recognised by handles() but always make canUse() return false.
		if ("USE_PUT_INTO_RING_SOCKET".equals(use.subType)) return false;
		if (isElement(use)) {
			// Element items only accept weapons whose name shows a refine level of at least 7,
			// with detail word 1 equal to 1 and word 7 equal to 0.
			if (detail.words[1] != 1 || !"ITEM_WEAPON".equals(target.type) || refineLevel(target.name) < 7
				|| detail.words[7] != 0) return false;
			int element = detail.words[PcItemDetail.REFINE_START], refine = detail.words[PcItemDetail.REFINE_START + 1];
			// An upgrade needs word 51 to be 0..2 (below REFINE_ELEMENT_MAX) and word 50 to be 0
			// or equal to use.values[0]. A downgrade or change only needs word 51 to be above 0.
			return "USE_ELEMENT_UPGRADE".equals(use.subType)
				? refine >= 0 && refine < REFINE_ELEMENT_MAX && (element == 0 || element == use.values[0])
				: refine > 0;
		}
		if (!"ITEM_COSTUME".equals(target.type) || "COSTUME_MOUNT".equals(target.subType)
			|| "COSTUME_ACCE".equals(target.subType) || "COSTUME_AURA".equals(target.subType)) return false;
		// Checks words 17, 20, ... 35 and returns true as soon as any of them is non-zero.
		for (int slot = 0; slot < 7; ++slot) if (detail.words[PcItemDetail.ATTR_START + slot * 3] != 0) return true;
		return false;
	}

	/** Reads the one- or two-digit number after the last '+' in an item name. */
	private static int refineLevel(String name) {
		// Examples: "Sword+9" gives 9, "Blade+15" gives 15, while "X+123" (three digits) and "X+"
		// (no digits) give 0.
		if (name == null) return 0; int plus = name.lastIndexOf('+'); if (plus < 0) return 0;
		int level = 0, digits = 0;
		for (int i = plus + 1; i < name.length(); ++i) {
			char value = name.charAt(i); if (value < '0' || value > '9') break;
			level = level * 10 + value - '0'; if (++digits > 2) return 0;
		}
		return digits == 0 ? 0 : level;
	}
}
