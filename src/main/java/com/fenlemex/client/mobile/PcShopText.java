/*
 * Builds localized shop confirmation texts by filling catalog templates with item names, counts
 * and grouped money amounts. buy and sell pick a template key and pass its arguments to format,
 * which replaces placeholders itself.
 */
package com.fenlemex.client.mobile;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Pure formatter for original PC shop message templates. */
final class PcShopText {
    private static final Pattern FORMAT = Pattern.compile("%(?:[0-9]+\\$)?[sd]");

    /** Expands the client's {@code %s}/{@code %d} placeholders without Formatter locale dependence. */
    static String format(String template, Object... args) {
        Matcher matcher = FORMAT.matcher(template);
        StringBuffer output = new StringBuffer();
        int nextArgument = 0;
        while (matcher.find()) {
            String token = matcher.group();
            int dollar = token.indexOf('$');
            // A positional token such as %2$s picks argument index 1 and does not move the
            // sequential counter. With ("a", "b"), "%2$s %1$s" gives "b a".
            int argument = dollar > 0 ? Integer.parseInt(token.substring(1, dollar)) - 1 : nextArgument++;
            // When the index has no matching argument, the token is kept unchanged in the output.
            String value = argument >= 0 && argument < args.length ? String.valueOf(args[argument]) : token;
            matcher.appendReplacement(output, Matcher.quoteReplacement(value));
        }
        matcher.appendTail(output);
        return output.toString().replace("%%", "%");
    }

    /**
     * German grouping puts dots between thousands, so 1234567 becomes "1.234.567".
     */
    static String money(long amount) { return String.format(Locale.GERMANY, "%,d", amount); }

    static String buy(PcLocaleCatalog catalog, String name, int[] info, String price) {
        boolean amount = info[3] > 1;
        boolean special = info[5] != 0;
        // Suffix 4 means special with an amount, 3 special only, 2 amount only, and 1 neither. The
        // template argument lists below follow the same split.
        String keyName = "DO_YOU_BUY_ITEM" + (special ? (amount ? 4 : 3) : (amount ? 2 : 1));
        // When info[6] is nonzero, no template is used; the text is built from the name, the
        // optional count and the given price.
        if (info[6] != 0)
            return name + (amount ? " × " + info[3] : "") + "\n" + catalog.text("SHOP_BUY") + ": " + price;
        // info[4] is read as unsigned, so negative ints become totals above 2^31.
        String total = money(Integer.toUnsignedLong(info[4]));
        return special ? (amount ? format(catalog.text(keyName), name, info[3], Integer.toUnsignedString(info[5]), total)
                : format(catalog.text(keyName), name, Integer.toUnsignedString(info[5]), total))
                : (amount ? format(catalog.text(keyName), name, info[3], total) : format(catalog.text(keyName), name, total));
    }

    static String sell(PcLocaleCatalog catalog, String name, int quantity, long payment) {
        return quantity > 1 ? format(catalog.text("DO_YOU_SELL_ITEM2"), name, quantity, money(payment))
                : format(catalog.text("DO_YOU_SELL_ITEM1"), name, money(payment));
    }
}
