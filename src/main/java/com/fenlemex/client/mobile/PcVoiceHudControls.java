/*
 * Tracks push-to-talk holds from several input sources as a bit mask, decides when the talk
 * control is shown and usable, and lets one touch pointer at a time own an on-screen hold.
 */
package com.fenlemex.client.mobile;

/** Android source-state arbitration for the PTT HUD, community PTT, and critical clear path. */
final class PcVoiceHudControls {
    static final int HUD = 1;
    static final int COMMUNITY = 2;
    static final int KEYBOARD = 4;

    private int sources;

    static PcVoiceHudControls create() { return new PcVoiceHudControls(); }
    private PcVoiceHudControls() { }

    boolean held() { return sources != 0; }

    /**
     * Sources are single bits, so 3 or 0 is rejected. Returns whether the combined held state
     * flipped: with HUD already held, KEYBOARD down returns false.
     */
    boolean set(int source, boolean down) {
        if (source != HUD && source != COMMUNITY && source != KEYBOARD)
            throw new IllegalArgumentException("PTT source");
        boolean previous = held();
        sources = down ? (sources | source) : (sources & ~source);
        return previous != held();
    }

    /**
     * Returns whether anything was held before clearing, so callers can send a release only when
     * needed.
     */
    boolean reset() {
        boolean changed = held();
        sources = 0;
        return changed;
    }

    static boolean shown(boolean feature, boolean pushToTalk) { return feature && pushToTalk; }

    /**
     * Usable only while shown, connected and not muted either way.
     */
    static boolean enabled(boolean feature, boolean pushToTalk, boolean connected,
                           boolean manuallyMuted, boolean forcedMuted) {
        return shown(feature, pushToTalk) && connected && !manuallyMuted && !forcedMuted;
    }

    static String label(String language, String fallback) {
        switch (language) {
            case "en": return "Talk";
            case "ae": return "\u062a\u062d\u062f\u062b";
            case "cz": return "Mluv";
            case "de": return "Sprechen";
            case "es": return "Hablar";
            case "fr": return "Parler";
            case "gr": return "\u039c\u03af\u03bb\u03b1";
            case "hu": return "Besz\u00e9lj";
            case "it": return "Parla";
            case "pl": return "M\u00f3w";
            case "pt": return "Falar";
            case "ro": return "Vorbe\u0219te";
            case "tr": return "Konu\u015f";
            default: return fallback;
        }
    }

    /** One touch pointer owns one hold until its up/cancel callback. */
    static final class Hold {
        private int pointer = -1;
        private boolean held;

        boolean owns() { return pointer >= 0; }
        int pointer() { return pointer; }
        boolean held() { return held; }
        /**
         * A second pointer is refused while one owns the hold, and so is any press while disabled.
         */
        boolean down(int id, boolean enabled) {
            if (owns() || !enabled) return false;
            pointer = id;
            held = true;
            return true;
        }
        /**
         * Leaving the control drops held but keeps ownership, so only that pointer's up or a reset
         * frees it.
         */
        void move(boolean inside) { if (!inside) held = false; }
        void up(int id) { if (pointer == id) reset(); }
        void reset() { pointer = -1; held = false; }
    }
}
