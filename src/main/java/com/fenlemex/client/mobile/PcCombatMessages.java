/*
 * Turns a numeric combat failure code into a text key by looking it up in an array.
 */
package com.fenlemex.client.mobile;

final class PcCombatMessages {
    /**
     * The array index is the message code. Entry 0 is never returned, and codes 1, 4 and 10 share
     * one key.
     */
    private static final String[] KEYS = {
        "",
        "COMMUNITY_CANT_ACTION_TIMER",
        "CANNOT_SKILL_NOT_YET_LEARN",
        "CANNOT_SKILL_WAIT_COOLTIME",
        "COMMUNITY_CANT_ACTION_TIMER",
        "CANNOT_SKILL_ATTACK",
        "CANNOT_SKILL_NOT_MATCHABLE_WEAPON",
        "CANNOT_SKILL_NOT_ENOUGH_SP",
        "CANNOT_SKILL_NEED_TARGET",
        "CANNOT_SKILL_APPROACH",
        "COMMUNITY_CANT_ACTION_TIMER",
        "CANNOT_SHOOT_EMPTY_ARROW",
        "CANNOT_SKILL_SELF_IN_SAFE",
        "CANNOT_SKILL_NOT_ENOUGH_HP",
        "CANNOT_SKILL_HAVE_TO_RIDE",
        "CANNOT_SKILL_NOT_HORSE_SKILL",
        "CANNOT_SKILL_NOT_STANDING_HORSE_SKILL"
    };

    static String key(int message) {
        // Zero, negative or out-of-range codes give an empty key instead of throwing.
        return message > 0 && message < KEYS.length ? KEYS[message] : "";
    }

    private PcCombatMessages() {}
}
