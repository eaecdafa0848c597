/*
 * Holds fixed HUD button and restart-panel sizes plus two layout helpers, one for the restart
 * panel's scale and one for clamping caption centres.
 */
package com.fenlemex.client.mobile;

/** Layout geometry for HUD widgets. */
final class PcHudGeometry {
    static final int BUTTON_WIDTH = 180;
    static final int BUTTON_HEIGHT = 25;
    static final int RESTART_WIDTH = 200;
    static final int RESTART_HEIGHT = 88;

    /**
     * Takes the smaller of the general HUD scale and the factor that fits a 260×148 area. A
     * 520×296 screen limits the factor to 2.
     */
    static float restartScale(int width, int height, float readability) {
        return Math.min(MobileHudLayout.scale(width, height), Math.min(width / 260f, height / 148f));
    }

    /** Clamps a label's center so the label stays inside the bounds, keeping the inset. */
    static float captionCenter(float sourceCenter, float halfWidth, float boundsWidth, float inset) {
        // With bounds 300, half-width 50 and inset 2, a source at 280 clamps to 248. When the
        // bounds are narrower than 2 × (half-width + inset), max wins and the label sits at
        // half-width + inset.
        return Math.max(halfWidth + inset, Math.min(boundsWidth - halfWidth - inset, sourceCenter));
    }
    private PcHudGeometry() {}
}
