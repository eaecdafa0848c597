/*
 * Stand-in for androidx.media3.exoplayer.ExoPlayer: only the members this project calls, handing
 * on to the platform's android.media.MediaPlayer. prepare() gives the MediaPlayer the item's uri
 * with the data source factory's request headers (the user agent) and prepares it
 * asynchronously; playWhenReady maps to start/pause. Player.Listener callbacks run on the looper
 * given to Builder.setLooper, or the main looper: onPlaybackStateChanged for IDLE, BUFFERING,
 * READY and ENDED, onIsPlayingChanged when READY and playWhenReady change together, and
 * onPlayerError with a PlaybackException when MediaPlayer fails, the source cannot be opened or
 * preparation outlasts the factory's connect plus read timeout. After release no callback runs.
 */
package androidx.media3.exoplayer;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import androidx.media3.common.AudioAttributes;
import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.common.TrackSelectionParameters;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public final class ExoPlayer implements Player {
    private final Context context;
    private final Handler handler;
    private final DefaultHttpDataSource.Factory dataSource;
    private final List<Player.Listener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable deadline = this::deadlinePassed;
    private MediaPlayer media;
    private MediaItem item;
    private android.media.AudioAttributes audioAttributes;
    private TrackSelectionParameters trackSelection = TrackSelectionParameters.DEFAULT;
    private float volume = 1f;
    private int state = STATE_IDLE;
    private boolean playWhenReady, prepared, playing, released;

    private ExoPlayer(Builder builder) {
        context = builder.context;
        handler = new Handler(builder.looper != null ? builder.looper : Looper.getMainLooper());
        dataSource = builder.mediaSourceFactory != null ? builder.mediaSourceFactory.dataSourceFactory() : null;
    }

    public static final class Builder {
        private final Context context;
        private Looper looper;
        private DefaultMediaSourceFactory mediaSourceFactory;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setLooper(Looper looper) {
            this.looper = looper;
            return this;
        }

        public Builder setMediaSourceFactory(DefaultMediaSourceFactory mediaSourceFactory) {
            this.mediaSourceFactory = mediaSourceFactory;
            return this;
        }

        /** MediaPlayer manages its own buffer, so the load control is accepted but not applied. */
        public Builder setLoadControl(DefaultLoadControl loadControl) {
            return this;
        }

        public ExoPlayer build() {
            return new ExoPlayer(this);
        }
    }

    public void addListener(Player.Listener listener) {
        if (!released) listeners.add(listener);
    }

    /** Audio focus is left to the caller; handleAudioFocus is not acted on. */
    public void setAudioAttributes(AudioAttributes attributes, boolean handleAudioFocus) {
        audioAttributes = attributes.platformAttributes();
        if (media != null) media.setAudioAttributes(audioAttributes);
    }

    public TrackSelectionParameters getTrackSelectionParameters() {
        return trackSelection;
    }

    public void setTrackSelectionParameters(TrackSelectionParameters parameters) {
        trackSelection = parameters;
    }

    public void setVolume(float volume) {
        this.volume = Math.max(0f, Math.min(1f, volume));
        if (media != null) media.setVolume(this.volume, this.volume);
    }

    /** Replacing the item drops any prepared source, so prepare() must run again. */
    public void setMediaItem(MediaItem item) {
        if (released) return;
        this.item = item;
        if (media != null) {
            releaseMedia();
            setState(STATE_IDLE);
        }
    }

    /**
     * Only from IDLE, so it also retries after an error. Without an item the player ends at once;
     * a source that cannot be opened is reported through onPlayerError, not thrown.
     */
    public void prepare() {
        if (released || state != STATE_IDLE) return;
        if (item == null) {
            setState(STATE_ENDED);
            return;
        }
        MediaPlayer player = new MediaPlayer();
        media = player;
        if (audioAttributes != null) player.setAudioAttributes(audioAttributes);
        player.setVolume(volume, volume);
        player.setOnPreparedListener(audio -> onApplicationLooper(() -> prepared(audio)));
        player.setOnCompletionListener(audio -> onApplicationLooper(() -> {
            if (audio == media && !released) setState(STATE_ENDED);
        }));
        player.setOnInfoListener((audio, what, extra) -> {
            onApplicationLooper(() -> buffering(audio, what));
            return false;
        });
        player.setOnErrorListener((audio, what, extra) -> {
            int code = what == MediaPlayer.MEDIA_ERROR_TIMED_OUT || extra == MediaPlayer.MEDIA_ERROR_TIMED_OUT
                    ? PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT
                    : extra == MediaPlayer.MEDIA_ERROR_IO ? PlaybackException.ERROR_CODE_IO_UNSPECIFIED
                    : PlaybackException.ERROR_CODE_UNSPECIFIED;
            onApplicationLooper(() -> fail(audio, code, "MediaPlayer error " + what + "/" + extra, null));
            return true;
        });
        setState(STATE_BUFFERING);
        Map<String, String> headers = dataSource != null ? dataSource.requestHeaders() : Collections.emptyMap();
        try {
            player.setDataSource(context, item.uri(), headers);
            player.prepareAsync();
        } catch (IOException | IllegalArgumentException | SecurityException error) {
            handler.post(() -> fail(player, PlaybackException.ERROR_CODE_IO_UNSPECIFIED, "Source error", error));
            return;
        }
        if (dataSource != null) {
            handler.postDelayed(deadline, (long) dataSource.connectTimeoutMs() + dataSource.readTimeoutMs());
        }
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (released) return;
        this.playWhenReady = playWhenReady;
        syncPlayback();
        updatePlaying();
    }

    public void play() {
        setPlayWhenReady(true);
    }

    public void pause() {
        setPlayWhenReady(false);
    }

    public void release() {
        if (released) return;
        released = true;
        releaseMedia();
        listeners.clear();
        playing = false;
    }

    private void onApplicationLooper(Runnable task) {
        if (Looper.myLooper() == handler.getLooper()) task.run(); else handler.post(task);
    }

    private void prepared(MediaPlayer audio) {
        if (audio != media || released) return;
        handler.removeCallbacks(deadline);
        prepared = true;
        setState(STATE_READY);
        syncPlayback();
    }

    private void buffering(MediaPlayer audio, int what) {
        if (audio != media || released || !prepared) return;
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START && state == STATE_READY) setState(STATE_BUFFERING);
        else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END && state == STATE_BUFFERING) setState(STATE_READY);
    }

    private void deadlinePassed() {
        if (media != null && !prepared && !released) {
            fail(media, PlaybackException.ERROR_CODE_IO_NETWORK_CONNECTION_TIMEOUT, "Preparation timed out", null);
        }
    }

    /** The failed MediaPlayer is released and the player returns to IDLE after the error report. */
    private void fail(MediaPlayer audio, int code, String message, Throwable cause) {
        if (audio != media || released) return;
        releaseMedia();
        state = STATE_IDLE;
        PlaybackException error = new PlaybackException(message, cause, code);
        for (Player.Listener listener : listeners) {
            if (released) return;
            listener.onPlayerError(error);
        }
        notifyState();
        updatePlaying();
    }

    /** start and pause act only on a prepared source that has not ended, so it stays ended. */
    private void syncPlayback() {
        if (media == null || !prepared || state == STATE_ENDED) return;
        if (playWhenReady && !media.isPlaying()) media.start();
        else if (!playWhenReady && media.isPlaying()) media.pause();
    }

    private void setState(int next) {
        if (state == next) {
            updatePlaying();
            return;
        }
        state = next;
        notifyState();
        updatePlaying();
    }

    private void notifyState() {
        for (Player.Listener listener : listeners) {
            if (released) return;
            listener.onPlaybackStateChanged(state);
        }
    }

    private void updatePlaying() {
        boolean now = !released && state == STATE_READY && playWhenReady;
        if (now == playing) return;
        playing = now;
        for (Player.Listener listener : listeners) {
            if (released) return;
            listener.onIsPlayingChanged(now);
        }
    }

    private void releaseMedia() {
        handler.removeCallbacks(deadline);
        if (media != null) {
            media.release();
            media = null;
        }
        prepared = false;
    }
}
