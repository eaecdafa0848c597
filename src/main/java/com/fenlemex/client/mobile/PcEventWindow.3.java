/*
 * Draws a movable, scaled event panel inside a FrameLayout. Each frame it picks one screen to show
 * (rewards, calendar, event list, one of three dedicated games, or a layout-driven game) and
 * records tap targets while it paints. Because onDraw clears the hit list and rebuilds it, pick
 * only sees targets from the most recent frame. position sizes the panel, computes its scale, and
 * restores or clamps its origin from fractions kept in SharedPreferences under the current
 * placementKey(); savePlacement writes those fractions back. Bitmaps, button skins and board
 * drawables are loaded lazily from asset paths looked up in the paths JSON and cached in maps.
 */
package com.fenlemex.client.mobile;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.widget.FrameLayout;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class PcEventWindow extends FrameLayout {
    /**
     * Callbacks the window needs from its owner. If a host omits inspectBonus, it falls back to
     * notice with the name and description joined by a newline; calendarCommand defaults to false
     * and the two responses default to null.
     */
    interface Host {
        int count(int itemId);
        void inspect(int itemId, float x, float y);
        default void inspectBonus(String name, String desc, float x, float y) { notice(name + "\n" + desc); }
        String itemName(int itemId);
        long gold();
        void notice(String text);
        void yutSound();
        default boolean calendarCommand(String command) { return false; }
        default String calendarResponse(int event) { return null; }
        default String puzzleResponse() { return null; }
    }

    /**
     * A tap target. visual is the exact drawn rectangle, used for direct hits and the press
     * outline. bounds is the padded area used for near misses; for example, a 20x10 rect is inset
     * by -5 and -10, giving 30x30 around the same centre.
     */
    private static final class Hit {
        String id; RectF visual; RectF bounds; Runnable tap, hold;
        Hit(String id, RectF r, Runnable tap, Runnable hold) {
            this.id = id; this.visual = new RectF(r);
            this.bounds = new RectF(r);
            // Touch area is padded to at least 30x30
            bounds.inset(-Math.max(0f, (30f - r.width()) / 2f), -Math.max(0f, (30f - r.height()) / 2f));
            this.tap = tap; this.hold = hold;
        }
    }

    /**
     * An image queued while a screen draws and painted afterwards at its natural size, so it sits
     * over that screen's content.
     */
    private static final class FrameImage {
        String path; float x, y;
        FrameImage(String path, float x, float y) { this.path = path; this.x = x; this.y = y; }
    }

    private final Host host;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final PcThinBoard board, thin;
    private final PcItemIcons icons;
    /**
     * Keyed by lowercased path; null results are stored as well.
     */
    private final Map<String, Bitmap> images = new HashMap<>();
    private final Map<String, PcButtonSkin> skins = new HashMap<>();
    /**
     * Keyed by size and thin flag, for example "100x50true".
     */
    private final Map<String, Drawable> boards = new HashMap<>();
    private final Map<String, RectF> nodes = new HashMap<>();
    private final JSONObject paths;
    private final PcButtonSkin close;
    private final Bitmap[] titles = new Bitmap[3];
    private final ArrayList<Hit> hits = new ArrayList<>();
    private final ArrayList<FrameImage> overlayFrames = new ArrayList<>();
    private PcEventState state = new PcEventState();
    /**
     * game -1 shows the event list; 6, 7 and 8 have their own screens; any other value renders the
     * layout followed by drawGame.
     */
    private int game = -1, rewardEvent, helpPage;
    private boolean calendarOpen, opened;
    private final RectF descriptionArea = new RectF();
    /**
     * width and height are in unscaled panel units, while windowX and windowY are view pixels; a
     * negative windowX means the panel has not been placed yet.
     */
    private float scale = 1f, windowX = -1f, windowY = -1f, width = 335f, height = 307f;
    private Hit pressed; private boolean cancelled, dragging;
    private PcEventWindow rewardWindow;
    /**
     * Deadlines in uptimeMillis; while any of them lies in the future, onDraw keeps requesting
     * animation frames.
     */
    private long scoreUntil, effectUntil, yutThrowEnd;
    private final ArrayList<CardFlight> flights = new ArrayList<>();
    private final ArrayList<PieceFlight> pieces = new ArrayList<>();
    private String popup = "";
    private String helpOverride = "";
    private String inspectedItem = "";
    private String placementKey = "";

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
        if (game < 0) { int count = Math.min(5, eventIds().size()); height = count == 0 ? 119f : 73 + count * 47; if (!popup.isEmpty()) height = Math.max(height, 224f); }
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
     * Cached under a alone. b and c default to a's file, and with no file for a this returns null;
     * computeIfAbsent does not store null, so the lookup is retried on later calls.
     */
    private PcButtonSkin skin(String a, String b, String c) {
        return skins.computeIfAbsent(a, k -> {
            String first = paths.optString(a.toLowerCase(Locale.ROOT));
            String second = paths.optString(b.toLowerCase(Locale.ROOT), first);
            String third = paths.optString(c.toLowerCase(Locale.ROOT), first);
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
        float available = paint.measureText(value);
        // Shrinks the font to fit, with a floor of 7. Example: at size 10, text 150 wide in a
        // width of 100 gives 6.67, which is raised to 7.
        if (available > width && width > 0f) paint.setTextSize(Math.max(7f,
                (calendarOpen ? 12f : 10f) * width / available));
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
}
