/*
 * Draws a short text label centered just above a point on a map canvas and keeps it inside the
 * view's margins. It returns the drawn rectangle for hit testing. The rectangle object is reused,
 * so each call overwrites the one returned before.
 */
package com.fenlemex.client.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

/** Cached, revision-aware centered location label for the map views. */
final class PcMapHint {
    private final TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private StaticLayout layout;
    private String previous = "";
    private int revision = -1, available;

    PcMapHint(Typeface typeface) { paint.setTypeface(typeface); }

    RectF draw(Canvas canvas, String text, int color, int width, int height, float x, float y, boolean mapView) {
        // The map view reserves 30 pixels of width and other views reserve 8, and the result is
        // kept at least 1 so the layout width stays positive.
        int usable = Math.max(1, width - (mapView ? 30 : 8));
        if (layout == null || revision != PcTextSizePolicy.revision() || available != usable || !previous.equals(text)) {
            revision = PcTextSizePolicy.revision(); available = usable; previous = text;
            PcTextSizes.paint(paint, 12f, 7);
            // Uses the text's natural width capped at the usable width, so short labels fit
            // tightly and long ones wrap. For example, 80 px of text with 200 usable gives an 80
            // px layout.
            int lineWidth = Math.min(usable, Math.max(1, (int) Math.ceil(Layout.getDesiredWidth(text, paint))));
            layout = StaticLayout.Builder.obtain(text, 0, text.length(), paint, lineWidth)
                .setAlignment(Layout.Alignment.ALIGN_CENTER).setIncludePad(false).build();
        }
        // Centered on x with a 4 px right margin. The outer max applies last, so when the label is
        // wider than the view, the left limit of 22 or 4 wins.
        float left = Math.max(mapView ? 22 : 4, Math.min(width - layout.getWidth() - 4, x - layout.getWidth() / 2f));
        // Sits 4 px above y and is clamped to a 4 px margin at the top and bottom.
        float top = Math.max(4, Math.min(height - layout.getHeight() - 4, y - layout.getHeight() - 4));
        bounds.set(left, top, left + layout.getWidth(), top + layout.getHeight());
        paint.setColor(color); paint.setShadowLayer(1f, 1f, 1f, 0xFF000000);
        canvas.save(); canvas.translate(left, top); layout.draw(canvas); canvas.restore();
        paint.clearShadowLayer();
        return bounds;
    }
}
