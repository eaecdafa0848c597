/*
 * Hit-tests the combination window's slot boxes and builds a preview item from the three filled
 * input slots.
 */
package com.fenlemex.client.mobile;

import java.util.Arrays;

final class PcCombinationModel {
    /**
     * Each row is x, y, width, height, and the row index is the slot number.
     */
    static final int[][] BOXES = {
        {86, 42, 31, 31},
        {36, 98, 31, 96},
        {137, 98, 31, 96},
        {87, 215, 31, 96}
    };

    static int slotAt(float x, float y, boolean firstSlotFilled) {
        // If firstSlotFilled is false, only slot 0 is tested; if true, slots 0 to 2 are tested.
        // Box 3 is never hit-tested here.
        int last = firstSlotFilled ? 3 : 1;
        for (int slot = 0; slot < last; slot++) {
            int[] b = BOXES[slot];
            // Right and bottom edges are exclusive, so x = 117 (86 + 31) misses slot 0.
            if (x >= b[0] && y >= b[1] && x < b[0] + b[2] && y < b[1] + b[3]) return slot;
        }
        return -1;
    }

    static PcItemDetail preview(PcItemDetail[] slots, boolean jewelry) {
        if (slots == null || slots.length < 3 || slots[0] == null || slots[1] == null
                || slots[2] == null) return null;
        int[] source = slots[1].words;
        int[] material = slots[2].words;
        // Word 0 must be the same in all three slots, or there is no preview.
        if (slots[0].words[0] != source[0] || material[0] != source[0]) return null;
        // Working on a copy of length 58 leaves the slot's own words unchanged and makes sure
        // indices up to 57 exist.
        int[] words = Arrays.copyOf(source, PcItemDetail.WORDS);
        words[4] = 1;
        words[9] = 0;
        words[10] = material[10];
        // A non-jewelry result keeps the source's words 11 to 16; words 17 to 57 always come from
        // the material.
        if (jewelry) System.arraycopy(material, PcItemDetail.SOCKET_START, words, PcItemDetail.SOCKET_START, 6);
        System.arraycopy(material, PcItemDetail.ATTR_START, words, PcItemDetail.ATTR_START, PcItemDetail.WORDS - PcItemDetail.ATTR_START);
        return PcItemDetail.parse(words, words[1], words[2], words[3]);
    }
}
