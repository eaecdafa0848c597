/*
 * Works out a ride state from an extras array and item prototype data, without any other state.
 */
package com.fenlemex.client.mobile;

/** Decides the ride state for a mount costume. */
final class PcRidePolicy {
    /**
     * Returns 2 if extras[0] is set, 1 if extras[1] is set or the mount vnum
     * appears from extras[4] on, otherwise 0.
     */
    static int state(int[] extras, PcItemProto.Entry entry, PcItemProto.Entry costumeDetail) {
        // Arrays shorter than 4 give 0 even when extras[0] or extras[1] is set.
        if (extras == null || extras.length < 4) return 0;
        if (extras[0] != 0) return 2;
        if (extras[1] != 0) return 1;
        if (entry == null || !"ITEM_COSTUME".equals(entry.type) ||
                !"COSTUME_MOUNT".equals(entry.subType)) return 0;
        // The costume detail entry, when given, supplies the apply list instead of the item's own
        // entry.
        PcItemProto.Entry apply = costumeDetail == null ? entry : costumeDetail;
        int mountVnum = 0;
        // Only the first APPLY_MOUNT value is used.
        for (int i = 0; i < apply.applyTypes.length; i++) {
            if ("APPLY_MOUNT".equals(apply.applyTypes[i])) {
                mountVnum = apply.applyValues[i];
                break;
            }
        }
        if (mountVnum <= 0) return 0;
        // Matching begins at index 4, so indices 0 to 3 are never compared with the mount vnum.
        for (int i = 4; i < extras.length; i++) {
            if (extras[i] == mountVnum) return 1;
        }
        return 0;
    }

    private PcRidePolicy() {}
}
