/*
 * Turns a view size in pixels into scale factors and origins for fixed-size artwork. fit is the
 * base bound: the largest scale that keeps the art inside the view less a margin, capped by a
 * maximum. comfortable, the login card and the dialog helpers build on it. shortcutScale blends a
 * 1280×800 reference scale with a slot-based size for small screens. Intro and Login work out
 * their geometry once, in the constructor, and keep the results in final fields.
 */
package com.fenlemex.client.mobile;

/** Shared measured bounds for original-size PC UI. */
final class PcResponsiveLayout {
    static float fit(int width, int height, float artWidth, float artHeight,
                     float maxScale, float margin) {
        // The floors of 1 avoid division by zero and negative room. For a 1000×600 view, 375×396
        // art, max 2 and margin 8: min(2, 984/375 = 2.62, 584/396 = 1.47) = 1.47.
        float fit = Math.min(maxScale, Math.min(
                Math.max(1f, width - margin * 2f) / Math.max(1f, artWidth),
                Math.max(1f, height - margin * 2f) / Math.max(1f, artHeight)));
        return Math.max(0.01f, fit);
    }

    /**
     * Chooses a comfortable mobile scale without breaking the original art bounds.
     */
    static float comfortable(int width, int height, float artWidth,
                             float artHeight, float maxScale, float margin) {
        float fit = fit(width, height, artWidth, artHeight, maxScale, margin);
        // The target is up to 16% above fit, but no more than 92% of the width and 90% of the
        // height. The second fit call raises the cap to that target, so the margin bound still
        // limits the result.
        float desired = Math.min(fit * 1.16f, Math.min(width * 0.92f / Math.max(1f, artWidth),
                height * 0.9f / Math.max(1f, artHeight)));
        return fit(width, height, artWidth, artHeight,
                Math.max(fit, desired), margin);
    }

    /** Scale relative to a classic 1280x800 view. */
    static float shortcutScale(int width, int height) {
        // For 2560×1600 the ratio is 2, which gives 2.4; the 3.2 cap is applied before the 1.2
        // factor, so the top value is 3.84.
        float classic = Math.min(width / 1280f, height / 800f);
        return Math.max(0.01f, Math.min(3.2f, classic) * 1.2f);
    }

    /** Returns a proportional slot scale which also fits its native art in the view. */
    static float shortcutScale(int width, int height, float nominalSlotSize) {
        float nominal = Math.max(0.1f, nominalSlotSize);
        float measuredSlotSize = Math.min(width, height) / nominal;
        float fitOriginal = shortcutScale(width, height);
        float comfortable = nominal * Math.max(1.1f,
                Math.min(1.3f, measuredSlotSize / 360f));
        // The blend weight is 1 at a measured slot size of 480 or below, 0 at 600 or above, and
        // linear between; at 540 it is 0.5.
        float phoneDelta = Math.max(0f,
                Math.min(1f, (600f - measuredSlotSize) / 120f));
        float blended = fitOriginal + (Math.max(fitOriginal, comfortable)
                - fitOriginal) * phoneDelta;
        // The final value also fits a 430×320 block and keeps a 10% reserve.
        float viewFit = Math.min(width / 430f, height / 320f);
        return Math.max(0.01f, Math.min(blended, viewFit) * 0.9f);
    }

    static int centeredSafeInset(int viewSize, int start, int end) {
        // The larger inset is clamped to under half the view; for a view size of 101 it can be at
        // most 50.
        int max = Math.max(0, (viewSize - 1) / 2);
        int requested = Math.max(0, Math.max(start, end));
        return Math.min(max, requested);
    }

    static int contentTop(int width, int height, int safeTop) {
        float labelScale = MobileHudLayout.scale(width, height);
        return Math.max(safeTop, safeTop + Math.round(80f * labelScale));
    }

    /** Scales a centered 960×600 legacy frame to the view. */
    static final class Intro {
        final int width;
        final int height;
        final float scale;

        Intro(int width, int height) {
            // For 1920×1080: designScale is 1.8, the logical frame is 1067×600, and the scale is
            // min(1920/1067, 1.8) ≈ 1.799.
            float designScale = Math.max(0.01f, Math.min(width / 960f, height / 600f));
            this.width = Math.max(960, Math.round(width / designScale));
            this.height = Math.max(600, Math.round(height / designScale));
            scale = Math.min(width / (float) this.width, height / (float) this.height);
        }
    }

    /** Logical geometry for the login card. */
    static final class Login {
        final boolean wide;
        final float scale;
        final float left;
        final float top;

        Login(int width, int height, float margin, int safeTop) {
            float overlayScale = MobileHudLayout.scale(width, height);
            int spaceTop = contentTop(width, height, safeTop);
            int availableHeight = Math.max(1, height - spaceTop - Math.round(8f * overlayScale));
            wide = false;
            // The 375×396 card is fitted below contentTop, centred horizontally and placed so its
            // bottom stays 8 scaled units above the view edge.
            scale = fit(width, availableHeight, 375f, 396f, overlayScale, 8f * overlayScale);
            left = (width - 375f * scale) / 2f;
            top = height - Math.round(8f * overlayScale) - 396f * scale;
        }

        float x(int designX, int cardWidth) { return left + (designX + (375 - cardWidth) / 2f) * scale; }
        /**
         * designY 495 maps to top, and smaller design values move down the screen.
         */
        float y(int designY) { return top + (495 - designY) * scale; }
    }

    private PcResponsiveLayout() {}
}
