/*
 * Holds dragon soul rules keyed on vnum digits: kind, grade, step and strength. bag and fitsBag
 * map a soul to its flat page of slots. fee, canRefine and compatible apply the rules of each
 * refine mode, where 0 works on grade, 1 on step, 2 on strength, and anything else on grade 5.
 * material maps refine items to a mode, and useOn decides whether a source item can be used on a
 * target detail.
 */
package com.fenlemex.client.mobile;

final class PcDragonSoulRules {
    static final int START = 32;
    static final int PAGE_SIZE = 32;
    static final int BAG = 5;
    static final int EQUIPMENT = 2;
    static final int GRADES = 6;
    static final int DECK_SIZE = 7;
    /**
     * Indexed by grade 0 to 4; grade 5 costs 0 in mode 0.
     */
    private static final int[] GRADE_FEE = {
            30000, 50000, 70000, 100000, 150000
    };
    private static final int[] STEP_FEE = {
            20000, 30000, 40000, 50000
    };
    /**
     * Maximum strength for mode 2, indexed [grade][step]: six grade rows by five step columns.
     */
    private static final int[][] MAX = {
            {2, 2, 3, 3, 4}, {3, 3, 3, 4, 4}, {4, 4, 4, 4, 4},
            {4, 4, 4, 4, 5}, {4, 4, 4, 5, 6}, {4, 4, 4, 5, 6}
    };

    private PcDragonSoulRules() {
    }

    /**
     * Pages of 32 slots, ordered by kind and then grade; kind 1, grade 2, slot 3 gives
     * (1*6+2)*32+3 = 259.
     */
    static int bag(int kind, int grade, int slot) {
        return (kind * GRADES + grade) * PAGE_SIZE + slot;
    }

    /**
     * For example, vnum 112340 gives kind 0, grade 2, step 3 and strength 4.
     */
    static int kind(int vnum) {
        return vnum / 10000 - 11;
    }

    static int grade(int vnum) {
        return vnum / 1000 % 10;
    }

    static int step(int vnum) {
        return vnum / 100 % 10;
    }

    static int strength(int vnum) {
        return vnum / 10 % 10;
    }

    static boolean valid(int vnum, boolean equipment) {
        // Equipped souls allow kind 0 to 6 and bag souls 0 to 5; the grade and step limits keep
        // MAX and attrCount indexes in range.
        return kind(vnum) >= 0 && kind(vnum) < (equipment ? DECK_SIZE : GRADES)
                && grade(vnum) < GRADES && step(vnum) < 5
                && strength(vnum) <= 6;
    }

    static boolean fitsBag(int vnum, int index) {
        // The index must lie inside the 32-slot page for the soul's kind and grade.
        return index >= bag(kind(vnum), grade(vnum), 0)
                && index < bag(kind(vnum), grade(vnum), PAGE_SIZE);
    }

    static int fee(int mode, int vnum, int refiningItem) {
        if (mode == 0) {
            return grade(vnum) < 5 ? GRADE_FEE[grade(vnum)] : 0;
        }
        if (mode == 1) {
            return step(vnum) < 4 ? STEP_FEE[step(vnum)] : 0;
        }
        if (mode == 2) {
            // refiningItem 0, 1 or 2 costs 10000, 20000 or 30000, and any other value costs 0; an
            // unknown mode costs 500000.
            return refiningItem >= 0 && refiningItem < 3
                    ? 10000 * (refiningItem + 1) : 0;
        }
        return 500000;
    }

    static int attrCount(int vnum) {
        // Powers of three by step; a step above 4 would index past the array.
        return new int[]{1, 3, 9, 27, 81}[step(vnum)];
    }

    static boolean canRefine(int mode, int vnum) {
        if (!valid(vnum, true)) {
            return false;
        }
        if (mode == 0) {
            return grade(vnum) < 5;
        }
        if (mode == 1) {
            return step(vnum) < 4;
        }
        if (mode == 2) {
            // For example, grade 4 at step 4 allows strength below 6.
            return strength(vnum) < MAX[grade(vnum)][step(vnum)];
        }
        return grade(vnum) == 5;
    }

    static boolean compatible(int mode, int source, int target) {
        // The target must be refinable, the source must share its kind and grade, and mode 1 also
        // needs the same step.
        return canRefine(mode, target) && kind(source) == kind(target)
                && grade(source) == grade(target)
                && (mode != 1 || step(source) == step(target));
    }

    static int material(PcItemProto.Entry e) {
        if (e == null || !e.type.equals("ITEM_MATERIAL")) {
            return -1;
        }
        if (e.subType.equals("MATERIAL_DS_REFINE_NORMAL")) return 0;
        if (e.subType.equals("MATERIAL_DS_REFINE_BLESSED")) return 1;
        if (e.subType.equals("MATERIAL_DS_REFINE_HOLLY")) return 2;
        return -1;
    }

    static boolean isSoul(PcItemProto.Entry e) {
        return e != null && e.type.equals("ITEM_DS");
    }

    static boolean useOn(PcItemProto.Entry source, PcItemDetail target) {
        if (source == null || target == null) return false;
        int cell = target.words[1];
        // A window of -2 is treated as window 0.
        int window = target.words[7] == -2 ? 0 : target.words[7];
        if (source.type.equals("ITEM_USE")
                && (source.subType.equals("USE_TIME_CHARGE_PER")
                || source.subType.equals("USE_TIME_CHARGE_FIX"))) {
            return true;
        }
        // Extract items work only in window 0: soul extraction on cell 2, heart extraction on cell
        // 5.
        if (source.type.equals("ITEM_EXTRACT") && window == 0) {
            return cell == 2 && source.subType.equals("EXTRACT_DRAGON_SOUL")
                    || cell == 5 && source.subType.equals("EXTRACT_DRAGON_HEART");
        }
        // 50263 needs window 0 and a target of grade 3 or more; 50264 and 50262 need a nonzero
        // window.
        return (source.vnum == 50263 && window == 0 && grade(target.words[3]) >= 3)
                || ((source.vnum == 50264 || source.vnum == 50262) && window != 0);
    }
}
