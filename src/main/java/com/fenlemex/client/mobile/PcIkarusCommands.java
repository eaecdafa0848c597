/*
 * Builds the request bodies that PcIkarusBusinessView hands to nativeAction. Every number is
 * little-endian, the byte order PcIkarusBusinessState.buffer reads with, and every name is a
 * zero-padded windows-1254 field. Bodies (offsets in bytes):
 *   ints(a, b, ...)          4 bytes per value: a at 0, b at 4, ...
 *   price(yang, won)         12 bytes: yang long at 0, won int at 8
 *   edit(id, yang, won)      16 bytes: id int at 0, yang long at 4, won int at 12
 *   add(window, cell, shopCell, yang, won)
 *                            19 bytes: window byte at 0, inventory cell u16 at 1, yang long at 3,
 *                            won int at 11, target shop cell int at 15
 *   buy(item, fromSearch)    21 bytes: owner int at 0, item id at 4, the yang long at 8 and the
 *                            won int at 16 the buyer saw, 1 at 20 when bought from a search list
 *   offer(item, yang, won, seconds)
 *                            28 bytes: owner int at 0, item id at 4, offered yang long at 8, won
 *                            int at 16, duration in seconds long at 20
 * goodPrice holds the limits of one listing: 0 to 1999999999 Yang and 0 to 3000 Won, not both 0.
 */
package com.fenlemex.client.mobile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;

/** Request bodies of the business shop commands. */
final class PcIkarusCommands {
    private static final Charset PC_TURKISH = Charset.forName("windows-1254");
    private static final long MAX_YANG = 1999999999L;
    private static final int MAX_WON = 3000;

    private PcIkarusCommands() {}

    /** A zeroed little-endian buffer of size bytes; array() gives the body once it is filled. */
    static ByteBuffer bytes(int size) {
        return ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Encodes value strictly into a zero-padded field of size bytes. The last byte always stays 0,
     * so a name field of 25 takes at most 24 encoded bytes. Null, a NUL character, a character
     * windows-1254 cannot encode, or a value too long for the field gives null; "" gives zeros.
     */
    static byte[] text(String value, int size) {
        if (value == null || size <= 0 || value.indexOf('\0') >= 0) return null;
        try {
            ByteBuffer encoded = PC_TURKISH.newEncoder()
                    .onMalformedInput(CodingErrorAction.REPORT)
                    .onUnmappableCharacter(CodingErrorAction.REPORT)
                    .encode(CharBuffer.wrap(value));
            if (encoded.remaining() > size - 1) return null;
            byte[] field = new byte[size];
            encoded.get(field, 0, encoded.remaining());
            return field;
        } catch (CharacterCodingException rejected) {
            return null;
        }
    }

    static byte[] ints(int... values) {
        ByteBuffer body = bytes(values.length * 4);
        for (int value : values) body.putInt(value);
        return body.array();
    }

    static byte[] price(long yang, int won) {
        return bytes(12).putLong(yang).putInt(won).array();
    }

    static byte[] edit(int id, long yang, int won) {
        return bytes(16).putInt(id).putLong(yang).putInt(won).array();
    }

    /**
     * Sells the inventory item at (window, cell) into shopCell. For example window 1, cell 7 and
     * 1000 Yang start with the bytes 01 07 00 E8 03.
     */
    static byte[] add(int window, int cell, int shopCell, long yang, int won) {
        return bytes(19).put((byte) window).putShort((short) cell).putLong(yang).putInt(won)
                .putInt(shopCell).array();
    }

    /**
     * The price the buyer saw goes along, so a listing repriced in the meantime is refused rather
     * than bought at the new price.
     */
    static byte[] buy(PcIkarusBusinessState.Item item, boolean fromSearch) {
        return bytes(21).putInt(item.owner).putInt(item.id).putLong(item.yang).putInt(item.won)
                .put((byte) (fromSearch ? 1 : 0)).array();
    }

    static byte[] offer(PcIkarusBusinessState.Item item, long yang, int won, long durationSeconds) {
        return bytes(28).putInt(item.owner).putInt(item.id).putLong(yang).putInt(won)
                .putLong(durationSeconds).array();
    }

    /**
     * True for a price one listing may carry. 0 Yang with 1 Won passes, 0 with 0 does not, and
     * 2000000000 Yang does not either, since the shop total is checked against 2 x 10^9.
     */
    static boolean goodPrice(long yang, int won) {
        return yang >= 0 && yang <= MAX_YANG && won >= 0 && won <= MAX_WON && (yang > 0 || won > 0);
    }
}
