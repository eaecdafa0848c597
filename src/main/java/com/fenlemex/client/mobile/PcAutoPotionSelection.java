/*
 * Tracks which items from two fixed groups of five IDs are chosen, as 5-bit masks built from each
 * ID's index in its group, with one threshold per group and a shared running flag. Settings.load
 * accepts a tagged v3 string, a tagged v2 string or an untagged legacy string, encode always
 * writes v3, and words packs the state into seven ints led by mode.
 */
package com.fenlemex.client.mobile;

import java.util.Arrays;

final class PcAutoPotionSelection {
	private static final int[][] IDS = {
		{27001, 27002, 27003, 27007, 70390},
		{27004, 27005, 27006, 27008, 70391}
	};

	/**
	 * Returns 1 shifted by the item's index in its row, e.g. the third ID of group 0 gives 4;
	 * unknown items and out-of-range groups give 0, so toggle leaves the mask unchanged for them.
	 */
	static int bit(int group, int item) {
		if (group < 0 || group > 1) {
			return 0;
		}
		for (int i = 0; i < IDS[group].length; i++) {
			if (IDS[group][i] == item) {
				return 1 << i;
			}
		}
		return 0;
	}

	static boolean selected(int mask, int group, int item) {
		return (mask & bit(group, item)) != 0;
	}

	/**
	 * group must be 0 or 1 and index 0–4, since no bounds are checked.
	 */
	static int id(int group, int index) {
		return IDS[group][index];
	}

	static int toggle(int mask, int group, int item) {
		return mask ^ bit(group, item);
	}

	static final class Settings {
		final int[] items = new int[2];
		final int[] threshold = {70, 50};
		boolean running;

		boolean enabled(int group) {
			return running && items[group] != 0;
		}

		/**
		 * Forces running off once both masks are empty, so running can't stay on with nothing
		 * selected.
		 */
		void selectionChanged() {
			if ((items[0] | items[1]) == 0) {
				running = false;
			}
		}

		void load(String encoded) {
			Arrays.fill(items, 0);
			threshold[0] = 70;
			threshold[1] = 50;
			running = false;

			String[] parts = encoded.split(",");
			boolean v3 = parts.length == 6 && parts[0].equals("v3");
			boolean v2 = parts.length == 7 && parts[0].equals("v2");
			// Any rejected input returns early and leaves the defaults set above: masks 0,
			// thresholds 70 and 50, not running.
			if (!v3 && !v2 && parts.length != 6) {
				return;
			}
			try {
				int[] parsedItems = new int[2];
				int[] parsedThreshold = new int[2];
				boolean parsedRunning = false;
				if (v3) {
					if (!parts[1].equals("0") && !parts[1].equals("1")) {
						return;
					}
					parsedRunning = parts[1].equals("1");
				}
				for (int group = 0; group < 2; group++) {
					// v3 puts the mask and threshold at 2+2g; v2 puts them at 1+3g with a
					// per-group running flag after them; legacy puts them at 3g and stores an item
					// ID that bit converts to a mask, so stored 27004 in group 1 becomes 1.
					int offset = v3 ? 2 + group * 2 : group * 3 + (v2 ? 1 : 0);
					int stored = Integer.parseInt(parts[offset]);
					parsedItems[group] = v3 || v2 ? stored : bit(group, stored);
					parsedThreshold[group] = Integer.parseInt(parts[offset + 1]);
					// Masks must fit in 5 bits and thresholds in 10–95, and a legacy ID outside
					// its group is rejected rather than read as empty.
					if (parsedItems[group] < 0 || parsedItems[group] > 31
							|| !v3 && !v2 && stored != 0
							&& parsedItems[group] == 0 || parsedThreshold[group] < 10
							|| parsedThreshold[group] > 95) {
						return;
					}
					// For v2 and legacy input, running is on if any group with items has its flag
					// set to 1.
					if (!v3 && parsedItems[group] != 0
							&& parts[offset + 2].equals("1")) {
						parsedRunning = true;
					}
				}
				// State is copied only after both groups pass, and then selectionChanged
				// reconciles running.
				System.arraycopy(parsedItems, 0, items, 0, 2);
				System.arraycopy(parsedThreshold, 0, threshold, 0, 2);
				running = parsedRunning;
				selectionChanged();
			} catch (NumberFormatException ignored) {
			}
		}

		String encode() {
			return "v3," + (running ? 1 : 0) + "," + items[0] + ',' + threshold[0]
					+ ',' + items[1] + ',' + threshold[1];
		}

		int[] words(int mode) {
			return new int[]{mode, enabled(0) ? 1 : 0, items[0], threshold[0],
					enabled(1) ? 1 : 0, items[1], threshold[1]};
		}
	}
}
