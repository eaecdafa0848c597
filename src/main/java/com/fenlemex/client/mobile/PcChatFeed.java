/*
 * Decodes little-endian chat deltas into Line objects and remembers, per server epoch, the highest
 * sequence number seen, so repeated deltas do not show lines twice. consume reads an 8-byte header
 * and then up to 32 records. It commits the new epoch and high-water mark only when every record
 * parsed and no bytes are left over. Any short or oversize record returns an empty list and leaves
 * state unchanged, so the same delta can be applied again. Line then decides whether each result
 * goes to history, an overhead balloon or a notice.
 */
package com.fenlemex.client.mobile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Bounded, resumable parser for the PC chat delta. */
final class PcChatFeed {
    /**
     * Highest sequence accepted within the current epoch; it has meaning only together with epoch.
     */
    private long revision;
    /**
     * Stays -1 until a delta is committed.
     */
    private int epoch = -1;
    private static final Charset PC_TURKISH = Charset.forName("windows-1254");

    /** One immutable PC chat line visible in the gameplay feed. */
    static final class Line {
        final int type;
        final String text;
        final String country;
        final boolean formatted;
        final long vid;
        final int actorType;
        final long ageMillis;
        Line(int type, String text) { this(type, text, false); }
        /**
         * Without identity data, vid is 0 and the actor type is 0xff, which marks a line with no
         * speaker.
         */
        Line(int type, String text, boolean formatted) { this(type, text, formatted, 0L, 0xff, 0L); }
        Line(int type, String text, boolean formatted, long vid, int actorType, long ageMillis) {
            this(type, text, formatted, vid, actorType, ageMillis, "");
        }
        Line(int type, String text, String country) { this(type, text, false, 0L, 0xff, 0L, country); }
        Line(int type, String text, boolean formatted, long vid, int actorType,
                long ageMillis, String country) {
            this.country = country;
            this.type = type;
            this.text = text;
            this.formatted = formatted;
            this.vid = vid;
            this.actorType = actorType;
            this.ageMillis = ageMillis;
        }

        /** Whether the line belongs in the chat history. */
        boolean historyVisible() {
            // Lines with a speaker reach history only when their actor type is 6.
            return PcChatTypes.filterBit(type) != 0 && (vid == 0L || actorType == 6);
        }

        /** Whether the line is shown as an overhead balloon above its speaker. */
        boolean overheadVisible() {
            // Types 6 and 17 and speakerless notices never float above a speaker.
            return vid != 0L && actorType != 0xff && type != 6
                    && type != 17 && !noticeVisible();
        }

        /** Whether the line is a notice without a speaker. */
        boolean noticeVisible() {
            return vid == 0L
                    && (type == 2 || type == 8 || type == 10);
        }
    }

    int epoch() { return epoch; }

    /** Parses a chat delta and returns its new visible lines. */
    List<Line> consume(byte[] payload) {
        List<Line> lines = new ArrayList<>();
        if (payload == null || payload.length < 8) return lines;
        ByteBuffer in = ByteBuffer.wrap(payload).order(ByteOrder.LITTLE_ENDIAN);
        int newEpoch = in.getInt();
        int header = in.getInt();
        // The top two header bits flag optional per-record fields, and the low 30 bits hold the
        // record count.
        boolean identities = (header & 0x80000000) != 0;
        boolean countries = (header & 0x40000000) != 0;
        // A header with the country bit set but no identity bit yields no lines and changes
        // nothing.
        if (!countries || identities) {
            long count = header & 0x3fffffffL;
            if (count > 32) return lines;
            List<Line> scratch = new ArrayList<>();
            // A new epoch restarts the mark at 0, so every sequence in it counts as new.
            long highWater = newEpoch == epoch ? revision : 0;
            for (int i = 0; i < count; i++) {
                // A record header is 8 bytes (sequence 4, type 1, flag 1, length 2). Identity adds
                // 9 more (vid 4, actor 1, age 4) for 17, and a country code adds 2.
                if (in.remaining() < (identities ? 17 : 8) + (countries ? 2 : 0)) return lines;
                long sequence = Integer.toUnsignedLong(in.getInt());
                int type = Byte.toUnsignedInt(in.get());
                boolean formatted = in.get() != 0;
                int byteLength = Short.toUnsignedInt(in.getShort());
                long vid = identities ? Integer.toUnsignedLong(in.getInt()) : 0L;
                int actorType = identities ? Byte.toUnsignedInt(in.get()) : 0xff;
                long ageMillis = identities ? Integer.toUnsignedLong(in.getInt()) : 0L;
                String country = "";
                if (countries) {
                    byte[] code = new byte[2];
                    in.get(code);
                    country = new String(code, StandardCharsets.US_ASCII);
                }
                // A body over 1024 bytes or past the buffer end aborts the whole delta.
                if (byteLength > 1024 || byteLength > in.remaining()) return lines;
                byte[] bytes = new byte[byteLength];
                in.get(bytes);
                // Records already seen or of hidden types are skipped but still raise the mark, so
                // they are not reconsidered later.
                if (sequence <= highWater || !visibleType(type)) {
                    if (sequence > highWater) highWater = sequence;
                    continue;
                }
                String text;
                // Speakerless lines prefixed with "@9999" carry UTF-8 text.
                if (vid == 0 && (type == 1 || type == 2
                        || type == 8 || type == 10) && byteLength > 5
                        && bytes[0] == '@' && bytes[1] == '9' && bytes[2] == '9' && bytes[3] == '9'
                        && bytes[4] == '9') {
                    text = new String(bytes, 5, byteLength - 5, StandardCharsets.UTF_8);
                } else {
                    text = new String(bytes, PC_TURKISH);
                }
                scratch.add(new Line(type, text, formatted, vid, actorType, ageMillis, country));
                if (sequence > highWater) highWater = sequence;
            }
            // Trailing bytes mean the delta did not match its count, so nothing is committed.
            if (in.hasRemaining()) return lines;
            epoch = newEpoch; revision = highWater; lines.addAll(scratch);
        }
        return lines;
    }

    /** Line types the feed keeps. */
    private static boolean visibleType(int type) {
        // Types 12, 13, 8 and 10 are kept even without a filter bit.
        return type == 12 || type == 13
                || PcChatTypes.filterBit(type) != 0 || type == 8 || type == 10;
    }
}
