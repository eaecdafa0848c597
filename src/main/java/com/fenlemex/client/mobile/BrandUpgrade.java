/*
 * Moves players between the brand packages of the client. PACKAGES lists them oldest first, this
 * one among them. When a newer brand package is installed, the launcher of an older one hands off:
 * it starts the newer launcher with its settings (BrandSettingsImport) and stops. An APK update is
 * accepted only as the same package or a newer brand.
 */
package com.fenlemex.client.mobile;

import android.app.Activity;
import android.content.Intent;

import java.util.Arrays;

final class BrandUpgrade {
    private static final String[] PACKAGES = {"com.fenlemex.client.mobile"};

    static boolean acceptsPackage(String current, String candidate) {
        int from = Arrays.asList(PACKAGES).indexOf(current);
        return candidate.equals(current) || from >= 0 && Arrays.asList(PACKAGES).indexOf(candidate) > from;
    }

    /** True when a newer brand was started and this launcher finished. */
    static boolean handoff(Activity activity) {
        int current = Arrays.asList(PACKAGES).indexOf(activity.getPackageName());
        for (int index = PACKAGES.length - 1; current >= 0 && index > current; index--) {
            Intent launch = activity.getPackageManager().getLaunchIntentForPackage(PACKAGES[index]);
            if (launch == null) continue;
            activity.startActivity(launch.putExtra(BrandSettingsImport.EXTRA, BrandSettingsImport.export(activity)));
            activity.finish();
            return true;
        }
        return false;
    }

    private BrandUpgrade() {}
}
