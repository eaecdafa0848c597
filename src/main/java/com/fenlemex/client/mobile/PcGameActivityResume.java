/*
 * Tracks the live game activity through a weak reference, so a fresh launcher start can bring it
 * forward instead of starting up again. Game activities register and unregister themselves, and
 * the launcher asks fromLauncher whether it was redirected.
 */
package com.fenlemex.client.mobile;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * Keeps one in-process live-game activity across launcher intents.
 *
 * <p>When a valid game activity is already alive, the launcher intent
 * forwards to it and the patcher is not restarted.</p>
 */
final class PcGameActivityResume {
    /**
     * Weak, so the static field never keeps a destroyed activity in memory.
     */
    private static WeakReference<Activity> game = new WeakReference<>(null);

    static void attach(Activity activity) {
        game = new WeakReference<>(activity);
    }

    static void detach(Activity activity) {
        // Clears only when the same activity detaches, so a late detach from an older instance
        // keeps a newer one registered.
        if (game.get() == activity) game.clear();
    }

    static boolean fromLauncher(Activity launcher) {
        Intent intent = launcher.getIntent();
        if (intent == null || !Intent.ACTION_MAIN.equals(intent.getAction()) ||
                !intent.hasCategory(Intent.CATEGORY_LAUNCHER)) return false;
        Activity existing = game.get();
        if (existing == null || existing == launcher || existing.isFinishing() ||
                existing.isDestroyed() || !SecureBootstrap.introReady() ||
                SecureBootstrap.contentRoot == null || SecureBootstrap.integrityFailed()) {
            return false;
        }
        try {
            // CLEAR_TOP with SINGLE_TOP brings the existing instance forward instead of creating
            // another. Any runtime failure returns false so normal startup proceeds.
            launcher.startActivity(new Intent(launcher, existing.getClass())
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                            | Intent.FLAG_ACTIVITY_SINGLE_TOP));
            Log.i("Korhan2Mobile", "Launcher returned to existing game; patcher not restarted");
            return true;
        } catch (RuntimeException failure) {
            Log.w("Korhan2Mobile", "Existing game could not be resumed; checking startup", failure);
            return false;
        }
    }

    private PcGameActivityResume() {}
}
