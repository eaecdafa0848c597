/*
 * Holds a private copy of a 58-word item detail record and names the offsets of its socket,
 * attribute, random-attribute and refine groups. parse is the only way to create one. withSockets
 * builds a new record instead of changing this one.
 */
package com.fenlemex.client.mobile;

import java.util.Arrays;

/**
 * PC item-detail record with named views of its 58-word form.
 */
final class PcItemDetail {
    static final int WORDS = 58;
    static final int SOCKET_START = 11;
    static final int ATTR_START = 17;
    static final int RANDOM_ATTR_START = 38;
    static final int REFINE_START = 50;
    final int[] words;
    /**
     * A mutable flag kept outside words, so it is not carried over by withSockets.
     */
    boolean shopPreview;

    private PcItemDetail(int[] words) { this.words = words; }

    /** Accepts only a well-formed record for the selected item slot. */
    static PcItemDetail parse(int[] record, int window, int slot, int vnum) {
        // Words 1 to 3 must equal the requested window, slot and vnum, and word 4 must be
        // positive; anything else yields null.
        if (record == null || record.length != WORDS || record[1] != window
                || record[2] != slot || record[3] != vnum || record[4] <= 0) return null;
        return new PcItemDetail(Arrays.copyOf(record, WORDS));
    }

    /**
     * Returns a copy of words 11 to 16, so writes to it do not reach the record.
     */
    int[] sockets() { return Arrays.copyOfRange(words, SOCKET_START, SOCKET_START + 6); }

    /** Returns a copy with only the six socket words replaced. */
    PcItemDetail withSockets(int[] sockets) {
        if (sockets == null || sockets.length != 6) return null;
        int[] next = Arrays.copyOf(words, WORDS);
        System.arraycopy(sockets, 0, next, SOCKET_START, 6);
        return new PcItemDetail(next);
    }
}
