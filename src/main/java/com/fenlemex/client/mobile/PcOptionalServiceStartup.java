/*
 * Runs a startup action and returns true, or passes any LinkageError or RuntimeException to the
 * failure handler and returns false; other throwables propagate.
 */
package com.fenlemex.client.mobile;

import java.util.function.Consumer;

final class PcOptionalServiceStartup {
    private PcOptionalServiceStartup() {
    }

    static boolean start(final Runnable startup, final Consumer<Throwable> failureHandler) {
        try {
            startup.run();
            return true;
        } catch (final LinkageError | RuntimeException issue) {
            failureHandler.accept(issue);
            return false;
        }
    }
}
