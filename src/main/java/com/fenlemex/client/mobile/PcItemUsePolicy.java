/*
 * Decides whether a vnum needs a confirmation prompt before use.
 */
package com.fenlemex.client.mobile;

import java.util.Arrays;

/** Item vnums that ask for confirmation before use. */
final class PcItemUsePolicy {
    // Must stay sorted for the binary search.
    private static final int[] CONFIRM_WHEN_USE_VNUMS = {
            38007,
            70608, 70611,
            72327, 72328, 72329,
            80014, 80015, 80016, 80017,
            80022, 80023, 80024, 80025
    };

    private PcItemUsePolicy() {}

    static boolean requiresConfirmation(int vnum) {
        // binarySearch returns a non-negative index only for a listed vnum.
        return Arrays.binarySearch(CONFIRM_WHEN_USE_VNUMS, vnum) >= 0;
    }
}
