/*
 * Draws a press highlight around a touch point: a translucent disc, a wide soft ring, a thin
 * bright ring just outside the radius, and two opposite spinning arcs. No animation state is kept,
 * so the caller must keep redrawing for the arcs to move.
 */
package com.fenlemex.client.mobile;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;

final class MobilePressGlow {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF ringBounds = new RectF();

    void draw(Canvas canvas, float x, float y, float radius, float scale) {
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0x38FFE1A0);
        canvas.drawCircle(x, y, radius, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(7f * scale);
        paint.setColor(0x48FFCA63);
        canvas.drawCircle(x, y, radius + scale, paint);
        paint.setStrokeWidth(2f * scale);
        paint.setColor(0xFFFFE7AF);
        canvas.drawCircle(x, y, radius + scale, paint);
        // 0.36 degrees per millisecond over a 1000 ms cycle is one full turn per second; for
        // example, 250 ms gives 90 degrees.
        float sweep = 0.36f * (SystemClock.uptimeMillis() % 1000);
        ringBounds.set(x - radius - 3f * scale, y - radius - 3f * scale,
                x + radius + 3f * scale, y + radius + 3f * scale);
        paint.setStrokeWidth(3f * scale);
        paint.setColor(0xFFFFFFF0);
        canvas.drawArc(ringBounds, sweep, 65f, false, paint);
        canvas.drawArc(ringBounds, sweep + 180f, 65f, false, paint);
    }
}
