/*
 * Decides when pressing Return should just close the chat input and whether typed or pasted text
 * still fits. Lengths are counted in windows-1254 bytes. Two limits apply: the raw string
 * including markup, and only the text a reader would see after visibleText strips the pipe
 * escapes.
 */
package com.fenlemex.client.mobile;

import java.nio.charset.Charset;

/** Length and close rules for the chat input line, measured in the PC Turkish code page. */
final class PcChatInputPolicy
{
    static final int RAW_MAX = 512;
    static final int USER_MAX = 76;
    private static final Charset PC_TURKISH =
            Charset.forName("windows-1254");

    static boolean closesOnReturn(String text)
    {
        // Only plain spaces are removed, so empty or all-space text closes. So does a bare channel
        // prefix. "#   " does not match and is sent.
        return text.replace(" ", "").isEmpty() || text.equals("#")
                || text.equals("%") || text.equals("!") || text.equals("!!");
    }

    static boolean acceptsInsertion(String current, String inserted)
    {
        // Both limits must hold. The combined text is measured as one string.
        String combined = current + inserted;
        return byteLength(combined) <= RAW_MAX
                && byteLength(visibleText(combined)) <= USER_MAX;
    }

    private static int byteLength(String text)
    {
        return text.getBytes(PC_TURKISH).length;
    }

    /**
     * Strips markup. `|c` plus eight characters is skipped as a whole, `|r` is dropped, and text
     * from `|H`/`|I`/`|E` up to the matching lower-case escape is hidden. `||` yields one visible
     * pipe. For "|cffffffff|Hitem:1|h[Kılıç]|h|r" only "[Kılıç]" remains.
     */
    static String visibleText(String text)
    {
        StringBuilder builder = new StringBuilder();
        boolean hidden = false;
        for (int index = 0; index < text.length(); ++index)
        {
            if (text.charAt(index) == '|' && index + 1 < text.length())
            {
                char escape = text.charAt(index + 1);
                // Requires all ten characters to be present. A shorter `|c` tail falls through and
                // is kept as ordinary text.
                if (escape == 'c' && index + 10 <= text.length()) { index += 9; continue; }
                if (escape == 'r') { ++index; continue; }
                if (escape == 'H' || escape == 'I' || escape == 'E') { hidden = true; ++index; continue; }
                if (escape == 'h' || escape == 'i' || escape == 'e') { hidden = false; ++index; continue; }
                if (escape == '|') { if (!hidden) builder.append('|'); ++index; continue; }
            }
            if (!hidden) builder.append(text.charAt(index));
        }
        return builder.toString();
    }

    private PcChatInputPolicy() {}
}
