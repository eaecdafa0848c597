/*
 * Draws a vertical scrollbar and turns touches on it into scroll positions. The parts are a
 * trough, up and down button skins, and a thumb drawn in three pieces. pageScale sets the thumb
 * height that draw and touch both use, and touch keeps drag state from ACTION_DOWN through later
 * moves until up or cancel. The static helpers compute the same geometry for the minimum 12px
 * thumb.
 */
package com.fenlemex.client.mobile;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;

/** List scrollbar art and geometry. */
final class PcListScrollArt {
    private final PcButtonSkin up;
    private final PcButtonSkin down;
    private final Bitmap top;
    private final Bitmap middle;
    private final Bitmap bottom;
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF dest = new RectF();
    /**
     * The same 10x4 region of each thumb bitmap is stretched into each destination rectangle.
     */
    private final Rect thumbSource = new Rect(0, 0, 10, 4);
    /**
     * 0 means no button is pressed, 1 the up button and 2 the down button; draw shows the matching
     * skin as pressed.
     */
    private int pressedPart;
    private boolean dragging;
    private float grabOffset;
    private int thumbHeight = 12;

    PcListScrollArt(AssetManager assets) {
        up = PcButtonSkin.load(assets, "pc/ui/system/",
                "scrollbar_up_button_01.sub", "scrollbar_up_button_02.sub",
                "scrollbar_up_button_03.sub");
        down = PcButtonSkin.load(assets, "pc/ui/system/",
                "scrollbar_down_button_01.sub", "scrollbar_down_button_02.sub",
                "scrollbar_down_button_03.sub");
        top = PcUiTextures.load(assets, "pc/ui/radio/ScrollBar_Top.tga");
        middle = PcUiTextures.load(assets, "pc/ui/radio/ScrollBar_Middle.tga");
        bottom = PcUiTextures.load(assets, "pc/ui/radio/ScrollBar_Bottom.tga");
    }

    /**
     * The thumb takes the given fraction of height minus 34, clamped between 12 and the
     * 41px-shorter track; height 200 with scale 0.5 gives 83.
     */
    void pageScale(int height, float scale) {
        thumbHeight = Math.max(12, Math.min(Math.max(12, height - 41),
                (int)((height - 34) * scale)));
    }

    /**
     * Buttons take 17px at each end, and the thumb moves from y+20 across the track less its own
     * height. With height 200, a thumb of 83, position 50 and max 100, travel is 76 and the thumb
     * top lands at y+58.
     */
    void draw(Canvas canvas, int x, int y, int height, int position, int max) {
        paint.setColor(0xFF000000);
        canvas.drawRect(x + 1f, y + 17f, x + 16f, y + height - 19f, paint);
        paint.setColor(0xFF333333); canvas.drawLine(x + 1f, y + 17f, x + 16f, y + 17f, paint);
        canvas.drawLine(x + 1f, y + 17f, x + 1f, y + height - 19f, paint);
        paint.setColor(0xFFB2B2B2); canvas.drawLine(x + 16f, y + 17f, x + 16f, y + height - 19f, paint);
        canvas.drawLine(x + 1f, y + height - 19f, x + 16f, y + height - 19f, paint);
        if (up != null) up.draw(canvas, x, y, pressedPart == 1);
        if (down != null) down.draw(canvas, x, y + height - 17, pressedPart == 2);
        int travel = Math.max(1, height - 41 - thumbHeight);
        float ratio = max <= 0 ? 0f : Math.max(0, Math.min(max, position)) / (float)max;
        int thumbTop = y + 20 + Math.round(travel * ratio);
        if (top != null) {
            dest.set(x + 3.5f, thumbTop, x + 13.5f, thumbTop + 4);
            canvas.drawBitmap(top, thumbSource, dest, paint);
        }
        if (middle != null) {
            dest.set(x + 3.5f, thumbTop + 4, x + 13.5f, thumbTop + thumbHeight - 4);
            canvas.drawBitmap(middle, thumbSource, dest, paint);
        }
        if (bottom != null) {
            dest.set(x + 3.5f, thumbTop + thumbHeight - 4, x + 13.5f, thumbTop + thumbHeight);
            canvas.drawBitmap(bottom, thumbSource, dest, paint);
        }
    }

    /**
     * 53 is the 41px of button and margin space plus the minimum 12px thumb.
     */
    static int travel(int height) { return Math.max(1, height - 53); }

    static int thumbTop(int height, int max, int position) {
        float ratio = max <= 0 ? 0f : Math.max(0, Math.min(max, position)) / (float)max;
        return 20 + Math.round(travel(height) * ratio);
    }

    /**
     * Taps on a button step the fallback by one; elsewhere y maps linearly from 23, so height 200,
     * max 100 and y 97 give 74/147, rounded to 50.
     */
    static int position(float y, int height, int max, int fallback) {
        if (max <= 0) return 0;
        if (y < 17f) return Math.max(0, fallback - 1);
        if (y > height - 17) return Math.min(max, fallback + 1);
        float ratio = (y - 23f) / travel(height);
        return Math.max(0, Math.min(max, Math.round(ratio * max)));
    }

    /**
     * A press on a button jumps one page and does not start a drag, so later moves return position
     * unchanged. A press on the thumb keeps the finger's offset within it; a press elsewhere
     * centers the thumb on the finger and jumps there at once.
     */
    int touch(int action, float y, int height, int max, int position, int pageSize) {
        if (action == MotionEvent.ACTION_DOWN) {
            dragging = false;
            pressedPart = y < 17f ? 1 : y >= height - 17 ? 2 : 0;
            if (y < 17f) return Math.max(0, position - pageSize);
            if (y >= height - 17) return Math.min(max, position + pageSize);
            int travel = Math.max(1, height - 41 - thumbHeight);
            float ratio = max <= 0 ? 0f : position / (float)max;
            float top = 20f + travel * ratio;
            int thumbY = Math.round(top);
            grabOffset = y >= thumbY && y < thumbY + thumbHeight
                    ? y - top : thumbHeight / 2f;
            dragging = true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragging = false;
            pressedPart = 0;
            return position;
        }
        if (!dragging || max <= 0) return position;
        int travel = Math.max(1, height - 41 - thumbHeight);
        // With travel 76, grabOffset 10 and y 68, the result is 38/76 of max, which is 50 for a
        // max of 100.
        return Math.max(0, Math.min(max, Math.round(
                (y - 20f - grabOffset) / travel * max)));
    }

    /**
     * The bitmaps are recycled, so draw must not be called again afterwards.
     */
    void release() {
        if (up != null) up.release();
        if (down != null) down.release();
        Bitmap[] bitmaps = {top, middle, bottom};
        for (Bitmap bitmap : bitmaps) if (bitmap != null) bitmap.recycle();
    }
}
