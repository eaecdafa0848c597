/*
 * Holds the shop search form as the user typed it and turns it into the 107-byte body of search
 * command 9, which is also the form a saved history entry keeps. Text fields stay strings until
 * encode, so a half-typed number never throws while editing; a blank number means no limit and is
 * sent as 0. Body (little-endian, offsets in bytes):
 *   0   name, 64 bytes zero-padded windows-1254 (the wire name encode is given)
 *   64  type byte (0 none, 1 to 11), 65 subtype byte, 66 alchemy grade byte (0 to 5),
 *   67  sash grade byte (0 to 4)
 *   68  minimum price long, 76 maximum price long (Yang)
 *   84  minimum level int, 88 maximum level int
 *   92  five attribute rows of 3 bytes: id byte, then the minimum value as a short
 * restore reads a body back into the fields; the name then holds the wire name.
 */
package com.fenlemex.client.mobile;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Locale;

/** Shop search form and its command body. */
final class PcIkarusSearchFilters {
    private static final int LENGTH = 107;
    private static final int NAME = 64;
    String name = "";
    String minPrice = "";
    String maxPrice = "";
    String minLevel = "";
    String maxLevel = "";
    int type;
    int subtype;
    int alchemy;
    int sash;
    /**
     * Five (id, minimum) pairs: [2i] is the attribute id, 0 for an unused row, and [2i+1] the
     * minimum value of that row.
     */
    final int[] attributes = new int[10];

    /**
     * Trims and lowercases, then turns each k into three zeros, so "5k" is 5000 and "2kk" is
     * 2000000; blank or any other text, or a result past the long range, throws
     * NumberFormatException.
     */
    static long number(String text) {
        return Long.parseLong(text.trim().toLowerCase(Locale.ROOT).replace("k", "000"));
    }

    /** A blank field is no limit (0); anything else goes through number. */
    private static long bound(String text) {
        return text.trim().isEmpty() ? 0L : number(text);
    }

    /**
     * Returns null when a number does not parse, is negative, or a minimum is above its maximum
     * (a maximum of 0 has no limit), when a choice is out of range, or when wireName does not fit
     * the 64-byte field. For example minPrice "2k" with maxPrice "1500" gives null.
     */
    byte[] encode(String wireName) {
        byte[] text = PcIkarusCommands.text(wireName, NAME);
        if (text == null || type < 0 || type > 11 || subtype < 0 || subtype > 255
                || alchemy < 0 || alchemy > 5 || sash < 0 || sash > 4) return null;
        long lowPrice, highPrice, lowLevel, highLevel;
        try {
            lowPrice = bound(minPrice);
            highPrice = bound(maxPrice);
            lowLevel = bound(minLevel);
            highLevel = bound(maxLevel);
        } catch (NumberFormatException invalid) {
            return null;
        }
        if (lowPrice < 0 || highPrice < 0 || (highPrice > 0 && lowPrice > highPrice)
                || lowLevel < 0 || lowLevel > Integer.MAX_VALUE || highLevel < 0
                || highLevel > Integer.MAX_VALUE || (highLevel > 0 && lowLevel > highLevel)) return null;
        ByteBuffer body = PcIkarusCommands.bytes(LENGTH).put(text)
                .put((byte) type).put((byte) subtype).put((byte) alchemy).put((byte) sash)
                .putLong(lowPrice).putLong(highPrice).putInt((int) lowLevel).putInt((int) highLevel);
        for (int row = 0; row < 5; row++) {
            int id = attributes[row * 2];
            int value = id == 0 ? 0 : attributes[row * 2 + 1];
            if (id < 0 || id > 255 || value < 0 || value > Short.MAX_VALUE) return null;
            body.put((byte) id).putShort((short) value);
        }
        return body.array();
    }

    /** True when at least one criterion is set; a search with none is refused before sending. */
    boolean used() {
        if (!name.trim().isEmpty() || type != 0 || subtype != 0 || alchemy != 0 || sash != 0)
            return true;
        for (String value : new String[]{minPrice, maxPrice, minLevel, maxLevel})
            if (!value.trim().isEmpty()) return true;
        for (int row = 0; row < 5; row++)
            if (attributes[row * 2] != 0) return true;
        return false;
    }

    void reset() {
        name = "";
        minPrice = maxPrice = minLevel = maxLevel = "";
        type = subtype = alchemy = sash = 0;
        Arrays.fill(attributes, 0);
    }

    /**
     * Loads the fields from a body that encode built; numbers of 0 come back blank. Anything but a
     * 107-byte body leaves the form reset.
     */
    void restore(byte[] body) {
        reset();
        if (body == null || body.length != LENGTH) return;
        ByteBuffer data = PcIkarusBusinessState.buffer(body);
        int end = 0;
        while (end < NAME && body[end] != 0) end++;
        name = new String(body, 0, end, Charset.forName("windows-1254"));
        type = body[64] & 0xFF;
        subtype = body[65] & 0xFF;
        alchemy = body[66] & 0xFF;
        sash = body[67] & 0xFF;
        minPrice = blank(data.getLong(68));
        maxPrice = blank(data.getLong(76));
        minLevel = blank(data.getInt(84));
        maxLevel = blank(data.getInt(88));
        for (int row = 0; row < 5; row++) {
            attributes[row * 2] = body[92 + row * 3] & 0xFF;
            attributes[row * 2 + 1] = data.getShort(93 + row * 3);
        }
    }

    private static String blank(long value) {
        return value == 0 ? "" : Long.toString(value);
    }
}
