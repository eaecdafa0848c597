/*
 * Loads a per-language tab-separated table of fishing items keyed by numeric id, each flagged as
 * fish or not, and turns server fishing states into localized notice text. The constructor reads
 * the whole table once. notice picks a catalog key from the state and the item flag and fills in
 * the item name, while statusKey maps refusal codes to catalog keys.
 */
package com.fenlemex.client.mobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class PcFishingLocale {
    private static final class Item {
        boolean fish;
        String name;

        Item(boolean fish, String name) {
            this.fish = fish;
            this.name = name;
        }
    }

    private final Map<Integer, Item> items = new HashMap<>();

    PcFishingLocale(PcLocaleCatalog.Source source, String language) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                source.open("pc/locale/" + language + "/fishing_items_utf8.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of 3 keeps any further tabs inside the name, so "12\t1\tBig\tCarp"
                // gives id 12, fish, name "Big\tCarp". A blank line splits into one part and fails
                // the check below.
                String[] parts = line.split("\t", 3);
                if (parts.length != 3 || parts[2].isEmpty()) throw new IOException("Invalid fishing item name");
                // A non-null result from put means the id was already present, and the whole load
                // fails.
                if (items.put(Integer.parseInt(parts[0]),
                        new Item("1".equals(parts[1]), parts[2])) != null) {
                    throw new IOException("Duplicate fishing item");
                }
            }
        } catch (NumberFormatException exception) {
            throw new IOException(exception);
        }
    }

    /**
     * States 1 and 4 ignore the id. State 2 picks NOTIFY and any other state picks SUCCESS, with
     * suffix 1 for fish and 2 otherwise, so state 3 with a fish item reads FISHING_SUCCESS1. An
     * unknown id yields an empty string.
     */
    String notice(PcLocaleCatalog catalog, int state, int id) {
        if (state == 1) return catalog.text("FISHING_UNKNOWN");
        if (state == 4) return catalog.text("FISHING_FAILURE");
        Item item = items.get(id);
        if (item == null) return "";
        return catalog.text((state == 2 ? "FISHING_NOTIFY" : "FISHING_SUCCESS") +
                (item.fish ? "1" : "2")).replace("%s", item.name);
    }

    /**
     * Codes other than 1 to 4 return "", which callers treat as no notice.
     */
    static String statusKey(int status) {
        if (status == 1) return "CANNOT_SKILL_EQUIP_FISHING_ROD";
        if (status == 2) return "CANNOT_FISHING_RIDE_MOUNT";
        if (status == 3) return "CANNOT_FISHING_WHILE_POLY";
        if (status == 4) return "FISHING_WRONG_PLACE";
        return "";
    }
}
