/*
 * The engine's side of the game notifications: the race of a named player, for the portrait a
 * notification shows (0..8, -1 while the engine does not know it yet), and the snapshot of game
 * events that PcGameNotificationGate reads (epoch first, at least ten fields).
 */
package com.fenlemex.client.mobile;

final class PcWhisperNotifications {
    static {
        System.loadLibrary("EOSSDK");
        System.loadLibrary("fenlemex-mobile");
    }

    private PcWhisperNotifications() {}

    static native int nativePortrait(byte[] name);

    static native String[] nativeEvents();
}
