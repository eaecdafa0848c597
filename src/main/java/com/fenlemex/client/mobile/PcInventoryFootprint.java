/*
 * Answers footprint questions over a flat array checked by PcInventoryState.valid. rows[2] is the
 * row count, and row i occupies ten ints from index 3 + 10i, with a flag, an anchor cell, a vnum
 * and a value that must be positive. An item covers its anchor and the cells 5, 10 and so on below
 * it, up to the height SizeLookup gives. canPlace tests each cell a new item would cover through
 * anchorAt.
 */
package com.fenlemex.client.mobile;

/** Resolves sized inventory anchors and prevents any footprint overlap. */
final class PcInventoryFootprint {
    interface SizeLookup {
        int height(int vnum);
    }

    private PcInventoryFootprint() {}

    /**
     * Returns the anchor of the first row whose item covers cell, or -1. Example: anchor 12 with
     * height 3 covers 12, 17 and 22, and for cell 22, (22 - 12) / 5 = 2 < 3 gives 12. Anchor and
     * cell must share the same block of 45 and the same remainder mod 5. A height of 0 or less
     * covers only the anchor.
     */
    static int anchorAt(int[] rows, int cell, SizeLookup sizes) {
        if (!PcInventoryState.valid(rows) || cell < 0 || cell >= PcInventoryState.STORAGE_CELLS) return -1;
        for (int i = 0; i < rows[2]; i++) {
            int row = i * PcInventoryState.ITEM_WORDS;
            if (rows[row + 3] != 1 || rows[row + 6] <= 0) continue;
            int anchor = rows[row + 4];
            if (anchor < 0 || anchor >= PcInventoryState.STORAGE_CELLS || anchor / 45 != cell / 45
                    || anchor % 5 != cell % 5 || cell < anchor) continue;
            int height = sizes.height(rows[row + 5]);
            if ((height > 0 && (cell - anchor) / 5 < height) || cell == anchor)
                return anchor;
        }
        return -1;
    }

    static boolean canPlace(int[] rows, int ignoredAnchor, int topLeft, int vnum,
                            SizeLookup sizes) {
        return canPlace(rows, ignoredAnchor, topLeft, vnum, sizes, false);
    }

    /** Like canPlace, but ignores overlap with anchors holding the same vnum. */
    static boolean canPreviewPlace(int[] rows, int ignoredAnchor, int topLeft,
                                   int vnum, SizeLookup sizes) {
        return canPlace(rows, ignoredAnchor, topLeft, vnum, sizes, true);
    }

    private static boolean canPlace(int[] rows, int ignoredAnchor, int topLeft,
                                    int vnum, SizeLookup sizes,
                                    boolean allowSameItemProjection) {
        int height = sizes.height(vnum);
        // (topLeft % 45) / 5 is the row inside a block, which has 9 rows of 5. Example: topLeft 40
        // is row 8, so a height-2 item reaches 10 > 9 and is refused.
        if (!PcInventoryState.valid(rows) || height < 1 || topLeft < 0 || topLeft >= PcInventoryState.STORAGE_CELLS
                || (topLeft % 45) / 5 + height > 9) return false;
        for (int y = 0; y < height; y++) {
            int cell = topLeft + y * 5;
            int anchor = anchorAt(rows, cell, sizes);
            // ignoredAnchor lets an item being moved overlap its own current footprint.
            if (anchor >= 0 && anchor != ignoredAnchor
                    && (!allowSameItemProjection
                    || vnumAtAnchor(rows, anchor) != vnum)) return false;
        }
        return true;
    }

    /**
     * Returns the vnum of the first live row at that anchor, or 0 if none.
     */
    private static int vnumAtAnchor(int[] rows, int anchor) {
        for (int i = 0; i < rows[2]; i++) {
            int row = i * PcInventoryState.ITEM_WORDS;
            if (rows[row + 3] == 1 && rows[row + 4] == anchor && rows[row + 6] > 0)
                return rows[row + 5];
        }
        return 0;
    }
}
