/*
 * Decides whether a clearing item can be used on a selected target. It first classes the source by
 * vnum, then checks the target's type strings and the words in the target's item detail.
 */
package com.fenlemex.client.mobile;

final class PcClearUsePolicy {
    private static final int ACCE_SCROLL_1 = 39046;
    private static final int ACCE_SCROLL_2 = 90000;
    private static final int LOOK_CLEAR = 72325;
    private static final int MOUNT_REVERSAL = 72343;

    static final int NONE = 0;
    static final int ACCE = 1;
    static final int CHANGE_LOOK = 2;

    private PcClearUsePolicy() {}

    static int kind(PcItemProto.Entry item) {
        if (item == null) return NONE;
        // The two ACCE vnums count only as ITEM_USE with subtype USE_SPECIAL; with any other type
        // they are NONE. The change-look vnums below match on vnum alone.
        if (item.vnum == ACCE_SCROLL_1 || item.vnum == ACCE_SCROLL_2) {
            return "ITEM_USE".equals(item.type)
                    && "USE_SPECIAL".equals(item.subType) ? ACCE : NONE;
        }
        if (item.vnum == LOOK_CLEAR || item.vnum == MOUNT_REVERSAL) return CHANGE_LOOK;
        return NONE;
    }

    static boolean canUse(PcItemProto.Entry source, PcItemProto.Entry target,
            PcItemDetail targetDetail, int targetWindow) {
        // Word 3 of the target detail must equal the target's vnum; if it does not, every kind is
        // refused.
        if (target == null || targetDetail == null
                || targetDetail.words[3] != target.vnum) return false;
        int kind = kind(source);
        // A null source has kind NONE and returns false at the next check, so source.vnum further
        // down is only read for a non-null source.
        if (kind == ACCE) {
            return targetWindow == 1
                    && "ITEM_COSTUME".equals(target.type)
                    && "COSTUME_ACCE".equals(target.subType)
                    && targetDetail.words[PcItemDetail.SOCKET_START] > 0;
        }
        // Change-look also needs window 1 and a nonzero word 9 in the target detail.
        if (kind != CHANGE_LOOK || targetWindow != 1 || targetDetail.words[9] == 0) return false;
        boolean mount = "ITEM_COSTUME".equals(target.type)
                && "COSTUME_MOUNT".equals(target.subType);
        // MOUNT_REVERSAL accepts only mount costumes, while LOOK_CLEAR accepts any target that is
        // not a mount costume.
        return source.vnum == MOUNT_REVERSAL ? mount : !mount;
    }
}
