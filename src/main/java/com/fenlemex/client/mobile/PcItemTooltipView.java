/*
 * Draws a tooltip document (centred text lines plus socket rows with a slot frame, an icon and up
 * to four detail lines), either floating near a touch point or embedded inline at a measured size.
 * Callers show it through show, showService or showFor, which set the document and the touch
 * position. onDraw then scales the document to fit the view width, positions it, and records the
 * scale and bounds that scrollTouch uses for drag scrolling. The service flag, owner and
 * preserveRelease decide which of the dismiss calls actually hide it.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

/** Tooltip view that draws an attach-tooltip document with its socket slots. */
final class PcItemTooltipView extends View {
    private final PcThinBoard board;
    private final Typeface font;
    private final Bitmap atlas;
    private final PcUiSubImage silver;
    private final PcUiSubImage gold;
    private final PcItemIcons icons;
    private PcAttachTooltipDocument document;
    /**
     * Text size category that text() passes to PcTextSizes; onDraw sets it per line and resets it
     * to 6 for socket rows.
     */
    private int drawingCategory = 6;
    /**
     * Scale from the last onDraw; scrollTouch relies on it, so scrolling follows the most recently
     * drawn frame.
     */
    private float drawScale = 1f;
    /**
     * On-screen area of the tooltip in view coordinates from the last draw; a drag must start
     * inside it.
     */
    private final RectF scrollBounds = new RectF();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final android.graphics.Rect slotDestination = new android.graphics.Rect();
    /**
     * touchX and touchY are raw screen coordinates, while scrollY is the vertical scroll in
     * unscaled document units.
     */
    private float touchX, touchY, scrollY;
    private boolean scrolling, embedded, embeddedTitle;
    private float lastScrollTouch;
    private int embeddedTop;
    private float uiScale = 1f;
    private final int[] screenLocation = new int[2];
    /**
     * Set only by showFor and showServiceFor, so hideFor hides only a tooltip opened for that same
     * owner.
     */
    private Object owner;
    private boolean service;
    /**
     * While true, hide returns without doing anything, so every dismiss path except
     * dismissForControl is blocked.
     */
    boolean preserveRelease;

    PcItemTooltipView(Context context, PcThinBoard board, Typeface font) {
        super(context);
        this.board = board;
        this.font = font;
        atlas = PcUiTextures.load(context.getAssets(), "pc/ui/inventory/windows.dds");
        silver = PcUiSubImage.load(context.getAssets(), "pc/ui/attach/metin_slot_silver.sub");
        gold = PcUiSubImage.load(context.getAssets(), "pc/ui/attach/metin_slot_gold.sub");
        icons = new PcItemIcons(context.getAssets());
        setVisibility(GONE);
    }

    void showFor(Object owner, PcAttachTooltipDocument document, float x, float y) {
        show(document, x, y);
        // Assigned after show because show clears owner.
        this.owner = owner;
    }

    void showServiceFor(Object owner, PcAttachTooltipDocument document, float x, float y) {
        showService(document, x, y);
        this.owner = owner;
    }

    void hideFor(Object owner) {
        if (owner != null && this.owner == owner) hide();
    }

    void showService(PcAttachTooltipDocument document, float x, float y) {
        show(document, x, y);
        // Set after show, which clears it; service tooltips ignore dismissTouchPreview and
        // scrollTouch.
        service = true;
    }

    void keepUntilNextTouch() {
        service = true;
    }

    void dismissService() {
        if (service) hide();
    }

    /** Hides a plain touch preview but keeps a service tooltip. */
    void dismissTouchPreview() {
        if (!service) hide();
    }

    /** Drops the release guard and hides the tooltip. */
    void dismissForControl() {
        preserveRelease = false;
        hide();
    }

    void setUiScale(float scale) {
        uiScale = scale;
        invalidate();
    }

    void showEmbedded(PcAttachTooltipDocument document, float scale) {
        showEmbedded(document, scale, false);
    }

    /** Shows the document inline; without a title the first line and its spacing are cut off. */
    void showEmbedded(PcAttachTooltipDocument document, float scale, boolean showTitle) {
        embedded = true;
        embeddedTitle = showTitle;
        uiScale = scale;
        this.document = document;
        scrollY = 0f;
        // When the flag is false and there are lines, the cut-off is the first line's y plus 17 (y
        // 8 gives 25), and onDraw shifts the content up by that amount without drawing the
        // background; when the flag is true the offset is 0 and the background is drawn.
        embeddedTop = !showTitle && !document.lines.isEmpty() ? document.lines.get(0).y + 17 : 0;
        setVisibility(VISIBLE);
        requestLayout();
        invalidate();
    }

    static int embeddedHeight(PcAttachTooltipDocument document) {
        int top = !document.lines.isEmpty() ? document.lines.get(0).y + 17 : 0;
        // Always measures with the cut-off applied and never returns less than 1; a document 120
        // high whose first line sits at y 8 gives 95.
        return Math.max(1, document.height - top);
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!embedded || document == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        // Sizes the embedded view as document units times uiScale, rounded up, so width 190 at
        // scale 1.5 gives 285; resolveSize lets the parent's spec cap the result.
        int width = (int) Math.ceil(document.width * uiScale);
        int height = (int) Math.ceil(Math.max(1, document.height - embeddedTop) * uiScale);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    boolean ready() {
        return board != null && font != null && atlas != null && silver != null && gold != null && icons.ready();
    }

    void show(PcAttachTooltipDocument next, float x, float y) {
        // A missing asset or a null document hides the tooltip instead of showing it, so callers
        // need no readiness check of their own.
        if (!ready() || next == null) {
            hide();
            return;
        }
        // Showing resets service and owner; the wrapper methods set them again afterwards.
        service = false;
        owner = null;
        document = next;
        scrollY = 0f;
        touchX = x;
        touchY = y;
        setVisibility(VISIBLE);
        bringToFront();
        invalidate();
    }

    void hide() {
        if (preserveRelease) return;
        owner = null;
        service = false;
        document = null;
        setVisibility(GONE);
    }

    void release() {
        hide();
        icons.release();
        // The icons and the atlas are freed even when preserveRelease kept the tooltip visible.
        if (atlas != null && !atlas.isRecycled()) atlas.recycle();
    }

    void move(float x, float y) {
        if (document == null) return;
        touchX = x;
        touchY = y;
        invalidate();
    }

    /** Drag-scrolls a floating tooltip that is taller than the view; returns whether the touch was consumed. */
    boolean scrollTouch(MotionEvent event) {
        // Only floating, non-service tooltips that are taller than the view at the last drawn
        // scale can scroll.
        if (embedded || service || document == null || getVisibility() != VISIBLE
                || document.height * drawScale <= getHeight()) return false;
        // Raw event coordinates are converted to view coordinates so they match scrollBounds.
        getLocationOnScreen(screenLocation);
        float x = event.getRawX() - screenLocation[0];
        float y = event.getRawY() - screenLocation[1];
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            scrolling = scrollBounds.contains(x, y);
            lastScrollTouch = y;
        }
        if (!scrolling) return false;
        if (action == MotionEvent.ACTION_MOVE) {
            // The limit is in document units: a 400-high document showing 300 px at scale 1.5
            // shows 200 units, so scrollY stays between 0 and 200, and a 30 px upward drag adds
            // 20.
            float max = document.height - scrollBounds.height() / drawScale;
            scrollY = Math.max(0f, Math.min(max, scrollY + (lastScrollTouch - y) / drawScale));
            lastScrollTouch = y;
            invalidate();
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            scrolling = false;
        }
        // Once a drag has started inside the bounds, every later event up to and including the
        // release is consumed.
        return true;
    }

    @Override protected void onDraw(Canvas canvas) {
        if (document == null) return;
        float width = document.width;
        float height = document.height - (embedded ? embeddedTop : 0);
        // Never larger than uiScale, and shrunk further so the tooltip fits the view width.
        float scale = Math.min(uiScale, getWidth() / width);
        width *= scale;
        height *= scale;
        if (!embedded) height = Math.min(getHeight(), height);
        getLocationOnScreen(screenLocation);
        float localTouchX = touchX - screenLocation[0];
        float localTouchY = touchY - screenLocation[1];
        // Centres the tooltip horizontally on the touch, then clamps it inside the view.
        float left = Math.max(0f, Math.min(getWidth() - width, localTouchX - width / 2f));
        // Place above the touch point, or below it when there is no room above.
        float top = localTouchY - height - 18f * scale;
        // The negated test also falls back when top is NaN. For example, a touch at y 100 with a
        // 150 px tooltip at scale 1 gives a top of -68, so the tooltip moves to y 132, limited by
        // the view height.
        if (!(top >= 0f)) top = Math.min(getHeight() - height, localTouchY + 32f * scale);
        if (embedded) {
            // Embedded tooltips are centred horizontally and do not follow the touch.
            left = (getWidth() - width) / 2f;
            top = 0f;
        }
        canvas.save();
        // Saved for scrollTouch, together with the bounds set below.
        drawScale = scale;
        scrollBounds.set(left, top, left + width, top + height);
        canvas.clipRect(left, top, left + width, top + height);
        canvas.translate(left, top);
        canvas.scale(scale, scale);
        // Scrolling is applied after scaling, so scrollY is in document units.
        if (!embedded) canvas.translate(0f, -scrollY);
        if (embedded && !embeddedTitle) canvas.translate(0f, -embeddedTop);
        else {
            // The background always covers the full document size even when the clip hides part of
            // it, and board.create is called on every draw.
            Drawable background = board.create(getResources(), document.width, document.height);
            background.setBounds(0, 0, document.width, document.height);
            background.draw(canvas);
        }
        for (PcAttachTooltipDocument.Line line : document.lines) {
            drawingCategory = line.category;
            // Lines above the embedded cut-off are not drawn.
            if (embedded && line.y < embeddedTop) continue;
            // Line y marks the top of the row; the text baseline is 10 units lower, at the
            // horizontal centre.
            text(canvas, line.text, document.width / 2, line.y + 10, line.color, true);
        }
        drawingCategory = 6;
        for (PcAttachTooltipDocument.Socket socket : document.sockets) {
            PcUiSubImage slot = socket.gold ? gold : silver;
            // The slot frame is copied from the atlas at its source size, placed at x 9 and one
            // unit above the socket row.
            slotDestination.set(9, socket.y - 1, 9 + slot.source.width(),
                    socket.y - 1 + slot.source.height());
            canvas.drawBitmap(atlas, slot.source, slotDestination, paint);
            // A vnum of 0 leaves an empty frame, and so does a vnum with no icon found.
            if (socket.vnum != 0) {
                Bitmap icon = icons.find(socket.vnum);
                if (icon != null) canvas.drawBitmap(icon, 10f, socket.y, paint);
            }
            text(canvas, socket.name, 50, socket.y + 12, 0xffc2c2c2, false);
            if (!socket.affect.isEmpty()) {
                text(canvas, socket.affect, 50, socket.y + 30, 0xff8ab98e, false);
            }
            // The second affect keeps its fixed row; later rows follow whatever was drawn.
            int affectY = socket.y + 48;
            if (!socket.affect2.isEmpty()) {
                text(canvas, socket.affect2, 50, affectY, 0xff8ab98e, false);
                affectY += 18;
            }
            if (!socket.affect3.isEmpty()) {
                text(canvas, socket.affect3, 50, affectY, 0xff8ab98e, false);
                affectY += 18;
            }
            if (!socket.leftTime.isEmpty()) text(canvas, socket.leftTime, 50, affectY, 0xff8ab98e, false);
        }
        canvas.restore();
    }

    private void text(Canvas canvas, String value, int x, int y, int color, boolean centered) {
        // Sets every paint property on each call because the same paint also draws the bitmaps. It
        // ends with no shadow and opaque white so those bitmap draws are neither shadowed nor
        // faded.
        paint.setTypeface(font);
        PcTextSizes.paint(paint, 10f, drawingCategory);
        paint.setTextAlign(centered ? Paint.Align.CENTER : Paint.Align.LEFT);
        paint.setColor(color);
        paint.setShadowLayer(1f, 1f, 1f, 0xff000000);
        canvas.drawText(value, x, y, paint);
        paint.clearShadowLayer();
        paint.setColor(Color.WHITE);
    }
}
