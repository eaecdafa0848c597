/*
 * Stand-in for androidx.media3.exoplayer.DefaultLoadControl: only the members this project calls.
 * The platform's android.media.MediaPlayer, which the ExoPlayer stand-in plays through, manages
 * its own buffer, so the durations are only kept.
 */
package androidx.media3.exoplayer;

/**
 * The Builder checks and copies four buffer durations into an immutable object whose only output
 * is toString.
 */
public final class DefaultLoadControl {
    private final int minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs;

    private DefaultLoadControl(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
            int bufferForPlaybackAfterRebufferMs) {
        this.minBufferMs = minBufferMs;
        this.maxBufferMs = maxBufferMs;
        this.bufferForPlaybackMs = bufferForPlaybackMs;
        this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
    }

    @Override public String toString() {
        return "DefaultLoadControl{" + minBufferMs + ", " + maxBufferMs + ", " + bufferForPlaybackMs
                + ", " + bufferForPlaybackAfterRebufferMs + "}";
    }

    public static final class Builder {
        private int minBufferMs = 50_000, maxBufferMs = 50_000, bufferForPlaybackMs = 2_500,
                bufferForPlaybackAfterRebufferMs = 5_000;

        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs,
                int bufferForPlaybackAfterRebufferMs) {
            // Unlike the library, this stub never checks that minBufferMs is at least both
            // bufferForPlayback values.
            if (minBufferMs < 0 || bufferForPlaybackMs < 0 || bufferForPlaybackAfterRebufferMs < 0
                    || maxBufferMs < minBufferMs) {
                throw new IllegalArgumentException("Invalid buffer durations");
            }
            this.minBufferMs = minBufferMs;
            this.maxBufferMs = maxBufferMs;
            this.bufferForPlaybackMs = bufferForPlaybackMs;
            this.bufferForPlaybackAfterRebufferMs = bufferForPlaybackAfterRebufferMs;
            return this;
        }

        public DefaultLoadControl build() {
            return new DefaultLoadControl(minBufferMs, maxBufferMs, bufferForPlaybackMs,
                    bufferForPlaybackAfterRebufferMs);
        }
    }
}
