/*
 * Decides whether an item may be placed in a flat equipment slot 0-31: costumes go by subtype to
 * slots 14-19, belts to 11, and any other item is decided by its first matching wear flag.
 */
package com.fenlemex.client.mobile;

final class PcEquipmentDropPolicy {
    private PcEquipmentDropPolicy() { }

    static boolean accepts(PcItemProto.Entry item, int flatSlot) {
        return item != null && accepts(item.type, item.subType, item.wearFlags, flatSlot);
    }

    static boolean accepts(String type, String subType,
            String wearFlags, int flatSlot) {
        if (flatSlot < 0 || flatSlot >= 32) return false;
        if ("ITEM_COSTUME".equals(type)) {
            String[] costumeSlots = { "COSTUME_BODY", "COSTUME_HAIR", "COSTUME_MOUNT",
                    "COSTUME_ACCE", "COSTUME_WEAPON", "COSTUME_AURA" };
            for (int i = 0; i < costumeSlots.length; i++) {
                // Subtype position gives the slot, for example COSTUME_MOUNT at index 2 goes to
                // 16; an unknown subtype is refused even if wear flags match.
                if (costumeSlots[i].equals(subType)) return flatSlot == 14 + i;
            }
            return false;
        }
        if ("ITEM_BELT".equals(type)) return flatSlot == 11;
        String[] normalWears = { "WEAR_BODY", "WEAR_HEAD", "WEAR_FOOTS",
                "WEAR_WRIST", "WEAR_WEAPON", "WEAR_NECK", "WEAR_EAR" };
        // Order matters: the first matching flag decides, so WEAR_BODY|WEAR_UNIQUE only fits slot
        // 0.
        for (int i = 0; i < normalWears.length; i++) {
            if (has(wearFlags, normalWears[i])) return flatSlot == i;
        }
        // Either of the two slots 7 and 8 is accepted.
        if (has(wearFlags, "WEAR_UNIQUE")) return flatSlot == 7 || flatSlot == 8;
        if (has(wearFlags, "WEAR_ARROW")) return flatSlot == 9;
        if (has(wearFlags, "WEAR_SHIELD")) return flatSlot == 10;
        if (has(wearFlags, "WEAR_PENDANT")) return flatSlot == 12;
        return has(wearFlags, "WEAR_GLOVE") && flatSlot == 13;
    }

    private static boolean has(String flags, String expected) {
        if (flags == null) return false;
        // Flags are separated by "|" and trimmed, so "WEAR_BODY | WEAR_HEAD" matches both; null
        // flags match nothing.
        for (String flag : flags.split("\\|")) if (expected.equals(flag.trim())) return true;
        return false;
    }
}
