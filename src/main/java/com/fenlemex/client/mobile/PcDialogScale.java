/*
 * Keeps a dialog's first child scaled to fit its root. bind captures that child once and calls fit
 * on every layout change of the root. fit sets one uniform X and Y scale, taken from
 * PcResponsiveLayout.comfortable with the root size, card size, HUD scale and 12f.
 */
package com.fenlemex.client.mobile;

import android.view.View;
import android.view.ViewGroup;

final class PcDialogScale {
    static void bind(ViewGroup root) {
        // A root with no children gets no listener, and a child added later is never tracked.
        if (root.getChildCount() == 0) {
            return;
        }
        View card = root.getChildAt(0);
        root.addOnLayoutChangeListener((v, left, top, right, bottom,
                                       oldLeft, oldTop, oldRight, oldBottom) -> fit(root, card));
    }

    static void fit(View root, View card) {
        int width = root.getWidth();
        int height = root.getHeight();
        // Before the first measure pass the sizes are zero, so scaling waits until both views have
        // real sizes.
        if (width <= 0 || height <= 0
                || card.getWidth() <= 0 || card.getHeight() <= 0) {
            return;
        }
        float scale = PcResponsiveLayout.comfortable(width, height,
                card.getWidth(), card.getHeight(),
                MobileHudLayout.scale(width, height), 12f);
        card.setScaleX(scale);
        card.setScaleY(scale);
    }
}
