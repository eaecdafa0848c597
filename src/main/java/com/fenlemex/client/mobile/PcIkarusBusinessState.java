/*
 * Reads the business-shop snapshot that PcIkarusBusinessView.nativeSnapshot returns: 15 byte
 * sections, or a single section 0 while the player is not in game. Numbers are little-endian (the
 * order of PcIkarusCommands.bytes), names are zero-padded windows-1254 fields of fixed size, and a
 * list section is its records back to back, so its length is a whole multiple of the record size.
 *
 * Sections (offsets in bytes; "0 or n" sections may be empty, which reads as all zero):
 *   0  session, 10: epoch int 0, revision int 4, game byte 8 (1 in game, 0 not; 0 closes the
 *      window), ready byte 9 (1 once the owner's shop data has loaded)
 *   1  owner shop, 0 or 16: owner int 0 (the shop's id, 0 = no shop), duration int 4 (minutes
 *      left, 0 or less = expired), unlocked int 8 (unlocked cells, 0 to 150), decoration int 12
 *      (skin 0 to 7). The section as a whole is ownerBytes, the guard of commands 0, 1, 31, 35.
 *   2  owner items, item records (158 each)
 *   3  money, 0 or 24: yang long 0, won int 8, refund yang long 12, refund won int 20
 *   4  delivery items, delivery records (150 each)
 *   5  average price, 0 or 8: average long 0 (the answer to command 34; 0 or less = none)
 *   6  guest shop, 0 or 48: guest owner int 0 (0 = none), guest unlocked int 4, guest name 40
 *      bytes at 8 (the guest window's title)
 *   7  guest items, item records (158 each)
 *   8  search results, search records (200 each); glass searches answer here too
 *   9  offers, offer records (238 each)
 *   10 notifications, notification records (98 each)
 *   11 counters, one int each; at least 4 are kept and missing ones read 0: [0] delivery badge,
 *      [1] offers badge, [3] notifications badge
 *   12 popup: a locale key to show as a notice when popupRevision changes ("" none)
 *   13 header, 36: glass mode int 0 (1 looking, 2 trading), searchRevision int 4,
 *      glassOpenRevision int 8, ownerRevision int 12, guestRevision int 16, popupRevision int 20,
 *      commandRevision int 24, notificationsRevision int 28, flags int 32 (bit 0 guest view open,
 *      0x20 premium, 0x40 open the owner board, 0x80 with bit 0 show the guest view, 0x100 reopen
 *      the owner board even when open)
 *   14 command: space-separated text whose second word picks the IKASHOP_CHAT_ text; for example
 *      "ikashop BUY_SUCCESS 27001 5 1000 0 Rose" (vnum, count, yang, won, seller)
 *   Sections 12 and 14 are windows-1254 text ending at the first 0 or at the section's end.
 *
 * Item record, 158 bytes: id int 0, owner int 4 (the id of the shop holding it), vnum int 8,
 *   count int 12, cell u16 16, window byte 18 (detail word 1), detail words 5 to 10 as six ints
 *   at 19, sockets as six ints at 43 (words 11 to 16), seven attributes at 67 and four random
 *   attributes at 88 as (type byte, value short) each (words 17 to 49, three words per
 *   attribute), refine words 50 to 57 as eight ints at 100, six zero bytes at 132, then yang long
 *   138, won int 146, average long 150. Bytes 19 to 137 are the item itself: items whose vnum,
 *   count and those bytes match are similar.
 * Delivery record, 150 bytes: an item record's first 138 bytes, then the delivery expiry long 138
 *   (seconds since 1970, 0 = none) and four zero bytes at 146; it has no price.
 * Search record, 200 bytes: item record 0, seller name 25 bytes at 158, auction byte 183 (1 = an
 *   auction, which the search board leaves out), shop entity int 184, map index int 188, x int
 *   192, y int 196.
 * Offer record, 238 bytes: offer id int 0, owner int 4 (the shop's id), incoming byte 8 (1 = an
 *   offer on my item), accepted byte 9, time long 10 (seconds since 1970), offered yang long 18,
 *   won int 26, buyer name 25 bytes at 30, owner name 25 bytes at 55, item record at 80.
 * Notification record, 98 bytes: time long 0 (seconds since 1970), type int 8 (0 to 14), what
 *   int 12 (an item vnum), who 25 bytes at 16, format 56 bytes at 41 ("yang|won", e.g.
 *   "1000|2"), seen byte 97 (1 seen).
 *
 * parse returns null for a null snapshot or section, another section count, a wrong section
 * length, a game or ready byte other than 0 or 1, or a record whose vnum or count is not positive
 * or whose cell is off its grid (150 shop cells, 297 delivery cells in three pages).
 */
package com.fenlemex.client.mobile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** One parsed business-shop snapshot. */
final class PcIkarusBusinessState {
    private static final Charset PC_TURKISH = Charset.forName("windows-1254");
    private static final int SECTIONS = 15;
    private static final int ITEM = 158;
    private static final int DELIVERY = 150;
    private static final int SEARCH = 200;
    private static final int OFFER = 238;
    private static final int NOTIFICATION = 98;
    private static final int COLUMNS = 15;
    private static final int ROWS = 10;
    private static final int CELLS = COLUMNS * ROWS;
    private static final int DELIVERY_CELLS = 297;

    boolean game, ready;
    int epoch, revision;
    int searchRevision, glassOpenRevision, ownerRevision, guestRevision, popupRevision,
            commandRevision, notificationsRevision;
    int flags;
    int owner, guestOwner, duration, unlocked, guestUnlocked, decoration, glassMode, won, refundWon;
    long yang, refundYang, average;
    String guestName = "", popup = "", command = "";
    int[] counters = new int[4];
    byte[] ownerBytes = new byte[0];
    final List<Item> items = new ArrayList<>(), guestItems = new ArrayList<>(),
            delivery = new ArrayList<>();
    final List<Search> search = new ArrayList<>();
    final List<Offer> offers = new ArrayList<>();
    final List<Notification> notifications = new ArrayList<>();

    private PcIkarusBusinessState() {}

    /** Wraps a section or a request body for little-endian reads at absolute offsets. */
    static ByteBuffer buffer(byte[] bytes) {
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }

    /**
     * Cells unlock column by column, each from top to bottom: the index is column * 10 + row. With
     * 25 unlocked, columns 0 and 1 are open and column 2 down to row 4, so cell 32 (column 2, row
     * 2) has index 22 and is open while cell 92 (column 2, row 6) has index 26 and is locked. A
     * cell off the grid never unlocks.
     */
    static int unlockIndex(int cell) {
        if (cell < 0 || cell >= CELLS) return Integer.MAX_VALUE;
        return cell % COLUMNS * ROWS + cell / COLUMNS;
    }

    /** The cell that unlocks at that place in the order, or -1 past the grid. */
    static int unlockCell(int index) {
        if (index < 0 || index >= CELLS) return -1;
        return index % ROWS * COLUMNS + index / ROWS;
    }

    static PcIkarusBusinessState parse(byte[][] snapshot) {
        if (snapshot == null || (snapshot.length != SECTIONS && snapshot.length != 1)) return null;
        for (byte[] section : snapshot)
            if (section == null) return null;
        byte[] session = snapshot[0];
        if (session.length != 10 || (session[8] & 0xFF) > 1 || (session[9] & 0xFF) > 1) return null;
        PcIkarusBusinessState state = new PcIkarusBusinessState();
        ByteBuffer data = buffer(session);
        state.epoch = data.getInt(0);
        state.revision = data.getInt(4);
        state.game = session[8] == 1;
        state.ready = session[9] == 1;
        // The single-section form only says that no game is running.
        if (snapshot.length == 1) return state.game ? null : state;
        if (!size(snapshot[1], 16) || !size(snapshot[3], 24) || !size(snapshot[5], 8)
                || !size(snapshot[6], 48) || snapshot[13].length != 36
                || snapshot[11].length % 4 != 0) return null;
        byte[] shop = Arrays.copyOf(snapshot[1], 16);
        data = buffer(shop);
        state.owner = data.getInt(0);
        state.duration = data.getInt(4);
        state.unlocked = data.getInt(8);
        state.decoration = data.getInt(12);
        state.ownerBytes = snapshot[1].clone();
        data = buffer(Arrays.copyOf(snapshot[3], 24));
        state.yang = data.getLong(0);
        state.won = data.getInt(8);
        state.refundYang = data.getLong(12);
        state.refundWon = data.getInt(20);
        state.average = buffer(Arrays.copyOf(snapshot[5], 8)).getLong(0);
        byte[] guest = Arrays.copyOf(snapshot[6], 48);
        data = buffer(guest);
        state.guestOwner = data.getInt(0);
        state.guestUnlocked = data.getInt(4);
        state.guestName = text(guest, 8, 40);
        data = buffer(snapshot[11]);
        state.counters = new int[Math.max(4, snapshot[11].length / 4)];
        for (int i = 0; i < snapshot[11].length / 4; i++) state.counters[i] = data.getInt(i * 4);
        state.popup = text(snapshot[12], 0, snapshot[12].length).trim();
        data = buffer(snapshot[13]);
        state.glassMode = data.getInt(0);
        state.searchRevision = data.getInt(4);
        state.glassOpenRevision = data.getInt(8);
        state.ownerRevision = data.getInt(12);
        state.guestRevision = data.getInt(16);
        state.popupRevision = data.getInt(20);
        state.commandRevision = data.getInt(24);
        state.notificationsRevision = data.getInt(28);
        state.flags = data.getInt(32);
        state.command = text(snapshot[14], 0, snapshot[14].length).trim();
        if (!items(snapshot[2], ITEM, CELLS, state.items)
                || !items(snapshot[7], ITEM, CELLS, state.guestItems)
                || !items(snapshot[4], DELIVERY, DELIVERY_CELLS, state.delivery)) return null;
        for (byte[] record : records(snapshot[8], SEARCH)) {
            if (record == null) return null;
            Search result = new Search(record);
            if (!valid(result.item, 65536)) return null;
            state.search.add(result);
        }
        for (byte[] record : records(snapshot[9], OFFER)) {
            if (record == null) return null;
            Offer offer = new Offer(record);
            if (!valid(offer.item, 65536)) return null;
            state.offers.add(offer);
        }
        for (byte[] record : records(snapshot[10], NOTIFICATION)) {
            if (record == null) return null;
            state.notifications.add(new Notification(record));
        }
        return state;
    }

    private static boolean size(byte[] section, int length) {
        return section.length == 0 || section.length == length;
    }

    /** Splits a list section; a length that is not a whole number of records gives [null]. */
    private static List<byte[]> records(byte[] section, int size) {
        List<byte[]> values = new ArrayList<>();
        if (section.length % size != 0) {
            values.add(null);
            return values;
        }
        for (int start = 0; start < section.length; start += size)
            values.add(Arrays.copyOfRange(section, start, start + size));
        return values;
    }

    private static boolean items(byte[] section, int size, int cells, List<Item> target) {
        for (byte[] record : records(section, size)) {
            if (record == null) return false;
            Item item = new Item(record);
            if (!valid(item, cells)) return false;
            target.add(item);
        }
        return true;
    }

    private static boolean valid(Item item, int cells) {
        return item.vnum > 0 && item.count > 0 && item.cell < cells;
    }

    /** Decodes a zero-padded windows-1254 field; it ends at the first 0 or after size bytes. */
    private static String text(byte[] source, int offset, int size) {
        int end = offset;
        while (end < offset + size && end < source.length && source[end] != 0) end++;
        return new String(source, offset, end - offset, PC_TURKISH);
    }

    /** A listed, delivered or offered item; bytes is its whole record, the guard of its commands. */
    static final class Item {
        final int owner, id, cell, vnum, count, won;
        final long yang, average, deliveryTime;
        final byte[] bytes;

        Item(byte[] record) {
            bytes = record.clone();
            ByteBuffer data = buffer(bytes);
            id = data.getInt(0);
            owner = data.getInt(4);
            vnum = data.getInt(8);
            count = data.getInt(12);
            cell = data.getShort(16) & 0xFFFF;
            boolean delivered = bytes.length == DELIVERY;
            yang = delivered ? 0L : data.getLong(138);
            won = delivered ? 0 : data.getInt(146);
            average = delivered ? 0L : data.getLong(150);
            deliveryTime = delivered ? data.getLong(138) : 0L;
        }

        /**
         * The 58-word detail the host's tooltips read, with revision as word 0; null when the
         * record does not make a valid detail.
         */
        PcItemDetail detail(int revision) {
            ByteBuffer data = buffer(bytes);
            int[] words = new int[PcItemDetail.WORDS];
            int window = bytes[18] & 0xFF;
            words[0] = revision;
            words[1] = window;
            words[2] = cell;
            words[3] = vnum;
            words[4] = count;
            for (int i = 0; i < 6; i++) words[5 + i] = data.getInt(19 + i * 4);
            for (int i = 0; i < 6; i++) words[PcItemDetail.SOCKET_START + i] = data.getInt(43 + i * 4);
            // Eleven attribute rows of three bytes fill three words each: type, value and 0.
            for (int i = 0; i < 11; i++) {
                words[PcItemDetail.ATTR_START + i * 3] = bytes[67 + i * 3] & 0xFF;
                words[PcItemDetail.ATTR_START + i * 3 + 1] = data.getShort(68 + i * 3);
            }
            for (int i = 0; i < 8; i++) words[PcItemDetail.REFINE_START + i] = data.getInt(100 + i * 4);
            return PcItemDetail.parse(words, window, cell, vnum);
        }

        /** "1.000 Yang", or "1.000 Yang / 2 Won" when it costs won too; "" for a delivery. */
        String price() {
            if (bytes.length == DELIVERY) return "";
            return PcMoneyFormat.format(yang) + " Yang"
                    + (won > 0 ? " / " + PcMoneyFormat.format(won) + " Won" : "");
        }
    }

    static final class Search {
        final Item item;
        final boolean auction;
        final String seller;
        final int entity, map, x, y;

        private Search(byte[] record) {
            ByteBuffer data = buffer(record);
            item = new Item(Arrays.copyOf(record, ITEM));
            seller = text(record, 158, 25);
            auction = record[183] == 1;
            entity = data.getInt(184);
            map = data.getInt(188);
            x = data.getInt(192);
            y = data.getInt(196);
        }
    }

    static final class Offer {
        final Item item;
        final boolean incoming, accepted;
        final String buyer, ownerName;
        final long time, yang;
        final int won, id, owner;
        final byte[] bytes;

        private Offer(byte[] record) {
            bytes = record.clone();
            ByteBuffer data = buffer(bytes);
            id = data.getInt(0);
            owner = data.getInt(4);
            incoming = bytes[8] == 1;
            accepted = bytes[9] == 1;
            time = data.getLong(10);
            yang = data.getLong(18);
            won = data.getInt(26);
            buyer = text(bytes, 30, 25);
            ownerName = text(bytes, 55, 25);
            item = new Item(Arrays.copyOfRange(bytes, 80, 80 + ITEM));
        }
    }

    /** One notification; the view also rebuilds these from the 98-byte bodies it stores. */
    static final class Notification {
        final byte[] bytes;
        final long time;
        final int type, what;
        final String who, format;
        final boolean seen;

        /** body must hold the 98 bytes of a notification record; it is copied. */
        Notification(byte[] body) {
            bytes = Arrays.copyOf(body, NOTIFICATION);
            ByteBuffer data = buffer(bytes);
            time = data.getLong(0);
            type = data.getInt(8);
            what = data.getInt(12);
            who = text(bytes, 16, 25);
            format = text(bytes, 41, 56);
            seen = bytes[97] == 1;
        }
    }
}
