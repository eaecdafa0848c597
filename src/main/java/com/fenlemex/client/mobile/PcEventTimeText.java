/*
 * The status line under an event's name in the event window's overview: the time left until the
 * event ends, built from the game's text keys (LEFT_TIME, DAY, HOUR, MINUTE) through the window's
 * own key-to-text function. Ends are epoch seconds as the engine sends them, unsigned 32-bit.
 */
package com.fenlemex.client.mobile;

import java.util.Locale;
import java.util.function.Function;

final class PcEventTimeText {
    /**
     * An end of 4294967295 (all bits set) has no end; the line is then empty.
     */
    private static final long NO_END = 0xFFFFFFFFL;

    private PcEventTimeText() {}

    /**
     * Days, hours and minutes left, zero parts left out, for example "Kalan Süre: 2g 3sa. 15dk."
     * for 2 days, 3 hours and 15 minutes. The last minute and an end already passed read as 0
     * minutes. Numbers are written in the language's locale.
     */
    static String remaining(long endSeconds, long nowSeconds, String language, Function<String, String> text) {
        if (endSeconds <= 0 || endSeconds >= NO_END) return "";
        long left = Math.max(0, endSeconds - nowSeconds);
        long days = left / 86_400, hours = left / 3_600 % 24, minutes = left / 60 % 60;
        Locale locale = PcEventCalendarLocale.locale(language);
        StringBuilder out = new StringBuilder();
        if (days > 0) out.append(String.format(locale, "%d", days)).append(text.apply("DAY")).append(' ');
        if (hours > 0) out.append(String.format(locale, "%d", hours)).append(text.apply("HOUR")).append(' ');
        if (minutes > 0 || out.length() == 0) out.append(String.format(locale, "%d", minutes)).append(text.apply("MINUTE"));
        return text.apply("LEFT_TIME") + ": " + out.toString().trim();
    }
}
