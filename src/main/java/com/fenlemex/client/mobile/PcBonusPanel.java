/*
 * Loads a table of bonus rows and localized total labels from assets, then draws them as a
 * fixed-size scrollable panel with a scrollbar and a word-wrapped tooltip. The caller feeds
 * numbers through update, calls draw each frame and routes touches to tap, scroll and scrollbarTo;
 * hit and scrollbar tell which area a screen point falls in. draw rebuilds the list of tappable
 * row areas that tap then searches, so tap only sees rows laid out by the last drawn frame. offset
 * is a fractional row index into the model, clamped by scroll, and every scroll closes the open
 * tooltip.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PcBonusPanel {
    /**
     * Screen-space left edge and size of the panel; draw translates by X and tap subtracts it, so
     * all drawing and hit rectangles below are panel-local.
     */
    static final float X = 250f;
    static final float WIDTH = 200f;
    static final float HEIGHT = 364f;

    private static final String ROOT = "pc/ui/bonus/";
    private final PcBonusModel model;
    private final Drawable board;
    private final Drawable valueBoard;
    private final Map<String, Bitmap> images = new HashMap<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * First visible row as a row index; draw truncates it, so 2.7 starts at row 2.
     */
    private float offset;
    private JSONObject totalLabels = new JSONObject();
    /**
     * Tappable row areas in panel-local coordinates, cleared and refilled on every draw.
     */
    private final List<Hit> hits = new ArrayList<>();
    /**
     * Tooltip text; empty means no tooltip is drawn.
     */
    private String selectedTip = "";

    PcBonusPanel(Context context, Typeface typeface, PcThinBoard thinBoard) {
        paint.setTypeface(typeface);
        PcBonusModel loadedModel = null;
        // The row table loads first, so a failure reading the totals file still keeps the model
        // and leaves totalLabels an empty object whose lookups give empty strings; a failure on
        // the rows leaves model null and ready false.
        try {
            loadedModel = PcBonusModel.load(PcAssets.open(context.getAssets(), ROOT + "rows.tsv"));
            try (InputStream input = PcAssets.open(context.getAssets(), ROOT + "totals_locale.json")) {
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int read; (read = input.read(buffer)) != -1; ) output.write(buffer, 0, read);
                totalLabels = new JSONObject(output.toString("UTF-8"));
            }
        } catch (IOException | JSONException exception) {
            Log.e("PcBonusPanel", "PC details missing", exception);
        }
        model = loadedModel;
        board = thinBoard == null ? null : thinBoard.create(context.getResources(), (int) WIDTH, (int) HEIGHT);
        if (board != null) board.setBounds(0, 0, (int) WIDTH, (int) HEIGHT);
        PcThinBoard circleThinBoard = PcThinBoard.loadCircle(context.getAssets(), ROOT);
        valueBoard = circleThinBoard == null ? null : circleThinBoard.create(context.getResources(), 50, 17);
        // Places the value box at x 65 to 115 within a 17-pixel-high slot.
        if (valueBoard != null) valueBoard.setBounds(65, 0, 115, 17);
        for (String name : new String[]{"details", "scroll_up", "scroll_down", "scroll_top", "scroll_middle", "scroll_bottom"}) {
            images.put(name, PcUiTextures.load(context.getAssets(), ROOT + name + ".png"));
        }
        for (String name : new String[]{"left", "center", "right"}) {
            // The right title piece comes from this panel's folder, while left and center come
            // from the inventory folder.
            images.put("title_" + name, PcUiTextures.load(context.getAssets(), name.equals("right") ? ROOT + "title_right_no_close.tga" : "pc/ui/inventory/titlebar_" + name + ".tga"));
            images.put("bar_" + name, PcUiTextures.load(context.getAssets(), "pc/ui/character/pattern/horizontalbar_" + name + ".tga"));
        }
    }

    /**
     * Without the model, the board or the row background image, draw does nothing.
     */
    boolean ready() { return model != null && board != null && images.get("details") != null; }
    void update(int[] values, int[] rates) { if (model != null) model.update(values, rates); }
    float offset() { return offset; }
    void scroll(float value) {
        // Clamps to 0 through maxOffset; with no model the offset stays 0.
        offset = model == null ? 0f : Math.max(0f, Math.min(model.maxOffset(), value));
        selectedTip = "";
    }

    private String locale(String key) {
        PcLocaleCatalog catalog = PcGameLocale.current();
        return catalog == null ? "" : catalog.text(key);
    }

    private String label(String key) {
        if (key.startsWith("TOTAL_")) {
            JSONArray labels = totalLabels.optJSONArray(PcGameLocale.language());
            if (labels == null) labels = totalLabels.optJSONArray("en");
            // Totals are looked up by position in the current language's array, falling back to
            // en: TOTAL_EXP 0, TOTAL_ITEM 1, TOTAL_GOLD 2, any other TOTAL_ key 3.
            int index = key.equals("TOTAL_EXP") ? 0 : key.equals("TOTAL_ITEM") ? 1 : key.equals("TOTAL_GOLD") ? 2 : 3;
            return labels == null ? "" : labels.optString(index);
        }
        return locale(key);
    }

    private void bitmap(Canvas canvas, String key, float x, float y, float width, float height) {
        Bitmap image = images.get(key);
        if (image == null) return;
        // The paint is shared, so it is reset to opaque white; a leftover translucent color such
        // as the tooltip's would otherwise fade the bitmap.
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(image, null, new RectF(x, y, x + width, y + height), paint);
    }

    private void text(Canvas canvas, String value, float x, float y, float size, int color) {
        paint.setColor(color);
        PcTextSizes.paint(paint, size, Typeface.NORMAL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setShadowLayer(.6f, 0f, .6f, 0xff000000);
        canvas.drawText(value, x, y, paint);
        // Cleared so the shadow does not carry into later bitmap and rectangle draws on the same
        // paint.
        paint.clearShadowLayer();
    }

    // Draws a three-part bar, tiling the center slice between the end caps.
    private void bar(Canvas canvas, String name, float x, float y, float width) {
        Bitmap left = images.get(name + "_left"), center = images.get(name + "_center"), right = images.get(name + "_right");
        if (left == null || center == null || right == null) return;
        bitmap(canvas, name + "_left", x, y, left.getWidth(), left.getHeight());
        canvas.save();
        // The clip trims the last center tile where it would overrun the right cap.
        canvas.clipRect(x + left.getWidth(), y, x + width - right.getWidth(), y + center.getHeight());
        for (float pattern = x + left.getWidth(); pattern < x + width - right.getWidth(); pattern += center.getWidth())
            bitmap(canvas, name + "_center", pattern, y, center.getWidth(), center.getHeight());
        canvas.restore();
        bitmap(canvas, name + "_right", x + width - right.getWidth(), y, right.getWidth(), right.getHeight());
    }

    void draw(Canvas canvas) {
        if (!ready()) return;
        canvas.save();
        canvas.translate(X, 0);
        board.draw(canvas);
        paint.setColor(Color.WHITE);
        PcTitleBar.draw(canvas, paint, images.get("title_left"), images.get("title_center"), images.get("title_right"), 6, 7, 187);
        text(canvas, locale("DETAILS_TITLE"), 99, 23, 10, 0xfff0dfc0);

        hits.clear();
        // Thirteen 24-pixel slots start at y 39. A header row (point -1) draws a bar and a -2 row
        // leaves a blank slot, each taking one slot; any other row takes two, its label then its
        // value box below.
        for (int row = (int) offset, slot = 0; row < model.rows.size() && slot < 13; row++) {
            PcBonusModel.Row bonus = model.rows.get(row);
            float y = 39 + slot * 24;
            if (bonus.point == -1) {
                bar(canvas, "bar", 10, y, 163);
                text(canvas, label(bonus.label), 91.5f, y + 12, 10, 0xffeee6d5);
                slot++;
                continue;
            }
            if (bonus.point == -2) {
                slot++;
                continue;
            }
            bitmap(canvas, "details", 10, y, 163, 17);
            String labelText = label(bonus.label);
            float labelSize = 10;
            PcTextSizes.paint(paint, labelSize, Typeface.NORMAL);
            // Labels wider than 156 px are shrunk in proportion but not below 8: a 195 px label at
            // size 10 becomes 156 * 10 / 195 = 8.
            if (paint.measureText(labelText) > 156) labelSize = Math.max(8, 156f * 10f / paint.measureText(labelText));
            text(canvas, labelText, 90, y + 12, labelSize, 0xffeee6d5);
            // The tap area spans the label slot and the value slot beneath it.
            hits.add(new Hit(new RectF(8, y - 3, 173, y + 23), bonus));
            // In the last slot only the label fits, so the value is skipped.
            if (slot + 1 >= 13) {
                slot++;
                continue;
            }
            canvas.save();
            // The pre-increment moves into the value slot, so the value box and text draw at
            // slot-local coordinates.
            canvas.translate(0, 39 + ++slot * 24);
            if (valueBoard != null) valueBoard.draw(canvas);
            text(canvas, model.value(bonus), 90, 12, 10, 0xffeee6d5);
            canvas.restore();
            slot++;
        }
        bitmap(canvas, "scroll_up", 176, 31, 17, 17);
        bitmap(canvas, "scroll_down", 176, 338, 17, 17);
        paint.setColor(0xff131313);
        canvas.drawRect(176, 48, 193, 338, paint);
        // The thumb runs from y 51 at offset 0 to 322 at maxOffset, reaching 338 with its 16-pixel
        // height.
        float thumb = 51 + (model.maxOffset() == 0 ? 0 : offset / model.maxOffset()) * 271;
        bitmap(canvas, "scroll_top", 179, thumb, 10, 4);
        bitmap(canvas, "scroll_middle", 179, thumb + 4, 10, 8);
        bitmap(canvas, "scroll_bottom", 179, thumb + 12, 10, 4);
        if (!selectedTip.isEmpty()) {
            List<String> wrappedLines = new ArrayList<>();
            PcTextSizes.paint(paint, 10, Typeface.NORMAL);
            for (String sourceLine : selectedTip.split("\n")) {
                StringBuilder line = new StringBuilder();
                for (String word : sourceLine.split(" ")) {
                    // Greedy wrap at 170 px; a single word wider than that still gets a line of
                    // its own, since an empty line is never broken.
                    if (line.length() > 0 && paint.measureText(line + " " + word) > 170) {
                        wrappedLines.add(line.toString());
                        line.setLength(0);
                    }
                    if (line.length() > 0) line.append(' ');
                    line.append(word);
                }
                if (line.length() > 0) wrappedLines.add(line.toString());
            }
            // Each line takes 14 px plus 16 of padding, capped at 280 and anchored 8 px above the
            // panel bottom: three lines give height 58 at y 298. Lines beyond the capped height
            // are dropped.
            float height = Math.min(280, wrappedLines.size() * 14 + 16);
            float y = HEIGHT - height - 8;
            paint.setColor(0xf0151515);
            canvas.drawRoundRect(new RectF(5, y, 195, y + height), 4, 4, paint);
            for (int line = 0; line < wrappedLines.size() && line * 14 + 16 < height; line++)
                text(canvas, wrappedLines.get(line), 100, y + 14 + line * 14, 10, 0xffffe0a0);
        }
        canvas.restore();
    }

    /**
     * Inverse of the thumb formula in draw: y 51 maps to offset 0 and y 322 to maxOffset; scroll
     * clamps anything outside.
     */
    void scrollbarTo(float y) { scroll(model == null ? 0 : (y - 51) / 271 * model.maxOffset()); }
    void tap(float x, float y) {
        x -= X;
        // The column from 173 is the scrollbar: above 48 is the up arrow and from 338 the down
        // arrow, each moving one row, and anything between jumps to the touched position.
        if (x >= 173) {
            if (y < 48) scroll(offset - 1);
            else if (y >= 338) scroll(offset + 1);
            else scrollbarTo(y);
            return;
        }
        // A tap on a recorded row opens its tip text; anywhere else closes the tooltip.
        for (Hit hit : hits) {
            if (hit.area.contains(x, y)) {
                selectedTip = label(hit.row.tip);
                return;
            }
        }
        selectedTip = "";
    }
    /**
     * Takes screen coordinates, unlike the panel-local ones used inside draw and tap.
     */
    boolean hit(float x, float y) { return x >= X && x < X + WIDTH && y >= 0 && y < HEIGHT; }
    boolean scrollbar(float x) { return x - X >= 173; }

    private static final class Hit { final RectF area; final PcBonusModel.Row row; Hit(RectF area, PcBonusModel.Row row) { this.area = area; this.row = row; } }
}
