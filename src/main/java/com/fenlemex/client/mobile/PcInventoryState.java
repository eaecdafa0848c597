/*
 * Checks that a flat int array holds three header words plus a whole number of ten-word records.
 * It also finds the record matching a window, cell and vnum. itemOffset validates the array
 * first, so its scan never reads past the end.
 */
package com.fenlemex.client.mobile;

/** Validation and lookup helpers for flat inventory item records. */
final class PcInventoryState
{
    static final int STORAGE_CELLS = 855;
    static final int ITEM_WORDS = 10;
    static final int SOCKET_OFFSET = 4;
    static final int SOCKET_COUNT = 6;

    private PcInventoryState()
    {
    }

    static boolean valid(int[] items)
    {
        // The third word is the record count, limited to 0..4096. The length must be exactly 3 +
        // 10 × count; for example, 2 records need length 23.
        return items != null && items.length >= 3 && items[2] >= 0 && items[2] <= 4096 && items.length == 3 + items[2] * ITEM_WORDS;
    }

    /** Returns the offset of the record for window, cell and vnum, or -1 if it is absent or already empty. */
    static int itemOffset(int[] items, int window, int cell, int vnum)
    {
        if (!valid(items))
            return -1;
        for (int record = 0; record < items[2]; record++)
        {
            int itemOffset = 3 + record * ITEM_WORDS;
            /**
             * A match also needs a positive fourth record word. Record 1, for example, starts at
             * word 13.
             */
            if (items[itemOffset] == window && items[itemOffset + 1] == cell && items[itemOffset + 2] == vnum
                    && items[itemOffset + 3] > 0)
                return itemOffset;
        }
        return -1;
    }
}
