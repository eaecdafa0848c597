/*
 * Holds feature bit flags for a server and decides from a flags mask which equipment slots are
 * shown.
 */
package com.fenlemex.client.mobile;

final class PcServerFeatures {
    static final int TALISMAN = 1;
    static final int GLOVE = 2;
    static final int BELT = 4;
    static final int AURA = 8;
    static final int ACCE = 16;
    static final int ATTR67 = 32;
    static final int ENERGY = 64;
    static final int GAYA = 128;
    static final int DRAGON_SOUL = 256;
    static final int AMETHYST = 512;
    static final int SUNGMA = 1024;
    static final int VOICE_CHAT = 2048;
    static final int ZODIAC = 4096;
    /**
     * Bits 13 to 15 are not in numeric order here, and 1 << 16 is not assigned, so each value has
     * to be read as written.
     */
    static final int BATTLE_PASS = 1 << 14;
    static final int WOLFMAN = 1 << 13;
    static final int ITEM_WORKSHOP = 1 << 15;
    static final int MOB_DROP_INFO = 1 << 17;
    /**
     * Equals 4 + 16384 + 131072 = 147460.
     */
    static final int DEFAULTS = BELT | BATTLE_PASS | MOB_DROP_INFO;

    /**
     * A feature made of several bits counts as enabled if any of them is set; a feature of 0 is
     * never enabled.
     */
    static boolean enabled(int flags, int feature) { return (flags & feature) != 0; }

    /** Whether an equipment slot is shown for the enabled features. */
    static boolean equipmentVisible(int flags, int slot) {
        // Slots not listed are always visible, whatever the flags.
        switch (slot) {
            case 11: return enabled(flags, BELT);
            case 12: return enabled(flags, TALISMAN);
            case 13: return enabled(flags, GLOVE);
            case 17: return enabled(flags, ACCE);
            case 19: return enabled(flags, AURA);
            default: return true;
        }
    }
}
