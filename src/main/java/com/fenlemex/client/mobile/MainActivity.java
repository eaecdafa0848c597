/*
 * The game activity, started by the launcher once patching is done. The native engine draws the
 * world and runs the session; this activity holds the views of the intro and the game on one root
 * layout.
 */
package com.fenlemex.client.mobile;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public final class MainActivity extends Activity {
    static {
        System.loadLibrary("EOSSDK");
        System.loadLibrary("fenlemex-mobile");
    }

    static native void nativeSetMobileDisplay(int quality, int reserved);
    static native int nativeGetIntroReady();
    static native void nativeRotateIntroPreview(int preview, int delta);
    static native int nativeGetBackgroundConnectionStatus();
    static native int[] nativeGetServerFeatureState();
    static native String nativePlayerReportResult();

    private FrameLayout root;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        root = new FrameLayout(this);
        setContentView(root);
    }
}
