/*
 * Shows a movable confirmation board with an item's tooltip before and after a metin stone is
 * attached, plus the stone's icon and Yes/No buttons. open() stores the two tooltip documents, the
 * geometry and a callback, and makes the view visible. onDraw() caches the scale and origin it
 * used, and onTouchEvent() relies on that cache to map touches into board units. Touches drag the
 * board by its title bar, or pick Yes, No or the close corner. Yes runs the callback once through
 * confirm(); No and close only hide the view.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

/** Confirmation dialog showing an item's tooltip before and after attaching a metin stone. */
final class PcAttachMetinDialog extends View {
    private final Typeface font;
    private final PcThinBoard board;
    private final PcThinBoard tooltipBoard;
    private final PcButtonSkin button;
    private final String titleText;
    private final String question;
    private final String yes;
    private final String no;
    private final Bitmap atlas;
    private final Bitmap[] title = new Bitmap[3];
    private final PcUiSubImage arrow;
    private final PcUiSubImage slotSilver;
    private final PcUiSubImage slotGold;
    private final PcItemIcons icons;
    private final String empty;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private PcAttachTooltipDocument oldTooltip;
    private PcAttachTooltipDocument newTooltip;
    private PcAttachDialogGeometry geometry;
    private int sourceVnum;
    private Runnable accept;
    /**
     * Index of the target under the finger at ACTION_DOWN: -1 none, 0 Yes, 1 No, 2 the close
     * corner of the title bar. An action fires only if the same index is hit again at ACTION_UP.
     */
    private int pressed = -1;
    /**
     * Drag offset from the centred position, in view pixels; open() resets it so each opening
     * starts centred.
     */
    private float boardOffsetX;
    private float boardOffsetY;
    /**
     * Scale and top-left origin from the last onDraw; stays 0 until the first draw, so earlier
     * touches are ignored.
     */
    private float drawnScale;
    private float drawnX;
    private float drawnY;
    /**
     * Raw screen coordinates of the previous drag event; each move is measured against them and
     * then they are replaced.
     */
    private float titleDragRawX;
    private float titleDragRawY;
    private boolean titleDragging;

    PcAttachMetinDialog(Context context, Typeface font, PcThinBoard board,
                        PcThinBoard tooltipBoard, PcButtonSkin button,
                        PcTooltipLocale locale) {
        super(context);
        this.font = font;
        this.board = board;
        this.tooltipBoard = tooltipBoard;
        this.button = button;
        titleText = locale == null ? null : locale.get("ATTACH_METIN_TITLE");
        question = locale == null ? null : locale.get("ATTACH_METIN_INFO");
        yes = locale == null ? null : locale.get("YES");
        no = locale == null ? null : locale.get("NO");
        empty = locale == null ? null : locale.get("TOOLTIP_SOCKET_EMPTY");
        atlas = PcUiTextures.load(context.getAssets(),
                "pc/ui/inventory/windows.dds");
        arrow = PcUiSubImage.load(context.getAssets(), "pc/ui/attach/attach_metin_arrow.sub");
        slotSilver = PcUiSubImage.load(context.getAssets(), "pc/ui/attach/metin_slot_silver.sub");
        slotGold = PcUiSubImage.load(context.getAssets(), "pc/ui/attach/metin_slot_gold.sub");
        title[0] = PcUiTextures.load(context.getAssets(), "pc/ui/inventory/titlebar_left.tga");
        title[1] = PcUiTextures.load(context.getAssets(), "pc/ui/inventory/titlebar_center.tga");
        title[2] = PcUiTextures.load(context.getAssets(), "pc/ui/inventory/titlebar_right.tga");
        icons = new PcItemIcons(context.getAssets());
        setContentDescription(titleText);
        setVisibility(GONE);
        setClickable(true);
    }

    /**
     * Every asset and localized string must be loaded, since onDraw dereferences them all without
     * checks; open() refuses to show otherwise.
     */
    boolean ready() {
        return board != null && tooltipBoard != null && button != null && atlas != null
                && arrow != null && slotSilver != null && slotGold != null
                && title[0] != null && title[1] != null && title[2] != null
                && icons.ready() && titleText != null && question != null
                && yes != null && no != null && empty != null;
    }

    boolean open(PcAttachTooltipDocument oldDocument, PcAttachTooltipDocument newDocument,
                 int sourceVnumValue, Runnable confirmed) {
        // On any failure the method returns false before touching state, so a dialog that is
        // already open keeps its old content.
        if (!ready() || oldDocument == null || newDocument == null || confirmed == null
                || icons.find(sourceVnumValue) == null) {
            return false;
        }
        // Both columns take the wider document's width and the info height the taller one's, so
        // the old tooltip, drawn at its own width, stays clear of the new one and of the board.
        int column = Math.max(oldDocument.width, newDocument.width);
        PcAttachDialogGeometry value = PcAttachDialogGeometry
                .forTooltips(column, column, Math.max(oldDocument.height, newDocument.height));
        if (value == null) return false;
        oldTooltip = oldDocument;
        newTooltip = newDocument;
        geometry = value;
        sourceVnum = sourceVnumValue;
        accept = confirmed;
        boardOffsetX = 0f;
        boardOffsetY = 0f;
        titleDragging = false;
        setVisibility(VISIBLE);
        bringToFront();
        invalidate();
        return true;
    }

    void close() {
        accept = null;
        oldTooltip = null;
        newTooltip = null;
        geometry = null;
        pressed = -1;
        setVisibility(GONE);
        invalidate();
    }

    void confirm() {
        // The callback is captured before close() clears it. It runs after the view is hidden, so
        // a callback that reopens the dialog is not undone.
        Runnable selected = accept;
        close();
        if (selected != null) selected.run();
    }

    @Override
    public boolean performClick() {
        super.performClick();
        confirm();
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (geometry == null) return;
        // The smaller of the HUD scale and the fit-to-view scale keeps the whole board inside the
        // view. For a 1000×500 view and a 475×400 board, the fit is min(2.1, 1.25) = 1.25, then
        // capped by the HUD scale.
        float scale = Math.min(MobileHudLayout.scale(getWidth(), getHeight()),
                Math.min(getWidth() / (float)geometry.width,
                        getHeight() / (float)geometry.height));
        drawnScale = scale;
        drawnX = (getWidth() - geometry.width * scale) / 2f + boardOffsetX;
        drawnY = (getHeight() - geometry.height * scale) / 2f + boardOffsetY;
        // After the translate and scale, every coordinate below is in unscaled board units taken
        // from geometry.
        canvas.save();
        canvas.translate(drawnX, drawnY);
        canvas.scale(scale, scale);
        Drawable surface = board.create(getResources(), geometry.width, geometry.height);
        surface.setBounds(0, 0, geometry.width, geometry.height);
        surface.draw(canvas);
        drawTitle(canvas);
        drawTooltip(canvas, oldTooltip, geometry.oldTooltipX, geometry.tooltipY);
        drawTooltip(canvas, newTooltip, geometry.newTooltipX, geometry.tooltipY);
        // The arrow is centred horizontally and sits 33 units above the vertical middle; the
        // source slot sits 5 units below it, and the icon is inset 1 unit inside the slot frame.
        sub(canvas, arrow, (geometry.width - arrow.source.width()) / 2,
                geometry.height / 2 - 33);
        int slotX = (geometry.width - slotSilver.source.width()) / 2;
        sub(canvas, slotSilver, slotX, geometry.height / 2 + 5);
        Bitmap icon = icons.find(sourceVnum);
        if (icon != null) {
            canvas.drawBitmap(icon, slotX + 1, geometry.height / 2 + 6, paint);
        }
        text(canvas, question, geometry.width / 2, geometry.height - 54,
                0xffc2c2c2, 10, true);
        // Buttons sit 35 units above the bottom edge, 35 units left and right of centre.
        // onTouchEvent repeats this formula, so the two must stay in step.
        int buttonY = geometry.height - 20 - button.height() - 15;
        int centerX = geometry.width / 2;
        button.draw(canvas, centerX - 35 - button.width() / 2, buttonY,
                pressed == 0);
        button.draw(canvas, centerX + 35 - button.width() / 2, buttonY,
                pressed == 1);
        text(canvas, yes, centerX - 35, buttonY + 15, 0xffc8c8c8, 10, true);
        text(canvas, no, centerX + 35, buttonY + 15, 0xffc8c8c8, 10, true);
        canvas.restore();
    }

    private void drawTitle(Canvas canvas) {
        // The title bar starts at (8, 8) and spans titleBarWidth. Touch handling uses the same
        // 8..27 band for dragging and closing.
        int left = 8, top = 8;
        int barWidth = geometry.titleBarWidth;
        PcTitleBar.draw(canvas, paint, title[0], title[1], title[2], left, top,
                barWidth);
        text(canvas, titleText, left + barWidth / 2, top + 15, 0xffc8c8c8, 10, true);
    }

    /**
     * Draws the tooltip frame at (x, y), then its lines centred with the baseline 10 below each
     * line's y. Each socket gets a gold or silver slot frame with the stone icon inset 1 unit, its
     * name, and up to four green text rows.
     */
    private void drawTooltip(Canvas canvas, PcAttachTooltipDocument document, int x, int y) {
        Drawable surface = tooltipBoard.create(getResources(), document.width, document.height);
        surface.setBounds(x, y, x + document.width, y + document.height);
        surface.draw(canvas);
        for (PcAttachTooltipDocument.Line line : document.lines) {
            text(canvas, line.text, x + document.width / 2, y + line.y + 10, line.color,
                    10, true);
        }
        for (PcAttachTooltipDocument.Socket socket : document.sockets) {
            sub(canvas, socket.gold ? slotGold : slotSilver, x + 9, y + socket.y - 1);
            if (socket.vnum != 0) {
                Bitmap icon = icons.find(socket.vnum);
                if (icon != null) canvas.drawBitmap(icon, x + 10, y + socket.y, paint);
            }
            text(canvas, socket.name, x + 50, y + socket.y + 12, 0xffc2c2c2, 10, false);
            if (!socket.affect.isEmpty()) {
                text(canvas, socket.affect, x + 50, y + socket.y + 30, 0xff8ab98e, 10, false);
            }
            // Affect rows stack from 48 units below the socket in 18-unit steps, so an empty
            // affect2 moves affect3 up. affect2, affect3 and leftTime are called with isEmpty and
            // must not be null.
            int offset = 48;
            if (!socket.affect2.isEmpty()) {
                text(canvas, socket.affect2, x + 50, y + socket.y + offset, 0xff8ab98e, 10, false);
                offset += 18;
            }
            if (!socket.affect3.isEmpty()) {
                text(canvas, socket.affect3, x + 50, y + socket.y + offset, 0xff8ab98e, 10, false);
                offset += 18;
            }
            if (!socket.leftTime.isEmpty()) {
                text(canvas, socket.leftTime, x + 50, y + socket.y + offset, 0xff8ab98e, 10, false);
            }
        }
    }

    /**
     * Copies the sub-image's atlas rectangle to a same-sized rectangle, so sub-images are never
     * stretched in board units.
     */
    private void sub(Canvas canvas, PcUiSubImage image, int x, int y) {
        canvas.drawBitmap(atlas, image.source, new Rect(x, y,
                x + image.source.width(), y + image.source.height()), paint);
    }

    private void text(Canvas canvas, String value, int center, int baseline, int color,
                      int size, boolean centered) {
        // The paint is shared with bitmap drawing. The shadow is cleared and the colour reset
        // afterwards so neither carries into the next draw.
        paint.setTypeface(font);
        PcTextSizes.paint(paint, size, Typeface.NORMAL);
        paint.setColor(color);
        paint.setTextAlign(centered ? Paint.Align.CENTER : Paint.Align.LEFT);
        paint.setShadowLayer(1f, 1f, 1f, 0xff000000);
        canvas.drawText(value, center, baseline, paint);
        paint.clearShadowLayer();
        paint.setColor(0xffffffff);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Always consumes the event, so touches never reach views behind the board while it is
        // shown.
        if (geometry == null || drawnScale <= 0f) return true;
        int action = event.getActionMasked();
        if (titleDragging) {
            if (action == MotionEvent.ACTION_MOVE) {
                // The new origin is clamped so the scaled board stays fully inside the view. Only
                // the clamped movement is added to the offset: with drawnX 100 and a 50-pixel raw
                // move, nextX is 150 and the offset grows by 50, unless the right edge stops it
                // sooner.
                float scaledWidth = geometry.width * drawnScale;
                float scaledHeight = geometry.height * drawnScale;
                float nextX = Math.max(0f, Math.min(getWidth() - scaledWidth,
                        drawnX + event.getRawX() - titleDragRawX));
                float nextY = Math.max(0f, Math.min(getHeight() - scaledHeight,
                        drawnY + event.getRawY() - titleDragRawY));
                boardOffsetX += nextX - drawnX;
                boardOffsetY += nextY - drawnY;
                titleDragRawX = event.getRawX();
                titleDragRawY = event.getRawY();
                invalidate();
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                titleDragging = false;
            }
            return true;
        }
        float localX = (event.getX() - drawnX) / drawnScale;
        float localY = (event.getY() - drawnY) / drawnScale;
        // A press on the title bar, from x 8 up to 11 units short of its right end, starts a drag.
        // The last 19 units are left for the close hit below.
        if (action == MotionEvent.ACTION_DOWN
                && localX >= 8f && localX < geometry.titleBarWidth - 11
                && localY >= 8f && localY < 27f) {
            titleDragging = true;
            titleDragRawX = event.getRawX();
            titleDragRawY = event.getRawY();
            return true;
        }
        int buttonY = geometry.height - 20 - button.height() - 15;
        int centerX = geometry.width / 2;
        // Yes and No are hit when the touch is inside a button's height and within half a button
        // width of its centre.
        int hit = localY < buttonY || localY >= buttonY + button.height() ? -1
                : Math.abs(localX - (centerX - 35)) <= button.width() / 2f ? 0
                : Math.abs(localX - (centerX + 35)) <= button.width() / 2f ? 1 : -1;
        if (localX >= geometry.titleBarWidth - 11 && localX < geometry.titleBarWidth + 8
                && localY >= 8f && localY < 27f) hit = 2;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            pressed = hit;
            invalidate();
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            int selected = pressed;
            pressed = -1;
            invalidate();
            // Yes goes through performClick(), which confirms. No and the close corner only hide
            // the view, dropping the callback.
            if (selected == hit && hit == 0) performClick();
            else if (selected == hit && hit == 1) close();
            else if (selected == hit && hit == 2) close();
            return true;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            pressed = -1;
            invalidate();
        }
        return true;
    }
}
