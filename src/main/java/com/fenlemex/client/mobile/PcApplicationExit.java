/*
 * Shuts the game down on request: logs the reason, stops the session service, cancels every
 * notification, records a clean exit and kills its own process.
 */
package com.fenlemex.client.mobile;

import android.app.NotificationManager;
import android.content.Context;
import android.util.Log;

final class PcApplicationExit {
    private PcApplicationExit() {}

    static void terminate(Context context, String reason) {
        Log.i("Korhan2Mobile", "Explicit game close: " + reason);
        context.stopService(PcSessionService.intent(context, false));
        var manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager != null) manager.cancelAll();
        SecureBootstrap.diagnosticsCleanExit();
        // The kill comes last because nothing after it runs.
        android.os.Process.killProcess(android.os.Process.myPid());
    }
}
