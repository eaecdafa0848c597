/*
 * Stand-in for androidx.media3.exoplayer.source.DefaultMediaSourceFactory: only the members this
 * project calls; it carries the HTTP data source settings to the ExoPlayer stand-in, which plays
 * through the platform's android.media.MediaPlayer.
 */
package androidx.media3.exoplayer.source;

import androidx.media3.datasource.DefaultHttpDataSource;

public final class DefaultMediaSourceFactory {
    private final DefaultHttpDataSource.Factory dataSourceFactory;

    public DefaultMediaSourceFactory(DefaultHttpDataSource.Factory dataSourceFactory) {
        this.dataSourceFactory = dataSourceFactory;
    }

    /** Not part of the library. */
    public DefaultHttpDataSource.Factory dataSourceFactory() {
        return dataSourceFactory;
    }
}
