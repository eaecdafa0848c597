/*
 * Holds an auto-hunt configuration of 24 slots, each a position, identity and interval, plus
 * range, level bounds, a rank mask and two timers. words flattens it into an 83-int layout, which
 * save prefixes with a format tag and load parses back. load validates every value before it
 * assigns any field. assign, remove and swap edit slots only within one of two halves of 12.
 */
package com.fenlemex.client.mobile;

import java.util.Arrays;

final class PcAutoHuntSettings {
	final int[] position = new int[24];
	final int[] identity = new int[24];
	final int[] interval = new int[24];
	int flags;
	int range = 2000;

	int levelMin = 15;
	int levelMax = 15;

	int ranks = 127;
	boolean levelLimit;
	int extras;
	int capeSeconds = 30;
	int reloginSeconds = 10;

	void clear() {
		Arrays.fill(position, 0);
		Arrays.fill(identity, 0);
		Arrays.fill(interval, 0);
		flags = 0;
		range = 2000;
		levelMax = 15;
		levelMin = 15;
		ranks = 127;
		levelLimit = false;
		extras = 0;
		capeSeconds = 30;
		reloginSeconds = 10;
	}

	/**
	 * Layout: 0 mode, 1 activate, 2 flags, 3 range, 4–5 level bounds, 6 ranks, 7 level limit, then
	 * slot j at 8+3j as position, identity and interval, then 80 extras, 81 cape, 82 relogin; load
	 * reads the same offsets.
	 */
	int[] words(int mode, boolean activate) {
		int[] out = new int[8 + 24 * 3 + 3];
		int i = 0;
		out[i++] = mode;
		out[i++] = activate ? 1 : 0;
		out[i++] = flags;
		out[i++] = range;
		out[i++] = levelMin;
		out[i++] = levelMax;
		out[i++] = ranks;
		out[i++] = levelLimit ? 1 : 0;
		for (int j = 0; j < 24; j++) {
			out[i++] = position[j];
			out[i++] = identity[j];
			out[i++] = interval[j];
		}
		out[i++] = extras;
		out[i++] = capeSeconds;
		out[i] = reloginSeconds;
		return out;
	}

	String save() {

		int[] words = words(0, false);
		// flags is written as 0 and load never reads index 2 back, so it does not survive a save
		// and load round trip.
		words[2] = 0;
		StringBuilder out = new StringBuilder("2");
		for (int word : words) {
			out.append(',').append(word);
		}
		return out.toString();
	}

	boolean load(String encoded) {
		clear();
		// The -1 limit keeps trailing empty fields, so the part count check sees them and parseInt
		// rejects them.
		String[] parts = encoded.split(",", -1);
		boolean oldFormat = parts.length == 81 && parts[0].equals("1");
		if (!oldFormat && (parts.length != 84 || !parts[0].equals("2"))) {
			return false;
		}

		int[] parsed = new int[8 + 24 * 3 + 3];
		// Defaults for the cape and relogin words, which the 81-part format (tag plus 80 values)
		// never fills; extras stays 0.
		parsed[81] = 30;
		parsed[82] = 10;
		for (int i = 0, j = 1; i < parsed.length && j < parts.length; i++) {
			// the old format has no extras, cape and relogin words
			if (oldFormat && i >= 80) {
				break;
			}
			try {
				parsed[i] = Integer.parseInt(parts[j++]);
			} catch (NumberFormatException ignored) {
				return false;
			}
		}
		// Every check runs before any field is assigned, so a rejected string leaves the defaults
		// from clear(); mode and activate at 0 and 1 are parsed but never checked or kept.
		if (parsed[80] < 0 || parsed[80] > 63 || parsed[81] < 10
				|| parsed[81] > 60 || parsed[82] < 10 || parsed[82] > 600
				|| parsed[3] < 1000 || parsed[3] > 5000
				|| parsed[4] < 1 || parsed[4] > 120 || parsed[5] < 1
				|| parsed[5] > 120 || parsed[6] < 0 || parsed[6] > 127
				|| parsed[7] < 0 || parsed[7] > 1) {
			return false;
		}
		for (int i = 0; i < 24; i++) {
			int offset = 8 + i * 3;
			// First-half slots allow positions 0–254, second-half slots 0–179.
			int maxMap = i < 12 ? 255 : 180;
			if (parsed[offset] < 0 || parsed[offset] >= maxMap
					|| parsed[offset + 1] < 0) {
				return false;
			}
			if (parsed[offset + 2] < 0 || parsed[offset + 2] > 9999) {
				return false;
			}
		}

		range = parsed[3];
		levelMin = parsed[4];
		levelMax = parsed[5];
		ranks = parsed[6];
		levelLimit = parsed[7] != 0;
		extras = parsed[80];
		capeSeconds = parsed[81];
		reloginSeconds = parsed[82];
		for (int i = 0; i < 24; i++) {
			position[i] = parsed[8 + i * 3];
			identity[i] = parsed[9 + i * 3];
			interval[i] = parsed[10 + i * 3];
		}
		return true;
	}

	void assign(int slot, int pos, int id, int every) {
		if (slot < 0 || slot >= 24) {
			return;
		}
		// Clearing any other occupied slot in the same half that has this position keeps positions
		// unique per half; e.g. assigning pos 5 to slot 3 empties slot 7 if it held pos 5, while
		// slot 15 is left alone.
		int begin = slot < 12 ? 0 : 12;
		int end = slot < 12 ? 12 : 24;
		for (int i = begin; i < end; i++) {
			if (i != slot && identity[i] != 0 && position[i] == pos) {
				remove(i);
			}
		}
		position[slot] = pos;
		identity[slot] = id;
		// Clamped to 1–9999, so 0 becomes 1 and 12000 becomes 9999, which matches the upper bound
		// load accepts.
		interval[slot] = Math.max(1, Math.min(9999, every));
	}

	void remove(int slot) {
		interval[slot] = 0;
		identity[slot] = 0;
		position[slot] = 0;
	}

	void swap(int first, int second) {
		// Only swaps within one half: slots 3 and 14 give 0 and 1 and are ignored.
		if (first < 0 || second < 0 || first >= 24 || second >= 24
				|| first / 12 != second / 12) {
			return;
		}
		int pos = position[first];
		int id = identity[first];
		int every = interval[first];
		position[first] = position[second];
		identity[first] = identity[second];
		interval[first] = interval[second];
		position[second] = pos;
		identity[second] = id;
		interval[second] = every;
	}

	/**
	 * Maps an item ID to group 1 or 2, using the same IDs as the two rows in
	 * PcAutoPotionSelection, or to 0 for any other item.
	 */
	static int potion(int item) {
		if (item == 70390) {
			return 1;
		}
		if (item == 70391) {
			return 2;
		}
		return switch (item) {
		case 27001, 27002, 27003, 27007 -> 1;
		case 27004, 27005, 27006, 27008 -> 2;
		default -> 0;
		};
	}
}
