/*
 * Holds one target's gauge state and recomputes it from a percent and a maximum, reporting whether
 * the id, visibility or width changed.
 */
package com.fenlemex.client.mobile;

final class PcPlayerGaugeState {
    long vid;
    boolean visible;
    int pixels;

    /** Updates the gauge for a target: it shows below half and hides above half,
     * fills up to 76 pixels, and returns whether anything changed. */
    boolean update(final long target, final int percent, final int maximum) {
        final long oldVid = vid; final boolean oldVisible = visible; final int oldPixels = pixels;
        if (target != vid) visible = false;
        vid = target;
        // At exactly half, visibility is kept, so a newly chosen target stays hidden. Width is 76
        // * percent / maximum, rounded down: 30 of 100 gives 22.
        if (target == 0 || maximum <= 0) visible = false;
        else if (percent * 2L < maximum) visible = true;
        else if (percent * 2L > maximum) visible = false;
        pixels = maximum <= 0 ? 0 : (int) Math.max(0, Math.min(76, percent * 76L / maximum));
        return oldVid != vid || oldVisible != visible || oldPixels != pixels;
    }
}
