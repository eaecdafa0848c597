/*
 * Translates Android string resources through the game locale. A tab-separated asset maps resource
 * entry names to game locale keys and is loaded once into a static map. Each lookup falls back to
 * the Android string when there is no key, no current locale or an empty translation.
 */
package com.fenlemex.client.mobile;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

final class PcAndroidLocale {
    private static final Map<String, String> keys = new HashMap<>();

    static String text(Context context, int id) {
        // Loading is retried on every call while the map stays empty, for example when the asset
        // could not be read; read errors are ignored so the fallback still applies.
        if (keys.isEmpty()) {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    PcAssets.open(context.getAssets(), "pc/locale/android-ui-keys.tsv"), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    // The split limit of 2 keeps any further tabs inside the value.
                    String[] part = line.split("\t", 2);
                    if (part.length == 2) {
                        keys.put(part[0], part[1]);
                    }
                }
            } catch (IOException ignored) {
            }
        }
        String key = keys.get(context.getResources().getResourceEntryName(id));
        String translated = key == null || PcGameLocale.current() == null
                ? "" : PcGameLocale.current().text(key);
        return translated.isEmpty() ? context.getString(id) : translated;
    }
}
