/*
 * Decides whether an aura-clear or set-clear item may be hovered or dropped onto a target item.
 * kind() classifies the source by vnum, and for aura also by type and subtype. canHover() checks
 * the source detail words against the target, and canDrop() adds one more condition for aura.
 */
package com.fenlemex.client.mobile;

/** Decides whether an aura or set clear item may be dropped onto a target item. */
final class PcAuraSetClearPolicy {
    static final int NONE = 0;
    static final int AURA = 1;
    static final int SET = 2;
    private static final int AURA_CLEAR_VNUM = 89999;
    private static final int SET_CLEAR_VNUM = 39115;

    private PcAuraSetClearPolicy() {}

    static int kind(PcItemProto.Entry item) {
        if (item == null) return NONE;
        if (item.vnum == AURA_CLEAR_VNUM) {
            return "ITEM_USE".equals(item.type) && "USE_SPECIAL".equals(item.subType)
                    ? AURA : NONE;
        }
        // The set kind also requires PcTooltipLocale.setItemEnabled(); when that is off, the set
        // vnum counts as NONE.
        return item.vnum == SET_CLEAR_VNUM && PcTooltipLocale.setItemEnabled()
                ? SET : NONE;
    }

    static boolean canHover(PcItemProto.Entry source, PcItemProto.Entry target,
                            PcItemDetail sourceDetail, int targetTab) {
        // Detail word 3 must match the target's vnum before either kind is considered.
        if (target == null || sourceDetail == null || sourceDetail.words[3] != target.vnum) {
            return false;
        }
        if (kind(source) == AURA) {
            // Aura clearing needs target tab 1, an ITEM_COSTUME/COSTUME_AURA target and a positive
            // word 11. Set clearing only needs a positive word 10.
            return targetTab == 1 && "ITEM_COSTUME".equals(target.type)
                    && "COSTUME_AURA".equals(target.subType)
                    && sourceDetail.words[11] > 0;
        }
        return kind(source) == SET && sourceDetail.words[10] > 0;
    }

    static boolean canDrop(PcItemProto.Entry source, PcItemProto.Entry target,
                           PcItemDetail sourceDetail, int targetTab) {
        // For aura, a drop also needs detail word 7 to be zero; set drops accept whatever hover
        // accepts.
        return canHover(source, target, sourceDetail, targetTab)
                && (kind(source) != AURA || sourceDetail.words[7] == 0);
    }
}
