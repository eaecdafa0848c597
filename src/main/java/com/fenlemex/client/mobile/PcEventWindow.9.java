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
package com.fenlemex.client.mobile;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.widget.FrameLayout;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

final class PcEventWindow extends FrameLayout {
    /**
     * The default methods report a command as not sent (false) and a response as absent (null);
     * inspectBonus falls back to a notice with the name and description on two lines.
     */
    interface Host {
        int count(int itemId);

        long gold();

        String itemName(int itemId);

        void inspect(int itemId, float x, float y);

        default void inspectBonus(String name, String description, float x, float y) {
            notice(name + "\n" + description);
        }

        void notice(String message);

        void yutSound();

        default boolean calendarCommand(String command) {
            return false;
        }

        default String puzzleResponse() {
            return null;
        }

        default String calendarResponse(int request) {
            return null;
        }
    }

    private final Host host;

    private final PcItemIcons icons;

    /**
     * Every drawing step reconfigures this one Paint, so colour, alpha and text size must be set
     * before use, and alpha restored to 255 after translucent drawing.
     */
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private final PcEventCalendar calendar = new PcEventCalendar();

    private final PcEventCalendar activeSchedule = new PcEventCalendar(true);

    private boolean opened;

    /**
     * -1 until a panel opens; the open methods set 6 or 7.
     */
    private int game = -1;

    /**
     * helpPage is the zero-based page shown; helpMax is the last valid page, recomputed on each
     * summer draw.
     */
    private int helpPage, helpMax;

    private Hit pressed;

    private int rewardEvent;

    private JSONArray calendarRewardList;

    private boolean calendarOpen;

    private PcEventState state = new PcEventState();

    private float scale = 1.0F;

    private float windowX = -1.0F;

    private float windowY = -1.0F;

    /**
     * Earliest uptime at which pollSummer may send its next request.
     */
    private long summerPollAt;

    /**
     * Nonzero while a reply to that request id is still awaited.
     */
    private int summerRequest;

    private PcSummerFestivalState summerState;

    private JSONObject summerCopy;

    private int fishRequest;

    /**
     * Uptime until which further puzzle actions are refused; a reply answering fishPendingRequest
     * resets it to 0.
     */
    private long fishPending;

    /**
     * Uptime of the next automatic state refresh (action 0).
     */
    private long fishRefresh;

    /**
     * Last raw puzzle reply handled; an identical reply is ignored.
     */
    private String fishWire = "";

    /**
     * One digit per cell of the 6x4 grid in row-major order; '0' is empty and any other digit is
     * the piece occupying the cell.
     */
    private String fishCells = "000000000000000000000000";

    private int fishRevision;

    private int fishTries;

    /**
     * Held piece number, 1 to 7 as fishFits accepts; 0 means no piece is held.
     */
    private int fishPiece;

    /**
     * Grid index where the held piece's top-left mask cell would land.
     */
    private int fishPreview;

    private int fishDeluxe;

    private int fishNormal;

    /**
     * End of the 1.5 s completion effect; 0 when no effect is running.
     */
    private long fishSuccessUntil;

    private String fishRewardMessage = "";

    private String fishCompletedCells = "";

    private int fishHelpPage;

    private boolean fishHelp = true;

    private int fishPendingRequest;

    private final RectF descriptionArea = new RectF();

    private JSONObject fishCopy;

    /**
     * Static, so request ids keep counting across instances; the value cycles within 700000001 to
     * 799999999.
     */
    private static int summerSequence = 700000000;

    /**
     * Per-piece shape bits for a 3x3 box, with bit y*4+x set when row y, column x is filled.
     */
    private static final int[] FISH_MASK;

    private static final class PieceFlight { float[][] points; long start, end; int piece, side; boolean joined; }

    private static final class FrameImage { String path; float x, y; FrameImage(String path, float x, float y) { this.path = path; this.x = x; this.y = y; } }

    private static final class CardFlight { float x, y, tx, ty; long start, end; int value, index, dest; }

    /**
     * visual is the drawn rectangle; bounds is widened evenly to at least 30 units in each
     * direction, so a 20x21 button gets a 30x30 touch area (5 added per side horizontally, 4.5
     * vertically).
     */
    private static final class Hit {
        String id; RectF visual, bounds; Runnable tap, hold;
        Hit(String id, RectF area, Runnable tap, Runnable hold) {
            this.id = id; visual = new RectF(area); bounds = new RectF(area);
            float grow = Math.max(0f, 30 - area.width()) / 2f, pad = Math.max(0f, 30 - area.height()) / 2f;
            bounds.inset(-grow, -pad); this.tap = tap; this.hold = hold;
        }
    }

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
            image(canvas, "d:/ykor work/ui/minigame/fish_event/" + base, 225, y, 0, 0); Bitmap button = count > 0 ? icons.find(id) : null;
            if (button != null) { paint.setColor(Color.WHITE); canvas.drawBitmap(button, null, new RectF(232, y + 7, 264, y + 39), paint); } if (count > 0) text(canvas, count + "", 232, y + 24, 31, 13, Color.WHITE, false);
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
     * Implemented in native code; nativePoll returns an int array for the given game number and
     * paused flag.
     */
    private static native int[] nativePoll(int game, int paused);

    private static native boolean nativeAction(int requestId, int a, int b, int c, int d);
}
