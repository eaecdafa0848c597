/*
 * Loads skill names from a tab-separated windows-1254 table, keeping column 2 keyed by the numeric
 * id in column 0. name then serves them, passing the table name through the current game locale
 * when one exists.
 */
package com.fenlemex.client.mobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;

final class PcSkillText {
    private static final Charset PC_TURKISH = Charset.forName("windows-1254");

    private final Map<Integer, String> names = new HashMap<>();
    private PcSkillText() {
    }
    static PcSkillText load(InputStream stream) throws IOException {
        if (stream == null) throw new IOException("PC skill description missing");
        PcSkillText skills = new PcSkillText();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream, PC_TURKISH))) {
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                // Short rows, empty names, non-numeric ids and ids of 0 or less are skipped;
                // putIfAbsent keeps the first row for a repeated id.
                if (fields.length < 3 || fields[2].isEmpty()) continue;
                try {
                    int id = Integer.parseInt(fields[0]);
                    if (id > 0) skills.names.putIfAbsent(id, fields[2]);
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // A table without a single usable row counts as a load failure.
        if (skills.names.isEmpty()) throw new IOException("PC skill descriptions empty");
        return skills;
    }

    String name(int id) {
        // Without a game locale the table name is returned, null for an unknown id; otherwise the
        // locale's skillName gets the id and the table name.
        return PcGameLocale.current() == null ? names.get(id)
                : PcGameLocale.current().skillName(id, names.get(id));
    }

    int size() {
        return names.size();
    }
}
