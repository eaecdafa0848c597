/*
 * Decides when a strengthening result should be shown, remembering the last epoch and revision
 * seen in an array of at least seven ints. poll reports at most once per revision increase within
 * one epoch, and only while strengthening is open. A new epoch is recorded silently. prime marks
 * the current state as already seen.
 */
package com.fenlemex.client.mobile;

/** Tracks whether an inventory-extension strengthening result must be shown. */
final class PcInventoryExtensionNotice {
    static final class Result {
        final int epoch;
        final int stage;
        final int revision;
        final int kind;
        final int required;

        /**
         * Reads indices 1 and 3 to 6, so the array must have at least seven entries.
         */
        Result(int[] data) {
            epoch = data[6];
            stage = data[1];
            revision = data[3];
            kind = data[4];
            required = data[5];
        }
    }

    private int epoch;
    private int revision;

    void reset() {
        epoch = 0;
        revision = 0;
    }

    /** Records the current result so that poll does not report it again. */
    void prime(int[] strengthening) {
        if (strengthening == null || strengthening.length < 7) return;
        int resultEpoch = strengthening[6];
        if (resultEpoch <= 0) return;
        epoch = resultEpoch;
        revision = Math.max(0, strengthening[3]);
    }

    Result poll(boolean strengtheningOpen, int[] strengthening) {
        if (!strengtheningOpen || strengthening == null || strengthening.length < 7) {
            reset();
            return null;
        }
        int resultEpoch = strengthening[6];
        if (resultEpoch <= 0) {
            reset();
            return null;
        }
        // The first poll of an epoch only records a baseline. Example: epoch 5, revision 2 is
        // stored; a later poll at revision 3 with index 0 equal to 1 returns a result, and
        // revision 3 again returns null.
        if (epoch != resultEpoch) {
            epoch = resultEpoch;
            revision = Math.max(0, strengthening[3]);
            return null;
        }
        if (strengthening[0] != 1) return null;
        int resultRevision = strengthening[3];
        // A lower revision moves the baseline down, so the next increase from there is reported.
        if (resultRevision <= revision) {
            revision = Math.max(0, resultRevision);
            return null;
        }
        revision = resultRevision;
        // The revision is already recorded, so a result with stage outside 0–18 or kind outside
        // 0–2 is dropped for good; kinds 0 and 1 also need a positive required value.
        if (resultRevision <= 0 || strengthening[1] < 0 || strengthening[1] > 18
                || strengthening[4] < 0 || strengthening[4] > 2)
            return null;
        if (strengthening[4] < 2 && strengthening[5] <= 0) return null;
        return new Result(strengthening);
    }
}
