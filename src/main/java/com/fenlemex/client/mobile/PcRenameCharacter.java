/*
 * Tracks one in-flight character rename against state arrays of at least 11 ints. begin() records
 * the slot and baselines for state[0] and state[7]; observe() then compares later states. A change
 * in state[0] with non-zero state[1] fails the rename, while a change in state[7] ends it
 * according to the code in state[3]. observe() returns 0 while waiting, 1 on success and 2 on
 * failure, and failureKey() maps the stored failure to a text key.
 */
package com.fenlemex.client.mobile;

final class PcRenameCharacter {
    private int ack;
    private int revision;
    private int failure;
    private int slot = -1;
    private boolean pending;
    static boolean required(int[] state) {
        return state != null && state.length > 10 && state[10] != 0;
    }

    static String failureKey(int failure) {
        switch (failure) {
            case 1:
                return "SELECT_CHANGE_FAILURE_ALREADY_EXIST_NAME";
            case 100:
                return "SELECT_CHANGE_FAILURE_STRANGE_INDEX";
            case 0:
                return "SELECT_CHANGE_FAILURE_STRANGE_NAME";
            default:
                return null;
        }
    }

    /**
     * Refused while a rename is pending or when the slot is outside 0–4.
     */
    boolean begin(int slot, int[] state) {
        if (pending || slot < 0 || slot >= 5 || state == null
                || state.length < 11) {
            return false;
        }
        pending = true;
        this.slot = slot;
        ack = state[0];
        revision = state[7];
        failure = 0;
        return true;
    }

    boolean pending() {
        return pending;
    }

    int slot() {
        return slot;
    }

    String failureKey() {
        return failureKey(failure);
    }

    int observe(int[] state) {
        if (!pending || state == null || state.length < 11) {
            return 0;
        }
        if (state[0] != ack) {
            ack = state[0];
            if (state[1] != 0) {
                pending = false;
                failure = 100;
                return 2;
            }
        }
        if (state[7] == revision) {
            return 0;
        }
        revision = state[7];
        // Code 5 counts as success only if the slot in state[4] matches the one requested.
        if (state[3] == 5) {
            pending = false;
            if (state[4] == slot) {
                return 1;
            }
            failure = 100;
            return 2;
        }
        if (state[3] == 2 || state[3] == 6) {
            pending = false;
            failure = state[3] == 6 ? 100 : state[5];
            return 2;
        }
        return 0;
    }

    void reset() {
        pending = false;
        slot = -1;
    }
}
