/*
 * Static bridge to the native library: loading the class loads both shared libraries, and every
 * call after that goes into native code. config, state and contentRoot are process-wide static
 * state shared by callers. The two Java helpers add the "channel" field to a config JSON and build
 * a localized integrity-failure message from the language asset.
 */
package com.fenlemex.client.mobile;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

final class SecureBootstrap {
    static {
        // Runs once when the class first initializes, in this order; if a library fails to load,
        // class initialization fails and every later use of the class throws.
        System.loadLibrary("EOSSDK");
        System.loadLibrary("fenlemex-mobile");
    }

    static final int AUTH_ACCEPTED = 1, AUTH_WRONG_PASSWORD = 2;

    static String config;
    static String state;
    /**
     * Only contentRoot is volatile, so writes to it from one thread are visible to readers on
     * others; config and state have no such guarantee.
     */
    static volatile String contentRoot;

    /**
     * Adds "channel" or overwrites an existing one; for example {"a":1} comes back with "a" kept
     * and "channel":"korhan" set.
     */
    static String releaseConfig(String json) throws JSONException {
        return new JSONObject(json).put("channel", "korhan").toString();
    }

    static native String update(String json, String locale, boolean refreshCatalog);
    static native String verifyApplication(String json, String locale, String applicationRoot);
    static native String androidUpdateInfo(String json, String locale);
    static native String mobileUpdate(String json, String locale, boolean product, int versionCode);
    static native String channelStates(String json);
    static native String maintenanceStatus(String json);
    static native String publicLinks(String json);
    static native void foreground(boolean active);
    static native int authorize(String account, byte[] password);
    static native byte[] authorizationBanMessage(String account);
    static native String diagnosticsBegin(String json);
    static native String diagnosticsSubmit(String json, String source, String email, String note);
    static native String diagnosticsManual(String json);
    static native String diagnosticsPending(String json);
    static native String diagnosticsDiscard(String json, String path);
    static native void diagnosticsNote(String note);
    static native void diagnosticsFault();
    static native void diagnosticsCleanExit();
    static native boolean integrityFailed();
    static native String status();
    static native void cancel();
    static native String prepareIntro(String json, String locale);
    static native boolean introReady();
    static native void setContentRoot(String root);

    /**
     * Uses the saved language (default "tr"), falls back to the "en" block, and returns the fixed
     * English sentence if the asset, the block or the key is missing.
     */
    static String integrityMessage(Context context) {
        try {
            JSONObject languages = new JSONObject(PatchDownloadService.asset(context, "launcher-languages.json"));
            JSONObject language = languages.optJSONObject(context.getSharedPreferences("pc_locale",
                    Context.MODE_PRIVATE).getString("language", "tr"));
            if (language == null) {
                language = languages.getJSONObject("en");
            }
            return language.getString("content_integrity_error");
        } catch (Exception ignored) {
            return "Game files changed or failed verification. Close and reopen the game to repair them.";
        }
    }
}
