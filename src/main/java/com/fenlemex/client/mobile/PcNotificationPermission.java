/*
 * Asks for the notification permission that Android 13 and later want before the game may post
 * its connection and event notices. The launcher asks once per install; after that only the
 * system menu's button leads to the app's notification settings.
 */
package com.fenlemex.client.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;

final class PcNotificationPermission {
    private static final String PERMISSION = "android.permission.POST_NOTIFICATIONS";

    static void requestOnce(Activity activity) {
        if (Build.VERSION.SDK_INT < 33
                || activity.checkSelfPermission(PERMISSION) == PackageManager.PERMISSION_GRANTED) return;
        SharedPreferences prefs = activity.getSharedPreferences("notification_permission",
                Context.MODE_PRIVATE);
        if (prefs.getBoolean("asked", false)) return;
        prefs.edit().putBoolean("asked", true).apply();
        activity.requestPermissions(new String[] {PERMISSION}, 33);
    }

    static void settings(Context context) {
        Intent intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName());
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private PcNotificationPermission() {}
}
