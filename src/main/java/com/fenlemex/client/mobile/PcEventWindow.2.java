/*
 * Polls native event state on a timer, decodes a fixed header plus length-prefixed event records,
 * and feeds them into PcEventState while driving animations such as card and piece flights, the
 * yut throw and the roulette spin. update() is the hub: it resets everything when the epoch
 * changes, applies records, opens or hides the window, and fires automatic actions once their
 * effect windows have passed. Actions go out through send(), which opens a 1500 ms pending window;
 * ready() waits for that window and for the effect and score windows. Host supplies notices,
 * sounds, item data and calendar commands, and layouts are loaded lazily and cached per key.
 */
package com.fenlemex.client.mobile;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;

final class PcEventWindow extends FrameLayout {
    /**
     * Only its length, six, is read here: it bounds which game indices update() hides once their
     * event has no end time.
     */
    private static final int[] EVENT_IDS = {4, 6, 15, 14, 17, 16};
    // Layouts shown before a game starts, indexed by game.
    private static final String[] WAIT = {"minigamerumiwaitingpage", "minigameyutnoriwaitingpage",
            "minigamecatchkingwaitingpage", "flowereventwindow", "snowflakestickeventwindow", "minigameroulettewindow"};
    // Layouts shown while one of the three mini games is being played.
    private static final String[] GAME = {"minigamerumigamepage", "minigameyutnorigamepage",
            "minigamecatchkinggamepage"};
    private Runnable accept;
    private int autoKing;
    private boolean calendarOpen;
    private JSONArray calendarRewardList;
    private long effectUntil;
    private int fishDeluxe;
    private boolean fishGesture;
    private int fishNormal;
    private long fishPending;
    private int fishPiece;
    private int fishRevision;
    private long fishSuccessUntil;
    private int fishTries;
    private boolean kingDestroyed;
    private long kingEffectAt;
    private boolean kingResultVisible;
    private int main;
    private boolean opened;
    private long pendingUntil;
    private long pollAt;
    private Hit pressed;
    private boolean rewardOnly;
    private boolean rouletteRangeReady;
    private int rouletteX;
    private int rouletteY;
    private long scoreUntil;
    private int sequence;
    private long serverClockAt;
    private long serverSeconds;
    private long spinAt;
    private int spinIndex;
    private int spinSteps;
    private long turnDue;
    private long yutEffectUntil;
    private long yutThrowEnd;
    private final PcEventCalendar calendar = new PcEventCalendar();
    private final PcEventCalendar activeSchedule = new PcEventCalendar(true);
    private final Map<String, PcUiLayout> layouts = new HashMap<>();
    private PcEventState state = new PcEventState();
    /**
     * Starting at -1 makes the first poll that returns any other epoch take the reset path before
     * records are applied.
     */
    private int epoch = -1;
    /**
     * A negative game means the general event dialog, for both the layout key and the placement
     * key.
     */
    private int game = -1;
    /**
     * While true, a catch-king result record composes a result message that update() shows after
     * the effect ends.
     */
    private boolean resultConfirm = true;
    // Runs the hold action of the pressed hit unless the touch was cancelled, scrolled or dragged.
    private final Runnable longPress = () -> {
        Hit hit = pressed;
        if (hit != null && !cancelled && !scrolled && !dragging && hit.hold != null) {
            held = true;
            pressed = null;
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            hit.hold.run();
            invalidate();
        }
    };
    /**
     * Both revisions start at -1 so the first turn or spin revision reported differs from them.
     */
    private int autoTurnRevision = -1;
    private int spinRevision = -1;
    private final ArrayList<CardFlight> flights = new ArrayList<>();
    private int[] scoredCards = new int[3];
    private final ArrayList<PieceFlight> pieces = new ArrayList<>();
    private String kingResult = "";
    private long yutThrowAt = -10000L;
    private String popup = "";
    private String helpOverride = "";
    private String placementKey = "";
    private String fishWire = "";
    /**
     * The epoch reset restores exactly this 24-character value.
     */
    private String fishCells = "000000000000000000000000";
    private final Host host;
    private final PcYutThrow yutThrow;

    /**
     * Callbacks into the surrounding app; the defaults let a host without calendar or puzzle
     * support answer false or null, and inspectBonus falls back to a notice joining title and text
     * with a newline.
     */
    interface Host {
        default void inspectBonus(String title, String text, float x, float y) {
            notice(title + "\n" + text);
        }

        default boolean calendarCommand(String command) {
            return false;
        }

        default String calendarResponse(int request) {
            return null;
        }

        int count(int item);

        long gold();

        void inspect(int item, float x, float y);

        String itemName(int item);

        void notice(String message);

        default String puzzleResponse() {
            return null;
        }

        void yutSound();
    }

    /**
     * One card animation from (x, y) to (tx, ty) between start and end; dest and index name the
     * target slot that inFlight() checks.
     */
    private static final class CardFlight {
        int dest;
        long end;
        int index;
        long start;
        float tx;
        float ty;
        int value;
        float x;
        float y;
    }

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

}
