/*
 * Decides from an item's flag word whether it can be applied to another item.
 */
package com.fenlemex.client.mobile;

final class PcApplicableUsePolicy {
    static final int ITEM_FLAG_APPLICABLE = 0x2000;

    private PcApplicableUsePolicy() {}

    static boolean isApplicable(PcItemDetail item) {
        return item != null
                && (item.words[5] & ITEM_FLAG_APPLICABLE) == ITEM_FLAG_APPLICABLE;
    }

    static boolean canUse(PcItemDetail item, PcItemDetail target) {
        return isApplicable(item)
                && target != null
                && (item.words[1] != target.words[1] || item.words[2] != target.words[2]);
    }
}
