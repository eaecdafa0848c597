/*
 * Draws a horizontal track with a round thumb for choosing a distance in 300..10000 and lets the
 * user drag the thumb to change it. Touch events update the distance and repaint during a drag,
 * and the listener is told the final value only when the finger lifts.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A small horizontal slider for the private-shop distance (300 to 10000).
 */
final class PcShopDistanceSlider extends View {
    /**
     * Callback that receives the chosen distance once per completed gesture.
     */
    interface Changed { void distance(int value); }

    private final Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Changed changed;
    /**
     * Always kept inside 300..10000, either by clamp in the constructor or by fromFraction during
     * touches.
     */
    private int distance;

    PcShopDistanceSlider(Context c, int d, Changed listener) {
        super(c);
        distance = clamp(d);
        changed = listener;
        setFocusable(true);
    }

    static int clamp(int v) { return Math.max(300, Math.min(10_000, v)); }
    /**
     * Maps a 0..1 track fraction linearly onto 300..10000, clamping the fraction first; for
     * example, 0.5 gives round(300 + 4850) = 5150.
     */
    static int fromFraction(float f) {
        return Math.round(300f + 9_700f * Math.max(0f, Math.min(1f, f)));
    }
    int distance() { return distance; }

    @Override protected void onDraw(Canvas c) {
        float l = 8f, r = Math.max(l, getWidth() - 8f), y = getHeight() / 2f;
        // Inverse of fromFraction: the track runs from 8 px to width minus 8 px, so a width of 216
        // puts 5150 at x = 8 + 200 × 0.5 = 108.
        float x = l + (r - l) * (distance - 300) / 9700f;
        p.setStrokeWidth(5f); p.setColor(0xFF141818); c.drawLine(l, y, r, y, p);
        p.setStrokeWidth(2f); p.setColor(0xFF756F54); c.drawLine(l, y, r, y, p);
        p.setColor(0xFFC9BD91); c.drawLine(l, y, x, y, p);
        p.setColor(isPressed() ? 0xFFE7DBA8 : 0xFFB5AA7F);
        c.drawCircle(x, y, 6, p);
        p.setStyle(Paint.Style.STROKE); p.setStrokeWidth(1f); p.setColor(0xFF292A22);
        c.drawCircle(x, y, 6, p); p.setStyle(Paint.Style.FILL);
    }

    private void move(float x) {
        // Keeping r at least one pixel past l avoids dividing by zero before the view has been
        // laid out or when it is very narrow.
        float l = 8f, r = Math.max(l + 1f, getWidth() - 8f);
        distance = fromFraction((x - l) / (r - l));
        invalidate();
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        switch (e.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
            setPressed(true);
            // Stops parents such as scroll containers from taking over horizontal drags once the
            // thumb is touched.
            getParent().requestDisallowInterceptTouchEvent(true);
            move(e.getX());
            return true;
        case MotionEvent.ACTION_MOVE:
            move(e.getX());
            return true;
        case MotionEvent.ACTION_UP:
            // The listener runs only here, so intermediate positions during a drag are drawn but
            // never reported.
            move(e.getX()); setPressed(false); changed.distance(distance); performClick();
            return true;
        case MotionEvent.ACTION_CANCEL:
            setPressed(false); invalidate(); return true;
        default:
            return true;
        }
    }

    @Override public boolean performClick() { super.performClick(); return true; }
}
