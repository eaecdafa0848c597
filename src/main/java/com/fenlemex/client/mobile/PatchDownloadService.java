/*
 * The foreground service that runs one patch cycle for the launcher. Each start that finds no
 * cycle running clears the last result and starts one on a background thread, through the native
 * secure bootstrap: the content update, the check of the installed application, the APK update
 * check (downloading a newer APK when one is required) and the intro preparation that gives the
 * content root. Every native answer is JSON: "ok", then "data" on success or "error" on failure.
 * The launcher reads the static result fields on its 300 ms poll and the progress from
 * SecureBootstrap.status(); the service stops itself when the cycle ends.
 */
package com.fenlemex.client.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Locale;

import org.json.JSONObject;

public final class PatchDownloadService extends Service {
    private static final String CHANNEL = "patch_download";
    private static final int NOTIFICATION = 120;
    /** The installed version code; a required APK update must be newer than this. */
    private static final int VERSION_CODE = 337;
    static volatile boolean running;
    /** True once a cycle has finished with the content ready (and apkInfo set if an APK must be installed). */
    static volatile boolean ready;
    /** Empty, or what made the last cycle fail; the launcher shows its error dialog for it. */
    static volatile String error = "";
    /** The downloaded APK that must be installed before the game may start, or null. */
    static volatile JSONObject apkInfo;

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        manager.createNotificationChannel(new NotificationChannel(CHANNEL, getString(R.string.app_name),
                NotificationManager.IMPORTANCE_LOW));
        Notification notification = new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.korhan_notification).setContentTitle(getString(R.string.app_name))
                .setOngoing(true).build();
        if (Build.VERSION.SDK_INT >= 29) {
            startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC);
        } else startForeground(NOTIFICATION, notification);
        if (!running) {
            running = true;
            ready = false;
            error = "";
            apkInfo = null;
            new Thread(this::cycle, "patch-update").start();
        }
        return START_NOT_STICKY;
    }

    private void cycle() {
        try {
            String config = SecureBootstrap.config;
            String locale = getSharedPreferences("pc_locale", Context.MODE_PRIVATE).getString("language", "tr");
            data(SecureBootstrap.update(config, locale, true));
            data(SecureBootstrap.verifyApplication(config, locale, getApplicationInfo().sourceDir));
            JSONObject latest = data(SecureBootstrap.androidUpdateInfo(config, locale));
            JSONObject apk = null;
            if (latest.optInt("minimum_version_code") > VERSION_CODE) {
                apk = data(SecureBootstrap.mobileUpdate(config, locale, true, latest.getInt("version_code")));
            }
            String root = data(SecureBootstrap.prepareIntro(config, locale)).getString("content_root");
            SecureBootstrap.setContentRoot(root);
            SecureBootstrap.contentRoot = root;
            apkInfo = apk;
            ready = true;
        } catch (Exception e) {
            Log.e("KorhanPatch", "Update failed", e);
            error = e.getMessage() == null ? e.toString() : e.getMessage();
        } finally {
            running = false;
            stopSelf();
        }
    }

    /** The "data" object of a native answer; a failed answer throws with its error code. */
    private static JSONObject data(String answer) throws Exception {
        JSONObject result = new JSONObject(answer == null ? "{}" : answer);
        if (!result.optBoolean("ok")) throw new IOException(result.optString("error", "UPDATE_FAILED"));
        JSONObject data = result.optJSONObject("data");
        return data == null ? new JSONObject() : data;
    }

    /**
     * The second status line: the bytes done of the total, with the file in progress counted, and
     * the share in percent; for example 1.5 of 3 MB gives "1.5 / 3.0 MB (50%)". Empty until a
     * total is known.
     */
    static String progressText(JSONObject status) {
        long total = status.optLong("total");
        if (total <= 0) return "";
        long done = Math.min(total, status.optLong("completed") + status.optLong("file_completed"));
        return String.format(Locale.ROOT, "%.1f / %.1f MB (%d%%)", done / 1048576.0, total / 1048576.0,
                done * 100 / total);
    }

    /** Reads a whole APK asset as UTF-8; assets past 256 KiB are refused. */
    static String asset(Context context, String name) throws IOException {
        try (InputStream input = context.getAssets().open(name); ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                if (output.size() + count > 256 * 1024) throw new IOException("Bootstrap asset is too large");
                output.write(buffer, 0, count);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    @Override public void onDestroy() {
        // A cycle still running when the system ends the service is cancelled in the engine.
        if (running) SecureBootstrap.cancel();
        super.onDestroy();
    }

    @Override public IBinder onBind(Intent intent) { return null; }
}
