/*
 * Shows a fixed-size panel for choosing background music and turns touches on it into scrolling,
 * row selection and button actions. The list always starts with a default entry at index 0,
 * followed by the audio catalog's music names. The view draws a board, a title bar, up to twelve
 * clipped rows, a scroll bar and three labelled buttons. The view starts hidden: open() shows it
 * and raises its parent, and close() hides it again. On OK, the chosen name is passed to the audio
 * object, or the default file for row 0. release() recycles the loaded art once the view is no
 * longer drawn.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

final class PcMusicListView extends View {

    /**
     * Unscaled panel size; hitScreen multiplies both by the parent's X scale to compare with
     * screen coordinates.
     */
    static final int WIDTH = 170;
    static final int HEIGHT = 300;

    /**
     * Twelve rows of 17 pixels span y 50 to 254, which fits inside the list clip that ends at 255.
     */
    private static final int ROW_HEIGHT = 17;
    private static final int VISIBLE_ROWS = 12;
    /**
     * Row 0 plays this file instead of a catalog name.
     */
    private static final String DEFAULT_MUSIC = "m2bg.mp3";

    private final PcGameAudio audio;
    private final Drawable board;
    private final PcButtonSkin button;
    private final PcButtonSkin close;
    private final PcListScrollArt scroll;
    private final Bitmap left, mid, right;
    private final List<String> files = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * First visible row index, kept between 0 and files.size() - 12, or at 0 when there are fewer
     * than twelve entries.
     */
    private int base;
    /**
     * -1 means nothing is chosen, which keeps OK inert.
     */
    private int selected = -1;
    /**
     * downY is the y the next drag step is measured from; dragged makes the following ACTION_UP do
     * nothing.
     */
    private float downY;
    private boolean dragged;

    PcMusicListView(Context context, Typeface typeface, PcThinBoard board,
                    PcGameAudio audio) {
        super(context);
        this.audio = audio;
        paint.setTypeface(typeface);
        PcTextSizes.paint(paint, 11, Typeface.NORMAL);
        this.board = board.create(getResources(), WIDTH, HEIGHT);
        this.board.setBounds(0, 0, WIDTH, HEIGHT);
        button = PcButtonSkin.load(context.getAssets(), "pc/ui/system/",
                "small_button_01.sub", "small_button_02.sub", "small_button_03.sub");
        close = PcButtonSkin.load(context.getAssets(), "pc/ui/taskbar/",
                "close_button_01.sub", "close_button_02.sub", "close_button_03.sub");
        scroll = new PcListScrollArt(context.getAssets());
        left = PcUiTextures.load(context.getAssets(), "pc/ui/inventory/titlebar_left.tga");
        mid = PcUiTextures.load(context.getAssets(), "pc/ui/inventory/titlebar_center.tga");
        right = PcUiTextures.load(context.getAssets(), "pc/ui/inventory/titlebar_right.tga");
        // This label is never drawn, because onDraw swaps row 0 for localized text and OK swaps it
        // for DEFAULT_MUSIC.
        files.add("Fenlemex Standart Müziği");
        files.addAll(audio.catalog.music);
        setVisibility(GONE);
        setSoundEffectsEnabled(false);
    }

    /**
     * Raises the parent rather than this view, so the parent must be a View.
     */
    void open() {
        setVisibility(VISIBLE);
        ((View) getParent()).bringToFront();
    }

    void close() {
        setVisibility(GONE);
    }

    /**
     * Hidden views never hit; the on-screen rectangle is WIDTH and HEIGHT scaled by the parent's X
     * scale on both axes.
     */
    boolean hitScreen(float screenX, float screenY) {
        if (getVisibility() != VISIBLE) return false;
        int[] location = new int[2];
        getLocationOnScreen(location);
        float scale = ((View) getParent()).getScaleX();
        return screenX >= location[0] && screenY >= location[1]
                && screenX < location[0] + WIDTH * scale
                && screenY < location[1] + HEIGHT * scale;
    }

    /**
     * A null value, or one equal to the key itself, counts as a missing translation.
     */
    private String text(String key, String fallback) {
        String value = PcGameLocale.current().text(key);
        return value == null || value.equals(key) ? fallback : value;
    }

    @Override protected void onDraw(Canvas canvas) {
        board.draw(canvas);
        paint.setColor(Color.WHITE);
        PcTitleBar.draw(canvas, paint, left, mid, right, 8, 7, 154);
        paint.setColor(0xFFDDDDDD);
        String title = text("MUSICLIST_TITLE", "Müzik Listesi");
        canvas.drawText(title, 80f - paint.measureText(title) / 2f, 22, paint);
        if (close != null) close.draw(canvas, WIDTH - 26, 9, false);

        canvas.save();
        // Clips to the list area so rows and the highlight stay clear of the scroll bar and the
        // buttons.
        canvas.clipRect(15, 50, WIDTH - 32, 255);
        // Stops at twelve rows or at the end of the list; for example, 15 entries with base 3
        // draws indices 3 to 14.
        for (int row = 0; row < VISIBLE_ROWS && base + row < files.size(); row++) {
            if (base + row == selected) {
                paint.setColor(0x7F777777);
                // Highlights exactly one row; row 2 covers y 84 to 101.
                canvas.drawRect(15, 50 + row * ROW_HEIGHT, WIDTH - 32,
                        67 + row * ROW_HEIGHT, paint);
            }
            paint.setColor(0xFFDDDDDD);
            String value = base + row == 0
                    ? text("OPTION_MUSIC_DEFAULT_THEMA", "Fenlemex") : files.get(base + row);
            canvas.drawText(value, 15, 63 + row * ROW_HEIGHT, paint);
        }
        canvas.restore();
        // The scroll range is size - 12, floored at 0, so 15 entries give 0 to 3.
        scroll.draw(canvas, WIDTH - 27, 40, 220, base,
                Math.max(0, files.size() - VISIBLE_ROWS));

        String[] labels = {
                text("OK", "Tamam"), text("CANCEL", "İptal"), text("MARKLIST_REFRESH", "Yenile")
        };
        for (int i = 0; i < labels.length; i++) {
            // Buttons are drawn 45 pixels apart from x 15, and each label is centred 20 pixels
            // into its button.
            int x = 15 + i * 45;
            if (button != null) button.draw(canvas, x, 265, false);
            paint.setColor(0xFFDDDDDD);
            canvas.drawText(labels[i], x + 20 - paint.measureText(labels[i]) / 2f, 279,
                    paint);
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX(), y = event.getY();
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            downY = y;
            dragged = false;
            // A press on the right 27-pixel strip moves the thumb at once and is marked as a drag,
            // so releasing it selects nothing.
            if (x >= WIDTH - 27 && y >= 40 && y < 260) {
                base = scroll.touch(action, y - 40, 220,
                        Math.max(0, files.size() - VISIBLE_ROWS), base, 1);
                dragged = true;
            }
            invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE && y >= 40 && y < 260) {
            if (x >= WIDTH - 27) {
                base = scroll.touch(action, y - 40, 220,
                        Math.max(0, files.size() - VISIBLE_ROWS), base, 1);
                dragged = true;
            } else if (Math.abs(y - downY) >= ROW_HEIGHT) {
                // Math.max is applied last, so base stays at 0 when fewer than twelve entries make
                // size - 12 negative.
                base = Math.max(0, Math.min(files.size() - VISIBLE_ROWS,
                        base + Math.round((downY - y) / ROW_HEIGHT)));
                downY = y;
                dragged = true;
            }
            invalidate();
            return true;
        }
        // Only a release that did not scroll acts; every other action is consumed with no effect.
        if (action != MotionEvent.ACTION_UP || dragged) return true;
        if (y < 29 && x > WIDTH - 28) close();
        else if (y >= 265 && y < 288) {
            if (x >= 15 && x < 55) {
                // OK stays inert until a row is selected.
                if (selected >= 0) {
                    audio.selectMusic(selected == 0 ? DEFAULT_MUSIC : files.get(selected));
                    close();
                }
            } else if (x >= 60 && x < 100) {
                close();
            } else if (x >= 105 && x < 145) {
                // Refresh only resets scrolling and the selection; the entries themselves are left
                // as they are.
                base = 0;
                selected = -1;
            }
        } else if (y >= 50 && y < 50 + VISIBLE_ROWS * ROW_HEIGHT && x < WIDTH - 27) {
            // Turns a tap into a row; y 100 with base 3 gives 3 + (50 / 17 = 2) = 5, and taps
            // below the last entry are ignored.
            int index = base + (int) ((y - 50) / ROW_HEIGHT);
            if (index < files.size()) selected = index;
        }
        invalidate();
        // Runs on every undragged release, even one that hits nothing, so each tap plays the click
        // sound.
        performClick();
        return true;
    }

    @Override public boolean performClick() {
        super.performClick();
        audio.click();
        return true;
    }

    /**
     * After this the title bar bitmaps are recycled, so the view must not be drawn again.
     */
    void release() {
        scroll.release();
        if (button != null) button.release();
        if (close != null) close.release();
        for (Bitmap bitmap : new Bitmap[]{left, mid, right}) {
            if (bitmap != null) bitmap.recycle();
        }
    }
}
