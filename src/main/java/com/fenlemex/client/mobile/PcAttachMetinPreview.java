/*
 * Predicts the target item's sockets after a stone is attached, without changing the inventory
 * array. It returns null when the two masks share no bit, when the target is not in window 1, when
 * source and target share a cell, or when either item is not found. For example, masks 4 and 6
 * share bit 4, while 1 and 2 share none.
 */
package com.fenlemex.client.mobile;

import java.util.Arrays;

/** Predicts the target item's sockets after a metin stone is attached. */
final class PcAttachMetinPreview {
    private PcAttachMetinPreview() {}

    static int[] sockets(int sourceMode, int targetMode, int targetWindow, int[] items,
                         int sourceCell, int sourceVnum, int targetCell, int targetVnum) {
        if (sourceMode == 0 || targetMode == 0 || (sourceMode & targetMode) == 0
                || targetWindow != 1 || sourceCell == targetCell
                || PcInventoryState.itemOffset(items, 1, sourceCell, sourceVnum) < 0) {
            return null;
        }
        int offset = PcInventoryState.itemOffset(items, targetWindow, targetCell, targetVnum);
        if (offset < 0) return null;
        // Copies six ints starting four past the item's offset; only the first three are checked
        // for a free socket.
        int[] sockets = Arrays.copyOfRange(items, offset + PcInventoryState.SOCKET_OFFSET, offset + PcInventoryState.SOCKET_OFFSET + PcInventoryState.SOCKET_COUNT);
        for (int slot = 0; slot < 3; ++slot) {
            // The first of those three slots holding 1 or 2 takes the stone's vnum; if none does,
            // no preview exists.
            if (sockets[slot] == 1 || sockets[slot] == 2) {
                sockets[slot] = sourceVnum;
                return sockets;
            }
        }
        return null;
    }
}
