/*
 * Holds the current per-category size steps and bold flags for ten text categories as shared
 * static state, clamped by MAXIMUM. Each change replaces whole arrays and bumps revision, so
 * readers can tell when to re-apply.
 */
package com.fenlemex.client.mobile;

import java.util.Arrays;

final class PcTextSizePolicy {
    /**
     * Upper bound of the step for each category index; the lower bound is always -1.
     */
    static final int[] MAXIMUM = {1, 2, 3, 3, 2, 3, 2, 3, 3, 2};
    private static volatile int[] values = new int[10];
    private static volatile boolean[] bold = new boolean[10];
    /**
     * Rises only when apply actually changes a value or a bold flag.
     */
    private static volatile int revision = 1;

    static int clamp(int category, int value) {
        if (category < 0 || category >= MAXIMUM.length) return 0;
        // An out-of-range category gives 0. For category 0, a value of 5 becomes 1 and a value of
        // -4 becomes -1.
        return Math.max(-1, Math.min(MAXIMUM[category], value));
    }

    static int step(int category) {
        return category < 0 || category >= values.length ? 0 : values[category];
    }

    static boolean bold(int category) {
        return category >= 0 && category < bold.length && bold[category];
    }

    static float size(int category, float basePoints) {
        // Never smaller than 6, so base 6 with step -1 still gives 6.
        return Math.max(6f, basePoints + step(category));
    }

    static int revision() { return revision; }
    static int[] values() { return values.clone(); }
    static boolean[] boldValues() { return bold.clone(); }

    static void apply(int[] requested) {
        // Keeps the current bold flags and changes only the steps.
        apply(requested, bold);
    }

    static void apply(int[] requested, boolean[] requestedBold) {
        // Arrays of the wrong length are ignored without any change. The inputs are cloned, so
        // later edits by the caller cannot reach the stored arrays.
        if (requested == null || requested.length != values.length
                || requestedBold == null || requestedBold.length != bold.length) return;
        int[] next = requested.clone();
        boolean[] nextBold = requestedBold.clone();
        for (int i = 0; i < next.length; ++i) next[i] = clamp(i, next[i]);
        if (Arrays.equals(next, values) && Arrays.equals(nextBold, bold)) return;
        values = next;
        bold = nextBold;
        ++revision;
    }

    /** Maps a chat source to its text-size category. */
    static int chat(int source) {
        // Any source not listed falls into category 9.
        if (source == 6 || source == 17) return 3;
        if (source == 0 || source == 3 || source == 4) return 2;
        return 9;
    }
}
