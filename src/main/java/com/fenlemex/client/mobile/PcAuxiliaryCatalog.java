/*
 * Loads and checks a guild-building and private-shop catalog from three UTF-8 tab-separated
 * resources, then answers name, building and render lookups. load reads the catalog, then the
 * guild model list, then the chosen locale, and each stage relies on the one before. Model rows
 * must name races the catalog registered, and every registered guild, shop and title must end up
 * with a label. Any malformed, duplicate or missing row aborts the whole load with an IOException,
 * so a returned instance has passed every check.
 */
package com.fenlemex.client.mobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class PcAuxiliaryCatalog {
    /**
     * Supplies each resource by relative path; load closes every stream it opens through
     * try-with-resources.
     */
    interface Source { InputStream open(String path) throws IOException; }

    static final class Building {
        int race, rotX, rotY, rotZ, price, stone, log, plywood;
        String type, model;
        boolean show;
    }

    final List<Building> buildings = new ArrayList<>();
    final List<Integer> shops = new ArrayList<>();
    final Set<Integer> renderable = new HashSet<>();
    final Map<String, String> labels = new HashMap<>();
    /**
     * Set from the feature rows; decorated also requires exactly eight shops and five titles.
     */
    boolean decorated, cheque;

    static PcAuxiliaryCatalog load(Source source, String language) throws IOException {
        // The language is checked against a fixed list before any stream is opened, so only these
        // codes can form the locale path built below.
        if (!Arrays.asList("ae", "cz", "de", "en", "es", "fr", "gr", "hu", "it", "pl", "pt", "ro", "tr").contains(language))
            throw new IOException("Auxiliary language");
        PcAuxiliaryCatalog result = new PcAuxiliaryCatalog();
        // features rejects repeated feature names, guildRaces rejects repeated guild races and
        // later gates the model rows, and titles counts title rows to check their numbering.
        Set<String> features = new HashSet<>();
        Set<Integer> guildRaces = new HashSet<>();
        int titles = 0;
        try (BufferedReader reader = reader(source.open("pc/player-combat/auxiliary-catalog.tsv"))) {
            if (!"PC_AUXILIARY_CATALOG_1".equals(reader.readLine())) throw new IOException("Auxiliary catalog");
            for (String line; (line = reader.readLine()) != null;) {
                // The -1 limit keeps trailing empty fields, so the exact field counts below also
                // reject rows with extra or missing trailing tabs.
                String[] field = line.split("\t", -1);
                try {
                    if (field[0].equals("feature")) {
                        // The value must be 0 or 1 and each name may appear once; other feature
                        // names are accepted and only recorded as seen.
                        if (field.length != 3 || (!field[2].equals("0") && !field[2].equals("1")) || !features.add(field[1]))
                            throw new IOException("Auxiliary feature");
                        if (field[1].equals("ENABLE_MYSHOP_DECO")) result.decorated = field[2].equals("1");
                        if (field[1].equals("ENABLE_CHEQUE_SYSTEM")) result.cheque = field[2].equals("1");
                    } else if (field[0].equals("guild")) {
                        if (field.length != 13) throw new IOException("Guild fields");
                        Building b = new Building();
                        b.race = Integer.parseInt(field[1]); b.type = field[2]; b.model = field[3];
                        b.rotX = Integer.parseInt(field[5]); b.rotY = Integer.parseInt(field[6]); b.rotZ = Integer.parseInt(field[7]);
                        b.price = Integer.parseInt(field[8]); b.stone = Integer.parseInt(field[9]); b.log = Integer.parseInt(field[10]);
                        b.plywood = Integer.parseInt(field[11]); b.show = field[12].equals("1");
                        // A race outside 14000 to 65535 or already registered rejects the file, as
                        // do negative costs, rotations outside 0 to 360 or an unlisted type.
                        if (b.race < 14000 || b.race > 65535 || !guildRaces.add(b.race) || b.price < 0 || b.stone < 0 || b.log < 0 || b.plywood < 0
                                || b.rotX < 0 || b.rotX > 360 || b.rotY < 0 || b.rotY > 360 || b.rotZ < 0 || b.rotZ > 360
                                || (!field[12].equals("0") && !field[12].equals("1")) || !Arrays.asList("HEADQUARTER", "FACILITY", "OBJECT", "WALL", "BUILDIN").contains(b.type))
                            throw new IOException("Guild registration");
                        result.buildings.add(b);
                    } else if (field[0].equals("shop")) {
                        // Shop rows must be numbered 0, 1, 2 in order, because the index has to
                        // equal the count stored so far; a gap or repeat fails.
                        if (field.length != 3 || Integer.parseInt(field[1]) != result.shops.size()) throw new IOException("Shop order");
                        result.shops.add(Integer.parseInt(field[2]));
                    } else if (field[0].equals("title")) {
                        if (field.length != 4 || Integer.parseInt(field[1]) != ++titles) throw new IOException("Shop title order");
                    } else if (!field[0].equals("set")) throw new IOException("Unknown auxiliary entry");
                } catch (NumberFormatException error) { throw new IOException("Auxiliary number", error); }
            }
        }
        // ENABLE_MYSHOP_DECO must be present; when it is 1 the catalog needs exactly 8 shops and 5
        // titles, and when it is 0 any counts pass.
        if (!features.contains("ENABLE_MYSHOP_DECO") || result.decorated && (result.shops.size() != 8 || titles != 5)) throw new IOException("Incomplete auxiliary registry");
        try (BufferedReader reader = reader(source.open("pc/player-combat/guild-models.tsv"))) {
            if (!"PC_GUILD_MODELS_1".equals(reader.readLine())) throw new IOException("Guild models");
            for (String line; (line = reader.readLine()) != null;) {
                // With no limit, split drops trailing empty strings, so a row whose last column is
                // empty has fewer than three fields and is rejected.
                String[] field = line.split("\t");
                if (field.length != 3) throw new IOException("Guild model fields");
                try {
                    int race = Integer.parseInt(field[0]);
                    // Each model row needs a race registered in the catalog, may appear once, and
                    // carries two 0/1 flags that are checked but not stored.
                    if (!guildRaces.contains(race) || !result.renderable.add(race)
                            || (!field[1].equals("0") && !field[1].equals("1")) || (!field[2].equals("0") && !field[2].equals("1")))
                        throw new IOException("Guild model registration");
                } catch (NumberFormatException error) { throw new IOException("Guild model number", error); }
            }
        }
        try (BufferedReader reader = reader(source.open("pc/locale/" + language + "/auxiliary_utf8.tsv"))) {
            if (!"PC_AUXILIARY_LOCALE_1".equals(reader.readLine())) throw new IOException("Auxiliary locale");
            for (String line; (line = reader.readLine()) != null;) {
                // Limit 3 leaves any further tabs inside the label text.
                String[] field = line.split("\t", 3);
                if (field.length != 3) throw new IOException("Auxiliary locale fields");
                // put returns the previous value, so a second row for the same key fails the load.
                if (result.labels.put(field[0] + ":" + field[1], field[2]) != null)
                    throw new IOException("Duplicate auxiliary locale");
            }
        }
        // Every guild race, every shop index from 0 and every title from 1 must have a label, so
        // name falls back only for ids outside the catalog.
        for (Building b : result.buildings) if (!result.labels.containsKey("guild:" + b.race)) throw new IOException("Guild name");
        for (int i = 0; i < result.shops.size(); i++) if (!result.labels.containsKey("shop:" + i)) throw new IOException("Shop name");
        for (int i = 1; i <= titles; i++) if (!result.labels.containsKey("title:" + i)) throw new IOException("Shop title name");
        return result;
    }

    /**
     * Without a label, the decimal id is returned, for example name("shop", 9) gives "9".
     */
    String name(String kind, int id) { return labels.getOrDefault(kind + ":" + id, Integer.toString(id)); }

    Building building(int race) {
        for (Building candidate : buildings) if (candidate.race == race) return candidate;
        return null;
    }

    boolean canRender(Building building) {
        if (!building.type.equals("BUILDIN")) return renderable.contains(building.race);
        // Built-in buildings need the four models that follow their base id.
        int base = building.race - building.race % 10;
        for (int slot = 1; slot <= 4; slot++) if (!renderable.contains(base + slot)) return false;
        return true;
    }

    private static BufferedReader reader(InputStream stream) { return new BufferedReader(new InputStreamReader(stream, StandardCharsets.UTF_8)); }
}
