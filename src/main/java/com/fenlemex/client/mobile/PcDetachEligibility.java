/*
 * Decides whether an item can be detached. It requires both role flags, source 1, two different
 * sources, both items found in the inventory, and a target with at least one socket value above 2
 * other than 28960.
 */
package com.fenlemex.client.mobile;

final class PcDetachEligibility {
	private PcDetachEligibility() {
	}

	static boolean canDetach(boolean targetSocket, boolean scrollSource, int source, int[] items, int primarySource, int primaryValue, int secondarySource, int secondaryValue) {
		if (!targetSocket || !scrollSource || source != 1) return false;
		if (primarySource == secondarySource || PcInventoryState.itemOffset(items, 1, primarySource, primaryValue) < 0) return false;
		int target = PcInventoryState.itemOffset(items, source, secondarySource, secondaryValue);
		if (target < 0) return false;
		// Checks six socket ints stored four slots past the item's offset.
		for (int socket = 0; socket < 6; socket++) {
			int value = items[target + 4 + socket];
			if (value > 2 && value != 28960) return true;
		}
		return false;
	}
}
