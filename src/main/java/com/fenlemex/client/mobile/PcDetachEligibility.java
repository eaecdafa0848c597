/*
 * Decides whether an item can be detached. It requires both role flags, target window 1, two different
 * cells, both items found in the inventory, and a target with at least one socket value above 2
 * other than 28960.
 */
package com.fenlemex.client.mobile;

final class PcDetachEligibility {
	private PcDetachEligibility() {
	}

	static boolean canDetach(boolean scrollListed, boolean targetListed, int targetWindow, int[] items, int scrollCell, int scrollVnum, int targetCell, int targetVnum) {
		if (!scrollListed || !targetListed || targetWindow != 1) return false;
		if (scrollCell == targetCell || PcInventoryState.itemOffset(items, 1, scrollCell, scrollVnum) < 0) return false;
		int target = PcInventoryState.itemOffset(items, targetWindow, targetCell, targetVnum);
		if (target < 0) return false;
		// Checks six socket ints stored four slots past the item's offset.
		for (int socket = 0; socket < PcInventoryState.SOCKET_COUNT; socket++) {
			int value = items[target + PcInventoryState.SOCKET_OFFSET + socket];
			if (value > 2 && value != 28960) return true;
		}
		return false;
	}
}
