/*
 * Fits an intro view into the root FrameLayout. It takes the display-cutout insets off the root
 * size, unless the view is a character-select view asking for a full-bleed viewport. It then gets
 * a base size and a scale from PcResponsiveLayout.Intro and pins the view to the safe area's
 * top-left corner. The view keeps its unscaled layout size, is scaled from its top-left pivot, and
 * is measured and laid out at once instead of on the next layout pass.
 */
package com.fenlemex.client.mobile;

import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

/** Scales and places an intro view inside the display cutout safe area. */
final class PcIntroViewport {
    static void place(View view, FrameLayout root) {
        int availableWidth = root.getWidth();
        int availableHeight = root.getHeight();
        // Before the root has been laid out its size is 0, so placement waits for a later call.
        if (availableWidth <= 0 || availableHeight <= 0) return;
        WindowInsetsCompat rootInsets = ViewCompat.getRootWindowInsets(root);
        // Cutout insets apply to every view except a PcCharacterSelectView whose fullBleedViewport
        // is true; without root insets no inset is used.
        Insets safe = !(view instanceof PcCharacterSelectView characterSelect)
                || !characterSelect.fullBleedViewport() ? rootInsets == null
                ? Insets.NONE
                : rootInsets.getInsets(WindowInsetsCompat.Type.displayCutout())
                : Insets.NONE;
        PcResponsiveLayout.Intro layout = new PcResponsiveLayout.Intro(
                Math.max(1, availableWidth - safe.left - safe.right),
                Math.max(1, availableHeight - safe.top - safe.bottom));
        FrameLayout.LayoutParams params =
                (FrameLayout.LayoutParams) view.getLayoutParams();
        // Layout params are written back only when something changed, so a call with nothing to
        // move does not request a new layout.
        if (params.width != layout.width
                || params.height != layout.height
                || params.leftMargin != safe.left
                || params.topMargin != safe.top) {
            params.width = layout.width;
            params.height = layout.height;
            params.leftMargin = safe.left;
            params.topMargin = safe.top;
            params.gravity = Gravity.TOP | Gravity.LEFT;
            view.setLayoutParams(params);
        }
        if (view instanceof PcCharacterSelectView characterSelect) {
            // Even a full-bleed character select learns the cutout widths, divided by layout.scale
            // to get unscaled units. Example: a 90 px left cutout at scale 1.5 becomes 60.
            Insets displayCutout = rootInsets == null ? Insets.NONE
                    : rootInsets.getInsetsIgnoringVisibility(
                    WindowInsetsCompat.Type.displayCutout());
            characterSelect.contentInsets(
                    Math.round(displayCutout.left / layout.scale),
                    Math.round(displayCutout.right / layout.scale));
        }
        view.setPivotX(0f);
        view.setPivotY(0f);
        view.setScaleX(layout.scale);
        view.setScaleY(layout.scale);
        // Measuring and laying out directly applies the new size and position in this call.
        view.measure(View.MeasureSpec.makeMeasureSpec(layout.width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(layout.height, View.MeasureSpec.EXACTLY));
        view.layout(params.leftMargin, params.topMargin,
                params.leftMargin + layout.width, params.topMargin + layout.height);
    }

    private PcIntroViewport() {}
}
