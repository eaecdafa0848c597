/*
 * Holds intro UI strings and a table of login-failure codes, read from one JSON asset whose format
 * field must match the expected tag. Lookups prefer the active PcGameLocale text, then this file's
 * strings, then the caller's fallback.
 */
package com.fenlemex.client.mobile;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

final class PcIntroLocale {
    private final JSONObject strings, failures;

    private PcIntroLocale(JSONObject root) throws Exception {
        if (!"pc-intro-locale-v1".equals(root.getString("format"))) {
            throw new IllegalArgumentException("Unsupported intro locale");
        }
        strings = root.getJSONObject("strings");
        failures = root.getJSONObject("loginFailures");
    }

    static PcIntroLocale load(AssetManager assets) {
        try (InputStream input = PcAssets.open(assets, "pc/ui/intro-locale.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int count; (count = input.read(buffer)) != -1; ) output.write(buffer, 0, count);
            return new PcIntroLocale(new JSONObject(output.toString(StandardCharsets.UTF_8.name())));
        } catch (Exception error) {
            // Callers fall back to fixed texts when the locale is missing.
            Log.w("Korhan2Mobile", "PC intro locale unavailable", error);
            // Any I/O, parse or format error yields null, so callers must check for null.
            return null;
        }
    }

    String text(String id, String fallback) {
        String current = PcGameLocale.current() == null ? ""
                : PcGameLocale.current().text(id);
        // An empty game-locale text, or having no game locale, falls through to this file's
        // strings.
        return current.isEmpty() ? strings.optString(id, fallback) : current;
    }

    String loginFailure(String code) {
        // A null code is looked up as the empty key.
        String id = failures.optString(code == null ? "" : code, "");
        // The fallback is this file's own string for that id, or empty if it has none.
        if (!id.isEmpty()) return text(id, strings.optString(id));
        // Unmapped codes get the generic message with the raw code appended; a null code appends
        // nothing.
        return text("LOGIN_FAILURE_UNKNOWN", "Bilinmeyen bir nedenle kaydolamad\u0131n\u0131z.")
                + (code == null ? "" : code);
    }
}
