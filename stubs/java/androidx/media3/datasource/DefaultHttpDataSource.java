/*
 * Stand-in for androidx.media3.datasource.DefaultHttpDataSource: only its Factory and the members
 * this project calls. The ExoPlayer stand-in hands the user agent to the platform's
 * android.media.MediaPlayer as a request header and uses the timeouts as a preparation deadline.
 */
package androidx.media3.datasource;

import java.util.HashMap;
import java.util.Map;

public final class DefaultHttpDataSource {
    public static final class Factory {
        private String userAgent;
        private int connectTimeoutMs = 8_000;
        private int readTimeoutMs = 8_000;

        public Factory setUserAgent(String userAgent) {
            this.userAgent = userAgent;
            return this;
        }

        public Factory setConnectTimeoutMs(int connectTimeoutMs) {
            this.connectTimeoutMs = connectTimeoutMs;
            return this;
        }

        public Factory setReadTimeoutMs(int readTimeoutMs) {
            this.readTimeoutMs = readTimeoutMs;
            return this;
        }

        /** Not part of the library: headers for MediaPlayer.setDataSource. */
        public Map<String, String> requestHeaders() {
            Map<String, String> headers = new HashMap<>();
            if (userAgent != null) headers.put("User-Agent", userAgent);
            return headers;
        }

        /** Not part of the library. */
        public int connectTimeoutMs() {
            return connectTimeoutMs;
        }

        /** Not part of the library. */
        public int readTimeoutMs() {
            return readTimeoutMs;
        }
    }

    private DefaultHttpDataSource() {}
}
