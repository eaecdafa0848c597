/*
 * Draws and drives a touch overlay of up to twelve bindable slots per page over three pages, plus
 * page, ride, talk, pickup, attack, target and edit controls around an anchor at the lower right
 * of a configured rectangle. Bindings and per-page geometry live in a MobileQuickbarLayout saved
 * per profile in shared preferences. setProfile loads it, setState reconciles item slots with
 * inventory snapshots, and binds, swaps and drops save it. resolve turns layout and rectangle into
 * the xs, ys and sizes arrays that drawing and hit tests read, so it must rerun after any geometry
 * or page change.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.SystemClock;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Arrays;
import java.util.function.BiPredicate;
import java.util.function.IntFunction;

final class MobileQuickbarView extends View {
    /**
     * Callbacks for every action the view triggers. canBindItem is also consulted while
     * reconciling, binding and resolving item slots, so a slot whose item it rejects is cleared or
     * drawn as unbound.
     */
    interface Listener {
        void skill(int id);
        void item(int kind, int id);
        boolean canBindItem(int vnum);
        void emotion(int id);
        void talk(boolean pressed);
        void ride();
        void fishing();
        void pickup();
        void unsupported();
    }
    /**
     * Control indices after the twelve slots 0 to 11. They index xs, ys, sizes and the layout's
     * per-page size and position arrays, so PENCIL + 1 must equal those arrays' length of 19.
     */
    private static final int RIDE = 13, TALK = 14, PAGE = 12, PICKUP = 15, ATTACK = 16, TARGET = 17, PENCIL = 18;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final PcUiAnimationTicker uiAnimation = new PcUiAnimationTicker(this);
    private final Listener listener;
    private final SharedPreferences layouts, legacy;
    private final PcItemIcons icons;
    private final PcSkillSlotEffect skillEffect;
    private final RectF iconRect = new RectF();
    private final Path clip = new Path();
    private final MobileActionGlyphs actionGlyphs = new MobileActionGlyphs();
    private final MobilePressGlow pressGlow = new MobilePressGlow();
    private GeometryListener geometryListener;
    private PcPlayerSkills skills;
    private IntFunction<Bitmap> emotionIcons;
    /**
     * Rejects every point by default, so a dragged slot released outside any slot is never cleared
     * until setEmptyWorldDrop supplies a test.
     */
    private BiPredicate<Float, Float> emptyWorld = (x, y) -> false;
    /**
     * Centre and diameter for each control index in view coordinates, rebuilt by resolve and read
     * by drawing and hit tests.
     */
    private final float[] xs = new float[19], ys = new float[19], sizes = new float[19];
    private float left, top, width = 1f, height = 1f, scale = 1f, downX, downY, offsetX, offsetY;
    private boolean editing, moved, imported, fishingAvailable, pencilHeld, pickupInside;
    private boolean layoutReady, inventoryBusy, talkVisible, talkEnabled, talkSending;
    private int[] inventory;
    private long[] itemReferences;
    private int visualSkillsHash, visualBlessingHash; private boolean visualInitialized;
    private int rideState;
    /**
     * pointer is the tracked touch id and pressed is the control under the first touch. dragSource
     * is the slot being dragged after a long press and dropTarget is the highlighted slot. oldPage
     * is the page fading out during a page change. For each of these, -1 means none.
     */
    private int selected = -1, page, oldPage = -1, pointer = -1, pressed = -1, dragSource = -1, dropTarget = -1;
    private long transitionStart, lastRideClick;
    private String talkLabel = "", editBackup, profile = "";
    private final PcVoiceHudControls.Hold talkHold = new PcVoiceHudControls.Hold();
    private MobileQuickbarLayout layout = new MobileQuickbarLayout();
    /**
     * Repeats pickup every 250 ms while the pickup press is still held on the pickup control. Each
     * run rechecks editing, visibility and finger position, so the repeat stops by itself once any
     * of them fails.
     */
    private final Runnable repeatPickup = new Runnable() {
        public void run() {
            if (!editing && pointer >= 0 && pressed == PICKUP && isShown() && at(touchX, touchY) == PICKUP) {
                listener.pickup(); postDelayed(this, 250);
            }
        }
    };
    /**
     * In edit mode a long press on the pencil arms it for dragging. Otherwise a long press on a
     * bound slot of the current page starts a drag, with the slot as both source and first drop
     * target.
     */
    private final Runnable longPress = () -> {
        if (editing && pointer >= 0 && pressed == PENCIL && !moved) {
            pencilHeld = true; selected = PENCIL; performHapticFeedback(HapticFeedbackConstants.LONG_PRESS); invalidate();
        } else if (!editing && pointer >= 0 && pressed >= 0 && pressed < 12 && slotType(pressed) != 0) {
            dragSource = pressed; dropTarget = pressed; performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            invalidate();
        }
    };
    private float touchX, touchY;
    MobileQuickbarView(Context context, Typeface typeface, Listener listener) {
        super(context);
        PcTextSizes.trackDrawing(this);
        this.listener = listener; icons = new PcItemIcons(context.getAssets());
        skillEffect = new PcSkillSlotEffect(context.getAssets());
        paint.setTypeface(typeface);
        layouts = context.getSharedPreferences("mobile_quickbar_v2", Context.MODE_PRIVATE);
        legacy = context.getSharedPreferences("mobile_quickbar_v1", Context.MODE_PRIVATE);
        for (int i = 0; i < tools.length; i++) tools[i] = new RectF();
        // The view starts hidden and stays gone until a caller makes it visible.
        setVisibility(GONE); setContentDescription("Mobile controls / Edit layout");
    }
    @Override public void onWindowFocusChanged(boolean hasWindowFocus) {
        super.onWindowFocusChanged(hasWindowFocus);
        if (hasWindowFocus) invalidate(); else uiAnimation.cancel();
    }
    void setEmptyWorldDrop(BiPredicate<Float, Float> action) { emptyWorld = action; }
    /**
     * Any gesture in progress is dropped, because item slot resolution and item binding both
     * refuse to work while the inventory is busy.
     */
    void setInventoryBusy(boolean busy) { inventoryBusy = busy; cancelGesture(); }
    /**
     * True when the frame is valid and either no reference table exists or the table's first
     * element differs from the frame's first element, meaning the references describe another
     * snapshot.
     */
    boolean needsItemReferences(int[] frame) {
        return PcInventoryState.valid(frame) && (itemReferences == null || itemReferences.length == 0 || itemReferences[0] != frame[0]);
    }
    void setItemReferences(long[] references) { itemReferences = references; }
    /**
     * Calling resolve here reports the current attack and target geometry to the new listener at
     * once.
     */
    void setGeometryListener(GeometryListener listener) { geometryListener = listener; resolve(); }
    void setSkills(PcPlayerSkills value) { skills = value; invalidate(); }
    void setEmotionIcons(IntFunction<Bitmap> value) { emotionIcons = value; invalidate(); }
    boolean isEditing() { return editing; }
    void setFishingAvailable(boolean available) {
        if (fishingAvailable != available) { fishingAvailable = available; invalidate(); }
    }
    void setRideState(int state) {
        if (rideState != state) { rideState = state; invalidate(); }
    }
    void setPushToTalk(boolean visible, boolean enabled, boolean sending, String label) {
        // A held talk is released before the early return, so hiding or disabling talk always
        // sends talk(false) if talk was held.
        if (!visible || !enabled) releaseTalk();
        if (talkVisible == visible && talkEnabled == enabled && talkSending == sending && talkLabel.equals(label)) return;
        talkVisible = visible; talkEnabled = enabled; talkSending = sending; talkLabel = label; invalidate();
    }
    void releaseTalk() {
        if (talkHold.held()) listener.talk(false);
        talkHold.reset(); invalidate();
    }
    /**
     * Switching profile discards any gesture, talk hold and unsaved edit, returns to page 0 and
     * loads that profile's saved layout. A fresh layout is used when nothing is stored or the
     * value is empty. An empty profile leaves layoutReady false, which blocks binding and editing.
     */
    void setProfile(String value) {
        if (profile.equals(value)) return;
        cancelGesture(); releaseTalk(); editing = false; editBackup = null; profile = value; page = 0; oldPage = -1; selected = -1;
        MobileQuickbarLayout saved = value.isEmpty() ? null : MobileQuickbarLayout.decode(layouts.getString(value, null));
        layout = saved == null ? new MobileQuickbarLayout() : saved;
        layoutReady = !value.isEmpty();
        imported = saved != null;
        // Older versions stored the layout as 64 comma-separated integers.
        String oldValues = value.isEmpty() ? null : legacy.getString(value, null);
        // The legacy string is used only when no current layout exists and it splits into exactly
        // 64 integers. Any unparsable part abandons the import before importLegacy runs, so the
        // fresh layout stays.
        if (saved == null && oldValues != null) {
            String[] parts = oldValues.split(",", -1);
            if (parts.length == 64) try {
                int[] oldSlots = new int[64];
                for (int i = 0; i < oldSlots.length; i++) oldSlots[i] = Integer.parseInt(parts[i]);
                layout.importLegacy(oldSlots);
                imported = true; saveLayout();
            } catch (NumberFormatException ignored) {}
        }
        resolve(); invalidate();
    }
    private void saveLayout() {
        // Nothing is written while editing; an edit is persisted only when finishEdit accepts it.
        // Setting imported also stops setState from importing legacy slots over a layout that has
        // now been saved.
        if (profile.isEmpty() || editing) return;
        imported = true;
        layouts.edit().putString(profile, layout.encode()).apply();
    }
    void setState(int[] state, int[] nextInventory) {
        // A redraw is requested only if the inventory array reference, the hash of the skill state
        // or the blessing revision changed since the last call. The inventory is compared by
        // identity, so a reused array with new contents does not count as a change.
        int skillsHash = skills == null ? 0 : Arrays.hashCode(skills.state);
        int blessingHash = PcBlessingCooldowns.visualRevision();
        boolean changed = !visualInitialized || inventory != nextInventory
                || visualSkillsHash != skillsHash || visualBlessingHash != blessingHash;
        visualInitialized = true; visualSkillsHash = skillsHash; visualBlessingHash = blessingHash;
        inventory = nextInventory;
        // The state array can carry old slots. When state[12] is nonzero, the 64 ints from index
        // 13 are imported, which needs at least 77 ints. This happens only while nothing has yet
        // been imported or saved for the profile.
        if (layoutReady && !imported && !editing && state != null && state.length >= 77 && state[12] != 0) {
            int[] old = new int[64];
            System.arraycopy(state, 13, old, 0, old.length); layout.importLegacy(old); saveLayout(); changed = true;
        }
        // Item slots are reconciled only when the reference table belongs to the same snapshot as
        // the inventory, shown by matching first elements. Afterwards every item slot whose vnum
        // the listener now refuses is cleared with bind(i, 0, 0).
        if (!inventoryBusy && PcInventoryState.valid(nextInventory) && itemReferences != null
                && itemReferences.length > 0 && itemReferences[0] == nextInventory[0]) {
            boolean reconciled = layout.reconcileItems(itemReferences);
            for (int i = 0; i < layout.types.length; i++) {
                if (layout.types[i] == 1 && layout.itemVnums[i] > 0
                        && !listener.canBindItem(layout.itemVnums[i])) {
                    reconciled |= layout.bind(i, 0, 0);
                }
            }
            if (reconciled) {
                changed = true;
                saveLayout();
            }
        }
        if (changed) invalidate();
    }
    /**
     * Binds a skill as type 2 at a global slot index. It fails without saving when no profile is
     * loaded, skills are unknown or unusable, or the layout rejects the bind.
     */
    boolean bindSkill(int id, int index) {
        if (!layoutReady || skills == null || !skills.usable(id) || !layout.bind(index, 2, id)) return false;
        saveLayout(); invalidate(); return true;
    }
    /**
     * Names the profile and page a drop would land on, for example "main:1" for the second page.
     * Returns null when drops cannot be accepted.
     */
    String dropContext() {
        return (layoutReady && !editing && getVisibility() == VISIBLE && !profile.isEmpty())
                ? profile + ":" + page : null;
    }
    boolean bindEmotion(int id, int index) {
        if (!layoutReady || editing || !PcEmotionShortcut.valid(id) || emotionIcons == null
                || emotionIcons.apply(id) == null || !layout.bind(index, 3, id)) return false;
        saveLayout(); invalidate(); return true;
    }
    /**
     * After index 0, reference entries come in groups of three. The first value of a group is
     * matched against vnum, and the second is what canBindItem judges. Only the first matching
     * group counts, and no match fails the bind.
     */
    boolean bindItem(int vnum, int index) {
        if (!layoutReady || inventoryBusy || !PcInventoryState.valid(inventory) || itemReferences == null
                || itemReferences.length == 0 || itemReferences[0] != inventory[0]) return false;
        boolean bindable = false;
        for (int i = 1; i + 2 < itemReferences.length; i += 3) {
            if (itemReferences[i] == vnum) {
                bindable = listener.canBindItem((int)itemReferences[i + 1]);
                break;
            }
        }
        if (!bindable || !layout.bindItem(index, vnum, itemReferences)) return false;
        saveLayout(); invalidate(); return true;
    }
    /**
     * Converts screen coordinates to view coordinates before hit testing and returns an index
     * across all pages. For example, slot 3 on the second page (page 1) gives 15. Returns -1 when
     * the view is hidden or the point is not on a slot.
     */
    int dropSlot(float x, float y) {
        int[] location = new int[2];
        getLocationOnScreen(location);
        int slot = slotAt(x - location[0], y - location[1]);
        return getVisibility() == VISIBLE && slot >= 0 ? page * 12 + slot : -1;
    }
    void hoverSkill(float x, float y) {
        // dropTarget holds only the slot within the page, matching the indices drawSlot receives.
        int slot = dropSlot(x, y); dropTarget = slot < 0 ? -1 : slot % 12; invalidate();
    }
    void clearDrop() { dropTarget = -1; invalidate(); }
    void configure(int x, int y, int w, int h, float uiScale) {
        // Width and height are kept at least 1 because the toolbar scale and layout moves divide
        // by them.
        cancelGesture(); releaseTalk(); left = x; top = y; width = Math.max(1, w);
        height = Math.max(1, h); scale = uiScale; resolve(); invalidate();
    }
    private void resolve() { resolve(true); }
    /**
     * reportGeometry is false only while onDraw temporarily computes the previous page's
     * positions, so the listener never sees that transient geometry.
     */
    private void resolve(boolean reportGeometry) {
        // Default positions hang off an anchor 70 units in from the bottom right corner, times
        // scale. Slots 0 to 7 sit on two arcs at 110, 133, 156 and 179 degrees. At scale 1, slot 0
        // lands at radius 141, about 48 left of and 133 above the anchor.
        float centerX = left + width - 70f * scale, centerY = top + height - 70f * scale;
        for (int i = 0; i < 12; i++) {
            double angle = Math.toRadians(110 + (i % 4) * 23);
            float radius = (i < 4 ? 141 : i < 8 ? 92 : 196) * scale;
            xs[i] = centerX + (float)Math.cos(angle) * radius;
            ys[i] = centerY - (float)Math.sin(angle) * radius;
            sizes[i] = (i < 4 ? 50 : i < 8 ? 38 : 46) * scale;
            // Slots 8 to 11 ignore the arc and stack in a column 218 units left of the anchor, 56
            // units apart, starting 35 above it.
            if (i >= 8) { xs[i] = centerX - 218f * scale; ys[i] = centerY - ((i - 8) * 56 + 35) * scale; }
        }
        xs[PAGE] = centerX; ys[PAGE] = centerY - 141f * scale; sizes[PAGE] = 35f * scale;
        // Ride, talk and pickup sit in a row 28 units above the top of slot 0, with 52-unit
        // spacing. Talk shares slot 0's x.
        float utilityY = ys[0] - sizes[0] * 0.5f - 28f * scale;
        for (int i = RIDE; i <= PICKUP; i++) {
            xs[i] = xs[0] + (i - TALK) * 52 * scale; ys[i] = utilityY; sizes[i] = 44f * scale;
        }
        xs[ATTACK] = centerX; ys[ATTACK] = centerY; sizes[ATTACK] = 120f * scale;
        xs[TARGET] = centerX + 29f * scale; ys[TARGET] = centerY - 100f * scale; sizes[TARGET] = 50f * scale;
        xs[PENCIL] = left + width - 27f * scale; ys[PENCIL] = utilityY - 52f * scale; sizes[PENCIL] = 34f * scale;
        // Each default size is multiplied by the layout's per-page factor. Where the stored x is
        // not NaN, the stored fractions of the rectangle replace the position. Every control is
        // then clamped so its circle plus a 3-unit margin stays inside the rectangle.
        for (int i = 0; i < sizes.length; i++) {
            sizes[i] *= layout.size[page][i];
            if (!Float.isNaN(layout.x[page][i])) {
                xs[i] = left + layout.x[page][i] * width; ys[i] = top + layout.y[page][i] * height;
            }
            float margin = sizes[i] * 0.5f + scale * 3f;
            xs[i] = clamp(xs[i], left + margin, left + width - margin);
            ys[i] = clamp(ys[i], top + margin, top + height - margin);
        }
        // The editor toolbar keeps a 380 by 132 design size, shrunk by the smallest of scale,
        // width/400 and height/220. For example, a 300 by 440 rectangle at scale 1 gives 0.75.
        float edit = Math.min(scale, Math.min(width / 400f, height / 220f));
        float startX = left + width * 0.5f - 190f * edit, startY = top + 12f * edit;
        toolbar.set(startX, startY, startX + 380f * edit, startY + 132f * edit);
        // The first row holds four narrow buttons, tools 0 to 3, and the second row four wide
        // ones, tools 4 to 7. These match the labels in drawEditor and the handlers in tool.
        for (int i = 0; i < 4; i++) {
            float tx = startX + (i == 0 ? 8 : i == 1 ? 144 : i == 2 ? 198 : 334) * edit;
            tools[i].set(tx, startY + 31f * edit, tx + 38f * edit, startY + 69f * edit);
        }
        for (int i = 4; i < 8; i++) {
            tools[i].set(startX + (8 + (i - 4) * 94) * edit, startY + 83f * edit,
                    startX + (96 + (i - 4) * 94) * edit, startY + 121f * edit);
        }
        if (reportGeometry && geometryListener != null)
            geometryListener.changed(xs[ATTACK], ys[ATTACK], sizes[ATTACK],
                    xs[TARGET], ys[TARGET], sizes[TARGET], editing);
    }
    /**
     * When the range is inverted, as for a control wider than the rectangle, the midpoint is used
     * instead of either bound.
     */
    private static float clamp(float value, float minimum, float maximum) {
        return maximum < minimum ? (minimum + maximum) * 0.5f : Math.max(minimum, Math.min(maximum, value));
    }
    /**
     * Leftmost edge among the current page's slots; positive infinity when the page has none.
     */
    float skillLeftX() {
        float result = Float.POSITIVE_INFINITY;
        for (int i = 0; i < layout.counts[page]; i++) result = Math.min(result, xs[i] - sizes[i] * 0.5f);
        return result;
    }
    /**
     * Slots show only below the page count. Attack and target show only while editing. Ride shows
     * while editing, while rideState is nonzero or while fishing is available. Talk shows while
     * editing or visible. Page, pickup and pencil always show.
     */
    private boolean shown(int index) {
        if (index < 12) return index < layout.counts[page];
        if (index == ATTACK || index == TARGET) return editing;
        if (index == RIDE) return editing || rideState != 0 || fishingAvailable;
        return index != TALK || editing || talkVisible;
    }
    private boolean circle(int index, float x, float y) { return Math.hypot(x - xs[index], y - ys[index]) <= sizes[index] * 0.5f; }
    private int slotAt(float x, float y) {
        for (int i = 0; i < layout.counts[page]; i++) if (circle(i, x, y)) return i;
        return -1;
    }
    /**
     * An exact hit scans from the highest index down, so later-drawn controls win overlaps. With
     * no exact hit, the closest visible centre within 22 dp wins. That distance is measured from
     * the centre, not the edge.
     */
    private int at(float x, float y) {
        for (int i = PENCIL; i >= 0; i--) if (shown(i) && circle(i, x, y)) return i;
        int best = -1; double distance = 22f * getResources().getDisplayMetrics().density;
        for (int i = 0; i < xs.length; i++) if (shown(i)) {
            double measured = Math.hypot(x - xs[i], y - ys[i]);
            if (measured < distance) { distance = measured; best = i; }
        }
        return best;
    }
    boolean hit(float x, float y) { return getVisibility() == VISIBLE && (editing || at(x, y) >= 0); }
    /**
     * Type and value arrays span all three pages at twelve entries each, so the page offset turns
     * a visible slot into a global index. With no profile loaded, every slot reads as type 0.
     */
    private int slotType(int i) { return layoutReady ? layout.types[page * 12 + i] : 0; }
    private int position(int i) { return layout.values[page * 12 + i]; }
    // Inventory entries start at index 3, ten ints each; returns the entry offset of the bound item.
    private int itemOffset(int slot) {
        // Only a type 1 slot whose stored item still matches the current reference snapshot and is
        // bindable can resolve. The matching entry must be flagged 1, and its second int must
        // equal the slot's stored value.
        if (inventoryBusy || slotType(slot) != 1
                || inventory == null || inventory.length < 3 || itemReferences == null || itemReferences.length == 0
                || itemReferences[0] != inventory[0]
                || !layout.matchesItem(page * 12 + slot, itemReferences)
                || !listener.canBindItem(layout.itemVnums[page * 12 + slot])) return -1;
        // inventory[2] is the entry count. The bound check stops before reading past a truncated
        // array; for example, entry 5 starts at 53 and needs at least 57 ints.
        for (int i = 0; i < inventory[2]; i++) {
            int offset = 3 + i * PcInventoryState.ITEM_WORDS;
            if (offset + 3 >= inventory.length) return -1;
            if (inventory[offset] == 1 && inventory[offset + 1] == position(slot))
                return offset;
        }
        return -1;
    }
    private void plate(Canvas canvas, float x, float y, float size) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(0x9927221C); canvas.drawCircle(x, y, size * 0.5f, paint);
        paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(1.5f * scale); paint.setColor(0xFFBDAA80);
        canvas.drawCircle(x, y, size * 0.5f, paint); paint.setStyle(Paint.Style.FILL);
    }
    /**
     * Text is centred on x and y, and shrinks in proportion if wider than limit. A 60-pixel label
     * with a 40-pixel limit is drawn at two thirds size.
     */
    private void text(Canvas canvas, String value, float x, float y, float pixels, float limit, int color) {
        paint.setStyle(Paint.Style.FILL); paint.setColor(color); PcTextSizes.paint(paint, pixels / scale, Typeface.NORMAL, scale);
        float fitted = paint.getTextSize(); paint.setTextAlign(Paint.Align.CENTER);
        float measured = paint.measureText(value); if (measured > limit) paint.setTextSize(fitted * limit / measured);
        canvas.drawText(value, x, y - (paint.ascent() + paint.descent()) * 0.5f, paint);
    }
    private void drawSlot(Canvas canvas, int slot, float x, float y) {
        // Layers are drawn in order: plate, drop highlight, icon clipped to the circle or a
        // fallback label, item stack count, blessing cooldown, then skill effect and cooldown
        // seconds.
        float size = sizes[slot]; plate(canvas, x, y, size); int offset = itemOffset(slot);
        if (slot == dropTarget) { paint.setColor(0x8877CC55); canvas.drawCircle(x, y, size * 0.5f, paint); }
        Bitmap icon = offset >= 0 ? icons.find(inventory[offset + 2])
                : slotType(slot) == 2 && skills != null ? skills.icon(position(slot))
                : slotType(slot) == 3 && emotionIcons != null ? emotionIcons.apply(position(slot)) : null;
        if (icon != null) {
            // Skill and emotion icons are drawn 20 percent larger than the plate interior, and the
            // circular clip trims their corners.
            float emphasis = slotType(slot) == 2 || slotType(slot) == 3 ? 1.20f : 1f, fit = (size - 7 * scale) * emphasis / Math.max(icon.getWidth(), icon.getHeight());
            float iconWidth = icon.getWidth() * fit, iconHeight = icon.getHeight() * fit;
            iconRect.set(x - iconWidth * 0.5f, y - iconHeight * 0.5f, x + iconWidth * 0.5f, y + iconHeight * 0.5f);
            paint.setColor(0xCFFFFFFF);
            canvas.save(); clip.reset(); clip.addCircle(x, y, size * 0.5f - scale, Path.Direction.CW);
            canvas.clipPath(clip);
            canvas.drawBitmap(icon, null, iconRect, paint); canvas.restore();
            if (offset >= 0 && inventory[offset + 3] > 1)
                text(canvas, Integer.toString(inventory[offset + 3]), x, y + size * 0.5f - 7 * scale, 10 * scale, size, Color.WHITE);
        } else {
            // Without an icon, a skill slot shows "B" and its value; any other slot shows its
            // one-based number.
            text(canvas, slotType(slot) == 2 ? "B" + position(slot) : Integer.toString(slot + 1),
                    x, y, 11 * scale, size, 0xFFBAAB8D);
        }
        if (offset >= 0) {
            PcBlessingCooldowns.draw(canvas, paint, inventory[offset + 2], x - size * 0.5f, y - size * 0.5f, size, true, scale);
            // Cooldowns schedule their own redraws, every 250 ms for blessings and 100 ms for
            // skills, so the countdown keeps updating without other invalidation.
            if (PcBlessingCooldowns.remaining(inventory[offset + 2]) > 0) postInvalidateDelayed(250);
        }
        if (slotType(slot) == 2 && skills != null) {
            float inset = size * 0.5f - 2f * scale;
            iconRect.set(x - inset, y - inset, x + inset, y + inset);
            if (skillEffect.draw(canvas, skills, position(slot), iconRect, true)) uiAnimation.request();
            int remaining = skills.remaining(position(slot));
            if (remaining > 0) {
                // Remaining milliseconds are rounded up to whole seconds, so 1500 shows 2 and 1
                // shows 1.
                text(canvas, Integer.toString((remaining + 999) / 1000), x, y, 12 * scale, size, 0xFFFFDF80);
                postInvalidateDelayed(100L);
            }
        }
    }
    @Override protected void onDraw(Canvas canvas) {
        if (editing) { paint.setColor(0x33000000); canvas.drawRect(left, top, left + width, top + height, paint); }
        // A page change cross-fades over 240 ms. The previous page fades out while sliding 36
        // units left, and the current page fades in from 36 units right. page is set to the old
        // page only to compute and draw its slots, then restored before anything else reads it.
        float transition = Math.min(1f, (SystemClock.uptimeMillis() - transitionStart) / 240f);
        if (oldPage >= 0 && transition < 1f) {
            int activePage = page; page = oldPage; resolve(false);
            canvas.saveLayerAlpha(left, top, left + width, top + height, (int)((1f - transition) * 255f));
            canvas.translate(-36f * scale * transition, 0f);
            for (int i = 0; i < layout.counts[page]; i++) drawSlot(canvas, i, xs[i], ys[i]);
            canvas.restore();
            page = activePage; resolve(false);
            canvas.saveLayerAlpha(left, top, left + width, top + height, (int)(transition * 255f));
            canvas.translate(36f * scale * (1f - transition), 0f);
        } else oldPage = -1;
        for (int i = 0; i < layout.counts[page]; i++) drawSlot(canvas, i, xs[i], ys[i]);
        // The second layer is open only while the transition runs. Each frame requests the next
        // until the transition ends and oldPage is reset.
        if (oldPage >= 0) { canvas.restore(); postInvalidateOnAnimation(); }
        for (int i = PAGE; i <= PENCIL; i++) if (shown(i)) {
            float x = xs[i], y = ys[i], size = sizes[i]; plate(canvas, x, y, size);
            if (i == PAGE) { text(canvas, (page + 1) + "/3 \u21bb", x, y, 12 * scale, size - 4 * scale, 0xFFF0DAB0); }
            else if (i == RIDE) {
                // While fishing is available outside edit mode and skills supplies an icon, the
                // ride control shows that icon instead of the ride glyph.
                Bitmap fishing = fishingAvailable && !editing && skills != null ? skills.icon(123, 0) : null;
                if (fishing != null) {
                    paint.setColor(0xFFFFFFFF);
                    float target = size * 0.57f;
                    canvas.save();
                    clip.reset();
                    clip.addCircle(x, y, size * 0.5f - scale, Path.Direction.CW);
                    canvas.clipPath(clip);
                    iconRect.set(x - target, y - target, x + target, y + target);
                    canvas.drawBitmap(fishing, null, iconRect, paint);
                    canvas.restore();
                } else {
                    actionGlyphs.draw(canvas, MobileActionGlyphs.RIDE, x, y, size,
                            0xFFC8B38B, rideState == 2);
                }
            }
            else if (i == TALK) {
                if (talkHold.held() && talkSending) {
                    paint.setColor(0x885E9441); canvas.drawCircle(x, y, size * 0.5f - 1f, paint);
                }
                actionGlyphs.draw(canvas, MobileActionGlyphs.TALK, x, y, size,
                        editing || talkEnabled ? 0xFFC8B38B : 0xFF887E6B, false);
            }
            else if (i == PICKUP) actionGlyphs.draw(canvas, MobileActionGlyphs.PICKUP, x, y, size, 0xFFC8B38B, false);
            else if (i == PENCIL) {
                // Pencil glyph drawn in a 34-unit box.
                canvas.save(); canvas.translate(x, y); canvas.scale(size / 34f, size / 34f);
                paint.setColor(0xFFF0DAB0); paint.setStrokeWidth(4f); canvas.drawLine(-7, 7, 6, -6, paint);
                paint.setStrokeWidth(1f); canvas.drawLine(-9, 10, -7, 5, paint); canvas.drawLine(-9, 10, -4, 8, paint);
                canvas.restore();
            }
            else text(canvas, i == ATTACK ? "\u2694" : "\u2295", x, y, size * 0.55f, size * 0.8f, 0xFFF0DAB0);
        }
        if (editing) {
            if (selected >= 0) {
                paint.setColor(0xFF80E0FF); paint.setStyle(Paint.Style.STROKE); paint.setStrokeWidth(3f * scale);
                canvas.drawCircle(xs[selected], ys[selected], sizes[selected] * 0.5f + 3f * scale, paint);
                paint.setStyle(Paint.Style.FILL);
            }
            drawEditor(canvas);
        }
        // A dragged slot follows the finger and is drawn on top of everything else.
        if (dragSource >= 0) drawSlot(canvas, dragSource, touchX, touchY);
        // The glow marks the talk control while talk is held. Otherwise it marks the pressed
        // control while the finger is still over it and no drag is running. It keeps requesting
        // frames while shown.
        int focusedSlot = talkHold.held() ? TALK
                : pointer >= 0 && pressed >= 0 && dragSource < 0
                        && at(touchX, touchY) == pressed ? pressed : -1;
        if (focusedSlot >= 0 && shown(focusedSlot)) {
            pressGlow.draw(canvas, xs[focusedSlot], ys[focusedSlot], sizes[focusedSlot] * 0.5f,
                    scale);
            postInvalidateOnAnimation();
        }
    }
    private final RectF[] tools = new RectF[8];
    private final RectF toolbar = new RectF();
    /**
     * Toolbar scale is recovered from the toolbar's width, so it always matches the tool
     * rectangles set by resolve.
     */
    private void drawEditor(Canvas canvas) {
        float edit = toolbar.width() / 380f;
        paint.setColor(0xEE211F1A); canvas.drawRoundRect(toolbar, 8 * edit, 8 * edit, paint);
        text(canvas, MobileControlsText.get(0) + "  " + (page + 1) + "/3", toolbar.centerX(), toolbar.top + 16 * edit,
                14 * edit, 360 * edit, 0xFFF0DAB0);
        String[] labels = {"\u2212", "+", "\u2212", "+", MobileControlsText.get(3),
                MobileControlsText.get(4), MobileControlsText.get(5),
                MobileControlsText.get(6)};
        for (int i = 0; i < tools.length; i++) {
            paint.setColor(i == 7 ? 0xFF4B6948 : 0xFF493337); canvas.drawRoundRect(tools[i], 4 * edit, 4 * edit, paint);
            text(canvas, labels[i], tools[i].centerX(), tools[i].centerY(), (i < 4 ? 24 : 12) * edit,
                    tools[i].width() - 4 * edit, 0xFFF4E8D0);
        }
        text(canvas, MobileControlsText.get(1) + " " + layout.counts[page], toolbar.left + 95 * edit, toolbar.top + 50 * edit,
                12 * edit, 94 * edit, Color.WHITE);
        text(canvas, selected < 0 ? MobileControlsText.get(2)
                : Math.round(layout.size[page][selected] * 100) + "%",
                toolbar.left + 285 * edit, toolbar.top + 50 * edit, 12 * edit, 92 * edit, Color.WHITE);
        text(canvas, MobileControlsText.get(7), toolbar.centerX(),
                toolbar.bottom + 18 * edit, 12 * edit, Math.min(width - 20 * edit, 520 * edit), 0xFFFFE4A5);
    }
    /**
     * The encoded layout is kept so cancelling can restore it. Edits change the live layout
     * immediately, but saveLayout writes nothing until the edit is accepted.
     */
    private void beginEdit() {
        if (!layoutReady) return;
        cancelGesture();
        releaseTalk();
        editBackup = layout.encode();
        editing = true; oldPage = -1; selected = -1; resolve(); invalidate();
    }
    /**
     * If the backup fails to decode on cancel, the edited layout stays in memory but is not saved.
     */
    private void finishEdit(boolean accept) {
        cancelGesture(); if (!accept) {
            MobileQuickbarLayout restored = MobileQuickbarLayout.decode(editBackup);
            if (restored != null) layout = restored;
        }
        editing = false; editBackup = null; selected = -1; if (accept) saveLayout(); resolve(); invalidate();
    }
    /**
     * Tool 0 removes the selected slot, or the last one when none is selected, and clears the
     * selection. 1 adds a slot, 2 and 3 change the selected control's size by 0.1, and 4 clears
     * the selected slot's binding. 5 resets the page's geometry, 6 cancels the edit and 7 accepts
     * it.
     */
    private void tool(int index) {
        if (index == 0) layout.remove(page, selected >= 0 && selected < layout.counts[page] ? selected : layout.counts[page] - 1);
        if (index == 0) selected = -1; if (index == 1) layout.add(page);
        if (index == 2 || index == 3) if (selected >= 0) layout.resize(page, selected, layout.size[page][selected] + (index == 2 ? -.1f : .1f));
        if (index == 4 && selected >= 0 && selected < 12)
            layout.bind(page * 12 + selected, 0, 0);
        if (index == 5) layout.resetGeometry(page);
        // Cancel and accept resolve inside finishEdit; the other tools resolve here so positions
        // reflect the change.
        if (index == 6) finishEdit(false); else if (index == 7) finishEdit(true); else { resolve(); invalidate(); }
    }
    /**
     * Pages cycle 0, 1, 2, 0. In edit mode the cross-fade is skipped by leaving oldPage at -1.
     */
    private void nextPage() { oldPage = editing ? -1 : page; page = (page + 1) % 3; transitionStart = SystemClock.uptimeMillis(); selected = -1; resolve(); invalidate(); }
    private void activate(int index) {
        // Edit mode starts from a posted task, after the current touch has finished, and only if
        // the view is still shown then.
        if (index == PENCIL) post(() -> { if (isShown()) beginEdit(); });
        else if (index == PAGE) nextPage();
        else if (index == PICKUP) listener.pickup();
        else if (index == RIDE) {
            // Presses within 500 ms of the last accepted one are ignored. The same control calls
            // fishing instead of ride while fishing is available.
            long now = SystemClock.uptimeMillis();
            if (now - lastRideClick < 500L) return;
            lastRideClick = now;
            if (fishingAvailable) listener.fishing(); else listener.ride();
        } else if (index >= 0 && index < layout.counts[page]) {
            // An item slot fires only when its item resolves to a current inventory entry, passing
            // that entry's second and third ints. Any other nonzero slot without a handler,
            // including an item slot that does not resolve, reports unsupported.
            int offset = itemOffset(index);
            if (offset >= 0) listener.item(inventory[offset + 1], inventory[offset + 2]);
            else if (slotType(index) == 2) listener.skill(position(index));
            else if (slotType(index) == 3) listener.emotion(position(index));
            else if (slotType(index) != 0) listener.unsupported();
        }
    }
    /**
     * Clears every per-gesture field and pending callback but leaves a talk hold alone. Callers
     * that also need talk released call releaseTalk.
     */
    private void cancelGesture() {
        removeCallbacks(longPress); removeCallbacks(repeatPickup); pickupInside = false;
        dropTarget = -1; dragSource = -1; pressed = -1; pointer = -1; pencilHeld = false;
        moved = false; invalidate();
    }
    void releasePresses() {
        releaseTalk(); cancelGesture();
    }
    @Override public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_CANCEL) { releaseTalk(); cancelGesture(); return true; }
        // Once talkHold owns a pointer, every event goes to it. Moves report whether that pointer
        // is inside a visible talk circle, ups pass the lifted pointer id, and a lost pointer
        // resets the hold. talk is reported only when the held state actually flips.
        if (talkHold.owns()) {
            boolean wasHeld = talkHold.held();
            int index = event.findPointerIndex(talkHold.pointer());
            if (index < 0) talkHold.reset();
            else if (action == MotionEvent.ACTION_MOVE)
                talkHold.move(talkVisible && circle(TALK, event.getX(index), event.getY(index)));
            else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP)
                talkHold.up(event.getPointerId(event.getActionIndex()));
            if (wasHeld != talkHold.held()) listener.talk(talkHold.held());
            invalidate(); return true;
        }
        if (action == MotionEvent.ACTION_DOWN) {
            downX = event.getX(); downY = event.getY(); touchX = downX; touchY = downY; moved = false;
            // In edit mode toolbar buttons are checked before controls and act at once on touch
            // down.
            if (editing) for (int i = 0; i < tools.length; i++) if (tools[i].contains(downX, downY)) { cancelGesture(); tool(i); return true; }
            // A touch on no control is consumed only in edit mode, so otherwise it is left to
            // other handlers.
            pressed = at(downX, downY); pointer = event.getPointerId(0); if (pressed < 0) return editing;
            // In edit mode the pencil moves only after a long press arms it, while any other
            // control is selected and can be dragged straight away. The stored offsets keep the
            // control from jumping to the finger.
            if (editing) { if (pressed == PENCIL) {
                offsetX = xs[PENCIL] - downX; offsetY = ys[PENCIL] - downY;
                postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
                return true;
            } selected = pressed; offsetX = xs[pressed] - downX; offsetY = ys[pressed] - downY; invalidate(); return true; }
            if (pressed == TALK) {
                // Once talk starts, pointer is cleared so later events go to talkHold instead of
                // the code below.
                if (talkHold.down(pointer, talkEnabled)) { listener.talk(true); pointer = -1; }
                invalidate();
                return true;
            }
            // Pickup fires once on touch down and repeats after 350 ms; it is excluded from
            // activation on release so it does not fire again.
            if (pressed == PICKUP) { pickupInside = true; listener.pickup(); postDelayed(repeatPickup, 350); }
            // Only slots start the long-press timer that leads to dragging.
            if (pressed < 12) postDelayed(longPress, ViewConfiguration.getLongPressTimeout());
            invalidate(); return true;
        }
        // Events for pointers other than the tracked one are ignored.
        int index = event.findPointerIndex(pointer); if (index < 0) return editing || pressed >= 0;
        touchX = event.getX(index); touchY = event.getY(index);
        if (action == MotionEvent.ACTION_MOVE) {
            // Pickup repeats stop when the finger slides off the control and restart, after 250
            // ms, when it returns.
            if (!editing && pressed == PICKUP) {
                boolean inside = at(touchX, touchY) == PICKUP;
                if (inside != pickupInside) {
                    removeCallbacks(repeatPickup);
                    if (inside) postDelayed(repeatPickup, 250);
                    pickupInside = inside;
                }
            }
            // moved stays true once the finger exceeds touch slop, even if it comes back.
            moved |= Math.hypot(touchX - downX, touchY - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
            if (editing && pressed >= 0 && pressed < xs.length
                    && moved && (pressed != PENCIL || pencilHeld)) {
                // Moves are stored as fractions of the rectangle, so positions follow later
                // configure sizes.
                layout.move(page, pressed, (touchX + offsetX - left) / width, (touchY + offsetY - top) / height);
                resolve();
            } else if (dragSource >= 0) dropTarget = slotAt(touchX, touchY);
            else if (moved) removeCallbacks(longPress);
            invalidate(); return true;
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP) {
            // The gesture ends only when the tracked pointer lifts. Release onto a slot swaps the
            // two bindings. Release elsewhere inside the rectangle after moving clears the dragged
            // slot if the empty-world test accepts the point in screen coordinates. Otherwise a
            // qualifying tap activates the control.
            if (event.getPointerId(event.getActionIndex()) == pointer) {
                int target = slotAt(touchX, touchY);
                if (dragSource >= 0 && target >= 0) { layout.swap(page * 12 + dragSource,
                        page * 12 + target); saveLayout(); }
                else if (dragSource >= 0 && moved && touchX >= left && touchX < left + width
                        && touchY >= top && touchY < top + height) {
                    // Dropping a dragged slot onto empty world space clears it.
                    int[] location = new int[2]; getLocationOnScreen(location);
                    if (emptyWorld.test(touchX + location[0], touchY + location[1])) {
                        layout.bind(page * 12 + dragSource, 0, 0);
                        saveLayout();
                    }
                } else if ((dragSource < 0) && pressed >= 0
                        && (pressed >= 12 && !editing ? at(touchX, touchY) == pressed : !moved && circle(pressed, touchX, touchY))) {
                    if (editing) { if (pressed == PAGE) nextPage(); }
                    else if (pressed != PICKUP) activate(pressed);
                }
                cancelGesture(); performClick();
            }
            return true;
        }
        return true;
    }
    @Override public boolean performClick() { super.performClick(); return true; }
    @Override protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // Hiding the view cancels animation, talk and gestures, and an unfinished edit is
        // cancelled and restored from its backup.
        if (visibility != VISIBLE && talkHold != null) { uiAnimation.cancel(); releaseTalk(); cancelGesture(); if (editing) finishEdit(false); }
    }
    @Override protected void onDetachedFromWindow() {
        // Detaching also releases the icon and skill effect resources.
        uiAnimation.cancel(); releaseTalk(); cancelGesture(); icons.release(); skillEffect.release();
        super.onDetachedFromWindow();
    }
    /**
     * Receives attack and target centres and sizes whenever resolve reports geometry, plus whether
     * edit mode is on.
     */
    interface GeometryListener {
        void changed(float attackX, float attackY, float attackSize,
                     float targetX, float targetY, float targetSize, boolean editing);
    }
}
