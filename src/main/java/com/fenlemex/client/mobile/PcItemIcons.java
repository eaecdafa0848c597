/*
 * Resolves item icons by vnum from the PC assets and stamps "+grade" on those that have a grade.
 * The constructor reads a list mapping vnums to icon paths. findOriginal then tries a chain of
 * candidate paths and remembers the first that loads. Bitmaps sit in an 8 MB LRU that recycles
 * whatever leaves it, and paths that failed are never loaded again. A single item proto, shared
 * across instances, is loaded lazily on first need for grades, spirit-stone checks and range
 * fallbacks.
 */
package com.fenlemex.client.mobile;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.LruCache;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/** Loads item icons and grade overlays from the PC asset root. */
final class PcItemIcons {
    private final AssetManager assets;
    /**
     * Static and volatile so the double-checked load under the class lock publishes one parsed
     * proto to every instance and thread.
     */
    private volatile static PcItemProto gradeProto;
    /**
     * Graded copies are cached apart from the originals, in a 4 MB budget measured in bitmap
     * bytes.
     */
    private final LruCache<Integer, Bitmap> gradeIcons = new LruCache<Integer, Bitmap>(4 * 1024 * 1024) {
        @Override protected int sizeOf(Integer key, Bitmap value) { return value.getByteCount(); }
    };
    private final Map<Integer, String> paths = new HashMap<>();
    private final Map<Integer, String> resolvedPaths = new HashMap<>();
    private final Set<String> unavailablePaths = new HashSet<>();
    private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }

        @Override protected void entryRemoved(boolean evicted, String key, Bitmap old, Bitmap replacement) {
            // Recycles a bitmap once it leaves the cache, including on evictAll in release; the
            // identity check skips recycling when the same bitmap is put again.
            if (old != replacement && old != null) old.recycle();
        }
    };

    boolean isSpiritStone(int vnum) {
        // If the proto cannot be opened, the method returns false and leaves gradeProto null, so a
        // later call retries the load.
        if (gradeProto == null) synchronized (PcItemIcons.class) {
            if (gradeProto == null) try { gradeProto = PcItemProto.load(PcAssets.open(assets, "pc/locale/tr/item_proto.txt")); }
            catch (IOException ignored) { return false; }
        }
        PcItemProto.Entry item = gradeProto.get(vnum);
        return item != null && "ITEM_METIN".equals(item.type);
    }

    PcItemIcons(AssetManager assets) {
        this.assets = assets;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(
                PcAssets.open(assets, "pc/locale/common/item_list.txt"), StandardCharsets.UTF_8))) {
            String row;
            while ((row = r.readLine()) != null) {
                // The limit of 4 keeps any tail text in the last column, unread; column 0 is the
                // vnum and column 2 the path.
                String[] column = row.split("\\t", 4);
                if (column.length < 3) continue;
                try {
                    int vnum = Integer.parseInt(column[0]);
                    String path = column[2].toLowerCase(Locale.ROOT);
                    boolean equipmentIcon = path.startsWith("icon/item/") && path.endsWith(".tga");
                    boolean shopExport = path.startsWith("ikashop/ultimate/item/") && path.endsWith(".png");
                    // Only relative .tga paths under icon/item/ or .png paths under
                    // ikashop/ultimate/item/ are accepted, without ".." or backslashes; the first
                    // row for a vnum wins.
                    if (vnum > 0 && (equipmentIcon || shopExport) && !path.contains("..") && path.indexOf('\\') < 0)
                        paths.putIfAbsent(vnum, "pc/" + path);
                } catch (NumberFormatException ignored) { /* header/malformed row */ }
            }
        } catch (IOException stale) {
            // Without the list, icons are resolved by VNUM only.
            paths.clear();
        }
    }

    /**
     * False when the list was missing or no row was accepted.
     */
    boolean ready() { return !paths.isEmpty(); }

    void prepareInventory(int[] update, int window) {
        if (!PcInventoryState.valid(update)) return;
        // Records start at index 3 and are 10 words wide; a record whose first word is the window
        // and whose fourth word is positive has the icon for its third word loaded ahead of
        // drawing.
        for (int record = 3; record < update.length; record += PcInventoryState.ITEM_WORDS) {
            if (update[record] == window && update[record + 3] > 0) find(update[record + 2]);
        }
    }

    Bitmap find(int vnum) {
        // Only graded icons are cached here; ungraded ones come back through the bitmaps cache in
        // load.
        Bitmap graded = gradeIcons.get(vnum); if (graded != null) return graded;
        Bitmap icon = findOriginal(vnum); if (icon == null) return null;
        if (gradeProto == null) synchronized (PcItemIcons.class) {
            if (gradeProto == null) try { gradeProto = PcItemProto.load(PcAssets.open(assets, "pc/locale/tr/item_proto.txt")); }
            catch (IOException ignored) { return icon; }
        }
        // A negative grade, or a proto without this vnum, leaves the icon unchanged.
        int grade = PcItemGrade.value(gradeProto.get(vnum));
        if (grade < 0) return icon;
        // Draws on a mutable copy so the cached original stays unmarked.
        graded = icon.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(graded); Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setTextAlign(Paint.Align.RIGHT); PcTextSizes.paint(p, 9, 0); p.setTypeface(Typeface.DEFAULT_BOLD);
        p.setColor(0xffffe6a0); p.setShadowLayer(1.5F, 0, 1, 0xff000000);
        // Text is right-aligned one pixel from the right edge and two above the bottom, e.g. "+7".
        canvas.drawText("+" + grade, graded.getWidth() - 1, graded.getHeight() - 2, p);
        gradeIcons.put(vnum, graded);
        return graded;
    }

    private Bitmap findOriginal(int vnum) {
        if (vnum <= 0) return null;
        String resolved = resolvedPaths.get(vnum);
        // A path that loaded once is reused, even if that bitmap was evicted since.
        if (resolved != null) return load(resolved);
        String path = paths.get(vnum);
        Bitmap icon = load(path);
        if (icon != null) { resolvedPaths.put(vnum, path); return icon; }
        // Zero-padded to five digits, so vnum 123 tries pc/icon/item/00123.tga.
        path = String.format(Locale.ROOT, "pc/icon/item/%05d.tga", vnum);
        icon = load(path);
        if (icon != null) { resolvedPaths.put(vnum, path); return icon; }
        // Fall back to the proto range base, then the tens group, then a placeholder icon.
        if (gradeProto == null) synchronized (PcItemIcons.class) {
            if (gradeProto == null) try { gradeProto = PcItemProto.load(PcAssets.open(assets, "pc/locale/tr/item_proto.txt")); }
            catch (IOException ignored) {}
        }
        // base is the first vnum of the proto range covering this vnum, or 0 when there is none.
        int base = gradeProto == null ? 0 : gradeProto.baseVnum(vnum);
        if (base > 0 && base != vnum) {
            path = paths.get(base);
            if (path == null) path = String.format(Locale.ROOT, "pc/icon/item/%05d.tga", base);
            icon = load(path);
            if (icon != null) { resolvedPaths.put(vnum, path); return icon; }
        }
        // Tens group, for example 11215 tries 11210.
        path = String.format(Locale.ROOT, "pc/icon/item/%05d.tga", vnum - (vnum % 10));
        icon = load(path);
        if (icon != null) { resolvedPaths.put(vnum, path); return icon; }
        // Last resort; if even this fails, nothing is remembered and null is returned.
        String fallback = "pc/icon/item/27995.tga";
        icon = load(fallback);
        if (icon != null) resolvedPaths.put(vnum, fallback);
        return icon;
    }

    private Bitmap load(String path) {
        // unavailablePaths stops repeated asset reads for paths that already failed.
        if (path == null || unavailablePaths.contains(path)) return null;
        Bitmap cached = bitmaps.get(path); if (cached != null) return cached;
        Bitmap loaded = PcUiTextures.load(assets, path); if (loaded == null) unavailablePaths.add(path);
        else bitmaps.put(path, loaded); return loaded;
    }

    /**
     * Remembered vnum paths survive release, so a later find reloads from the same resolved paths.
     */
    void release() { gradeIcons.evictAll(); bitmaps.evictAll(); unavailablePaths.clear(); }
}
