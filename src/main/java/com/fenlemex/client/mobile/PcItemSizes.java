/*
 * Loads a two-column, tab-separated asset table that maps each item vnum to a height from 0 to 3.
 * A malformed, out-of-range or duplicate row clears everything loaded. ready is true only when at
 * least one row loaded cleanly.
 */
package com.fenlemex.client.mobile;

import android.content.res.AssetManager;
import android.util.SparseIntArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** PC item heights keyed by VNUM, loaded from an asset table. */
final class PcItemSizes {
    private final SparseIntArray sizes = new SparseIntArray();
    private boolean ready;

    PcItemSizes(AssetManager assets) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                PcAssets.open(assets, "pc/locale/common/item_sizes.tsv"),
                StandardCharsets.US_ASCII))) {
            String row;
            while ((row = reader.readLine()) != null) {
                // Limit -1 keeps empty trailing columns, so "5" followed by a tab splits into two
                // columns and then fails parseInt.
                String[] column = row.split("\t", -1);
                if (column.length != 2) throw new IOException("Invalid item size row");
                int id = Integer.parseInt(column[0]), size = Integer.parseInt(column[1]);
                if (id <= 0 || size < 0 || size > 3 || sizes.indexOfKey(id) >= 0) {
                    throw new IOException("Invalid or duplicate item size");
                }
                sizes.put(id, size);
            }
            // An empty file also leaves ready false.
            ready = sizes.size() > 0;
        } catch (IOException | NumberFormatException ignored) {
            // An invalid table leaves no sizes loaded.
            sizes.clear();
        }
    }

    boolean ready() { return ready; }

    /** Returns zero for items without a size entry. */
    int height(int vnum) { return sizes.get(vnum, 0); }
}
