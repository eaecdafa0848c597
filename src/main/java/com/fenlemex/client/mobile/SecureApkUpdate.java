/*
 * Vets a downloaded APK described by an update JSON before handing it to the system installer. It
 * returns false without touching files when minimum_version_code is 337 or lower. Otherwise it
 * requires the file to lie inside the given directory, to carry an accepted and matching package
 * name, to have exactly one signer identical to the installed app's, and to meet the minimum
 * version code. Any failure throws SecurityException. On success the install step is queued on the
 * UI thread and true is returned at once.
 */
package com.fenlemex.client.mobile;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Arrays;

import org.json.JSONObject;

final class SecureApkUpdate {
    static boolean required(Activity activity, JSONObject update) throws Exception {
        if (update.getInt("minimum_version_code") <= 337) {
            return false;
        }
        File directory = new File(update.getString("directory"));
        // Canonical paths resolve "..", so apk_path "../x.apk" under /d becomes /x.apk and fails
        // the prefix check below.
        File apk = new File(directory, update.getString("apk_path")).getCanonicalFile();
        if (!apk.isFile() || !apk.toPath().startsWith(directory.getCanonicalFile().toPath())) {
            throw new SecurityException();
        }
        PackageManager manager = activity.getPackageManager();
        // On Android P and later both flags are requested, so signingInfo and the legacy
        // signatures array are both available for the fallback below.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? PackageManager.GET_SIGNING_CERTIFICATES | PackageManager.GET_SIGNATURES
                : PackageManager.GET_SIGNATURES;
        PackageInfo candidate = manager.getPackageArchiveInfo(apk.getPath(), flags);
        PackageInfo installed = manager.getPackageInfo(activity.getPackageName(), flags);
        if (candidate == null
                || !BrandUpgrade.acceptsPackage(activity.getPackageName(), candidate.packageName)
                || !candidate.packageName.equals(update.getString("package_name"))) {
            throw new SecurityException();
        }
        Signature[] newSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && candidate.signingInfo != null ? candidate.signingInfo.getApkContentsSigners()
                : candidate.signatures;
        Signature[] installedSigners = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                && installed.signingInfo != null ? installed.signingInfo.getApkContentsSigners()
                : installed.signatures;
        // Packages with more than one signer are rejected outright, even if one of their signers
        // matches.
        if (newSigners == null || installedSigners == null || newSigners.length != 1
                || installedSigners.length != 1
                || !java.util.Arrays.equals(newSigners[0].toByteArray(),
                installedSigners[0].toByteArray())) {
            throw new SecurityException();
        }
        // The minimum is re-checked against the archive's own version code, not the value in the
        // JSON.
        long packageVersion = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? candidate.getLongVersionCode() : candidate.versionCode;
        if (packageVersion < update.getInt("minimum_version_code")) {
            throw new SecurityException();
        }
        activity.runOnUiThread(() -> {
            // Without install permission only the settings screen opens and no installer starts.
            // True is still returned, so a caller must run this again once permission is granted.
            if (!manager.canRequestPackageInstalls()) {
                activity.startActivity(new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + activity.getPackageName())));
            } else {
                Uri uri = FileProvider.getUriForFile(activity,
                        activity.getPackageName() + ".secureupdates", apk);
                activity.startActivity(new Intent(Intent.ACTION_VIEW)
                        .setDataAndType(uri, "application/vnd.android.package-archive")
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
            }
        });
        return true;
    }
}
