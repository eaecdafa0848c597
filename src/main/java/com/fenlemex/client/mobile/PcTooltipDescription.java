/*
 * Sizes and word-wraps tooltip descriptions. width chooses the wider box for texts of 26 or more
 * characters, and lines splits on whitespace and explicit break markers.
 */
package com.fenlemex.client.mobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class PcTooltipDescription {
    static final int DEFAULT_WIDTH = 190;
    static final int WESTERN_WIDTH = 220;
    static final int WESTERN_COLUMNS = 35;

    private PcTooltipDescription() {}

    static int width(String text) {
        return text != null && text.length() >= 26 ? WESTERN_WIDTH : DEFAULT_WIDTH;
    }

    static List<String> lines(String raw) {
        // Null or blank text gives an empty list rather than one empty line.
        if (raw == null || raw.trim().isEmpty()) return Collections.emptyList();
        List<String> result = new ArrayList<>();
        List<String> word = new ArrayList<>();
        int columns = 0;
        for (String token : raw.trim().split("\\s+")) {
            // A '|' or a literal "\n" inside a word forces a line break.
            int separator = token.indexOf('|');
            // A '|' wins over "\n". Only the first marker in a token counts, and "end|next" ends
            // the current line with "end" and starts the next with "next".
            int marker = separator < 0 ? token.indexOf("\\n") : separator;
            // The literal backslash-n marker is two characters long, and '|' is one.
            int markerLength = separator < 0 && marker >= 0 ? 2 : 1;
            if (marker >= 0) {
                word.add(token.substring(0, marker));
                result.add(String.join(" ", word));
                columns = token.length() - marker - markerLength;
                word.clear();
                if (marker + markerLength < token.length()) word.add(token.substring(marker + markerLength));
                continue;
            }
            int averageCharacter = 10 + Math.max(0, PcTextSizePolicy.step(7));
            int maximumColumns = 350 / averageCharacter;
            // word.size() counts the spaces needed between words. When step returns 0 or less, the
            // limit is 350 / 10 = 35 columns.
            if (columns + token.length() + word.size() > maximumColumns) {
                result.add(String.join(" ", word));
                columns = token.length();
                word.clear();
            } else {
                columns += token.length();
            }
            word.add(token);
        }
        if (!word.isEmpty()) result.add(String.join(" ", word));
        return result;
    }
}
