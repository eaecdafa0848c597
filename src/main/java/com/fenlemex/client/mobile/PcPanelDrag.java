/*
 * A touch listener on each bound panel records the last raw pointer position and, while a drag is
 * active, moves the panel by the pointer's change, clamped inside its parent. baseX and baseY
 * collect only the movement actually applied. place() adds them to a caller's default position, so
 * a panel placed through it keeps the offset it was dragged by.
 */
package com.fenlemex.client.mobile;

import android.view.MotionEvent;
import android.view.View;

/** Shared drag for the loaded PC panels. It starts only on a bounded title-bar
 * band so controls below it keep receiving taps; the band stops 30 px short of
 * the right edge. The accumulated drag offset is added to the position passed
 * to {@link #place}. */
final class PcPanelDrag {
    /**
     * Last raw pointer coordinates; raw screen values stay stable while the panel itself moves
     * under the finger.
     */
    private float x;
    private float y;
    private float baseX;
    private float baseY;
    private boolean dragging;

    void bind(final View panel) {
        panel.setOnTouchListener((view, event) -> {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    dragging = event.getY() >= 5f
                            && event.getY() < 30f
                            && event.getX() >= 6f
                            && event.getX() < view.getWidth() - 30;
                    if (!dragging) return false;
                    x = event.getRawX();
                    y = event.getRawY();
                    // Stops ancestors such as scrolling containers from taking over the gesture
                    // once a drag starts.
                    view.getParent().requestDisallowInterceptTouchEvent(true);
                    return true;
                case MotionEvent.ACTION_MOVE: {
                    if (!dragging) return false;
                    final View parent = (View) view.getParent();
                    // If the scaled panel is larger than the parent, the upper bound goes negative
                    // and max() pins the panel at 0.
                    final float newX = Math.max(0f, Math.min(
                            parent.getWidth() - view.getWidth() * view.getScaleX(),
                            view.getX() + event.getRawX() - x));
                    final float newY = Math.max(0f, Math.min(
                            parent.getHeight() - view.getHeight() * view.getScaleY(),
                            view.getY() + event.getRawY() - y));
                    // Offsets grow by the clamped step, not the finger's: a panel at x 100 with a
                    // 120 px limit that the finger pushes 50 px gains only 20.
                    baseX += newX - view.getX();
                    baseY += newY - view.getY();
                    view.setX(newX);
                    view.setY(newY);
                    x = event.getRawX();
                    y = event.getRawY();
                    return true;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    // The release counts as handled only if it ends a drag.
                    final boolean handled = dragging;
                    dragging = false;
                    return handled;
                // While dragging, other actions such as extra pointers are consumed.
                default:
                    return dragging;
            }
        });
    }

    void place(final View panel, final float defaultX, final float defaultY) {
        final View parent = (View) panel.getParent();
        // This uses the same clamp as dragging: a default x of 40 with a stored offset of 20
        // places the panel at 60 if that fits.
        panel.setX(Math.max(0f, Math.min(
                parent.getWidth() - panel.getWidth() * panel.getScaleX(),
                defaultX + baseX)));
        panel.setY(Math.max(0f, Math.min(
                parent.getHeight() - panel.getHeight() * panel.getScaleY(),
                defaultY + baseY)));
    }
}
