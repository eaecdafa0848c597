/*
 * Builds display rows for the first three of six socket values, but only when at least one of them
 * is a plain stone vnum that StoneLookup recognizes. A packed value of 1,000,000 or more is split
 * into a stone vnum, an affect type and an affect value. Values 1 and 2 give an all-zero row. A
 * recognized stone vnum gives a stone-only row. Anything else, such as 0, gets no row.
 */
package com.fenlemex.client.mobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class PcGloveSocketRows {
    private PcGloveSocketRows() {
    }

    static List<Row> fromSockets(int[] sockets, StoneLookup stones) {
        if (sockets == null || sockets.length != 6 || stones == null) {
            return Collections.emptyList();
        }
        // Packed sockets do not set hasStone, so an item with only packed or 1/2 sockets yields an
        // empty list.
        boolean hasStone = false;
        for (int index = 0; index < 3; ++index) {
            int socket = sockets[index];
            hasStone |= socket > 2
                    && socket < 1_000_000
                    && stones.isStone(socket);
        }
        if (!hasStone) return Collections.emptyList();
        List<Row> rows = new ArrayList<>(3);
        for (int index = 0; index < 3; ++index) {
            int socket = sockets[index];
            // For example, 1234567 has thousands digit 4 and hundreds digit 5, which gives stone
            // 28046 + 400 + 5 − 1 = 28450. The same value gives affect type 1234567 / 10000 % 1000
            // = 123 and affect value 67.
            if (socket >= 1_000_000) {
                // Packed socket: stone grade/kind digits, affect type and affect value.
                int stone = 28046
                        + 100 * (socket / 1_000 % 10)
                        + socket / 100 % 10
                        - 1;
                rows.add(new Row(index, stone, socket / 10_000 % 1_000, socket % 100));
            } else if (socket == 1 || socket == 2) {
                // A stone vnum of 0 marks a socket without a stone.
                rows.add(new Row(index, 0, 0, 0));
            } else if (socket > 2 && stones.isStone(socket)) {
                rows.add(new Row(index, socket, 0, 0));
            }
        }
        return rows;
    }

    interface StoneLookup {
        boolean isStone(int vnum);
    }

    /**
     * socketIndex is 0–2; the fields a socket does not provide are 0.
     */
    static final class Row {
        final int socketIndex;
        final int stoneVnum;
        final int affectType;
        final int affectValue;

        Row(int socketIndex, int stoneVnum, int affectType, int affectValue) {
            this.socketIndex = socketIndex;
            this.stoneVnum = stoneVnum;
            this.affectType = affectType;
            this.affectValue = affectValue;
        }
    }
}
