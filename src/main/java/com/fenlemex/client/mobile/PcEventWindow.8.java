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
package com.fenlemex.client.mobile;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;

final class PcEventWindow extends FrameLayout {
    /**
     * Static, so request ids keep counting across every window instance.
     */
    private static int easterSequence = 820000000;
    private final Host host;
    private final PcYutThrow yutThrow;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Map<String, Bitmap> images = new HashMap<>();
    private final Map<String, PcButtonSkin> skins = new HashMap<>();
    private final PcButtonSkin close;
    private final Map<String, RectF> nodes = new HashMap<>();
    private final Bitmap[] titles = new Bitmap[3];
    private final ArrayList<Hit> hits = new ArrayList<>();
    private PcEventState state = new PcEventState();
    private final JSONObject help, touch;
    private final PcItemIcons icons;
    private final PcListScrollArt scrollArt;
    private PcEventWindow rewardWindow;
    private JSONObject easterCopy;
    private PcEasterCollectorState easterState;
    /**
     * fishPreview holds a board cell index computed as row * 6 + column.
     */
    private int easterRequest, fishPreview;
    private long easterDeadline, easterPollAt;
    /**
     * A negative game with the calendar closed enables vertical list swipes in onTouchEvent;
     * openEaster sets 8 and the fish board is active at 6.
     */
    private int game = -1, fishPiece;
    private boolean opened, kingResultVisible, dragging, helpGesture, fishGesture, scrolled;
    private float scale = 1f, windowX = -1f, windowY = -1f, width = 335, height = 307;
    private float downX, downY, initialX, initialY;
    private String kingResult = "", popup = "", helpOverride = "", inspectedItem = "";
    /**
     * helpMax is the last page index returned by guideLines, and helpPage is clamped to
     * 0..helpMax; listBase is the first visible list row.
     */
    private int helpPage, helpMax, listBase;
    private final RectF descriptionArea = new RectF();
    /**
     * Uptime millis before which fish board touches are ignored; fishHelp being true also blocks
     * them.
     */
    private long fishPending;
    private boolean fishHelp = true;
    private boolean calendarOpen;

    /**
     * visual keeps the drawn rectangle while bounds is widened, so a 20x10 button gets bounds
     * inset by -5 and -10, touching as 30x30.
     */
    private static final class Hit {
        String id; RectF visual, bounds; Runnable tap, hold;
        // Touch bounds are grown to at least 30x30 around the visual rectangle.
        Hit(String id, RectF bounds, Runnable tap, Runnable hold) { this.id = id; this.visual = new RectF(bounds); this.bounds = new RectF(bounds); this.bounds.inset(-Math.max(0, (30 - bounds.width()) / 2f), -Math.max(0, (30 - bounds.height()) / 2f)); this.tap = tap; this.hold = hold; }
    }
    private Hit pressed;
    private boolean cancelled, held;
    /**
     * Action run by the YES button of a question popup; when null the popup shows only OK.
     */
    private Runnable accept;
    /**
     * Posted on ACTION_DOWN; it sets held and clears pressed so the following ACTION_UP does not
     * also run tap.
     */
    private final Runnable longPress = () -> {
        if (pressed != null && !cancelled && !scrolled && !dragging && pressed.hold != null) {
            Hit h = pressed; held = true; pressed = null;
            performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); h.hold.run(); invalidate();
        }
    };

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
}
