/*
 * Shows a draggable window with an area map, drawn over a nine-slice board and a title bar.
 * setState picks the map from the state array and the catalog, then loads the atlas image and its
 * points file on one background thread. The result is applied on the UI thread only if no newer
 * map change or detach has happened since. onDraw converts world coordinates to atlas pixels
 * through mapX and mapY, which need mapEntry to be set. Quest commands add blinking signals that
 * can show and place the window, and clearing them puts the window back. Touches drag the window,
 * close it, or pick a point or guild land to show a tooltip.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Draggable area map window showing the atlas, its points, guild lands and the player. */
final class PcAtlasView extends View {
    /**
     * Default frame size when no atlas is loaded: a 256 px atlas plus 15 px of side borders, and
     * plus 38 px of title bar and bottom border.
     */
    static final int
            WIDTH = 271,
            HEIGHT = 294;

    private final List<PcAtlasLand> lands = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Atlas area inside the frame: it starts at (7, 30) and setState resizes it to the scaled
     * atlas once an image loads.
     */
    private final Rect atlasDestination = new Rect(7, 30, 7 + 256, 30 + 256);
    private final ExecutorService loader = Executors.newSingleThreadExecutor();
    private final PcMapCatalog catalog;
    private int mapId;
    private PcMapCatalog.Entry mapEntry;
    /**
     * Counter that is bumped on every map change and on detach, so that background loads started
     * earlier can tell their result is stale.
     */
    private int generation;
    private boolean detached;
    private Bitmap atlas;
    private final Bitmap markers, buttons;
    private int[] state, tooltipPoint;
    private final float[] pose = new float[4];
    private final PcUiSubImage playerMark, whiteMark, close, guildFlag;
    private final Bitmap[] board = new Bitmap[9];
    private final Bitmap[] title = new Bitmap[3];
    private boolean dragging;
    private float downX, downY, startX, startY;
    private float tooltipX, tooltipY;
    /**
     * Point records read from points.tsv as {type, x, y, id}. This list is replaced, not changed
     * in place, when a new map loads.
     */
    private List<int[]> points = new ArrayList<>();
    /**
     * Quest signal positions as {x, y} in world coordinates. There are at most 256 of them.
     */
    private final List<int[]> questSignals = new ArrayList<>();
    private String mapName = "";
    private PcMapHint mapHint;
    private PcQuestScript.Command questPosition;
    private float questPreviousX, questPreviousY;
    private boolean openedForQuest;
    private Runnable sizeChanged = () -> {};
    private PcAtlasLand tooltipLand;
    /**
     * Marker crops taken from the minimap sheet, cached per sub-image object by identity, so each
     * region is cut only once.
     */
    private final IdentityHashMap<PcUiSubImage, Bitmap> isolatedMarkers = new IdentityHashMap<>();
    private final PcUiSubImage[] targetFrames = new PcUiSubImage[12];
    private final PcUiSubImage[] signalFrames = new PcUiSubImage[15];

    PcAtlasView(Context context) {
        super(context);
        catalog = new PcMapCatalog(context);
        guildFlag = PcUiSubImage.load(context.getAssets(), "pc/ui/minimap/guildarea01.sub");
        String[] names = {"base", "corner_lefttop", "corner_righttop", "corner_leftbottom", "corner_rightbottom",
                "line_left", "line_right", "line_top", "line_bottom"};
        for (int i = 0; i < board.length; i++) {
            board[i] = PcUiTextures.load(context.getAssets(), "pc/ui/inventory/board_" + names[i] + ".tga");
        }
        String[] titles = {"left", "center", "right"};
        for (int i = 0; i < title.length; i++) {
            title[i] = PcUiTextures.load(context.getAssets(), "pc/ui/inventory/titlebar_" + titles[i] + ".tga");
        }
        markers = PcUiTextures.load(context.getAssets(), "pc/ui/minimap/minimap.dds");
        buttons = PcUiTextures.load(context.getAssets(), "pc/ui/taskbar/Public.dds");
        playerMark = PcUiSubImage.load(context.getAssets(), "pc/ui/minimap/playermark.sub");
        whiteMark = PcUiSubImage.load(context.getAssets(), "pc/ui/minimap/whitemark.sub");
        close = PcUiSubImage.load(context.getAssets(), "pc/ui/inventory/close_button_01.sub");
        for (int source = 0; source < targetFrames.length; source++)
            targetFrames[source] = PcUiSubImage.load(context.getAssets(),
                    String.format(Locale.ROOT, "pc/ui/minimap/mini_waypoint%02d.sub", source + 1));
        for (int source = 0; source < signalFrames.length; source++)
            signalFrames[source] = PcUiSubImage.load(context.getAssets(),
                    String.format(Locale.ROOT, "pc/ui/minimap/waypoint%02d.sub", source + 1));
        setContentDescription("Bölge haritası, kapatmak için sağ üst köşeye dokun");
        // Starts hidden. The window appears only through toggle or a quest signal, and only once
        // an atlas has loaded.
        setVisibility(GONE);
    }

    void setSizeChanged(Runnable changed) { sizeChanged = changed; }

    /** Without an atlas the default size is used; otherwise the frame wraps the scaled atlas. */
    int logicalWidth() { return atlas == null ? WIDTH : atlasDestination.width() + 15; }

    int logicalHeight() { return atlas == null ? HEIGHT : atlasDestination.height() + 30 + 8; }

    boolean hasQuestSignals() { return !questSignals.isEmpty(); }

    /** Applies map-signal quest commands; returns false for any other command. */
    boolean questCommand(PcQuestScript.Command command) {
        if (command.name.equals("CLEARMAPSIGNAL")) {
            // Puts the parent back where it was before the first ADDMAPSIGNAL, but only if signals
            // were actually added.
            if (hasQuestSignals() && getParent() instanceof View parent) {
                parent.setTranslationX(questPreviousX);
                parent.setTranslationY(questPreviousY);
            }
            questSignals.clear();
            questPosition = null;
            // Hides the window only if the quest opened it, so a map the user opened by hand stays
            // visible.
            if (openedForQuest) setVisibility(GONE);
            openedForQuest = false;
        } else if (command.name.equals("ADDMAPSIGNAL")) {
            // The first signal of a batch records whether the window was hidden and where the
            // parent sat, so that CLEARMAPSIGNAL can restore both.
            if (questSignals.isEmpty()) {
                openedForQuest = getVisibility() != VISIBLE;
                if (getParent() instanceof View parent) {
                    questPreviousX = parent.getTranslationX();
                    questPreviousY = parent.getTranslationY();
                }
            }
            if (questSignals.size() < 256)
                questSignals.add(new int[] {command.number("x"), command.number("y")});
            // If no atlas has loaded yet, the window is shown later by the load callback in
            // setState, which checks hasQuestSignals.
            if (mapId > 0 && atlas != null) setVisibility(VISIBLE);
        } else if (command.name.equals("SETCMAPPOS")) {
            questPosition = command;
            // Posted so that placement runs after layout, when the root and parent sizes are
            // known.
            post(this::placeQuestMap);
        } else return false;
        invalidate();
        return true;
    }

    /** Moves the parent to the quest's offset from the screen centre, clamped to the root view. */
    private void placeQuestMap() {
        if (questPosition == null || atlas == null || !(getParent() instanceof View parent)) return;
        View root = getRootView();
        float scale = parent.getScaleX();
        float width = logicalWidth() * scale, height = logicalHeight() * scale;
        // Example: with a root 1080 wide, scale 2, a logical width of 271 (542 scaled) and a quest
        // x of 100, x = 540 + 200 - 271 = 469. This is then clamped to the range [0, 538].
        float x = root.getWidth() / 2f + questPosition.number("x") * scale - width / 2f;
        float y = root.getHeight() / 2f + questPosition.number("y") * scale - height / 2f;
        parent.setX(Math.max(0, Math.min(root.getWidth() - width, x)));
        parent.setY(Math.max(0, Math.min(root.getHeight() - height, y)));
    }

    /**
     * Rebuilds the guild lands and, when the map changes, hides the view and loads the new atlas
     * and its points in the background.
     */
    void setState(int[] value, String name) {
        // Remembers the land under the tooltip by id, so the tooltip survives the rebuild below if
        // that land is still listed.
        int selectedId = tooltipLand == null ? -1 : tooltipLand.id;
        lands.clear();
        tooltipLand = null;
        // State layout used here and in onDraw: [0] map id, [1..3] player x, y and heading, [4]
        // actor count, then triples of {type, x, y} from index 5.
        if (value != null && value.length >= 5 && value[0] > 0) {
            String[] rows = nativeLandRows();
            if (rows != null) for (String row : rows) {
                PcAtlasLand land = PcAtlasLand.parse(row);
                if (land == null) continue;
                lands.add(land);
                if (land.id == selectedId) tooltipLand = land;
            }
        }
        state = value;
        int nextId = value != null && value.length >= 5 ? value[0] : 0;
        PcMapCatalog.Entry entry = catalog.find(name);
        String nextName = entry == null ? "" : entry.name;
        // A map counts as present only with a positive id and a catalog entry flagged as an atlas.
        // Otherwise all three values are reset, which hides the window.
        if (nextId <= 0 || entry == null || !entry.atlas) {
            nextId = 0;
            entry = null;
            nextName = "";
        }
        // Same map as before: only the lands changed, so a redraw is enough and no reload starts.
        if (nextId == mapId && nextName.equals(mapName)) {
            invalidate();
            return;
        }
        mapId = nextId;
        mapName = nextName;
        mapEntry = entry;
        tooltipPoint = null;
        tooltipLand = null;
        // Captured before the async load, and compared in the posted callback to drop outdated
        // results.
        int pending = ++generation;
        setVisibility(GONE);
        if (atlas != null) {
            atlas.recycle();
            atlas = null;
        }
        points = new ArrayList<>();
        if (entry != null) {
            PcMapCatalog.Entry requested = entry;
            loader.execute(() -> {
                Bitmap source = PcUiTextures.load(getContext().getAssets(), "pc/minimap/" + requested.name + "/atlas.dds");
                PcUiSubImage crop = PcUiSubImage.load(getContext().getAssets(), "pc/minimap/" + requested.name + "/atlas.sub");
                Bitmap cropped = null;
                // Without a .sub crop, the whole image is used. If a crop falls outside the image,
                // cropped stays null and no atlas is shown.
                if (crop == null) cropped = source;
                else if (source != null && crop.source.right <= source.getWidth() && crop.source.bottom <= source.getHeight())
                    cropped = Bitmap.createBitmap(source, crop.source.left, crop.source.top, crop.source.width(), crop.source.height());
                // The source is recycled only when the crop is a separate bitmap.
                // Bitmap.createBitmap can return the source itself when the crop covers all of it.
                if (source != null && source != cropped) source.recycle();
                List<int[]> loaded = points(getContext(), requested.name);
                Bitmap loadedAtlas = cropped;
                post(() -> {
                    // A detached view or a newer map change discards this result.
                    if (detached || pending != generation) {
                        if (loadedAtlas != null) loadedAtlas.recycle();
                        return;
                    }
                    if (atlas != null) atlas.recycle();
                    atlas = loadedAtlas;
                    points = loaded;
                    if (atlas != null) {
                        // Scales the atlas down so its longer side fits 256 px, but never scales
                        // it up. For example, 400x200 gives a scale of 0.64 and an area of
                        // 256x128.
                        float scale = Math.min(1f, 256f / Math.max(atlas.getWidth(), atlas.getHeight()));
                        atlasDestination.set(7, 30, 7 + Math.round(atlas.getWidth() * scale),
                                30 + Math.round(atlas.getHeight() * scale));
                    }
                    // Lets the owner resize the container to the new logicalWidth and
                    // logicalHeight.
                    sizeChanged.run();
                    if (atlas != null && hasQuestSignals()) {
                        setVisibility(VISIBLE);
                        post(this::placeQuestMap);
                    }
                    invalidate();
                });
            });
        }
    }

    void toggle() {
        // Does nothing until a map with a loaded atlas is present.
        if (mapId > 0 && mapEntry != null && atlas != null) {
            setVisibility(getVisibility() == VISIBLE ? GONE : VISIBLE);
            invalidate();
        }
    }

    /**
     * Reads tab-separated lines of four integers. Lines with any other field count are skipped. An
     * unreadable file or a bad number makes the whole list empty.
     */
    private static List<int[]> points(Context context, String name) {
        List<int[]> result = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                PcAssets.open(context.getAssets(), "pc/minimap/" + name + "/points.tsv"), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                String[] parts = line.split("\t");
                if (parts.length == 4) result.add(new int[] {
                        Integer.parseInt(parts[0]), Integer.parseInt(parts[1]),
                        Integer.parseInt(parts[2]), Integer.parseInt(parts[3])});
            }
        } catch (IOException | NumberFormatException ignored) { result.clear(); }
        return result;
    }

    private final RectF destination = new RectF();

    private void image(Canvas canvas, Bitmap bitmap, float x, float y, float width, float height) {
        if (bitmap == null) return;
        paint.setColor(Color.WHITE);
        destination.set(x, y, x + width, y + height);
        canvas.drawBitmap(bitmap, null, destination, paint);
    }

    /**
     * Repeats the bitmap from the top-left corner. The clip trims the last row and column where
     * the area is not a whole number of tiles.
     */
    private void tile(Canvas canvas, Bitmap bitmap, int left, int top, int right, int bottom) {
        if (bitmap == null) return;
        canvas.save();
        canvas.clipRect(left, top, right, bottom);
        for (int y = top; y < bottom; y += bitmap.getHeight())
            for (int x = left; x < right; x += bitmap.getWidth())
                image(canvas, bitmap, x, y, bitmap.getWidth(), bitmap.getHeight());
        canvas.restore();
    }

    /**
     * Draws the region centred on (x, y). A color of -1 draws it untinted, and any other color is
     * multiplied onto the crop.
     */
    private void marker(Canvas canvas, PcUiSubImage region, float x, float y, int color) {
        if (markers == null || region == null) return;
        Bitmap crop = isolatedMarkers.get(region);
        if (crop == null) {
            // A region that extends past the sheet is not drawn and is not cached.
            if (region.source.right > markers.getWidth() || region.source.bottom > markers.getHeight()) return;
            crop = Bitmap.createBitmap(markers, region.source.left, region.source.top,
                    region.source.width(), region.source.height());
            isolatedMarkers.put(region, crop);
        }
        paint.setColor(Color.WHITE);
        paint.setColorFilter(color == -1 ? null
                : new PorterDuffColorFilter(color, PorterDuff.Mode.MULTIPLY));
        destination.set(x - region.source.width() / 2f, y - region.source.height() / 2f,
                x + region.source.width() / 2f, y + region.source.height() / 2f);
        canvas.drawBitmap(crop, null, destination, paint);
        paint.setColorFilter(null);
    }

    /**
     * Converts a world x to a screen x on the atlas, using the map entry width scaled by 25600 as
     * the world extent. It needs mapEntry to be set.
     */
    private float mapX(float serverX) {
        return atlasDestination.left
                + PcMapRules.coordinate(serverX, mapEntry.width * 25600f, atlasDestination.width());
    }

    private float mapY(float serverY) {
        return atlasDestination.top
                + PcMapRules.coordinate(serverY, mapEntry.height * 25600f, atlasDestination.height());
    }

    @Override protected void onDraw(Canvas canvas) {
        if (atlas == null || mapEntry == null) return;
        int width = logicalWidth(), height = logicalHeight();
        // Nine-slice frame: 32 px corners, with the edges and centre tiled between them.
        tile(canvas, board[0], 32, 32, width - 32, height - 32);
        image(canvas, board[1], 0, 0, 32, 32);
        image(canvas, board[2], width - 32, 0, 32, 32);
        image(canvas, board[3], 0, height - 32, 32, 32);
        image(canvas, board[4], width - 32, height - 32, 32, 32);
        tile(canvas, board[5], 0, 32, 32, height - 32);
        tile(canvas, board[6], width - 32, 32, width, height - 32);
        tile(canvas, board[7], 32, 0, width - 32, 32);
        tile(canvas, board[8], 32, height - 32, width - 32, height);
        PcTitleBar.draw(canvas, paint, title[0], title[1], title[2], 8, 7, width - 15);
        if (close != null && buttons != null) {
            // The close button sits in a 15x15 box at y 10–25. Its image is cut from the taskbar
            // button sheet by the close sub-image's source rectangle.
            destination.set(PcTitleBar.closeX(width), 10, PcTitleBar.closeX(width) + 15, 25);
            canvas.drawBitmap(buttons, close.source, destination, paint);
        }
        PcTextSizes.paint(paint, 12f, Typeface.NORMAL);
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setColor(0xffdddddd);
        canvas.drawText(catalog.displayName(mapEntry.name, mapId), width / 2f, 23f, paint);

        paint.setColor(Color.WHITE);
        canvas.drawBitmap(atlas, null, atlasDestination, paint);
        canvas.save();
        // Markers are clipped to the atlas area so that ones off the map do not spill onto the
        // frame.
        canvas.clipRect(atlasDestination);
        for (int[] mark : questSignals)
            marker(canvas, signalFrames[(int) (SystemClock.uptimeMillis() / 67 % signalFrames.length)],
                    mapX(mark[0]), mapY(mark[1]), PcMapRules.markerColor(8));
        for (int[] record : points)
            marker(canvas, whiteMark, mapX(record[1]), mapY(record[2]), PcMapRules.markerColor(record[0]));
        for (PcAtlasLand land : lands)
            marker(canvas, guildFlag, mapX(land.centerX()), mapY(land.centerY()), Color.WHITE);
        // Dynamic actors of types 7 and 8 from the state array, followed by the player marker.
        if (state != null && state.length >= 5) {
            for (int index = 0,
                 count = Math.min(state[4], (state.length - 5) / 3); index < count; index++) {
                int type = state[5 + index * 3];
                if (type != 7 && type != 8) continue;
                float x = mapX(state[6 + index * 3]), y = mapY(state[7 + index * 3]);
                // Actors outside the atlas area are skipped, unlike quest signals and points,
                // which rely on the clip.
                if (x >= atlasDestination.left && x <= atlasDestination.right
                        && y >= atlasDestination.top && y <= atlasDestination.bottom)
                    marker(canvas, state[5 + index * 3] == 8
                                    ? signalFrames[(int) (SystemClock.uptimeMillis() / 67 % signalFrames.length)]
                            : whiteMark,
                            x, y, PcMapRules.markerColor(state[5 + index * 3]));
            }
            // Uses the native pose when it is available, and otherwise falls back to the position
            // and heading in the state array.
            if (!PcMinimapView.nativeReadPose(pose)) {
                pose[0] = state[1];
                pose[1] = state[2];
                pose[2] = state[3];
            }
            // PcMapRules decides by time whether the player mark is drawn in this frame, which can
            // make it blink.
            if (PcMapRules.atlasPlayerVisible(SystemClock.uptimeMillis())) {
                canvas.save();
                canvas.translate(mapX(pose[0]), mapY(pose[1]));
                canvas.rotate(PcMapRules.playerAngle(pose[2]));
                marker(canvas, playerMark, 0, 0, -1);
                canvas.restore();
            }
        }
        // The tooltips below are drawn after the clip is removed, so their bubbles may extend over
        // the frame.
        canvas.restore();
        if (tooltipLand != null) {
            // Shows the centre divided by 100 and truncated. For example, a centre of (12345,
            // 6789) is shown as "(123, 67)".
            String title = (tooltipLand.name.isEmpty()
                    ? PcGameLocale.current().text("GUILD_EMPTY_AREA")
                    : tooltipLand.name) + " (" + (int) (tooltipLand.centerX() / 100f)
                    + ", " + (int) (tooltipLand.centerY() / 100f) + ")";
            // A guild emblem is shown only for claimed lands, and it is placed to the left of the
            // bubble.
            Bitmap guild = tooltipLand.name.isEmpty()
                    ? null : PcGuildMarks.INSTANCE.get(tooltipLand.guild);
            if (mapHint == null) mapHint = new PcMapHint(paint.getTypeface());
            RectF bubble = mapHint.draw(canvas, title, PcMapRules.markerColor(7),
                    width, height, tooltipX, tooltipY, guild != null);
            if (guild != null)
                image(canvas, guild, bubble.left - 18, bubble.top, 16, 12);
        }
        if (tooltipPoint != null) {
            String label = PcGameLocale.current()
                    .actorName(1, tooltipPoint[3], "") + " ("
                    + tooltipPoint[1] / 100 + ", " + tooltipPoint[2] / 100 + ")";
            if (mapHint == null) mapHint = new PcMapHint(paint.getTypeface());
            mapHint.draw(canvas, label, PcMapRules.markerColor(tooltipPoint[0]),
                    width, height, tooltipX, tooltipY, false);
        }
        // Redraws every animation frame while the window is shown and focused, which drives the
        // signal animation and player blinking.
        if (isShown() && hasWindowFocus()) postInvalidateOnAnimation();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        int width = logicalWidth();
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getRawX();
            downY = event.getRawY();
            View parent = getParent() instanceof View view ? view : this;
            startX = parent.getTranslationX();
            startY = parent.getTranslationY();
            // Dragging starts only from the title strip, not from near its right end where the
            // close button is.
            dragging = event.getY() < 30 && event.getX() < width - 38;
            tooltipPoint = null;
            tooltipLand = null;
            tooltipX = event.getX();
            tooltipY = event.getY();
            // A point within 8 px of the touch wins. Lands are checked only if no point was hit.
            for (int[] record : points)
                if (Math.hypot(mapX(record[1]) - tooltipX, mapY(record[2]) - tooltipY) < 8) {
                    tooltipPoint = record;
                    break;
                }
            if (tooltipPoint == null) pickLand(tooltipX, tooltipY);
            invalidate();
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && dragging) {
            View parent = getParent() instanceof View view ? view : this;
            // Moves the parent by the raw-screen delta since the touch began, so the window
            // follows the finger whatever the parent's own movement.
            parent.setTranslationX(startX + event.getRawX() - downX);
            parent.setTranslationY(startY + event.getRawY() - downY);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_CANCEL) dragging = false;
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            // Releasing in the top-right corner closes the window, whether or not a drag happened.
            if (event.getX() > width - 42 && event.getY() < 30) setVisibility(GONE);
            dragging = false;
            performClick();
        }
        return true;
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }

    /**
     * Picks the first land whose mapped rectangle contains the point, or whose centre lies within
     * 9 px of it. Lands listed earlier win ties.
     */
    private void pickLand(float x, float y) {
        if (mapEntry == null) return;
        for (PcAtlasLand land : lands) {
            boolean inside = x >= mapX(land.x) && x <= mapX((float) land.x + land.width)
                    && y >= mapY(land.y) && y <= mapY((float) land.y + land.height);
            boolean center = Math.hypot(mapX(land.centerX()) - x, mapY(land.centerY()) - y) < 9;
            if (inside || center) {
                tooltipLand = land;
                return;
            }
        }
    }

    @Override public boolean onHoverEvent(MotionEvent event) {
        // Tooltips are cleared on every hover event. On hover exit they stay cleared and only the
        // redraw runs.
        tooltipLand = null;
        tooltipPoint = null;
        if (event.getActionMasked() != MotionEvent.ACTION_HOVER_EXIT) {
            tooltipX = event.getX();
            tooltipY = event.getY();
            pickLand(tooltipX, tooltipY);
        }
        invalidate();
        return true;
    }

    @Override protected void onDetachedFromWindow() {
        // Setting detached and bumping generation makes any load callback that is still posted
        // discard its bitmap.
        detached = true;
        generation++;
        loader.shutdownNow();
        if (atlas != null) atlas.recycle();
        for (Bitmap bitmap : board) if (bitmap != null) bitmap.recycle();
        for (Bitmap bitmap : title) if (bitmap != null) bitmap.recycle();
        for (Bitmap bitmap : isolatedMarkers.values())
            if (bitmap != markers && !bitmap.isRecycled()) bitmap.recycle();
        isolatedMarkers.clear();
        if (markers != null) markers.recycle();
        if (buttons != null) buttons.recycle();
        super.onDetachedFromWindow();
    }

    private static native String[] nativeLandRows();
}
