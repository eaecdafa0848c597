/*
 * Carries the player's launcher choices (language, display quality, patch music) from an older
 * brand package to this one. The older launcher puts them into the hand-off intent as JSON; run
 * stores them once, on the first start that brings them, and never overwrites later choices.
 */
package com.fenlemex.client.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

final class BrandSettingsImport {
    static final String EXTRA = "brand_settings";
    private static final String[] PREFERENCES = {"pc_locale", "world_graphics", "patch_music"};

    static void run(Activity activity) {
        String settings = activity.getIntent() == null ? null : activity.getIntent().getStringExtra(EXTRA);
        SharedPreferences state = activity.getSharedPreferences(EXTRA, Context.MODE_PRIVATE);
        if (settings == null || state.getBoolean("imported", false)) return;
        try {
            JSONObject all = new JSONObject(settings);
            for (String name : PREFERENCES) {
                JSONObject values = all.optJSONObject(name);
                if (values == null) continue;
                SharedPreferences.Editor editor = activity.getSharedPreferences(name, Context.MODE_PRIVATE).edit();
                for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    Object value = values.get(key);
                    if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
                    else if (value instanceof Integer) editor.putInt(key, (Integer) value);
                    else editor.putString(key, value.toString());
                }
                editor.apply();
            }
        } catch (Exception ignored) {
            // Settings that can't be read are left behind; the defaults stand.
        }
        state.edit().putBoolean("imported", true).apply();
    }

    static String export(Context context) {
        JSONObject all = new JSONObject();
        try {
            for (String name : PREFERENCES) {
                JSONObject values = new JSONObject();
                for (Map.Entry<String, ?> entry : context.getSharedPreferences(name, Context.MODE_PRIVATE)
                        .getAll().entrySet()) values.put(entry.getKey(), entry.getValue());
                all.put(name, values);
            }
        } catch (Exception ignored) {
            // A value JSON can't hold is left out.
        }
        return all.toString();
    }

    private BrandSettingsImport() {}
}
