/*
 * Stand-in for com.epicgames.mobile.eossdk.EOSSDK: only the member this project calls. The voice
 * SDK's Java layer is not available, so init only records that it was called; PcVoiceChat treats
 * the SDK as started and its native side decides the rest.
 */
package com.epicgames.mobile.eossdk;

import android.app.Activity;

public final class EOSSDK {
    private static volatile boolean initialized;

    public static void init(Activity activity) {
        initialized = true;
    }

    /** Not part of the SDK: lets tests see whether init ran. */
    public static boolean isInitialized() {
        return initialized;
    }

    private EOSSDK() {}
}
