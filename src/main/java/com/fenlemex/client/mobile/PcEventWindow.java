/*
 * A hidden-by-default Android FrameLayout that hosts the event list and the event mini-game
 * windows. It draws its own content and routes touches to rectangular hit areas. The constructor
 * loads JSON copy and config tables plus the title-bar and close-button textures from assets.
 * After that, openList and openGame show the window, and close, hide and back reset it layer by
 * layer. Text goes through the current locale, and click verbs are reworded for touch screens. The
 * Host callbacks supply gold, item counts, item names and notices, and show item inspection
 * popups.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.view.HapticFeedbackConstants;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PcEventWindow extends FrameLayout {
    /**
     * Callbacks into the surrounding screen. The default methods let a host skip calendar and
     * puzzle responses. If inspectBonus is not overridden, it falls back to a single notice with
     * the title and detail on separate lines.
     */
    interface Host {
        long gold();
        int count(int item);
        void notice(String message);
        void inspect(int item, float x, float y);
        String itemName(int item);
        default boolean calendarCommand(String value) { return false; }
        default String calendarResponse(int request) { return null; }
        default String puzzleResponse() { return null; }
        default void inspectBonus(String title, String detail, float x, float y) {
            notice(title + "\n" + detail);
        }
        void yutSound();
    }

    /**
     * One touchable region: visual is the rectangle as drawn, bounds the possibly enlarged
     * rectangle used for touches. The tap and hold actions may be null, and longPress ignores a
     * hit without hold.
     */
    private static final class Hit {
        String id;
        RectF visual, bounds;
        Runnable tap, hold;

        Hit(String id, RectF area, Runnable tap, Runnable hold) {
            this.id = id;
            // Both rectangles are new copies, so changing the caller's area afterwards moves
            // neither; bounds is then inset on its own copy.
            visual = new RectF(area);
            bounds = new RectF(area);
            // Small targets are widened to a touch area of at least 30 x 30.
            bounds.inset(-Math.max(0f, (30f - area.width()) / 2f), -Math.max(0f, (30f - area.height()) / 2f));
            this.tap = tap;
            this.hold = hold;
        }
    }

    /**
     * An image path placed at an x, y position; instances are kept in overlayFrames.
     */
    private static final class FrameImage {
        String path;
        float x, y;

        FrameImage(String path, float x, float y) {
            this.path = path;
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Prefix for every JSON table loaded by json().
     */
    private static final String ROOT = "pc/ui/events/";
    private static final int MOON_EVENT_ID = 0;
    private static final int MOON_CHEST = 50011;
    private static final int EMPTY_OVERVIEW_HEIGHT = 119;
    /**
     * A one-entry list whose only entry is the pair MOON_CHEST, 1.
     */
    private static final JSONArray MOON_REWARDS = new JSONArray().put(new JSONArray().put(MOON_CHEST).put(1));

    /**
     * NAMES and LABELS are indexed by the same event id, so both have 18 entries. Index 0 is empty
     * because label() handles id 0 through the host's item name instead of LABELS.
     */
    private static final String[] NAMES = {"", "mystery_box_drop", "mystery_box_drop_2", "mini_game_okey", "mini_game_okey_normal",
        "new_xmas_event", "mini_game_yutnori", "easter_drop", "e_summer_event", "ramadan_drop", "halloween_box", "football_drop",
        "medal_part_drop", "valentine_drop", "e_flower_drop", "mini_game_catchking", "e_late_summer", "snowflake_stick_event"
    };
    private static final String[] LABELS = {"", "MYSTERY_BOX", "MYSTERY_BOX_2", "OKEY", "OKEY_NORMAL", "NEW_XMAS", "YUTNORI",
        "EASTER", "SUMMER", "RAMADAN", "HALLOWEEN", "FOOTBALL", "OLYMPIC", "VALENTINE", "FLOWER", "CATCHKING", "ROULETTE", "SNOWFLAKE_STICK_EVENT"
    };
    private static final int[] EVENT_IDS = {4, 6, 15, 14, 17, 16};
    private static final String PUB = "d:/ykor work/ui/public/", MINI = "d:/ykor work/ui/minigame/";
    private static final String[] WAIT = {"minigamerumiwaitingpage", "minigameyutnoriwaitingpage", "minigamecatchkingwaitingpage", "flowereventwindow", "snowflakestickeventwindow", "minigameroulettewindow"};
    private static final String[] GAME = {"minigamerumigamepage", "minigameyutnorigamepage", "minigamecatchkinggamepage"};
    /**
     * Thirty x, y pairs, with entry 0 unused at {0,0}. Entries 1 to 20 walk the outer square from
     * (30,52) clockwise in 48-unit steps. Entries 21 to 25 run the diagonal from (70,92) to
     * (230,252), and 26 to 29 the other diagonal, which skips the centre (150,172) already held by
     * entry 23.
     */
    private static final int[][] YUT = {{0,0},{30,52},{78,52},{126,52},{174,52},{222,52},{270,52},{270,100},{270,148},{270,196},{270,244},{270,292},{222,292},{174,292},{126,292},{78,292},{30,292},{30,244},{30,196},{30,148},{30,100},{70,92},{110,132},{150,172},{190,212},{230,252},{230,92},{190,132},{110,212},{70,252}};
    // 20 wheel cells, clockwise from the top-left corner.
    private static final int[][] WHEEL = {{25,46},{69,46},{113,46},{157,46},{201,46},{245,46},{245,90},{245,134},{245,178},{245,222},{245,266},{201,266},{157,266},{113,266},{69,266},{25,266},{25,222},{25,178},{25,134},{25,90}};

    private final PcThinBoard board, thin;
    private final PcItemIcons icons;
    private final PcItemSizes itemSizes;
    private final PcListScrollArt scrollArt;
    private final PcYutThrow yutThrow;
    /**
     * One paint shared by all drawing; the constructor gives it the supplied typeface.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final PcEventCalendar calendar = new PcEventCalendar();
    /**
     * openList opens activeSchedule and closes calendar; hide closes both.
     */
    private final PcEventCalendar activeSchedule = new PcEventCalendar(true);
    /**
     * Caches keyed by name or path, owned by this window.
     */
    private final Map<String,PcUiLayout> layouts = new HashMap<>();
    private final Map<String,Bitmap> images = new HashMap<>();
    private final Map<String,PcButtonSkin> skins = new HashMap<>();
    private final Map<String,Drawable> boards = new HashMap<>();
    private final Map<String,RectF> nodes = new HashMap<>();
    private final Bitmap[] titles = new Bitmap[3];
    private final ArrayList<Hit> hits = new ArrayList<>();
    private final ArrayList<FrameImage> overlayFrames = new ArrayList<>();
    /**
     * Static, so every window instance in the process shares and advances the same two counters.
     */
    private static int easterSequence = 820000000;
    private static int summerSequence = 700000000;
    private final PcButtonSkin close;
    private JSONObject fishCopy, summerCopy, easterCopy;
    private final JSONObject paths, rewards, help, touch;
    private PcEasterCollectorState easterState;
    private long easterPollAt, easterDeadline; private int easterRequest;
    private PcSummerFestivalState summerState;
    private long summerPollAt; private int summerRequest;
    private PcEventState state = new PcEventState();
    private PcEventRewardLayout rewardLayout;
    private PcEventWindow rewardWindow;
    /**
     * game -1 means no game is open, which toggle and openList rely on. main 0 makes openList and
     * openGame return without doing anything.
     */
    private int epoch = -1, main, game = -1, rewardEvent, listBase, challenge = 1;
    private final Host host;
    private boolean opened, rewardOnly, cancelled;
    private boolean calendarOpen;
    private JSONArray calendarRewardList, cachedCalendarRewards, layoutRewards;
    private PcEventCalendar.Event cachedCalendarEvent;
    private int helpPage, helpMax, sequence;
    private long turnDue;
    private int fishHelpPage, fishPiece, fishDeluxe, fishNormal, fishPreview, fishPendingRequest, fishRevision, fishTries;
    private boolean helpGesture, fishGesture, fishHelp = true;
    private boolean probabilityOpen;
    private boolean flowerChoices, held, discardConfirm = true, resultConfirm = true;
    private int flowerAmount;
    private long serverSeconds, serverClockAt, pollAt, exchangeAt, pendingUntil;
    /**
     * fishCells starts as 24 '0' characters.
     */
    private String fishWire = "", fishCells = "000000000000000000000000", fishRewardMessage = "";
    private long fishRefresh, fishPending, fishSuccessUntil;
    private int fishRequest;
    private String fishCompletedCells = "";
    private int spinRevision = -1, spinSteps, spinIndex; private long spinAt;
    private static final int[] FISH_MASK = {0, 273, 1, 51, 49, 35, 99, 119};
    private int yutEffectArea; private long yutEffectUntil, yutThrowAt = -10_000L, yutThrowEnd; private boolean yutGoal;
    private int rouletteX, rouletteY; private boolean rouletteRangeReady;
    private static final class PieceFlight { int side, piece; float[][] points; long start, end; boolean joined; }
    private final ArrayList<PieceFlight> pieces = new ArrayList<>();
    private int snowPage;
    private final RectF descriptionArea = new RectF();
    private String kingResult = "", popup = "", helpOverride = "", inspectedItem = "", placementKey = "";
    private Hit pressed; private float downX, downY, initialX, initialY;
    private boolean dragging, scrolled;
    private long kingEffectAt, effectUntil, scoreUntil;
    private boolean kingResultVisible, kingDestroyed;
    private int autoTurnRevision = -1, autoKing;
    private static final class CardFlight { int index, value, dest; long start, end; float x, y, tx, ty; }
    private final ArrayList<CardFlight> flights = new ArrayList<>();
    private int[] scoredCards = new int[3];
    private Runnable accept;
    private float scale = 1f, windowX = -1f, windowY = -1f, width = 335f, height = 307f;
    /**
     * Cancelled by removeCallbacks in hide and clearTransient. It does nothing if the touch became
     * a scroll or drag, or if the target has no hold action. It sets held and clears pressed
     * before running hold, so the hit is no longer treated as pressed.
     */
    private final Runnable longPress = () -> {
        Hit target = pressed;
        if (target == null || cancelled || scrolled || dragging || target.hold == null) return;
        held = true;
        pressed = null;
        performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
        target.hold.run();
        invalidate();
    };

    /**
     * Every asset load runs here, so a missing file or malformed JSON table throws IOException and
     * no window is built; the view starts GONE.
     */
    PcEventWindow(Context context, Typeface font, PcThinBoard thinBoard, PcThinBoard themeBoard, Host host) throws IOException {
        super(context);
        // ViewGroups skip onDraw by default; this turns it back on so the window can paint itself.
        setWillNotDraw(false);
        this.host = host;
        board = thinBoard;
        thin = themeBoard;
        paint.setTypeface(font);
        icons = new PcItemIcons(context.getAssets());
        itemSizes = new PcItemSizes(context.getAssets());
        scrollArt = new PcListScrollArt(context.getAssets());
        yutThrow = new PcYutThrow(context.getAssets());
        fishCopy = json("puzzle-copy.json");
        summerCopy = json("summer-copy.json");
        easterCopy = json("easter-copy.json");
        paths = json("assets.json");
        rewards = json("rewards.json");
        help = json("help.json");
        touch = json("touch.json");
        // titles[0..2] hold the left, center and right title-bar pieces in that order.
        for (int i = 0; i < 3; i++) {
            String[] suffix = {"left", "center", "right"};
            titles[i] = PcUiTextures.load(context.getAssets(), "pc/ui/inventory/titlebar_" + suffix[i] + ".tga");
        }
        close = PcButtonSkin.load(context.getAssets(), "pc/ui/taskbar/",
            "close_button_01.sub", "close_button_02.sub", "close_button_03.sub");
        setVisibility(GONE);
    }

    /**
     * Reads a table under ROOT as UTF-8; try-with-resources closes the stream, and JSONException
     * is wrapped so callers handle only IOException.
     */
    private JSONObject json(String name) throws IOException {
        try (InputStream in = PcAssets.open(getContext().getAssets(), ROOT + name)) {
            return new JSONObject(new String(PcJavaCompat.readFully(in), StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    /**
     * Looks the key up in the current locale, then applies touch wording to the result.
     */
    private String t(String key) {
        return touchWording(PcGameLocale.current().text(key));
    }

    // One terminology layer: direct touch screens tap, keyboard screens click.
    private String touchWording(String value) {
        // Each case replaces the capitalised form first and the lower-case form second, using
        // literal, case-sensitive replace. For English, "Click the box" becomes "Tap the box"; a
        // language with no case returns the text unchanged.
        switch (PcGameLocale.language()) {
            case "tr": return value.replace("Bir t\u00c4\u00b1kla", "Dokunarak").replace("t\u00c4\u00b1klayarak", "dokunarak")
                    .replace("t\u00c4\u00b1klay\u00c4\u00b1n", "dokunun").replace("t\u00c4\u00b1kla", "dokun");
            case "it": return value.replace("Fai clic", "Tocca").replace("fai clic", "tocca");
            case "fr": return value.replace("Cliquez", "Touchez").replace("cliquez", "touchez");
            case "de": return value.replace("Klicke", "Tippe").replace("klicke", "tippe");
            case "hu": return value.replace("Kattints", "Koppints").replace("kattints", "koppints");
            case "pt": return value.replace("Clica", "Toca").replace("clica", "toca");
            case "es": return value.replace("Haz clic", "Toca").replace("haz clic", "toca");
            case "pl": return value.replace("Kliknij", "Dotknij").replace("kliknij", "dotknij");
            case "cz": return value.replace("Klikni", "Klepni").replace("klikni", "klepni");
            case "gr": return value.replace("\u00ce\u0161\u00ce\u00ac\u00ce\u00bd\u00ce\u00b5 \u00ce\u00ba\u00ce\u00bb\u00ce\u00b9\u00ce\u00ba",
                        "\u00ce\u2020\u00ce\u00b3\u00ce\u00b3\u00ce\u00b9\u00ce\u00be\u00ce\u00b5")
                    .replace("\u00ce\u00ba\u00ce\u00ac\u00ce\u00bd\u00ce\u00b5 \u00ce\u00ba\u00ce\u00bb\u00ce\u00b9\u00ce\u00ba",
                        "\u00ce\u00ac\u00ce\u00b3\u00ce\u00b3\u00ce\u00b9\u00ce\u00be\u00ce\u00b5");
            case "ro": return value.replace("Click", "Atinge").replace("click", "atinge");
            case "en": return value.replace("Click", "Tap").replace("click", "tap");
            case "ae": return value.replace("\u00d8\u00a7\u00d9\u2020\u00d9\u201a\u00d8\u00b1",
                        "\u00d8\u00a7\u00d9\u201e\u00d9\u2026\u00d8\u00b3");
            default: return value;
        }
    }

    /**
     * Picks the table for the current language and falls back to the "en" table; optString yields
     * an empty string for a missing key.
     */
    private String touch(String key) {
        JSONObject table = touch.optJSONObject(PcGameLocale.language());
        if (table == null) table = touch.optJSONObject("en");
        return table.optString(key);
    }

    private String loc(String value) {
        return value.startsWith("@locale:") ? t(value.substring(8)) : value;
    }

    /**
     * Each value fills the first remaining printf-style placeholder, in order. quoteReplacement
     * keeps $ and \ in values literal. Example: "Have %d of %s" with 3 and "gold" gives "Have 3 of
     * gold". Unused values are dropped, unfilled placeholders stay, and "%%" becomes "%" only
     * after all values are inserted.
     */
    private String fmt(String key, Object... values) {
        String text = t(key);
        for (Object value : values) text = text.replaceFirst("%[-+0-9.]*[dsuf]", Matcher.quoteReplacement(String.valueOf(value)));
        return text.replace("%%", "%");
    }

    /**
     * Id 0 shows the MOON_CHEST item name and id 2 has its own key. Every other id builds a key
     * from LABELS, for example id 6 gives BANNER_YUTNORI_BUTTON.
     */
    private String label(int id) {
        if (id == 0) return host.itemName(MOON_CHEST);
        if (id == 2) return t("BANNER_MYSTERY_BOX_BUTTON_2");
        return t("BANNER_" + LABELS[id] + "_BUTTON");
    }

    boolean isOpen() { return opened; }
    /**
     * Closes only while the list itself is showing; from inside a game, toggle returns to the list
     * instead.
     */
    void toggle() { if (opened && game == -1) close(); else openList(); }
    /**
     * The nested reward window is cleared first. An empty inspectedItem means nothing is
     * inspected, so a repeated call returns without calling the host.
     */
    void dismissItem() {
        if (rewardWindow != null) rewardWindow.dismissItem();
        if (inspectedItem.isEmpty()) return;
        inspectedItem = "";
        host.inspect(0, 0, 0);
    }
    /**
     * Touching the item already being inspected dismisses it instead, so a second tap toggles it
     * off.
     */
    private void inspectItem(String id, int count, float x, float y) {
        if (inspectedItem.equals(id)) { dismissItem(); return; }
        inspectedItem = id;
        host.inspect(count, x, y);
    }
    /**
     * Drops popups, a pending long press, the pressed hit and the flower and probability overlays
     * before the view switches. It does not change the open state.
     */
    private void clearTransient() {
        if (rewardWindow != null) rewardWindow.hide();
        removeCallbacks(longPress);
        kingResult = "";
        popup = "";
        kingResultVisible = false;
        accept = null;
        pressed = null;
        flowerChoices = probabilityOpen = false;
        dismissItem();
    }
    /**
     * Resets game to -1 and rewardEvent to 0, so the list shows no game or reward page, and closes
     * any calendar views before showing.
     */
    private void openList() {
        if (main == 0) return;
        clearTransient();
        opened = true;
        calendarOpen = false;
        calendarRewardList = null;
        calendar.close();
        activeSchedule.open();
        game = -1;
        rewardEvent = 0;
        setVisibility(VISIBLE);
        position(true);
        bringToFront();
        invalidate();
    }
    /**
     * While game 5 is playing and spin steps remain, close is ignored. If it is playing with no
     * steps left, a send(5, 3, 0, 0) request goes out before hiding.
     */
    void close() {
        if (game == 5 && state.playing[5] && spinSteps > 0) return;
        if (game == 5 && state.playing[5]) send(5, 3, 0, 0);
        hide();
    }

    /**
     * Unlike close, this sends nothing and leaves game and rewardEvent as they are. It only clears
     * overlays and the pending press, then hides the view.
     */
    void hide() {
        if (rewardWindow != null) rewardWindow.hide();
        removeCallbacks(longPress);
        pressed = null;
        opened = false;
        calendarOpen = false;
        calendarRewardList = null;
        calendar.close();
        activeSchedule.close();
        kingResult = "";
        popup = "";
        kingResultVisible = false;
        accept = null;
        helpOverride = "";
        setVisibility(GONE);
        dismissItem();
    }

    /**
     * Unwinds one layer per call, innermost first: the reward window, reward-only mode, the
     * inspected item, the calendar reward list, the calendar, a popup, help, the reward page, then
     * close. It returns false only while the window is shut.
     */
    boolean back() {
        if (!opened) return false;
        if (rewardWindow != null && rewardWindow.back()) return true;
        if (rewardOnly) { hide(); return true; }
        if (!inspectedItem.isEmpty()) { dismissItem(); return true; }
        if (calendarRewardList != null) { calendarRewardList = null; position(true); invalidate(); return true; }
        if (calendarOpen) { openList(); return true; }
        // These last four branches all fall through to a redraw and report the back press as
        // handled.
        if (!popup.isEmpty()) { popup = ""; kingResult = ""; kingResultVisible = false; accept = null; }
        else if (!helpOverride.isEmpty()) { helpOverride = ""; helpPage = 0; }
        else if (rewardEvent != 0) rewardEvent = 0;
        else close();
        invalidate();
        return true;
    }

    /**
     * Refuses when main is 0 or the event's end value is 0. Otherwise it opens on the first help
     * page and sends an opening request chosen by index: 0, 1 and 2 send codes 5, 8 and 4, index 3
     * sends (0, 6), index 4 sends zeros, and higher indices send nothing.
     */
    private void openGame(int index) {
        if (main == 0 || state.eventEnd(index) == 0) return;
        clearTransient();
        game = index;
        helpPage = 0;
        snowPage = 0;
        helpOverride = "";
        rewardEvent = 0;
        opened = true;
        setVisibility(VISIBLE);
        position(true);
        bringToFront();
        if (index < 3) send(index, index == 0 ? 5 : index == 1 ? 8 : 4, 0, 0);
        else if (index == 3) send(index, 0, 6, 0);
        else if (index == 4) send(index, 0, 0, 0);
        invalidate();
    }

}
