/*
 * Sorts an item entry into one use kind from its type and subtype strings, tested in a fixed
 * order, and decides whether a key item can open a target item.
 */
package com.fenlemex.client.mobile;

/**
 * Classifies an item by how it can be used on another inventory item.
 */
final class PcClassicUseHoverPolicy {
    static final int NONE = 0;
    static final int REFINE = 1;
    static final int METIN = 2;
    static final int DETACH = 3;
    static final int KEY = 4;

    private PcClassicUseHoverPolicy() {}

    static int kind(PcItemProto.Entry item) {
        if (item == null) return NONE;
        // REFINE is tested first, so an ITEM_USE entry with subtype USE_TUNING is never reported
        // as DETACH, even if its vnum is 71109.
        if ("ITEM_USE".equals(item.type) && "USE_TUNING".equals(item.subType)) return REFINE;
        if ("ITEM_METIN".equals(item.type)) return METIN;
        // For ITEM_USE, vnum 71109 counts as DETACH whatever its subtype.
        if ("ITEM_USE".equals(item.type)
                && ("USE_DETACHMENT".equals(item.subType) || item.vnum == 71109)) {
            return DETACH;
        }
        if ("ITEM_TREASURE_KEY".equals(item.type)) return KEY;
        return NONE;
    }

    static boolean canUnlock(PcItemProto.Entry source, PcItemProto.Entry target) {
        // Needs both a KEY source and a non-null target whose type is ITEM_TREASURE_BOX. A null
        // source gives NONE and so false.
        return kind(source) == KEY && target != null && "ITEM_TREASURE_BOX".equals(target.type);
    }
}
