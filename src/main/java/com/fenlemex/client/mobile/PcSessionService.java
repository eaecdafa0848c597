/*
 * Keeps a foreground service running while MainActivity reports a live game session, and shows a
 * notification that follows the native connection status. The background extra set by intent()
 * picks the mode. In background mode a main-looper handler loop ticks every 250 ms: it refreshes
 * the notice, renews a partial wake lock and pumps notifications. Otherwise it removes the
 * foreground notice and ticks every 2 seconds, only to notice when the session ends. The static
 * stoppedStatus lets endSession record an ending status that onDestroy uses to post a final,
 * dismissible notice.
 */
package com.fenlemex.client.mobile;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

public final class PcSessionService extends Service {
    private static final String CHANNEL = "game_connection";
    private static final int NOTIFICATION = 121;
    /**
     * Reset to 0 by onCreate and clearNotice; only onDestroy reads it, to decide on the ended
     * notice.
     */
    private static int stoppedStatus;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private PowerManager.WakeLock wakeLock;
    private long renewedAt;
    /**
     * -1 never equals a status, so the first background tick always posts a notice.
     */
    private int shownStatus = -1;
    private String shownLanguage = "";
    private final Runnable maintain = new Runnable() {
        @Override public void run() {
            if (!MainActivity.hasLiveSession()) { stoppedStatus = MainActivity.nativeGetBackgroundConnectionStatus(); stopSelf(); return; }
            if (background) updateConnectionNotice();
            if (background) {
                long now = SystemClock.elapsedRealtime();
                // A 60 s timeout renewed every 30 s keeps the lock held without a gap, and a
                // stalled loop lets it lapse within a minute. For example, acquired at 0 and
                // renewed at 30 000, it expires at 90 000 unless renewed again.
                if (!wakeLock.isHeld() || now - renewedAt >= 30_000L) {
                    wakeLock.acquire(60_000L);
                    renewedAt = now;
                }
            } else releaseWakeLock();
            // A failure here is only logged, so the loop still reposts itself below.
            if (background) try {
                MainActivity.pumpBackgroundNotifications();
            } catch (RuntimeException exception) {
                Log.w("Korhan2Mobile", "Background notification update failed", exception);
            }
            handler.postDelayed(this, background ? 250 : 2_000);
        }
    };
    private boolean background;

    static Intent intent(Context context, boolean background) {
        return new Intent(context, PcSessionService.class).putExtra("background", background);
    }

    @Override public void onCreate() {
        super.onCreate(); stoppedStatus = 0;
        wakeLock = ((PowerManager) getSystemService(POWER_SERVICE))
                .newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Fenlemex:gameConnection");
        // Not reference-counted, so each acquire only resets the timeout and a single release
        // frees the lock.
        wakeLock.setReferenceCounted(false);
        NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel(CHANNEL, "Fenlemex Global", NotificationManager.IMPORTANCE_LOW);
        channel.setSound(null, null);
        manager.createNotificationChannel(channel);
    }

    @Override public int onStartCommand(Intent rawIntent, int flags, int startId) {
        background = rawIntent != null && rawIntent.getBooleanExtra("background", false);
        Notification notification = connectionNotice(MainActivity.nativeGetBackgroundConnectionStatus(), false);
        // startForeground runs before any stop check, so the service is already in the foreground
        // even on the early-return path. On API 34 and above the three-argument form also passes a
        // service type.
        if (Build.VERSION.SDK_INT >= 34) startForeground(NOTIFICATION, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE);
        else startForeground(NOTIFICATION, notification);
        // A null intent or a dead session ends the service at once, and START_NOT_STICKY asks the
        // system not to recreate it.
        if (rawIntent == null || !MainActivity.hasLiveSession()) {
            stopForeground(STOP_FOREGROUND_REMOVE); stopSelf(); return START_NOT_STICKY;
        }
        // Foreground mode keeps the polling loop but drops the notification.
        if (!background) stopForeground(STOP_FOREGROUND_REMOVE);
        // Removing pending posts first means a repeated start never runs two loops.
        handler.removeCallbacks(maintain); maintain.run(); return START_NOT_STICKY;
    }

    @Override public IBinder onBind(Intent intent) { return null; }

    @Override public void onTaskRemoved(Intent rootIntent) {
        // Clears background first so the ended notice is not posted during onDestroy, then stops
        // the loop and lock before the process exits.
        background = false; clearNotice(this); handler.removeCallbacks(maintain); releaseWakeLock();
        // Stop this service before requesting process shutdown.
        stopForeground(STOP_FOREGROUND_REMOVE); stopSelf();
        PcApplicationExit.terminate(this, "task removed");
    }

    @Override public void onDestroy() {
        handler.removeCallbacks(maintain); releaseWakeLock(); stopForeground(STOP_FOREGROUND_REMOVE);
        // Status 3: the connection has ended.
        if (background && MainActivity.isSessionBackgrounded()
                && (stoppedStatus == 3
                || MainActivity.nativeGetBackgroundConnectionStatus() == 3)) try {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(NOTIFICATION, connectionNotice(3, true));
        } catch (RuntimeException exception) { Log.w("Korhan2Mobile", "Connection notice unavailable", exception); }
        super.onDestroy();
    }

    private void releaseWakeLock() {
        if (wakeLock != null && wakeLock.isHeld()) wakeLock.release();
    }

    /**
     * Records the status before stopping, so onDestroy sees it even if the native status has
     * already changed.
     */
    static void endSession(Context context, int status) {
        stoppedStatus = status;
        context.stopService(intent(context, false));
    }

    static void clearNotice(Context context) {
        stoppedStatus = 0;
        ((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).cancel(NOTIFICATION);
    }

    private void updateConnectionNotice() {
        int status = MainActivity.nativeGetBackgroundConnectionStatus();
        String language = PcGameLocale.language();
        // Posting only on a change of status or language avoids reposting the notice every 250 ms.
        if (status == shownStatus && language.equals(shownLanguage)) return;
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                .notify(NOTIFICATION, connectionNotice(status, false));
        shownStatus = status;
        shownLanguage = language;
    }

    private Notification connectionNotice(int status, boolean ended) {
        // CLEAR_TOP with SINGLE_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        PendingIntent launch = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        // Status 1 maps to text 0, status 3 to text 2, anything else to text 1.
        String text = PcSessionText.get(status == 1 ? 0
                : status == 3 ? 2
                : 1);
        // An ended notice is not ongoing and cancels itself when tapped; the live notice stays
        // pinned.
        return new Notification.Builder(this, CHANNEL)
                .setSmallIcon(R.drawable.korhan_notification)
                .setContentTitle("Fenlemex Global")
                .setContentText(text)
                .setStyle(new Notification.BigTextStyle().bigText(text))
                .setContentIntent(launch)
                .setOngoing(!ended)
                .setAutoCancel(ended)
                .setOnlyAlertOnce(true)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build();
    }
}
