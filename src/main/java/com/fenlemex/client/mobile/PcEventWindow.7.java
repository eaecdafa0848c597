/*
 * Draws the panel for several mini-games (rummy cards, a 5x5 king-catching grid, a yut board with
 * thrown sticks, and a 20-slot roulette wheel) onto a Canvas from the current PcEventState. Each
 * draw routine paints images and text and also registers touch regions through hit(). The
 * callbacks on those regions re-check ready() and the live state before calling send; the first
 * argument is 0 for rummy, 1 for yut and 2 for king. Animations are purely time-based: stored
 * start/end times are compared with SystemClock.uptimeMillis() and positions are interpolated
 * linearly, so drawing must repeat while any of those times still lies ahead.
 */
package com.fenlemex.client.mobile;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import org.json.JSONObject;

final class PcEventWindow extends FrameLayout {
    /**
     * Board coordinates indexed by area number, each entry holding x then y; used for pieces, the
     * catch effect and the highlighted target area, which is only drawn for areas 0 to 29.
     */
    private static final int[][] YUT;
    /**
     * Top-left corners of the 20 roulette slots, indexed the same way as state.rouletteItems.
     */
    private static final int[][] WHEEL;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Layout rectangles keyed by id; node() falls back to an empty rectangle, so a missing id
     * draws at the origin instead of failing.
     */
    private final Map<String, RectF> nodes = new HashMap<>();
    /**
     * Touch regions collected during drawing; yut() clears them when the probability popup is
     * open.
     */
    private final ArrayList<Hit> hits = new ArrayList<>();
    private final PcYutThrow yutThrow;
    private final JSONObject touch;
    private PcEventState state = new PcEventState();
    /**
     * When true, the hand card's second callback asks a question before discarding; otherwise it
     * discards at once.
     */
    private boolean discardConfirm = true;
    private float width = 335, height = 307;
    /**
     * Until this time the field row shows scoredCards instead of state.field.
     */
    private long scoreUntil;
    private int[] scoredCards = new int[3];
    private final ArrayList<CardFlight> flights = new ArrayList<>();
    /**
     * A card moving in a straight line from (x, y) to (tx, ty) between start and end.
     */
    private static final class CardFlight {
        int value, index, dest;
        long start, end;
        float x, y, tx, ty;
    }

    /**
     * A piece moving along points, one board position per entry; joined means the flight also
     * stands for the other piece on the same side.
     */
    private static final class PieceFlight {
        int side, piece; long start, end; float[][] points; boolean joined;
    }

    private final ArrayList<PieceFlight> pieces = new ArrayList<>();
    /**
     * Latest end time of any running effect; king() treats the time before it as a preview period.
     */
    private long effectUntil;
    private String kingResult = "";
    private boolean kingResultVisible;
    private long kingEffectAt;
    private boolean kingDestroyed;
    /**
     * Starts far in the past, so now - yutThrowAt is at least ten seconds before any throw is
     * recorded.
     */
    private long yutThrowAt = -10_000;
    private long yutThrowEnd;
    private boolean probabilityOpen;
    private int yutEffectArea;
    private long yutEffectUntil;
    private boolean yutGoal;
    private String popup = "";
    private String helpOverride = "";
    private int helpPage;
    private int spinIndex;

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
            RectF enemy = node("my_number_card_bg");
            int frame = (int) Math.min(7, (SystemClock.uptimeMillis() - kingEffectAt - 600) / 75) + 1;
            image(c, "d:/ykor work/ui/minigame/catchking/effect/explosion/" + frame + ".sub",
                    enemy.left - 32, enemy.top - 42, 0, 0);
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
}
