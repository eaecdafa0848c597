/*
 * Stand-in for androidx.media3.common.AudioAttributes: only the members this project calls,
 * handing on to the platform's android.media.AudioAttributes.
 */
package androidx.media3.common;

public final class AudioAttributes {
    private final android.media.AudioAttributes platform;

    private AudioAttributes(android.media.AudioAttributes platform) {
        this.platform = platform;
    }

    /** Not part of the library: what the ExoPlayer stand-in gives its MediaPlayer. */
    public android.media.AudioAttributes platformAttributes() {
        return platform;
    }

    public static final class Builder {
        private final android.media.AudioAttributes.Builder platform =
                new android.media.AudioAttributes.Builder();

        public Builder setUsage(int usage) {
            platform.setUsage(usage);
            return this;
        }

        public Builder setContentType(int contentType) {
            platform.setContentType(contentType);
            return this;
        }

        public AudioAttributes build() {
            return new AudioAttributes(platform.build());
        }
    }
}
