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
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.LocalDate;
import java.time.YearMonth;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class PcEventWindow extends FrameLayout {
    /**
     * Callbacks into the surrounding app; the defaults let a host without calendar or puzzle
     * support answer false or null, and inspectBonus falls back to a notice joining title and text
     * with a newline.
     */
    /**
     * Callbacks the window needs from its owner. If a host omits inspectBonus, it falls back to
     * notice with the name and description joined by a newline; calendarCommand defaults to false
     * and the two responses default to null.
     */
    /**
     * The default methods report a command as not sent (false) and a response as absent (null);
     * inspectBonus falls back to a notice with the name and description on two lines.
     */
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
     * A tap target. visual is the exact drawn rectangle, used for direct hits and the press
     * outline. bounds is the padded area used for near misses; for example, a 20x10 rect is inset
     * by -5 and -10, giving 30x30 around the same centre.
     */
    // Touch area is padded to at least 30x30
    /**
     * Touch bounds grow to at least 30 by 30 around the visual rect: a 20-wide rect is inset
     * by -5 on each side to give 30, while a 40-wide rect keeps its width because the max
     * clamps the inset to 0.
     */
    /**
     * visual keeps the drawn rectangle while bounds is widened, so a 20x10 button gets bounds
     * inset by -5 and -10, touching as 30x30.
     */
    // Touch bounds are grown to at least 30x30 around the visual rectangle.
    /**
     * visual is the drawn rectangle; bounds is widened evenly to at least 30 units in each
     * direction, so a 20x21 button gets a 30x30 touch area (5 added per side horizontally, 4.5
     * vertically).
     */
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
     * An image queued while a screen draws and painted afterwards at its natural size, so it sits
     * over that screen's content.
     */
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
     * Reward lists throughout are arrays of [item, count] arrays; this one holds a single pair
     * with count 1.
     */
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
    /**
     * Only its length, six, is read here: it bounds which game indices update() hides once their
     * event has no end time.
     */
    /**
     * openOverviewEvent matches a fixed event code against this array and passes the matching
     * position, not the code itself, to openGame.
     */
    private static final int[] EVENT_IDS = {4, 6, 15, 14, 17, 16};
    private static final String PUB = "d:/ykor work/ui/public/", MINI = "d:/ykor work/ui/minigame/";
    // Layouts shown before a game starts, indexed by game.
    private static final String[] WAIT = {"minigamerumiwaitingpage", "minigameyutnoriwaitingpage", "minigamecatchkingwaitingpage", "flowereventwindow", "snowflakestickeventwindow", "minigameroulettewindow"};
    // Layouts shown while one of the three mini games is being played.
    private static final String[] GAME = {"minigamerumigamepage", "minigameyutnorigamepage", "minigamecatchkinggamepage"};
    /**
     * Board coordinates indexed by area number, each entry holding x then y; used for pieces, the
     * catch effect and the highlighted target area, which is only drawn for areas 0 to 29.
     */
    /**
     * Thirty x, y pairs, with entry 0 unused at {0,0}. Entries 1 to 20 walk the outer square from
     * (30,52) clockwise in 48-unit steps. Entries 21 to 25 run the diagonal from (70,92) to
     * (230,252), and 26 to 29 the other diagonal, which skips the centre (150,172) already held by
     * entry 23.
     */
    private static final int[][] YUT = {{0,0},{30,52},{78,52},{126,52},{174,52},{222,52},{270,52},{270,100},{270,148},{270,196},{270,244},{270,292},{222,292},{174,292},{126,292},{78,292},{30,292},{30,244},{30,196},{30,148},{30,100},{70,92},{110,132},{150,172},{190,212},{230,252},{230,92},{190,132},{110,212},{70,252}};
    /**
     * Top-left corners of the 20 roulette slots, indexed the same way as state.rouletteItems.
     */
    // 20 wheel cells, clockwise from the top-left corner.
    private static final int[][] WHEEL = {{25,46},{69,46},{113,46},{157,46},{201,46},{245,46},{245,90},{245,134},{245,178},{245,222},{245,266},{201,266},{157,266},{113,266},{69,266},{25,266},{25,222},{25,178},{25,134},{25,90}};

    private final PcThinBoard board, thin;
    private final PcItemIcons icons;
    private final PcItemSizes itemSizes;
    private final PcListScrollArt scrollArt;
    private final PcYutThrow yutThrow;
    /**
     * Every draw call shares this paint, so each branch sets the colour, shader or stroke it needs
     * before drawing.
     */
    /**
     * One Paint is shared by every helper, so each caller must set the color it needs rather than
     * rely on the previous draw.
     */
    /**
     * Every drawing step reconfigures this one Paint, so colour, alpha and text size must be set
     * before use, and alpha restored to 255 after translucent drawing.
     */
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
    /**
     * Keyed by lowercased path; null results are stored as well.
     */
    private final Map<String,Bitmap> images = new HashMap<>();
    private final Map<String,PcButtonSkin> skins = new HashMap<>();
    /**
     * Keyed by size and thin flag, for example "100x50true".
     */
    private final Map<String,Drawable> boards = new HashMap<>();
    /**
     * Holds the last absolute rect for each element name, overwritten on every render; later
     * lookups such as the confirm-check label read from it.
     */
    /**
     * Layout rectangles keyed by id; node() falls back to an empty rectangle, so a missing id
     * draws at the origin instead of failing.
     */
    private final Map<String,RectF> nodes = new HashMap<>();
    private final Bitmap[] titles = new Bitmap[3];
    /**
     * Touch regions collected during drawing; yut() clears them when the probability popup is
     * open.
     */
    private final ArrayList<Hit> hits = new ArrayList<>();
    /**
     * Animation frames are queued here during render instead of being drawn in place.
     */
    private final ArrayList<FrameImage> overlayFrames = new ArrayList<>();
    /**
     * Static, so request ids keep counting across every window instance.
     */
    /**
     * Static, so every window instance in the process shares and advances the same two counters.
     */
    private static int easterSequence = 820000000;
    /**
     * Static, so request ids keep counting across instances; the value cycles within 700000001 to
     * 799999999.
     */
    private static int summerSequence = 700000000;
    private final PcButtonSkin close;
    private JSONObject fishCopy, summerCopy, easterCopy;
    private final JSONObject paths, rewards, help, touch;
    private PcEasterCollectorState easterState;
    /**
     * fishPreview holds a board cell index computed as row * 6 + column.
     */
    private long easterPollAt, easterDeadline; private int easterRequest;
    private PcSummerFestivalState summerState;
    /**
     * Earliest uptime at which pollSummer may send its next request.
     */
    /**
     * Nonzero while a reply to that request id is still awaited.
     */
    private long summerPollAt; private int summerRequest;
    private PcEventState state = new PcEventState();
    private PcEventRewardLayout rewardLayout;
    /**
     * Created lazily on the first calendar reward request and reused afterwards.
     */
    private PcEventWindow rewardWindow;
    /**
     * Starting at -1 makes the first poll that returns any other epoch take the reset path before
     * records are applied.
     */
    /**
     * A negative game means the general event dialog, for both the layout key and the placement
     * key.
     */
    /**
     * game -1 shows the event list; 6, 7 and 8 have their own screens; any other value renders the
     * layout followed by drawGame.
     */
    /**
     * Selects the game layout: 0, 1 and 2 pick different visibility, text, enable and animation
     * rules; -1 matches none of them.
     */
    /**
     * Index of the first visible list row; drawList clamps it on every draw.
     */
    /**
     * Starts at -1 and is copied into the reward child window so that both share the same value.
     */
    /**
     * game starts at -1, which means no mini-game is selected. challenge is kept within 1..5 by
     * the arrow buttons.
     */
    /**
     * A negative game with the calendar closed enables vertical list swipes in onTouchEvent;
     * openEaster sets 8 and the fish board is active at 6.
     */
    /**
     * -1 until a panel opens; the open methods set 6 or 7.
     */
    /**
     * game -1 means no game is open, which toggle and openList rely on. main 0 makes openList and
     * openGame return without doing anything.
     */
    private int epoch = -1, main, game = -1, rewardEvent, listBase, challenge = 1;
    private final Host host;
    private boolean opened, rewardOnly, cancelled;
    private boolean calendarOpen;
    /**
     * When non-null, this takes precedence over rewardEvent as the source of the reward grid.
     */
    private JSONArray calendarRewardList, cachedCalendarRewards, layoutRewards;
    /**
     * A one-entry cache keyed by object identity: drawing rows for two different packages makes
     * each call miss and rebuild.
     */
    private PcEventCalendar.Event cachedCalendarEvent;
    /**
     * helpMax is the last page index returned by guideLines, and helpPage is clamped to
     * 0..helpMax; listBase is the first visible list row.
     */
    /**
     * helpPage is the zero-based page shown; helpMax is the last valid page, recomputed on each
     * summer draw.
     */
    private int helpPage, helpMax, sequence;
    private long turnDue;
    /**
     * Held piece number, 1 to 7 as fishFits accepts; 0 means no piece is held.
     */
    /**
     * Grid index where the held piece's top-left mask cell would land.
     */
    private int fishHelpPage, fishPiece, fishDeluxe, fishNormal, fishPreview, fishPendingRequest, fishRevision, fishTries;
    private boolean helpGesture, fishGesture, fishHelp = true;
    private boolean probabilityOpen;
    /**
     * While true, a catch-king result record composes a result message that update() shows after
     * the effect ends.
     */
    /**
     * When true, the hand card's second callback asks a question before discarding; otherwise it
     * discards at once.
     */
    private boolean flowerChoices, held, discardConfirm = true, resultConfirm = true;
    private int flowerAmount;
    /**
     * Uptime in milliseconds of the last accepted flower exchange, used to throttle repeated taps.
     */
    private long serverSeconds, serverClockAt, pollAt, exchangeAt, pendingUntil;
    /**
     * The epoch reset restores exactly this 24-character value.
     */
    /**
     * Last raw puzzle reply handled; an identical reply is ignored.
     */
    /**
     * One digit per cell of the 6x4 grid in row-major order; '0' is empty and any other digit is
     * the piece occupying the cell.
     */
    /**
     * fishCells starts as 24 '0' characters.
     */
    private String fishWire = "", fishCells = "000000000000000000000000", fishRewardMessage = "";
    /**
     * Uptime millis before which fish board touches are ignored; fishHelp being true also blocks
     * them.
     */
    /**
     * Uptime until which further puzzle actions are refused; a reply answering fishPendingRequest
     * resets it to 0.
     */
    /**
     * Uptime of the next automatic state refresh (action 0).
     */
    /**
     * End of the 1.5 s completion effect; 0 when no effect is running.
     */
    private long fishRefresh, fishPending, fishSuccessUntil;
    private int fishRequest;
    private String fishCompletedCells = "";
    /**
     * Spin is only enabled while this is 0.
     */
    private int spinRevision = -1, spinSteps, spinIndex; private long spinAt;
    /**
     * Per-piece shape bits for a 3x3 box, with bit y*4+x set when row y, column x is filled.
     */
    private static final int[] FISH_MASK = {0, 273, 1, 51, 49, 35, 99, 119};
    /**
     * Starts far in the past, so now - yutThrowAt is at least ten seconds before any throw is
     * recorded.
     */
    private int yutEffectArea; private long yutEffectUntil, yutThrowAt = -10_000L, yutThrowEnd; private boolean yutGoal;
    private int rouletteX, rouletteY; private boolean rouletteRangeReady;
    /**
     * A piece moving along points, one board position per entry; joined means the flight also
     * stands for the other piece on the same side.
     */
    private static final class PieceFlight { int side, piece; float[][] points; long start, end; boolean joined; }
    private final ArrayList<PieceFlight> pieces = new ArrayList<>();
    private int snowPage;
    private final RectF descriptionArea = new RectF();
    private String kingResult = "", popup = "", helpOverride = "", inspectedItem = "", placementKey = "";
    /**
     * The hit whose id matches a drawn button makes that button draw in its down state.
     */
    private Hit pressed; private float downX, downY, initialX, initialY;
    private boolean dragging, scrolled;
    /**
     * Deadlines in uptimeMillis; while any of them lies in the future, onDraw keeps requesting
     * animation frames.
     */
    /**
     * These are SystemClock.uptimeMillis deadlines and start times for the timed animations
     * checked in animationVisible and render.
     */
    /**
     * Until this time the field row shows scoredCards instead of state.field.
     */
    /**
     * Latest end time of any running effect; king() treats the time before it as a preview period.
     */
    private long kingEffectAt, effectUntil, scoreUntil;
    private boolean kingResultVisible, kingDestroyed;
    /**
     * Both revisions start at -1 so the first turn or spin revision reported differs from them.
     */
    private int autoTurnRevision = -1, autoKing;
    /**
     * One card animation from (x, y) to (tx, ty) between start and end; dest and index name the
     * target slot that inFlight() checks.
     */
    /**
     * A card moving in a straight line from (x, y) to (tx, ty) between start and end.
     */
    private static final class CardFlight { int index, value, dest; long start, end; float x, y, tx, ty; }
    private final ArrayList<CardFlight> flights = new ArrayList<>();
    private int[] scoredCards = new int[3];
    /**
     * Action run by the YES button of a question popup; when null the popup shows only OK.
     */
    private Runnable accept;
    /**
     * width and height are in unscaled panel units, while windowX and windowY are view pixels; a
     * negative windowX means the panel has not been placed yet.
     */
    /**
     * Size in layout units before scaling; windowX and windowY start at -1 until a position is
     * assigned.
     */
    private float scale = 1f, windowX = -1f, windowY = -1f, width = 335f, height = 307f;
    // Runs the hold action of the pressed hit unless the touch was cancelled, scrolled or dragged.
    /**
     * Posted on ACTION_DOWN; it sets held and clears pressed so the following ACTION_UP does not
     * also run tap.
     */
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
    PcEventWindow(Context context, Typeface font, PcThinBoard board, PcThinBoard thin, Host host) throws IOException {
        super(context);
        // ViewGroups skip onDraw by default; this turns it back on so the window can paint itself.
        setWillNotDraw(false);
        this.host = host;
        this.board = board;
        this.thin = thin;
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

    /*
     * Polls native event state on a timer, decodes a fixed header plus length-prefixed event records,
     * and feeds them into PcEventState while driving animations such as card and piece flights, the
     * yut throw and the roulette spin. update() is the hub: it resets everything when the epoch
     * changes, applies records, opens or hides the window, and fires automatic actions once their
     * effect windows have passed. Actions go out through send(), which opens a 1500 ms pending window;
     * ready() waits for that window and for the effect and score windows. Host supplies notices,
     * sounds, item data and calendar commands, and layouts are loaded lazily and cached per key.
     */

    /**
     * Throttled to one poll every 80 ms; later ticks inside that window return at once.
     */
    void update() {
        long now = SystemClock.uptimeMillis();
        if (now < pollAt) return;
        pollAt = now + 80;
        int[] result = nativePoll(epoch, sequence);
        // A result shorter than the 23-word header is ignored for this tick, leaving all state
        // untouched.
        if (result == null || result.length < 23) return;
        boolean epochChanged = result[0] != epoch;
        if (epochChanged) {
            fishWire = "";
            fishCells = "000000000000000000000000";
            fishRevision = 0;
            fishPiece = fishDeluxe = fishNormal = fishTries = 0;
            fishSuccessUntil = fishPending = 0;
            fishGesture = false;
            epoch = result[0]; sequence = 0; state = new PcEventState();
            autoTurnRevision = -1; autoKing = 0; spinRevision = -1; spinSteps = 0;
            yutEffectUntil = turnDue = scoreUntil = effectUntil = pendingUntil = 0;
            flights.clear(); pieces.clear(); hide();
        }
        // Header words: 0 epoch, 1 main switch, 2 sequence, 3 okey flag, 4 to 21 eighteen end
        // times, 22 server seconds.
        main = result[1]; sequence = result[2];
        state.normalOkey = result[3] != 0;
        // Unsigned conversion keeps large values positive, so a word of -1 becomes 4294967295
        // rather than a negative end time.
        for (int i = 0; i < 18; i++) state.ends[i] = Integer.toUnsignedLong(result[4 + i]);
        serverSeconds = Integer.toUnsignedLong(result[22]);
        serverClockAt = now;
        pollFish(now);
        flights.removeIf(f -> f.end < now);
        pieces.removeIf(f -> f.end < now);
        // Event records follow the 23-word header; each one is prefixed by its length.
        int i = 23;
        while (i < result.length) {
            int size = result[i++];
            // A bad length stops parsing the rest; for example with 30 words and i at 24, a size
            // of 10 exceeds the 6 left and breaks.
            if (size < 2 || size > result.length - i) break;
            int[] evt = Arrays.copyOfRange(result, i, i + size);
            i += size;
            int game = PcEventState.kind(evt[0]);
            if (game < 0) continue;
            // Records arriving with a new epoch update state but start no animations or notices.
            if (!epochChanged && game == 0 && evt[3] == 3) {
                // The field is copied before state.accept applies this record, so scoredCards
                // keeps the cards as they were before scoring.
                scoredCards = state.field.clone();
                scoreUntil = Math.max(now, effectUntil) + 900;
            }
            if (!epochChanged && game == 0 && evt[3] == 4) addFlight(evt, now);
            if (!epochChanged && game == 1 && (evt[3] == 4 || evt[3] == 6)) addPieceFlight(evt, now);
            // Games 0 to 2 carry their event code in word 3, the others in word 1.
            int event = evt[game < 3 ? 3 : 1];
            // Read before accept() overwrites the hand, so the result message compares the king
            // that was actually played.
            int selectedKing = state.kingHand;
            // Any applied record ends the pending window opened by send().
            state.accept(evt); pendingUntil = 0;
            if (game == 1 && (event == 3 || event == 4 || event == 9)) {
                turnDue = Math.max(now + 900, effectUntil);
                if (!epochChanged && event == 3) {
                    yutThrowAt = now;
                    // The next turn waits until the throw animation has finished.
                    yutThrowEnd = now + yutThrow.duration(state.yutResult);
                    turnDue = effectUntil = yutThrowEnd + 250;
                    host.yutSound();
                }
            }
            if (game == 2 && event == 0) { effectUntil = 0; kingDestroyed = false; autoKing = 0; kingResult = ""; kingResultVisible = false; }
            if (!epochChanged && game == 2 && event == 2) {
                effectUntil = now + 1200; kingEffectAt = now;
                kingDestroyed = evt[12] != 0;
                // A destroyed king that was also the next expected one is remembered, and resent
                // after the effect ends by the autoKing step below.
                if (kingDestroyed && selectedKing == state.nextKing()) autoKing = selectedKing;
                if (!epochChanged && state.kingFiveNear)
                    host.notice(t("MINI_GAME_CATCHKING_SEARCH_NUMBER5"));
                if (!epochChanged && resultConfirm) {
                    String message;
                    // For example with selectedKing 3 and a reported king of 5, 3 < 5 gives MSG1;
                    // equal kings give MSG2, a larger selected king MSG3.
                    if (selectedKing == 5 && state.kingFiveNear)
                        message = "MINI_GAME_CATCHKING_HELP_MSG4";
                    else if (selectedKing == 6 && evt[10] != 6)
                        message = "MINI_GAME_CATCHKING_POPUP_CATCH_FAIL";
                    else
                        message = "MINI_GAME_CATCHKING_HELP_MSG" +
                                (selectedKing < evt[10] ? 1 : selectedKing == evt[10] ? 2 : 3);
                    kingResult = t(message);
                }
            }
            if (!epochChanged && ((game == 0 && event == 1) || (game >= 1 && game <= 2 && event == 0))) {
                this.game = game; opened = true; setVisibility(VISIBLE); position(true); bringToFront();
            }
            // Opening catch king immediately sends action 4 for game 2.
            if (!epochChanged && game == 2 && event == 0) send(2, 4, 0, 0);
            if (game == 5 && event == 0) {
                clearTransient(); rouletteRangeReady = false; this.game = 5; opened = true;
                setVisibility(VISIBLE); position(true); bringToFront();
                // Entering the roulette resets its range anchor so playerPosition() records a new
                // one.
                if (!epochChanged) send(5, 1, 0, 0);
            }
            if (game == 5 && (event == 1 || event == 3)) {
                // A spin runs at least 40 steps before landing on the result.
                spinSteps = event == 1 ? (20 - spinIndex + state.rouletteResult) % 20 + 40 : 0;
                if (event == 3) spinIndex = state.rouletteResult;
                spinAt = now; spinRevision = state.rouletteRevision;
                if (event == 3 && !epochChanged)
                    notice(t("ROULETTE_REWARD_TEXT"));
            }
            if (game == 5 && event == 4 && this.game == 5) hide();
            if (!epochChanged) notifications(game, event, evt);
        }
        // With the main switch off the window hides and no automatic action below runs.
        if (main == 0) { hide(); return; }
        if (opened && game == 7) pollSummer(now);
        if (opened && game == 8) pollEaster(now);
        if (opened && this.game < 0) (calendarOpen ? calendar : activeSchedule).update(now,
                host::calendarCommand, host::calendarResponse);
        // A game stops counting as played once its event has no end time.
        for (int tray = 0; tray < 3; tray++)
            if (state.eventEnd(tray) == 0) state.playing[tray] = false;
        if (game >= 0 && game < EVENT_IDS.length && game != 5
                && state.eventEnd(game) == 0 && opened) hide();
        // Sends the player's yut move once per turn revision after turnDue; a rejected send leaves
        // the revision unrecorded, so it is retried next tick.
        if (state.playing[1] && !state.pcTurn && state.yutState != 5
                && now >= turnDue && autoTurnRevision != state.turnRevision
                && send(1, state.yutState == 2 ? 6 : 4, 0, 0))
            autoTurnRevision = state.turnRevision;
        // The king result waits until effects finish and no popup or help text is showing.
        if (!kingResult.isEmpty() && now >= effectUntil && opened
                && game == 2 && popup.isEmpty() && helpOverride.isEmpty()) {
            String pendingResult = kingResult; kingResult = ""; notice(pendingResult); kingResultVisible = true;
        }
        // autoKing is cleared first, so each capture gets at most one automatic attempt.
        if (autoKing > 0 && now >= effectUntil) {
            int captured = autoKing; autoKing = 0;
            if (state.playing[2] && !state.kingEnded && state.kingHand == 0
                    && state.nextKing() == captured) send(2, 1, 0, 0);
        }
        if (spinSteps > 0 && now >= spinAt) {
            spinIndex = (spinIndex + 1) % 20; spinSteps--;
            // The wheel slows down as it nears the result.
            spinAt = now + (spinSteps > 20 ? 45 : spinSteps > 5 ? 130 : 500);
            if (spinSteps == 0) {
                // The last step snaps to the reported result and reports the stop with action 2.
                spinIndex = state.rouletteResult; send(5, 2, 0, 0);
                notice(t("ROULETTE_REWARD_TEXT"));
            }
        }
        if (opened) invalidate();
    }

    // Leaving the area around the first reported position cancels the roulette.
    void playerPosition(int[] position) {
        // Needs the roulette in play and a flagged position with x and y in words 1 and 2.
        if (!(state.playing[5] && position != null && position.length >= 3 && position[0] != 0)) return;
        if (!rouletteRangeReady) { rouletteX = position[1]; rouletteY = position[2]; rouletteRangeReady = true; return; }
        // The long casts keep the difference from overflowing int; the local cancel happens only
        // if the cancel action is accepted.
        if ((Math.abs((long) position[1] - rouletteX) > 1000
                || Math.abs((long) position[2] - rouletteY) > 1000)
                && send(5, 3, 0, 0)) {
            state.playing[5] = false; spinSteps = 0;
            if (game == 5) hide();
        }
    }

    /**
     * Returns seconds, extrapolating from the last polled server time; for example 1000 s polled
     * 5500 ms ago gives 1005. Before any server time it uses the device clock.
     */
    private long serverNow() {
        return serverSeconds == 0 ? System.currentTimeMillis() / 1000
                : serverSeconds + (SystemClock.uptimeMillis() - serverClockAt) / 1000;
    }

    /**
     * Place 2 slots sit in a row at y 60 spaced 59 apart, so slot 2 is at (157, 60); place 3 slots
     * sit at y 149 spaced 43; any other place maps to one point.
     */
    private static float[] cardPoint(int place, int slot) {
        if (place == 2) return new float[]{39 + slot * 59, 60};
        if (place == 3) return new float[]{114 + slot * 43, 149};
        return new float[]{46, 234};
    }

    private void addFlight(int[] e, long now) {
        CardFlight f = new CardFlight();
        // The value comes from words 10 and 11, falling back to 6 and 7; zero in both means no
        // flight.
        f.value = e[10] + e[11];
        if (f.value == 0) f.value = e[6] + e[7];
        if (f.value == 0) return;
        // A zero destination makes the card animate in place at its source.
        float[] source = cardPoint(e[4], e[5]), target = e[8] == 0 ? source : cardPoint(e[8], e[9]);
        f.x = source[0]; f.y = source[1]; f.tx = target[0]; f.ty = target[1];
        f.dest = e[8]; f.index = e[9];
        // Flights are queued so only one card moves at a time.
        f.start = Math.max(now, effectUntil);
        // Each flight lasts 140 ms and pushes effectUntil, so three cards queued together start at
        // now, now+140 and now+280.
        f.end = f.start + 140; effectUntil = f.end;
        flights.add(f);
    }

    /**
     * True while an unfinished flight is still heading to that slot.
     */
    private boolean inFlight(int place, int slot) {
        long now = SystemClock.uptimeMillis();
        for (CardFlight f : flights)
            if (f.dest == place && f.index == slot && f.end > now) return true;
        return false;
    }

    /**
     * Refuses while the main switch is off; an accepted action blocks ready() for up to 1500 ms
     * unless a record arrives first.
     */
    private boolean send(int game, int event, int x, int y) {
        if (main == 0) return false;
        boolean accepted = nativeAction(epoch, game, event, x, y);
        if (accepted) pendingUntil = SystemClock.uptimeMillis() + 1500;
        return accepted;
    }

    private boolean ready() {
        long now = SystemClock.uptimeMillis();
        return now >= pendingUntil && now >= effectUntil && now >= scoreUntil;
    }

    /**
     * Cancels any pending long press so the hold action cannot fire under the popup; notices store
     * a null accept action.
     */
    private void question(String message, Runnable accepted) {
        removeCallbacks(longPress); pressed = null;
        popup = message; kingResultVisible = false; accept = accepted; invalidate();
    }

    private void notice(String message) { question(message, null); }

    private void notifications(int game, int event, int[] packet) {
        if (game == 2 && event == 4 && packet[4] == 1)
            notice(t("MINI_GAME_CATCHKING_POPUP_REWARD_FAIL"));
        if (game == 3 && event == 1) {
            String[] keys = {"NOT_ENOUGH_SHOOT_COUNT", "NOT_ENOUGH_EVENTORY_SPACE",
                    "NOT_ENOUGH_SHOOT_ENVELOPE", "GET_SHOOT_ENVELOPE",
                    "GET_SHOOT_CHRYSANTHEMUM", "GET_SHOOT_MAY_BELL", "GET_SHOOT_DAFFODIL",
                    "GET_SHOOT_LILY", "GET_SHOOT_SUNFLOWER", "ITEM_FULL_AND_NOT_USE",
                    "GET_SHOOT_CHRYSANTHEMUM_COUNT", "GET_SHOOT_MAY_BELL_COUNT",
                    "GET_SHOOT_DAFFODIL_COUNT", "GET_SHOOT_LILY_COUNT",
                    "GET_SHOOT_SUNFLOWER_COUNT", "ENVELOPE_MAX"};
            int selector = packet[3];
            // Each selector below 6 has its amount at word 4 + selector * 4, read by
            // PcEventState.i32.
            int amount = selector < 6 ? PcEventState.i32(packet, 4 + selector * 4) : 0;
            // For example selector 2 with amount 3 gives index 11, GET_SHOOT_MAY_BELL_COUNT; with
            // amount 1 it gives index 5, GET_SHOOT_MAY_BELL. Selector 6 takes the index from word
            // 2.
            int messageIndex = selector == 6 ? packet[2]
                    : selector > 0 && amount > 1 ? selector + 9 : selector + 3;
            if (messageIndex >= 0 && messageIndex < keys.length)
                host.notice(fmt("FLOWER_EVENT_" + keys[messageIndex], amount));
        }
        if (game < 3) {
            String prefix = new String[]{"OKEY_EVENT_MESSAGE_",
                    "YUTNORI_EVENT_MESSAGE_", "CATCHKING_EVENT_MESSAGE_"}[game];
            // Yut messages use codes 10, 11 and 13, the other two games 5, 6 and 8; base + 2 shows
            // nothing.
            int base = game == 1 ? 10 : 5;
            if (event == base)
                host.notice(t(prefix + "CARD_PEICE_GAIN"));
            else if (event == base + 1)
                host.notice(t(prefix + "CARD_GAIN"));
            else if (event == base + 3)
                host.notice(t(prefix + "NO_MORE_GAIN"));
        }
        if (game == 4) {
            String name = event == 1 ? "ADD_SNOW_BALL"
                    : event == 2 ? "ADD_TREE_BRANCH"
                    : event == 3 ? "SNOW_BALL_MAX"
                    : event == 4 ? "TREE_BRANCH_MAX"
                    : event == 9 ? "RANK_BUFF_GET"
                    : event == 10 ? "SNOWFLAKE_BUFF_GET"
                    : event == 11 ? (PcEventState.i32(packet, 2) != 0 ? "EVENT_START" : "EVENT_END") : "";
            if (!name.isEmpty()) host.notice(t("SNOWFLAKE_STICK_EVENT_MESSAGE_" + name));
            // Snowflake events 5 to 7 answer with action 0 for game 4.
            if (event >= 5 && event <= 7) send(4, 0, 0, 0);
            if (event == 8) {
                long until = Integer.toUnsignedLong(PcEventState.i32(packet, 2));
                // A set end time means the stick is cooling down; show the minutes left.
                if (until > 0) host.notice(fmt("SNOWFLAKE_STICK_EVENT_MESSAGE_CANNOT_USE_STICK_COOLTIME",
                        Math.max(0, until - serverNow()) / 60));
                else {
                    host.notice(t("SNOWFLAKE_STICK_EVENT_MESSAGE_USE_STICK_FAILED_1"));
                    host.notice(t("SNOWFLAKE_STICK_EVENT_MESSAGE_USE_STICK_FAILED_2"));
                }
            }
        }
    }

    private PcUiLayout layout() {
        // Games 6 to 8 have no layout file.
        if (game == 6 || game == 7 || game == 8) return null;
        // Games 3 to 5 always use their waiting layout, while games 0 to 2 switch to the game
        // layout once playing.
        String key = game < 0 ? "ingameeventdialog" : game < 3 && state.playing[game]
                ? GAME[game] : WAIT[game];
        // computeIfAbsent stores no mapping when the loader returns null, so such a key is loaded
        // again on the next call.
        return layouts.computeIfAbsent(key, id ->
                PcUiLayout.load(getContext().getAssets(), "pc/ui/events/" + id + ".json"));
    }

    /**
     * An empty key is returned for a specific game, a reward-only view, or while a calendar reward
     * list is held.
     */
    private String placementKey() {
        if (game == 8) return "easter";
        if (game == 7) return "summer";
        if (game == -1 && !rewardOnly && calendarRewardList == null)
            return calendarOpen ? "calendar" : "events";
        return "";
    }

    /*
     * Draws a movable, scaled event panel inside a FrameLayout. Each frame it picks one screen to show
     * (rewards, calendar, event list, one of three dedicated games, or a layout-driven game) and
     * records tap targets while it paints. Because onDraw clears the hit list and rebuilds it, pick
     * only sees targets from the most recent frame. position sizes the panel, computes its scale, and
     * restores or clamps its origin from fractions kept in SharedPreferences under the current
     * placementKey(); savePlacement writes those fractions back. Bitmaps, button skins and board
     * drawables are loaded lazily from asset paths looked up in the paths JSON and cached in maps.
     */

    /**
     * Stores the origin as a fraction of the free travel, so it survives size changes. Example:
     * view 1000 wide, panel 335 at scale 2 gives maxX 330, and windowX 165 is stored as 0.5. When
     * the panel fills the view, 0.5 is stored.
     */
    private void savePlacement() {
        String key = placementKey();
        if (key.isEmpty()) return;
        float maxX = Math.max(0, getWidth() - width * scale);
        float maxY = Math.max(0, getHeight() - height * scale);
        getContext().getSharedPreferences("event_window_positions", Context.MODE_PRIVATE).edit()
                .putFloat(key + ".x", maxX > 0 ? windowX / maxX : .5f)
                .putFloat(key + ".y", maxY > 0 ? windowY / maxY : .5f).apply();
    }

    /**
     * Later assignments override earlier ones: the layout root, then the per-game sizes, then the
     * list height, then rewards or calendar.
     */
    private void position(boolean force) {
        PcUiLayout layout = layout();
        width = layout == null ? 335f : layout.root().optInt("width", 335);
        height = layout == null ? 307f : layout.root().optInt("height", 307);
        if (game == 6) { width = 288f; height = 208f; }
        if (game == 7) { width = 372f; height = 306f; }
        if (game == 8) { width = 300f; height = 380f; }
        // The list grows 47 per event and is capped at 5 events. For example, 3 events give
        // 73+141=214, which a pending popup raises to 224.
        if (game < 0) { int count = Math.min(5, eventIds().size()); height = count == 0 ? EMPTY_OVERVIEW_HEIGHT : 73 + count * 47; if (!popup.isEmpty()) height = Math.max(height, 224f); }
        if (showingRewards()) { width = 192f; height = 200f; }
        else if (calendarOpen) { width = 416f; height = 386f; }
        scale = PcResponsiveLayout.comfortable(getWidth(), getHeight(),
                width, height, MobileHudLayout.scale(getWidth(), getHeight()), 6);
        // Guards against a non-positive result from comfortable.
        if (scale <= 0) scale = 1;
        String key = placementKey();
        // Reloads the stored fraction on a forced call, on first placement, or when the key
        // changes; otherwise the current origin is kept.
        if (force || windowX < 0 || !key.equals(placementKey)) {
            SharedPreferences prefs = getContext().getSharedPreferences("event_window_positions", Context.MODE_PRIVATE);
            float rx = key.isEmpty() ? .5f : prefs.getFloat(key + ".x", .5f);
            float ry = key.isEmpty() ? .5f : prefs.getFloat(key + ".y", .5f);
            // The fraction is clamped to 0..1, then multiplied by the free travel.
            windowX = Math.max(0, getWidth() - width * scale) * Math.max(0, Math.min(1, rx));
            windowY = Math.max(0, getHeight() - height * scale) * Math.max(0, Math.min(1, ry));
        }
        placementKey = key;
        // Always clamped, so the panel stays inside the view. If the panel is larger than the
        // view, the origin becomes 0.
        windowX = Math.max(0, Math.min(windowX, getWidth() - width * scale));
        windowY = Math.max(0, Math.min(windowY, getHeight() - height * scale));
    }

    /**
     * Any size change rereads the stored fractions, because absolute pixel positions would not fit
     * the new size.
     */
    @Override protected void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        position(true);
    }

    /**
     * Takes screen coordinates. The nested reward window is checked first, and a closed window
     * never claims a touch.
     */
    boolean hitScreen(float x, float y) {
        if (!opened) return false;
        if (rewardWindow != null && rewardWindow.hitScreen(x, y)) return true;
        int[] origin = new int[2];
        getLocationOnScreen(origin);
        return x >= origin[0] + windowX && x <= origin[0] + windowX + width * scale
                && y >= origin[1] + windowY && y <= origin[1] + windowY + height * scale;
    }

    @Override protected void onDraw(Canvas canvas) {
        if (!opened) return;
        // Run every frame so that size and screen changes take effect before painting.
        position(false);
        hits.clear(); nodes.clear(); descriptionArea.setEmpty(); overlayFrames.clear();
        // Everything drawn below this is in unscaled panel units.
        canvas.save(); canvas.translate(windowX, windowY); canvas.scale(scale, scale);
        if (showingRewards()) drawRewards(canvas);
        else if (calendarOpen) drawCalendar(canvas);
        else if (game < 0) drawList(canvas);
        else if (game == 6) drawFishPuzzle(canvas);
        else if (game == 7) drawSummer(canvas);
        else if (game == 8) drawEaster(canvas);
        else { PcUiLayout layout = layout(); if (layout != null) render(canvas, layout.root(), 0, 0, width, height, true); drawGame(canvas); }
        for (FrameImage image : overlayFrames) image(canvas, image.path, image.x, image.y, 0, 0);
        // Help, then popup, then the press outline, so each is painted over the one before.
        if (!helpOverride.isEmpty()) drawHelpPopup(canvas);
        if (!popup.isEmpty()) drawPopup(canvas);
        if (pressed != null && !cancelled && !dragging) outline(canvas, pressed.visual.left, pressed.visual.top, pressed.visual.width(), pressed.visual.height(), 0xFFE3CC8A);
        canvas.restore();
        // Keeps redrawing while flights or pieces are moving, score or effect deadlines are
        // pending, or, in game 1, until 1667 ms after yutThrowEnd.
        if (!flights.isEmpty() || !pieces.isEmpty() || SystemClock.uptimeMillis() < scoreUntil
                || SystemClock.uptimeMillis() < effectUntil || game == 1 && SystemClock.uptimeMillis() < yutThrowEnd + 1_667) postInvalidateOnAnimation();
    }

    /**
     * Returns a cached bitmap or loads one. A .sub entry names a region of an atlas; the atlas is
     * loaded, cropped, and recycled.
     */
    private Bitmap bitmap(String path) {
        String key = path.toLowerCase(Locale.ROOT);
        if (images.containsKey(key)) return images.get(key);
        String file = paths.optString(key);
        Bitmap value = null;
        if (!file.isEmpty()) {
            if (file.endsWith(".sub")) {
                PcUiSubImage sub = PcUiSubImage.load(getContext().getAssets(), "pc/ui/events/" + file);
                Bitmap atlas = sub == null ? null : PcUiTextures.loadAtlas(getContext().getAssets(), "pc/ui/events/", sub.atlasName);
                // A region outside the atlas leaves the value null.
                if (atlas != null && sub.source.right <= atlas.getWidth() && sub.source.bottom <= atlas.getHeight()) {
                    Bitmap crop = Bitmap.createBitmap(atlas, sub.source.left, sub.source.top,
                            sub.source.width(), sub.source.height());
                    // When the crop covers the whole atlas, createBitmap can return the atlas
                    // itself, so it is copied before the atlas is recycled.
                    value = crop == atlas ? atlas.copy(Bitmap.Config.ARGB_8888, false) : crop;
                    atlas.recycle();
                }
            } else value = PcUiTextures.load(getContext().getAssets(), "pc/ui/events/" + file);
        } else if (key.startsWith("d:/ykor work/ui/pattern/border_a_")) {
            value = PcUiTextures.load(getContext().getAssets(), "pc/ui/cube/" + key.substring(key.lastIndexOf('/') + 1));
        }
        // Caching null stops a missing asset from being reloaded on every frame.
        images.put(key, value); return value;
    }

    /**
     * Cached under normal alone. over and down default to normal's file, and with no file for
     * normal this returns null; computeIfAbsent does not store null, so the lookup is retried on
     * later calls.
     */
    private PcButtonSkin skin(String normal, String over, String down) {
        return skins.computeIfAbsent(normal, k -> {
            String first = paths.optString(normal.toLowerCase(Locale.ROOT));
            String second = paths.optString(over.toLowerCase(Locale.ROOT), first);
            String third = paths.optString(down.toLowerCase(Locale.ROOT), first);
            if (first.isEmpty()) return null;
            return first.endsWith(".sub")
                    ? PcButtonSkin.load(getContext().getAssets(), "pc/ui/events/", first, second, third)
                    : PcButtonSkin.loadImages(getContext().getAssets(), "pc/ui/events/", first, second, third);
        });
    }

    private void bg(Canvas canvas, float x, float y, int w, int h, boolean thin) {
        String key = w + "x" + h + thin;
        Drawable drawable = boards.computeIfAbsent(key, k ->
                (thin ? this.thin : board).create(getResources(), w, h));
        canvas.save(); canvas.translate(x, y); drawable.setBounds(0, 0, w, h); drawable.draw(canvas); canvas.restore();
    }

    private void title(Canvas canvas, String t, int w) {
        // During an active special roulette in game 5, the title shows the remaining time instead
        // of t.
        String label = game == 5 && state.rouletteExpire > serverNow()
                ? fmt("ROULETTE_SPECIAL_TITLE", duration(state.rouletteExpire - serverNow())) : t;
        PcTitleBar.draw(canvas, paint, titles[0], titles[1], titles[2], 8, 7, w - 16);
        // The help mark appears only for games 0 to 2 while that game is being played, and not on
        // a reward screen.
        boolean helpEvent = game >= 0 && game < 3 && state.playing[game] && rewardEvent == 0;
        if (calendarOpen && !showingRewards()) calendarLargeText(canvas, label, 20, 8, w - 88, 21, 0xFFE9D7AD);
        else text(canvas, label, 24, 8, w - (helpEvent ? 80 : game < 0 && !showingRewards() ? 88 : 52), 21, 0xFFE9D7AD, true);
        if (helpEvent) {
            image(canvas, "d:/ykor work/ui/pattern/q_mark_01.tga", w - 54, 10, 16, 17);
            hit("gameHelp", w - 56, 6, 23, 25, () -> {
                helpOverride = new String[]{"mini_game_okey_desc", "yutnori_event_desc", "catchking_event_desc"}[game];
                helpPage = 0;
            }, null);
        }
        if (close != null) close.draw(canvas, w - 27, 10, pressed != null && pressed.id.equals("close"));
        // Closing mid-game in game 1 first asks to confirm giving up; the calendar closes
        // outright; anything else goes back.
        hit("close", w - 30, 6, 24, 25, () -> {
            if (game == 1 && state.playing[1]) question(t("MINI_GAME_GIVEUP_QUESTION"), () ->
                    send(1, 1, 0, 0));
            else if (calendarOpen && !showingRewards()) close();
            else back();
        }, null);
    }

    private void text(Canvas canvas, String value, float x, float y, float width, float height,
                      int color, boolean center) {
        if (value == null || value.isEmpty()) return;
        paint.setColor(color); PcTextSizes.paint(paint, calendarOpen ? 12 : 10, 0);
        paint.setShadowLayer(1, 0, 1, 0xFF000000);
        float measured = paint.measureText(value);
        // Shrinks the font to fit, with a floor of 7. Example: at size 10, text 150 wide in a
        // width of 100 gives 6.67, which is raised to 7.
        if (measured > width && width > 0f) paint.setTextSize(Math.max(7f,
                (calendarOpen ? 12f : 10f) * width / measured));
        // Centres the baseline vertically from the font metrics.
        canvas.drawText(value, center ? x + (width - paint.measureText(value)) / 2f : x,
                y + (height - paint.getFontMetrics().bottom - paint.getFontMetrics().top) / 2f, paint);
        paint.clearShadowLayer();
    }

    /**
     * A width or height of 0 or less uses the bitmap's natural size.
     */
    private void image(Canvas canvas, String path, float x, float y, float w, float h) {
        Bitmap bitmap = bitmap(path); if (bitmap == null) return; paint.setColor(0xFFFFFFFF);
        canvas.drawBitmap(bitmap, null, new RectF(x, y, x + (w > 0 ? w : bitmap.getWidth()),
                y + (h > 0 ? h : bitmap.getHeight())), paint);
    }

    private void hit(String id, float x, float y, float w, float h, Runnable tap, Runnable hold) {
        // A target with no action is never registered.
        if (tap == null && hold == null) return;
        hits.add(new Hit(id, new RectF(x, y, x + w, y + h), tap, hold));
    }

    /**
     * A direct hit on a visual rect wins, and the latest-drawn (topmost) target is checked first.
     * Otherwise, among the padded bounds, the target whose centre is nearest wins.
     */
    private Hit pick(float lx, float ly) {
        for (int i = hits.size() - 1; i >= 0; i--) if (hits.get(i).visual.contains(lx, ly)) return hits.get(i);
        Hit best = null; float bestD = Float.MAX_VALUE;
        for (Hit hit : hits) if (hit.bounds.contains(lx, ly)) {
            float dx = lx - hit.visual.centerX(), dy = ly - hit.visual.centerY(), d = dx * dx + dy * dy;
            if (d < bestD) { best = hit; bestD = d; }
        } return best;
    }

    private void button(Canvas canvas, String id, String label, float x, float y, int w, Runnable tap) {
        PcButtonSkin skin = skin("d:/ykor work/ui/public/large_button_01.sub",
                "d:/ykor work/ui/public/large_button_02.sub", "d:/ykor work/ui/public/large_button_03.sub");
        // The skin is stretched horizontally to w; its height stays at the skin's own, matching
        // the 22-unit hit.
        if (skin != null) { canvas.save(); canvas.translate(x, y); canvas.scale((float) w / skin.width(), 1f);
            skin.draw(canvas, 0, 0, pressed != null && pressed.id.equals(id)); canvas.restore(); }
        text(canvas, label, x, y, w, 22, 0xFFDEDBD0, true);
        hit(id, x, y, w, 22, tap, null);
    }

    private void item(Canvas canvas, int itemId, int count, float x, float y) {
        item(canvas, itemId, count, x, y, 1);
    }

    private void item(Canvas canvas, int itemId, int count, float x, float y, int cells) {
        if (itemId <= 0) return;
        Bitmap bitmap = icons.find(itemId);
        if (bitmap != null) {
            paint.setColor(0xFFFFFFFF);
            float base = 32, boxHeight = base * cells;
            // Icons are only scaled down, never up. For example, a 64x64 icon with cells 1 gets
            // fit 0.5 and draws 32x32, centred in the box.
            float fit = Math.min(1f, Math.min(base / bitmap.getWidth(), boxHeight / bitmap.getHeight()));
            float w = bitmap.getWidth() * fit, h = bitmap.getHeight() * fit;
            canvas.drawBitmap(bitmap, null, new RectF(x + (base - w) / 2, y + (boxHeight - h) / 2,
                    x + (base + w) / 2, y + (boxHeight + h) / 2), paint);
        }
        // A count is shown only above 1, along the bottom of the box.
        if (count > 1) text(canvas, Integer.toString(count), x, y + 32 * cells - 12, 32, 12, 0xFFFFFFFF, false);
        // Position is part of the id, so repeats of the same item stay distinct targets.
        String hitId = "item" + itemId + ":" + x + ":" + y;
        // Converts to view coordinates just right of the icon for the inspect popup.
        hit(hitId, x, y, 32, 32 * cells, () -> inspectItem(hitId, itemId, windowX + (x + 35) * scale, windowY + y * scale), null);
    }

    /**
     * bonus holds item id, count, name and description. With a name, a second target covers the
     * same rect; because pick scans from the end, it wins over the item's own.
     */
    private void bonusItem(Canvas canvas, JSONArray bonus, float x, float y) {
        item(canvas, bonus.optInt(0), bonus.optInt(1), x, y);
        String name = bonus.optString(2, ""); if (name.isEmpty()) return;
        String hitId = "bonus" + x + ":" + y;
        // Tapping the bonus already shown only dismisses it, which toggles the popup off.
        hit(hitId, x, y, 32, 32, () -> { boolean same = inspectedItem.equals(hitId); dismissItem();
            if (!same) { inspectedItem = hitId; host.inspectBonus(name, bonus.optString(3, ""), windowX + (x + 35) * scale, windowY + y * scale); } }, null);
    }

    /*
     * Draws a minigame event window described by a JSON layout tree and works out where its touchable
     * controls sit. render walks the tree recursively: it sizes each element from its JSON, its bitmap
     * or button skin, or its parent, then aligns it inside the parent and records the absolute rect in
     * nodes. Along the way it paints boards, images, text, bars and slots, registers tap regions for
     * enabled buttons, and queues animation frames in overlayFrames. The hidden, enabled and value
     * helpers read the shared PcEventState and the game index to decide visibility, clickability and
     * live text. eventIds merges calendar events with per-index event flags so that events covered by
     * an active calendar package are not listed twice.
     */

    /**
     * Elements are processed parent first, so a child's x and y are offsets inside the parent's
     * resolved rect; root always starts at 0,0 relative to parentX and parentY.
     */
    private void render(Canvas canvas, JSONObject json, float parentX, float parentY,
                        float parentWidth, float parentHeight, boolean root) {
        String id = json.optString("name");
        String type = json.optString("type");
        // Returning here skips the whole subtree, so hidden elements record no rect and register
        // no hit region.
        if (hidden(id)) {
            return;
        }
        float x = root ? 0f : json.optInt("x");
        float y = root ? 0f : json.optInt("y");
        float width = json.optInt("width");
        float height = json.optInt("height");
        String text = value(id, loc(json.optString("text")));
        String image = json.optString("image");
        if (game == 0 && id.equals("BG") && state.normalOkey) {
            image = "d:/ykor work/ui/minigame/rumi_nor/rumi_nor_bg.tga";
        }
        Bitmap asset = null;
        if (type.equals("image") || type.equals("expanded_image")) {
            asset = bitmap(image);
            if (asset != null) {
                JSONArray rect = json.optJSONArray("rect");
                // A zero width is derived from the bitmap scaled by one plus the rect's right
                // value; for example, a 32-pixel asset with rect_right 2 becomes 96 wide.
                if (width == 0f) {
                    width = asset.getWidth() * (1f + (float) (rect == null ? json.optDouble("rect_right", 0.0) : rect.optDouble(2)));
                }
                if (height == 0f) {
                    height = asset.getHeight() * (1f + (float) (rect == null ? json.optDouble("rect_bottom", 0.0) : rect.optDouble(3)));
                }
            }
        }
        PcButtonSkin skin = null;
        if (type.equals("button") || type.equals("radio_button")) {
            skin = skin(json.optString("default_image"), json.optString("over_image"), json.optString("down_image"));
            if (skin != null) {
                if (width == 0f) {
                    width = skin.width();
                }
                if (height == 0f) {
                    height = skin.height();
                }
            }
        }
        if (type.equals("text")) {
            // The paint must be set to the text size before measureText, or the measured width
            // would follow whatever size the paint last had.
            PcTextSizes.paint(paint, 10f, 0);
            if (json.optString("all_align").equals("center")) {
                width = parentWidth;
                height = parentHeight;
            } else {
                if (width == 0f) {
                    width = Math.max(1f, paint.measureText(text));
                }
                if (height == 0f) {
                    height = 14f;
                }
            }
        }
        if (type.equals("titlebar")) {
            height = 23f;
        }
        if (!root) {
            String horizontal = json.optString("horizontal_align");
            String vertical = json.optString("vertical_align");
            String all = json.optString("all_align");
            if (horizontal.equals("center") || all.equals("center")) {
                // Text that is not fully centred only moves to the parent's midpoint and relies on
                // text_horizontal_align to shift by its own width. With parent 200, width 60 and x
                // 0, an image lands at 70, while text lands at 100 and then at 70 if its text
                // alignment is centre.
                x += (parentWidth - (type.equals("text") && !all.equals("center") ? 0f : width)) / 2f;
            } else if (horizontal.equals("right")) {
                // With right alignment, x counts from the parent's right edge: parent width 300
                // and x 50 give 250.
                x = parentWidth - x;
            }
            if (vertical.equals("center") || all.equals("center")) {
                y += (parentHeight - (type.equals("text") && !all.equals("center") ? 0f : height)) / 2f;
            } else if (vertical.equals("bottom")) {
                y = parentHeight - y;
            }
            if (json.optString("text_horizontal_align").equals("center") && !all.equals("center")) {
                x -= width / 2f;
            }
            if (json.optString("text_horizontal_align").equals("right") && !all.equals("center")) {
                x -= width;
            }
            if (json.optString("text_vertical_align").equals("center") && !all.equals("center")) {
                y -= height / 2f;
            }
        }
        x += parentX;
        y += parentY;
        // A zero size is replaced by the parent's size, so sizeless containers take up the whole
        // parent area, both here and for their children.
        nodes.put(id, new RectF(x, y, x + (width == 0f ? parentWidth : width), y + (height == 0f ? parentHeight : height)));
        if (type.equals("board") || type.equals("board_with_titlebar")) {
            bg(canvas, x, y, (int) width, (int) height, false);
            if (type.endsWith("with_titlebar")) {
                title(canvas, loc(json.optString("title")), (int) width);
            }
        } else if (type.equals("titlebar")) {
            JSONArray children = json.optJSONArray("children");
            // A titlebar draws only the first child's text as its title and returns, so its
            // children are never rendered or recorded.
            title(canvas, children == null ? "" : loc(children.optJSONObject(0).optString("text")), (int) width);
            return;
        } else if (asset != null) {
            paint.setColor(Color.WHITE);
            if (type.equals("expanded_image") && json.has("rect")) {
                // The repeating shader is translated to x and y so the tiling starts at the
                // element's own corner rather than the canvas origin. It is cleared afterwards, or
                // later fills with this paint would also be tiled.
                BitmapShader shader = new BitmapShader(asset, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
                Matrix matrix = new Matrix();
                matrix.setTranslate(x, y);
                shader.setLocalMatrix(matrix);
                paint.setShader(shader);
                canvas.drawRect(x, y, x + width, y + height, paint);
                paint.setShader(null);
            } else {
                canvas.drawBitmap(asset, null, new RectF(x, y, x + width, y + height), paint);
            }
        } else if (skin != null) {
            // Disabled buttons still draw, with grey text, but no hit region is registered for
            // them, so they ignore taps.
            skin.draw(canvas, (int) x, (int) y, pressed != null && pressed.id.equals(id));
            text(canvas, text, x, y, width, height, enabled(id) ? 0xffdedbd0 : 0xff777777, true);
            if (enabled(id)) {
                hit(id, x, y, width, height, () -> activate(id), null);
            }
        } else if (type.equals("text")) {
            // The total score colour steps with the value: below 300 it is grey, from 300 to 399
            // yellow (350 falls here), and 400 or more red.
            int color = id.equals("total_score") ? state.total < 300 ? 0xffc7c7c7 : state.total < 400 ? 0xffffd963 : 0xffff0000
                    : (int) json.optLong("color", 0xffdedbd0L);
            text(canvas, text, x, y, width, height, color, json.optString("all_align").equals("center"));
        } else if (type.equals("slotbar") || type.equals("bar")) {
            paint.setColor((int) json.optLong("color", 0xff000000L));
            canvas.drawRect(x, y, x + width, y + height, paint);
        } else if (type.equals("line")) {
            paint.setColor((int) json.optLong("color", 0xffaaa18bL));
            paint.setStrokeWidth(1);
            canvas.drawLine(x, y, x + width, y + height, paint);
        } else if (type.equals("outline_window")) {
            pattern(canvas, x, y, width, height);
        } else if (type.equals("ani_image") && animationVisible(id)) {
            JSONArray frames = json.optJSONArray("images");
            if (frames != null && frames.length() > 0) {
                // The frame index is the time elapsed since the start divided by 100 ms, clamped
                // to the last frame. In game 0 the start is 900 ms before scoreUntil, so 350 ms
                // after that point selects frame 3.
                long start = game == 0 ? scoreUntil - 900L : game == 1 ? yutEffectUntil - 800L : kingEffectAt;
                int frame = Math.min(frames.length() - 1, (int) Math.max(0L, (SystemClock.uptimeMillis() - start) / 100L));
                overlayFrames.add(new FrameImage(frames.optString(frame), x, y));
            }
        }
        if (id.equals("confirm_check_button")) {
            // The label rect comes from nodes, so the enlarged hit area depends on the label
            // having been recorded before this point. An empty rect leaves the hit starting at the
            // button's own x, and the height is at least 24.
            RectF label = node(game == 0 ? "confirm_check_button_text" : "confirm_check_text_window");
            float left = label.isEmpty() ? x : Math.min(x, label.left);
            hit(id, left, y, x + width - left, Math.max(24f, height), () -> activate(id), null);
        }
        if (type.equals("slot")) {
            slot(canvas, id, json, x, y);
        }
        JSONArray children = json.optJSONArray("children");
        if (children != null) {
            for (int i = 0; i < children.length(); i++) {
                render(canvas, children.optJSONObject(i), x, y, width == 0f ? parentWidth : width,
                        height == 0f ? parentHeight : height, false);
            }
        }
    }

    private boolean hidden(String id) {
        // snowPage 0 shows the exchange-reward page and hides the description page; any other
        // value does the opposite.
        if (id.equals("page_exchange_reward_window")) return snowPage == 0;
        if (id.equals("page_desc_window")) return snowPage != 0;
        if (id.equals("check_image")) return game == 0 ? !discardConfirm : !resultConfirm;
        // Hiding checks run in order and the first match wins; any id not matched here is visible
        // unless it is one of the two names that are always hidden.
        if (game == 1 && state.playing[1] && id.equals("end_img")) return state.yutState != 5;
        if (game == 1 && id.equals("mouse_over_image")) return true;
        if (game == 1 && id.equals("player_text_cover_over_img")) return !state.pcTurn;
        if (game == 1 && id.equals("enemy_text_cover_over_img")) return state.pcTurn;
        if (game == 0 && id.startsWith("mouse_")) return true;
        return id.equals("slot_edge_effect") || id.equals("Event_Calendar_Button");
    }

    private boolean animationVisible(String id) {
        long now = SystemClock.uptimeMillis();
        // Each animation shows only for its own game, prefix and deadline; game 2 additionally
        // needs both the played hand and the selection to equal 6.
        return (game == 0 && id.startsWith("score_completion_effect") && now < scoreUntil)
                || (game == 1 && yutGoal && id.startsWith("goal_") && now < yutEffectUntil)
                || (game == 2 && state.kingPlayedHand == 6 && state.kingSelected == 6
                && id.startsWith("success_") && now < effectUntil);
    }

    private boolean enabled(String id) {
        if (id.equals("yut_throw_button")) {
            // The throw button needs ready(), the player's turn and a yut state of 0, 1 or 3.
            return ready() && state.pcTurn
                    && (state.yutState == 0 || state.yutState == 1 || state.yutState == 3);
        }
        if (id.equals("reward_button")) {
            // Outside game 1, && binds tighter than ||: the reward is enabled when kingReward is
            // at least 0, or when kingHand is 0 and nextKing() returns 0.
            return ready() && (game == 1 ? state.yutState == 5
                    : state.kingReward >= 0 || state.kingHand == 0 && state.nextKing() == 0);
        }
        if (id.equals("spin_button")) return ready() && spinSteps == 0;
        return true;
    }

    private String value(String id, String fallback) {
        switch (id) {
            case "high_score_text": return state.kingHigh + "";
            case "score_text": return (game == 1 ? state.yutScore : state.kingScore) + "";
            case "challenge_count_text": return challenge + "";
            case "total_score": return state.total + "";
            case "remain_count_text": return state.yutRemain + "";
            // On the player's turn in yut state 2 the text comes from touch; otherwise it picks a
            // notice key. State 5 gives 13, state 3 gives 1 on the player's turn and 3 otherwise,
            // then state 1 on the player's turn gives 12, any other player turn gives 2, and a
            // non-player turn gives 9.
            case "notice_text": return state.yutState == 2 && state.pcTurn
                    ? touch("yutMove")
                    : t("MINI_GAME_NOTICE_" + (state.yutState == 5 ? 13
                    : state.yutState == 3 ? (state.pcTurn ? 1 : 3) : state.pcTurn ? state.yutState == 1 ? 12 : 2 : 9));
            case "main_shoot_count_text": return state.flowers[0] + "";
            case "probability_text": return yutName(state.yutProb);
            case "card_cnt_text": return state.deck + "";
            case "score_number_text": return state.score == 0 ? "" : state.score + "";
            // Exchange counters show the remaining uses, clamped at 0: a used count of 1 out of 3
            // displays "2 / 3".
            case "reward_pet_exchange_count_text": return Math.max(0, 3 - state.snow[4]) + " / 3";
            case "reward_mount_exchange_count_text": return Math.max(0, 3 - state.snow[5]) + " / 3";
            case "snowflake_stick_exchange_count_text": return Math.max(0, 5 - state.snow[2]) + " / 5";
            case "yut_piece_count_text": return state.flags[1][0] + " / 28";
            case "yut_board_count_text": return state.flags[1][1] + " / 999";
            // For any other game, or a negative kingReward, this breaks out so the JSON text is
            // used as the fallback.
            case "reward_button": if (game == 2 && state.kingReward >= 0) return t("MINI_GAME_CATCHKING_RETRY");
                break;
            case "rumi_card_piece_count_text": return state.flags[0][0] + " / 24";
            case "rumi_card_count_text": return state.flags[0][1] + " / 999";
            case "challenge_piece_item_count_text": return state.flags[2][0] + " / 25";
            case "challenge_pack_item_count_text": return state.flags[2][1] + " / 999";
            case "tree_branch_count_text": return state.snow[1] + "";
            case "snow_ball_count_text": return state.snow[0] + "";
        }
        if (id.startsWith("shoot_count_text_")) {
            // The last character of the id selects the flower slot: "shoot_count_text_3" reads
            // flowers[3], while a digit outside 1 to 5 falls back to the JSON text.
            int slot = id.charAt(id.length() - 1) - '0';
            if (slot >= 1 && slot <= 5) return state.flowers[slot] + "";
        }
        return fallback;
    }

    /**
     * Slot ids map to fixed item numbers with an amount of 1, except the two stick slots, which
     * draw 15. Unknown ids leave item at 0 and draw nothing. The item is offset by the first entry
     * of the JSON "slot" array.
     */
    private void slot(Canvas canvas, String id, JSONObject json, float frameX, float frameY) {
        int item = 0;
        int amount = 1;
        switch (id) {
            case "rumi_card_slot": item = 79506; break;
            case "rumi_card_piece_slot": item = 79505; break;
            case "yut_piece_count_slot": item = 79507; break;
            case "yut_board_count_slot": item = 79508; break;
            case "reward_pet_stick_slot":
            case "reward_mount_stick_slot": item = 70612; amount = 15; break;
            case "reward_pet_slot": item = 70615; break;
            case "reward_mount_slot": item = 70614; break;
            case "snowflake_stick_slot": item = 70612; break;
            case "challenge_piece_item_count_slot": item = 79603; break;
            case "challenge_pack_item_count_slot":
            case "ChallengeItemSlot": item = 79604; break;
        }
        JSONArray array = json.optJSONArray("slot");
        JSONObject offset = array == null ? null : array.optJSONObject(0);
        if (item != 0) {
            item(canvas, item, amount, frameX + (offset == null ? 0 : offset.optInt("x")),
                    frameY + (offset == null ? 0 : offset.optInt("y")));
        }
    }

    private PcEventCalendar.Event packageEvent(int value) {
        // This reverses the id encoding used by eventIds: -1 maps to index 0 and -3 to index 2.
        return activeSchedule.activeEvents().get(-value - 1);
    }

    private ArrayList<Integer> packageMembers(PcEventCalendar.Event event) {
        ArrayList<Integer> result = new ArrayList<>();
        // The window is half-open, running from startsAt inclusive to endsAt exclusive. Outside it
        // the event absorbs no members, so its flagged indices stay listed on their own.
        if (serverNow() < event.startsAt || serverNow() >= event.endsAt) {
            return result;
        }
        for (String group : event.rewardGroups) {
            // Index 0 can be added only through drop_moon, because the NAMES loop below starts at
            // 1.
            if (group.equals("drop_moon") && state.ends[0] != 0) {
                result.add(0);
            }
            if (group.equals("icecream_drop")) {
                // Some group names are renamed before matching so they line up with the entries in
                // NAMES.
                group = "e_summer_event";
            } else if (group.equals("halloween_drop")) {
                group = "halloween_box";
            }
            for (int i = 1; i < NAMES.length; i++) {
                // The contains check keeps an index from appearing twice when several groups map
                // to the same name.
                if (NAMES[i].equals(group) && state.ends[i] != 0 && !result.contains(i)) {
                    result.add(i);
                }
            }
        }
        return result;
    }

    // Calendar events get negative ids (-index - 1); the rest are indices into state.ends.
    private ArrayList<Integer> eventIds() {
        // consumed collects every index claimed by an active calendar event, so the second loop
        // lists only flagged indices that no package covers.
        ArrayList<Integer> ids = new ArrayList<>();
        Set<Integer> consumed = new HashSet<>();
        // While the schedule is still loading, nothing is listed at all, not even the per-index
        // flags.
        if (activeSchedule.loading()) {
            return ids;
        }
        List<PcEventCalendar.Event> active = activeSchedule.activeEvents();
        for (int i = 0; i < active.size(); i++) {
            ArrayList<Integer> members = packageMembers(active.get(i));
            ids.add(-i - 1);
            consumed.addAll(members);
        }
        for (int i = 0; i < state.ends.length; i++) {
            if (state.ends[i] != 0 && !consumed.contains(i)) {
                ids.add(i);
            }
        }
        return ids;
    }

    private void artButton(Canvas canvas, String id, String label, String normal, String over,
                           String down, int x, int y, Runnable tap) {
        // Without a skin the button is neither drawn nor registered, so it cannot be tapped.
        // Otherwise the label is centred on the skin and the hit area matches the skin size.
        PcButtonSkin skin = skin(normal, over, down);
        if (skin == null) {
            return;
        }
        skin.draw(canvas, x, y, pressed != null && pressed.id.equals(id));
        text(canvas, label, x, y, skin.width(), skin.height(), 0xffdedbd0, true);
        hit(id, x, y, skin.width(), skin.height(), tap, null);
    }

    /*
     * Draws an event overview window onto a Canvas and wires its buttons. drawList picks up to five
     * visible entries from eventIds() and draws each one through drawOverviewRow, so fixed events and
     * calendar packages share one layout. calendarRewards turns an event's reward-group strings into a
     * deduplicated list of [item, count] arrays and caches the last result. toggleCalendar swaps
     * between the two PcEventCalendar instances. Every drawing helper shares one Paint and sets its
     * color, and where needed its size and shadow, before drawing.
     */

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

    private void drawOverviewRow(Canvas canvas, String id, String name, String status, JSONArray calendarRewardList, int x, int y, Runnable join, Runnable reward) {
        image(canvas, "d:/ykor work/ui/event/bg_list_tab.sub", x + 15, y, 0, 0);
        artButton(canvas, id, name, "d:/ykor work/ui/event/long_button_01.sub",
                "d:/ykor work/ui/event/long_button_02.sub", "d:/ykor work/ui/event/long_button_03.sub",
                x + 19, y + 3, join != null ? join : () -> {});
        text(canvas, status, x + 19, y + 25, 174, 16, 0xFFB4AD9E, false);
        // A null reward list counts as empty, so all three slots show the placeholder image.
        int rewardCount = calendarRewardList == null ? 0 : calendarRewardList.length();
        // Lists that need the reward window get a single button instead of inline slots. Otherwise
        // up to three slots are filled from the first entries, e.g. two rewards give two item
        // slots and one placeholder.
        if (needsRewardWindow(calendarRewardList)) {
            artButton(canvas, id + "Rewards", t("EVENT_REWARD_CHECK"),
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
        String[] details = PcEventCalendarLocale.metinDetails(metinKind(event), PcGameLocale.language());
        // For metin events, appends the two detail strings to each matching entry after the
        // fallback has run, so the fallback item gets them too when it matches.
        if (details != null) for (int i = 0; i < out.length(); i++) {
            JSONArray item = out.optJSONArray(i);
            if (item != null && item.optInt(0) == 72063) item.put(details[0]).put(details[1]);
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

    /*
     * Draws an in-game event window onto a Canvas and turns taps into state changes and server
     * requests. The window can show a month calendar of events, a scrollable reward grid, or one of
     * several mini-game pages. Each draw pass registers named tap regions through hit() with their
     * actions, and activate() dispatches button names to local toggles or to send() calls. The reward
     * grid opens in a second PcEventWindow in rewardOnly mode; it is a child view that is created once
     * and reused. The draw methods and activate() share one set of state fields, such as game,
     * helpPage, snowPage, listBase and the calendar.
     */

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

    /*
     * Draws the panel for several mini-games (rummy cards, a 5x5 king-catching grid, a yut board with
     * thrown sticks, and a 20-slot roulette wheel) onto a Canvas from the current PcEventState. Each
     * draw routine paints images and text and also registers touch regions through hit(). The
     * callbacks on those regions re-check ready() and the live state before calling send; the first
     * argument is 0 for rummy, 1 for yut and 2 for king. Animations are purely time-based: stored
     * start/end times are compared with SystemClock.uptimeMillis() and positions are interpolated
     * linearly, so drawing must repeat while any of those times still lies ahead.
     */

    /**
     * Hand cards sit at x = 39 + 59·i. Both callbacks compare the captured card with
     * state.hand[index], so a region left over from an earlier frame does nothing once that slot
     * holds a different card.
     */
    private void rumi(Canvas c) {
        for (int i = 0; i < 5; i++) {
            int card = state.hand[i];
            if (card > 0 && !inFlight(2, i)) {
                String icon = rumiCard(card);
                float x = 39 + i * 59, y = 60;
                image(c, icon, x, y, 38, 52);
                int index = i;
                hit("hand" + i, x, y, 38, 52, () -> {
                    if (ready() && state.hand[index] == card) send(0, 3, index, 1);
                }, () -> {
                    if (!ready() || state.hand[index] != card) return;
                    Runnable discard = () -> {
                        if (ready() && state.hand[index] == card) send(0, 3, index, 0);
                    };
                    if (discardConfirm) question(t("MINI_GAME_RUMI_DISCARD_QUESTION"), discard);
                    else discard.run();
                });
            }
        }
        long now = SystemClock.uptimeMillis();
        for (int i = 0; i < 3; i++) {
            // During the scoring window the scored cards stay visible even if state.field has
            // already changed.
            int card = now < scoreUntil ? scoredCards[i] : state.field[i];
            if (card > 0 && !inFlight(3, i)) {
                String icon = rumiCard(card);
                float x = 114 + i * 43, y = 149;
                image(c, icon, x, y, 38, 52);
                int index = i;
                hit("field" + i, x, y, 38, 52, () -> { if (ready()) send(0, 4, index, 0); }, null);
            }
        }
        if (state.deck > 0) {
            // Picks one of three deck images: 1 to 8 cards gives 1, 9 to 16 gives 2, 17 or more
            // gives 3; for example a deck of 10 gives (10+7)/8 = 2.
            image(c, "d:/ykor work/ui/minigame/rumi/deck/deck" + Math.min(3, (state.deck + 7) / 8) + ".sub", 46, 234, 42, 56);
            hit("deck", 42, 230, 50, 64, () -> { if (ready()) send(0, 2, 0, 0); }, null);
        }
        for (CardFlight f : flights) {
            // Flights whose end equals their start are always skipped here, so the division below
            // never has a zero denominator.
            if (now < f.start || now >= f.end) continue;
            float r = (float) (now - f.start) / (f.end - f.start);
            image(c, rumiCard(f.value), f.x + (f.tx - f.x) * r, f.y + (f.ty - f.y) * r, 38, 52);
        }
        String[] lines = touch("rumiHint").split("\n");
        for (int i = 0; i < lines.length; i++) text(c, lines[i], 20, 309 + i * 12, width - 40, 12, 0xffdedbd0, true);
        hit("rumiHelp", 20, 304, width - 40, 42, () -> { helpOverride = "mini_game_okey_desc"; helpPage = 0; }, null);
        // The deck flashes only when a draw is possible: cards remain, a hand slot is empty and
        // input is ready. Frames change every 140 ms in a 2-3-4-5-4-3-2-1 cycle.
        if (state.deck > 0 && Arrays.stream(state.hand).anyMatch(c2 -> c2 == 0) && ready()) {
            int frame = (int) (now / 140 % 8);
            int[] sequence = {2, 3, 4, 5, 4, 3, 2, 1};
            image(c, "d:/ykor work/ui/minigame/rumi/deck/deck_flash/deck_card_flush" + sequence[frame] + ".sub", 46, 234, 0, 0);
        }
    }

    /**
     * Cards are encoded as suit·10 + number: 23 maps to blue 3. Suit 1 is red, suit 2 is blue, and
     * any other suit is yellow.
     */
    private String rumiCard(int card) {
        int suit = card / 10;
        String color = suit == 1 ? "red" : suit == 2 ? "blue" : "yellow";
        return "d:/ykor work/ui/minigame/rumi/card/card_" + color + "_" + (card % 10) + ".sub";
    }

    private RectF node(String id) { RectF r = nodes.get(id); return r == null ? new RectF() : r; }

    /**
     * Grid cell i sits at column i % 5 and row i / 5, spaced 51 by 37 px. For example, i = 7 is
     * column 2, row 1, at (left + 110, top + 45).
     */
    private void king(Canvas c) {
        RectF board = node("field_bg");
        long now = SystemClock.uptimeMillis();
        // && binds tighter than ||, so the popup condition needs both a visible result and a
        // non-empty popup.
        boolean preview = now < effectUntil || kingResultVisible && !popup.isEmpty() || !kingResult.isEmpty();
        for (int i = 0; i < 25; i++) {
            int face = state.kingFace(i, preview);
            boolean endCard = state.kingEndFace(i, preview);
            float gx = board.left + 8 + i % 5 * 51, gy = board.top + 8 + i / 5 * 37;
            if (endCard) {
                image(c, "d:/ykor work/ui/minigame/catchking/end_card_number_" + face + ".sub", gx, gy, 0, 0);
            } else if (face >= 0) {
                // Face 0 is drawn with the "k" image; negative faces draw nothing.
                image(c, "d:/ykor work/ui/minigame/catchking/card_number_" + (face == 0 ? "k" : face) + ".sub", gx, gy, 0, 0);
            }
            if (state.canFlipKing(i)) {
                int index = i;
                hit("king" + i, gx, gy, 50, 36, () -> { if (ready() && state.canFlipKing(index)) send(2, 2, index, 0); }, null);
            }
            if (state.kingBingo[i]) image(c, "d:/ykor work/ui/minigame/catchking/card_cover_bingo.sub", gx, gy, 0, 0);
            // Marks the up to eight neighbours of kingPos. Rows and columns are compared
            // separately, so cells on the opposite edge never count, and the animation advances
            // one frame per 200 ms up to frame 6.
            if (SystemClock.uptimeMillis() < effectUntil && state.kingFiveNear
                    && Math.abs(i / 5 - state.kingPos / 5) <= 1
                    && Math.abs(i % 5 - state.kingPos % 5) <= 1 && i != state.kingPos) {
                int frame = (int) Math.min(5, (SystemClock.uptimeMillis() - kingEffectAt) / 200) + 1;
                image(c, "d:/ykor work/ui/minigame/catchking/effect/over5/" + frame + ".sub", gx, gy, 0, 0);
            }
        }
        for (int i = 0; i < 6; i++) {
            RectF slot = node("hand_card_bg" + (i + 1));
            if (state.kingCounts[i] > 0) image(c, "d:/ykor work/ui/minigame/catchking/card_number_" + (i + 1) + ".sub", slot.left + 4, slot.top + 4, 0, 0);
            image(c, "d:/ykor work/ui/minigame/catchking/card_count_bg.sub", slot.left + 33, slot.top - 2, 0, 0);
            text(c, "X" + state.kingCounts[i], slot.left + 33, slot.top - 2, 20, 14, -1, true);
            int value = i + 1;
            // The arrow marks the slot whose value equals nextKing(), and only while no card is
            // held; a tap sends only under the same condition, and the second callback shows that
            // value's tooltip.
            if (state.nextKing() == value && state.kingHand == 0) moveArrow(c, slot.left + 21, slot.top - 6);
            hit("kinghand" + i, slot.left, slot.top, slot.width(), slot.height(), () -> {
                if (ready() && state.kingHand == 0 && state.nextKing() == value) send(2, 1, 0, 0);
            }, () -> notice(t("MINI_GAME_CATCHKING_TOOLTIP_CARD" + value)));
        }
        RectF my = node("my_number_card_bg");
        int shown = preview ? state.kingPlayedHand : state.kingHand;
        image(c, "d:/ykor work/ui/minigame/catchking/card_number_" + (shown > 0 ? shown : "k") + ".sub", my.left + 8, my.top + 8, 0, 0);
        RectF selected = node("selection_number_card_bg");
        image(c, "d:/ykor work/ui/minigame/catchking/card_number_" + (state.kingSelected > 0 ? state.kingSelected : "k") + ".sub", selected.left + 8, selected.top + 8, 0, 0);
        // The explosion starts 600 ms after kingEffectAt and steps through frames 1 to 8 every 75
        // ms, ending at effectUntil.
        if (kingDestroyed && SystemClock.uptimeMillis() >= kingEffectAt + 600
                && SystemClock.uptimeMillis() < effectUntil) {
            RectF myCard = node("my_number_card_bg");
            int frame = (int) Math.min(7, (SystemClock.uptimeMillis() - kingEffectAt - 600) / 75) + 1;
            image(c, "d:/ykor work/ui/minigame/catchking/effect/explosion/" + frame + ".sub",
                    myCard.left - 32, myCard.top - 42, 0, 0);
        }
    }

    /**
     * Area 0 is the waiting row at y = 357: player pieces at x 21 and 60, enemy pieces at 183 and
     * 222. Every other area reads its position from YUT.
     */
    private static float[] piecePoint(int side, int piece, int area) {
        if (area == 0) return new float[]{(side == 0 ? 21 : 183) + piece * 39, 357};
        return new float[]{YUT[area][0], YUT[area][1]};
    }

    private String pieceImage(int side, boolean join) {
        return "d:/ykor work/ui/minigame/yutnori/" + (side == 0 ? "player" : "enemy") + (join ? "_join" : "") + "_img.sub";
    }

    /**
     * Uses the position currently in state as the path start. A catch (event[3] == 6) flies
     * straight from there to area 0; other moves follow yutPath from event[7] to event[8].
     * Event[4] == 0 maps to side 1.
     */
    private void addPieceFlight(int[] event, long start) {
        PieceFlight f = new PieceFlight();
        f.side = event[4] == 0 ? 1 : 0;
        f.piece = event[5];
        int beforePos = state.yutPosition[f.side][f.piece];
        boolean catches = event[3] == 6;
        // Areas 0 and 11 are never treated as stacked, so pieces waiting or finished together move
        // separately.
        f.joined = !catches && beforePos != 0 && beforePos != 11 && beforePos
                == state.yutPosition[f.side][1 - f.piece];
        int[] steps = catches ? new int[]{beforePos, 0}
                : PcEventState.yutPath(event[7], event[8], state.yutResults[f.side]);
        f.points = new float[steps.length][];
        for (int i = 0; i < steps.length; i++) f.points[i] = piecePoint(f.side, f.piece, steps[i]);
        f.start = start;
        // Each path step takes 180 ms with a floor of 350 ms: a four-point path lasts 540 ms.
        f.end = start + Math.max(350L, (steps.length - 1) * 180L);
        pieces.add(f);
        effectUntil = Math.max(effectUntil, f.end);
        // Only a catch or a move ending on area 11 starts the board effect, which lasts 800 ms
        // past landing.
        if (!catches && event[8] != 11) return;
        yutEffectArea = catches ? beforePos : 11;
        yutGoal = !catches;
        yutEffectUntil = f.end + 800;
    }

    /**
     * A joined flight hides both pieces of its side, because the piece test only applies when
     * joined is false.
     */
    private boolean pieceMoving(int side, int piece) {
        for (PieceFlight flight : pieces) {
            if (flight.side != side || flight.piece != piece && !flight.joined
                    || SystemClock.uptimeMillis() >= flight.end) continue;
            return true;
        }
        return false;
    }

    private String yutName(int result) {
        // Results are clamped to 0 to 5 and shifted to key suffixes 1 to 6.
        return t("MINI_GAME_YUTNORI_YUTSEM" + (Math.max(0, Math.min(5, result)) + 1));
    }

    private void yut(Canvas c) {
        for (int side = 0; side < 2; side++) for (int piece = 0; piece < 2; piece++) {
            int pos = state.yutPosition[side][piece];
            boolean joined = pos != 0 && pos == state.yutPosition[side][1 - piece];
            // A stacked pair is drawn once by piece 0 using the joined image; pieces in flight are
            // drawn by the loop below.
            if (pos == 11 || joined && piece == 1 || pieceMoving(side, piece)) continue;
            float[] point = piecePoint(side, piece, pos);
            image(c, pieceImage(side, joined), point[0], point[1], 0, 0);
            // Own pieces become selectable only on the player's turn with yutState 2; a tap sends
            // the piece index.
            if (side == 0 && state.pcTurn && state.yutState == 2) {
                moveArrow(c, point[0] + 7, point[1] - 34);
                int index = piece;
                hit("piece" + piece, point[0] - 5, point[1] - 5, 40, 40, () -> {
                    if (ready()) send(1, 3, index, 0);
                }, null);
            }
        }
        long now = SystemClock.uptimeMillis();
        for (PieceFlight f : pieces) {
            if (now >= f.end) continue;
            // Progress is measured in path segments. With three points at the halfway time,
            // progress is 1.0, giving index 1 with r = 0, so the piece sits on points[1]. The
            // clamp on index keeps index + 1 valid at the end of the path.
            float progress = Math.max(0f, (now - f.start) / (float) (f.end - f.start)) * (f.points.length - 1);
            int index = Math.min(f.points.length - 2, (int) progress);
            float r = progress - index;
            image(c, pieceImage(f.side, f.joined),
                    f.points[index][0] + (f.points[index + 1][0] - f.points[index][0]) * r,
                    f.points[index][1] + (f.points[index + 1][1] - f.points[index][1]) * r, 0, 0);
        }
        if (!yutGoal && now < yutEffectUntil) {
            // Counts frames from the remaining time and clamps them to 1 to 9: 500 ms left gives
            // frame 4, and anything over 800 ms stays on frame 1. Only catches draw it, because
            // yutGoal is false only for them.
            int frame = Math.min(9, Math.max(1, (int) (9 - (yutEffectUntil - now) / 100)));
            int[] point = YUT[yutEffectArea];
            image(c, "d:/ykor work/ui/minigame/yutnori/catch/catch0" + frame + ".tga",
                    point[0] - 16, point[1] - 16, 0, 0);
        }
        if (state.availableArea >= 0 && state.availableArea < 30) {
            int[] point = YUT[state.availableArea];
            int frame = (int) (now / 140 % 8);
            int[] sequence = {2, 3, 4, 5, 4, 3, 2, 1};
            image(c, "d:/ykor work/ui/minigame/yutnori/sign/" + sequence[frame] + ".sub", point[0], point[1], 0, 0);
            moveArrow(c, point[0] + 7, point[1] - 34);
            hit("move", point[0] - 9, point[1] - 9, 48, 48, () -> {
                if (ready() && state.availablePiece >= 0) send(1, 5, state.availablePiece, 0);
            }, null);
        }
        // Each result maps to four stick faces (0 back, 1 front, 2 point). For example, result 2
        // shows back, front, point, front; results above 5 use row 5.
        if (state.yutResult >= 0 && now >= yutThrowEnd) {
            int[][] patterns = {{0, 0, 0, 1}, {0, 0, 1, 2}, {0, 1, 2, 1},
                    {1, 1, 2, 1}, {0, 0, 0, 0}, {0, 0, 2, 0}};
            String[] names = {"back", "front", "point"};
            for (int i = 0; i < 4; i++) {
                String face = names[patterns[Math.min(5, state.yutResult)][i]];
                image(c, "d:/ykor work/ui/minigame/yutnori/yut_" + face + "_img.sub", 340 + i * 23, 231, 0, 0);
            }
            text(c, yutName(state.yutResult), 328, 211, 115, 18, 0xffeed363, true);
        }
        // yutThrow receives the time elapsed since the throw, in milliseconds.
        yutThrow.draw(c, state.yutResult, now - yutThrowAt);
        hit("probText", 326, 149, 120, 24, () -> probabilityOpen = !probabilityOpen, null);
        if (probabilityOpen) {
            // Clearing drops every region registered earlier in this draw, including the pieces,
            // the move target and probText. Only a full-panel region that closes the popup and the
            // six result buttons added after it remain.
            hits.clear();
            hit("dismissProbability", 0, 0, width, height, () -> probabilityOpen = false, null);
            bg(c, 319, 149, 130, 205, false);
            for (int i = 0; i < 6; i++) {
                int value = i;
                button(c, "prob" + i, yutName(i), 327, 157 + i * 32, 111,
                        () -> {
                            send(1, 2, value, 0);
                            probabilityOpen = false;
                        });
            }
        }
    }

    private void moveArrow(Canvas c, float x, float y) {
        // Frames change every 160 ms in a 1-2-3-4-5-4-3-2 cycle.
        int frame = (int) (SystemClock.uptimeMillis() / 160 % 8);
        int[] sequence = {1, 2, 3, 4, 5, 4, 3, 2};
        image(c, "d:/ykor work/ui/minigame/yutnori/move_arrow/" + sequence[frame] + ".sub", x, y, 0, 0);
    }

    private void roulette(Canvas c) {
        for (int i = 0; i < 20; i++) {
            item(c, state.rouletteItems[i], state.rouletteCounts[i], WHEEL[i][0] + 4, WHEEL[i][1] + 4);
        }
        // spinIndex is clamped so the highlight always lands on one of the 20 slots.
        int slot = Math.max(0, Math.min(19, spinIndex));
        image(c, "d:/ykor work/ui/minigame/roulette/slot_edge.sub", WHEEL[slot][0], WHEEL[slot][1], 0, 0);
    }

    /**
     * Nine-slice frame: 16 px corners at fixed size, edges and centre stretched to fill; w and h
     * below 32 give negative stretch sizes.
     */
    private void pattern(Canvas c, float x, float y, float w, float h) {
        image(c, "d:/ykor work/ui/pattern/border_a_center.tga", x + 16, y + 16, w - 32, h - 32);
        image(c, "d:/ykor work/ui/pattern/border_a_left_top.tga", x, y, 16, 16);
        image(c, "d:/ykor work/ui/pattern/border_a_right_top.tga", x + w - 16, y, 16, 16);
        image(c, "d:/ykor work/ui/pattern/border_a_left_bottom.tga", x, y + h - 16, 16, 16);
        image(c, "d:/ykor work/ui/pattern/border_a_right_bottom.tga", x + w - 16, y + h - 16, 16, 16);
        image(c, "d:/ykor work/ui/pattern/border_a_top.tga", x + 16, y, w - 32, 16);
        image(c, "d:/ykor work/ui/pattern/border_a_bottom.tga", x + 16, y + h - 16, w - 32, 16);
        image(c, "d:/ykor work/ui/pattern/border_a_left.tga", x, y + 16, 16, h - 32);
        image(c, "d:/ykor work/ui/pattern/border_a_right.tga", x + w - 16, y + 16, 16, h - 32);
    }

    private void outline(Canvas c, float x, float y, float w, float h, int color) {
        paint.setColor(color);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2);
        c.drawRect(x, y, x + w, y + h, paint);
        // The shared paint goes back to FILL so later fills are not stroked; its colour and stroke
        // width keep the values set here.
        paint.setStyle(Paint.Style.FILL);
    }

    /*
     * Draws a movable event window with several views (an event list, a help text view, a fish board,
     * an egg collector) on its own canvas and maps every touch into window units by subtracting
     * windowX/windowY and dividing by scale. Drawing code registers Hit targets that pair a rectangle
     * with tap and hold actions, and onTouchEvent resolves the touched one through pick, running tap
     * on a clean release or hold after the long-press timeout. Help text comes from per-language JSON,
     * is stripped of inline tags, wrapped to the area width and paged. The egg view sends numbered
     * requests through host and polls host for the parsed reply. release frees the child window,
     * helpers, skins and bitmaps.
     */

    /**
     * Returns an empty string when the help JSON has no page for the current language.
     */
    private String helpText(String key) {
        JSONObject page = help.optJSONObject(PcGameLocale.language());
        if (page == null) return "";
        String s = page.optString(key).replace("[ENTER]", "").replaceAll("\\[(?:DELAY|COLOR|/COLOR|WAIT|/WAIT|CENTER|/CENTER)(?:[ ;][^\\]]*)?\\]", "").replace("\r", "");
        // For this key, everything from the first line that starts with "1." or "1)" is replaced
        // by the touch wording for rumiGuide.
        if (key.equals("mini_game_okey_desc")) {
            Matcher m = Pattern.compile("(?m)^1[.)]").matcher(s); if (m.find()) s = s.substring(0, m.start()) + touch("rumiGuide");
        }
        // Single newlines become spaces unless they start a blank line, a numbered item or a "+ "
        // or "- " bullet, and runs of three or more newlines shrink to one blank line.
        return touchWording(s.replaceAll("(?<!\n)\n(?!\n|[0-9]+[.)]|[+\\-] )", " ").replaceAll("\n{3,}", "\n\n"));
    }
    /**
     * Line height is the font's top-to-bottom extent plus 4, never below 16.
     */
    private int guideStep() { PcTextSizes.paint(paint, 10f, 8); Paint.FontMetrics m = paint.getFontMetrics(); return Math.max(16, (int)Math.ceil(m.bottom - m.top + 4f)); }
    /**
     * Records the text area so a swipe inside it turns pages; helpPage is clamped after drawing
     * because the text length is only known then.
     */
    private void guidePage(Canvas canvas, String key, RectF area) { String[] lines = wrap(helpText(key), area.width(), 8); helpMax = guideLines(canvas, lines, area, helpPage); helpPage = Math.max(0, Math.min(helpPage, helpMax)); descriptionArea.set(area); }
    /**
     * pages is the last page index: with 25 lines and 10 visible rows it is (25 - 1) / 10 = 2, so
     * pages 0 to 2 exist. Lines are right-aligned for the "ae" language.
     */
    private int guideLines(Canvas canvas, String[] lines, RectF area, int page) { int step = guideStep(), visible = Math.max(1, (int)area.height() / step), pages = Math.max(0, (lines.length - 1) / visible); page = Math.max(0, Math.min(page, pages)); canvas.save(); canvas.clipRect(area); PcTextSizes.paint(paint, 10f, 8); paint.setColor(0xffdedbd0); paint.setShadowLayer(1, 0, 1, 0xff000000); float y = area.top + 2 - paint.getFontMetrics().top; for (int i = 0; i < visible && page * visible + i < lines.length; i++) { String line = lines[page * visible + i]; canvas.drawText(line, "ae".equals(PcGameLocale.language()) ? area.right - paint.measureText(line) : area.left, y + i * step, paint); } paint.clearShadowLayer(); canvas.restore(); return pages; }
    private void drawDescription(Canvas canvas, String key, int y, int height) {
        // Falls back to desc_board when the background node is narrower than 30, and to a fixed
        // inset of 23 on each side when neither is wide enough.
        RectF board = node("desc_window_background"); if (board.width() < 30) board = node("desc_board"); float x = board.width() > 30 ? board.left + 10 : 23, w = board.width() > 30 ? board.width() - 20 : this.width - 46;
        guidePage(canvas, key, new RectF(x, y, x + w, y + height));
        int buttonY = y + height;
        // Arrow buttons are drawn only for game 4 or layouts without next_button; otherwise the
        // page counter aligns with that node's top.
        if (game == 4 || !nodes.containsKey("next_button")) {
            button(canvas, "prev", "◀", width - 98, buttonY + 4, 34, () -> { helpPage = Math.max(0, helpPage - 1); invalidate(); });
            button(canvas, "next", "▶", width - 54, buttonY + 4, 34, () -> { helpPage = Math.min(helpMax, helpPage + 1); invalidate(); });
        }
        RectF next = node("next_button"); float controlY = next.isEmpty() ? buttonY + 5 : next.top;
        text(canvas, (helpPage + 1) + " / " + (helpMax + 1), x, controlY, 65, 20, 0xffdedbd0, true);
    }

    private String[] wrap(String text, float maxWidth) { return wrap(text, maxWidth, 0); }
    /**
     * Each paragraph is cut at the last space within the width breakText allows, or hard-cut there
     * when no space exists; empty paragraphs stay blank lines, and max <= 0 stops the loop so an
     * unfittable glyph cannot spin forever.
     */
    private String[] wrap(String text, float maxWidth, int fontIndex) {
        ArrayList<String> out = new ArrayList<>(); PcTextSizes.paint(paint, 10f, fontIndex);
        for (String paragraph : text.split("\n", -1)) {
            String line = paragraph;
            if (line.isEmpty()) { out.add(""); continue; }
            while (!line.isEmpty()) {
                int max = paint.breakText(line, true, Math.max(10, maxWidth), null);
                if (max <= 0) break; int cut = max < line.length() ? line.lastIndexOf(' ', max) : max;
                if (cut <= 0) cut = max;
                // Leading whitespace is trimmed so a continuation line does not begin with the
                // space it was broken at.
                out.add(line.substring(0, cut)); line = PcJavaCompat.trimStart(line.substring(cut));
            }
        }
        return out.toArray(new String[0]);
    }

    /**
     * These buttons only change helpPage; the repaint comes from the invalidate at the end of
     * ACTION_UP.
     */
    private void drawHelpPopup(Canvas canvas) {
        hits.clear(); bg(canvas, 8, 33, (int)width - 16, (int)height - 42, false);
        RectF area = new RectF(24, 45, width - 24, height - 60); guidePage(canvas, helpOverride, area);
        button(canvas, "helpPrev", "◀", 24, height - 50, 40, () -> helpPage = Math.max(0, helpPage - 1));
        button(canvas, "helpNext", "▶", width - 64, height - 50, 40, () -> helpPage = Math.min(helpMax, helpPage + 1));
        button(canvas, "helpClose", t("UI_CLOSE"), width / 2 - 45, height - 50, 90, () -> { helpOverride = ""; helpPage = 0; });
    }
    private void drawPopup(Canvas canvas) {
        // Clearing descriptionArea stops swipes over the covered help text from turning pages
        // behind the popup.
        hits.clear(); descriptionArea.setEmpty(); paint.setColor(0xa0000000); canvas.drawRect(7, 31, width - 7, height - 7, paint);
        // Height is 64 plus 14 per wrapped line, e.g. three lines give 106; y stays at least 34,
        // below the title strip.
        int w = (int)Math.min(width - 20, 330); String[] lines = wrap(popup, w - 32); int h = 64 + lines.length * 14;
        float x = (width - w) / 2f, y = Math.max(34, (height - h) / 2f); paint.setColor(0xff10100e); canvas.drawRect(x + 4, y + 4, x + w - 4, y + h - 4, paint);
        bg(canvas, x, y, w, h, false);
        for (int i = 0; i < lines.length; i++) text(canvas, lines[i], x + 16, y + 14 + i * 14, w - 32, 14, 0xffdedbd0, true);
        if (accept != null) {
            // accept is copied and cleared, and popup emptied, before it runs, so the action may
            // open a new popup or question.
            button(canvas, "yes", t("YES"), x + w / 2 - 100, y + h - 34, 94, () -> { Runnable r = accept; accept = null; popup = ""; kingResultVisible = false; if (r != null) r.run(); });
            button(canvas, "no", t("NO"), x + w / 2 + 6, y + h - 34, 94, () -> { popup = ""; kingResult = ""; kingResultVisible = false; accept = null; });
        } else button(canvas, "ok", t("OK"), x + w / 2 - 47, y + h - 34, 94, () -> { popup = ""; kingResultVisible = false; });
    }

    @Override public boolean onTouchEvent(MotionEvent e) {
        float x = (e.getX()-windowX)/scale, y = (e.getY()-windowY)/scale; int action = e.getActionMasked();
        // Fish board: 6 columns of 32px cells starting at (18, 34).
        if (opened && game == 6 && !fishHelp && popup.isEmpty() && fishPiece > 0 && SystemClock.uptimeMillis() >= fishPending) {
            // The board is 6 columns by 4 rows of 32px cells, 192 by 128.
            boolean board = x >= 18 && x < 210 && y >= 34 && y < 162;
            if (action == MotionEvent.ACTION_DOWN && board) { fishGesture = true; pressed = null; removeCallbacks(longPress); }
            if (fishGesture) {
                // A point at (90, 70) gives row (70 - 34) / 32 = 1 and column (90 - 18) / 32 = 2,
                // so cell 8.
                if (board) fishPreview = ((int)((y-34)/32))*6 + (int)((x-18)/32);
                // The cell is copied because fishPreview keeps changing while the confirmation is
                // open.
                if (action == MotionEvent.ACTION_UP) { fishGesture = false; if (board && fishFits(fishPreview)) { int cell = fishPreview; question(t("MINIGAME_FISH_EVENT_ADD_ACCEPT"), () -> sendFish(3, cell)); } }
                if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) fishGesture = false;
                invalidate(); return true;
            }
        }
        if (action == MotionEvent.ACTION_DOWN) {
            // Returning false outside the window lets the touch reach views beneath it.
            if (!opened || x < 0 || y < 0 || x > width || y > height) { dismissItem(); return false; }
            removeCallbacks(longPress); downX = e.getX(); downY = e.getY(); initialX = windowX; initialY = windowY; pressed = pick(x, y);
            if (pressed == null || !pressed.id.equals(inspectedItem)) dismissItem();
            // Page swipes start only on empty description space with no popup.
            cancelled = false; held = false; scrolled = false; helpGesture = descriptionArea.contains(x, y) && pressed == null && popup.isEmpty();
            // For the event list the scroll range is the event count minus 5 rows, so 12 events
            // allow bases 0 to 7.
            if (pressed != null && pressed.id.equals("scroll")) { int cnt = showingRewards() ? rewardScrollLimit() : Math.max(0, eventIds().size() - 5); listBase = scrollArt.touch(action, y - pressed.bounds.top, (int)pressed.bounds.height(), cnt, listBase, 1); scrolled = true; }
            // Only the title strip above y 34 drags the window, and not while a popup or help view
            // is open.
            dragging = pressed == null && y < 34 && popup.isEmpty() && helpOverride.isEmpty();
            // Items are inspected on touch down; held is set so no long press is posted and the
            // release does not tap them again.
            if (pressed != null && pressed.id.startsWith("item")) { if (!pressed.id.equals(inspectedItem) && pressed.tap != null) pressed.tap.run(); held = true; }
            if (!held && pressed != null && pressed.hold != null) postDelayed(longPress, ViewConfiguration.getLongPressTimeout()); invalidate(); return true;
        } else if (action == MotionEvent.ACTION_MOVE) {
            // Passing the touch slop cancels the pending tap and long press.
            float dx = e.getX()-downX, dy = e.getY()-downY; if (Math.hypot(dx, dy) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) { cancelled = true; removeCallbacks(longPress); }
            // The window follows the finger in screen pixels, since initialX/initialY are screen
            // offsets.
            if (dragging) { windowX = initialX + dx; windowY = initialY + dy; position(false); }
            else if (pressed != null && pressed.id.equals("scroll")) { int cnt = showingRewards() ? rewardScrollLimit() : Math.max(0, eventIds().size() - 5); listBase = scrollArt.touch(action, y - pressed.bounds.top, (int)pressed.bounds.height(), cnt, listBase, 1); scrolled = true; }
            else if (helpGesture && !scrolled && Math.max(Math.abs(dx), Math.abs(dy)) > scale * 30) { float move = Math.abs(dx) > Math.abs(dy) ? dx : dy; helpPage = Math.max(0, Math.min(helpMax, helpPage + (move < 0 ? 1 : -1))); scrolled = true; pressed = null; }
            else if ((showingRewards() || (!calendarOpen && game < 0)) && Math.abs(dy) > scale * 25 && popup.isEmpty()) {
                int cnt = showingRewards() ? rewardScrollLimit() : Math.max(0, eventIds().size() - 5);
                // Re-anchoring downY makes each further 25-unit drag step one more row, e.g. at
                // scale 2 every 50 pixels advances listBase by one.
                listBase = Math.max(0, Math.min(cnt, listBase + (dy < 0 ? 1 : -1))); downY = e.getY(); scrolled = true; pressed = null;
            }
            // The item popup closes once the gesture scrolls or the finger leaves the inspected
            // item.
            if (!inspectedItem.isEmpty()) { if (scrolled) dismissItem(); else if (pressed == null || !pressed.bounds.contains(x,y)) dismissItem(); }
            invalidate(); return true;
        } else if (action == MotionEvent.ACTION_UP) {
            if (dragging) savePlacement(); dismissItem();
            if (scrolled) scrollArt.touch(action, 0, 1, 0, 0, 1);
            removeCallbacks(longPress); Hit h = pressed; pressed = null;
            // Tap runs only if the finger ends inside the same target without moving, holding,
            // dragging or scrolling.
            if (!held && !cancelled && !dragging && !scrolled && h != null && h.bounds.contains(x, y)) { if (h.tap != null) h.tap.run(); performClick(); }
            dragging = false; invalidate(); return true;
        } else if (action == MotionEvent.ACTION_CANCEL || action == MotionEvent.ACTION_POINTER_DOWN) {
            // A second finger aborts the whole gesture.
            removeCallbacks(longPress); pressed = null; cancelled = true; dragging = false; dismissItem(); invalidate(); return true;
        }
        return true;
    }

    /**
     * Hovering a pointer over an item inspects it, and leaving the view or the item dismisses it.
     */
    @Override public boolean onHoverEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_HOVER_EXIT) { dismissItem(); return true; }
        float x = (event.getX()-windowX)/scale, y = (event.getY()-windowY)/scale;
        Hit current = pick(x, y);
        if (current != null && current.id.startsWith("item")) { if (!current.id.equals(inspectedItem) && current.tap != null) { dismissItem(); current.tap.run(); } return true; }
        dismissItem(); return true;
    }
    @Override public boolean performClick() { super.performClick(); return true; }

    /**
     * The child reward window is released and detached before shared helpers, skins and bitmaps.
     */
    void release() {
        hide(); if (rewardWindow != null) { rewardWindow.release(); removeView(rewardWindow); rewardWindow = null; } icons.release(); scrollArt.release(); yutThrow.release(); if (close != null) close.release();
        for (PcButtonSkin skin : skins.values()) if (skin != null) skin.release();
        for (Bitmap bitmap : images.values()) if (bitmap != null && !bitmap.isRecycled()) bitmap.recycle();
        for (Bitmap bitmap : titles) if (bitmap != null) bitmap.recycle();
    }

    private void openEaster() {
        // game, state and request are reset before the first fetch so sendEaster is not suppressed
        // by an older request.
        hide(); game = 8; easterState = null; easterRequest = 0; easterPollAt = 0; opened = true; setVisibility(VISIBLE); position(true); bringToFront(); sendEaster(0, SystemClock.uptimeMillis()); invalidate();
    }

    private String easterText(String key) {
        // Falls back to the "en" copy when the current language has none.
        JSONObject text = easterCopy.optJSONObject(PcGameLocale.language()); if (text == null) text = easterCopy.optJSONObject("en"); return text.optString(key);
    }

    private void sendEaster(int mode, long now) {
        // A mode 0 poll is skipped while a request is pending and under 10 seconds old; other
        // modes always send.
        if (mode == 0 && easterRequest != 0 && now < easterDeadline) return;
        // Request ids cycle through 820000001..899999999.
        easterSequence = easterSequence >= 899999999 ? 820000001 : easterSequence + 1; easterRequest = easterSequence;
        // The reply is awaited for 10 seconds, and the next poll is due after 2.
        easterDeadline = now + 10000; easterPollAt = now + 2000; host.calendarCommand("/easter " + easterRequest + " " + mode);
    }

    private void pollEaster(long now) {
        // A parsed reply clears the pending id; status bit 4 shows the busy notice, otherwise bit
        // 2 shows the near notice.
        if (easterRequest != 0) { PcEasterCollectorState parsed = PcEasterCollectorState.parse(host.calendarResponse(easterRequest)); if (parsed != null) { easterState = parsed; easterRequest = 0; if ((parsed.status & 6) != 0) notice(easterText((parsed.status & 4) != 0 ? "busy" : "near")); invalidate(); } }
        // Due polls go through sendEaster, so a reply still pending within its deadline is not
        // replaced.
        if (now >= easterPollAt) sendEaster(0, now);
    }

    private void drawEaster(Canvas canvas) {
        bg(canvas, 0, 0, 300, 380, false); title(canvas, easterText("title"), 300); text(canvas, easterText("total"), 10, 35, 280, 20, 0xffdedbd0, true);
        text(canvas, easterState == null ? "..." : Long.toString(easterState.total), 10, 55, 280, 20, 0xfff0e3bc, true);
        // 20 slots in 5 columns 56 apart and 4 rows 60 apart: slot 7 sits at (134, 144). Zero
        // counts use the dimmer colour.
        for (int i = 0; i < 20; i++) { int x = 22 + i % 5 * 56, y = 84 + i / 5 * 60, count = easterState == null ? 0 : easterState.eggs[i]; image(canvas, "d:/ykor work/ui/public/slot_base.sub", x, y, 32, 32); item(canvas, i + 50160, 1, x, y); text(canvas, Integer.toString(count), x - 12, y + 34, 56, 20, count == 0 ? 0xff99958b : 0xffdedbd0, true); }
        // Mode 1 bypasses the pending-request check in sendEaster.
        button(canvas, "easterFound", easterText("found"), 60, 336, 180, () -> sendEaster(1, SystemClock.uptimeMillis()));
        // The saved line shows only while status bit 1 is clear.
        if (easterState != null && (easterState.status & 1) == 0) text(canvas, easterText("saved"), 10, 362, 280, 14, 0xffb4ad9e, true);
    }

    /*
     * Draws two event minigame panels in an Android overlay view and routes taps to a Host. One panel
     * is a summer festival counter with paged description text; the other is a fish puzzle on a
     * 6-column by 4-row grid. Neither panel gets its state directly: each sends a slash command
     * through Host.calendarCommand tagged with a request number, and a later poll reads the reply
     * through calendarResponse or puzzleResponse. The field game chooses which panel draws (6 fish, 7
     * summer). Paging fields, the pressed hit and one shared Paint are reused by both panels.
     * Timestamps compared against the uptime passed to the poll methods limit how often requests go
     * out.
     */

    private void openSummerFestival() {
        // hide() clears the other panel first; a null summerState makes the counter show "..."
        // until the first reply is parsed.
        hide(); game = 7; helpPage = 0; summerState = null; summerPollAt = 0; summerRequest = 0; opened = true; setVisibility(VISIBLE);
        position(true); bringToFront(); pollSummer(SystemClock.uptimeMillis()); invalidate();
    }

    private String summerText(String key) {
        // Falls back to the "en" strings when the current language has no entry.
        JSONObject strings = summerCopy.optJSONObject(PcGameLocale.language());
        if (strings == null) strings = summerCopy.optJSONObject("en");
        return strings.optString(key);
    }

    private void pollSummer(long now) {
        if (summerRequest != 0) {
            // A reply that parse turns into null leaves summerRequest set, so the same id is
            // checked again on the next poll.
            PcSummerFestivalState loaded = PcSummerFestivalState.parse(host.calendarResponse(summerRequest));
            if (loaded != null) { summerState = loaded; summerRequest = 0; invalidate(); }
        }
        // The pending reply is checked before this limit, so replies are picked up on every call
        // while new requests go out at most every 2000 ms.
        if (now < summerPollAt) return;
        // After 799999999 the next id is 700000001.
        summerSequence = summerSequence >= 799999999 ? 700000001 : summerSequence + 1;
        summerRequest = summerSequence;
        summerPollAt = now + 2000;
        host.calendarCommand("/summer " + summerRequest);
    }

    private void drawSummer(Canvas canvas) {
        bg(canvas, 0, 0, 372, 306, false); title(canvas, summerText("title"), 372); image(canvas, "d:/ykor work/ui/event/slot.sub", 121, 42, 48, 48); item(canvas, 50279, 1, 129, 50);
        outline(canvas, 171, 56, 86, 20, 0xff675e48);
        text(canvas, summerState == null ? "..." : Integer.toString(summerState.count), 171, 56, 86, 20, 0xffdedbd0, true);
        hit("summerScoop", 121, 42, 136, 48, () -> { host.inspectBonus(summerText("item"), "", windowX + 121 * scale, windowY + 42 * scale); },
            () -> { host.inspectBonus(summerText("item"), "", windowX + 121 * scale, windowY + 42 * scale); });
        // The reward or closed line goes before the body only once state has arrived and
        // collecting is false.
        outline(canvas, 10, 32, 350, 66, 0xff675e48); String body = (summerState != null && !summerState.collecting ? summerText(summerState.enabled ? "reward" : "closed") + "\n\n" : "") + summerText("body");
        String[] lines = summerLines(body, 325); float size = 12;
        // Row gap is the font line height plus 4, but at least 16, and 160/gap rows fit a page.
        // With a gap of 18, 8 rows fit, so 20 lines give helpMax = 19/8 = 2, or three pages.
        // helpPage is clamped because the text can shrink between draws.
        PcTextSizes.paint(paint, size, 7); int gap = Math.max(16, paint.getFontMetricsInt(null) + 4); int visible = Math.max(1, 160 / gap);
        helpMax = Math.max(0, (lines.length - 1) / visible); helpPage = Math.min(helpPage, helpMax); descriptionArea.set(17, 106, 342, 266);
        canvas.save(); canvas.clipRect(descriptionArea); paint.setColor(0xffdedbd0);
        // Subtracting the font's top puts each row's ascent at 106 + row*gap; the clip keeps long
        // lines inside descriptionArea.
        for (int row = 0; row < visible && helpPage * visible + row < lines.length; row++) canvas.drawText(lines[helpPage * visible + row], 17, 106 + row * gap - paint.getFontMetrics().top, paint); canvas.restore();
        artButton(canvas, "summerPrev", "", "d:/ykor work/ui/public/public_intro_btn/prev_btn_01.sub", "d:/ykor work/ui/public/public_intro_btn/prev_btn_02.sub", "d:/ykor work/ui/public/public_intro_btn/prev_btn_01.sub", 299, 274, () -> { helpPage = Math.max(0, helpPage - 1); invalidate(); });
        artButton(canvas, "summerNext", "", "d:/ykor work/ui/public/public_intro_btn/next_btn_01.sub", "d:/ykor work/ui/public/public_intro_btn/next_btn_02.sub", "d:/ykor work/ui/public/public_intro_btn/next_btn_01.sub", 330, 274, () -> { helpPage = Math.min(helpMax, helpPage + 1); invalidate(); });
        text(canvas, (helpPage + 1) + " / " + (helpMax + 1), 17, 274, 70, 20, 0xffdedbd0, true);
    }

    /**
     * Greedy word wrap at the summer text size. split with -1 keeps trailing empty paragraphs as
     * blank lines. breakText is forced to at least one character so every pass advances. A cut is
     * moved back to the last space when one exists after index 0, and one leading space is dropped
     * from the remainder.
     */
    private String[] summerLines(String text, float width) {
        ArrayList<String> lines = new ArrayList<>(); PcTextSizes.paint(paint, 12, 7);
        for (String paragraph : text.split("\n", -1)) {
            if (paragraph.isEmpty()) { lines.add(""); continue; }
            while (!paragraph.isEmpty()) {
                int end = Math.max(1, paint.breakText(paragraph, true, width, null));
                if (end < paragraph.length()) { int space = paragraph.lastIndexOf(' ', end); if (space > 0) end = space; }
                lines.add(paragraph.substring(0, end)); paragraph = paragraph.substring(end); if (paragraph.startsWith(" ")) paragraph = paragraph.substring(1);
            }
        }
        return lines.toArray(new String[0]);
    }

    private void openFishPuzzle() {
        // Closes both calendar views and clears reward state so only the puzzle shows; sendFish(0,
        // 0) asks for the current board.
        clearTransient(); calendar.close(); activeSchedule.close(); calendarOpen = false; game = 6; rewardEvent = 0; calendarRewardList = null;
        opened = true; setVisibility(VISIBLE); position(true); bringToFront(); sendFish(0, 0); invalidate();
    }

    // Action 3 places the held piece at the cell; the filled grid is kept for the completion effect.
    private void sendFish(int action, int cell) {
        // Refreshes (action 0) are never blocked; any other action is dropped while an earlier one
        // awaits its reply.
        long now = SystemClock.uptimeMillis(); if (action != 0 && now < fishPending) return;
        if (action == 3 && fishFits(cell)) { char[] next = fishCells.toCharArray();
            // Row is cell/6 and column is cell%6, with the mask offset added. For cell 8 (row 1,
            // column 2), mask bit x=1, y=0 writes index (1+0)*6 + 2 + 1 = 9.
            for (int y = 0; y < 3; y++) for (int x = 0; x < 3; x++) if ((FISH_MASK[fishPiece] & 1 << y * 4 + x) != 0) { int index = (cell / 6 + y) * 6 + cell % 6 + x; next[index] = (char) ('0' + fishPiece); }
            fishCompletedCells = new String(next); }
        // Cycles 1..Integer.MAX_VALUE: at MAX_VALUE the remainder is 0, so the next id is 1, never
        // 0 and without overflow.
        fishRequest = fishRequest % Integer.MAX_VALUE + 1;
        boolean sent = host.calendarCommand("/fish_puzzle " + fishRequest + " " + action + " " + fishRevision + " " + cell);
        // Only real actions lock input for 1.5 s and record their id; a failed action shows a
        // notice, while a failed refresh stays silent.
        if (sent && action != 0) { fishPending = now + 1500; fishPendingRequest = fishRequest; } else if (!sent && action != 0) notice(t("COMMUNITY_CANT_ACTION_TIMER"));
        // Any send pushes the next automatic refresh 2 s ahead.
        fishRefresh = now + 2000;
    }

    /**
     * Returns "" when neither the current language nor "en" has strings.
     */
    private String fishText(String key) { JSONObject strings = fishCopy.optJSONObject(PcGameLocale.language()); if (strings == null) strings = fishCopy.optJSONObject("en"); return strings == null ? "" : strings.optString(key); }

    private void pollFish(long now) {
        String response = host.puzzleResponse();
        // Anything up to the first newline is skipped; the rest is split on spaces. Field 0 is the
        // request id and 1 a status word. Fields 2 and 4–9 are revision, tries, held piece, grid,
        // normal count, deluxe count and reward item.
        if (response != null && !response.equals(fishWire)) { fishWire = response; int newline = response.indexOf('\n'); String[] parts = (newline >= 0 ? response.substring(newline + 1) : response).split(" ");
            if (parts.length == 10 || parts.length == 12) try { fishRevision = Integer.parseInt(parts[2]); fishTries = Integer.parseInt(parts[4]); fishPiece = Integer.parseInt(parts[5]);
                fishCells = parts[6]; fishNormal = Integer.parseInt(parts[7]); fishDeluxe = Integer.parseInt(parts[8]); int reward = Integer.parseInt(parts[9]);
                // Input unlocks when the reply answers the last action or reports "open". If the
                // preview cell no longer fits, the first fitting cell in row-major order becomes
                // the preview.
                if (Integer.parseInt(parts[0]) == fishPendingRequest || parts[1].equals("open")) fishPending = 0; if (fishPiece > 0 && !fishFits(fishPreview)) for (int candidate = 0; candidate < 24; candidate++) if (fishFits(candidate)) { fishPreview = candidate; break; }
                // The status word doubles as a key into fishCopy for the message shown.
                if (parts[1].equals("open")) openFishPuzzle(); String message = fishText(parts[1]);
                // A reward starts the 1.5 s effect and holds its notice until the effect ends.
                if (parts[1].equals("reward") && reward > 0) { fishRewardMessage = fmt("MINIGAME_FISH_EVENT_REWARD_MSG", host.itemName(reward)); fishSuccessUntil = now + 1500; message = ""; }
                if (!message.isEmpty() && opened && game == 6) notice(message); if (opened && game == 6) invalidate();
            } catch (NumberFormatException ignored) { }
        } if (fishSuccessUntil > now && opened && game == 6) invalidate(); if (fishSuccessUntil > 0 && now >= fishSuccessUntil) { fishSuccessUntil = 0; if (opened && game == 6) notice(fishRewardMessage); fishRewardMessage = ""; }
        // Automatic refresh runs only while the puzzle is shown and no action is pending.
        if (opened && game == 6 && now >= fishRefresh && now >= fishPending) { fishRefresh = now + 2000; sendFish(0, 0); }
    }

    /**
     * The button skin is stretched horizontally to width at a fixed height of 21 and drawn pressed
     * while the pressed hit has this id.
     */
    private void fishButton(Canvas canvas, String id, String label, int x, int y, int width, Runnable action) {
        PcButtonSkin skin = skin("d:/ykor work/ui/public/large_button_01.sub", "d:/ykor work/ui/public/large_button_02.sub", "d:/ykor work/ui/public/large_button_03.sub");
        if (skin != null) { canvas.save(); canvas.translate(x, y); canvas.scale((float) width / skin.width(), 1); skin.draw(canvas, 0, 0, pressed != null && pressed.id.equals(id)); canvas.restore(); }
        text(canvas, label, x, y, width, 21, 0xffdedbd0, true); hit(id, x, y, width, 21, action, null);
    }

    /**
     * Asks for confirmation only when a piece is held; confirming sends action 4.
     */
    private void fishDiscard() { if (fishPiece > 0) question(t("MINIGAME_FISH_EVENT_DROP_ACCEPT"), () -> sendFish(4, 0)); }

    /**
     * Every filled mask cell must stay within 6 columns and 4 rows and land on a '0' cell. For
     * cell 5 (column 5), a mask cell at x=1 reaches column 6 and fails.
     */
    private boolean fishFits(int cell) {
        if (fishPiece < 1 || fishPiece > 7 || cell < 0 || cell >= 24) return false;
        for (int y = 0; y < 3; y++) for (int x = 0; x < 3; x++) if ((FISH_MASK[fishPiece] & 1 << y * 4 + x) != 0) {
            int column = cell % 6 + x, row = cell / 6 + y; if (column >= 6 || row >= 4 || fishCells.charAt(row * 6 + column) != '0') return false; }
        return true;
    }

    private void drawFishPuzzle(Canvas canvas) {
        bg(canvas, 0, 0, 288, 208, false); title(canvas, t("MINI_GAME_FISH_TITLE"), 288);
        if (fishHelp) {
            String guide = fishText("touch") + "\n\n\u226410: " + host.itemName(83003) + "\n11\u201324: " + host.itemName(83002) + "\n\u226525: " + host.itemName(83001) + "\n30.000 EXP";
            // guideLines returns the last page index, which clamps fishHelpPage and bounds the
            // next button.
            String[] lines = wrap(guide, 246, 8); int guideMax = guideLines(canvas, lines, new RectF(21, 37, 267, 167), fishHelpPage); fishHelpPage = Math.max(0, Math.min(fishHelpPage, guideMax));
            fishButton(canvas, "fishStart", t("MINI_GAME_FISH_START_TEXT"), 98, 173, 88, () -> { fishHelp = false; invalidate(); });
            fishButton(canvas, "fishPrev", "<", 226, 177, 20, () -> { fishHelpPage = Math.max(0, fishHelpPage - 1); invalidate(); });
            fishButton(canvas, "fishNext", ">", 252, 177, 20, () -> { fishHelpPage = Math.min(guideMax, fishHelpPage + 1); invalidate(); }); return;
        }
        image(canvas, "d:/ykor work/ui/minigame/fish_event/fish_grid_slot.sub", 14, 30, 0, 0); boolean won = SystemClock.uptimeMillis() < fishSuccessUntil;
        // While the effect runs, the grid saved when the piece was placed is drawn instead of
        // fishCells, if it holds all 24 cells.
        String shownCells = won && fishCompletedCells.length() == 24 ? fishCompletedCells : fishCells;
        // Cell n is drawn at (18 + n%6*32, 34 + n/6*32).
        for (int cell = 0; cell < 24; cell++) { int piece = shownCells.charAt(cell) - '0'; if (piece > 0) image(canvas, "d:/ykor work/ui/minigame/fish_event/fish_cell_" + piece + ".sub", 18 + cell % 6 * 32, 34 + cell / 6 * 32, 32, 32); }
        // The clip covers the 192x128 grid so preview cells past the edge are cut off; the tint is
        // green when the placement fits and red otherwise.
        if (fishPiece > 0) { canvas.save(); canvas.clipRect(18, 34, 210, 162); paint.setColor(fishFits(fishPreview) ? 0x909de6b6 : 0xc0ff3030);
            for (int y = 0; y < 3; y++) for (int x = 0; x < 3; x++) if ((FISH_MASK[fishPiece] & 1 << y * 4 + x) != 0) canvas.drawRect(18 + (fishPreview % 6 + x) * 32, 34 + (fishPreview / 6 + y) * 32, 50 + (fishPreview % 6 + x) * 32, 66 + (fishPreview / 6 + y) * 32, paint);
            paint.setColor(Color.WHITE); paint.setAlpha(150); Bitmap preview = bitmap("d:/ykor work/ui/minigame/fish_event/fish_" + fishPiece + ".sub"); if (preview != null) canvas.drawBitmap(preview, 18 + fishPreview % 6 * 32, 34 + fishPreview / 6 * 32, paint); paint.setAlpha(255); canvas.restore(); }
        // frame = 18 * elapsed / 1500, clamped to 0–17; at 750 ms elapsed it is 9. The first image
        // uses frame/2 capped at 7, so it runs through 8 images.
        if (won) { int frame = Math.min(17, Math.max(0, (int) (18 * (1500 - (fishSuccessUntil - SystemClock.uptimeMillis())) / 1500)));
            image(canvas, "d:/ykor work/ui/minigame/rumi/card_completion_effect/card_completion_eff" + (Math.min(7, frame / 2) + 1) + ".sub", 50, 34, 128, 128);
            image(canvas, "d:/ykor work/ui/minigame/rumi/card_completion_effect/card_completion_effect" + (frame + 1) + ".sub", 29, 56, 170, 84); }
        // Slot 0 is the deluxe box at the top and slot 1 the normal box 51 units below.
        for (int slot = 0; slot < 2; slot++) { int id = slot == 0 ? 25107 : 25106, count = slot == 0 ? fishDeluxe : fishNormal; int y = 54 + slot * 51; String base = slot == 0 ? "fish_special_slot.sub" : "fish_normal_slot.sub";
            image(canvas, "d:/ykor work/ui/minigame/fish_event/" + base, 225, y, 0, 0); Bitmap icon = count > 0 ? icons.find(id) : null;
            if (icon != null) { paint.setColor(Color.WHITE); canvas.drawBitmap(icon, null, new RectF(232, y + 7, 264, y + 39), paint); } if (count > 0) text(canvas, count + "", 232, y + 24, 31, 13, Color.WHITE, false);
            // Taps are ignored while an action is pending or the effect runs. With a piece held, a
            // tap offers discard. An empty box sends 6 (deluxe) or 5, and a stocked box asks
            // first, then sends 2 or 1. Holding sends 8 or 7 unless a piece is held.
            int selected = slot; hit("fishBox" + slot, 225, y, 46, 46, () -> { if (SystemClock.uptimeMillis() < fishPending || SystemClock.uptimeMillis() < fishSuccessUntil) return;
                if (fishPiece > 0) fishDiscard(); else if (count == 0) sendFish(selected == 0 ? 6 : 5, 0);
                else question(t("MINIGAME_FISH_EVENT_USE_ACCEPT"), () -> sendFish(selected == 0 ? 2 : 1, 0)); },
                () -> { if (fishPiece > 0) fishDiscard(); else sendFish(selected == 0 ? 8 : 7, 0); }); }
        fishButton(canvas, "fishHelp", t("MINI_GAME_FISH_HELP_TEXT"), 15, 177, 88, () -> { fishHelp = true; fishHelpPage = 0; invalidate(); });
        fishButton(canvas, "fishDiscard", fishText("discard"), 225, 154, 46, this::fishDiscard); text(canvas, t("MINIGAME_FISH_EVENT_USE_COUNT"), 157, 180, 61, 16, 0xffdedbd0, false);
        image(canvas, "d:/ykor work/ui/minigame/fish_event/fish_use_count_area.sub", 219, 178, 0, 0); text(canvas, fishTries + "", 219, 178, 51, 18, Color.WHITE, true);
    }

    /**
     * Implemented in native code; nativePoll returns an int array for the given epoch and
     * sequence.
     */
    private static native int[] nativePoll(int epoch, int sequence);

    private static native boolean nativeAction(int epoch, int game, int event, int x, int y);
}
