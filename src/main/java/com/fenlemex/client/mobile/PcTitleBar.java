/*
 * Draws a title bar 23 pixels high from 32-pixel-wide left, center and right slices. The end caps
 * sit at both ends, and the center slice repeats between them.
 */
package com.fenlemex.client.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;

final class PcTitleBar {
    static final int HEIGHT = 23;
    private PcTitleBar() {}
    static void draw(Canvas canvas, Paint paint, Bitmap left, Bitmap center, Bitmap right, float x, float y, float width) {
        // Bars narrower than 64 are skipped because the two end caps alone need that width.
        if (left == null || center == null || right == null || width < 64f) return;
        part(canvas, paint, left, 0, 32, x, y);
        float end = x + width - 32f;
        // With width 100, end is x+68, so center slices go at x+32 (32 wide) and x+64 (clipped to
        // 4 wide).
        for (float start = x + 32f; start < end; start += 32f) {
            float drawWidth = Math.min(32f, end - start);
            int saved = canvas.save();
            canvas.clipRect(start, y, start + drawWidth, y + HEIGHT);
            part(canvas, paint, center, 0, 32, start, y);
            canvas.restoreToCount(saved);
        }
        part(canvas, paint, right, 0, 32, end, y);
    }
    private static void part(Canvas canvas, Paint paint, Bitmap source, int from, int width, float x, float y) {
        canvas.drawBitmap(source, new Rect(from, 0, from + width, HEIGHT),
                new RectF(x, y, x + width, y + HEIGHT), paint);
    }
    /**
     * The close button's x position lies 26 pixels left of the given right edge.
     */
    static int closeX(int relativeRight) { return relativeRight - 26; }
}
