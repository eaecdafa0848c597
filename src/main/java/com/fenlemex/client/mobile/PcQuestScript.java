/*
 * Turns quest script text into an ordered list of commands and supplies the byte-level helpers
 * that quest packets use. parse walks the script once: plain text runs become LETTER commands, and
 * each top-level bracket group becomes a command named by its first word, with key;value arguments
 * split on '|'. wireText, half and word read NUL-terminated text and little-endian integers from
 * packets, and input encodes outgoing text in the same charset. imagePath maps image references in
 * scripts to paths below pc/quest/. Command wraps one parsed entry with lenient accessors that
 * fall back to empty or zero.
 */
package com.fenlemex.client.mobile;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

// Parses the bracketed quest script grammar and decodes fixed-width quest packet fields.
final class PcQuestScript {
    static final Charset WIRE = Charset.forName("windows-1254");
    /**
     * Brackets are matched by nesting count, so "[a [b] c]" yields one command named a whose raw
     * text keeps "[b]", and inner groups are not parsed separately. The length, depth and count
     * limits bound the work done on oversized input.
     */
    static List<Command> parse(String script) {
        if (script.length() > 256 * 1024) {
            throw new IllegalArgumentException("Quest script too large");
        }
        List<Command> commands = new ArrayList<Command>();
        int cursor = 0;
        while (cursor < script.length()) {
            char current = script.charAt(cursor);
            // A NUL character ends the script early, and anything after it is ignored.
            if (current == 0) break;
            if (current != '[') {
                int next = script.indexOf('[', cursor);
                if (next < 0) next = script.length();
                int nul = script.indexOf(0, cursor);
                if (nul >= 0 && nul < next) next = nul;
                LinkedHashMap<String, String> args = new LinkedHashMap<String, String>();
                // Line breaks are stripped from text runs, so "Hi\r\n[x]" gives a LETTER with
                // value "Hi" followed by a command named x.
                args.put("value", script.substring(cursor, next).replace("\r", "").replace("\n", ""));
                commands.add(new Command("LETTER", args));
                cursor = next;
                continue;
            }
            cursor++;
            int depth = 1;
            int end = cursor;
            while (end < script.length()) {
                char value = script.charAt(end);
                if (value == '[') depth++;
                else if (value == ']' && --depth == 0) break;
                if (depth > 64) throw new IllegalArgumentException("Quest command nesting limit");
                end++;
            }
            // Reaching the end of the script means the matching close bracket was never found.
            if (end >= script.length()) throw new IllegalArgumentException("Unclosed quest command");
            String text = script.substring(cursor, end).trim();
            int separator = text.indexOf(' ');
            String name = separator < 0 ? text : text.substring(0, separator);
            LinkedHashMap<String, String> args = new LinkedHashMap<String, String>();
            if (separator >= 0) {
                // With -1, split keeps empty parts, and parts without ';' are skipped. For example
                // "[img src;a.png|w;10]" gives name img with src=a.png and w=10. Keys are trimmed
                // on both sides, values only at the end, and a repeated key keeps the last value.
                for (String part : text.substring(separator + 1).split("\\|", -1)) {
                    int semicolon = part.indexOf(';');
                    if (semicolon >= 0) args.put(part.substring(0, semicolon).trim(), PcJavaCompat.trimEnd(part.substring(semicolon + 1)));
                }
            }
            commands.add(new Command(name, args));
            if (commands.size() > 16384) throw new IllegalArgumentException("Too many quest commands");
            // Scanning resumes just past the closing bracket.
            cursor = end + 1;
        }
        return commands;
    }
    static String wireText(byte[] packet, int offset, int fixedBytes) {
        // Fixed-width text fields end at the first NUL inside the field; the
        // remaining bytes of the field are ignored.
        int end = Math.min(packet.length, offset + fixedBytes);
        // A field that runs past the packet end is read only up to the packet length.
        for (int cursor = offset; cursor < end; cursor++) {
            if (packet[cursor] == 0) { end = cursor; break; }
        }
        return new String(packet, offset, Math.max(0, end - offset), WIRE);
    }
    static byte[] input(String text, int limit) {
        // Text with an embedded NUL, unencodable characters or more than limit
        // encoded bytes is rejected rather than truncated.
        if (text == null || text.indexOf(0) >= 0) return null;
        try {
            ByteBuffer encoded = WIRE.newEncoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .encode(CharBuffer.wrap(text));
            // limit counts encoded bytes, not characters.
            if (encoded.remaining() > limit) return null;
            byte[] output = new byte[encoded.remaining()];
            encoded.get(output);
            return output;
        } catch (CharacterCodingException failure) {
            return null;
        }
    }
    static int half(byte[] packet, int offset) {
        // The two bytes are read as unsigned little-endian, so 0x34 then 0x12 gives 0x1234.
        return (packet[offset] & 255) | ((packet[offset + 1] & 255) << 8);
    }
    static int word(byte[] packet, int offset) {
        // The high half is shifted into the sign bit, so values of 0x80000000 and above come back
        // negative.
        return half(packet, offset) | (half(packet, offset + 2) << 16);
    }
    static String imagePath(String value) {
        String path = value.replace('\\', '/').toLowerCase(Locale.ROOT);
        // A fixed 13-character absolute prefix is stripped. Paths outside the locale, ui, icon and
        // item roots are placed under ui/game/questboard/.
        if (path.startsWith("d:/ykor work/")) path = path.substring(13);
        else if (!path.startsWith("locale/") && !path.startsWith("ui/") && !path.startsWith("icon/") && !path.startsWith("item/")) {
            path = "ui/game/questboard/" + path;
        }
        // This check runs after the rewrite. Colons, leading slashes and ".." segments are
        // rejected, so "Icon\\A.png" becomes "pc/quest/icon/a.png" and "../x" gives null.
        if (path.contains(":") || path.startsWith("/") || Arrays.asList(path.split("/", -1)).contains("..")) return null;
        return "pc/quest/" + path;
    }
    static final class Command {
        final String name;
        final LinkedHashMap<String, String> args;
        Command(String name, LinkedHashMap<String, String> args) {
            this.name = name;
            this.args = args;
        }
        String arg(String key) {
            // A missing key reads as "", so number and decimal return 0 for it.
            return args.getOrDefault(key, "");
        }
        int number(String key) {
            try { return Integer.parseInt(arg(key)); } catch (NumberFormatException ignored) { return 0; }
        }
        float decimal(String key) {
            try {
                float value = Float.parseFloat(arg(key));
                // NaN and infinite values are mapped to 0 like unparsable text.
                return Float.isFinite(value) ? value : 0f;
            } catch (NumberFormatException ignored) {
                return 0f;
            }
        }
    }
    private PcQuestScript() {}
}
