/*
 * Stand-in for androidx.media3.common.Player: only the state constants and listener callbacks
 * this project uses; the ExoPlayer stand-in reports them for its android.media.MediaPlayer.
 */
package androidx.media3.common;

public interface Player {
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface Listener {
        default void onPlaybackStateChanged(int playbackState) {}

        default void onIsPlayingChanged(boolean isPlaying) {}

        default void onPlayerError(PlaybackException error) {}
    }
}
