/*
 * Draws a 4×4 belt grid beside the equipment view and turns touches on it into host calls.
 * update() rebuilds per-cell vnums and counts from the flat inventory array, reads the unlock
 * grade, and decides visibility and placement. onDraw and the hit tests then reuse the cached x,
 * y, scale, bounds and toggle. A press either becomes a 500 ms hold preview, a drag once it moves
 * past the slop, or a tap that inspects; every release or cancel resets the gesture. Drags coming
 * from the inventory arrive through externalDrag, clearDrag and dropInventory, and only potions
 * dropped on unlocked cells are moved in.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;

import java.util.Arrays;

/** Belt inventory panel drawn from textures and placed beside the equipment view. */
final class PcBeltInventory extends View {

    /** Minimum belt grade needed to unlock each of the 16 cells. */
    private static final int[] GRADES = {1, 2, 4, 6, 3, 3, 4, 6, 5, 5, 5, 6, 7, 7, 7, 7};

    /**
     * Callbacks for item data, screen lookups and moves; in the move calls here, window 6
     * addresses belt cells and window 1 inventory cells.
     */
    interface Host {
        PcItemProto.Entry proto(int vnum);
        int inventoryCell(float screenX, float screenY);
        void move(int fromWindow, int fromCell, int toWindow, int toCell, int vnum, int count);
        void inspect(int cell, int vnum, float screenX, float screenY);
        void preview(int cell, int vnum, float screenX, float screenY);
        void dismissPreview();
        void attachment(Bitmap icon, int count, int vnum, float screenX, float screenY);
        void clearAttachment();
    }

    private final Host host;
    private final PcItemIcons icons;
    private final Bitmap background;
    private final Bitmap normal;
    private final Bitmap locked;
    private final Bitmap expand;
    private final Bitmap collapse;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * Panel rectangle in view-local pixels, sized by the expanded or collapsed width; toggle is
     * the button area and rect is scratch space reused while drawing.
     */
    private final RectF bounds = new RectF();
    private final RectF toggle = new RectF();
    private final RectF rect = new RectF();
    /**
     * Indexed by cell 0..15 in row-major order; vnum 0 means an empty cell.
     */
    private final int[] vnums = new int[16];
    private final int[] counts = new int[16];
    /**
     * Top-left of the panel in view-local pixels, clamped so the panel keeps a 4 px margin inside
     * this view.
     */
    private float x;
    private float y;
    private float scale = 1f;
    /**
     * True only after update() decided the panel may show; it gates drawing, touches and
     * hitScreen.
     */
    private boolean live;
    private boolean open;
    private boolean dragging;
    private boolean inspecting;
    private float downX;
    private float downY;
    private int grade;
    /**
     * Snapshot of the pressed cell taken at the down, compared on release and in inspectHeld so a
     * cell changed mid-gesture is not moved or previewed.
     */
    private int dragVnum;
    private int dragCount;
    /**
     * Raw screen coordinates of the down, handed to the hold preview.
     */
    private float previewX;
    private float previewY;
    private int hoverVnum;

    private final Runnable hold = this::inspectHeld;
    /**
     * -1 means no press, -2 the toggle button, 0..15 a grid cell; hover is the cell under an
     * active drag or -1.
     */
    private int pressed = -1;
    private int hover = -1;

    PcBeltInventory(Context context, Typeface font, Host inspector) {
        super(context);
        host = inspector;
        paint.setTypeface(font);
        icons = new PcItemIcons(context.getAssets());
        background = PcUiTextures.load(context.getAssets(), "pc/ui/belt/bg.tga");
        normal = PcUiTextures.load(context.getAssets(),
                "pc/ui/belt/slot_normal.tga");
        locked = PcUiTextures.load(context.getAssets(),
                "pc/ui/belt/slot_disabled.tga");
        expand = PcUiTextures.load(context.getAssets(),
                "pc/ui/belt/btn_expand_normal.tga");
        collapse = PcUiTextures.load(context.getAssets(),
                "pc/ui/belt/btn_minimize_normal.tga");
        // Stays hidden until update() finds everything it needs.
        setVisibility(GONE);
    }

    /**
     * Runs when the hold timer fires; it returns early if the gesture already ended or became a
     * drag, or if the cell's vnum changed, so a stale timer never previews another item.
     */
    private void inspectHeld() {
        if (!live || !isShown() || dragging || pressed < 0 || dragVnum <= 0
                || vnums[pressed] != dragVnum) {
            return;
        }
        inspecting = true;
        host.preview(pressed, dragVnum, previewX, previewY);
    }

    /**
     * Out-of-range cells, including -1 from cellAt, are never unlocked, which is how callers
     * reject misses; e.g. cell 4 needs grade 3, so level 2 leaves it locked.
     */
    static boolean unlocked(int cell, int level) {
        return cell >= 0 && cell < 16 && level >= GRADES[cell];
    }

    static boolean potion(PcItemProto.Entry entry) {
        if (entry == null || !"ITEM_USE".equals(entry.type)) return false;
        switch (entry.subType) {
            case "USE_POTION":
            case "USE_POTION_NODELAY":
            case "USE_POTION_CONTINUE":
            case "USE_POTION_TOWER":
            case "USE_POTION_NODELAY_TOWER":
                return true;
        }
        return false;
    }

    /**
     * Clears and rebuilds all cell data on every call, so items no longer present disappear; the
     * open parameter is the caller's show flag, while this.open is the panel's own expanded state.
     */
    void update(boolean open, PcEquipmentView equipment, int[] inventory, float canvasScale) {
        grade = 0;
        Arrays.fill(vnums, 0);
        Arrays.fill(counts, 0);
        boolean present = PcInventoryState.valid(inventory);
        boolean certificate = false;
        // Records are 10 ints apart starting at index 3, read as window, cell, vnum and count at
        // i..i+3; when PcInventoryState.valid rejects the array the grid stays empty and no
        // certificate is found.
        for (int i = 3; present && i < inventory.length; i += PcInventoryState.ITEM_WORDS) {
            // A record with fields 2 and 11 and a positive vnum takes the grade from its proto's
            // values[0]; it sets certificate even when the proto is missing, leaving grade 0 and
            // every cell locked.
            if (inventory[i] == 2 && inventory[i + 1] == 11 && inventory[i + 2] > 0) {
                PcItemProto.Entry entry = host.proto(inventory[i + 2]);
                if (entry != null) grade = entry.values[0];
                certificate = true;
            }
            // Window 6 records with a cell in 0..15 fill the grid; a later record for the same
            // cell overwrites an earlier one.
            if (inventory[i] == 6 && inventory[i + 1] >= 0 && inventory[i + 1] < 16) {
                vnums[inventory[i + 1]] = inventory[i + 2];
                counts[inventory[i + 1]] = inventory[i + 3];
            }
        }
        // Hiding also collapses the panel and drops the gesture, clearing any drag attachment the
        // host is still showing.
        if (!open || !certificate || equipment == null || !equipment.isShown()
                || equipment.isCostumePage()) {
            if (dragging) host.clearAttachment();
            if (inspecting) host.dismissPreview();
            inspecting = false;
            live = false;
            this.open = false;
            pressed = -1;
            dragging = false;
            hover = -1;
            setVisibility(GONE);
            return;
        }
        live = true;
        scale = canvasScale;
        int[] equipmentAt = new int[2];
        int[] beltAt = new int[2];
        equipment.getLocationOnScreen(equipmentAt);
        getLocationOnScreen(beltAt);
        // Places the panel's right edge at the equipment view's left edge: with scale 2 and the
        // equipment 600 px right of this view, expanded gives 600 − 328 = 272. The upper clamp
        // always uses the expanded width, and Math.max runs last, so 4 wins when the view is too
        // narrow.
        x = Math.max(4f, Math.min(getWidth() - 164f * scale - 4f,
                equipmentAt[0] - beltAt[0] - (this.open ? 164 : 28) * scale));
        // Sits 65 units below the equipment top, clamped so the 139-unit height stays inside the
        // view.
        y = Math.max(4f, Math.min(getHeight() - 139f * scale - 4f,
                equipmentAt[1] - beltAt[1] + 65f * scale));
        bounds.set(x, y, x + (this.open ? 164 : 28) * scale, y + 139f * scale);
        // Same 28×36 unit area that onDraw paints as the button.
        toggle.set(x, y + 12f * scale, x + 28f * scale, y + 48f * scale);
        setVisibility(VISIBLE);
        invalidate();
    }

    /**
     * Converts screen coordinates to view-local ones; while collapsed only the toggle counts as a
     * hit.
     */
    boolean hitScreen(float screenX, float screenY) {
        if (!live || !isShown()) return false;
        int[] at = new int[2];
        getLocationOnScreen(at);
        return (open ? bounds : toggle).contains(screenX - at[0], screenY - at[1]);
    }

    /**
     * Undoes the translate and scale, then subtracts the grid origin (31, 5); with scale 2,
     * contentX 40 and contentY 70 give row 2, column 1, so cell 9. Returns -1 while collapsed or
     * outside the 128×128 grid.
     */
    private int cellAt(float localX, float localY) {
        float contentX = (localX - x) / scale - 31f;
        float contentY = (localY - y) / scale - 5f;
        if (!open || contentX < 0f || contentX >= 128f || contentY < 0f || contentY >= 128f) {
            return -1;
        }
        return (int) (contentY / 32f) * 4 + (int) (contentX / 32f);
    }

    private int rawCell(float screenX, float screenY) {
        int[] at = new int[2];
        getLocationOnScreen(at);
        return cellAt(screenX - at[0], screenY - at[1]);
    }

    /**
     * Called by the host for drags from elsewhere and by onTouchEvent during this panel's own
     * drag, so onDraw can tint the target cell.
     */
    void externalDrag(int vnum, float screenX, float screenY) {
        hover = live ? rawCell(screenX, screenY) : -1;
        hoverVnum = vnum;
        invalidate();
    }

    void clearDrag() {
        hover = -1;
        invalidate();
    }

    /**
     * Returns true for any drop on the panel, so the caller stops handling it, even when the item
     * is rejected. While collapsed, rawCell gives -1 and the drop is consumed without a move.
     */
    boolean dropInventory(int fromCell, int vnum, int count, float screenX, float screenY) {
        if (!hitScreen(screenX, screenY)) return false;
        int to = rawCell(screenX, screenY);
        if (unlocked(to, grade) && potion(host.proto(vnum))) {
            host.move(1, fromCell, 6, to, vnum, count);
        }
        clearDrag();
        return true;
    }

    private void bitmap(Canvas canvas, Bitmap texture, float left, float top,
                        float width, float height) {
        // Skips missing textures, so a failed load or an unknown icon leaves the cell undrawn.
        if (texture == null) return;
        rect.set(left, top, left + width, top + height);
        // Opaque white keeps an earlier translucent colour, such as the hover tint, from fading
        // bitmaps, since paint alpha applies to drawBitmap.
        paint.setColor(Color.WHITE);
        canvas.drawBitmap(texture, null, rect, paint);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!live) return;
        canvas.save();
        // Everything below uses unscaled panel units, the same space cellAt maps touches into.
        canvas.translate(x, y);
        canvas.scale(scale, scale);
        if (open) {
            // Starts at 24 so the background sits beside the 28-unit toggle strip.
            bitmap(canvas, background, 24f, 0f, 140f, 139f);
            for (int i = 0; i < 16; i++) {
                float left = 31f + (i % 4) * 32f;
                float top = 5f + (i / 4) * 32f;
                bitmap(canvas, normal, left, top, 32f, 32f);
                if (vnums[i] > 0) bitmap(canvas, icons.find(vnums[i]), left, top, 32f, 32f);
                // The lock overlay is drawn over the icon, so locked cells still show their
                // contents.
                if (!unlocked(i, grade)) bitmap(canvas, locked, left, top, 32f, 32f);
                if (counts[i] > 1) {
                    paint.setColor(Color.WHITE);
                    PcTextSizes.paint(paint, 11f, android.graphics.Typeface.NORMAL);
                    paint.setTextAlign(Paint.Align.RIGHT);
                    paint.setShadowLayer(1f, 1f, 1f, Color.BLACK);
                    canvas.drawText(Integer.toString(counts[i]), left + 30f, top + 30f, paint);
                    paint.clearShadowLayer();
                }
                if (i == hover) {
                    // Translucent white when the dragged item would be accepted, red otherwise,
                    // using the same test as dropInventory.
                    paint.setColor(unlocked(i, grade) && potion(host.proto(hoverVnum))
                            ? 0x70ffffff : 0x90ff3030);
                    canvas.drawRect(left, top, left + 32f, top + 32f, paint);
                }
            }
        }
        paint.setColor(pressed == -2 ? 0xdd6a5634 : 0xdd30291e);
        rect.set(0f, 12f, 28f, 48f);
        canvas.drawRoundRect(rect, 4f, 4f, paint);
        paint.setColor(0xffcfbf8e);
        Path arrow = new Path();
        // The arrow's tip is at x 19 when expanded and at x 9 when collapsed, so it flips
        // direction with the state.
        arrow.moveTo(open ? 9f : 19f, 23f);
        arrow.lineTo(open ? 19f : 9f, 30f);
        arrow.lineTo(open ? 9f : 19f, 37f);
        arrow.close();
        canvas.drawPath(arrow, paint);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!live) return false;
        int action = event.getActionMasked();
        float localX = event.getX();
        float localY = event.getY();
        if (action == MotionEvent.ACTION_DOWN) {
            // A down outside the active area returns false so it reaches views beneath; otherwise
            // this view owns the whole gesture.
            if (!(open ? bounds : toggle).contains(localX, localY)) return false;
            removeCallbacks(hold);
            inspecting = false;
            pressed = toggle.contains(localX, localY) ? -2 : cellAt(localX, localY);
            downX = localX;
            downY = localY;
            dragging = false;
            dragVnum = pressed >= 0 ? vnums[pressed] : 0;
            dragCount = pressed >= 0 ? counts[pressed] : 0;
            previewX = event.getRawX();
            previewY = event.getRawY();
            // The hold timer is only armed on an occupied cell.
            if (dragVnum > 0) postDelayed(hold, 500L);
            invalidate();
            return true;
        }
        if (action == MotionEvent.ACTION_MOVE && pressed >= 0 && dragVnum > 0) {
            // The slop is 7 unscaled units; once exceeded the gesture stays a drag, cancelling the
            // hold and any preview.
            if (Math.hypot(localX - downX, localY - downY) > 7f * scale) {
                removeCallbacks(hold);
                if (inspecting) host.dismissPreview();
                inspecting = false;
                dragging = true;
            }
            if (dragging) {
                host.attachment(icons.find(dragVnum), dragCount, dragVnum,
                        event.getRawX(), event.getRawY());
                externalDrag(dragVnum, event.getRawX(), event.getRawY());
            }
        }
        if (action == MotionEvent.ACTION_UP) {
            if (pressed == -2 && toggle.contains(localX, localY)) {
                open = !open;
                performClick();
            } else if (pressed >= 0 && dragVnum > 0 && vnums[pressed] == dragVnum
                    && counts[pressed] >= dragCount) {
                if (dragging) {
                    int target = cellAt(localX, localY);
                    // A drop on another unlocked belt cell moves within the belt with no potion
                    // check. A drop outside the panel goes to the host's inventory cell. A drop on
                    // a locked or the same cell does nothing.
                    if (unlocked(target, grade) && target != pressed) {
                        host.move(6, pressed, 6, target, dragVnum, dragCount);
                    } else if (!bounds.contains(localX, localY)) {
                        int slot = host.inventoryCell(event.getRawX(), event.getRawY());
                        if (slot >= 0) host.move(6, pressed, 1, slot, dragVnum, dragCount);
                    }
                } else if (!inspecting && cellAt(localX, localY) == pressed) {
                    host.inspect(pressed, dragVnum, event.getRawX(), event.getRawY());
                    performClick();
                }
            }
        }
        // A second finger also ends the gesture; later MOVE events then see pressed -1 and are
        // ignored.
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL
                || action == MotionEvent.ACTION_POINTER_DOWN) {
            removeCallbacks(hold);
            if (inspecting) host.dismissPreview();
            inspecting = false;
            if (dragging) host.clearAttachment();
            pressed = -1;
            dragging = false;
            hover = -1;
            invalidate();
        }
        return true;
    }

    @Override protected void onDetachedFromWindow() {
        // Stops a pending hold from firing after detach and closes any open preview.
        removeCallbacks(hold);
        if (inspecting) host.dismissPreview();
        super.onDetachedFromWindow();
    }

    @Override public boolean performClick() {
        super.performClick();
        return true;
    }
}
