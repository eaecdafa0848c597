/*
 * Decides whether a use-item can be applied directly to a hovered item. handles limits this to
 * ITEM_USE sources with one of seven subtypes. canUse then checks the target's proto entry and the
 * numbered words of its PcItemDetail against rules for each subtype.
 */
package com.fenlemex.client.mobile;

final class PcDirectUseHoverPolicy {
    private PcDirectUseHoverPolicy() {
    }

    static boolean handles(PcItemProto.Entry source) {
        return source != null && "ITEM_USE".equals(source.type)
                && switch (source.subType) {
            case "USE_CHANGE_ATTRIBUTE", "USE_CHANGE_ATTRIBUTE2", "USE_ADD_ATTRIBUTE",
                 "USE_ADD_ATTRIBUTE2", "USE_PUT_INTO_BELT_SOCKET",
                 "USE_CLEAN_SOCKET", "USE_SELECT_ATTRIBUTE" -> true;
            default -> false;
        };
    }

    static boolean canUse(PcItemProto.Entry source, PcItemProto.Entry item,
                          PcItemDetail detail) {
        // The detail must describe this same item, so words[3] has to equal item.vnum.
        if (!handles(source) || item == null || detail == null
                || detail.words[3] != item.vnum) {
            return false;
        }
        if ("USE_PUT_INTO_BELT_SOCKET".equals(source.subType)) {
            return "ITEM_BELT".equals(item.type);
        }
        boolean weapon = "ITEM_WEAPON".equals(item.type);
        if (!weapon && !"ITEM_ARMOR".equals(item.type)) {
            return false;
        }
        if ("USE_CLEAN_SOCKET".equals(source.subType)) {
            // A clean-socket source applies only when one of words 11 to 16 holds 28960.
            for (int slot = 0; slot < 6; ++slot) {
                if (detail.words[PcItemDetail.SOCKET_START + slot] == 28960) {
                    return true;
                }
            }
            return false;
        }
        // A nonzero words[7] rejects every remaining subtype.
        if (detail.words[7] != 0) {
            return false;
        }
        boolean enchantment = "USE_CHANGE_ATTRIBUTE".equals(source.subType)
                || "USE_SELECT_ATTRIBUTE".equals(source.subType)
                || "USE_CHANGE_ATTRIBUTE2".equals(source.subType);
        // Change and select subtypes are blocked by ANTI_ENCHANT; add subtypes are blocked by
        // ANTI_REINFORCE.
        if (containsFlag(item.antiFlags,
                enchantment ? "ANTI_ENCHANT" : "ANTI_REINFORCE")) {
            return false;
        }
        int filled = 0;
        // Counts the nonzero words among 17, 20, 23 and so on up to 35, seven entries three words
        // apart.
        for (int slot = 0; slot < 7; ++slot) {
            if (detail.words[PcItemDetail.ATTR_START + slot * 3] != 0) {
                ++filled;
            }
        }
        // For example, with filled = 4, ADD_ATTRIBUTE fails, ADD_ATTRIBUTE2 and CHANGE pass, and
        // CHANGE2 needs at least 6 on armor or on a weapon that is not an arrow or quiver.
        return switch (source.subType) {
            case "USE_CHANGE_ATTRIBUTE2" ->
                    filled >= 6 && (!weapon || (!"WEAPON_ARROW".equals(item.subType)
                            && !"WEAPON_QUIVER".equals(item.subType)));
            case "USE_CHANGE_ATTRIBUTE", "USE_SELECT_ATTRIBUTE" -> filled > 0;
            case "USE_ADD_ATTRIBUTE" -> filled < 4;
            case "USE_ADD_ATTRIBUTE2" -> filled == 4;
            default -> false;
        };
    }

    /**
     * The mask is split on "|" and each part trimmed, so "ANTI_DROP | ANTI_ENCHANT" matches
     * ANTI_ENCHANT; a null mask has no flags.
     */
    private static boolean containsFlag(String mask, String flag) {
        if (mask == null) {
            return false;
        }
        for (String part : mask.split("\\|")) {
            if (flag.equals(part.trim())) {
                return true;
            }
        }
        return false;
    }
}
