/*
 * Loads a table of per-item action bitmasks from a bundled tab-separated asset, once, at
 * construction. It then answers whether an item id is flagged as equipment or as usable directly
 * on another item. Loading is all-or-nothing: any bad row empties the table and leaves ready
 * false.
 */
package com.fenlemex.client.mobile;

import android.content.res.AssetManager;
import android.util.SparseIntArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

final class PcItemActions {

    private static final int EQUIPMENT = 1;
    private static final int DIRECT_USE_TO_ITEM = 2;

    /**
     * Maps item id to mask 1, 2 or 3. A mask of 3 sets both flags.
     */
    private final SparseIntArray actions = new SparseIntArray();
    private boolean ready;

    PcItemActions(AssetManager assets) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
            PcAssets.open(assets, "pc/locale/common/item_actions.tsv"), StandardCharsets.US_ASCII))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // A blank line splits into one column and aborts the whole load.
                String[] columns = line.split("\t", -1);
                if (columns.length != 2) throw new IOException("Invalid item action row");
                int item_id = Integer.parseInt(columns[0]);
                int action_mask = Integer.parseInt(columns[1]);
                if (item_id <= 0 || action_mask < 1 || action_mask > 3
                    || actions.indexOfKey(item_id) >= 0) {
                    throw new IOException("Invalid or duplicate item action");
                }
                actions.put(item_id, action_mask);
            }
            ready = actions.size() > 0;
        } catch (IOException | NumberFormatException ignored) {
            actions.clear();
        }
    }

    boolean ready() {
        return ready;
    }

    boolean isEquipment(int item_id) {
        // Ids missing from the table default to 0, so both checks answer false after a failed
        // load.
        return (actions.get(item_id, 0) & EQUIPMENT) != 0;
    }

    boolean isDirectUseToItem(int item_id) {
        return (actions.get(item_id, 0) & DIRECT_USE_TO_ITEM) != 0;
    }
}
