/*
 * Turns a typed chat string into a channel type and an encoded body, or null when nothing may be
 * sent. prepare reads the leading sigil to choose the type and rejects blank or NUL-bearing
 * bodies. It then converts emoticons through PcChatEmoji.filter and encodes strictly, so any
 * character the charset cannot represent drops the whole message.
 */
package com.fenlemex.client.mobile;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/** Prepared chat payload: PC channel type plus the windows-1254 encoded body. */
final class PcChatComposer {
    private static final Charset PC_TURKISH = Charset.forName("windows-1254");

    /** Encodable payload or null when the message cannot be sent. */
    static Packet prepare(String raw) {
        if (raw == null || raw.isEmpty()) return null;
        char first = raw.charAt(0);
        int type;
        String body;
        if (first == '!') {
            // "!!hi" gives type 17 with body "hi", and "!hi" gives type 6 with body "hi", because
            // the substring strips two or one characters according to the chosen type.
            type = raw.startsWith("!!") ? 17 : 6;
            body = raw.substring(type == 17 ? 2 : 1);
        } else if (first == '#') {
            type = 3;
            body = raw.substring(1);
        } else if (first == '%') {
            type = 4;
            body = raw.substring(1);
        } else {
            type = 0;
            body = raw;
        }
        // A raw string of only spaces, an empty body such as "#" alone, a whitespace-only type 17
        // body, or any NUL character all yield null.
        if (raw.replace(" ", "").isEmpty() || body.isEmpty()
                || (type == 17 && body.trim().isEmpty()) || body.indexOf('\0') >= 0) return null;
        try {
            ByteBuffer encoded = PC_TURKISH.newEncoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .encode(CharBuffer.wrap(PcChatEmoji.filter(body)));
            // Only bodies of 1 to 511 encoded bytes are accepted, and the emoji markup added by
            // filter counts toward this limit.
            if (encoded.remaining() == 0 || encoded.remaining() >= 512) return null;
            byte[] bytes = new byte[encoded.remaining()];
            encoded.get(bytes);
            return new Packet(type, bytes);
        } catch (CharacterCodingException rejected) {
            // Text that windows-1254 cannot represent is not sent.
            return null;
        }
    }

    private PcChatComposer() {}

    static final class Packet {
        final int type;
        final byte[] text;
        Packet(int type, byte[] text) { this.type = type; this.text = text; }
    }
}
