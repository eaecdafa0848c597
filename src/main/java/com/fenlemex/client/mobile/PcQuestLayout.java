/*
 * Holds fixed quest-window dimensions and pure helpers that size choice pages, pick a drawing
 * scale and build the countdown text for a quest record.
 */
package com.fenlemex.client.mobile;

final class PcQuestLayout {
    private PcQuestLayout() { }

    static final int WIDTH = 700;
    static final int HEIGHT = 390;
    static final int LINE = 16;
    static final int CHOICE_WIDTH = 560;
    static final int CHOICE_HEIGHT = 26;
    static final int CHOICE_STEP = 32;

    /**
     * Choices take rows two at a time, rounded up, out of eight, with at least one left. For
     * example, 3 choices use 2 rows, leaving 6; 16 choices give 0, which is raised to 1.
     */
    static int pageSize(int choices) { return Math.max(1, Math.min(8, 8 - (choices + (choices & 1)) / 2)); }
    /**
     * This is ceiling division with the page size floored at 1, and it never returns below 1. For
     * example, 13 choices at 6 per page gives (13+5)/6 = 3.
     */
    static int pageCount(int choices, int page) { return Math.max(1, (choices + Math.max(1, page) - 1) / Math.max(1, page)); }

    static float scale(int screenWidth, int screenHeight, int baseWidth, int baseHeight) {
        float fullwide = Math.min(screenWidth / 1280f, screenHeight / 800f) * 1.495f;
        float proportional = Math.min((screenWidth - 32f) / baseWidth, (screenHeight - 48f) / baseHeight);
        // Takes the smaller of the screen-relative and padded-fit scales, then clamps it to
        // .25–3.2. For example, 1920x1080 with base 700x390 gives min(2.018, 2.646) = 2.018.
        return Math.max(.25f, Math.min(3.2f, Math.min(fullwide, proportional)));
    }

    static String clock(PcQuestState.Record value, long now, PcQuestLocale locale) {
        if (value.clockName.isEmpty()) return locale.label("QUEST_UNLIMITED_TIME");
        int seconds = value.seconds(now);
        if (seconds <= 0) return locale.label("QUEST_TIMEOVER");
        // Hours wrap modulo 24, so whole days are dropped from the text.
        int hours = seconds / 3600 % 24;
        int minutes = seconds / 60 % 60;
        int second = seconds % 60;
        String prefix = locale.literal(value.clockName) + " : ";
        if (hours > 0) prefix += hours + locale.label("QUEST_HOUR") + " ";
        if (minutes > 0) prefix += minutes + locale.label("QUEST_MIN");
        // Seconds show only when minutes are zero. For example, 3725 s gives 1 h 2 min with no
        // seconds, while 3605 s gives 1 h 5 s.
        if (second > 0 && minutes < 1) prefix += second + locale.label("QUEST_SEC");
        return prefix;
    }
}
