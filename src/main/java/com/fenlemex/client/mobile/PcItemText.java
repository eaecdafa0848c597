/*
 * Builds a vnum-to-text map from a names stream with a required header and from a descriptions
 * stream, both decoded as windows-1254. Only vnums in the names file get entries; description rows
 * fill in the text and summary fields. get adds a range fallback and lets the current locale
 * catalog override or supply the text.
 */
package com.fenlemex.client.mobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/** PC item names and descriptions, keyed by VNUM. */
final class PcItemText {
    private static final Charset PC_TURKISH = Charset.forName("windows-1254");

    static final class Entry {
        final String name, description, summary;
        Entry(String name, String description, String summary) {
            this.name = name;
            this.description = description;
            this.summary = summary;
        }
    }

    private final Map<Integer, Entry> items;

    private PcItemText(Map<Integer, Entry> items) { this.items = items; }

    static PcItemText load(InputStream names, InputStream descriptions) throws IOException {
        Map<Integer, String> localizedNames = new HashMap<>();
        try (BufferedReader reader =
                new BufferedReader(new InputStreamReader(names, PC_TURKISH))) {
            if (!"VNUM\tLOCALE_NAME".equals(reader.readLine())) {
                throw new IOException("Invalid PC item names header");
            }
            for (String line; (line = reader.readLine()) != null;) {
                // Limit 2 lets a name contain tabs; only the first tab separates the columns.
                String[] column = line.split("\t", 2);
                if (column.length != 2) {
                    throw new IOException("Invalid PC item name row");
                }
                int vnum = parseVnum(column[0]);
                // putIfAbsent returns the earlier value for a repeated vnum, which rejects
                // duplicates.
                if (column[1].isEmpty() || localizedNames.putIfAbsent(vnum, column[1]) != null) {
                    throw new IOException("Empty or duplicate PC item name");
                }
            }
        }

        // Every named item starts with an empty description and summary, so a missing description
        // row leaves them empty.
        Map<Integer, Entry> localized = new HashMap<>();
        for (Map.Entry<Integer, String> item : localizedNames.entrySet()) {
            localized.put(item.getKey(), new Entry(item.getValue(), "", ""));
        }

        try (BufferedReader reader =
                new BufferedReader(new InputStreamReader(descriptions, PC_TURKISH))) {
            for (String line; (line = reader.readLine()) != null;) {
                // Rows need 3 or 4 columns and the second column is not used. Rows for vnums
                // without a name are skipped, and a later row for the same vnum replaces an
                // earlier one.
                String[] column = line.split("\t", -1);
                if (column.length < 3 || column.length > 4) {
                    throw new IOException("Invalid PC item description row");
                }
                int vnum = parseVnum(column[0]);
                Entry name = localized.get(vnum);
                if (name != null) {
                    String summary = column.length == 4 ? column[3] : "";
                    localized.put(vnum, new Entry(name.name, column[2], summary));
                }
            }
        }
        return new PcItemText(localized);
    }

    /**
     * Rejects zero and negative vnums as well as non-numbers, and reports both as IOException.
     */
    private static int parseVnum(String value) throws IOException {
        try {
            int vnum = Integer.parseInt(value);
            if (vnum <= 0) throw new NumberFormatException();
            return vnum;
        } catch (NumberFormatException ex) {
            throw new IOException("Invalid PC item VNUM", ex);
        }
    }

    /**
     * Resolves an exact VNUM, falls back to the VNUM rounded down to a multiple of 100
     * for 110000 to 179999, then applies the current locale catalog.
     */
    Entry get(int vnum) {
        Entry entry = items.get(vnum);
        PcLocaleCatalog locale = PcGameLocale.current();
        // For example, a missing 123456 falls back to the entry for 123400.
        if (entry == null && vnum >= 110000 && vnum < 180000) {
            entry = items.get(vnum / 100 * 100);
        }
        if (locale == null) return entry;
        // With no table entry, the locale may still supply a name; the item is unknown only when
        // that name is empty.
        if (entry == null) {
            String name = locale.itemName(vnum, "");
            if (name.isEmpty()) return null;
            return new Entry(name, locale.itemDescription(vnum, ""),
                    locale.itemSummary(vnum, ""));
        }
        // The table values serve as defaults that each locale lookup may override.
        return new Entry(locale.itemName(vnum, entry.name),
                locale.itemDescription(vnum, entry.description),
                locale.itemSummary(vnum, entry.summary));
    }

    /**
     * Strips a trailing plus sign and digits, so "Sword+9" and "Sword+7" both become "Sword". The
     * TreeSet removes duplicates and sorts the result.
     */
    List<String> searchNames() {
        Set<String> names = new TreeSet<>();
        for (Entry value : items.values()) {
            names.add(value.name.replaceFirst("\\+[0-9]+$", ""));
        }
        return new ArrayList<>(names);
    }

    /**
     * Counts only items from the names file; locale-only names are not included.
     */
    int size() { return items.size(); }
}
