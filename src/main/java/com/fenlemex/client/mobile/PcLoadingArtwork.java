/*
 * Picks which of four loading scenes to show, so that every scene appears once before any repeats,
 * and supplies the sizing math for the loading screen.
 */
package com.fenlemex.client.mobile;

/** Loading scene selection and layout geometry. */
final class PcLoadingArtwork {
    private int remaining;
    private int last = -1;

    /**
     * remaining is a bitmask of scenes not yet shown, refilled to all four when empty, and the
     * last scene is excluded while another is available; with remaining 1010, last 0 and random 5,
     * the choice is index 1 of scenes 1 and 3, so 3.
     */
    int next(int random) {
        if (remaining == 0) remaining = 0x0F;
        int choice = remaining;
        if (last >= 0 && Integer.bitCount(choice) > 1) choice &= ~(1 << last);
        int wanted = Math.floorMod(random, Integer.bitCount(choice));
        for (int id = 0; id < 4; id++) {
            int mask = 1 << id;
            if ((choice & mask) == 0) continue;
            if (wanted-- == 0) {
                remaining &= ~mask;
                last = id;
                return id;
            }
        }
        throw new IllegalStateException("No loading scene");
    }

    static float width(float screen, float height) {
        return Math.min(screen * 0.22f, height * 0.37f);
    }

    /**
     * Returns the smallest listed size at least as large as rendered, or 2172 above that.
     */
    static int logoSize(float rendered) {
        int[] sizes = {96, 144, 192, 240, 288, 336, 384, 480, 576, 768, 960,
                1152, 1536, 1920, 2172};
        for (int size : sizes) if (size >= rendered) return size;
        return 2172;
    }

    static float padding(float panelWidth, float screenHeight) {
        return Math.min(panelWidth, screenHeight) * 0.025f;
    }

    static float backgroundScale(float screenWidth, float screenHeight,
            float bitmapWidth, float bitmapHeight) {
        // The larger ratio makes the bitmap cover the whole screen, cropping the other axis.
        return Math.max(screenWidth / bitmapWidth, screenHeight / bitmapHeight);
    }

    static boolean right(int scene) { return scene == 1 || scene == 2; }
}
