/*
 * Draws an event overview window onto a Canvas and wires its buttons. drawList picks up to five
 * visible entries from eventIds() and draws each one through drawOverviewRow, so fixed events and
 * calendar packages share one layout. calendarRewards turns an event's reward-group strings into a
 * deduplicated list of [item, count] arrays and caches the last result. toggleCalendar swaps
 * between the two PcEventCalendar instances. Every drawing helper shares one Paint and sets its
 * color, and where needed its size and shadow, before drawing.
 */
package com.fenlemex.client.mobile;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class PcEventWindow extends FrameLayout {
    /**
     * openOverviewEvent matches a fixed event code against this array and passes the matching
     * position, not the code itself, to openGame.
     */
    private static final int[] EVENT_IDS = {4, 6, 15, 14, 17, 16};
    /**
     * Reward lists throughout are arrays of [item, count] arrays; this one holds a single pair
     * with count 1.
     */
    private static final JSONArray MOON_REWARDS = new JSONArray().put(new JSONArray().put(50011).put(1));
    /**
     * One Paint is shared by every helper, so each caller must set the color it needs rather than
     * rely on the previous draw.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final PcListScrollArt scrollArt;
    private final JSONObject rewards;
    private final PcEventCalendar calendar = new PcEventCalendar();
    private final PcEventCalendar activeSchedule = new PcEventCalendar(true);
    private PcEventState state = new PcEventState();
    /**
     * A one-entry cache keyed by object identity: drawing rows for two different packages makes
     * each call miss and rebuild.
     */
    private PcEventCalendar.Event cachedCalendarEvent;
    private JSONArray cachedCalendarRewards;
    private boolean calendarOpen;
    private float width = 335, height = 307;
    /**
     * Index of the first visible list row; drawList clamps it on every draw.
     */
    private int listBase;

    private void drawList(Canvas canvas) {
        bg(canvas, 0, 0, (int)width, (int)height, false);
        title(canvas, t("EVENT_ALARM_TITLE"), (int)width);
        drawOverviewHeader(canvas, 0, 35);
        drawCalendarButton(canvas);
        ArrayList<Integer> ids = eventIds();
        // Clamps the scroll base so a full page of five stays visible, e.g. with 8 ids the highest
        // base is 3, so a stored 7 becomes 3 and a negative value becomes 0.
        listBase = Math.max(0, Math.min(listBase, Math.max(0, ids.size() - 5)));
        if (activeSchedule.loading()) {
            text(canvas, PcEventCalendarLocale.copy(PcGameLocale.language()).loading(), 16, 72, width - 32, 20, 0xFFF0E3BC, true);
        } else if (ids.isEmpty()) {
            PcEventCalendarLocale.Copy copy = PcEventCalendarLocale.copy(PcGameLocale.language());
            calendarLargeText(canvas, copy.overviewEmpty(), 16, 64, width - 32, 18, 0xFFF0E3BC);
            text(canvas, copy.overviewHint(), 16, 83, width - 32, 16, 0xFFC7BDA8, true);
            text(canvas, copy.overviewAction(), 16, 98, width - 32, 16, 0xFFC7BDA8, true);
        } else {
            for (int pos = 0; pos < Math.min(5, ids.size()); pos++) {
                int code = ids.get(listBase + pos);
                // Rows are 47px apart starting at y 60, so the fifth row (pos 4) sits at y 248.
                int y = 60 + pos * 47;
                // Negative ids stand for calendar packages, the rest for fixed events.
                if (code < 0) {
                    PcEventCalendar.Event event = packageEvent(code);
                    ArrayList<Integer> events = packageMembers(event);
                    JSONArray eventRewards = calendarRewards(event);
                    String remaining = PcEventTimeText.remaining(event.endsAt, serverNow(), PcGameLocale.language(), this::t);
                    // Picks the join action by reward group, checked in order: easter, then summer
                    // festival, then fish. Other events that are not purely informational and have
                    // member events or a reward list get an action that opens the single member
                    // event directly, or otherwise the reward window. Any remaining case gets
                    // null.
                    Runnable join = event.rewardGroups.contains("easter_drop") ? this::openEaster
                            : event.rewardGroups.contains("summer_festival") ? this::openSummerFestival
                            : event.rewardGroups.contains("fish_event") ? this::openFishPuzzle
                            : (!isInformationalEvent(event) && (!events.isEmpty() || needsRewardWindow(eventRewards))
                            ? () -> { if (events.size() == 1) openOverviewEvent(events.get(0)); else openCalendarRewards(eventRewards); }
                            : null);
                    // Informational packages get no reward action, since they carry no items to
                    // claim.
                    Runnable reward = isInformationalEvent(event)
                            ? null : () -> openCalendarRewards(eventRewards);
                    drawOverviewRow(canvas, "package" + code, event.title, remaining, eventRewards, 0, y, join, reward);
                } else {
                    // Fixed events look up rewards by NAMES[code], except code 0, which always
                    // uses MOON_REWARDS.
                    drawOverviewRow(canvas, "event" + code, label(code),
                            PcEventTimeText.remaining(state.ends[code], serverNow(), PcGameLocale.language(), this::t),
                            code == 0 ? MOON_REWARDS : rewards.optJSONArray(NAMES[code]), 0, y, () -> openOverviewEvent(code),
                            () -> openCalendarRewards(code == 0 ? MOON_REWARDS : rewards.optJSONArray(NAMES[code])));
                }
            }
            if (ids.size() > 5) {
                // The scroll range passed is ids.size() - 5, which matches the upper bound used in
                // the clamp above.
                scrollArt.draw(canvas, 315, 60, (int)(height - 73), listBase, ids.size() - 5);
                hit("scroll", 310, 60, 25, height - 73, () -> {}, null);
            }
        }
    }

    private void drawOverviewHeader(Canvas canvas, int x, int y) {
        image(canvas, "d:/ykor work/ui/event/bg_menu_tab.sub", x + 10, y, 0, 0);
        text(canvas, t("EVENT_NAME_TITLE"), x + 10, y, 187, 21, 0xFFDEDBD0, true);
        text(canvas, t("EVENT_REWARD_TITLE"), x + 197, y, 102, 21, 0xFFDEDBD0, true);
    }

    private void drawOverviewRow(Canvas canvas, String stable, String name, String status, JSONArray calendarRewardList, int x, int y, Runnable join, Runnable reward) {
        image(canvas, "d:/ykor work/ui/event/bg_list_tab.sub", x + 15, y, 0, 0);
        artButton(canvas, stable, name, "d:/ykor work/ui/event/long_button_01.sub",
                "d:/ykor work/ui/event/long_button_02.sub", "d:/ykor work/ui/event/long_button_03.sub",
                x + 19, y + 3, join != null ? join : () -> {});
        text(canvas, status, x + 19, y + 25, 174, 16, 0xFFB4AD9E, false);
        // A null reward list counts as empty, so all three slots show the placeholder image.
        int rewardCount = calendarRewardList == null ? 0 : calendarRewardList.length();
        // Lists that need the reward window get a single button instead of inline slots. Otherwise
        // up to three slots are filled from the first entries, e.g. two rewards give two item
        // slots and one placeholder.
        if (needsRewardWindow(calendarRewardList)) {
            artButton(canvas, stable + "Rewards", t("EVENT_REWARD_CHECK"),
                    "d:/ykor work/ui/event/reward_list_button_default.sub",
                    "d:/ykor work/ui/event/reward_list_button_over.sub",
                    "d:/ykor work/ui/event/reward_list_button_down.sub", x + 202, y + 2, reward);
        } else for (int slot = 0; slot < 3; slot++) {
            int slotX = x + 202 + slot * 32, slotY = y + 7;
            image(canvas, "d:/ykor work/ui/public/slot_base.sub", slotX, slotY, 32, 32);
            if (slot < rewardCount) {
                bonusItem(canvas, calendarRewardList.optJSONArray(slot), slotX, slotY);
            } else {
                image(canvas, "d:/ykor work/ui/pet/skill_button/skill_enable_button.sub", slotX, slotY, 32, 32);
            }
        }
    }
    /**
     * Exact string matches only; a prefix or any other variant is not a marker.
     */
    static boolean metinMarker(String reward) {
        return reward.equals("calendar_metin_marker")
                || reward.equals("calendar_metin_rain_marker")
                || reward.equals("calendar_super_metin_marker");
    }

    /**
     * Returns 3 when both the rain and super markers are present, 2 for super alone, 1 for rain or
     * the plain marker, and 0 when no metin marker is present.
     */
    static int metinKind(PcEventCalendar.Event event) {
        boolean rain = event.rewardGroups.contains("calendar_metin_rain_marker");
        boolean strong = event.rewardGroups.contains("calendar_super_metin_marker");
        if (rain && strong) return 3;
        if (strong) return 2;
        if (rain || event.rewardGroups.contains("calendar_metin_marker")) return 1;
        return 0;
    }

    /**
     * True if any group is a bonus kind, whereas isInformationalEvent below needs every group to
     * be one. The OX notice counts only for the latter.
     */
    private static boolean isBonusEvent(PcEventCalendar.Event event) {
        return event.rewardGroups.stream().anyMatch(reward ->
                reward.startsWith("calendar_priv_") || reward.equals("calendar_fishing_bonus")
                        || metinMarker(reward));
    }

    private static boolean isInformationalEvent(PcEventCalendar.Event event) {
        // An event with no reward groups is never informational, because allMatch on an empty
        // stream would otherwise return true.
        return !event.rewardGroups.isEmpty() && event.rewardGroups.stream().allMatch(reward -> reward.startsWith("calendar_priv_")
                || reward.equals("calendar_fishing_bonus") || metinMarker(reward)
                || reward.equals("calendar_ox_notice"));
    }

    /**
     * Builds a new array on each call, with count 1 for every item.
     */
    private static JSONArray summerRewards() {
        JSONArray out = new JSONArray();
        int[] items = {50279, 50278, 50280, 50281, 50282, 71131, 71132, 71133, 71134};
        for (int item : items) out.put(new JSONArray().put(item).put(1));
        return out;
    }

    private JSONArray calendarRewards(PcEventCalendar.Event event) {
        // Returns the same array object on a hit, so callers share and must not alter it.
        if (cachedCalendarEvent == event) return cachedCalendarRewards;
        JSONArray out = new JSONArray();
        Set<Integer> seen = new HashSet<>();
        for (String reward : event.rewardGroups) {
            JSONArray source;
            switch (reward) {
                case "xmas_sock": source = new JSONArray().put(new JSONArray().put(50010).put(1)); break;
                case "halloween_drop": source = rewards.optJSONArray("halloween_box"); break;
                case "calendar_metin_marker":
                case "calendar_metin_rain_marker":
                case "calendar_super_metin_marker":
                    source = new JSONArray().put(new JSONArray().put(72063).put(1)); break;
                case "icecream_drop": source = rewards.optJSONArray("e_summer_event"); break;
                case "drop_moon": source = MOON_REWARDS; break;
                case "fish_event": source = new JSONArray()
                        .put(new JSONArray().put(83001).put(1))
                        .put(new JSONArray().put(83002).put(1))
                        .put(new JSONArray().put(83003).put(1)); break;
                case "summer_festival": source = summerRewards(); break;
                default: source = rewards.optJSONArray(reward); break;
            }
            // "loot_<vnum>_<count>" names a single item directly.
            if (reward.startsWith("loot_")) {
                String[] loot = reward.split("_");
                if (loot.length == 3) try {
                    int item = Integer.parseInt(loot[1]), count = Integer.parseInt(loot[2]);
                    if (item > 0 && count > 0 && count <= 200) source = new JSONArray().put(new JSONArray().put(item).put(count));
                } catch (NumberFormatException ignored) {
                }
            }
            if (source == null) continue;
            for (int entry = 0; entry < source.length(); entry++) {
                JSONArray item = source.optJSONArray(entry);
                // Keeps only entries with a positive item and count. The seen set drops later
                // entries for an item already added, so the first group that lists it wins.
                if (item != null && item.optInt(0) > 0 && item.optInt(1) > 0 && seen.add(item.optInt(0))) out.put(item);
            }
        }
        // Falls back to the event's own item when no group yielded anything. Bonus events also
        // append the title as a third element.
        if (out.length() == 0 && event.itemVnum > 0) {
            JSONArray item = new JSONArray().put(event.itemVnum).put(1);
            if (isBonusEvent(event)) item.put(event.title);
            out.put(item);
        }
        String[] durations = PcEventCalendarLocale.metinDetails(metinKind(event), PcGameLocale.language());
        // For metin events, appends the two detail strings to each matching entry after the
        // fallback has run, so the fallback item gets them too when it matches.
        if (durations != null) for (int i = 0; i < out.length(); i++) {
            JSONArray item = out.optJSONArray(i);
            if (item != null && item.optInt(0) == 72063) item.put(durations[0]).put(durations[1]);
        }
        cachedCalendarEvent = event;
        cachedCalendarRewards = out;
        return out;
    }

    private void openOverviewEvent(int code) {
        // Ignores codes outside the ends array and events whose end time is 0.
        if (code < 0 || code >= state.ends.length || state.ends[code] == 0) return;
        // Code 3 is handled exactly as code 4.
        if (code == 3) code = 4;
        if (code == 7) { openEaster(); return; }
        if (code == 0) {
            notice(label(code) + "\n\n" + PcEventCalendarLocale.moonDetails(PcGameLocale.language()));
            return;
        }
        // The search stops before the last EVENT_IDS entry, so a code found only there opens
        // nothing.
        for (int index = 0; index < EVENT_IDS.length - 1; index++) if (EVENT_IDS[index] == code) { openGame(index); break; }
    }

    private void toggleCalendar() {
        // Placement is saved and transient state cleared before the flag flips. The schedule being
        // left is closed before the other is opened.
        savePlacement();
        clearTransient();
        calendarOpen = !calendarOpen;
        (calendarOpen ? activeSchedule : calendar).close();
        (calendarOpen ? calendar : activeSchedule).open();
        position(true);
        invalidate();
    }

    private void drawCalendarButton(Canvas canvas) {
        // The button sits 63px from the right edge; at the default width of 335 that is x 272.
        float left = width - 63;
        calendarPanel(canvas, left, 4, 30, 25, true);
        paint.setColor(0xFFDFC798);
        canvas.drawRect(left + 6, 11, left + 24, 25, paint);
        paint.setColor(0xFF3C3025);
        canvas.drawRect(left + 8, 15, left + 22, 23, paint);
        paint.setColor(0xFFDFC798);
        canvas.drawRect(left + 10, 8, left + 12, 14, paint);
        canvas.drawRect(left + 18, 8, left + 20, 14, paint);
        for (int y = 0; y < 2; y++) for (int x = 0; x < 3; x++) canvas.drawRect(left + 10 + x * 4, 17 + y * 3,
                left + 12 + x * 4, 19 + y * 3, paint);
        // Registers the whole 30x25 button as one hit region that toggles the calendar.
        hit("calendar", left, 4, 30, 25, this::toggleCalendar, null);
    }

    // Draws the bitmap as a nine-slice panel with 4px borders.
    private void calendarPanel(Canvas canvas, float x, float y, int w, int h, boolean small) {
        // A missing bitmap silently skips the panel.
        Bitmap bitmap = bitmap("d:/ykor work/ui/event/".concat(small ? "long_button_01.sub" : "bg_list_tab.sub"));
        if (bitmap == null) return;
        // Source cut lines for a nine-slice, e.g. a 40x20 bitmap gives columns 0,4,36,40 and rows
        // 0,4,16,20. The corners stay 4px while the edges and center stretch to w by h.
        int[] sx = {0, 4, bitmap.getWidth() - 4, bitmap.getWidth()};
        int[] sy = {0, 4, bitmap.getHeight() - 4, bitmap.getHeight()};
        float[] dx = {x, x + 4, x + w - 4, x + w};
        float[] dy = {y, y + 4, y + h - 4, y + h};
        Paint bitmapPaint = paint;
        // This is the shared paint, so the color is reset to white here and later callers set
        // their own color again.
        bitmapPaint.setColor(0xFFFFFFFF);
        for (int row = 0; row < 3; row++) for (int column = 0; column < 3; column++)
            canvas.drawBitmap(bitmap, new Rect(sx[column], sy[row], sx[column + 1], sy[row + 1]),
                    new RectF(dx[column], dy[row], dx[column + 1], dy[row + 1]), bitmapPaint);
    }

    private void calendarArrow(Canvas canvas, String key, int x, int y, int w, int h, boolean right, Runnable action) {
        calendarPanel(canvas, x, y, w, h, true);
        paint.setColor(0xFFF0E3BC);
        // The triangle is 8px wide and 10px tall around the center. Its tip is at cx+4 when it
        // points right and at cx-4 when it points left.
        float cx = x + w / 2f, cy = y + h / 2f;
        Path arrow = new Path();
        arrow.moveTo(cx + (right ? 4 : -4), cy);
        arrow.lineTo(cx + (right ? -4 : 4), cy - 5);
        arrow.lineTo(cx + (right ? -4 : 4), cy + 5);
        arrow.close();
        canvas.drawPath(arrow, paint);
        hit(key, x, y, w, h, action, null);
    }

    private void calendarLargeText(Canvas canvas, String value, float x, float y, float fieldWidth, float fieldHeight, int color) {
        paint.setColor(color);
        PcTextSizes.paint(paint, 14, 0);
        float measured = paint.measureText(value);
        // Shrinks the font in proportion to fit the field, e.g. text measuring 250 in a field of
        // 200 is drawn at 14 * 200 / 250 = 11.2.
        if (measured > fieldWidth) PcTextSizes.paint(paint, 14 * fieldWidth / measured, 0);
        paint.setShadowLayer(1, 0, 1, 0xFF000000);
        // Centers the text horizontally by its re-measured width. It centers vertically by placing
        // the baseline midway after subtracting the font's top and bottom metrics.
        canvas.drawText(value, x + (fieldWidth - paint.measureText(value)) / 2,
                y + (fieldHeight - paint.getFontMetrics().bottom - paint.getFontMetrics().top) / 2, paint);
        // Clears the shadow so it does not carry over to later draws with the shared paint.
        paint.clearShadowLayer();
    }

}
