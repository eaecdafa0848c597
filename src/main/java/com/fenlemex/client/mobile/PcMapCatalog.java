/*
 * Loads two tab-separated asset tables once at construction: map names mapped to locale keys, and
 * a minimap catalog giving each map a grid size and three flags. find looks maps up without regard
 * to case. displayName turns a map into localized text, falling back first to an empire key and
 * then to the unknown-position text. Both tables are only read after the constructor finishes.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

final class PcMapCatalog {
    static final class Entry {
        final String name; final int width, height;
        final boolean minimap, atlas; final boolean restricted;
        Entry(String name,int width,int height,boolean minimap,boolean atlas,boolean restricted){this.name=name;this.width=width;this.height=height;this.minimap=minimap;this.atlas=atlas;this.restricted=restricted;}
    }

    private final Map<String, Entry> entries;
    private final Map<String, String> localeKeys = new HashMap<>();

    PcMapCatalog(Context context) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                PcAssets.open(context.getAssets(), "pc/locale/map-names.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The limit of 2 lets the value keep any further tabs, and lines without a tab are
                // skipped. A missing file only logs, leaving displayName to always use the
                // fallback.
                String[] parts = line.split("\t", 2);
                if (parts.length == 2) localeKeys.put(parts[0].toLowerCase(Locale.ROOT), parts[1]);
            }
        } catch (IOException exception) {
            Log.w("Korhan2Mobile", "Map locale catalog unavailable", exception);
        }
        Map<String, Entry> map = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                PcAssets.open(context.getAssets(), "pc/minimap/catalog.tsv"), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // The -1 limit keeps trailing empty fields, so a row ending in tabs still counts
                // as six. Comment rows and rows with an empty key are skipped.
                String[] fields = line.split("\\t", -1);
                if (fields.length != 6 || fields[0].isEmpty() || fields[0].startsWith("#")) continue;
                String key = fields[0].toLowerCase(Locale.ROOT);
                int width = Integer.parseInt(fields[1]), height = Integer.parseInt(fields[2]);
                // A size outside 1..64 drops only that row.
                if (width < 1 || height < 1 || width > 64 || height > 64) continue;
                // Each flag is true only for exactly "1". Keys are lowercased with ROOT, so
                // lookups do not depend on the device locale.
                map.put(key, new Entry(key, width, height, "1".equals(fields[3]), "1".equals(fields[4]), "1".equals(fields[5])));
            }
        } catch (IOException | NumberFormatException exception) {
            // An I/O error or any non-numeric size discards the whole catalog, so find then
            // returns null for every map.
            map.clear();
        }
        entries = Collections.unmodifiableMap(map);
    }

    Entry find(String map) { return map == null ? null : entries.get(map.toLowerCase(Locale.ROOT)); }
    String displayName(String map, int empire) {
        String key = localeKeys.get(map.toLowerCase(Locale.ROOT));
        if (key == null) key = PcCommunityLocation.key(empire);
        String text = PcGameLocale.current().text(key);
        // An empty translation falls back to the unknown-position text.
        return text.isEmpty() ? PcGameLocale.current().text("UI_POS_UNKNOWN") : text;
    }
}
