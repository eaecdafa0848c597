/*
 * Decides which of an item's first three sockets get a stone row. It takes exactly six socket
 * values and a lookup that recognizes stone vnums, and returns an empty list whenever nothing
 * applies.
 */
package com.fenlemex.client.mobile;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Metin stone socket-row policy, separated from GUI and native APIs. */
final class PcMetinSocketRows {
    interface StoneLookup { boolean isStone(int vnum); }
    static final class Row {
        final int socketIndex, stoneVnum; final boolean gold;
        Row(int index, int vnum, boolean golden) { socketIndex=index; stoneVnum=vnum; gold=golden; }
    }

    private PcMetinSocketRows() {}

    static List<Row> fromSockets(int[] sockets, StoneLookup lookup) {
        // Any other socket count or a missing lookup yields an empty, unmodifiable list.
        if (sockets==null || sockets.length!=6 || lookup==null) return Collections.emptyList();
        boolean decorated=false;
        for (int i=0;i<3;i++) {
            int value=sockets[i]; decorated |= value>2 && lookup.isStone(value);
        }
        // Without a stone in one of the first three sockets no rows are drawn.
        if (!decorated) return Collections.emptyList();
        ArrayList<Row> rows=new ArrayList<>(3);
        for (int i=0;i<3;i++) {
            int value=sockets[i];
            // Values 1 and 2 make a row with stone vnum 0, and only 2 makes it gold. Larger values
            // count only when the lookup accepts them. For example, {2, s, 0} with s a stone gives
            // rows for sockets 0 and 1.
            if (value==2 || value==1 || (value>2&&lookup.isStone(value)))
                rows.add(new Row(i,value>2?value:0,value==2));
        }
        return rows;
    }
}
