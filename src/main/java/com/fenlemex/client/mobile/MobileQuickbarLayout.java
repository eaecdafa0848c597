/*
 * Holds one profile's quickbar: the bindings of 36 slots, three pages of twelve, and for each page
 * how many slots show plus a size factor and an optional position for each of the 19 controls
 * (slots 0 to 11, then page, ride, talk, pickup, attack, target and pencil). A slot is type 0
 * empty, 1 item, 2 skill or 3 emotion. An item slot keeps the item's vnum in itemVnums and its
 * inventory cell in values; skill and emotion slots keep their id in values. Item slots follow
 * reference tables, whose index 0 is the snapshot id and whose later entries come in groups of
 * three: the key the drag source names the item by, the vnum that canBindItem judges, and the
 * item's cell. A size factor of 1 keeps the default size, and an x of NaN keeps the default
 * position; stored positions are fractions of the quickbar rectangle. Every mutator that can be
 * refused or can leave things as they were returns whether it changed anything. encode writes
 * the whole layout as one line of text that decode reads back, and decode returns null for
 * anything it does not fully accept.
 */
package com.fenlemex.client.mobile;

import java.util.Arrays;
import java.util.regex.Pattern;

final class MobileQuickbarLayout {
    private static final int PAGES = 3, PAGE_SLOTS = 12, SLOTS = PAGES * PAGE_SLOTS, CONTROLS = 19;
    /**
     * A fresh page shows the eight slots on the two arcs; the column of slots 8 to 11 is added
     * with the editor.
     */
    private static final int DEFAULT_COUNT = 8;
    /**
     * The editor steps sizes by 0.1, so a control can shrink to half or grow to twice its default
     * diameter, 5 steps down or 10 up.
     */
    private static final float MIN_SIZE = 0.5f, MAX_SIZE = 2f;
    /**
     * Legacy layouts hold 32 slots as {type, value} pairs, 64 ints in all.
     */
    private static final int LEGACY_SLOTS = 32;
    private static final String VERSION = "q1";
    private static final Pattern INTEGER = Pattern.compile("-?\\d{1,10}");
    private static final Pattern DECIMAL = Pattern.compile("NaN|-?\\d+(\\.\\d+)?(E-?\\d+)?");
    /**
     * Global slot index is page * 12 + slot, so index 15 is slot 3 of the second page.
     */
    final int[] types = new int[SLOTS], itemVnums = new int[SLOTS], values = new int[SLOTS];
    final int[] counts = new int[PAGES];
    final float[][] size = new float[PAGES][CONTROLS], x = new float[PAGES][CONTROLS], y = new float[PAGES][CONTROLS];

    MobileQuickbarLayout() {
        Arrays.fill(counts, DEFAULT_COUNT);
        for (int page = 0; page < PAGES; page++) resetGeometry(page);
    }
    /**
     * The format is six parts joined by '|': the version "q1", the three page counts joined by
     * ',', the 36 slots as type:value:vnum joined by ';', then for each page its 19 controls as
     * size:x:y joined by ';'. For example a fresh layout starts "q1|8,8,8|0:0:0;0:0:0;..." and
     * each page part reads "1.0:NaN:NaN;1.0:NaN:NaN;...". Floats use Float.toString, so decode
     * gets back the exact same values.
     */
    String encode() {
        StringBuilder out = new StringBuilder(1600);
        out.append(VERSION).append('|');
        for (int page = 0; page < PAGES; page++) {
            if (page > 0) out.append(',');
            out.append(counts[page]);
        }
        out.append('|');
        for (int i = 0; i < SLOTS; i++) {
            if (i > 0) out.append(';');
            out.append(types[i]).append(':').append(values[i]).append(':').append(itemVnums[i]);
        }
        for (int page = 0; page < PAGES; page++) {
            out.append('|');
            for (int i = 0; i < CONTROLS; i++) {
                if (i > 0) out.append(';');
                out.append(size[page][i]).append(':').append(x[page][i]).append(':').append(y[page][i]);
            }
        }
        return out.toString();
    }
    /**
     * Accepts only what encode can write: the right version and part counts, counts 0 to 12, slot
     * triples that fit their type, sizes within 0.5 to 2 and positions that are either both NaN or
     * both within 0 to 1. Null, an empty string or any other text gives null.
     */
    static MobileQuickbarLayout decode(String text) {
        if (text == null) return null;
        String[] parts = text.split("\\|", -1);
        if (parts.length != 3 + PAGES || !parts[0].equals(VERSION)) return null;
        MobileQuickbarLayout result = new MobileQuickbarLayout();
        try {
            String[] pageCounts = parts[1].split(",", -1);
            if (pageCounts.length != PAGES) return null;
            for (int page = 0; page < PAGES; page++) {
                int count = integer(pageCounts[page]);
                if (count < 0 || count > PAGE_SLOTS) return null;
                result.counts[page] = count;
            }
            String[] slots = parts[2].split(";", -1);
            if (slots.length != SLOTS) return null;
            for (int i = 0; i < SLOTS; i++) {
                String[] fields = slots[i].split(":", -1);
                if (fields.length != 3) return null;
                int type = integer(fields[0]), value = integer(fields[1]), vnum = integer(fields[2]);
                if (!validSlot(type, value, vnum)) return null;
                result.types[i] = type; result.values[i] = value; result.itemVnums[i] = vnum;
            }
            for (int page = 0; page < PAGES; page++) {
                String[] controls = parts[3 + page].split(";", -1);
                if (controls.length != CONTROLS) return null;
                for (int i = 0; i < CONTROLS; i++) {
                    String[] fields = controls[i].split(":", -1);
                    if (fields.length != 3) return null;
                    float factor = decimal(fields[0]), fracX = decimal(fields[1]), fracY = decimal(fields[2]);
                    // The negated comparisons also reject a NaN size.
                    if (!(factor >= MIN_SIZE && factor <= MAX_SIZE)) return null;
                    if (Float.isNaN(fracX) != Float.isNaN(fracY)) return null;
                    if (!Float.isNaN(fracX) && !(fracX >= 0f && fracX <= 1f && fracY >= 0f && fracY <= 1f)) return null;
                    result.size[page][i] = factor; result.x[page][i] = fracX; result.y[page][i] = fracY;
                }
            }
        } catch (NumberFormatException malformed) {
            return null;
        }
        return result;
    }
    private static int integer(String text) {
        if (!INTEGER.matcher(text).matches()) throw new NumberFormatException(text);
        return Integer.parseInt(text);
    }
    private static float decimal(String text) {
        if (!DECIMAL.matcher(text).matches()) throw new NumberFormatException(text);
        return Float.parseFloat(text);
    }
    /**
     * An empty slot is all zeros. An item keeps a cell of 0 or more and a vnum of 0 or more, 0
     * while the vnum is still unknown. Skills and emotions keep an id of 0 or more and no vnum.
     */
    private static boolean validSlot(int type, int value, int vnum) {
        if (type == 0) return value == 0 && vnum == 0;
        if (type == 1) return value >= 0 && vnum >= 0;
        return (type == 2 || type == 3) && value >= 0 && vnum == 0;
    }
    /**
     * Reads the 32 legacy slots as {type, value} pairs into global slots 0 to 31, so they fill
     * the first page, the second page and the first eight slots of the third. Slots 32 to 35 are
     * cleared, as is any pair that does not fit its type. Item pairs carry only the cell, so their
     * vnum stays 0 until reconcileItems reads it from the item found at that cell. A page count
     * grows to show its last bound slot. Geometry is left alone.
     */
    void importLegacy(int[] old) {
        if (old == null || old.length < LEGACY_SLOTS * 2) return;
        for (int i = 0; i < SLOTS; i++) {
            clearSlot(i);
            if (i < LEGACY_SLOTS) bind(i, old[i * 2], old[i * 2 + 1]);
        }
        for (int i = 0; i < SLOTS; i++) {
            if (types[i] != 0) counts[i / PAGE_SLOTS] = Math.max(counts[i / PAGE_SLOTS], i % PAGE_SLOTS + 1);
        }
    }
    /**
     * Brings every item slot in line with a reference table of the current snapshot. A slot
     * whose vnum and cell still appear together is left alone. Otherwise a slot with a known vnum
     * moves to the cell of the first group with that vnum, and a slot with no vnum yet takes the
     * vnum of the first group at its cell. A slot with no such group is kept as it is, since its
     * item may come back. Returns true when any slot changed.
     */
    boolean reconcileItems(long[] refs) {
        if (refs == null) return false;
        boolean changed = false;
        for (int i = 0; i < SLOTS; i++) {
            if (types[i] != 1 || matchesItem(i, refs)) continue;
            for (int group = 1; group + 2 < refs.length; group += 3) {
                if (!usable(refs, group)) continue;
                if (itemVnums[i] > 0 ? refs[group + 1] != itemVnums[i] : refs[group + 2] != values[i]) continue;
                itemVnums[i] = (int)refs[group + 1]; values[i] = (int)refs[group + 2];
                changed = true;
                break;
            }
        }
        return changed;
    }
    /**
     * Type 0 clears the slot. Type 1 binds an item by its cell alone, leaving the vnum for
     * reconcileItems to fill in; bindItem binds an item with its vnum. Types 2 and 3 bind a skill
     * or emotion id. Returns false for an index outside 0 to 35, an unknown type, a negative value,
     * or a bind that is already in place.
     */
    boolean bind(int globalIdx, int type, int value) {
        if (globalIdx < 0 || globalIdx >= SLOTS) return false;
        if (type == 0) {
            if (types[globalIdx] == 0 && values[globalIdx] == 0 && itemVnums[globalIdx] == 0) return false;
            clearSlot(globalIdx);
            return true;
        }
        if (type < 1 || type > 3 || value < 0) return false;
        if (types[globalIdx] == type && values[globalIdx] == value) return false;
        types[globalIdx] = type; values[globalIdx] = value; itemVnums[globalIdx] = 0;
        return true;
    }
    /**
     * Uses the first reference group whose key equals vnum, the same group the view has already
     * checked with canBindItem, and keeps that group's vnum and cell. Returns false for an index
     * outside 0 to 35, no matching group, a group without a positive vnum and a cell, or a bind
     * that is already in place.
     */
    boolean bindItem(int globalIdx, int vnum, long[] refs) {
        if (globalIdx < 0 || globalIdx >= SLOTS || refs == null) return false;
        for (int group = 1; group + 2 < refs.length; group += 3) {
            if (refs[group] != vnum) continue;
            if (!usable(refs, group)) return false;
            int itemVnum = (int)refs[group + 1], cell = (int)refs[group + 2];
            if (types[globalIdx] == 1 && itemVnums[globalIdx] == itemVnum && values[globalIdx] == cell) return false;
            types[globalIdx] = 1; itemVnums[globalIdx] = itemVnum; values[globalIdx] = cell;
            return true;
        }
        return false;
    }
    /**
     * True when the slot is an item slot with a known vnum and some reference group holds that
     * vnum at the slot's cell.
     */
    boolean matchesItem(int globalIdx, long[] refs) {
        if (globalIdx < 0 || globalIdx >= SLOTS || refs == null || types[globalIdx] != 1 || itemVnums[globalIdx] <= 0) return false;
        for (int group = 1; group + 2 < refs.length; group += 3) {
            if (refs[group + 1] == itemVnums[globalIdx] && refs[group + 2] == values[globalIdx]) return true;
        }
        return false;
    }
    /**
     * A group can be bound only with a positive vnum and a cell of 0 or more, both within int.
     */
    private static boolean usable(long[] refs, int group) {
        return refs[group + 1] > 0 && refs[group + 1] <= Integer.MAX_VALUE
                && refs[group + 2] >= 0 && refs[group + 2] <= Integer.MAX_VALUE;
    }
    /**
     * Later slots of the page move down one place, each with its binding, size and position, so
     * every other bubble keeps its look. The freed last slot is cleared and the count drops by
     * one. A slot outside the shown ones is ignored.
     */
    void remove(int page, int slot) {
        if (page < 0 || page >= PAGES || slot < 0 || slot >= counts[page]) return;
        int last = counts[page] - 1;
        for (int i = slot; i < last; i++) {
            int target = page * PAGE_SLOTS + i;
            types[target] = types[target + 1]; itemVnums[target] = itemVnums[target + 1]; values[target] = values[target + 1];
            size[page][i] = size[page][i + 1]; x[page][i] = x[page][i + 1]; y[page][i] = y[page][i + 1];
        }
        clearSlot(page * PAGE_SLOTS + last);
        resetControl(page, last);
        counts[page] = last;
    }
    /**
     * Shows one more slot, up to twelve, starting empty at its default size and position.
     */
    void add(int page) {
        if (page < 0 || page >= PAGES || counts[page] >= PAGE_SLOTS) return;
        clearSlot(page * PAGE_SLOTS + counts[page]);
        resetControl(page, counts[page]);
        counts[page]++;
    }
    /**
     * The factor is kept within 0.5 to 2 and rounded to hundredths, so repeated 0.1 steps land on
     * whole percentages. A NaN or infinite factor is ignored.
     */
    void resize(int page, int idx, float factor) {
        if (page < 0 || page >= PAGES || idx < 0 || idx >= CONTROLS || Float.isNaN(factor) || Float.isInfinite(factor)) return;
        size[page][idx] = Math.round(Math.max(MIN_SIZE, Math.min(MAX_SIZE, factor)) * 100f) / 100f;
    }
    /**
     * Every control of the page goes back to its default size and position; bindings and the
     * slot count stay.
     */
    void resetGeometry(int page) {
        if (page < 0 || page >= PAGES) return;
        for (int i = 0; i < CONTROLS; i++) resetControl(page, i);
    }
    /**
     * Fractions are kept within 0 to 1; the view then keeps the whole circle inside the
     * rectangle. A NaN or infinite fraction is ignored.
     */
    void move(int page, int idx, float fracX, float fracY) {
        if (page < 0 || page >= PAGES || idx < 0 || idx >= CONTROLS || Float.isNaN(fracX) || Float.isNaN(fracY)
                || Float.isInfinite(fracX) || Float.isInfinite(fracY)) return;
        x[page][idx] = Math.max(0f, Math.min(1f, fracX));
        y[page][idx] = Math.max(0f, Math.min(1f, fracY));
    }
    /**
     * Exchanges the bindings of two global slots; sizes and positions stay with their places.
     */
    void swap(int a, int b) {
        if (a < 0 || a >= SLOTS || b < 0 || b >= SLOTS || a == b) return;
        int type = types[a], vnum = itemVnums[a], value = values[a];
        types[a] = types[b]; itemVnums[a] = itemVnums[b]; values[a] = values[b];
        types[b] = type; itemVnums[b] = vnum; values[b] = value;
    }
    private void clearSlot(int globalIdx) {
        types[globalIdx] = 0; itemVnums[globalIdx] = 0; values[globalIdx] = 0;
    }
    private void resetControl(int page, int idx) {
        size[page][idx] = 1f; x[page][idx] = Float.NaN; y[page][idx] = Float.NaN;
    }
}
