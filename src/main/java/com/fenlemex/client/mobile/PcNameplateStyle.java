/*
 * Maps nameplate inputs to display values: a color from a type and a reference id, an optional
 * level prefix, an aggressive flag from bit 0 of a mask, and a voice mode clamped to 0 to 3.
 */
package com.fenlemex.client.mobile;

final class PcNameplateStyle {

    private PcNameplateStyle() {}

    static int color(int type) {
        return color(type, 0);
    }

    /**
     * Only references 0, 2 and 6 get a prefix, and only for a positive value; (2, 15) gives "Lv 15
     * ".
     */
    static String level(int reference, int value) {
        if (value <= 0)
            return "";
        switch (reference) {
            case 0:
            case 2:
            case 6:
                return "Lv " + value + " ";
            default:
                return "";
        }
    }

    static boolean aggressive(long classTypes) {
        return (classTypes & 1L) != 0L;
    }

    /**
     * Type 6 wins first, then green for the listed types or references, red for types 0 and 7, and
     * white otherwise.
     */
    static int color(int type, int reference) {
        if (type == 6)
            return 0xffffd74c;
        return type == 1 || type == 8 || type == 10 || type == 11
                || reference >= 20101 && reference <= 20109
                || reference == 20029
                || reference == 20030
                ? 0xff7ae75d : type == 0 || type == 7 ? 0xffeb1609 : 0xffffffff;
    }

    static int voiceMode(int value) {
        return value >= 1 && value <= 3 ? value : 0;
    }
}
