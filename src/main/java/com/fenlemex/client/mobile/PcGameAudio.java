/*
 * Plays looping background music and an optional internet radio stream for the game, keeping
 * player work on one background handler thread. Each update() call passes the login state and
 * foreground flag, re-reads native context at most every 250 ms, picks a music file through
 * PcAudioPolicy and reports the shared radio station while in state 9. Music changes crossfade: a
 * new MediaPlayer is prepared asynchronously, then faded in while the previous one fades out.
 * Radio and music requests carry generation numbers, so queued tasks and player callbacks from
 * superseded requests do nothing. Radio, music volume and field music choices persist in the
 * "world_graphics" preferences.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import androidx.media3.common.MediaItem;
import androidx.media3.common.PlaybackException;
import androidx.media3.common.Player;
import androidx.media3.datasource.DefaultHttpDataSource;
import androidx.media3.exoplayer.DefaultLoadControl;
import androidx.media3.exoplayer.ExoPlayer;
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

final class PcGameAudio {
    private final Context context;
    final PcRadioCatalog catalog;
    private final Listener listener;
    private final SharedPreferences prefs;
    final PcRadioLogic radio;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final HandlerThread thread = new HandlerThread("PC music/radio");
    private final Handler worker;
    private final AudioManager manager;
    private final AudioFocusRequest focus;

    /**
     * bgm is the audible track, pendingMusic is still preparing, and fading is the previous track
     * ramping down; all three are reassigned only inside worker tasks or player callbacks.
     */
    private MediaPlayer bgm, pendingMusic, fading;
    private ExoPlayer stream;
    /**
     * Every new radio or music request increments its counter, and posted work compares the value
     * it captured so that stale work returns early.
     */
    private volatile int radioGeneration, bgmGeneration, loginState;
    /**
     * fieldVolume stays at .02 until native context supplies a value; voiceDuck multiplies every
     * player's volume, including the radio.
     */
    private volatile float musicLevel, fieldVolume = .02f, voiceDuck = 1f;
    private float bgmGain, fadingGain;
    /**
     * lastSharedVid and lastSharedId hold what was last reported successfully; nextSharedConfirm
     * is when a nonzero station must be reported again.
     */
    private long sharedVid, lastSharedVid, nextSharedConfirm, nextContextPoll;
    private int lastSharedId = -1;
    private boolean focusGranted, fadeScheduled, wasInGame, selectionDeparting;
    private String serverMusic = "", fieldOverride = "", fieldKey = "", requestedMusic = "", eventMusic = "",
            copyrightEmail = "";
    private long fadeTick;
    private boolean wasForeground;
    /**
     * While restoredMusicUnscaled is true, currentMusicGain passes false for the in-game flag; a
     * state change, volume change or new field key clears it.
     */
    private volatile boolean foreground, released, restoredMusicUnscaled;

    private static native String[] nativeContext();

    /**
     * command returns whether the text was accepted; update records a shared status as sent only
     * on true.
     */
    interface Listener {
        void changed();

        boolean command(String text);

        void click();

        void focus(boolean granted);
    }

    /**
     * The worker thread starts before the focus request is built, because the focus callback posts
     * onto that worker.
     */
    PcGameAudio(Context context, Listener listener) throws IOException {
        this.context = context.getApplicationContext();
        this.listener = listener;
        catalog = PcRadioCatalog.load(context.getAssets());
        prefs = context.getSharedPreferences("world_graphics", Context.MODE_PRIVATE);
        radio = new PcRadioLogic(catalog.ids(false), catalog.ids(true));
        radio.global = prefs.getBoolean("radio_global", false);
        // Older index-based selections map to station ids when no id has been stored yet.
        int oldTr = prefs.getInt("radio_tr", 0), oldGl = prefs.getInt("radio_global_index", 0);
        // For example a stored radio_tr of 3 becomes id 4 and a radio_global_index of 3 becomes id
        // 44; indices outside 0..39 give 0.
        radio.restore(false, prefs.getInt("radio_tr_id", oldTr >= 0 && oldTr < 40 ? oldTr + 1 : 0));
        radio.restore(true, prefs.getInt("radio_global_id", oldGl >= 0 && oldGl < 40 ? oldGl + 41 : 0));
        radio.volume = PcAudioPolicy.clamp(prefs.getFloat("radio_volume", .5f));
        radio.share = prefs.getBoolean("radio_share", true);
        musicLevel = PcAudioPolicy.clamp(prefs.getFloat("music_volume", 1f));
        thread.start();
        worker = new Handler(thread.getLooper());
        manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The callback arrives on the main handler and is reposted so focusGranted and players
        // change only on the worker; any state other than AUDIOFOCUS_GAIN, transient losses
        // included, pauses everything.
        focus = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setAudioAttributes(attributes())
                .setOnAudioFocusChangeListener(state -> worker.post(() -> {
                    focusGranted = state == AudioManager.AUDIOFOCUS_GAIN;
                    if (focusGranted) resumePlayers(); else pausePlayers();
                    publishFocus();
                }), main).build();
    }

    /**
     * Clearing requestedMusic and loading "" fades the current track out; the flag keeps update
     * choosing "" until cancelSelection or a state of 0 or 9 and above.
     */
    void beginSelection() {
        selectionDeparting = true;
        requestedMusic = "";
        loadMusic("");
    }

    void cancelSelection() {
        selectionDeparting = false;
    }

    private static AudioAttributes attributes() {
        return new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build();
    }

    void update(int state, boolean active) {
        if (released) return;
        boolean stateChanged = loginState != state;
        if (state == 0 || state >= 9) selectionDeparting = false;
        loginState = state;
        foreground = active;
        long now = SystemClock.uptimeMillis();
        // Throttles the native call to once per 250 ms; a null or shorter-than-4 result keeps the
        // previous values, while a malformed number throws out of update.
        if (now >= nextContextPoll) {
            nextContextPoll = now + 250;
            String[] c = nativeContext();
            if (c != null && c.length >= 4) {
                sharedVid = Long.parseLong(c[0]);
                serverMusic = c[1];
                eventMusic = c.length > 4 ? c[4] : "";
                float volume = PcAudioPolicy.clamp(Float.parseFloat(c[2]));
                boolean changed = volume != fieldVolume;
                fieldVolume = volume;
                // Only a string shaped like a plain email address is kept; anything else becomes
                // empty.
                copyrightEmail = c[3].matches("[A-Za-z0-9_%+.\\-]+@[A-Za-z0-9.\\-]+\\.[A-Za-z]{2,63}") ? c[3] : "";
                // The key joins vid and server music, so a change to either discards a manual
                // field override.
                String key = c[0] + ":" + c[1];
                if (!fieldKey.equals(key)) {
                    fieldKey = key;
                    fieldOverride = "";
                    restoredMusicUnscaled = false;
                }
                if (changed) applyGain();
            }
        }
        boolean inGame = state == 9;
        // Outside state 9 no vid is shared; on leaving the game the last-reported values reset so
        // the status is sent again after rejoining.
        if (!inGame) {
            sharedVid = 0;
            if (wasInGame) { lastSharedVid = 0; lastSharedId = -1; }
        }
        wasInGame = inGame;
        // Acts only on transitions: going to background releases the stream entirely and gives up
        // focus, and returning requests focus and restarts the radio if it is wanted.
        if (foreground != wasForeground) {
            wasForeground = foreground;
            if (!foreground) worker.post(() -> {
                stopStream();
                pausePlayers();
                focusGranted = false;
                manager.abandonAudioFocusRequest(focus);
                publishFocus();
            });
            else {
                worker.post(() -> {
                    focusGranted = manager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
                    if (focusGranted) resumePlayers();
                    publishFocus();
                });
                if (radio.wanted) playRadio(false);
            }
        }
        if (stateChanged) {
            restoredMusicUnscaled = false;
            applyGain();
        }
        // Music reloads only when the chosen name differs from requestedMusic, so clearing
        // requestedMusic forces a reload on the next call even for the same name.
        String wanted = selectionDeparting
                ? "" : PcAudioPolicy.music(state, preferredFieldTrack(), prefs.getString("field_music", "m2bg.mp3"));
        if (!wanted.equals(requestedMusic)) {
            requestedMusic = wanted;
            loadMusic(wanted);
        }
        if (foreground && radio.retry(now)) playRadio(true);
        if (inGame && sharedVid != 0) {
            int id = radio.sharedId();
            // Reports when the vid or station changes, or every 5 s while the station is nonzero;
            // a rejected command leaves the fields untouched so the next update tries again.
            if (sharedVid != lastSharedVid || id != lastSharedId || id != 0 && now >= nextSharedConfirm) {
                if (listener.command("/radio_status " + id)) {
                    lastSharedVid = sharedVid;
                    lastSharedId = id;
                    nextSharedConfirm = now + 5000;
                }
            }
        }
    }

    String copyrightEmail() { return copyrightEmail; }
    void click() { listener.click(); }
    /**
     * Event music wins over a manual override, which wins over the server's track.
     */
    private String preferredFieldTrack() {
        if (!eventMusic.isEmpty()) return eventMusic;
        return fieldOverride.isEmpty() ? serverMusic : fieldOverride;
    }

    /**
     * Uses state 9 so the answer is the in-game choice whatever the current login state.
     */
    String fieldMusic() {
        return PcAudioPolicy.music(9, preferredFieldTrack(), prefs.getString("field_music", "m2bg.mp3"));
    }

    /**
     * Names failing safeMusic are ignored; the lowercased name also becomes the stored field_music
     * default, and the next update reloads music.
     */
    void selectMusic(String name) {
        if (!PcAudioPolicy.safeMusic(name)) return;
        fieldOverride = name.toLowerCase(Locale.ROOT);
        prefs.edit().putString("field_music", fieldOverride).apply();
        requestedMusic = "";
        listener.changed();
    }

    void volumeChanged() {
        musicLevel = PcAudioPolicy.clamp(prefs.getFloat("music_volume", 1f));
        restoredMusicUnscaled = false;
        applyGain();
    }

    void share(boolean value) {
        radio.share = value;
        // -1 never equals a station id, so the next in-game update sends the status again.
        lastSharedId = -1;
        save();
        listener.changed();
    }

    void region(boolean global) {
        // Returning early avoids a save and a needless radio restart.
        if (radio.global == global) return;
        radio.global = global;
        selectionChanged();
    }

    void station(int station) { radio.select(station); selectionChanged(); }
    void next(int direction) { radio.next(direction); selectionChanged(); }

    private void selectionChanged() {
        save();
        if (radio.wanted) playRadio(false);
        listener.changed();
    }

    void changeRadioVolume(float delta) {
        radio.volume = PcAudioPolicy.clamp(radio.volume + delta);
        save();
        applyGain();
        listener.changed();
    }

    /**
     * Bumping radioGeneration makes any queued start and the old player's callbacks do nothing; if
     * the radio had muted music, the restored music is computed unscaled.
     */
    void toggle() {
        if (radio.wanted) {
            if (radio.musicMuted) restoredMusicUnscaled = true;
            radio.stop();
            radioGeneration++;
            worker.post(this::stopStream);
            applyGain();
            listener.changed();
        } else playRadio(false);
    }

    private void save() {
        prefs.edit().putBoolean("radio_global", radio.global).putInt("radio_tr_id", radio.stationId(false))
                .putInt("radio_global_id", radio.stationId(true)).putFloat("radio_volume", radio.volume)
                .putBoolean("radio_share", radio.share).apply();
    }

    /**
     * Radio state and the generation change on the calling thread; the worker task then builds a
     * player only for the newest request, so rapid station changes create one stream.
     */
    private void playRadio(boolean retry) {
        if (released) return;
        radio.connect(retry);
        int generation = ++radioGeneration;
        int id = radio.stationId();
        String url = catalog.station(id).url;
        applyGain();
        listener.changed();
        worker.post(() -> {
            if (generation != radioGeneration) return;
            stopStream();
            // The old stream is always stopped first; when in background nothing starts, and
            // returning to foreground or radio.retry restarts it later.
            if (!foreground || released) return;
            if (!focusGranted) focusGranted = manager.requestAudioFocus(focus) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
            publishFocus();
            DefaultHttpDataSource.Factory data = new DefaultHttpDataSource.Factory()
                    .setUserAgent("Korhan2Mobile/PC-Radio").setConnectTimeoutMs(10000).setReadTimeoutMs(10000);
            // Building on the worker's looper makes listener callbacks run on the same thread that
            // owns stream; the buffer keeps 2 to 10 s, starting after 0.5 s and after 1 s
            // following a rebuffer.
            ExoPlayer player = new ExoPlayer.Builder(context).setLooper(thread.getLooper())
                    .setMediaSourceFactory(new DefaultMediaSourceFactory(data))
                    .setLoadControl(new DefaultLoadControl.Builder()
                            .setBufferDurationsMs(2_000, 10_000, 500, 1_000).build()).build();
            stream = player;
            player.setAudioAttributes(new androidx.media3.common.AudioAttributes.Builder()
                    .setUsage(androidx.media3.common.C.USAGE_GAME)
                    .setContentType(androidx.media3.common.C.AUDIO_CONTENT_TYPE_MUSIC).build(), false);
            player.setTrackSelectionParameters(player.getTrackSelectionParameters().buildUpon()
                    .setTrackTypeDisabled(androidx.media3.common.C.TRACK_TYPE_VIDEO, true)
                    .setTrackTypeDisabled(androidx.media3.common.C.TRACK_TYPE_TEXT, true).build());
            player.setVolume(radio.volume * voiceDuck);
            player.addListener(new Player.Listener() {
                @Override public void onPlaybackStateChanged(int state) {
                    // Callbacks from a player that was replaced, or from an older generation, are
                    // ignored.
                    if (player != stream || released || generation != radioGeneration) return;
                    if (state == Player.STATE_READY) {
                        main.post(() -> {
                            if (!released && generation == radioGeneration) {
                                radio.playing(); applyGain(); listener.changed();
                            }
                        });
                    }
                    else if (state == Player.STATE_ENDED) radioError(generation, player, "stream ended", null);
                }
                @Override public void onIsPlayingChanged(boolean isPlaying) {
                    if (isPlaying && player == stream) Log.i("Korhan2Mobile", "PC radio playing: station=" + id);
                }
                @Override public void onPlayerError(PlaybackException error) {
                    radioError(generation, player, error.getErrorCodeName(), error);
                }
            });
            try {
                player.setMediaItem(MediaItem.fromUri(url));
                player.prepare();
                // Prepares in any case but plays only with foreground and focus; resumePlayers
                // starts it later.
                player.setPlayWhenReady(foreground && focusGranted);
            } catch (IllegalArgumentException | IllegalStateException error) {
                radioError(generation, player, "prepare failed", error);
            }
        });
    }

    private void radioError(int generation, ExoPlayer failed, String reason, Exception error) {
        // Errors from a player that is no longer current are dropped, so a replaced stream cannot
        // schedule a retry.
        if (stream != failed) return;
        stopStream();
        Log.w("Korhan2Mobile", "PC radio error: " + reason, error);
        main.post(() -> {
            if (!released && generation == radioGeneration) {
                // Read before radio.error updates the radio state, so music that the radio had
                // muted comes back unscaled.
                restoredMusicUnscaled = radio.musicMuted;
                radio.error(SystemClock.uptimeMillis());
                applyGain();
                listener.changed();
            }
        });
    }

    /**
     * The field is cleared before release so listener checks comparing against stream fail for the
     * old player.
     */
    private void stopStream() {
        ExoPlayer current = stream;
        if (current != null) {
            stream = null;
            current.release();
        }
    }

    /**
     * An empty name fades the current track out; a name not in the catalog drops all music players
     * at once with no fade; otherwise a new looping player prepares and then crossfades in.
     */
    private void loadMusic(String file) {
        int generation = ++bgmGeneration;
        worker.post(() -> {
            if (released) return;
            if (file.isEmpty()) {
                if (pendingMusic != null) { pendingMusic.release(); pendingMusic = null; }
                // Any earlier fading track is cut off, and the current one fades from its present
                // gain.
                if (fading != null) fading.release();
                fading = bgm;
                fadingGain = bgmGain;
                bgm = null;
                scheduleFade();
                return;
            }
            if (catalog.music.stream().noneMatch(track -> track.equalsIgnoreCase(file))) {
                if (bgm != null) { bgm.release(); bgm = null; }
                if (fading != null) { fading.release(); fading = null; }
                if (pendingMusic != null) { pendingMusic.release(); pendingMusic = null; }
                Log.w("Korhan2Mobile", "PC BGM not in source catalog: " + file);
                return;
            }
            // A newer request discards one still preparing; its prepared callback also fails the
            // generation check.
            if (pendingMusic != null) { pendingMusic.release(); pendingMusic = null; }
            File source = null;
            MediaPlayer player = new MediaPlayer();
            pendingMusic = player;
            player.setAudioAttributes(attributes());
            player.setLooping(true);
            player.setOnErrorListener((audio, what, extra) -> {
                if (bgm == audio) bgm = null;
                if (pendingMusic == audio) pendingMusic = null;
                if (fading == audio) fading = null;
                audio.release();
                return true;
            });
            player.setOnPreparedListener(audio -> {
                // A prepare finishing after release or a newer request releases the player instead
                // of playing it.
                if (released || generation != bgmGeneration) { if (pendingMusic == audio) pendingMusic = null; audio.release(); return; }
                pendingMusic = null;
                if (fading != null) fading.release();
                fading = bgm;
                fadingGain = bgmGain;
                bgm = audio;
                // The new track starts silent and rises in fade() toward currentMusicGain.
                bgmGain = 0f;
                audio.setVolume(0f, 0f);
                if (foreground && focusGranted) audio.start();
                scheduleFade();
            });
            try {
                // The asset is copied to a cache file; the input stream closes right after
                // setDataSource, and the file is deleted in finally, or marked deleteOnExit if
                // deletion fails.
                source = PcAssets.cacheFile(context.getAssets(), "pc/music/" + file);
                try (FileInputStream input = new FileInputStream(source)) {
                    player.setDataSource(input.getFD());
                }
                player.prepareAsync();
            } catch (IOException | IllegalStateException error) {
                if (pendingMusic == player) pendingMusic = null;
                player.release();
                Log.w("Korhan2Mobile", "PC BGM unavailable: " + file, error);
            } finally {
                if (source != null && !source.delete()) source.deleteOnExit();
            }
        });
    }

    void setVoiceDuck(float value) {
        // Clamped, and unchanged values skip the volume update.
        float next = PcAudioPolicy.clamp(value);
        if (voiceDuck == next) return;
        voiceDuck = next;
        applyGain();
    }

    private float currentMusicGain() {
        return PcAudioPolicy.musicGain(musicLevel, fieldVolume, loginState == 9 && !restoredMusicUnscaled,
                radio.musicMuted);
    }

    /**
     * Posted to the worker like all player access; while the radio mutes music a fading track is
     * released at once, and IllegalStateException from a player in the wrong state is ignored.
     */
    private void applyGain() {
        worker.post(() -> {
            if (released) return;
            try {
                if (bgm != null) { bgmGain = currentMusicGain(); bgm.setVolume(bgmGain * voiceDuck, bgmGain * voiceDuck); }
                if (fading != null) fading.setVolume(fadingGain * voiceDuck, fadingGain * voiceDuck);
                if (radio.musicMuted && fading != null) { fading.release(); fading = null; }
                if (stream != null) stream.setVolume(radio.volume * voiceDuck);
            } catch (IllegalStateException ignored) { }
        });
    }

    private void scheduleFade() {
        // Only one fade chain runs at a time, and none in background.
        if (fadeScheduled || !foreground || released) return;
        fadeScheduled = true;
        fadeTick = SystemClock.uptimeMillis();
        worker.postDelayed(this::fade, 16);
    }

    private void fade() {
        fadeScheduled = false;
        if (!foreground || released) return;
        long now = SystemClock.uptimeMillis();
        // The step is 0.00096 gain per elapsed millisecond: a 16 ms tick adds about 0.0154, so a
        // ramp from 0 to 1 takes about 1.04 s.
        float step = (now - fadeTick) * .016f * .06f;
        fadeTick = now;
        try {
            if (bgm != null) { bgmGain = Math.min(currentMusicGain(), bgmGain + step); bgm.setVolume(bgmGain * voiceDuck, bgmGain * voiceDuck); }
            if (fading != null) { fadingGain = Math.max(0f, fadingGain - step); fading.setVolume(fadingGain * voiceDuck, fadingGain * voiceDuck); if (fadingGain == 0f) { fading.release(); fading = null; } }
        } catch (IllegalStateException ignored) { }
        // The chain continues while something is fading or the current track is below target; when
        // it stops in background, resumePlayers restarts it.
        if (fading != null || bgm != null && bgmGain < currentMusicGain()) {
            fadeScheduled = true;
            worker.postDelayed(this::fade, 16);
        }
    }

    private void pausePlayers() {
        try {
            if (bgm != null && bgm.isPlaying()) bgm.pause();
            if (fading != null && fading.isPlaying()) fading.pause();
            if (stream != null) stream.pause();
        } catch (IllegalStateException ignored) { }
    }

    private void publishFocus() {
        // Captured on the worker so the posted value is the one current when it was queued.
        boolean granted = focusGranted;
        main.post(() -> { if (!released) listener.focus(granted); });
    }

    private void resumePlayers() {
        // Nothing resumes without foreground and focus.
        if (!foreground || released || !focusGranted) return;
        try {
            if (bgm != null && !bgm.isPlaying()) bgm.start();
            if (fading != null && !fading.isPlaying()) fading.start();
            if (stream != null) stream.play();
            scheduleFade();
        } catch (IllegalStateException ignored) { }
    }

    /**
     * Reuses update with the same state and foreground false, which takes the background path.
     */
    void suspend() { update(loginState, false); }

    void release() {
        // The flag and both counters change immediately so in-flight tasks and callbacks bail out;
        // the worker then frees every player and abandons focus, and quitSafely ends the thread
        // after messages already due.
        released = true;
        radioGeneration++;
        bgmGeneration++;
        worker.post(() -> {
            stopStream();
            for (MediaPlayer player : new MediaPlayer[]{bgm, pendingMusic, fading}) if (player != null) player.release();
            bgm = pendingMusic = fading = null;
            manager.abandonAudioFocusRequest(focus);
            thread.quitSafely();
        });
    }
}
