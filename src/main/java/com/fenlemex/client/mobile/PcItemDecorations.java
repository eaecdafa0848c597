/*
 * Draws per-slot decorations on item cells: a bitmap mark when the detail record for a slot
 * matches the item in it, and a keep or consume selection effect when the slot has a workshop or
 * craft role. The workshop slots, craft cells and details callback are static and shared by every
 * instance. Each change to them bumps revision so callers can tell when to redraw. The mark
 * decision is cached per window, slot and vnum, and the cache is cleared whenever draw sees a new
 * inventory revision.
 */
package com.fenlemex.client.mobile;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

/** Shared inventory, NPC workshop, and craft-dialog decorations. */
final class PcItemDecorations {
    interface Details { int[] get(int window, int slot); }

    /**
     * Supplies the raw detail words for a window and slot; while it is null, no mark is ever
     * drawn.
     */
    static Details details;
    /**
     * Incremented only when the workshop slots, craft cells or consume flag actually change.
     */
    static int revision;

    private final Bitmap mark; private final PcSlotSelectionEffect keep, consume; private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);

    private static int[] workshop; private static int[] craftCells = new int[0];
    private static boolean craftConsumeAll; private static int inventoryRevision = Integer.MIN_VALUE;
    private static final Map<Long, Boolean> reflections = new HashMap<>();

    static void workshop(int[] slots) {
        // Arrays.equals treats two nulls as equal, so repeated clears do not bump revision; the
        // clone keeps later caller writes out of the stored state.
        if (!Arrays.equals(workshop, slots)) { workshop = slots == null ? null : slots.clone(); revision++; }
    }

    static void craft(PcItemDetail[] items) { craft(items, false); }

    static void craft(PcItemDetail[] items, boolean consumeAll) {
        // Empty craft positions are stored as -1; filled ones take words[2], which parse
        // guarantees equals the record's slot.
        int[] cells = new int[items.length];
        Arrays.fill(cells, -1);
        for (int i = 0; i < items.length; i++) if (items[i] != null) cells[i] = items[i].words[2];
        if (!Arrays.equals(cells, craftCells) || craftConsumeAll != consumeAll) {
            craftCells = cells; craftConsumeAll = consumeAll; revision++;
        }
    }

    /** 0 = no role, 1 = kept, 2 = consumed. */
    static int role(int cell) {
        // A workshop role always wins over a craft role for the same cell.
        int role = PcNpcWorkshopModel.role(workshop, cell);
        if (role != 0) return role;
        // The first matching position decides; for example, with cells {5, 8, 12} and consumeAll
        // false, cell 8 at index 1 is kept (1) and cells 5 and 12 are consumed (2).
        for (int i = 0; i < craftCells.length; i++) if (craftCells[i] == cell)
            return craftConsumeAll ? 2
                 : i == 1 ? 1 : 2;
        return 0;
    }

    PcItemDecorations(AssetManager assets) {
        mark = PcUiTextures.load(assets, "pc/icon/item/ingame_convert_mark.tga");
        keep = new PcSlotSelectionEffect(assets);
        // The consume effect is tinted red so it differs from the keep effect.
        consume = new PcSlotSelectionEffect(assets, false); consume.red();
    }

    /** Draws the item-change mark and workshop selection. */
    boolean draw(Canvas canvas, int inventoryRevision, int window, int slot, int vnum, float x, float y, int height) {
        if (PcItemDecorations.inventoryRevision != inventoryRevision) {
            PcItemDecorations.inventoryRevision = inventoryRevision;
            reflections.clear();
        }
        // Window sits above bit 48 and slot in bits 32 to 47, so keys stay distinct while slot
        // stays below 65536.
        long key = ((long) window << 48) | ((long) slot << 32) | (vnum & 0xffffffffL);
        Boolean known = reflections.get(key);
        if (known == null) {
            int[] metadata = details == null ? null : details.get(window, slot);
            // A missing or mismatched record is cached as false and is not asked for again until
            // the inventory revision changes.
            known = metadata != null && metadata.length == PcItemDetail.WORDS
                    && metadata[3] == vnum && metadata[9] > 0;
            reflections.put(key, known);
        }
        if (known && mark != null) canvas.drawBitmap(mark, x + 20, y, paint);

        // Roles apply only in window 1; the return value reports whether a selection effect was
        // drawn.
        int role = window == 1 ? role(slot) : 0;
        if (role != 0)
            (role == 1 ? keep : consume).draw(canvas, x, y, height);
        return role != 0;
    }

    void release() {
        if (mark != null) mark.recycle();
        keep.release(); consume.release();
    }
}
