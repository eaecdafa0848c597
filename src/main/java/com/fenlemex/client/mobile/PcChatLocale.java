package com.fenlemex.client.mobile;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Formats chat events from translated server strings. */
final class PcChatLocale {
    private static final Pattern TOKEN = Pattern.compile("%[-+0-9$.]*[sduif]");
    private final Context context;
    private final Map<String, String> labels = new HashMap<>();
    private final Map<String, String> serverStrings = new HashMap<>();
    private final Map<String, String> questStrings = new HashMap<>();
    private final Map<String, String> quizStrings = new HashMap<>();
    private final Map<String, String> itemNames = new HashMap<>();
    private final Map<String, String> mobNames = new HashMap<>();
    private final Map<String, String> skillNames = new HashMap<>();
    private final Map<String, Map<String, String>> tables = new HashMap<>();
    private final PcMoneyNotice money;
    private final Map<String, String> canonical = new HashMap<>();
    private final Map<String, String> canonicalIds = new HashMap<>();
    private final List<ServerTemplate> templates = new ArrayList<>();
    private int languageRevision = -1;
    private boolean setItemEnabled;

    PcChatLocale(Context context) {
        money = new PcMoneyNotice(context);
        this.context = context.getApplicationContext();
        tables.put("LS", serverStrings);
        tables.put("LC", questStrings);
        tables.put("LOX", quizStrings);
        tables.put("IN", itemNames);
        tables.put("MN", mobNames);
        tables.put("SN", skillNames);
        try (java.io.BufferedReader reader = new java.io.BufferedReader(
                new java.io.InputStreamReader(PcAssets.open(context.getAssets(),
                        "pc/player-combat/set-item-names.tsv"),
                        java.nio.charset.StandardCharsets.US_ASCII))) {
            setItemEnabled = "PC_SET_NAMES_1".equals(reader.readLine()) && "enabled\t1".equals(reader.readLine());
        } catch (java.io.IOException ignored) {
        }
        try {
            load(context, "pc/locale/tr/locale_string_utf8.tsv", canonical);
        } catch (IOException ignored) {
            // Without the canonical table, server strings pass through unchanged.
        }
        for (Map.Entry<String, String> entry : canonical.entrySet()) {
            canonicalIds.putIfAbsent(entry.getValue(), entry.getKey());
            if (TOKEN.matcher(entry.getValue()).find()
                    && TOKEN.matcher(entry.getValue()).replaceAll("").trim().length() >= 8) {
                templates.add(new ServerTemplate(entry.getKey(), entry.getValue()));
            }
        }
        templates.sort((left, right) -> Integer.compare(right.prefix.length(), left.prefix.length()));
        refresh();
    }

    private void refresh() {
        if (languageRevision == PcGameLocale.revision()) {
            return;
        }
        languageRevision = PcGameLocale.revision();
        labels.clear();
        serverStrings.clear();
        questStrings.clear();
        quizStrings.clear();
        itemNames.clear();
        mobNames.clear();
        skillNames.clear();
        String language = PcGameLocale.language();
        if ("ar".equals(language)) {
            language = "ae";
        } else if ("el".equals(language)) {
            language = "gr";
        } else if ("cs".equals(language)) {
            language = "cz";
        }
        if (!read(context, language)) {
            read(context, "tr");
        }
    }

    private boolean read(Context context, String language) {
        try {
            load(context, "pc/locale/" + language + "/strings_utf8.tsv", labels);
            load(context, "pc/locale/" + language + "/locale_string_utf8.tsv", serverStrings);
            load(context, "pc/locale/" + language + "/quest_locale_utf8.tsv", questStrings);
            load(context, "pc/locale/" + language + "/quest_quiz_utf8.tsv", quizStrings);
            load(context, "pc/locale/" + language + "/chat_item_names_utf8.tsv", itemNames);
            load(context, "pc/locale/" + language + "/mob_names_utf8.tsv", mobNames);
            load(context, "pc/locale/" + language + "/chat_skill_names_utf8.tsv", skillNames);
            return true;
        } catch (IOException ignored) {
            labels.clear();
            serverStrings.clear();
            questStrings.clear();
            quizStrings.clear();
            itemNames.clear();
            mobNames.clear();
            skillNames.clear();
            return false;
        }
    }

    private static void load(Context context, String path, Map<String, String> target)
            throws IOException {
        try (InputStream raw = PcAssets.open(context.getAssets(), path);
                BufferedReader reader = new BufferedReader(
                        new InputStreamReader(raw, StandardCharsets.UTF_8))) {
            for (String line; (line = reader.readLine()) != null; ) {
                int separator = line.indexOf('\t');
                if (separator > 0) {
                    target.put(line.substring(0, separator), line.substring(separator + 1));
                }
            }
        }
    }

    String text(String key) {
        refresh();
        String value = labels.get(key);
        return value == null ? key : value;
    }

    String formatSystem(String raw) {
        return formatServer(PcLegacySystemLocale.normalize(raw));
    }

    String formatServer(String text) {
        refresh();
        if (text == null) {
            return null;
        }
        if (text.startsWith("\u0001MONEY:")) {
            return money.format(text.substring(7), PcGameLocale.language(),
                    itemId -> itemNames.get(Integer.toString(itemId)));
        }
        if (text.startsWith("\u0001LOCALE:")) {
            return PcQuestLocale.localeChat(text, this::text);
        }
        if (!PcGameLocale.language().equals("tr")) {
            String id = canonicalIds.get(text);
            String translated = id == null ? null : serverStrings.get(id);
            if (translated != null && !translated.isEmpty()) {
                text = translated;
            } else {
                for (ServerTemplate template : templates) {
                    if (!text.startsWith(template.prefix)) {
                        continue;
                    }
                    Matcher matcher = template.pattern.matcher(text);
                    if (matcher.matches()) {
                        translated = serverStrings.get(template.id);
                        if (translated != null && !translated.isEmpty()) {
                            String[] arguments = new String[matcher.groupCount()];
                            for (int index = 0; index < arguments.length; index++) {
                                arguments[index] = matcher.group(index + 1);
                            }
                            text = PcQuestLocale.substitute(translated, arguments);
                        }
                        break;
                    }
                }
            }
        }
        if (text.equals("\u0001PARTY_REQUEST_DENIED")) {
            return text("PARTY_REQUEST_DENIED");
        }
        if (text.startsWith("\u0001PICK:")) {
            String[] parts = text.substring(6).split(":", 2);
            if (parts.length == 2 && parts[1].matches("[0-9]+")) {
                String key = null;
                if ("GOLD".equals(parts[0])) {
                    key = "GAME_PICK_MONEY";
                } else if ("CHEQUE".equals(parts[0])) {
                    key = "CHEQUE_SYSTEM_PICK_WON";
                } else if ("GEM".equals(parts[0])) {
                    key = "GEM_SYSTEM_PICK_GEM";
                }
                if (key != null) {
                    return PcQuestLocale.substitute(text(key), new String[]{parts[1]});
                }
            }
            return "";
        }
        String formatted = PcQuestLocale.formatTokens(text, tables, labels, setItemEnabled);
        return formatted.replace("[ENTER]", "\n");
    }

    private static final class ServerTemplate {
        final String id;
        final String prefix;
        final Pattern pattern;

        ServerTemplate(String id, String format) {
            this.id = id;
            Matcher matcher = TOKEN.matcher(format);
            StringBuilder expression = new StringBuilder("^");
            int cursor = 0;
            String firstLiteral = format;
            while (matcher.find()) {
                if (cursor == 0) {
                    firstLiteral = format.substring(0, matcher.start());
                }
                expression.append(Pattern.quote(format.substring(cursor, matcher.start())));
                expression.append("(.*?)");
                cursor = matcher.end();
            }
            expression.append(Pattern.quote(format.substring(cursor))).append('$');
            prefix = firstLiteral;
            pattern = Pattern.compile(expression.toString());
        }
    }
}
