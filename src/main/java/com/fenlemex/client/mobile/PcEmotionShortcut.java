/*
 * Converts the 24 emoticon slots to wire values and back, and adds OVERHEAD_BASE to a wire value
 * to form an overhead value; valid() accepts actions in fixed ranges or any overhead value.
 */
package com.fenlemex.client.mobile;

final class PcEmotionShortcut {
    static final int OVERHEAD_BASE = 1000;

    static int wire(int slot) {
        if (slot < 0 || slot >= 24) return -1;
        if (slot < 12) return slot;
        // Slots 0-11 keep their number, 12-21 add 94 (12 gives 106) and 22-23 add 95 (22 gives
        // 117), so 116 is never produced.
        return slot + (slot < 22 ? 94 : 95);
    }

    static int index(int wire) {
        // Linear search over all slots; returns -1 when no slot produces the value.
        for (int slot = 0; slot < 24; slot++) if (wire(slot) == wire) return slot;
        return -1;
    }

    static int overhead(int slot) {
        int wire = wire(slot);
        return wire < 0 ? -1 : wire + OVERHEAD_BASE;
    }

    static int overheadWire(int value) {
        int wire = value - OVERHEAD_BASE;
        return index(wire) >= 0 ? wire : -1;
    }

    static boolean valid(int action) {
        return (action >= 1 && action <= 18) || (action >= 51 && action <= 53)
                || (action >= 101 && action <= 118 && action != 116)
                || overheadWire(action) >= 0;
    }
}
