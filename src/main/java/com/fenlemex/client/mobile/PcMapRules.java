/*
 * Stateless helpers for drawing the minimap and atlas: marker blinking, position scaling, heading
 * conversion and marker colors.
 */
package com.fenlemex.client.mobile;

final class PcMapRules {
    private PcMapRules() {}

    /** Blinks the player marker on the atlas every 500 ms. */
    static boolean atlasPlayerVisible(long clockMilliseconds) {
        // Odd half-second slots are visible, so the marker shows at 750 ms and is hidden at 1200
        // ms.
        return (clockMilliseconds / 500L) % 2L != 0L;
    }

    /** Scales a minimap position from the source size to the output size. */
    static float coordinate(float source, float sourceSize, float outputSize) {
        return source / sourceSize * outputSize;
    }

    /**
     * The second modulo keeps results in 0..360 for inputs above 540. For example, 0 maps to 180,
     * and 600 gives -60 and then 300.
     */
    static float playerAngle(float sourceDegrees) { return ((540f - sourceDegrees) % 360f + 360f) % 360f; }

    static int markerColor(int kind) {
        switch (kind) {
            case 0: return 0xFFEB1609;
            case 1: return 0xFF7AE75D;
            case 3: return 0xFF88DAF1;
            case 6: return 0xFFFFD74C;
            case 7: return 0xFF80C0FF;
            case 8: return 0xFFFFFFFF;
            // Unknown kinds are fully transparent, so they draw nothing.
            default: return 0x00000000;
        }
    }
}
