/*
 * Checks that a flat int array holds three header words plus a whole number of ten-word records.
 * It also finds the record matching an item id and socket position. itemOffset validates the array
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

    static boolean valid(int[] item)
    {
        // The third word is the record count, limited to 0..4096. The length must be exactly 3 +
        // 10 × count; for example, 2 records need length 23.
        return item != null && item.length >= 3 && item[2] >= 0 && item[2] <= 4096 && item.length == 3 + item[2] * ITEM_WORDS;
    }

    /** Returns the item-id word, or -1 if it is absent or already empty. */
    static int itemOffset(int[] item, int itemId, int socketBase, int socketIndex)
    {
        if (!valid(item))
            return -1;
        for (int record = 0; record < item[2]; record++)
        {
            int itemOffset = 3 + record * ITEM_WORDS;
            /**
             * A match also needs a positive fourth record word. Record 1, for example, starts at
             * word 13.
             */
            if (item[itemOffset] == itemId && item[itemOffset + 1] == socketBase && item[itemOffset + 2] == socketIndex
                    && item[itemOffset + 3] > 0)
                return itemOffset;
        }
        return -1;
    }
}
