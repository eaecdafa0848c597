/*
 * Turns a chat string with pipe escape codes into styled runs of text, each with a colour and
 * optionally a link or an emoji image. parse scans left to right and flushes pending text whenever
 * the colour changes or an emoji or link run starts. item decodes a colon-separated item link into
 * the int record PcItemDetail.parse expects, and a link that fails to decode is shown as plain
 * text.
 */
package com.fenlemex.client.mobile;

import java.util.ArrayList;
import java.util.List;

final class PcWhisperMarkup {
    static final class Run {
        final String text;
        final String link;
        final int color;
        final String image;

        Run(String text, String link, int color) {
            this(text, link, color, "");
        }

        Run(String text, String link, int color, String image) {
            this.text = text;
            this.link = link;
            this.color = color;
            this.image = image;
        }
    }

    static List<Run> parse(String value, int type) {
        List<Run> runs = new ArrayList<>();
        // The base colour depends on type, checked as 5, then 255 or 1 to 4, then anything else;
        // |r returns to it.
        int base = type == 5 ? 0xffffa100 :
                type == 255 || (type >= 1 && type <= 4)
                ? 0xffffc8c8 : 0xffffffff;
        int color = base;
        StringBuilder current = new StringBuilder();
        int cursor = 0;
        while (cursor < value.length()) {
            if (value.startsWith("||", cursor)) {
                current.append('|');
                cursor += 2;
            } else if (value.startsWith("|r", cursor)) {
                flush(runs, current, color);
                color = base;
                cursor += 2;
            } else if (cursor + 10 <= value.length() && value.startsWith("|c", cursor)) {
                try {
                    int next = (int) Long.parseLong(value.substring(cursor + 2, cursor + 10), 16);
                    flush(runs, current, color);
                    color = next;
                    cursor += 10;
                } catch (NumberFormatException e) { current.append(value.charAt(cursor++)); }
            } else if (value.startsWith("|I", cursor)) {
                int end = value.indexOf("|i", cursor + 2);
                // An emoji needs a closing |i and a name PcChatEmoji recognises; otherwise the
                // text is kept literally.
                String emoji = end < 0 ? "" : PcChatEmoji.name(value.substring(cursor + 2, end));
                if (emoji.isEmpty()) current.append(value.charAt(cursor++));
                else {
                    flush(runs, current, color);
                    runs.add(new Run("", "", color, emoji));
                    cursor = end + 2;
                }
            } else if (value.startsWith("|H", cursor)) {
                int first = value.indexOf("|h", cursor + 2);
                int second = first < 0 ? -1 : value.indexOf("|h", first + 2);
                // A link has the form |H target |h label |h. Without both closing markers it is
                // kept literally, and a target that item rejects still shows the label, with an
                // empty link.
                if (second < 0) current.append(value.charAt(cursor++));
                else {
                    flush(runs, current, color);
                    String link = value.substring(cursor + 2, first);
                    runs.add(new Run(value.substring(first + 2, second),
                            item(link) != null ? link : "", color));
                    cursor = second + 2;
                }
            } else current.append(value.charAt(cursor++));
        }
        flush(runs, current, color);
        return runs;
    }

    private static void flush(List<Run> runs, StringBuilder current, int color) {
        if (current.length() > 0) {
            runs.add(new Run(current.toString(), "", color));
            current.setLength(0);
        }
    }

    /**
     * Accepts values that fit in either signed or unsigned 32 bits, so ffffffff becomes -1.
     */
    private static int hex(String value) {
        long result = Long.parseLong(value, 16);
        if (result < Integer.MIN_VALUE || result > 0xffffffffL) throw new NumberFormatException();
        return (int) result;
    }

    static PcItemDetail item(String link) {
        if (link == null || link.length() > 4096) return null;
        String[] parts = link.split(":", -1);
        // Twenty-seven fixed fields are followed by up to seven optional pairs, so only odd
        // lengths from 27 to 41 pass.
        if (parts.length < 27 || parts.length > 41
                || (parts.length - 27) % 2 != 0 || !parts[0].equals("item")) return null;
        try {
            int[] record = new int[PcItemDetail.WORDS];
            record[1] = 1;
            record[2] = -1;
            record[3] = hex(parts[1]);
            record[4] = 1;
            record[5] = hex(parts[3]);
            record[9] = hex(parts[10]);
            record[10] = hex(parts[2]);
            if (record[3] <= 0) return null;
            for (int i = 0; i < 6; ++i) record[PcItemDetail.SOCKET_START + i] = hex(parts[4 + i]);
            for (int i = 0; i < 8; ++i) record[PcItemDetail.REFINE_START + i] = hex(parts[11 + i]);
            for (int i = 0; i < 4; ++i) {
                record[PcItemDetail.RANDOM_ATTR_START + i * 3] = hex(parts[19 + i * 2]);
                record[PcItemDetail.RANDOM_ATTR_START + 1 + i * 3] = Integer.parseInt(parts[20 + i * 2]);
            }
            // Optional pairs land in slots 17 and 18, then 20 and 21, and so on; seven pairs reach
            // slot 36, clear of the fixed pairs that start at slot 38.
            for (int i = 27; i < parts.length; i += 2) {
                int base = PcItemDetail.ATTR_START + (i - 27) / 2 * 3;
                record[base] = hex(parts[i]);
                record[base + 1] = Integer.parseInt(parts[i + 1]);
            }
            return PcItemDetail.parse(record, 1, -1, record[3]);
        } catch (NumberFormatException e) { return null; }
    }
}
