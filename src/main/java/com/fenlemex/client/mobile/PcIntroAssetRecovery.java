/*
 * A one-shot latch. begin() arms it only when it is not already waiting and connection is 5,
 * reason is 0 or 1, and phase is -3. takeNotice() disarms it only for packet 0 with success.
 */
package com.fenlemex.client.mobile;

final class PcIntroAssetRecovery {
    private boolean waiting;

    boolean begin(int connection,int reason,int phase) {
        if (waiting || connection != 5 || (reason != 0 && reason != 1) || phase != -3) {
            return false;
        }
        waiting = true;
        return true;
    }

    boolean waiting() { return waiting; }

    boolean takeNotice(int packet,boolean success) {
        if (!waiting || packet != 0 || !success) {
            return false;
        }
        waiting = false;
        return true;
    }
}
