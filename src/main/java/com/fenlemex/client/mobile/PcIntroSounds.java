/*
 * Loads a fixed set of effect clips plus a per-race selection catalog into one SoundPool, and
 * plays them at the stored effect volume times a ducking factor. Each clip is copied to a cache
 * file by PcAssets.cacheFile and queued for decoding; the load listener deletes that file and,
 * only on status 0, marks the sample playable. Selection sounds are posted to a main-looper
 * handler with per-entry delays and are dropped when a later selection or a deactivation changes
 * the generation counter. release drops pending posts, frees the pool and removes any cache files
 * still waiting on decoding.
 */
package com.fenlemex.client.mobile;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Plays the PC login, character-select and inventory effect clips. */
final class PcIntroSounds {
    /**
     * At most four streams sound together; SoundPool enforces the cap itself.
     */
    private final SoundPool pool = new SoundPool.Builder().setMaxStreams(4)
            .setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build())
            .build();
    private final SharedPreferences prefs;
    /**
     * Holds sample ids whose decode reported status 0, and serves as the lock for both this set
     * and decoding.
     */
    private final Set<Integer> ready = new HashSet<>();
    /**
     * Maps a queued sample id to its cache file until the load listener or release deletes it.
     */
    private final HashMap<Integer, File> decoding = new HashMap<>();
    private final int success;
    private final int failure;
    private final int click;
    private final int refineSuccess;
    private final int refineFailure;
    private final int yutThrow;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Each entry is {race, delay in milliseconds, sample id}, where a sample id of 0 means load
     * could not queue the clip.
     */
    private final List<int[]> selectionEvents = new ArrayList<>();
    private boolean active = true;
    /**
     * Bumped by every selection call and every deactivation, so a delayed callback can tell a
     * newer request has replaced it.
     */
    private int selectionGeneration;
    private float voiceDuck = 1f;

    PcIntroSounds(Context context) {
        AssetManager assets = context.getAssets();
        prefs = context.getSharedPreferences("world_graphics", Context.MODE_PRIVATE);
        // Registered before any load call so that no completion can arrive without a listener.
        pool.setOnLoadCompleteListener((sound, sampleId, status) -> {
            synchronized (ready) {
                File file = decoding.remove(sampleId);
                // A cache file that cannot be deleted now is scheduled for deletion when the
                // process exits.
                if (file != null && !file.delete()) file.deleteOnExit();
                if (status == 0) ready.add(sampleId);
            }
        });
        success = load(assets, "loginok.wav");
        failure = load(assets, "loginfail.wav");
        click = load(assets, "click.wav");
        refineSuccess = load(assets, "make_soket.wav");
        refineFailure = load(assets, "jaeryun_fail.wav");
        yutThrow = load(assets, "events/yut-throw/yut_throw.wav");
        // The catalog is read whole and parsed as a JSON array of objects with race, delay and
        // file keys. A missing key throws JSONException, and entries added before the failure stay
        // in selectionEvents.
        try (InputStream input = PcAssets.open(assets,
                "pc/ui/intro-sounds/events.json")) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int length; (length = input.read(buffer)) != -1; )
                bytes.write(buffer, 0, length);
            JSONArray events = new JSONArray(new String(bytes.toByteArray(),
                    StandardCharsets.UTF_8));
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.getJSONObject(i);
                selectionEvents.add(new int[]{event.getInt("race"),
                        event.getInt("delay"),
                        load(assets, "intro-sounds/" + event.getString("file"))});
            }
        } catch (IOException | JSONException error) {
            Log.e("Korhan2Mobile",
                    "PC selection sound catalog unavailable", error);
        }
    }

    /**
     * Returns the SoundPool sample id for an asset under pc/ui/, or 0 when it cannot be cached or
     * queued. The lock spans pool.load and the map insert, so the listener cannot handle a
     * completion before its file is recorded.
     */
    private int load(AssetManager assets, String file) {
        File audio = null;
        try {
            audio = PcAssets.cacheFile(assets, "pc/ui/" + file);
            synchronized (ready) {
                int sample = pool.load(audio.getAbsolutePath(), 1);
                // A queued sample keeps its cache file until decoding completes.
                if (sample != 0) { decoding.put(sample, audio); audio = null; }
                return sample;
            }
        } catch (IOException ignored) {
            Log.w("Korhan2Mobile", "PC intro sound unavailable: " + file);
            return 0;
        } finally {
            // audio is still set here only when pool.load returned 0, so that unused cache file is
            // removed.
            if (audio != null && !audio.delete()) audio.deleteOnExit();
        }
    }

    void play(boolean success) {
        playSample(success ? this.success : failure);
    }

    /** Cancels pending selection sounds and pauses playback when deactivated. */
    void setActive(boolean active) {
        // A repeated call with the same value does nothing, so pausing happens once per
        // transition.
        if (this.active == active) return;
        this.active = active;
        if (!active) {
            // Invalidates in-flight selection callbacks, removes every pending post on this
            // handler and pauses the pool's active streams.
            selectionGeneration++;
            handler.removeCallbacksAndMessages(null);
            pool.autoPause();
        }
    }

    void selection(int characterRace) {
        // The generation advances even while inactive. Example: selecting race 2 and then race 3
        // before race 2's delay elapses makes the race-2 callbacks see a changed generation and
        // skip playback.
        int generation = ++selectionGeneration;
        if (!active) return;
        for (int[] event : selectionEvents) {
            if (event[0] != characterRace) continue;
            int sample = event[2];
            handler.postDelayed(() -> {
                // active is checked again when the callback fires because setActive may have run
                // during the delay.
                if (active && selectionGeneration == generation) playSample(sample);
            }, event[1]);
        }
    }

    void click() {
        playSample(click);
    }

    void refine(boolean success) {
        playSample(success ? refineSuccess : refineFailure);
    }

    void yutThrow() {
        playSample(yutThrow);
    }

    /** Scales effect playback by a clamped voice-ducking factor. */
    void setVoiceDuck(float duck) {
        voiceDuck = PcAudioPolicy.clamp(duck);
    }

    private void playSample(int sample) {
        // Inactive playback and samples that are undecoded or failed are skipped silently.
        if (!active) return;
        synchronized (ready) {
            if (!ready.contains(sample)) return;
        }
        // The gain comes from effectGain applied to the stored effect_volume (default 1),
        // multiplied by voiceDuck. It is used on both channels at priority 1, with no loop and
        // normal rate.
        float volume = PcAudioPolicy.effectGain(
                prefs.getFloat("effect_volume", 1f)) * voiceDuck;
        pool.play(sample, volume, volume, 1, 0, 1f);
    }

    void release() {
        // Pending selection posts are removed first so none can call play on a released pool.
        handler.removeCallbacksAndMessages(null);
        pool.release();
        synchronized (ready) {
            for (File file : decoding.values()) {
                if (!file.delete()) file.deleteOnExit();
            }
            decoding.clear();
            ready.clear();
        }
    }
}
