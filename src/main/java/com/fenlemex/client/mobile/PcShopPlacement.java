/*
 * Decides whether a vertical block of h cells can be placed on a 15-column, 10-row grid of 150
 * cells. It checks that every cell is on the grid, is unlocked, and is free of the cells covered
 * by other items, each of which spans count(vnum) cells downward from its own cell.
 */
package com.fenlemex.client.mobile;

import java.util.List;
import java.util.function.IntUnaryOperator;

final class PcShopPlacement {
    static boolean available(int cell, int h, int unlocked,
                             List<PcIkarusBusinessState.Item> items, int ignoreId, IntUnaryOperator count) {
        if (cell < 0 || cell >= 150 || h < 1 || h > 10
                || unlocked < 0 || unlocked > 150) return false;
        // For example, cell 140 is on row 9, so with h = 2 the second row gives 9 + 1 = 10 and the
        // check fails.
        for (int row = 0; row < h; row++) {
            int i = row * 15 + cell;
            if ((cell / 15) + row >= 10 || PcIkarusBusinessState.unlockIndex(i) >= unlocked) return false;
            for (PcIkarusBusinessState.Item item : items) {
                // Skipping ignoreId lets an item being moved not collide with its own current
                // cells.
                if (item.id == ignoreId) continue;
                for (int j = 0; j < count.applyAsInt(item.vnum); j++) {
                    if (item.cell + j * 15 == i) return false;
                }
            }
        }
        return true;
    }
}
