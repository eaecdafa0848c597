/*
 * Works out the order in which five character slots are shown: occupied slots first by descending
 * level, equal levels putting the higher slot index first, then empty slots in index order.
 * Example: occupied {T,F,T,T,F} with levels {10,0,30,10,0} gives [2,3,0,1,4].
 */
package com.fenlemex.client.mobile;

import java.util.Arrays;

final class PcCharacterRoster {
    private PcCharacterRoster() {}

    static int[] displayOrder(boolean[] occupied, long[] levels) {
        if (occupied.length != 5 || levels.length != 5) {
            throw new IllegalArgumentException("PC roster requires five slots");
        }
        Integer[] order = {0, 1, 2, 3, 4};
        Arrays.sort(order, (left, right) -> {
            if (occupied[left] != occupied[right]) return occupied[left] ? -1 : 1;
            if (!occupied[left]) return Integer.compare(left, right);
            int compare = Long.compare(levels[right], levels[left]);
            return compare != 0 ? compare : Integer.compare(right, left);
        });
        int[] result = new int[5];
        for (int i = 0; i < result.length; i++) result[i] = order[i];
        return result;
    }
}
