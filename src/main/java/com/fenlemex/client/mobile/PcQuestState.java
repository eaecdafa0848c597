/*
 * Keeps the client's table of quests, keyed by vnum in insertion order, and updates it from quest
 * info packets. receive checks the header and a flag byte that lists which optional fixed-width
 * fields follow. It requires those flags to account for the exact payload length, then replaces,
 * patches or deletes a record. activeCount combines the table with a separate warning list.
 */
package com.fenlemex.client.mobile;

import java.util.Collection;
import java.util.LinkedHashMap;

final class PcQuestState {
    static final class Record {
        final int index;
        int type;
        String title = "";
        String clockName = "";
        long deadline;
        String counterName = "";
        int counter;
        String icon = "";
        boolean confirmed;
        boolean legacy;
        Record(int index) { this.index = index; }
        /**
         * Remaining milliseconds are rounded up to whole seconds and floored at zero, so 1500 ms
         * left gives 2, and a passed deadline gives 0.
         */
        int seconds(long now) { return (int) Math.max(0L, (deadline - now + 999L) / 1000L); }
    }
    final LinkedHashMap<Integer, Record> records = new LinkedHashMap<Integer, Record>();
    /**
     * Records with type below 8 are counted, plus warning vnums not in the table, so a vnum in
     * both is counted once.
     */
    int activeCount(Collection<Integer> warning) {
        int count = 0;
        for (Record record : records.values()) if (record.type < 8) count++;
        for (int vnum : warning) if (!records.containsKey(vnum)) count++;
        return count;
    }
    void receive(byte[] payload, long now) {
        if (payload.length < 8 || (payload[0] & 255) != 81) {
            throw new IllegalArgumentException("Quest info header");
        }
        int flags = payload[7] & 255;
        boolean reset = (flags & 1) != 0;
        boolean title = (flags & 2) != 0;
        boolean clock = (flags & 4) != 0;
        boolean deadline = (flags & 8) != 0;
        boolean countName = (flags & 16) != 0;
        boolean counter = (flags & 32) != 0;
        boolean icon = (flags & 64) != 0;
        if ((flags & 128) != 0) throw new IllegalArgumentException("Quest info layout");
        // Fields appear in bit order with fixed widths. For example, flags 3 (reset and title)
        // give a tail of 52, so the payload must be 60 bytes.
        int expectedTail = (reset?1:0) + (title?51:0) + (clock?17:0) + (deadline?4:0) + (countName?17:0) + (counter?4:0) + (icon?25:0);
        if (8 + expectedTail != payload.length) throw new IllegalArgumentException("Quest info layout");
        int size = PcQuestScript.half(payload, 1);
        // The size field in bytes 1 and 2 may be either 8 or the exact payload length.
        if (size != 8 && size != payload.length) throw new IllegalArgumentException("Quest info size");
        int vnum = PcQuestScript.half(payload, 3);
        int offset = 8;
        // A reset packet whose first tail byte is zero removes the quest.
        boolean remove = reset && payload[offset++] == 0;
        // A reset starts a fresh record so that unsent fields return to their defaults. Otherwise
        // the existing record is patched, or a new one is made.
        Record record = reset ? new Record(vnum) : records.get(vnum);
        if (record == null) record = new Record(vnum);
        record.type = payload[5] & 255;
        record.confirmed = payload[6] != 0;
        // Without a reset, an empty text field keeps the old value, so a patch cannot clear text.
        if (title) { String value = PcQuestScript.wireText(payload, offset, 51); offset += 51; if (reset || !value.isEmpty()) record.title = value; }
        if (clock) { String value = PcQuestScript.wireText(payload, offset, 17); offset += 17; if (reset || !value.isEmpty()) record.clockName = value; }
        // A relative seconds count becomes an absolute deadline in milliseconds from now, and
        // negative counts become now.
        if (deadline) { int seconds = PcQuestScript.word(payload, offset); offset += 4; record.deadline = now + Math.max(0, seconds) * 1000L; }
        if (countName) { String value = PcQuestScript.wireText(payload, offset, 17); offset += 17; if (reset || !value.isEmpty()) record.counterName = value; }
        if (counter) { record.counter = PcQuestScript.word(payload, offset); offset += 4; }
        if (icon) { String value = PcQuestScript.wireText(payload, offset, 25); if (reset || !value.isEmpty()) record.icon = value; }
        if (remove) records.remove(vnum);
        else records.put(vnum, record);
        // The limit is checked after insertion, so the record that passes 4096 is stored before
        // the exception is thrown.
        if (records.size() > 4096) throw new IllegalArgumentException("Too many quests");
    }
    void clear() { records.clear(); }
}
