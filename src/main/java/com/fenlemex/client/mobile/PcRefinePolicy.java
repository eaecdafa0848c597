/*
 * Loads a tab-separated asset of item id, role (S for scroll, T for target) and max level into two
 * lookup tables, then answers eligibility through PcRefineEligibility. A bad column count, role or
 * number, a duplicate id, or a read failure clears both tables and leaves ready false, so
 * canRefine then always returns false.
 */
package com.fenlemex.client.mobile;

import android.content.res.AssetManager;
import android.util.SparseIntArray;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

final class PcRefinePolicy {
	private final SparseIntArray scrollValues = new SparseIntArray();
	private final SparseIntArray targetLevelLimits = new SparseIntArray();
	private boolean ready;

	PcRefinePolicy(AssetManager assets) {
		try (BufferedReader reader = new BufferedReader(new InputStreamReader(PcAssets.open(assets, "pc/locale/common/item_refine.tsv"), StandardCharsets.US_ASCII))) {
			String line;
			while ((line = reader.readLine()) != null) {
				String[] columns = line.split("\t", -1);
				if (columns.length != 3) throw new IOException("Invalid refine policy row");
				int itemId = Integer.parseInt(columns[0]), maxLevel = Integer.parseInt(columns[2]);
				// Ids must be unique across both tables, so no item can be both a scroll and a
				// target.
				if (itemId <= 0 || maxLevel < 0 || scrollValues.indexOfKey(itemId) >= 0 || targetLevelLimits.indexOfKey(itemId) >= 0) throw new IOException("Invalid or duplicate refine policy row");
				if ("S".equals(columns[1])) scrollValues.put(itemId, maxLevel);
				else if ("T".equals(columns[1])) targetLevelLimits.put(itemId, maxLevel);
				else throw new IOException("Invalid refine policy role");
			}
			// ready requires at least one scroll row and at least one target row.
			ready = scrollValues.size() > 0 && targetLevelLimits.size() > 0;
		} catch (IOException | NumberFormatException ignored) {
			scrollValues.clear(); targetLevelLimits.clear();
		}
	}

	boolean ready() { return ready; }
	boolean isRefineScroll(int itemId) { return scrollValues.indexOfKey(itemId) >= 0; }
	boolean canRefine(int scrollId, int targetId, int targetClass) {
		// SparseIntArray.get returns 0 for a missing key, but the known flags passed alongside
		// stop that 0 from deciding the result.
		return ready && PcRefineEligibility.canRefine(isRefineScroll(scrollId), scrollValues.get(scrollId), targetLevelLimits.indexOfKey(targetId) >= 0, targetLevelLimits.get(targetId), targetClass);
	}
}
