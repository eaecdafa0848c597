/*
 * Maps the native network state integer, together with two flags, to the intro phase to show.
 * observe must see every new state, because transitions out of state 9 are detected against the
 * previously stored state. The selection methods and pollDelayMillis then read that stored state,
 * and worldTransfer and selectionLocked persist across calls until a reset state clears them.
 */
package com.fenlemex.client.mobile;

/** Pure PC intro phase reducer for native network states. */
final class PcIntroFlow {
    enum Phase { SERVER, LOGIN, SELECT, DIRECT_CONNECT, LOADING, GAME }

    private Phase phase = Phase.SERVER;
    private int networkState;
    private boolean worldTransfer;
    private boolean selectionLocked;

    Phase phase() { return phase; }
    boolean selectionLocked() { return selectionLocked; }
    boolean showsCharacter() { return phase == Phase.SELECT || phase == Phase.DIRECT_CONNECT; }
    boolean showsLoading() { return phase == Phase.LOADING; }
    boolean showsLoginNotices() { return phase == Phase.LOGIN; }

    /** Leaving state 9 for states 3, 4 or 6..8 is treated as a world transfer. */
    void observe(int state, boolean serverMode) {
        // This compares against the previous state before it is overwritten below.
        if (networkState == 9 && state == 5) { worldTransfer = false; selectionLocked = false; }
        else if (networkState == 9 && (state == 3 || state == 4 || state == 6
                || state == 7 || state == 8)) worldTransfer = true;
        networkState = state;
        // Order matters: a pending world transfer wins over state 5, so after 9 then 7, a later 5
        // still shows LOADING until 0, 9 or a state of 10 or more clears the transfer.
        if (state == 0 || state >= 10) {
            worldTransfer = false; selectionLocked = false;
            phase = serverMode ? Phase.SERVER : Phase.LOGIN;
        } else if (state == 9) {
            worldTransfer = false; selectionLocked = false; phase = Phase.GAME;
        } else if (worldTransfer || state >= 6) {
            selectionLocked = true; phase = Phase.LOADING;
        } else if (state == 5) {
            phase = Phase.SELECT;
        } else if ((state == 3 || state == 4) && selectionLocked) {
            phase = Phase.DIRECT_CONNECT;
        } else {
            selectionLocked = false; phase = Phase.LOGIN;
        }
    }

    boolean beginSelection() {
        // This succeeds once per selection; further calls return false until cancelSelection or a
        // reset unlocks it.
        if (networkState != 5 || phase != Phase.SELECT || selectionLocked) return false;
        selectionLocked = true; return true;
    }

    void cancelSelection() {
        if (networkState != 5) return;
        selectionLocked = false; phase = Phase.SELECT;
    }

    /** States 1..4, a locked selection or a pending directed selection poll every 16 ms. */
    long pollDelayMillis(int push, int return_) {
        boolean direct = networkState == 5 && push >= 0 && return_ != push;
        // && binds tighter than ||, so state 5 with push 2 and return_ -1 counts as direct and
        // gives 16, while an unlocked state 5 with push -1 gives 250.
        return networkState >= 1 && networkState <= 4 || selectionLocked || direct ? 16 : 250;
    }

    /** A current value of -4 also counts as ready. */
    static boolean selectionUiReady(int selected, int push, int current) {
        // The last two terms group together, so -1 counts as ready only while push is 0 or more.
        return selected < 0 || current == selected || current == -4
                || push >= 0 && current == -1;
    }
}
