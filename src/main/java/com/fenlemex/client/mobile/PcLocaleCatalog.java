/*
 * Holds one language's tab-separated tables for UI text, mob, item and skill names and item
 * descriptions, read from pc/locale/<language>/ through a Source. Lookups that find no usable
 * value defer to an optional fallback catalog, then to a caller-supplied default or an empty
 * string. Item search helpers merge names across both catalogs and map a localized item name back
 * to the fallback catalog's name for the same id. Alignment values fall into nine grades that
 * select a title string and a color.
 */
package com.fenlemex.client.mobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

final class PcLocaleCatalog {
    /**
     * Opens a named resource; an IOException marks it as missing.
     */
    interface Source { InputStream open(String name) throws IOException; }

    private final Map<String, String> strings;
    private final Map<String, String> names;
    private final Map<String, String> itemNames;
    private Map<String, String> descriptions = Collections.emptyMap();
    private Map<String, String> summaries = Collections.emptyMap();
    private Map<String, String> skillNames = Collections.emptyMap();
    /**
     * Consulted when this catalog lacks a value; its item names are what itemSearchWireName
     * returns.
     */
    private final PcLocaleCatalog fallback;

    private PcLocaleCatalog(Map<String, String> names, Map<String, String> strings,
            Map<String, String> itemNames, PcLocaleCatalog fallback) {
        this.names = names; this.strings = strings;
        this.itemNames = itemNames; this.fallback = fallback;
    }

    static PcLocaleCatalog load(Source source, String language,
            PcLocaleCatalog fallback) throws IOException {
        // Only two lowercase letters pass, so the language can only select a directory directly
        // under pc/locale/.
        if (!language.matches("[a-z]{2}")) {
            throw new IOException("Invalid language code");
        }
        String root = "pc/locale/" + language + "/";
        Map<String, String> itemNames;
        // Item names are optional: a missing, empty or malformed file leaves the map empty, as
        // readOptional does for the later files. Strings and mob names are required and their
        // errors propagate.
        try {
            itemNames = read(source.open(root + "chat_item_names_utf8.tsv"));
        } catch (IOException compatibility) {
            itemNames = Collections.emptyMap();
        }
        Map<String, String> strings = new HashMap<>(
                read(source.open(root + "strings_utf8.tsv")));
        // Device activity entries are merged over the strings, replacing any entry with the same
        // key.
        strings.putAll(readOptional(source,
                root + "device_activity_utf8.tsv"));
        PcLocaleCatalog result = new PcLocaleCatalog(read(source.open(
                root + "mob_names_utf8.tsv")), strings, itemNames, fallback);
        result.skillNames = readOptional(source,
                root + "chat_skill_names_utf8.tsv");
        result.descriptions = readOptional(source,
                root + "item_descriptions_utf8.tsv");
        result.summaries = readOptional(source,
                root + "item_summaries_utf8.tsv");
        return result;
    }

    private static Map<String, String> readOptional(Source source, String name) {
        try {
            return read(source.open(name));
        } catch (IOException ignored) {
            return Collections.emptyMap();
        }
    }

    String itemDescription(int wireId, String fallback) {
        return descriptions.getOrDefault(Integer.toString(wireId), fallback);
    }

    String itemSummary(int wireId, String fallback) {
        return summaries.getOrDefault(Integer.toString(wireId), fallback);
    }

    String skillName(int skillId, String fallback) {
        return skillNames.getOrDefault(Integer.toString(skillId), fallback);
    }

    /**
     * Each line splits at its first tab, so a value may itself contain tabs. A line without a tab,
     * with an empty key or repeating a key, and a file with no lines, rejects the whole resource.
     */
    private static Map<String, String> read(InputStream input) throws IOException {
        Map<String, String> result = new HashMap<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                input, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null;) {
                int separator = line.indexOf('\t');
                if (separator <= 0) throw new IOException("Invalid locale row");
                if (result.put(line.substring(0, separator),
                        line.substring(separator + 1)) != null) {
                    throw new IOException("Duplicate locale key");
                }
            }
        }
        if (result.isEmpty()) throw new IOException("Empty locale resource");
        return Collections.unmodifiableMap(result);
    }

    String text(String key) {
        String value = strings.get(key);
        // An empty value or one holding U+FFFD, the replacement character left by undecodable
        // bytes, counts as missing; with no fallback the result is an empty string.
        if (value == null || value.isEmpty() || value.indexOf('\uFFFD') >= 0) {
            return fallback == null ? "" : fallback.text(key);
        }
        // A literal backslash followed by n becomes a real line break.
        return value.replace("\\n", "\n");
    }
    String mobName(int vnum, String fallback) {
        String value = names.get(Integer.toString(vnum));
        if (value == null || value.isEmpty() || value.indexOf('\uFFFD') >= 0) {
            // The parameter shadows the field here, so the catalog is this.fallback and the string
            // is the final default.
            return this.fallback == null ? fallback : this.fallback.mobName(vnum, fallback);
        }
        return value;
    }
    String itemName(int vnum, String fallback) {
        String value = itemNames.get(Integer.toString(vnum));
        // Ids from 110000 to 179999 with no entry of their own retry the id rounded down to a
        // hundred: 112345 tries 112300. An empty own entry does not trigger this retry.
        if (value == null && vnum >= 110000 && vnum < 180000) {
            value = itemNames.get(Integer.toString(vnum / 100 * 100));
        }
        if (value == null || value.isEmpty() || value.indexOf('\uFFFD') >= 0) {
            return this.fallback == null ? fallback : this.fallback.itemName(vnum, fallback);
        }
        return value;
    }
    List<String> itemSearchNames() {
        TreeSet<String> result = new TreeSet<>();
        Map<String, String> all = new HashMap<>();
        // Fallback names go in first so this catalog's names replace them for the same id.
        if (fallback != null) all.putAll(fallback.itemNames);
        all.putAll(itemNames);
        for (String name : all.values()) {
            if (!name.isEmpty() && name.indexOf('\uFFFD') < 0) {
                // A trailing +N is stripped, so "Sword+7" and "Sword+9" collapse into one entry;
                // the TreeSet sorts case-sensitively.
                result.add(name.replaceFirst("\\+[0-9]+$", ""));
            }
        }
        return new ArrayList<>(result);
    }
    String itemSearchWireName(String displayName) {
        String value = displayName.trim();
        if (fallback != null) {
            // Matches case-insensitively on the full name or the name without its +N suffix, then
            // returns the fallback's name for the same id, stripped the same way on a base match.
            // HashMap order decides which id wins when several match; with no fallback or no match
            // the trimmed input comes back.
            for (Map.Entry<String, String> entry : itemNames.entrySet()) {
                String current = entry.getValue();
                boolean base = current.replaceFirst("\\+[0-9]+$", "")
                        .equalsIgnoreCase(value);
                if (!base && !current.equalsIgnoreCase(value)) continue;
                String wire = fallback.itemNames.get(entry.getKey());
                if (wire != null) {
                    if (base) wire = wire.replaceFirst("\\+[0-9]+$", "");
                    return wire;
                }
            }
        }
        return value;
    }
    String actorName(int actorKind, int vnum, String fallbackName) {
        // Kinds 0 to 3, and any actor without a given name, are looked up as mobs; other kinds
        // keep the given name.
        String name = actorKind == 0 || actorKind == 1 || actorKind == 2
                || actorKind == 3 || fallbackName.isEmpty()
                ? mobName(vnum, fallbackName) : fallbackName;
        // E.g. "Guard 12 -5" becomes "Guard".
        if (actorKind == 3) {
            // Strip a trailing pair of signed numbers from the name.
            return name.replaceFirst("\\s+[+-]?\\d+\\s+[+-]?\\d+\\s*$", "");
        }
        return name;
    }
    String alignmentTitle(int alignment) {
        int grade = alignmentGrade(alignment);
        // Grade 4 (0 to 999) has no title; the other grades read PVP_LEVEL0 to PVP_LEVEL8.
        return grade == 4 ? "" : text("PVP_LEVEL" + grade);
    }
    String mobRank(int raw) {
        String[] keys = {"PAWN", "S_PAWN", "KNIGHT", "S_KNIGHT", "BOSS", "KING"};
        // Ranks outside 0..5 give an empty string.
        return raw >= 0 && raw < keys.length ? text("TARGET_LEVEL_" + keys[raw]) : "";
    }
    static int alignmentColor(int alignment) {
        int[] colors = {0xff00ccff, 0xff0090ff, 0xff5c6eff, 0xff9b9bff,
                0xffffffff, 0xffcf7500, 0xffeb5300, 0xffe30000, 0xffff0000};
        // alignmentGrade returns only 0 to 8, so the index always fits the nine colors.
        return colors[alignmentGrade(alignment)];
    }
    static int alignmentGrade(int alignment) {
        // Positive thresholds are inclusive and negative ones exclusive: 1000 is grade 3, 999
        // grade 4 and -4000 grade 6.
        if (alignment >= 12000) return 0;
        if (alignment >= 8000) return 1;
        if (alignment >= 4000) return 2;
        if (alignment >= 1000) return 3;
        if (alignment >= 0) return 4;
        if (alignment > -4000) return 5;
        if (alignment > -8000) return 6;
        if (alignment > -12000) return 7;
        return 8;
    }
}
