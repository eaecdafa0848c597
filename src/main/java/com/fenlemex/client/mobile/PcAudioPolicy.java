/*
 * Turns volume settings and the client state into audio choices: gains for effects and music, and
 * which music file to play. All percents are clamped to 0..1, with NaN and infinity becoming 0.
 */
package com.fenlemex.client.mobile;

import java.util.Locale;

final class PcAudioPolicy {
    /** Linear below 0.1, otherwise ten raised to (value - 1). */
    static float effectGain(float percent) {
        float clamped = clamp(percent);
        // At 0.5 this gives 10^-0.5 ≈ 0.316, and at 1 it gives exactly 1.
        return clamped < .1f ? clamped : (float) Math.pow(10d, clamped - 1f);
    }

    static float musicGain(float musicPercent, float activeMapPercent, boolean hasActiveMap,
                           boolean muteAll) {
        if (muteAll) return 0f;
        // The map percent only scales the music when an active map exists; otherwise it counts as
        // full volume.
        return clamp(musicPercent) * clamp(hasActiveMap ? activeMapPercent : 1f);
    }

    private PcAudioPolicy() {}

    static float clamp(float value) {
        return Float.isFinite(value) ? Math.max(0f, Math.min(1f, value)) : 0f;
    }

    static String music(int state, String interactionMap, String mapName) {
        // State 9 plays the interaction map's track, falling back to the map name and then the
        // default track. States 6–8 return an empty name, and every other state except 5 uses the
        // login track.
        if (state == 9) {
            if (safeMusic(interactionMap)) return interactionMap.toLowerCase(Locale.ROOT);
            if (safeMusic(mapName)) return mapName.toLowerCase(Locale.ROOT);
            return "m2bg.mp3";
        }
        if (state == 5) return "characterselect.mp3";
        if (state >= 6 && state < 9) return "";
        return "login_window.mp3";
    }

    static boolean safeMusic(String name) {
        // Accepts only names made of letters, digits, underscore, space or hyphen that end in
        // ".mp3".
        return name != null && name.matches("[A-Za-z0-9_ -]+\\.mp3");
    }
}
