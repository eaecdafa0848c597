/*
 * Draws in-game notice overlays from a shared PcNoticeState: a small tip board, a big framed
 * board, and a control panel that stacks older and newer lines. Incoming lines go through show,
 * which sizes the text paint and hands a width-measuring callback to the state. onDraw advances
 * all three boards with one timestamp, draws them centred and scaled to the viewport, and keeps
 * requesting frames while any board is visible. Nothing is shown, and nothing new is accepted,
 * unless setGameVisible(true) was called. bounds must be called first, or the viewport width and
 * inset stay at zero.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.View;

final class PcNoticeView extends View {
    private final PcNoticeState state = new PcNoticeState();
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint art = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final Bitmap[] frames = new Bitmap[3];
    private final Bitmap[] controlFrames = new Bitmap[2];
    private int insetLeft;
    private int insetTop;
    private int viewportWidth;
    private float scale = 1F;
    /**
     * Starts at a value no size step returns, so the first updateMetrics call always measures.
     */
    private int measuredNoticeStep = Integer.MIN_VALUE;
    private boolean gameVisible;

    PcNoticeView(Context context, Typeface typeface) {
        super(context);
        text.setTypeface(typeface);
        // The overlay is decorative only: it takes no clicks or focus and is hidden from
        // accessibility services.
        setClickable(false);
        setFocusable(false);
        setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        for (int i = 0; i < frames.length; i++) {
            // A frame that fails to load stays null and is skipped when drawing.
            frames[i] = PcUiTextures.load(context.getAssets(), "pc/ui/notice/frame_" + i + ".png");
        }
        for (int i = 0; i < controlFrames.length; i++) {
            controlFrames[i] = PcUiTextures.load(context.getAssets(), "pc/ui/notice/control_" + i + ".png");
        }
        setVisibility(GONE);
    }

    void epoch(int value) {
        state.epoch(value);
        invalidate();
    }

    void show(PcChatFeed.Line line, String content) {
        // Notices that arrive while the game is hidden are dropped, not queued.
        if (!gameVisible) {
            return;
        }
        PcTextSizes.paint(text, line.type == 8 || line.type == 10 ? 18F : 12F, 9);
        updateMetrics();
        // updateMetrics may leave the paint at the other board's size, so the size is set again
        // before the state measures the line.
        PcTextSizes.paint(text, line.type == 8 || line.type == 10 ? 18F : 12F, 9);
        state.accept(line, content, SystemClock.uptimeMillis(), text::measureText);
        invalidate();
    }

    void setGameVisible(boolean value) {
        gameVisible = value;
        if (!value) {
            // Clearing on hide keeps old notices from showing again when the game returns.
            state.clear();
        }
        setVisibility(value ? VISIBLE : GONE);
    }

    void bounds(int left, int top, int width, float maximumScale) {
        insetLeft = left;
        insetTop = top;
        viewportWidth = width;
        // Scale fits a 553-unit layout into the width less a 16 px margin, clamped to [0.1,
        // maximumScale]; e.g. width 1122 gives 1106/553 = 2.0, capped to 1.5 if that is the
        // maximum.
        scale = Math.min(maximumScale, Math.max(0.1F, (width - 16F) / 553F));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!gameVisible) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        updateMetrics();
        state.tip.update(now);
        state.big.update(now);
        state.control.update(now);
        draw(canvas, state.tip, now);
        draw(canvas, state.big, now);
        drawControl(canvas, now);
        // Redrawing stops once every board has faded out; a later show or epoch restarts it
        // through invalidate.
        if (state.tip.visible() || state.big.visible() || state.control.visible()) {
            postInvalidateOnAnimation();
        }
    }

    private void updateMetrics() {
        int step = PcTextSizePolicy.step(9);
        if (step == measuredNoticeStep) {
            return;
        }
        measuredNoticeStep = step;
        for (PcNoticeState.Board board : new PcNoticeState.Board[]{state.tip, state.big}) {
            PcTextSizes.paint(text, board.big ? 18F : 12F, 9);
            Paint.FontMetrics metrics = text.getFontMetrics();
            // Each board stores the line height for the current size step: ceil(descent - ascent)
            // at 18 for big boards, 12 for tips.
            board.fontMetrics(PcTextSizePolicy.step(9), (int) Math.ceil(metrics.descent - metrics.ascent));
        }
    }

    private void draw(Canvas canvas, PcNoticeState.Board board, long now) {
        if (!board.visible()) {
            return;
        }
        int width = board.big ? 512 : 460;
        // Height is the larger of a minimum box and the text box; e.g. a big board with fontExtra
        // 0 and lineHeight 24 gets max(55, 57) = 57.
        int height = Math.max(board.big ? 55 + board.fontExtra * 2 : 20 + board.fontExtra * 2, board.big ? 9 + board.lineHeight * 2 : 4 + board.lineHeight);
        canvas.save();
        // Centred horizontally in scaled pixels; the big board sits 50 scaled units below the
        // inset top, the tip board 70.
        canvas.translate(insetLeft + (viewportWidth - width * scale) / 2F, insetTop + (board.big ? 50 : 70) * scale);
        canvas.scale(scale, scale);
        art.setColor(0x80000000);
        canvas.drawRect(0, 0, width, height, art);
        // The background fill left the paint at half alpha, so alpha is reset before the frame
        // bitmaps are drawn.
        art.setAlpha(255);
        if (board.big) {
            for (int i = 0; i < frames.length; i++) {
                Bitmap frame = frames[i];
                if (frame != null) {
                    canvas.drawBitmap(frame, -20 + i * 256, -12, art);
                }
            }
        }
        // Clipping keeps scrolled text inside the box; the big board also hides its top 4 units.
        canvas.clipRect(0, board.big ? 4 : 0, width, height);
        PcTextSizes.paint(text, board.big ? 18F : 12F, 9);
        text.setColor(board.big ? 0xFFF2E7C1 : Color.WHITE);
        float scroll = board.smoothPosition(now);
        int lines = board.lines.size();
        for (int i = 0; i < lines; i++) {
            String value = board.lines.get(i).text;
            text.setColor(board.lines.get(i).color);
            float textWidth = text.measureText(value);
            float x = board.big ? 3F + (500F - textWidth) / 2F : 3F;
            // A single line on the big board sits at row 18; otherwise each row starts lineHeight
            // apart, from 8 on big boards and 5 on tips.
            int row = board.big ? (lines == 1 ? 10 : board.lineHeight * i) + 8 : board.lineHeight * i + 5;
            // Subtracting the negative ascent turns the row top into a baseline, and the scroll
            // offset slides all rows up together.
            canvas.drawText(value, x, row - scroll - text.ascent(), text);
        }
        canvas.restore();
    }

    private void drawControl(Canvas canvas, long now) {
        PcNoticeState.Control control = state.control;
        if (!control.visible()) {
            return;
        }
        canvas.save();
        canvas.translate(insetLeft + (viewportWidth - 512F * scale) / 2F, insetTop + 150 * scale);
        canvas.scale(scale, scale);
        art.setColor(0x80000000);
        // The box is 20 units taller than the text area, and the bottom frame is drawn 10 units
        // below the text height.
        canvas.drawRect(0, 0, 512, control.height + 20, art);
        art.setAlpha(255);
        if (controlFrames[0] != null) {
            canvas.drawBitmap(controlFrames[0], -20, -12, art);
        }
        if (controlFrames[1] != null) {
            canvas.drawBitmap(controlFrames[1], -20, control.height + 10, art);
        }
        canvas.clipRect(0, 8, 512, control.height + 8);
        PcTextSizes.paint(text, 18F, 9);
        text.setColor(0xFFF2E7C1);
        float scroll = control.smoothPosition(now);
        int offset = 1;
        for (int i = 0; i < control.lines.size(); i++) {
            // A two-row gap separates earlier lines from new ones; with previousCount 2 and four
            // lines the offsets are 1, 2, 5, 6, giving y = offset * 23 + 8.
            if (i == control.previousCount && control.previousCount != 0) {
                offset += 2;
            }
            String value = control.lines.get(i);
            canvas.drawText(value, 3F + (500F - text.measureText(value)) / 2F, offset * 23 + 8 - scroll - text.ascent(), text);
            offset++;
        }
        canvas.restore();
    }
}
