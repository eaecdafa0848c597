/*
 * Draws a closed selector box showing the selected string with a down arrow, and a tap opens a
 * PopupWindow with one row per value. Tapping a row stores its index, closes the popup, redraws
 * the box and then reports the index through the callback. While a popup is shown, a layout
 * listener on the root view closes it when the root changes size, and the popup's dismiss listener
 * removes that listener again. The popup is also closed before each reopening and when the view
 * leaves its window.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.function.IntConsumer;

final class PcOptionDropDown extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final String[] values;
    private final IntConsumer changed;
    /**
     * Index into values, kept between 0 and values.length - 1 by the constructor clamp and by only
     * ever being set from a row index.
     */
    private int selected;
    private PopupWindow popup;
    /**
     * Passed to PcTextSizes both when drawing the box and when sizing the popup rows.
     */
    private int fontCategory = 0;
    /**
     * Root view the reflow listener is attached to; non-null only from opening a popup until that
     * popup's dismiss listener runs.
     */
    private View popupRoot;
    private final View.OnLayoutChangeListener reflow = (v, left, top, right, bottom,
            oldLeft, oldTop, oldRight, oldBottom) -> {
        // Only size changes close the popup; a move that keeps the same width and height leaves it
        // in place.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) dismiss();
    };

    PcOptionDropDown(final Context context, final Typeface font,
                     final String[] values, final int selected, final IntConsumer changed) {
        super(context);
        // Copied so later changes to the caller's array don't alter the label or the rows.
        this.values = values.clone();
        // A requested index is clamped: with three values, 5 becomes 2 and -1 becomes 0. Values
        // must hold at least one entry because values[this.selected] is read below.
        this.selected = Math.max(0, Math.min(values.length - 1, selected));
        this.changed = changed;
        this.paint.setTypeface(font);
        setClickable(true);
        PcTextSizes.trackDrawing(this);
        setContentDescription(values[this.selected]);
        setOnClickListener(view -> open());
    }

    void setFontCategory(final int fontCategory) {
        this.fontCategory = fontCategory;
        invalidate();
    }

    int selectedIndex() { return selected; }

    private void open() {
        // Closing any earlier popup first means at most one popup and one reflow registration
        // exist at a time.
        dismiss();
        // The popup is sized by the parent's horizontal scale.
        final float uiScale = getParent() instanceof View
                ? ((View) getParent()).getScaleX() : 1f;
        final float itemTextPx = 11f * uiScale;
        final LinearLayout list = new LinearLayout(getContext());
        list.setOrientation(LinearLayout.VERTICAL);
        list.setPadding(1, 1, 1, 1);
        list.setBackgroundColor(0xFF8B877A);
        // Rows never get shorter than 24 px: at scale 1 the 22 px row becomes 24, and at scale 1.5
        // it is 33.
        final int rowHeight = Math.max(24, Math.round(22f * uiScale));
        final int width = Math.round(getWidth() * uiScale);
        final View popupRoot = getRootView();
        final int[] rootLocation = new int[2];
        popupRoot.getLocationOnScreen(rootLocation);
        // Popup width is the scaled box width, never wider than the root view and never below 1.
        final int popupWidth = Math.max(1, Math.min(width, popupRoot.getWidth()));
        final ScrollView scroll = new ScrollView(getContext());
        scroll.setFillViewport(false);
        scroll.addView(list);
        // Height fits all rows plus the 1 px top and bottom padding, capped at the root height,
        // beyond which the ScrollView scrolls; four rows of 24 px give 98. The final false keeps
        // the popup from taking focus.
        popup = new PopupWindow(scroll, popupWidth,
                Math.min(values.length * rowHeight + 2, popupRoot.getHeight()), false);
        popup.setOutsideTouchable(true);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        for (int i = 0; i < values.length; i++) {
            final TextView row = new TextView(getContext());
            row.setTypeface(paint.getTypeface());
            row.setText(values[i]);
            PcTextSizes.set(row, 0, itemTextPx, fontCategory, uiScale);
            // The selected row gets its own text and background colors.
            row.setTextColor(i == selected ? 0xffffdc91 : 0xffddddcc);
            row.setGravity(Gravity.CENTER);
            row.setBackgroundColor(i == selected ? 0xff403e31 : 0xf0141512);
            row.setPadding(3, 0, 3, 0);
            list.addView(row, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, rowHeight));
            final int index = i;
            // State and description change before the popup closes, and the callback runs last, so
            // it sees the new selectedIndex() and no open popup.
            row.setOnClickListener(view -> {
                selected = index;
                setContentDescription(values[index]);
                dismiss();
                invalidate();
                changed.accept(index);
            });
        }
        final int[] anchor = new int[2];
        getLocationOnScreen(anchor);
        final int below = anchor[1] + Math.round(getHeight() * uiScale);
        // If opening below the box would pass the root's bottom edge, the popup opens above it
        // instead, with its bottom at the box top.
        final int y = below + popup.getHeight() > rootLocation[1] + popupRoot.getHeight()
                ? anchor[1] - popup.getHeight() : below;
        // Dismiss when the root view changes size so the popup never stays misplaced.
        this.popupRoot = popupRoot;
        popupRoot.addOnLayoutChangeListener(reflow);
        popup.setOnDismissListener(() -> {
            if (this.popupRoot != null) {
                this.popupRoot.removeOnLayoutChangeListener(reflow);
                this.popupRoot = null;
            }
        });
        // Both coordinates are clamped into the root: x slides left so the popup's right edge
        // stays inside, and y never goes above the root's top.
        popup.showAtLocation(popupRoot, Gravity.TOP | Gravity.LEFT,
                Math.max(rootLocation[0], Math.min(anchor[0], rootLocation[0] + popupRoot.getWidth() - popupWidth)),
                Math.max(rootLocation[1], y));
    }

    void dismiss() {
        if (popup != null) {
            popup.dismiss();
            popup = null;
        }
    }

    @Override protected void onDetachedFromWindow() {
        dismiss();
        super.onDetachedFromWindow();
    }

    @Override protected void onDraw(final Canvas canvas) {
        final float w = getWidth();
        final float h = getHeight();
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(0xed10110f);
        canvas.drawRect(0, 0, w, h, paint);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1f);
        paint.setColor(0xff7f7b6c);
        canvas.drawRect(.5f, .5f, w - .5f, h - .5f, paint);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(isEnabled() ? 0xffdedccf : 0xff77776e);
        PcTextSizes.paint(paint, 11f, fontCategory);
        paint.setTextAlign(Paint.Align.CENTER);
        final String label = values[selected];
        // 22 px are kept free for the arrow, and the label is centered at (w - 16) / 2 rather than
        // w / 2 for the same reason.
        final float textWidth = w - 22;
        // With size 11, a 120 px label and w = 100, the size becomes 11 * 78 / 120, about 7.15.
        if (paint.measureText(label) > textWidth) {
            // Shrink the text to fit on one line, but not below 7 px.
            paint.setTextSize(Math.max(7f, paint.getTextSize() * textWidth / paint.measureText(label)));
        }
        // ascent is negative, so this puts the middle of the glyph box at h / 2.
        final float baseline = h / 2f - (paint.ascent() + paint.descent()) / 2f;
        canvas.drawText(label, (w - 16) / 2f, baseline, paint);
        // The arrow is a filled triangle 10 px wide and 7 px tall, centered 9 px from the right
        // edge. It uses the text color, so it greys out too when the view is disabled.
        final Path arrow = new Path();
        final float cx = w - 9f;
        final float cy = h / 2f;
        arrow.moveTo(cx - 5f, cy - 3f);
        arrow.lineTo(cx + 5f, cy - 3f);
        arrow.lineTo(cx, cy + 4f);
        arrow.close();
        canvas.drawPath(arrow, paint);
    }
}
