/*
 * Converts typed emoticons to image markup of the form "|Iemoji/name|i" before sending, and maps
 * received markup back to catalog names for display. filter and runs both treat "|I...|i" as one
 * unit. name accepts only names present in ENTRIES, so unknown markup passed to runs stays literal
 * text.
 */
package com.fenlemex.client.mobile;

import java.util.ArrayList;
import java.util.List;

/** Local PC chat-emoji rules. */
final class PcChatEmoji {
    /**
     * Pairs of typed emoticon and emoji name; several spellings may share one name.
     */
    static final String[][] ENTRIES = {
            {":o","amazed"},{":)","happiness"},{":D","happy"},{":\\","indifferent"},
            {":p","tongue"},{":P","tongue"},{"xP","dead"},{":X","muted"},{":x","muted"},
            {">:D","evil"},{":3","in-love"},{"<3","heart"},{":*","kiss"},
            {":O","surprised"},{">:(","angry"},{":||","quiet"}
    };

    /** Replaces emoticons with image markup by longest match, outside existing image markup. */
    static String filter(String text) {
        // Commands beginning with "/" and text containing "|H" are sent unchanged.
        if (text.startsWith("/") || text.contains("|H")) {
            return text;
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < text.length();) {
            // Copying the pair keeps its second pipe from being read as the start of "|I" markup,
            // so "||I" stays literal.
            if (text.startsWith("||", i)) {
                // A doubled pipe is copied as is.
                result.append("||");
                i += 2;
                continue;
            }
            if (text.startsWith("|I", i)) {
                // An unterminated "|I" is not treated as markup and falls through to emoticon
                // matching.
                int end = text.indexOf("|i", i + 2);
                if (end >= 0) {
                    result.append(text, i, end + 2);
                    i = end + 2;
                    continue;
                }
            }
            String[] best = null;
            // Scanning runs left to right, so in "a>:D" the match ">:D" is found at the '>' before
            // ":D" is reached. Among entries of equal length the earlier one wins, because the
            // test requires a strictly longer match.
            for (String[] entry : ENTRIES) {
                if (text.startsWith(entry[0], i)
                        && (best == null || entry[0].length() > best[0].length())) {
                    best = entry;
                }
            }
            if (best == null) {
                result.append(text.charAt(i));
                i++;
            } else {
                result.append("|Iemoji/").append(best[1]).append("|i");
                i += best[0].length();
            }
        }
        return result.toString();
    }

    /** Returns the canonical emoji name when a PC markup value refers to this catalog. */
    static String name(String image) {
        // "icon/emoji/heart.tga" reduces to "emoji/heart" and returns "heart"; anything not under
        // "emoji/" or not in the catalog returns "".
        if (image.startsWith("icon/")) image = image.substring(5);
        if (image.endsWith(".tga")) image = image.substring(0, image.length() - 4);
        if (!image.startsWith("emoji/")) return "";
        String name = image.substring(6);
        for (String[] entry : ENTRIES) {
            if (entry[1].equals(name)) return name;
        }
        return "";
    }

    /** Splits PC image markup into literal runs and bundled emoji names. */
    static List<Run> runs(String text) {
        List<Run> result = new ArrayList<>();
        StringBuilder literal = new StringBuilder();
        for (int i = 0; i < text.length();) {
            if (text.startsWith("|I", i)) {
                int end = text.indexOf("|i", i + 2);
                // A missing "|i" or an unknown name leaves the "|I" to be copied as ordinary
                // characters.
                String name = end < 0 ? "" : name(text.substring(i + 2, end));
                if (!name.isEmpty()) {
                    // Pending literal text is flushed first so runs stay in source order.
                    if (literal.length() > 0) {
                        result.add(new Run(literal.toString(), ""));
                        literal.setLength(0);
                    }
                    result.add(new Run("", name));
                    i = end + 2;
                    continue;
                }
            }
            literal.append(text.charAt(i++));
        }
        if (literal.length() > 0) result.add(new Run(literal.toString(), ""));
        return result;
    }

    static final class Run {
        final String text;
        final String image;
        Run(String text, String image) { this.text = text; this.image = image; }
    }

    private PcChatEmoji() {}
}
