/*
 * Decides whether a stone-to-gem conversion may proceed and returns one of the INVALID to
 * GEM_LIMIT codes. check locates the converter and stone stacks in two inventory cells. It
 * multiplies the converter count by the proto's per-unit costs, values[0] for stones and values[1]
 * for gold. These totals are compared with the stone count and inventory[1]. selected[0] and
 * selected[1] must be 1, and selected[2] must be 1 when gold is required. selected[3] is added to
 * the converter count and checked against GEM_MAX.
 */
package com.fenlemex.client.mobile;

final class PcGemConverterPolicy {
    static final int CONVERTER = 50935;
    static final int STONE = 50926;
    static final int INVALID = 0;
    static final int READY = 1;
    static final int NOT_ENOUGH_STONE = 2;
    static final int NOT_ENOUGH_GOLD = 3;
    static final int GEM_LIMIT = 4;
    static final int GEM_MAX = 1_000_000;

    private PcGemConverterPolicy() {
    }

    static int check(int[] inventory, int[] selected, PcItemProto.Entry converter,
                     int converterCell, int stoneCell, boolean requireGold) {
        if (!PcInventoryState.valid(inventory) || selected == null || selected.length < 4
                || selected[0] != 1 || selected[1] != 1
                || converterCell == stoneCell || converter == null
                || converter.vnum != CONVERTER
                || converter.values[0] <= 0 || converter.values[1] < 0) return INVALID;
        int converterItem = PcInventoryState.itemOffset(inventory, 1, converterCell, CONVERTER);
        int stoneItem = PcInventoryState.itemOffset(inventory, 1, stoneCell, STONE);
        if (converterItem < 0 || stoneItem < 0) return INVALID;
        // The stack count sits at offset 3 of an item record.
        long converterCount = inventory[converterItem + 3];
        long stoneCount = inventory[stoneItem + 3];
        // The products are computed as long so large stacks cannot wrap. For example, 3 converters
        // at 10 stones and 500 gold each need 30 stones and 1500 gold.
        long stoneNeeded = converterCount * converter.values[0];
        long goldNeeded = converterCount * converter.values[1];
        if (stoneNeeded <= 0 || stoneNeeded > Integer.MAX_VALUE || goldNeeded > Integer.MAX_VALUE) {
            return INVALID;
        }
        // Without requireGold, a stone shortage is reported as INVALID rather than
        // NOT_ENOUGH_STONE, and READY skips the gold and gem-limit checks.
        if (stoneCount < stoneNeeded) return requireGold ? NOT_ENOUGH_STONE : INVALID;
        if (!requireGold) return READY;
        if (selected[2] != 1) return INVALID;
        if (inventory[1] < goldNeeded) return NOT_ENOUGH_GOLD;
        // Reaching GEM_MAX exactly counts as the limit: 999998 plus 2 converters gives 1000000, so
        // the result is GEM_LIMIT.
        return selected[3] + converterCount >= GEM_MAX ? GEM_LIMIT : READY;
    }

    /**
     * Returns 0 when the cell does not hold that vnum.
     */
    static int count(int[] inventory, int cell, int vnum) {
        int offset = PcInventoryState.itemOffset(inventory, 1, cell, vnum);
        return offset < 0 ? 0 : inventory[offset + 3];
    }
}
