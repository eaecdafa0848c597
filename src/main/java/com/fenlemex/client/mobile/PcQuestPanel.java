/*
 * Draws a scrollable quest list on a Canvas: eight category headers, each followed, when expanded,
 * by one row per quest of that type. Quests come from state.records first, then the legacy list.
 * Every draw rebuilds the rows and the total height through arrange, and scroll and tap later read
 * that last layout, so a tap before the first draw finds nothing. Nothing is drawn or tapped until
 * locale is set. The layout flips horizontally when PcGameLocale reports the language "ae".
 */
package com.fenlemex.client.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Function;

final class PcQuestPanel {
    /**
     * Prefix joined to every art file name before the image lookup. A null bitmap is simply not
     * drawn.
     */
    private static final String ROOT = "d:/ykor work/ui/quest_re/";
    /**
     * Indexed by Record.type and row category (0–7), in step with COLOR. These names build the
     * QUEST_UI_TEXT_ header labels.
     */
    private static final String[] CATEGORY = {"MAIN", "SUB", "LEVELUP", "EVENT", "COLLECTION", "SYSTEM", "SCROLL", "DAILY"};
    private static final String[] COLOR = {"1_main", "2_sub", "3_levelup", "4_event", "5_collection", "6_system", "7_scroll", "8_daily"};
    private final PcQuestState state;
    private final Function<String, Bitmap> image;
    private final Consumer<PcQuestState.Record> select;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * One open flag per category. open expands a single category; tap toggles one.
     */
    private final boolean[] expanded = new boolean[8];
    private final ArrayList<Row> rows = new ArrayList<>();
    /**
     * Appended after state.records with no de-duplication, so a record in both lists shows twice.
     */
    private final ArrayList<PcQuestState.Record> legacy = new ArrayList<>();
    private PcQuestLocale locale;
    private float offset;
    /**
     * Content height from the last arrange. Before the first draw it is 0, which forces offset to
     * 0.
     */
    private float total;
    private float width;
    private float height;

    PcQuestPanel(PcQuestState state, Typeface face, Function<String, Bitmap> image,
            Consumer<PcQuestState.Record> select) {
        this.state = state;
        this.image = image;
        this.select = select;
        paint.setTypeface(face);
    }

    void locale(PcQuestLocale value) { locale = value; }
    void clear() { Arrays.fill(expanded, false); offset = 0f; rows.clear(); legacy.clear(); }
    void legacy(Collection<PcQuestState.Record> records) { legacy.clear(); legacy.addAll(records); }
    private List<PcQuestState.Record> quests() {
        List<PcQuestState.Record> combined = new ArrayList<>(state.records.values());
        combined.addAll(legacy);
        return combined;
    }
    /**
     * An out-of-range category is ignored. Otherwise every other category collapses and scrolling
     * resets to the top.
     */
    void open(int category) { if (category < 0 || category >= expanded.length) return; Arrays.fill(expanded, false); expanded[category] = true; offset = 0f; }
    float offset() { return offset; }
    /**
     * Clamps to [0, total - height]. For example, total 500 and height 200 allow 0–300; content
     * shorter than the view pins offset at 0.
     */
    void scroll(float value) { offset = Math.max(0, Math.min(Math.max(0f, total - height), value)); }

    private void arrange(float viewWidth, float viewHeight, float scale, float line) {
        width = viewWidth;
        height = viewHeight;
        rows.clear();
        List<PcQuestState.Record> records = quests();
        float y = 0f;
        float headerHeight = Math.max(27f, line * 44f / Math.max(.25f, scale));
        for (int type = 0; type < 8; type++) {
            rows.add(new Row(type, null, y, headerHeight));
            y += headerHeight;
            if (!expanded[type]) continue;
            for (PcQuestState.Record record : records) {
                if (record.type != type) continue;
                // Quest rows are 43 high, or 60 when a counter line is shown, but never shorter
                // than a header.
                float rowHeight = Math.max(headerHeight, record.counterName.isEmpty() ? 43f : 60f);
                rows.add(new Row(type, record, y, rowHeight));
                y += rowHeight;
            }
        }
        total = y;
        // Re-clamps the old offset, since collapsing a category can make the content shorter than
        // the current scroll position.
        scroll(offset);
    }

    void draw(Canvas canvas, float x, float y, float viewWidth, float viewHeight,
            float scale, float line, long now) {
        if (locale == null) return;
        arrange(viewWidth, viewHeight, scale, line);
        boolean mirrored = "ae".equals(PcGameLocale.language());
        List<PcQuestState.Record> records = quests();
        canvas.save();
        canvas.translate(x, y);
        canvas.clipRect(0, 0, viewWidth, viewHeight);
        for (Row row : rows) {
            float top = row.y - offset;
            // Skips rows wholly above or below the clipped view; row.y is in content coordinates,
            // so offset is subtracted first.
            if (top + row.h < 0 || top > viewHeight) continue;
            if (row.quest == null) {
                float icon = top + (row.h - 22f) / 2f;
                art(canvas, "quest_tab_01.tga", 0, top, viewWidth, row.h - 5f, mirrored);
                art(canvas, expanded[row.category] ? "quest_up.tga" : "quest_down.tga",
                        mirrored ? viewWidth - 22f : 4f, icon + 2f, 18f, 18f, false);
                boolean hasQuest = false;
                boolean newQuest = false;
                for (PcQuestState.Record record : records) {
                    if (record.type != row.category) continue;
                    hasQuest = true;
                    // A header gets the "new" mark when any quest of its category is unconfirmed.
                    newQuest |= !record.confirmed;
                }
                String title = locale.label("QUEST_UI_TEXT_" + CATEGORY[row.category]);
                text(canvas, title, mirrored ? viewWidth - 28f : 26f, top + row.h / 2f + 3f,
                        0xffcec6b5, mirrored, viewWidth - 65f);
                if (hasQuest) art(canvas, "tabcolor_" + COLOR[row.category] + ".tga",
                        mirrored ? 20f : viewWidth - 34f, icon + 12f, 30f, 4f, false);
                if (newQuest) {
                    PcTextSizes.paint(paint, 11f, 8);
                    // Places the mark 31 px past the title's measured width, but no further than
                    // 46 px from the edge.
                    float mark = Math.min(viewWidth - 46f, paint.measureText(title) + 31f);
                    art(canvas, "quest_new.tga", mirrored ? viewWidth - mark - 8f : mark,
                            icon + 5f, 8f, 8f, false);
                }
                continue;
            }
            PcQuestState.Record value = row.quest;
            if (!value.confirmed) art(canvas, "quest_new.tga", mirrored ? viewWidth - 11f : 3f, top + 4f, 8f, 8f, false);
            float textX = mirrored ? viewWidth - 15f : 15f;
            text(canvas, locale.literal(value.title), textX, top + 14f,
                    0xffe7e2d4, mirrored, viewWidth - 25f);
            text(canvas, PcQuestLayout.clock(value, now, locale), textX, top + 30f,
                    0xffcec6b5, mirrored, viewWidth - 25f);
            if (!value.counterName.isEmpty()) {
                text(canvas, locale.literal(value.counterName) + " : " + value.counter, textX,
                        top + 46f, 0xffcec6b5, mirrored, viewWidth - 25f);
            }
            art(canvas, "quest_list_line_01.tga", 4f, top + row.h - 5f, viewWidth - 8f, 1f, false);
        }
        if (total > viewHeight) {
            paint.setColor(0x803b3832);
            canvas.drawRect(viewWidth - 3f, 0, viewWidth, viewHeight, paint);
            float thumb = Math.max(24f, viewHeight * viewHeight / total);
            // The thumb is sized by the visible fraction, with a 24 px minimum, and moved by the
            // scroll fraction. For example, view 200 and total 800 give thumb 50; offset 300 of
            // 600 gives thumbY 75. The total > viewHeight guard keeps the divisor above zero.
            float thumbY = offset / (total - viewHeight) * (viewHeight - thumb);
            paint.setColor(0xff9b8e76);
            canvas.drawRect(viewWidth - 3f, thumbY, viewWidth, thumbY + thumb, paint);
        }
        canvas.restore();
    }

    private void art(Canvas canvas, String name, float x, float y, float w, float h, boolean mirrored) {
        Bitmap bitmap = image.apply(ROOT + name);
        if (bitmap == null) return;
        paint.setColor(0xffffffff);
        canvas.save();
        // Mirrors by moving the origin to the right edge of the target box and flipping x, so the
        // box lands in the same place, reversed.
        if (mirrored) { canvas.translate(x + w, y); canvas.scale(-1f, 1f); x = 0; y = 0; }
        canvas.drawBitmap(bitmap, null, new RectF(x, y, x + w, y + h), paint);
        canvas.restore();
    }

    private void text(Canvas canvas, String value, float x, float y, int color,
            boolean rightToLeft, float maxWidth) {
        PcTextSizes.paint(paint, 11f, 8);
        paint.setColor(color);
        paint.setTextAlign(rightToLeft ? Paint.Align.RIGHT : Paint.Align.LEFT);
        String visible = value;
        if (paint.measureText(value) > maxWidth) {
            // Leaves room for the ellipsis inside maxWidth.
            int count = paint.breakText(value, true, maxWidth - paint.measureText("…"), null);
            // Avoid cutting a surrogate pair in half.
            if (count > 0 && count < value.length() && Character.isHighSurrogate(value.charAt(count - 1))) {
                count--;
            }
            visible = value.substring(0, Math.max(0, count)) + "…";
        }
        paint.setShadowLayer(.6f, 0, .6f, 0xff000000);
        canvas.drawText(visible, x, y, paint);
        // Clears the shadow because paint is shared with the art and scrollbar drawing.
        paint.clearShadowLayer();
    }

    void tap(float x, float y) {
        // Taps are in view coordinates and are tested against the width, height and rows from the
        // last draw.
        if (locale == null || x < 0 || x > width || y < 0 || y > height) return;
        float content = y + offset;
        for (Row row : rows) {
            if (content < row.y || content >= row.y + row.h) continue;
            // A quest row hands its record to the select callback; nothing in this method changes
            // expansion for it.
            if (row.quest != null) { select.accept(row.quest); return; }
            boolean hasQuest = false;
            for (PcQuestState.Record record : quests()) hasQuest |= record.type == row.category;
            // A header whose category has no quests always ends collapsed. Otherwise the tap flips
            // it. The offset is left as is and re-clamped on the next draw.
            expanded[row.category] = hasQuest && !expanded[row.category];
            return;
        }
    }

    /**
     * One laid-out line; quest is null for a category header. y and h are in unscrolled content
     * coordinates.
     */
    private static final class Row {
        final int category;
        final PcQuestState.Record quest;
        final float y;
        final float h;

        Row(int category, PcQuestState.Record quest, float y, float h) {
            this.category = category;
            this.quest = quest;
            this.y = y;
            this.h = h;
        }
    }
}
