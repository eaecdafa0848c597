/*
 * Shows a dialog at most once per install, pointing the user to the app's settings page while the
 * app is still subject to battery optimization.
 */
package com.fenlemex.client.mobile;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

final class PcBatteryGuidance {
    private static boolean checked;
    private static long eligibleAt;
    private PcBatteryGuidance() {}

    static void offerOnce(Activity activity) {
        if (checked) return;
        long now = SystemClock.elapsedRealtime();
        // The first call only arms a ten-second delay; the dialog can appear on a later call once
        // that delay has passed and the activity is focused.
        if (eligibleAt == 0) { eligibleAt = now + 10_000L; return; }
        if (now < eligibleAt || activity.isFinishing() || activity.isDestroyed() || !activity.hasWindowFocus()) return;
        SharedPreferences preferences = activity.getSharedPreferences("background_session", Activity.MODE_PRIVATE);
        // checked caches the outcome for the process, while the preference keeps it across
        // restarts.
        if (preferences.getBoolean("battery_guidance_shown", false)) { checked = true; return; }
        PowerManager manager = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        if (manager == null || manager.isIgnoringBatteryOptimizations(activity.getPackageName())) { checked = true; return; }
        try {
            new AlertDialog.Builder(activity).setTitle(PcSessionText.get(5)).setMessage(PcSessionText.get(6))
                    .setPositiveButton(PcSessionText.get(7), (dialog, which) -> {
                        try { activity.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()))); }
                        catch (RuntimeException error) { Log.w("Korhan2Mobile", "Battery settings unavailable", error); }
                    })
                    .setNegativeButton(PcSessionText.get(8), null).show();
            // The flag is written only after show returns; if building or showing fails, neither
            // it nor checked is set, so a later call tries again.
            preferences.edit().putBoolean("battery_guidance_shown", true).apply();
            checked = true;
        } catch (RuntimeException error) { Log.w("Korhan2Mobile", "Battery guidance unavailable", error); }
    }
}
