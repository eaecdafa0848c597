/*
 * Tracks a countdown timer's visibility, alarm flag and remaining seconds. It is refreshed by
 * update from a four-int array and read back as a colour and hh:mm:ss text.
 */
package com.fenlemex.client.mobile;

import java.util.Locale;

final class PcClientTimerState {
    private boolean visible;
    private boolean alarm;
    private int revision;
    private long seconds;

    void update(int[] values) {
        // Layout of values: [0] revision, [1] shown flag, [2] remaining seconds, [3] alarm
        // threshold. A null or short array, or a zero flag, hides the timer.
        if (values == null || values.length < 4 || values[1] == 0) {
            visible = false;
            alarm = false;
            seconds = 0;
            return;
        }
        // The alarm stays set once raised. It is cleared only when the timer was hidden or the
        // revision changes.
        if (!visible || values[0] != revision) alarm = false;
        revision = values[0];
        visible = true;
        // The value is read as unsigned, so a negative int becomes a large count instead of a
        // negative time.
        seconds = Integer.toUnsignedLong(values[2]);
        if (seconds > 0 && seconds < Integer.toUnsignedLong(values[3])) alarm = true;
    }

    boolean visible() {
        return visible;
    }

    int color() {
        return alarm ? 0xFFFF0000 : 0xFFFFFFFF;
    }

    String text(String labelPreparing) {
        if (!visible) return "";
        if (seconds == 0) return labelPreparing;
        // For example 3725 seconds gives 01:02:05. Hours are not wrapped at 24, so 360000 seconds
        // gives 100:00:00.
        return String.format(Locale.ROOT, "%02d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
    }
}
