/*
 * Draws a half-transparent copy of a dragged item's icon, centred on the finger and scaled by the
 * UI scale, with the stack count above it when more than one. show() positions it from raw screen
 * coordinates and hide() clears it. It takes no clicks or focus, so touches pass to the views
 * beneath.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.View;

/** Half-transparent icon that follows a dragged item, with its count above it. */
final class PcAttachedItemView extends View {
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint countPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private Bitmap icon;
    private int count;
    private float x;
    private float y;
    private float uiScale = 1f;

    PcAttachedItemView(Context context, Typeface countFont) {
        super(context);
        iconPaint.setAlpha(128);
        countPaint.setTypeface(countFont);
        PcTextSizes.paint(countPaint, 10f, Typeface.NORMAL);
        countPaint.setTextAlign(Paint.Align.CENTER);
        countPaint.setColor(0xffffffff);
        setClickable(false);
        setFocusable(false);
        setVisibility(GONE);
    }

    void setUiScale(float value) {
        uiScale = value;
        invalidate();
    }

    void show(Bitmap value, int amount, float rawX, float rawY) {
        // A null or recycled bitmap hides the view instead of drawing a dead bitmap.
        if (value == null || value.isRecycled()) { hide(); return; }
        int[] location = new int[2];
        getLocationOnScreen(location);
        icon = value;
        count = amount;
        // Subtracts this view's position on screen to turn raw touch coordinates into local ones.
        // For example, raw 300 with the view at screen x 100 draws at local 200.
        x = rawX - location[0];
        y = rawY - location[1];
        if (getVisibility() != VISIBLE) setVisibility(VISIBLE);
        bringToFront();
        invalidate();
    }

    void hide() {
        icon = null;
        count = 0;
        if (getVisibility() != GONE) setVisibility(GONE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (icon == null || icon.isRecycled()) return;
        canvas.save();
        canvas.translate(x, y);
        // Scaling after the translate enlarges the icon around the touch point rather than the
        // view's corner.
        canvas.scale(uiScale, uiScale);
        float left = -icon.getWidth() / 2f;
        float top = -icon.getHeight() / 2f;
        canvas.drawBitmap(icon, left, top, iconPaint);
        if (count > 1) {
            // Centre-aligned at x 0, the count sits 3 units above the icon's top edge.
            canvas.drawText(Integer.toString(count), 0f, top - 3f, countPaint);
        }
        canvas.restore();
    }
}
