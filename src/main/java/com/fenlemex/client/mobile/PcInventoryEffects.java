/*
 * Reports whether an inventory cell's item effect is on. A fixed set of vnums tests the cell's
 * first value, while soul, paid-pet and quest paid-pet items test its second.
 */
package com.fenlemex.client.mobile;

/** Decides whether an inventory cell's item effect is active. */
final class PcInventoryEffects {
    static boolean active(int vnum, int[] cell, PcItemProto.Entry item) {
        // A missing cell or one with fewer than two values counts as inactive.
        if (cell == null || cell.length < 2) return false;
        if ((vnum >= 72723 && vnum <= 72730) || (vnum >= 76021 && vnum <= 76022) ||
                (vnum >= 76004 && vnum <= 76005) || vnum == 79012 || vnum == 79013)
            return cell[0] != 0;
        return item != null && cell[1] != 0 && (item.type.equals("ITEM_SOUL")
                || (item.type.equals("ITEM_PET") && item.subType.equals("PET_PAY"))
                || (item.type.equals("ITEM_QUEST") && item.subType.equals("QUEST_PET_PAY")));
    }
}
