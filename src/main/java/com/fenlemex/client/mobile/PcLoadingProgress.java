/*
 * Positions the loading gauge and tip board and converts progress into the gauge's filled share.
 */
package com.fenlemex.client.mobile;

final class PcLoadingProgress {
    static int gaugeX(int logicalWidth) {
        return logicalWidth / 2 - 160;
    }

    static int gaugeY(int logicalHeight) {
        return (int) (logicalHeight * 500 / 600d) + 25;
    }

    static int tipY(int logicalHeight) {
        return (int) (logicalHeight * 500 / 600d) - 100;
    }

    // Maps 0..100 onto 2%..100% of the gauge, so it is never completely empty.
    static float fraction(int backendPercent, boolean extendedGauge) {
        if (backendPercent < 0) {
            return 0.02F;
        }
        // Values clamp to 0..100 first: 50 gives (49 + 2) / 100 = 0.51, and any negative value
        // gives the 2% floor.
        return (Math.max(0, Math.min(100, backendPercent)) * 98 / 100F + 2F) / 100F;
    }
}
