/*
 * Loads language-keyed phrase arrays from money-notice.json once, falling back to an empty object
 * if reading or parsing fails. format then turns a six-number message into a sentence built from
 * those phrases, with amounts written by money using dot grouping and Yang/Won suffixes.
 */
package com.fenlemex.client.mobile;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;
import java.util.function.IntFunction;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Builds the money notice text from the localized phrases in money-notice.json. */
final class PcMoneyNotice {
    private JSONObject words;

    PcMoneyNotice(Context context) {
        try (InputStream input = context.getAssets().open("money-notice.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] chunk = new byte[4096];
            for (int read; (read = input.read(chunk)) != -1; ) bytes.write(chunk, 0, read);
            words = new JSONObject(bytes.toString("UTF-8"));
        } catch (IOException | JSONException error) {
            words = new JSONObject();
        }
    }

    static String group(long value) {
        // Locale.ROOT groups digits with commas, which are swapped for dots: 1234567 gives
        // 1.234.567.
        return String.format(Locale.ROOT, "%,d", value).replace(',', '.');
    }

    static String money(long yang, long won) {
        // Leaves out any amount that is zero or negative and adds the space only when both amounts
        // appear; money(1500, 0) gives "1.500 Yang".
        return (yang > 0 ? group(yang) + " Yang" : "") + (yang > 0 && won > 0 ? " " : "")
                + (won > 0 ? group(won) + " Won" : "");
    }

    String format(String message, String language, IntFunction<String> itemName) {
        try {
            // Expects exactly six space-separated numbers of up to 19 digits: two amounts for
            // phrase 0, two for phrase 1, an item id and an item count. A 19-digit value above
            // Long.MAX_VALUE fails parseLong, and the method returns empty.
            if (!message.matches("[0-9]{1,19}( [0-9]{1,19}){5}")) return "";
            String[] fields = message.split(" ");
            long[] values = new long[6];
            for (int index = 0; index < values.length; index++) {
                values[index] = Long.parseLong(fields[index]);
            }
            // Returns empty when the first pair is all zero, the item id is beyond int range, or
            // the count is beyond the unsigned 32-bit range.
            if ((values[0] == 0 && values[1] == 0) || values[4] > Integer.MAX_VALUE
                    || values[5] > 0xffffffffL) return "";
            // A few language codes are mapped to the keys used in the file. A language with no
            // entry uses en, and if en is missing the lookup throws and the method returns empty.
            String code = language.equals("ar") ? "ae" : language;
            if (code.equals("el")) code = "gr";
            if (code.equals("cs")) code = "cz";
            JSONArray entries = words.optJSONArray(code);
            if (entries == null) entries = words.getJSONArray("en");
            String result = entries.getString(0).replace("{0}", money(values[0], values[1]));
            if (values[2] > 0 || values[3] > 0) {
                result += " " + entries.getString(1).replace("{0}", money(values[2], values[3]));
            }
            if (values[4] > 0 && values[5] > 0) {
                String item = itemName.apply((int) values[4]);
                if (item == null || item.isEmpty()) return result;
                // Phrase 2 is used for a count of 1 and phrase 3 for any other count; an unknown
                // item name drops only this item part.
                result += " " + entries.getString(values[5] == 1 ? 2 : 3)
                        .replace("{0}", item).replace("{1}", group(values[5]));
            }
            return result;
        } catch (JSONException | NumberFormatException error) {
            return "";
        }
    }
}
