/*
 * Maps chat message type codes to a filter bit, an ARGB text colour and the text to display.
 * FILTERS and LABELS are parallel arrays: the type at FILTERS[i] has the label LABELS[i] and the
 * filter bit 1 << i, and ALL sets every one of those bits. Dice messages may start with '@' or
 * '$', which picks a special colour and is removed from the shown text.
 */
package com.fenlemex.client.mobile;

final class PcChatTypes {
    static final int TALK = 0;
    static final int INFO = 1;
    static final int NOTICE = 2;
    static final int PARTY = 3;
    static final int GUILD = 4;
    static final int SHOUT = 6;
    static final int BIG_NOTICE = 8;
    static final int CONTROL_NOTICE = 10;
    static final int DICE = 11;
    static final int EXP = 14;
    static final int ITEM = 15;
    static final int MONEY = 16;
    static final int GLOBAL = 17;
    /**
     * Order matters here: a type's position sets its filter bit, and LABELS must list its keys in
     * this same order.
     */
    static final int[] FILTERS = {TALK, PARTY, GUILD, SHOUT, INFO, NOTICE, DICE, EXP, ITEM, MONEY};
    static final String[] LABELS = {
        "CHAT_NORMAL", "CHAT_PARTY", "CHAT_GUILD", "CHAT_SHOUT", "CHAT_INFORMATION",
        "CHAT_NOTICE", "CHAT_DICE_INFO", "CHATTING_SETTING_EXP", "CHATTING_SETTING_ITEM",
        "CHATTING_SETTING_GOLD"
    };
    /**
     * With ten filters this is (1 << 10) - 1 = 1023, every filter bit set.
     */
    static final int ALL = (1 << FILTERS.length) - 1;

    private PcChatTypes() {}

    static int filterBit(int type) {
        // Global messages share the shout filter.
        int filterType = type == GLOBAL ? SHOUT : type;
        for (int i = 0; i < FILTERS.length; i++) {
            if (FILTERS[i] == filterType) return 1 << i;
        }
        // Types missing from FILTERS, such as BIG_NOTICE or CONTROL_NOTICE, get 0 and so match no
        // filter bit.
        return 0;
    }

    static int color(int type) {
        switch (type) {
        case TALK: return 0xFFFFFFFF;
        case PARTY: return 0xFF00FFE4;
        case GUILD: return 0xFFFDFF7C;
        case SHOUT: return 0xFFA7FFD4;
        case NOTICE: return 0xFFFFE6BA;
        case DICE: return 0xFFCC00CC;
        case GLOBAL: return 0xFF8FE7C2;
        // INFO, EXP, ITEM, MONEY and any unlisted code all fall through to this colour.
        default: return 0xFFFFC8C8;
        }
    }

    static int color(int type, String text) {
        if (type == DICE && text != null && !text.isEmpty()) {
            if (text.charAt(0) == '@') return 0xFFFFF99E;
            if (text.charAt(0) == '$') return 0xFFFF1BBC;
        }
        return color(type);
    }

    static String displayText(int type, String text) {
        // Uses the same marker test as color(int, String), so a message whose marker picks a
        // colour also loses that marker; only the first character is removed.
        if (type == DICE && text != null && !text.isEmpty()
                && (text.charAt(0) == '@' || text.charAt(0) == '$')) {
            return text.substring(1);
        }
        return text;
    }
}
