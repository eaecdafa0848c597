/*
 * Stand-in for androidx.media3.common.MediaItem: only the members this project calls, holding the
 * platform's android.net.Uri for the ExoPlayer stand-in.
 */
package androidx.media3.common;

import android.net.Uri;

public final class MediaItem {
    private final Uri uri;

    private MediaItem(Uri uri) {
        this.uri = uri;
    }

    public static MediaItem fromUri(String uri) {
        return new MediaItem(Uri.parse(uri));
    }

    /** Not part of the library: the uri the ExoPlayer stand-in plays. */
    public Uri uri() {
        return uri;
    }
}
