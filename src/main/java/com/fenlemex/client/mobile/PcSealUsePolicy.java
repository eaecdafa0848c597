/*
 * Pure checks on a scroll's item prototype and on an owned item's data words. They decide whether
 * a binding or unbinding scroll can be used on that item.
 */
package com.fenlemex.client.mobile;

/**
 * Decides whether a seal or unseal scroll can be used on an item.
 */
final class PcSealUsePolicy {
    static final int BINDING_VNUM = 50263;
    static final int UNBINDING_VNUM = 50264;
    static final int MALL_UNBINDING_VNUM = 50262;
    private PcSealUsePolicy() {}

    /**
     * A scroll can match by vnum or by USE_BIND/USE_UNBIND subtype.
     */
    static boolean handles(PcItemProto.Entry scroll) {
        if (scroll == null || !"ITEM_USE".equals(scroll.type)) return false;
        return scroll.vnum == BINDING_VNUM ||
                scroll.vnum == UNBINDING_VNUM ||
                scroll.vnum == MALL_UNBINDING_VNUM ||
                "USE_BIND".equals(scroll.subType) ||
                "USE_UNBIND".equals(scroll.subType);
    }

    static boolean canUse(PcItemProto.Entry scroll, PcItemProto.Entry item,
                          PcItemDetail owned) {
        // words[3] must hold the target's vnum, so stale or mismatched item data is rejected.
        if (!handles(scroll) || item == null || owned == null || owned.words[3] != item.vnum) {
            return false;
        }
        // Only the three listed vnums can pass from here on, so a scroll matched only by its
        // subtype gives false. Binding needs words[7] to be zero and unbinding needs it nonzero.
        if (scroll.vnum == BINDING_VNUM) {
            return owned.words[7] == 0 && canSealTarget(item);
        }
        return (scroll.vnum == UNBINDING_VNUM ||
                scroll.vnum == MALL_UNBINDING_VNUM) &&
                owned.words[7] != 0;
    }

    /**
     * Armor, belts and ITEM_DS items always qualify. Costumes qualify unless they are mounts, and
     * weapons unless they are arrows, mount spears, quivers or bouquets.
     */
    private static boolean canSealTarget(PcItemProto.Entry item) {
        switch (item.type) {
            case "ITEM_ARMOR":
            case "ITEM_BELT":
            case "ITEM_DS":
                return true;
            case "ITEM_COSTUME":
                return !"COSTUME_MOUNT".equals(item.subType);
            case "ITEM_WEAPON":
                return !"WEAPON_ARROW".equals(item.subType) &&
                        !"WEAPON_MOUNT_SPEAR".equals(item.subType) &&
                        !"WEAPON_QUIVER".equals(item.subType) &&
                        !"WEAPON_BOUQUET".equals(item.subType);
            default:
                return false;
        }
    }
}
