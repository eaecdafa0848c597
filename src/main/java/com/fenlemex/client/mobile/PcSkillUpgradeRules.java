/*
 * Static checks on a skill table row of string fields and an optional info array that decide
 * whether a skill may be levelled up. number parses a field with a fallback, and maximum and
 * levelLimit derive the caps that allowed combines.
 */
package com.fenlemex.client.mobile;

final class PcSkillUpgradeRules {
    private PcSkillUpgradeRules() {
    }

    static int number(String[] skill, int field, int fallback) {
        // A missing, empty or non-numeric field gives the fallback.
        if (skill == null || field >= skill.length || skill[field].isEmpty()) return fallback;
        try {
            return Integer.parseInt(skill[field]);
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    static int maximum(String[] skill, int[] info) {
        // A row without field 30 gives 20; an empty field 30 with field 29 = 30 gives 30; info[1]
        // above 1 overrides both.
        int levelUp = number(skill, 29, 0);
        int maximum = skill != null && skill.length > 30
                ? number(skill, 30, levelUp <= 1 ? 20 : levelUp) : 20;
        return info == null || info[1] <= 1 ? maximum : info[1];
    }

    static int levelLimit(String[] skill, int[] info) {
        // The higher of field 29 and info[2], with 0 standing in for either when absent.
        return Math.max(number(skill, 29, 0), info != null ? info[2] : 0);
    }

    static boolean allowed(String[] skill, int[] info, int level, int grade,
                           int characterLevel, int points, int reqPlan, int plan,
                           boolean max) {
        // At least 11 fields are needed because field 10 is searched for CANNOT_LEVEL_UP.
        if (skill == null || skill.length <= 10 || level < 0 || grade != 0) return false;
        int required = info == null ? 1 : info[0];
        // With max set the cap is 20 whatever maximum says. The last clause applies only when
        // info[3] is positive, and then needs plan above 0 or reqPlan of at least info[4].
        return points >= Math.max(1, required)
                && !skill[10].contains("CANNOT_LEVEL_UP") && level < (max ? 20 : maximum(skill, info))
                && characterLevel >= levelLimit(skill, info)
                && (info == null || info[3] <= 0 || plan > 0 || reqPlan >= info[4]);
    }
}
