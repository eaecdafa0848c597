/*
 * Places event rewards in a five-column grid, where each item spans one to three rows. Each reward
 * goes to the first slot whose column is free for its full height, and rows comes from the highest
 * slot used. needsWindow separately decides whether the rewards need this grid at all.
 */
package com.fenlemex.client.mobile;

import java.util.ArrayList;
import java.util.BitSet;

import org.json.JSONArray;

final class PcEventRewardLayout {
	final ArrayList<Entry> entries = new ArrayList<>();
	final int rows;

	PcEventRewardLayout(JSONArray rewards, PcItemSizes sizes) {
		BitSet occupied = new BitSet();
		// Rewards without a positive item id and count are skipped.
		for (int i = 0; rewards != null && i < rewards.length(); i++) {
			JSONArray reward = rewards.optJSONArray(i);
			if (reward == null || reward.optInt(0) <= 0 || reward.optInt(1) <= 0) continue;
			int height = height(sizes, reward.optInt(0));
			// cell is a row-major slot index for the item's top; height h occupies cell, cell+5
			// and so on. For example, heights 1 then 3 land at slots 0 and 1, the second filling
			// 1, 6 and 11, so there are three rows.
			for (int cell = 0; ; cell++) {
				boolean free = true;
				for (int row = 0; row < height; row++) {
					if (occupied.get(row * 5 + cell)) {
						free = false;
						break;
					}
				}
				if (!free) continue;
				entries.add(new Entry(reward, cell, height));
				for (int row = 0; row < height; row++) {
					occupied.set(row * 5 + cell);
				}
				break;
			}
		}
		rows = (occupied.length() + 4) / 5;
	}

	static int height(PcItemSizes sizes, int itemVnum) {
		return Math.max(1, Math.min(3, sizes.height(itemVnum)));
	}

	/**
	 * True for more than three rewards or any reward taller than one row; the count includes
	 * entries the layout would skip.
	 */
	static boolean needsWindow(JSONArray rewards, PcItemSizes sizes) {
		if (rewards == null) return false;
		if (rewards.length() > 3) return true;
		for (int i = 0; i < rewards.length(); i++) {
			JSONArray reward = rewards.optJSONArray(i);
			if (reward != null && height(sizes, reward.optInt(0)) > 1) return true;
		}
		return false;
	}

	static final class Entry {
		final JSONArray reward;
		final int cell;
		final int height;

		Entry(JSONArray reward, int cell, int height) {
			this.reward = reward;
			this.cell = cell;
			this.height = height;
		}
	}
}
