/*
 * Reads the trade snapshot that PcExchangeView.nativeSnapshot returns: a 15-word header followed
 * by two offers of 12 item records, 58 words each (PcItemDetail.WORDS), 1407 words in all. Side 0
 * is the other party and side 1 the local player.
 *
 * Header words:
 *   0 epoch, 1 session, 2 revision (a new value means something on screen changed),
 *   3 open flag (1 open, 0 no exchange), 4 partner level,
 *   5 error revision (changes whenever a new error is recorded), 6 error code,
 *   7 largest yang amount the local player may offer, 8 the same for won,
 *   9 side-0 yang, 10 side-0 won, 11 side-0 accepted flag (1 or 0),
 *   12 side-1 yang, 13 side-1 won, 14 side-1 accepted flag (1 or 0).
 *   The money words are unsigned 32-bit amounts.
 * Records: side s, cell c (0 to 11, row-major in a 4-wide, 3-high grid) starts at word
 *   15 + (s * 12 + c) * 58. Record word 0 is the item's id word, 1 its window, 2 the cell c again,
 *   3 the vnum (0 for an empty cell, the rest of the record then ignored), 4 the count (positive),
 *   and the rest as PcItemDetail names them.
 *
 * parse returns null for a null array, a length other than 1407, an open or accepted flag other
 * than 0 or 1, or an occupied record whose cell word or count is wrong. An item h rows tall covers
 * its cell and the cells 4, 8 below it up to h rows; freeCell and fits answer for the local side.
 */
package com.fenlemex.client.mobile;

import java.util.Arrays;
import java.util.function.IntUnaryOperator;

/**
 * One parsed trade snapshot; words is the whole checked array, kept as received.
 */
final class PcExchangeState {
    private static final int HEADER = 15;
    private static final int CELLS = 12;
    private static final int COLUMNS = 4;
    private static final int ROWS = 3;
    private static final int LENGTH = HEADER + 2 * CELLS * PcItemDetail.WORDS;
    final int[] words;

    private PcExchangeState(int[] words) { this.words = words; }

    /** Copies the snapshot after checking its length, flags and occupied records. */
    static PcExchangeState parse(int[] snapshot) {
        if (snapshot == null || snapshot.length != LENGTH) return null;
        // Words 3, 11 and 14 are flags; any other value means the snapshot is not one of ours.
        for (int flag : new int[]{3, 11, 14})
            if (snapshot[flag] != 0 && snapshot[flag] != 1) return null;
        for (int record = 0; record < 2 * CELLS; record++) {
            int start = HEADER + record * PcItemDetail.WORDS;
            // Example: the record at side 1, cell 5 must carry 5 in its word 2.
            if (snapshot[start + 3] != 0
                    && (snapshot[start + 2] != record % CELLS || snapshot[start + 4] <= 0))
                return null;
        }
        return new PcExchangeState(Arrays.copyOf(snapshot, LENGTH));
    }

    boolean open() { return words[3] == 1; }

    /** Side 0 reads word 11 and side 1 word 14; any other side is false. */
    boolean accepted(int side) {
        return (side == 0 || side == 1) && words[11 + side * 3] == 1;
    }

    /** Returns the vnum in that cell, or 0 for an empty cell or an index off the grid. */
    int vnum(int side, int cell) {
        if (side < 0 || side > 1 || cell < 0 || cell >= CELLS) return 0;
        return words[HEADER + (side * CELLS + cell) * PcItemDetail.WORDS + 3];
    }

    /** Builds a fresh detail for the item anchored in that cell, or null when there is none. */
    PcItemDetail item(int side, int cell) {
        int vnum = vnum(side, cell);
        if (vnum == 0) return null;
        int start = HEADER + (side * CELLS + cell) * PcItemDetail.WORDS;
        int[] record = Arrays.copyOfRange(words, start, start + PcItemDetail.WORDS);
        return PcItemDetail.parse(record, record[1], cell, vnum);
    }

    /**
     * Returns the first local cell, in row-major order, where fits allows an item of that height,
     * or -1 when none does.
     */
    int freeCell(int height, IntUnaryOperator heightOf) {
        for (int cell = 0; cell < CELLS; cell++)
            if (fits(cell, height, heightOf)) return cell;
        return -1;
    }

    /**
     * True when an item of that height placed at cell stays inside the local grid and none of the
     * cells it covers is covered by a local item. A height below 1 counts as 1, for the new item and
     * for the heights heightOf gives. Example: cell 9 is on row 2, so height 2 would need row 3 and
     * is refused.
     */
    boolean fits(int cell, int height, IntUnaryOperator heightOf) {
        int rows = Math.max(1, height);
        if (cell < 0 || cell >= CELLS || cell / COLUMNS + rows > ROWS) return false;
        for (int row = 0; row < rows; row++) {
            int covered = cell + row * COLUMNS;
            for (int anchor = covered % COLUMNS; anchor <= covered; anchor += COLUMNS) {
                int vnum = vnum(1, anchor);
                if (vnum != 0
                        && (covered - anchor) / COLUMNS < Math.max(1, heightOf.applyAsInt(vnum)))
                    return false;
            }
        }
        return true;
    }
}
