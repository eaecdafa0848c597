/*
 * Holds tooltip strings and their format metadata. Text comes from a resolver function or from two
 * tab-separated Windows-1254 files, after the current game locale catalog is checked. get is the
 * single lookup that setItemName and format build on. The set-item switch is static, so every
 * instance shares it.
 */
package com.fenlemex.client.mobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

final class PcTooltipLocale {
    private static final Charset PC_TURKISH = Charset.forName("windows-1254");
    private final Map<String, String> values = new HashMap<>();
    private final Map<String, String> formatting = new HashMap<>();
    private Function<String, String> resolver;
    /**
     * Stays true until loadSetRegistration reads a valid file.
     */
    private static boolean setItemEnabled = true;

    private PcTooltipLocale() {}

    /**
     * The input must start with "PC_SET_NAMES_1" and then "enabled\t0" or "enabled\t1"; anything
     * else throws and leaves the flag unchanged, and later lines are ignored.
     */
    static void loadSetRegistration(InputStream source) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(source, StandardCharsets.US_ASCII))) {
            if (!"PC_SET_NAMES_1".equals(reader.readLine())) {
                throw new IOException("Invalid PC set registration");
            }
            String state = reader.readLine();
            if (!"enabled\t0".equals(state) && !"enabled\t1".equals(state)) {
                throw new IOException("Invalid PC set capability");
            }
            setItemEnabled = state.endsWith("1");
        }
    }

    String setItemName(String base, int part) {
        // Part 2, for example, looks up TOOLTIP_SET_ITEM_2 and prepends it to the name; outside
        // parts 1 to 5, or with no such entry, the base name is returned unchanged.
        if (!setItemEnabled || part < 1 || part > 5) return base;
        String prefix = get("TOOLTIP_SET_ITEM_" + part);
        return prefix == null ? base : prefix + base;
    }

    static boolean setItemEnabled() {
        return setItemEnabled;
    }

    static PcTooltipLocale fromResolver(Function<String, String> resolver) {
        PcTooltipLocale locale = new PcTooltipLocale();
        locale.resolver = resolver;
        return locale;
    }

    void readFormatting(InputStream source) throws IOException {
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(source, StandardCharsets.US_ASCII))) {
            for (String line; (line = reader.readLine()) != null; ) {
                // The -1 limit keeps trailing empty fields, so a line like "KEY\t" fails the check
                // instead of being accepted.
                String[] fields = line.split("\t", -1);
                // The first invalid line throws, but entries stored from the lines before it stay
                // in place.
                if (fields.length != 2 || !fields[0].matches("[A-Z0-9_]+")
                        || !fields[1].matches("SA|SNA|SAA|SAN|SAAAA")) {
                    throw new IOException("Invalid PC locale formatting metadata");
                }
                formatting.put(fields[0], fields[1]);
            }
        }
    }

    /**
     * True only for keys whose recorded code is SNA.
     */
    boolean literal(String key) { return "SNA".equals(formatting.get(key)); }

    static PcTooltipLocale load(InputStream item, InputStream ui) throws IOException {
        if (item == null || ui == null) throw new IOException("PC locale missing");
        PcTooltipLocale locale = new PcTooltipLocale();
        // The ui file is read second, so it wins when both files define the same key.
        locale.read(item);
        locale.read(ui);
        return locale;
    }

    private void read(InputStream source) throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(source, PC_TURKISH))) {
            for (String line; (line = reader.readLine()) != null; ) {
                if (line.isEmpty() || line.charAt(0) == '#') continue;
                // Only the first two tab-separated columns are used; lines without a tab or with
                // an empty key are skipped.
                String[] fields = line.split("\t", 3);
                if (fields.length >= 2 && !fields[0].isEmpty()) values.put(fields[0], fields[1]);
            }
        }
    }

    String get(String key) {
        // When a resolver is set, empty results become null, and neither the catalog nor the file
        // values are consulted.
        if (resolver != null) {
            String value = resolver.apply(key);
            return value.isEmpty() ? null : value;
        }
        PcLocaleCatalog locale = PcGameLocale.current();
        String fallback = locale == null ? "" : locale.text(key);
        // Non-empty catalog text wins; otherwise the file value is returned, which is null for
        // unknown keys.
        return fallback.isEmpty() ? values.get(key) : fallback;
    }

    String format(String key, Object... values) {
        String format = get(key);
        if (format == null) return null;
        try {
            // Locale.ROOT keeps the number formatting independent of the device locale, and a
            // pattern that does not match the arguments yields null instead of throwing.
            return String.format(Locale.ROOT, format, values);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
