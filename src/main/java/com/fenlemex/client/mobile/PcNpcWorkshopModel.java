/*
 * Holds static rules for a three-slot workshop whose state is a 196-word array, with the mode in
 * `state[4]` and the sub-mode in `state[5]`. The box tables give each slot's rectangle per mode
 * and grade, and `slotAt` hit-tests against them. `detail` extracts each slot's 58-word item row.
 * `role` and `allowed` decide where an item may be placed. `allowed` first applies common
 * rejections, then branches by mode using the prototype predicates `body`, `weapon`, `look`,
 * `pair` and `drain`, and the `AURA` level table.
 */
package com.fenlemex.client.mobile;

import java.util.Arrays;

/** Slot layouts and placement rules for the look, acce and aura workshop. */
final class PcNpcWorkshopModel {
    /**
     * 16 header words plus three slot rows of 58 words: 16+3*58=196.
     */
    static final int WORDS = 196;
    /**
     * Each box is {x, y, width, height} in window units.
     */
    static final int[][] LOOK = {{38, 58, 31, 96}, {137, 58, 31, 96}, {87, 164, 31, 31}};
    static final int[][] COMBINE = {{90, 45, 32, 32}, {90, 98, 32, 32}, {90, 153, 32, 32}};
    static final int[][] ABSORB = {{38, 79, 31, 31}, {137, 46, 31, 96}, {87, 164, 31, 31}};
    static final int[][] GROW = {{62, 66, 31, 31}, {154, 66, 31, 31}};
    /**
     * Columns 0 and 1 are an inclusive level range, column 2 is the step bound, column 3 is the
     * required vnum, and column 4 is the minimum count that `allowed` checks. The level-250 row
     * ends the table.
     */
    static final int[][] AURA = {
            {1, 49, 1000, 30617, 10, 5000000, 100}, {50, 99, 2000, 31136, 10, 5000000, 100},
            {100, 149, 4000, 31137, 10, 5000000, 100}, {150, 199, 8000, 31138, 10, 8000000, 100},
            {200, 249, 16000, 31138, 20, 10000000, 100}, {250, 250, 0, 0, 0, 0, 0}};

    static int[] aura(int level) {
        // A linear search that returns null for levels outside 1..250, such as 0 or 251.
        for (int[] r : AURA) if (level >= r[0] && level <= r[1]) return r;
        return null;
    }

    /**
     * Mode 1 with grade 0 uses COMBINE, and mode 2 with grade above 0 uses GROW. Everything else,
     * including unknown modes, falls to ABSORB.
     */
    static int[][] boxes(int mode, int grade) {
        if (mode == 0) return LOOK;
        if (mode == 1 && grade == 0) return COMBINE;
        if (mode == 2 && grade > 0) return GROW;
        return ABSORB;
    }

    static int slotAt(int mode, int grade, float x, float y) {
        int[][] b = boxes(mode, grade);
        for (int i = 0; i < b.length; i++) {
            // Outside mode 0 only the first two boxes can be hit. Right and bottom edges are
            // exclusive, so in mode 0 the point (40,60) hits slot 0.
            if (mode != 0 && i >= 2) continue;
            if (x >= b[i][0] && y >= b[i][1] && x < b[i][0] + b[i][2] && y < b[i][1] + b[i][3]) return i;
        }
        return -1;
    }

    static PcItemDetail detail(int[] state, int slot) {
        if (state == null || state.length != WORDS || slot < 0 || slot > 2) return null;
        // Slot s occupies words 16+58s to 16+58s+57, so slot 1 is words 74..131. A row whose word
        // 3 is not positive counts as an empty slot.
        int[] row = Arrays.copyOfRange(state, 16 + slot * PcItemDetail.WORDS, 16 + (slot + 1) * PcItemDetail.WORDS);
        return row[3] <= 0 ? null : PcItemDetail.parse(row, row[1], row[2], row[3]);
    }

    static int role(int[] state, int item) {
        if (state == null || state.length != WORDS || state[1] == 0) return 0;
        // Scans the (item, count) pairs at `state[6+2i]` and `state[7+2i]`: three pairs in mode 0
        // and two otherwise. A match in the first occupied pair gives 1, a later one gives 2, and
        // no match or `state[1]` of 0 gives 0.
        for (int i = 0, n = state[4] == 0 ? 3 : 2; i < n; i++)
            if (state[7 + i * 2] > 0 && state[6 + i * 2] == item) {
                return i == 0 ? 1 : 2;
            }
        return 0;
    }

    static int drain(PcItemProto.Entry proto) {
        if (proto == null) return 0;
        for (int i = 0; i < proto.applyTypes.length; i++)
            if ("APPLY_ACCEDRAIN_RATE".equals(proto.applyTypes[i])) return proto.applyValues[i];
        return 0;
    }

    static boolean body(PcItemProto.Entry proto) {
        return proto != null && ("ARMOR_BODY".equals(proto.subType) || "COSTUME_BODY".equals(proto.subType));
    }

    static boolean weapon(PcItemProto.Entry proto) {
        int sub = proto == null ? -1 : weaponType(proto.subType);
        return proto != null && "ITEM_WEAPON".equals(proto.type)
                && ((sub >= 0 && sub <= 5) || sub == 8);
    }

    static boolean look(PcItemProto.Entry proto, int sub) {
        return proto != null && (sub == 1 ? "COSTUME_MOUNT".equals(proto.subType)
                : body(proto) || weapon(proto) || "COSTUME_WEAPON".equals(proto.subType));
    }

    static boolean pair(PcItemProto.Entry source, PcItemProto.Entry result) {
        if (source == null || result == null || source.vnum == result.vnum) return false;
        // Differing types pair only body with body, or a costume weapon with a real weapon whose
        // weaponType equals the costume's `values[3]`.
        if (!source.type.equals(result.type))
            return body(source) && body(result) || "COSTUME_WEAPON".equals(source.subType)
                    && weapon(result) && source.values[3] == weaponType(result.subType)
                    || "COSTUME_WEAPON".equals(result.subType) && weapon(source)
                    && result.values[3] == weaponType(source.subType);
        // Within one type, the sub-types must match. Armour and weapons also need identical
        // anti-flags, opposite gender restrictions never pair, and costume weapons must agree on
        // `values[3]`.
        if (!source.subType.equals(result.subType)) return false;
        if (("ITEM_ARMOR".equals(source.type) || weapon(source)) && !source.antiFlags.equals(result.antiFlags)) return false;
        if (source.antiFlags.contains("ANTI_FEMALE") && result.antiFlags.contains("ANTI_MALE")
                || source.antiFlags.contains("ANTI_MALE") && result.antiFlags.contains("ANTI_FEMALE"))
            return false;
        return !"COSTUME_WEAPON".equals(source.subType) || source.values[3] == result.values[3];
    }

    static int weaponType(String subType) {
        String[] values = {"WEAPON_SWORD", "WEAPON_DAGGER", "WEAPON_BOW", "WEAPON_TWO_HANDED",
                "WEAPON_BELL", "WEAPON_FAN", "WEAPON_ARROW", "WEAPON_MOUNT_SPEAR",
                "WEAPON_CLAW", "WEAPON_QUIVER"};
        // Returns the position in the list, or -1 for an unknown or null sub-type.
        for (int i = 0; i < values.length; i++) if (values[i].equals(subType)) return i;
        return -1;
    }

    static boolean allowed(int[] state, int slot, PcItemDetail item,
                           PcItemProto.Entry proto, PcItemProto.Entry source) {
        // The common rejections are a malformed state, a slot outside 0..2, `words[1]` not equal
        // to 1, `words[2]` outside 0..854, a nonzero `words[7]`, or a target slot whose count word
        // is already set.
        if (state == null || state.length != WORDS || slot < 0 || slot > 2 || item == null
                || proto == null || item.words[1] != 1 || item.words[2] < 0 || item.words[2] >= PcInventoryState.STORAGE_CELLS
                || item.words[7] != 0 || state[7 + slot * 2] != 0) return false;
        // Rejects an item whose `words[2]` matches the item word of any occupied slot.
        for (int i = 0; i < 3; i++)
            if (state[7 + i * 2] > 0 && state[6 + i * 2] == item.words[2]) return false;
        int mode = state[4], sub = state[5];
        PcItemDetail main = detail(state, 0);
        if (mode == 0) {
            if (slot == 2)
                return sub == 1 ? proto.vnum == 72344 : proto.vnum == 72326 || proto.vnum == 72341;
            return look(proto, sub) && (slot == 0 || main != null && pair(source, proto));
        }
        // Outside mode 0 only slots 0 and 1 are usable, and slot 1 requires an item already in
        // slot 0.
        if (slot > 1 || slot == 1 && main == null) return false;
        if (mode == 1) {
            if (slot != 0 && sub != 0) {
                if (!weapon(proto) && !"ITEM_WEAPON".equals(proto.type) && !"ARMOR_BODY".equals(proto.subType))
                    return false;
                return !wedding(proto.vnum);
            }
            if (!"COSTUME_ACCE".equals(proto.subType)) return false;
            if (sub == 0 && item.words[12] >= 25 || sub == 1 && item.words[11] != 0) return false;
            return slot == 0 || drain(source) == drain(proto);
        }
        if (mode != 2) return false;
        if (slot == 0) {
            if (!"COSTUME_AURA".equals(proto.subType)) return false;
            if (sub == 0) return item.words[11] == 0;
            // `words[12]` packs (level+1000)*100000+step. So 101002500 gives level 10 and step
            // 2500. That lands in the 1..49 row, so sub 1 accepts it because 10<49, while sub 2
            // would need level 49 with a step of at least 1000.
            int level = item.words[12] / 100000 - 1000;
            int step = item.words[12] % 100000;
            int[] target = aura(level);
            if (target == null || level >= 250) return false;
            return sub == 1 ? level < target[1] || step < target[2]
                    : level == target[1] && step >= target[2];
        }
        if (sub == 0) return "ITEM_ARMOR".equals(proto.type) && ("ARMOR_SHIELD".equals(proto.subType)
                || "ARMOR_WRIST".equals(proto.subType) || "ARMOR_NECK".equals(proto.subType)
                || "ARMOR_EAR".equals(proto.subType)) && !wedding(proto.vnum);
        if (sub == 1) return "ITEM_RESOURCE".equals(proto.type) && "RESOURCE_AURA".equals(proto.subType);
        // `main` cannot be null here, because slot 1 was already rejected above when slot 0 is
        // empty.
        int[] target = aura(main.words[12] / 100000 - 1000);
        return target != null && proto.vnum == target[3] && item.words[4] >= target[4];
    }

    static boolean wedding(int vnum) {
        // True for vnums 11901 to 11904, 11911 to 11914, 50201 and 50202.
        return vnum >= 11901 && vnum <= 11904 || vnum >= 11911 && vnum <= 11914
                || vnum == 50201 || vnum == 50202;
    }
}
