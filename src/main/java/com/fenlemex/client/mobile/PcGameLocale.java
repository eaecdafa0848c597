/*
 * Holds the process-wide locale catalog used for game text. initialize reads the language list
 * from assets and always loads the "tr" catalog as the fallback. It then switches to the language
 * saved in the "pc_locale" preferences if that language is listed. setLanguage loads a chosen
 * catalog on top of that fallback, bumps the revision counter and persists the choice. Readers
 * call current(), language() and revision() without locking, while both writers are synchronized.
 * setLanguage throws for every language until initialize has filled the supported set.
 */
package com.fenlemex.client.mobile;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

final class PcGameLocale {
    private static volatile PcLocaleCatalog current;
    private static volatile PcLocaleCatalog fallback;
    private static volatile int revision;
    private static volatile String language = "tr";
    private static Set<String> supported = Collections.emptySet();

    private PcGameLocale() {
    }

    /**
     * On a repeat call this only re-applies the saved preference; the asset loading below runs
     * only while no catalog or language list exists yet.
     */
    static synchronized void initialize(Context context) throws IOException {
        if (current != null && !supported.isEmpty()) {
            String saved = context.getSharedPreferences("pc_locale", Context.MODE_PRIVATE).getString("language", "tr");
            if (!language.equals(saved) && supported.contains(saved)) setLanguage(context, saved);
            return;
        }
        PcTooltipLocale.loadSetRegistration(PcAssets.open(context.getAssets(), "pc/player-combat/set-item-names.tsv"));
        Set<String> languages = new LinkedHashSet<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                PcAssets.open(context.getAssets(), "pc/locale/languages.txt"), StandardCharsets.UTF_8));) {
            String line;
            while ((line = reader.readLine()) != null) {
                // readLine already strips the line ending, so each line must be exactly two
                // lowercase letters. A blank line or any other text aborts with IOException before
                // supported, fallback or current are touched.
                if (!line.matches("[a-z]{2}")) throw new IOException("Invalid language catalog");
                languages.add(line);
            }
        }
        if (!languages.contains("tr")) throw new IOException("Default PC locale missing");
        supported = Collections.unmodifiableSet(languages);
        fallback = PcLocaleCatalog.load(path -> PcAssets.open(context.getAssets(), path), "tr", null);
        current = fallback;
        language = "tr";
        // Every catalog switch increments revision, so a caller can compare two revision() values
        // to tell that current() has changed.
        ++revision;
        String saved = context.getSharedPreferences("pc_locale", Context.MODE_PRIVATE).getString("language", "tr");
        if (!"tr".equals(saved) && supported.contains(saved)) setLanguage(context, saved);
    }

    static synchronized void setLanguage(Context context, String newLanguage) throws IOException {
        if (!supported.contains(newLanguage)) throw new IOException("Unsupported PC language");
        // "tr" reuses the already loaded fallback object; any other language is loaded fresh, with
        // fallback passed as the last argument to load.
        current = newLanguage.equals("tr")
                ? fallback
                : PcLocaleCatalog.load(path -> PcAssets.open(context.getAssets(), path), newLanguage, fallback);
        language = newLanguage;
        ++revision;
        // The preference is written only after the catalog loaded. A failed load throws before
        // current, language or the saved value change. apply() writes to disk asynchronously.
        context.getSharedPreferences("pc_locale", Context.MODE_PRIVATE)
                .edit()
                .putString("language", newLanguage)
                .apply();
    }

    static PcLocaleCatalog current() {
        return current;
    }

    static int revision() {
        return revision;
    }

    static String language() {
        return language;
    }

    static Set<String> supported() {
        return supported;
    }
}
