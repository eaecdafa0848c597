/*
 * Shows a requested auto-hunt state at once and holds it until the server reports the same value
 * or 1500 ms pass. Callers invoke requested() on a tap, and update() with each server report.
 */
package com.fenlemex.client.mobile;

import java.util.Objects;

/** Mirrors a requested toggle until the reported state confirms it or the wait expires. */
final class PcAutoHuntControl {
    static final long MAX_PENDING_MILLIS = 1500L;
    Boolean pending;
    long deadline;
    boolean running;

    void reset() {
        pending = null;
        deadline = 0L;
        running = false;
    }

    void requested(boolean value, long now) {
        pending = value;
        deadline = now + MAX_PENDING_MILLIS;
        running = value;
    }

    /** Returns whether the running or pending state changed. */
    boolean update(boolean serverRunning, long now) {
        boolean before = running;
        Boolean beforePending = pending;
        // For example, after requested(true, 1000) the deadline is 2500. A report of false at 2000
        // keeps running true, and the same report at 2500 clears the pending value and drops it to
        // false.
        if (pending != null && (serverRunning == pending || now >= deadline)) {
            pending = null;
        }
        running = pending != null ? pending : serverRunning;
        return before != running || !Objects.equals(beforePending, pending);
    }

    boolean canStart() {
        return !running && pending == null;
    }

    boolean canStop() {
        // Stopping is allowed while a start request is still pending, even before the server
        // confirms it.
        return running || Boolean.TRUE.equals(pending);
    }
}
