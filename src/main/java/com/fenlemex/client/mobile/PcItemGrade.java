/*
 * Derives a display grade for weapon, armor and dragon-soul protos and returns -1 for every other
 * type. A number after the last '+' in the name wins when it is in 0 to 200. A dragon-soul name
 * without one falls back to the vnum's tens digit.
 */
package com.fenlemex.client.mobile;

final class PcItemGrade {
    /** Explicit client grade, or the PC dragon-soul grade code. */
    static int value(PcItemProto.Entry proto) {
        if (proto == null) return -1;
        if (!"ITEM_WEAPON".equals(proto.type) && !"ITEM_ARMOR".equals(proto.type)
                && !"ITEM_DS".equals(proto.type)) return -1;
        String name = proto.name.trim();
        int marker = name.lastIndexOf('+');
        // For example, "Blade+7" gives 7 and "Blade+250" gives -1; a dragon-soul with vnum 110450
        // and no numeric suffix gives 11045 % 10 = 5.
        if (marker >= 0) {
            try {
                int value = Integer.parseInt(name.substring(marker + 1));
                return value >= 0 && value <= 200 ? value : -1;
            } catch (NumberFormatException ignored) {
                if (!"ITEM_DS".equals(proto.type)) return -1;
            }
        } else if (!"ITEM_DS".equals(proto.type)) return -1;
        // Dragon-soul entries store their grade in the VNUM tens digit.
        return proto.vnum / 10 % 10;
    }
}
