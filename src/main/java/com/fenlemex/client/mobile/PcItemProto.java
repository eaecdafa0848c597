/*
 * Parses the tab-separated item proto text into exact vnum entries and vnum ranges. After a header
 * check, each row is parsed; rows that fail are counted and skipped, and for a repeated key the
 * first row wins. get answers either from the exact map or by building an entry for the requested
 * vnum from a covering range. find streams one lookup without keeping any rows. Entry maps fixed
 * column positions into typed fields, after an optional column repair for a few legacy rows.
 */
package com.fenlemex.client.mobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.NavigableMap;
import java.util.TreeMap;

final class PcItemProto {
    private static final Charset PC_TURKISH = Charset.forName("windows-1254");
    private final Map<Integer, Entry> exact = new HashMap<>();
    /**
     * Keyed by a range's first vnum, with its last vnum in the value; floorEntry then finds the
     * only range that can contain a vnum.
     */
    private final NavigableMap<Integer, Range> ranges = new TreeMap<>();
    private int skippedRows;

    /** Restores a column missing from legacy auto-hunt proto rows (20170..20173 and 89026). */
    private static String[] normalizeLegacyAutoHunt(int vnum, String[] fields) {
        // The repair applies only to these vnums, and only when the row has exactly 40 fields and
        // the expected marker values.
        boolean stale = vnum >= 20170 && vnum <= 20173 || vnum == 89026;
        if (!stale || fields.length != 40 || !"ITEM_USE".equals(fields[2])
                || !"USE_SPECIAL".equals(fields[3]) || !"LIMIT_NONE".equals(fields[14])
                || !"0".equals(fields[15]) || !"LIMIT_NONE".equals(fields[16])
                || !"0".equals(fields[17])) return fields;
        // Insert a zero column at index 14 so the remaining columns align.
        for (int i = 18; i < 26; i += 2) if (!"APPLY_NONE".equals(fields[i]) || !"0".equals(fields[i + 1]))
            return fields;
        // For example, a 40-field row becomes 41 fields: 0 to 13 stay, 14 becomes "0", and old 14
        // to 39 move to 15 to 40.
        String[] repaired = new String[fields.length + 1];
        System.arraycopy(fields, 0, repaired, 0, 14);
        repaired[14] = "0";
        System.arraycopy(fields, 14, repaired, 15, fields.length - 14);
        return repaired;
    }

    private PcItemProto() {}

    static PcItemProto load(InputStream input) throws IOException {
        if (input == null) throw new IOException("PC item proto missing");
        PcItemProto proto = new PcItemProto();
        try (BufferedReader in = new BufferedReader(new InputStreamReader(input, PC_TURKISH))) {
            validateHeader(in.readLine());
            for (String line; (line = in.readLine()) != null;) {
                // The -1 limit keeps trailing empty fields so the column count stays true.
                String[] f = line.split("\t", -1);
                try {
                    if (f.length < 40) throw new IOException("Truncated row");
                    String[] vnumRange = f[0].split("~", -1);
                    // At most one '~', as in "100~109".
                    if (vnumRange.length > 2) throw new IOException("Invalid range");
                int first = number(vnumRange[0]);
                int last = vnumRange.length == 2 ? number(vnumRange[1]) : first;
                if (first <= 0 || last < first) throw new IOException("Invalid VNUM");
                // An entry is built even for ranges so a malformed row is rejected here; the range
                // keeps only its raw fields.
                Entry entry = new Entry(first, f);
                if (last == first) proto.exact.putIfAbsent(first, entry);
                else proto.ranges.putIfAbsent(first, new Range(last, f));
            } catch (IOException rejected) {
                    proto.skippedRows++;
                }
            }
        }
        // A file whose valid rows are all ranges, or that has none, is rejected.
        if (proto.exact.isEmpty()) throw new IOException("Empty PC item proto");
        return proto;
    }

    int baseVnum(int vnum) {
        if (exact.containsKey(vnum)) return vnum;
        Map.Entry<Integer, Range> range = ranges.floorEntry(vnum);
        // With range 100 to 109, vnum 105 gives 100 and vnum 110 gives 0; an exact vnum returns
        // itself.
        return range != null && vnum <= range.getValue().last ? range.getKey() : 0;
    }

    Entry get(int vnum) {
        if (vnum <= 0) return null;
        Entry exactEntry = exact.get(vnum);
        if (exactEntry != null) return exactEntry;
        Map.Entry<Integer, Range> range = ranges.floorEntry(vnum);
        if (range != null && vnum <= range.getValue().last) try {
            // A fresh entry carrying the requested vnum is built on every call; it is not cached.
            return new Entry(vnum, range.getValue().fields);
        } catch (IOException ignored) { return null; }
        return null;
    }

    int size() { return exact.size() + ranges.size(); }
    int skippedRows() { return skippedRows; }

    /** Streaming single-VNUM lookup that does not retain the parsed rows. */
    static Entry find(InputStream input, int wanted) throws IOException {
        // Unlike load, any malformed row aborts the whole lookup with IOException; the first row
        // covering wanted is returned.
        if (input == null || wanted <= 0) return null;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(input, PC_TURKISH))) {
            validateHeader(in.readLine());
            for (String line; (line = in.readLine()) != null;) {
                String[] fields = line.split("\t", -1);
                if (fields.length < 40) throw new IOException("Truncated PC item proto row");
                String[] range = fields[0].split("~", -1);
                if (range.length > 2) throw new IOException("Invalid PC item VNUM range");
                int first = number(range[0]);
                int last = range.length == 2 ? number(range[1]) : first;
                if (first <= wanted && wanted <= last) return new Entry(wanted, fields);
            }
        }
        return null;
    }

    private static void validateHeader(String header) throws IOException {
        if (header == null || !header.startsWith("Vnum\tName\tType\tSubType\t"))
            throw new IOException("Invalid PC item proto header");
    }

    private static int number(String value) throws IOException {
        // An empty field reads as 0.
        if (value.isEmpty()) return 0;
        try { return Integer.parseInt(value); }
        catch (NumberFormatException e) { throw new IOException("Invalid PC item proto number", e); }
    }

    private static final class Range {
        final int last; final String[] fields;
        Range(int last, String[] fields) { this.last = last; this.fields = fields; }
    }

    static final class Entry {
        /**
         * vnum is the one requested, which can lie inside a range rather than at its start.
         */
        final int vnum, size, refinedVnum, attr67Material;
        final long shopSellPrice, shopBuyPrice;
        final String name, type, subType, antiFlags, flags, wearFlags;
        final String[] limitTypes = new String[2], applyTypes = new String[4];
        final int[] limitValues = new int[2], applyValues = new int[4], values = new int[10];

        Entry(int vnum, String[] f) throws IOException {
            f = normalizeLegacyAutoHunt(vnum, f);
            this.vnum = vnum;
            size = number(f[4]);
            try {
                // Unsigned parsing rejects a minus sign; the check below then bounds both prices
                // to 32 unsigned bits, so 4294967296 is rejected.
                shopSellPrice = Long.parseUnsignedLong(f[10]);
                shopBuyPrice = Long.parseUnsignedLong(f[9]);
            } catch (NumberFormatException invalid) {
                throw new IOException("Invalid PC shop price", invalid);
            }
            if (shopSellPrice > 0xffff_ffffL || shopBuyPrice > 0xffff_ffffL)
                throw new IOException("PC shop price overflow");
            name = f[1]; type = f[2]; subType = f[3];
            antiFlags = f[5]; flags = f[6]; wearFlags = f[7];
            refinedVnum = number(f[11]);
            attr67Material = number(f[13]);
            // Columns 15 to 18 hold the limit pairs, 19 to 26 the apply pairs and 27 to 36 the
            // values, counted after any legacy repair.
            for (int i = 0; i < 2; i++) { limitTypes[i] = f[15 + i * 2]; limitValues[i] = number(f[16 + i * 2]); }
            for (int i = 0; i < 4; i++) { applyTypes[i] = f[19 + i * 2]; applyValues[i] = number(f[20 + i * 2]); }
            for (int i = 0; i < 10; i++) values[i] = number(f[27 + i]);
        }
    }
}
