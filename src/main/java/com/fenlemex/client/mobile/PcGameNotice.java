/*
 * Delivers a short in-game message to MainActivity by unwrapping ContextWrapper layers, at most 16
 * deep. The message is dropped when it is null or empty, or when no MainActivity is found along
 * the chain.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.content.ContextWrapper;

final class PcGameNotice {
    private PcGameNotice() {
    }

    static void show(Context context, String message) {
        if (message == null || message.isEmpty()) return;
        for (int depth = 0; context != null && depth < 16; ++depth) {
            if (context instanceof MainActivity) {
                ((MainActivity) context).gameNotice(message);
                return;
            }
            if (!(context instanceof ContextWrapper)) return;
            Context base = ((ContextWrapper) context).getBaseContext();
            // A wrapper whose base context is itself would loop until the depth cap, so the walk
            // stops at once.
            if (base == context) return;
            context = base;
        }
    }
}
