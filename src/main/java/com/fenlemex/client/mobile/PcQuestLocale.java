package com.fenlemex.client.mobile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class PcQuestLocale {
    private static final Pattern TOKEN = Pattern.compile("\\[(LC|LS|LOX|IN|MN|SN|PRE_IN);((?:[^\\[\\]]|\\[(?!(?:LC|LS|LOX|IN|MN|SN|PRE_IN);)[^\\[\\]]*\\])*)\\]");
    private static final Pattern FORMAT = Pattern.compile("%(?:(\\d+)\\$)?[-+ #0]*(?:\\d*|\\*)(?:\\.\\d+)?[sdifu]|%(\\d+)%|%%");
    private static final String[][] FILES = {
            {"LC", "quest_locale_utf8.tsv"}, {"LS", "locale_string_utf8.tsv"},
            {"LOX", "quest_quiz_utf8.tsv"}, {"IN", "chat_item_names_utf8.tsv"},
            {"MN", "mob_names_utf8.tsv"}, {"SN", "chat_skill_names_utf8.tsv"}
    };
    private final String language;
    private final Map<String, Map<String, String>> tables = new HashMap<>();
    private final Map<String, String> labels = new HashMap<>();
    private final Map<String, String> aliases = new HashMap<>();
    private final boolean setItemEnabled;

    PcQuestLocale(Source source, String language) throws IOException {
        this.language = language;
        try (BufferedReader registration = new BufferedReader(new InputStreamReader(
                source.open("pc/player-combat/set-item-names.tsv"), StandardCharsets.US_ASCII))) {
            if (!"PC_SET_NAMES_1".equals(registration.readLine())) throw new IOException("Invalid PC set registration");
            String capability = registration.readLine();
            if (!"enabled\t0".equals(capability) && !"enabled\t1".equals(capability))
                throw new IOException("Invalid PC set capability");
            setItemEnabled = capability.endsWith("1");
        }
        for (String[] file : FILES) {
            Map<String, String> values = new HashMap<>();
            load(source, "tr", file[1], values);
            if (!language.equals("tr")) load(source, language, file[1], values);
            tables.put(file[0], values);
        }
        load(source, "tr", "strings_utf8.tsv", labels);
        if (!language.equals("tr")) load(source, language, "strings_utf8.tsv", labels);
        load(source, "tr", "quest_literal_aliases.tsv", aliases);
    }

    private static void load(Source source, String language, String name, Map<String, String> out)
            throws IOException {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                source.open("pc/locale/" + language + "/" + name), StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                int tab = line.indexOf('\t');
                if (tab > 0) out.put(line.substring(0, tab), line.substring(tab + 1));
            }
        }
    }

    String label(String name) { return labels.getOrDefault(name, name); }

    String name(String table, int id) {
        Map<String, String> values = tables.get(table);
        return values == null ? Integer.toString(id) : values.getOrDefault(Integer.toString(id), Integer.toString(id));
    }

    String format(String text) {
        return formatTokens(text, tables, labels, setItemEnabled);
    }

    static String formatTokens(String text, Map<String, Map<String, String>> tables,
            Map<String, String> labels, boolean setItemEnabled) {
        String value = text == null ? "" : text;
        for (int pass = 0; pass < 32 && value.length() <= 262144; pass++) {
            Matcher matcher = TOKEN.matcher(value);
            StringBuffer next = new StringBuffer();
            boolean changed = false;
            while (matcher.find()) {
                String[] arguments = matcher.group(2).split(";", -1);
                boolean preliminary = matcher.group(1).equals("PRE_IN");
                if (preliminary && arguments.length < 2) continue;
                String table = preliminary ? "IN" : matcher.group(1);
                Map<String, String> values = tables.get(table);
                int keyIndex = preliminary && arguments.length > 1 ? 1 : 0;
                String replacement = values == null ? null : values.get(arguments[keyIndex]);
                if (replacement == null) continue;
                if (!preliminary)
                    replacement = substitute(replacement, Arrays.copyOfRange(arguments, 1, arguments.length));
                else if (setItemEnabled) {
                    String prefix = labels.get("TOOLTIP_SET_ITEM_" + arguments[0]);
                    if (prefix != null) replacement = prefix + replacement;
                }
                if (replacement.equals(matcher.group())) continue;
                changed = true;
                matcher.appendReplacement(next, Matcher.quoteReplacement(replacement));
            }
            matcher.appendTail(next);
            value = next.toString();
            if (!changed) return value;
        }
        return value;
    }

    String literal(String source) {
        if (source == null) return "";
        String value = aliases.get(source);
        if (value == null) value = aliases.get(source.trim());
        if (value == null) return format(source);
        return value.startsWith("@locale:") ? label(value.substring(8)) : format(value);
    }

    static String localeChat(String text, Function<String, String> formats) {
        if (text == null || !text.startsWith("\u0001LOCALE:")) return "";
        String[] tokens = text.substring(8).split(" ", 2);
        if (tokens.length != 2 || !tokens[0].matches("[A-Z0-9_]{1,96}")) return "";
        return substitute(formats.apply(tokens[0]), new String[]{tokens[1]})
                .replace("{0}", tokens[1]).replace("{}", tokens[1]);
    }

    static String substitute(String format, String[] arguments) {
        Matcher matcher = FORMAT.matcher(format);
        StringBuffer next = new StringBuffer();
        int position = 0;
        while (matcher.find()) {
            if (matcher.group().equals("%%")) matcher.appendReplacement(next, "%");
            else {
                int value;
                if (matcher.group(1) != null) {
                    value = Integer.parseInt(matcher.group(1)) - 1;
                } else if (matcher.group(2) != null) {
                    value = Integer.parseInt(matcher.group(2)) - 1;
                } else {
                    value = position++;
                }
                // Out-of-range placeholders are left in the text as they are.
                if (value >= 0 && value < arguments.length) {
                    matcher.appendReplacement(next, Matcher.quoteReplacement(arguments[value]));
                }
            }
        }
        matcher.appendTail(next);
        return next.toString();
    }

    interface Source { InputStream open(String resource) throws IOException; }
}
