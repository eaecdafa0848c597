/*
 * Holds the user's glass-market search fields and encodes them into fixed-size command packets: an
 * 86-byte search request from encode and a 10-byte purchase from buy. encode returns null for any
 * unparseable, out-of-range or inverted input, so callers get no packet rather than a partial one.
 * glass and trading classify item vnums by fixed ranges.
 */
package com.fenlemex.client.mobile;

/** Glass-market search filter and purchase packet encoding. */
final class PcMarketGlassFilter {
    int job = 0;
    int type = 1;
    int subtype = 0;
    String minLevel = "1", maxLevel = "120";
    String minRefine = "0", maxRefine = "200";
    String minYang = "0", maxYang = "9999999999";
    String minWon = "0", maxWon = "3000";
    String name = "";

    private static long number(String value, long fallback) {
        // A blank field takes the fallback, while non-numeric text throws NumberFormatException,
        // which encode catches.
        if (value.trim().isEmpty()) return fallback;
        return Long.parseLong(value);
    }

    byte[] encode(final String wantedName) {
        try {
            // Yang bounds are capped at 1999999999 so they survive the int cast below, and won
            // bounds are capped at 3000. For example, the default maxYang of 9999999999 becomes
            // 1999999999. A blank minYang falls back to 1, not 0.
            long levelMin=number(minLevel,1),levelMax=number(maxLevel,120),refineMin=number(minRefine,0),refineMax=number(maxRefine,200),yangMin=Math.min(1999999999L,number(minYang,1)),yangMax=Math.min(1999999999L,number(maxYang,900000000L)),wonMin=Math.min(3000,number(minWon,0)),wonMax=Math.min(3000,number(maxWon,3000));
            // A minimum level of 1 is sent as no lower limit.
            if (levelMin == 1) levelMin = 0;
            // Any out-of-range choice or a minimum above its maximum rejects the whole packet.
            if (job < 0 || job > 4 ||
                type < 0 || type > 40 ||
                subtype < -1 || subtype > 255 || levelMin < 0 || levelMax < levelMin ||
                levelMax > 200 || refineMin < 0 || refineMax < refineMin ||
                refineMax > 200 ||
                yangMin < 0 || yangMax < yangMin || wonMin < 0 || wonMax < wonMin) return null;
            byte[] name = PcIkarusCommands.text(this.name, 31), text = PcIkarusCommands.text(wantedName, 16);
            // If either name conversion fails, no packet is built.
            if (name == null || text == null) return null;
            // The layout is 3 single bytes, seven ints, 31 + 16 name bytes and two ints, which
            // adds up to the 86 allocated.
            return PcIkarusCommands.bytes(86)
                .put((byte)-36).put((byte)job).put((byte)type)
                .putInt(subtype).putInt((int)refineMin).putInt((int)refineMax).putInt((int)levelMin)
                .putInt((int)levelMax).putInt((int)yangMin).putInt((int)yangMax).put(name).put(text)
                .putInt((int)wonMin).putInt((int)wonMax).array();
        } catch (NumberFormatException ignored) { return null; }
    }

    static byte[] buy(PcIkarusBusinessState.Item item) {
        // One command byte, the cell cast to a byte, then owner and id as ints, for 10 bytes in
        // all.
        return PcIkarusCommands.bytes(10)
                .put((byte)-34).put((byte)item.cell)
                .putInt(item.owner).putInt(item.id).array();
    }

    static boolean glass(int vnum) {
        return vnum == 89022 || (vnum>=60004 && vnum<=60015);
    }
    static boolean trading(int vnum) {
        return vnum==89022 || vnum==60005 ||
            (vnum>=60011 && vnum<=60015);
    }
}
