/*
 * Draws an in-game event window onto a Canvas and turns taps into state changes and server
 * requests. The window can show a month calendar of events, a scrollable reward grid, or one of
 * several mini-game pages. Each draw pass registers named tap regions through hit() with their
 * actions, and activate() dispatches button names to local toggles or to send() calls. The reward
 * grid opens in a second PcEventWindow in rewardOnly mode; it is a child view that is created once
 * and reused. The draw methods and activate() share one set of state fields, such as game,
 * helpPage, snowPage, listBase and the calendar.
 */
package com.fenlemex.client.mobile;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.Log;
import android.widget.FrameLayout;

import java.io.IOException;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class PcEventWindow extends FrameLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final PcThinBoard board, thin;
    private final PcItemSizes itemSizes;
    private final PcEventCalendar calendar = new PcEventCalendar();
    private final PcListScrollArt scrollArt;
    private final JSONObject rewards;
    private final Map<String, PcUiLayout> layouts = new HashMap<>();
    private final ArrayList<Hit> hits = new ArrayList<>();
    private final Host host;
    private boolean opened;
    /**
     * Starts at -1 and is copied into the reward child window so that both share the same value.
     */
    private int epoch = -1;
    /**
     * game starts at -1, which means no mini-game is selected. challenge is kept within 1..5 by
     * the arrow buttons.
     */
    private int main, rewardEvent, game = -1, challenge = 1, listBase, flowerAmount, snowPage, helpPage, helpMax;
    private boolean discardConfirm = true, resultConfirm = true, flowerChoices, rewardOnly, probabilityOpen;
    /**
     * Created lazily on the first calendar reward request and reused afterwards.
     */
    private PcEventWindow rewardWindow;
    /**
     * When non-null, this takes precedence over rewardEvent as the source of the reward grid.
     */
    private JSONArray calendarRewardList;
    private PcEventState state = new PcEventState();
    /**
     * Uptime in milliseconds of the last accepted flower exchange, used to throttle repeated taps.
     */
    private long exchangeAt;
    /**
     * Size in layout units before scaling; windowX and windowY start at -1 until a position is
     * assigned.
     */
    private float width = 335, height = 307, scale = 1, windowX = -1, windowY = -1;

    /**
     * Lays out the calendar with the month header and arrows at the top, a 6x7 day grid in the
     * middle, and the selected day's event details below. Day cells and the arrows register hit
     * regions that change the calendar selection.
     */
    private void drawCalendar(Canvas canvas) {
        String language = PcGameLocale.language();
        PcEventCalendarLocale.Copy copy = PcEventCalendarLocale.copy(language);
        Locale locale = PcEventCalendarLocale.locale(language);
        int panelWidth = (int) width, panelHeight = (int) height;
        bg(canvas, 0, 0, panelWidth, panelHeight, false);
        title(canvas, copy.title(), 416);
        drawCalendarButton(canvas);
        calendarPanel(canvas, 114, 35, 188, 23, true);
        calendarArrow(canvas, "previousMonth", 82, 35, 28, 23, false, () -> calendar.move(-1));
        calendarArrow(canvas, "nextMonth", 306, 35, 28, 23, true, () -> calendar.move(1));
        calendarPanel(canvas, 12, 64, 392, 198, false);
        // Splits the weekday names on single spaces; the loop reads exactly seven tokens.
        String[] weekdays = copy.weekdays().split(" ");
        for (int index = 0; index < 7; index++) {
            float x = 14 + index * 55f, y = 67;
            calendarPanel(canvas, x, y, 56, 21, true);
            text(canvas, weekdays[index], x, y, 56, 21, 0xFFF0E3BC, true);
        }
        if (calendar.month != null) {
            // Appends " +" to the month title when the calendar reports truncated data.
            calendarLargeText(canvas, DateTimeFormatter.ofPattern("MMMM yyyy", locale).format(calendar.month) + (calendar.truncated ? " +" : ""), 114, 35, 188, 23, 0xFFF0E3BC);
            // ISO day-of-week runs from Monday=1, so the grid starts on Monday. For a month that
            // begins on a Wednesday (3), there are two leading days and the cursor starts on the
            // Monday before.
            int leadingDays = calendar.month.atDay(1).getDayOfWeek().getValue() - 1;
            LocalDate monthCursor = calendar.month.atDay(1).minusDays(leadingDays);
            // 42 cells are six full weeks, which covers any month plus the spill-over days from
            // the months on either side.
            for (int index = 0; index < 42; index++) {
                LocalDate date = monthCursor.plusDays(index);
                boolean visibleMonth = YearMonth.from(date).equals(calendar.month);
                int day = date.getDayOfMonth(), column = index % 7, row = index / 7;
                // Cells step 55 wide and 28 tall but are drawn 56 by 29, so neighbouring borders
                // overlap by one pixel.
                float dayLeft = 14 + column * 55f;
                float dayTop = 88 + row * 28f;
                float dayRight = dayLeft + 56f;
                float dayBottom = dayTop + 29f;

                Bitmap visual = bitmap("d:/ykor work/ui/event/bg_list_tab.sub");
                if (visual != null) {
                    paint.setColor(0xFFFFFFFF);
                    canvas.drawBitmap(visual,
                            new Rect(4, 4, visual.getWidth() - 4, visual.getHeight() - 4),
                            new RectF(dayLeft, dayTop, dayRight, dayBottom), paint);
                }
                // Cell border: light top and left edges, dark bottom and right edges.
                paint.setColor(0xFF9B8B70);
                canvas.drawRect(dayLeft, dayTop, dayRight, dayTop + 1, paint);
                canvas.drawRect(dayLeft, dayTop, dayLeft + 1, dayBottom, paint);
                paint.setColor(0xFF494237);
                canvas.drawRect(dayLeft + 1, dayBottom - 1, dayRight, dayBottom, paint);
                canvas.drawRect(dayRight - 1, dayTop + 1, dayRight, dayBottom, paint);

                // Only cells of the shown month can be selected; otherwise the same day number in
                // an adjacent month would light up too.
                if (visibleMonth && day == calendar.day) {
                    for (int line = 1; line < 28; line++) {
                        paint.setColor((30 + line * 2 << 24) | 0x9D4C00);
                        canvas.drawRect(dayLeft + 1, dayTop + line, dayRight - 1, dayTop + line + 1f, paint);
                    }
                    outline(canvas, dayLeft + 1, dayTop + 1, 53, 26, 0xFFFFBC25);
                }
                calendarLargeText(canvas, Integer.toString(day), dayLeft, dayTop + 1, 56, 23,
                        visibleMonth ? 0xFFF0E3BC : 0xFF8C8776);
                if (visibleMonth && !calendar.events(day).isEmpty()) {
                    // Today is taken from server seconds at a fixed three-hour UTC offset. The dot
                    // is red for past days, green for today and amber for future days.
                    LocalDate currentDate = Instant.ofEpochSecond(serverNow()).atOffset(ZoneOffset.ofHours(3)).toLocalDate();
                    paint.setColor(date.isBefore(currentDate) ? 0xFFFF4D4D
                            : date.equals(currentDate) ? 0xFF48D36B : 0xFFFFBC25);
                    canvas.drawCircle(dayLeft + 28, dayTop + 24, 2f, paint);
                }
                // The tap area matches the 55x28 grid step rather than the 56x29 drawn size, so
                // overlapping borders do not double-register.
                if (visibleMonth) hit("day" + day, dayLeft, dayTop, 55, 28, () -> calendar.select(day), null);
            }
        }
        calendarPanel(canvas, 12, 268, 392, 106, false);
        calendarPanel(canvas, 15, 271, 386, 25, true);
        paint.setColor(0x886B300B); canvas.drawRect(19, 275, 397, 292, paint);
        if (calendar.month != null) {
            String selectedTitle = DateTimeFormatter.ofPattern("d MMMM EEEE", locale)
                    .format(calendar.month.atDay(calendar.day));
            // Page numbers are shown 1-based, so page 0 of 3 displays as "(1/3)".
            String displayedTitle = calendar.pages() > 1
                    ? selectedTitle + "  (" + (calendar.page + 1) + "/" + calendar.pages() + ")"
                    : selectedTitle;
            text(canvas, displayedTitle, 45, 271, 326, 25, 0xFFF0E3BC, true);
        }
        drawOverviewHeader(canvas, 40, 301);
        List<PcEventCalendar.Event> dayEvents = calendar.events(calendar.day);
        // Loading takes priority over unavailable, and unavailable takes priority over an empty
        // day.
        if (calendar.loading() || calendar.unavailable() || dayEvents.isEmpty()) {
            text(canvas, calendar.loading() ? copy.loading()
                    : calendar.unavailable() ? copy.unavailable() : copy.empty(),
                    24, 324, 368, 43, 0xFF8C8776, true);
        } else {
            // Clamps the page to the last event in case the page index exceeds this day's event
            // count.
            PcEventCalendar.Event event = dayEvents.get(Math.min(calendar.page, dayEvents.size() - 1));
            JSONArray eventRewards = calendarRewards(event);
            // The event's reward group tags choose the detail opener. Informational events get no
            // rewards action at all.
            drawOverviewRow(canvas, "calendarEvent", event.title, event.interval,
                    eventRewards, 40, 324, event.rewardGroups.contains("easter_drop")
                    ? PcEventWindow.this::openEaster : event.rewardGroups.contains("summer_festival")
                    ? PcEventWindow.this::openSummerFestival : event.rewardGroups.contains("fish_event")
                    ? PcEventWindow.this::openFishPuzzle : null,
                    isInformationalEvent(event) ? null : () -> openCalendarRewards(eventRewards));
        }
        if (calendar.pages() > 1) {
            calendarArrow(canvas, "previousPage", 18, 271, 22, 25, false,
                    () -> calendar.movePage(-1));
            calendarArrow(canvas, "nextPage", 376, 271, 22, 25, true,
                    () -> calendar.movePage(1));
        }
    }

    /**
     * Hours are not wrapped, so 3725 seconds gives "1:02:05" and 90000 seconds gives "25:00:00".
     */
    private static String duration(long seconds) {
        return String.format(Locale.ROOT, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }


    /**
     * Shows a reward list in the child window, but only when the reward layout says the list needs
     * one.
     */
    private void openCalendarRewards(JSONArray rewardList) {
        if (!needsRewardWindow(rewardList)) return;
        dismissItem();
        if (rewardWindow == null) {
            try {
                // If construction throws, rewardWindow stays null, so the next request tries
                // again.
                rewardWindow = new PcEventWindow(getContext(), paint.getTypeface(), board, thin, host);
                rewardWindow.rewardOnly = true;
                addView(rewardWindow, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            } catch (IOException rewardError) {
                Log.e("PcEventWindow", "Cannot open event rewards", rewardError);
                return;
            }
        }
        PcEventWindow window = rewardWindow;
        // Resets the child's scroll position and game selection so that nothing from an earlier
        // list carries over.
        window.clearTransient();
        window.epoch = epoch;
        window.main = main;
        window.calendarRewardList = rewardList;
        window.listBase = 0;
        window.game = -1;
        window.opened = true;
        window.setVisibility(VISIBLE);
        // The clamp below uses the child's width and scale as they stand after position(true). For
        // example, windowX 100 at scale 1.5 becomes 130, capped so the child's right edge stays
        // inside this view.
        window.position(true);
        // Offset from this window, clamped to stay on screen.
        window.windowX = Math.max(0, Math.min(windowX + 20 * scale,
                getWidth() - window.width * window.scale));
        window.windowY = Math.max(0, Math.min(windowY + 115 * scale,
                getHeight() - window.height * window.scale));
        window.bringToFront();
        window.invalidate();
    }

    private boolean showingRewards() {
        return calendarRewardList != null || rewardEvent != 0;
    }

    /**
     * optJSONArray yields null for a missing name, and drawRewards then stops after drawing the
     * title.
     */
    private JSONArray rewardItems() {
        return calendarRewardList != null
                ? calendarRewardList : rewards.optJSONArray(NAMES[rewardEvent]);
    }

    private boolean needsRewardWindow(JSONArray rewardList) {
        return PcEventRewardLayout.needsWindow(rewardList, itemSizes);
    }

    private PcEventRewardLayout rewardLayout;
    private JSONArray layoutRewards;

    /**
     * The cached layout is keyed by the identity of the reward array, so it is rebuilt whenever a
     * different array instance is supplied.
     */
    private PcEventRewardLayout rewardLayout() {
        JSONArray rewardList = rewardItems();
        if (rewardLayout == null || rewardList != layoutRewards) {
            layoutRewards = rewardList;
            rewardLayout = new PcEventRewardLayout(rewardList, itemSizes);
        }
        return rewardLayout;
    }

    /**
     * With 8 layout rows the limit is 3, so listBase can range over 0..3.
     */
    private int rewardScrollLimit() {
        PcEventRewardLayout layout = rewardLayout();
        // Five rows are visible at once.
        return Math.max(0, layout.rows - 5);
    }

    private void drawRewards(Canvas canvas) {
        bg(canvas, 0, 0, (int) width, (int) height, false);
        title(canvas, t("EVENT_REWARD_LIST_TITLE"), (int) width);
        if (rewardItems() == null) return;
        int maxBase = rewardScrollLimit();
        // Clamped on every draw so that a shorter list never leaves the offset past its end.
        listBase = Math.max(0, Math.min(listBase, maxBase));
        // Full 5x5 grid of reward slots.
        for (int cell = 0; cell < 25; cell++)
            image(canvas, "d:/ykor work/ui/public/slot_base.sub",
                    8 + cell % 5 * 32, 31 + cell / 5 * 32, 32, 32);
        for (PcEventRewardLayout.Entry entry : rewardLayout().entries) {
            // listBase counts rows, so it is multiplied by five cells. For cell 22 with listBase
            // 2, visible is 12, which is row 2.
            int visible = entry.cell - listBase * 5;
            // Skips entries that start above the view or would extend past row five. In row 2, a
            // height of 3 fits exactly, but a height of 4 is skipped.
            if (visible < 0 || visible / 5 + entry.height > 5) continue;
            // Rewards with a third field are drawn as bonus items.
            if (entry.reward.optString(2, "").isEmpty()) {
                item(canvas, entry.reward.optInt(0), entry.reward.optInt(1),
                        8 + visible % 5 * 32, 31 + visible / 5 * 32, entry.height);
            } else bonusItem(canvas, entry.reward, 8 + visible % 5 * 32, 31 + visible / 5 * 32);
        }
        if (maxBase > 0) {
            scrollArt.draw(canvas, 170, 31, 160, listBase, maxBase);
            // The scroll track gets a hit region with a no-op action.
            hit("scroll", 168, 31, 24, 160, () -> {}, null);
        }
    }

    /**
     * Each branch only changes fields or sends a request; the single invalidate at the end redraws
     * the result.
     */
    private void activate(String name) {
        switch (name) {
            case "confirm_check_button" -> {
                // The same checkbox controls the discard confirmation in game 0 and the result
                // confirmation in every other game.
                if (game == 0) discardConfirm = !discardConfirm; else resultConfirm = !resultConfirm;
            }
            case "main_exchange_button" -> exchangeFlower(0);
            // Flips snowPage between 0 and 1.
            case "exchange_reward_button" -> snowPage = 1 - snowPage;
            case "snowflake_stick_exchange_button" -> snowExchange(1);
            case "reward_pet_exchange_button" -> snowExchange(2);
            case "reward_mount_exchange_button" -> snowExchange(3);
            case "down_arrow_button" -> challenge = Math.max(1, challenge - 1);
            case "up_arrow_button" -> challenge = Math.min(5, challenge + 1);
            case "game_start_button" -> {
                if (ready()) {
                    // Copies the field into a local so that the confirmation callback uses the
                    // game that was active when the tap happened.
                    int game = this.game;
                    // Only game 2 scales by the challenge level; the other games always cost one
                    // unit.
                    int maxChallenge = game == 2 ? challenge : 1;
                    // For challenge 3, flags[game][1] must be at least 3 and the gold must be at
                    // least 90,000.
                    if (state.flags[game][1] < maxChallenge
                            || host.gold() < maxChallenge * 30_000L) {
                        // Indexed by game, so this branch relies on game being 0..2.
                        String[] prefix = {"OKEY", "YUTNORI", "CATCHKING"};
                        host.notice(t(prefix[game] + "_EVENT_MESSAGE_NOT_ENOUGHT_ITEM"));
                    } else {
                        String confirmationKey = game == 0 ? "MINI_GAME_RUMI_START_QUESTION"
                                : game == 1 ? "MINI_GAME_YUTNORI_START_QUESTION"
                                : "MINI_GAME_CATCHKING_START_QUESTION";
                        String prompt = game == 2
                                ? fmt(confirmationKey, 30_000 * maxChallenge,
                                host.itemName(79_604), maxChallenge)
                                : fmt(confirmationKey, 30_000, 1);
                        // The request is sent only after the player confirms the question.
                        question(prompt, () ->
                                send(game, game == 0 ? 1 : 0, game == 2 ? maxChallenge : 0, 0));
                    }
                }
            }
            case "prob_select_button" -> probabilityOpen = !probabilityOpen;
            case "yut_throw_button" -> { if (enabled(name)) send(1, 4, 1, 0); }
            case "reward_button" -> {
                if (enabled(name)) {
                    // Game 1 always asks the server for its reward. Game 2 asks only while
                    // kingReward is negative; once it is known, the game simply returns to its
                    // description.
                    if (game == 1) send(1, 7, 0, 0);
                    else if (state.kingReward < 0) send(2, 3, 0, 0);
                    else {
                        state.playing[2] = false;
                        helpPage = 0;
                        position(true);
                    }
                }
            }
            case "game_exit_button" -> question(t("MINI_GAME_RUMI_EXIT_QUESTION"), () -> send(0, 0, 0, 0));
            case "help_button" -> {
                helpPage = 0; snowPage = 0;
            }
            case "prev_button" -> helpPage = Math.max(0, helpPage - 1);
            case "next_button" -> helpPage = Math.min(helpMax, helpPage + 1);
            case "spin_button" -> { if (enabled(name)) send(5, 0, 0, 0); }
            default -> {
                // The last character gives the exchange type, so "shoot_list_exchange_button_2"
                // calls exchangeFlower(2). Only single-digit suffixes parse correctly.
                if (name.startsWith("shoot_list_exchange_button_"))
                    exchangeFlower(name.charAt(name.length() - 1) - '0');
            }
        }
        invalidate();
    }

    private void exchangeFlower(int type) {
        long now = SystemClock.uptimeMillis();
        // Ignores taps within one second of the last accepted exchange.
        if (!ready() || now - exchangeAt < 1000) return;
        // The timestamp advances only when send reports success, so a failed send does not block
        // an immediate retry.
        if (send(3, 1, type, flowerAmount)) exchangeAt = now;
    }

    /**
     * Runs the checks in order and shows the first failing one as a notice: exchange period, stick
     * materials, stick cooldown, pet or mount cap, then item count.
     */
    private void snowExchange(int index) {
        if (!ready()) return;
        if (state.ends[17] < serverNow()) {
            host.notice(t("SNOWFLAKE_STICK_EVENT_MESSAGE_EXCHANGE_EVENT_DURATION_EXPIRED")); return;
        }
        if (index == 1 && (state.snow[0] < 12 || state.snow[1] < 12)) {
            host.notice(t("SNOWFLAKE_STICK_EVENT_MESSAGE_EXCHANGE_STICK_NOT_ENOUGH_MATERIAL")); return;
        }
        // snow[3] holds the time until which another stick exchange is blocked; the remaining
        // seconds are shown through duration().
        if (index == 1 && state.snow[3] > serverNow()) {
            host.notice(t("SNOWFLAKE_STICK_EVENT_MESSAGE_EXCHANGE_STICK_MAX") + " " + duration(state.snow[3] - serverNow())); return;
        }
        // && binds tighter than ||, so each cap applies only to its own index, and each cap is
        // three.
        if (index == 2 && state.snow[4] >= 3 || index == 3 && state.snow[5] >= 3) {
            host.notice(t("SNOWFLAKE_STICK_EVENT_MESSAGE_EXCHANGE_" + (index == 2 ? "PET" : "MOUNT") + "_MAX")); return;
        }
        if (index > 1 && host.count(70_612) < 15) {
            host.notice(t("SNOWFLAKE_STICK_EVENT_MESSAGE_EXCHANGE_" + (index == 2 ? "PET" : "MOUNT") + "_NOT_ENOUGH_MATERIAL")); return;
        }
        send(4, index, 0, 0);
    }

    /**
     * Games 3 and above always draw their page. Games 0..2 draw their board only while playing and
     * otherwise show their description. Short-circuiting means playing is indexed only when game
     * is below 3.
     */
    private void drawGame(Canvas canvas) {
        if (game >= 3 || state.playing[game]) {
            switch (game) {
                case 0 -> rumi(canvas); case 1 -> yut(canvas); case 2 -> king(canvas);
                // For game 4, the description is drawn only on snowPage 0.
                case 3 -> flower(canvas); case 4 -> { if (snowPage == 0) drawDescription(canvas, "snowflake_stick_event_desc", 48, 170); } case 5 -> roulette(canvas);
            }
            return;
        }
        drawDescription(canvas, game == 0 ? "mini_game_okey_desc" : game == 1 ? "yutnori_event_desc" : "catchking_event_desc",
                game == 0 ? 152 : 45, game == 0 ? 147 : game == 1 ? 270 : 137);
    }

    private void flower(Canvas canvas) {
        image(canvas, "d:/ykor work/ui/public/cheque_slot.sub", 214, 91, 0, 0);
        text(canvas, new String[]{"1", "10", "50", "100"}[flowerAmount], 214, 91,
                36, 20, 0xFFFFFFFF, true);
        // If the layout fails to load, computeIfAbsent stores nothing, so the load is attempted
        // again on the next draw.
        PcUiLayout art = layouts.computeIfAbsent("minigameyutnorigamepage",
                key -> PcUiLayout.load(getContext().getAssets(), "pc/ui/events/" + key + ".json"));
        PcUiLayout.Node pick = art == null ? null : art.find("prob_select_button");
        if (pick != null) artButton(canvas, "flowerCount", "", pick.source.optString("default_image"),
                pick.source.optString("over_image"), pick.source.optString("down_image"), 250, 93,
                () -> flowerChoices = !flowerChoices);
        hit("flowerAmount", 214, 90, 54, 24, () -> flowerChoices = !flowerChoices, null);
        if (flowerChoices) {
            // Clears the hit regions registered so far, so that while the amount list is open only
            // the overlay and its buttons take taps.
            hits.clear();
            hit("dismissAmounts", 0, 0, width, height, () -> flowerChoices = false, null);
            bg(canvas, 201, 115, 82, 144, false);
            for (int index = 0; index < 4; index++) {
                // Copies the loop index into an effectively final local so that each button's
                // lambda keeps its own amount.
                int amount = index;
                button(canvas, "amount" + index, new String[]{"1", "10", "50", "100"}[index],
                        209, 123 + index * 32, 66, () -> { flowerAmount = amount; flowerChoices = false; });
            }
        }
    }
}
