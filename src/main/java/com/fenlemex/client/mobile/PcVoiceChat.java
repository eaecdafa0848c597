/*
 * Bridges the Android activity to a native voice-chat layer that owns the session. update() polls
 * nativeSnapshot, decodes the binary snapshot into a fresh State, releases stale push-to-talk
 * holds, re-sends saved settings once per epoch and holds the device in communication audio mode
 * while native code asks for it. User requests go back as numbered actions tagged with the current
 * snapshot epoch. Microphone permission is requested lazily, and a single pending action is
 * replayed once permission and activity line up. Settings persist in a private SharedPreferences
 * file.
 */
package com.fenlemex.client.mobile;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.util.Log;

import com.epicgames.mobile.eossdk.EOSSDK;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

final class PcVoiceChat {
    /**
     * Request code passed to requestPermissions; permissionResult ignores callbacks that carry any
     * other code.
     */
    static final int PERMISSION_REQUEST = 8034;
    static final class Participant {
        String id;
        boolean speaking;
        boolean muted;
        boolean blocked;
        boolean forced;
        /**
         * Parsed as 0 to 100.
         */
        int volume;
    }

    static final class Device {
        String id;
        String name;
    }

    /**
     * One decoded snapshot. update replaces the whole object instead of editing it, so a reference
     * obtained earlier keeps showing the older values.
     */
    static final class State {
        /**
         * Read without range checks. When the epoch changes, update drops held push-to-talk and
         * re-sends saved settings, and guarded microphone actions from the old epoch do nothing.
         */
        int epoch;
        int revision;
        boolean feature;
        /**
         * Parsed as 0 to 4; only 3 counts as connected.
         */
        int phase;
        boolean manualMute;
        boolean forcedMute;
        boolean ptt;
        String room = "";
        String error = "";
        String invite = "";
        int sendVolume;
        int receiveVolume;
        int gate;
        int meter;
        boolean echo;
        boolean noise;
        boolean agc;
        boolean duck;
        int duckPercent;
        int noticeRevision;
        boolean talkPressed;
        String notice = "";
        String noticeArg = "";
        String input = "";
        String output = "";
        final List<Participant> participants = new ArrayList<>();
        final List<Device> inputs = new ArrayList<>();
        final List<Device> outputs = new ArrayList<>();

        boolean connected() {
            return phase == 3;
        }

        /**
         * Checks the prefixes in the order party, guild, private, giving 2, 3 and 1; any other
         * room gives 0.
         */
        int mode() {
            if (room.startsWith("party:")) return 2;
            if (room.startsWith("guild:")) return 3;
            if (room.startsWith("private:")) return 1;
            return 0;
        }

        /**
         * Finds the entry whose id equals self written as 32 hex digits with leading zeros,
         * compared ignoring case; for example self 255 searches for 30 zeros followed by ff. A
         * negative self prints as its 32-bit two's complement, still padded to 32 digits. Returns
         * null when nothing matches.
         */
        Participant participant(int self) {
            String needle = String.format(Locale.ROOT, "%032x", self);
            for (Participant item : participants) if (item.id.equalsIgnoreCase(needle)) return item;
            return null;
        }

        /**
         * True when at least one participant is speaking and is neither muted, blocked nor forced;
         * otherwise it falls back to the local meter, where 3 or more counts and 2 does not.
         */
        boolean speaking() {
            for (Participant item : participants)
                if (item.speaking && !item.muted && !item.blocked && !item.forced) return true;
            return meter > 2;
        }
    }

    /**
     * Defaults match the fallbacks applySaved reads from preferences; the copy constructor takes
     * the values native code currently reports.
     */
    static final class Settings {
        int send = 50;
        int receive = 65;
        int gate;
        int duckPercent = 50;
        boolean echo = true;
        boolean noise = true;
        boolean agc = true;
        boolean duck = true;
        String input = "";
        String output = "";

        Settings() {
        }

        Settings(State value) {
            send = value.sendVolume;
            gate = value.gate;
            duckPercent = value.duckPercent;
            echo = value.echo;
            noise = value.noise;
            agc = value.agc;
            duck = value.duck;
            input = value.input;
            output = value.output;
            receive = value.receiveVolume;
        }
    }

    private final Activity activity;
    private final SharedPreferences preferences;
    private final AudioManager audio;
    private final PcVoiceAudioRoute audioRoute;
    private final boolean sdkReady;
    private boolean active;
    /**
     * -1 means no audio mode is saved; any other value is the mode to put back once voice no
     * longer needs the route.
     */
    private int savedAudioMode = -1;
    /**
     * Epoch for which saved settings were last sent; starting at -1 makes the first update send
     * them.
     */
    private int settingsEpoch = -1;
    /**
     * At most one pending microphone action; a later withMicrophone call made while permission is
     * still missing replaces the earlier one.
     */
    private Runnable permissionAction;
    private State state = new State();
    /**
     * Tracks which sources hold push-to-talk, so releasing one source does not release the
     * microphone while another still holds it.
     */
    private final PcVoiceHudControls talkInput = PcVoiceHudControls.create();

    PcVoiceChat(Activity activity) {
        this.activity = activity;
        preferences = activity.getSharedPreferences("pc_voice_chat", Activity.MODE_PRIVATE);
        audio = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        audioRoute = new PcVoiceAudioRoute(audio);
        // sdkReady is the startup helper's result and is folded into what nativeActivity and the
        // audio-route steps report.
        sdkReady = PcOptionalServiceStartup.start(
                () -> EOSSDK.init(activity),
                error -> Log.e("Korhan2Mobile",
                        "Optional voice Java initialization failed: " + error.getClass().getSimpleName()));
        File cache = new File(activity.getCacheDir(), "eos");
        // nativeConfigure runs only when the SDK started and the cache directory exists or could
        // be created.
        if (sdkReady && (cache.isDirectory() || cache.mkdirs())) nativeConfigure(cache.getAbsolutePath());
    }

    State state() {
        return state;
    }

    /**
     * Decodes a fresh snapshot without replacing state, so calling it does not affect change
     * detection or push-to-talk tracking in update.
     */
    State notificationState() {
        return parse(nativeSnapshot());
    }

    /**
     * Deactivation drops every local hold and sends a release before informing native code, then
     * restores audio. Activation reports the current permission and, if permission is already
     * granted, runs the action queued by withMicrophone.
     */
    void setActive(boolean value) {
        active = value;
        if (!value) clearTalk();
        nativeActivity(value && sdkReady, sdkReady && permitted());
        if (!value) {
            restoreAudio();
        } else if (permissionAction != null && permitted()) {
            Runnable action = permissionAction;
            permissionAction = null;
            action.run();
        }
    }

    /**
     * Returns whether the input was consumed. The forced-mute branch still forwards kind 12 with
     * value 1 but returns false and leaves the source mask unchanged. Otherwise kind 12 carries
     * the combined held state and is sent only when that state flips: HUD down sends 1, then
     * keyboard down changes nothing and returns true, HUD up leaves the keyboard holding, and
     * keyboard up sends 0.
     */
    boolean talk(int source, boolean down) {
        if (down && active && state.connected() && state.forcedMute) {
            action(12, 1, "");
            return false;
        }
        // A released input is always applied, even if the HUD disappeared first.
        if (down && (!active || !PcVoiceHudControls.enabled(
                state.feature, state.ptt, state.connected(), state.manualMute, state.forcedMute)))
            return false;
        if (!talkInput.set(source, down)) return true;
        if (action(12, talkInput.held() ? 1 : 0, "")) return true;
        // A failed edge should not leave a phantom held microphone.
        talkInput.reset();
        // The release is sent whichever edge failed, so native code also ends with the microphone
        // released.
        action(12, 0, "");
        return false;
    }

    /**
     * Drops every source at once and always sends a release, even when nothing was held locally.
     */
    void clearTalk() {
        talkInput.reset();
        action(12, 0, "");
    }

    private boolean permitted() {
        return activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Shows a notice and returns when the SDK did not start. The wrapped action runs only while
     * still active, in the epoch it was requested in, and with the feature on, so a grant that
     * arrives after the epoch changed does nothing. With permission already held, native code is
     * told before the action runs immediately.
     */
    void withMicrophone(Runnable action) {
        if (!sdkReady) {
            PcGameNotice.show(activity,
                    PcGameLocale.current().text("VOICE_CHAT_CONNECTION_FAILED"));
            return;
        }
        int epoch = state.epoch;
        Runnable guarded = () -> {
            if (active && state.epoch == epoch && state.feature) action.run();
        };
        if (permitted()) {
            nativeActivity(active, true);
            guarded.run();
            return;
        }
        permissionAction = guarded;
        activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, PERMISSION_REQUEST);
    }

    /**
     * Reports the outcome to native code first, reading the grant back through permitted. On
     * denial, or without the SDK, the pending action is dropped; on a grant while inactive it
     * stays queued and setActive(true) runs it later.
     */
    void permissionResult(int request, int[] results) {
        if (request != PERMISSION_REQUEST) return;
        nativeActivity(active && sdkReady, sdkReady && permitted());
        if (!sdkReady || !permitted()) { permissionAction = null; return; }
        if (active && permissionAction != null) {
            Runnable action = permissionAction;
            permissionAction = null;
            action.run();
        }
    }

    boolean command(int kind, String peer) {
        return action(kind, 0, peer);
    }

    /**
     * Kinds 3 to 5 encode text with PcCommunityState.encode and limit 24; other kinds use UTF-8. A
     * null encoding fails the action without reaching native code. Every action carries the
     * current state's epoch, so actions issued before update sees a new epoch carry the old one.
     */
    boolean action(int kind, int value, String text) {
        byte[] bytes = kind >= 3 && kind <= 5
                ? PcCommunityState.encode(text, 24)
                : text.getBytes(StandardCharsets.UTF_8);
        return bytes != null && nativeAction(state.epoch, kind, value, bytes);
    }

    /**
     * Returns true when epoch or revision differs from the previous snapshot. A malformed snapshot
     * makes parse throw before state is touched.
     */
    boolean update() {
        State fresh = parse(nativeSnapshot());
        boolean changed = fresh.epoch != state.epoch || fresh.revision != state.revision;
        // A local hold stops being valid when the epoch changed or the HUD would be disabled, for
        // example after a forced mute or when push-to-talk is turned off.
        boolean heldInactive = fresh.epoch != state.epoch || !PcVoiceHudControls.enabled(
                fresh.feature, fresh.ptt, fresh.connected(), fresh.manualMute, fresh.forcedMute);
        boolean clearedHiddenLocal = heldInactive && talkInput.reset();
        if (fresh.epoch != state.epoch || fresh.phase != state.phase || !fresh.error.equals(state.error))
            Log.i("Korhan2Voice", "State: epoch=" + fresh.epoch + " phase=" + fresh.phase +
                    " feature=" + fresh.feature + " error=" + fresh.error);
        // state is replaced before the release below, so that action sends the new epoch.
        state = fresh;
        // The release goes out when a local source was cleared or native code still reports the
        // button pressed, which covers a hold left over from the previous epoch.
        if (heldInactive && (clearedHiddenLocal || fresh.talkPressed))
            action(12, 0, "");
        // Sent once per epoch, including on the first update because settingsEpoch starts at -1.
        if (fresh.epoch != settingsEpoch) {
            settingsEpoch = fresh.epoch;
            applySaved();
        }
        if (sdkReady && active && nativeNeedsAudioRoute()) {
            // The previous mode and volume stream are captured only on the first update that needs
            // the route, so restoreAudio returns to the mode in use before voice took over.
            if (savedAudioMode < 0) {
                savedAudioMode = audio.getMode();
                activity.setVolumeControlStream(AudioManager.STREAM_VOICE_CALL);
            }
            // Keep the communication mode set on every update while voice needs the audio route.
            if (audio.getMode() != AudioManager.MODE_IN_COMMUNICATION)
                audio.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // Reports ready only when the mode change actually held and the route helper
            // succeeded; a refused mode change reports false.
            boolean ready = audio.getMode() == AudioManager.MODE_IN_COMMUNICATION && audioRoute.ensure();
            nativeAudioRouteReady(ready);
        } else restoreAudio();
        return changed;
    }

    /**
     * Always tells native code the route is gone and lets the helper undo its routing. The saved
     * mode is put back only if the device is still in communication mode, so a mode that something
     * else changed in the meantime is left alone.
     */
    private void restoreAudio() {
        if (sdkReady) nativeAudioRouteReady(false);
        audioRoute.restore();
        if (savedAudioMode < 0) return;
        if (audio.getMode() == AudioManager.MODE_IN_COMMUNICATION) audio.setMode(savedAudioMode);
        savedAudioMode = -1;
        activity.setVolumeControlStream(AudioManager.USE_DEFAULT_STREAM_TYPE);
    }

    /**
     * Clearing the pending action first keeps a later setActive(true) from running a microphone
     * action requested before release.
     */
    void release() {
        permissionAction = null;
        setActive(false);
    }

    /**
     * A one-time migration moves a stored receive volume of 50 to 65 and marks audioVersion 1,
     * keeping any other stored value. Each value is then clamped to the range parse accepts; for
     * example a stored gate of 7 becomes 3 and a send of -5 becomes 0. Push-to-talk (kind 11) is
     * sent last, and action results are ignored.
     */
    void applySaved() {
        if (preferences.getInt("audioVersion", 0) < 1) {
            int receive = preferences.getInt("receive", 65);
            preferences.edit().putInt("receive", receive == 50 ? 65 : receive)
                    .putInt("audioVersion", 1).apply();
        }
        action(13, clamp(preferences.getInt("send", 50), 100), "");
        action(14, clamp(preferences.getInt("receive", 65), 100), "");
        action(15, clamp(preferences.getInt("gate", 0), 3), "");
        action(16, preferences.getBoolean("echo", true) ? 1 : 0, "");
        action(17, preferences.getBoolean("noise", true) ? 1 : 0, "");
        action(18, preferences.getBoolean("agc", true) ? 1 : 0, "");
        action(19, 0, preferences.getString("input", ""));
        action(20, 0, preferences.getString("output", ""));
        action(24, clamp(preferences.getInt("duckPercent", 50), 50), "");
        action(25, preferences.getBoolean("duck", true) ? 1 : 0, "");
        action(11, preferences.getBoolean("ptt", false) ? 1 : 0, "");
    }

    void savePushToTalk(boolean value) {
        preferences.edit().putBoolean("ptt", value).apply();
    }

    /**
     * Returns true only if all ten actions succeeded; values go out as given, without the clamping
     * applySaved uses.
     */
    boolean preview(Settings settings) {
        // Every setting is sent even after an earlier one fails.
        boolean ok = action(13, settings.send, "");
        // Each call sits on the left of && so it runs whatever ok holds; ok && action(...) would
        // skip every later setting after the first failure.
        ok = action(14, settings.receive, "") && ok;
        ok = action(15, settings.gate, "") && ok;
        ok = action(16, settings.echo ? 1 : 0, "") && ok;
        ok = action(17, settings.noise ? 1 : 0, "") && ok;
        ok = action(18, settings.agc ? 1 : 0, "") && ok;
        ok = action(19, 0, settings.input) && ok;
        ok = action(20, 0, settings.output) && ok;
        ok = action(24, settings.duckPercent, "") && ok;
        return action(25, settings.duck ? 1 : 0, "") && ok;
    }

    /**
     * Preferences are written only when every preview action succeeded. After a partial failure
     * nothing is stored, and the values native code already accepted stay in place.
     */
    boolean save(Settings settings) {
        if (!preview(settings)) return false;
        preferences.edit().putInt("send", settings.send)
                .putInt("receive", settings.receive)
                .putInt("gate", settings.gate).putBoolean("echo", settings.echo)
                .putBoolean("noise", settings.noise).putBoolean("agc", settings.agc)
                .putBoolean("duck", settings.duck)
                .putInt("duckPercent", settings.duckPercent)
                .putString("input", settings.input).putString("output", settings.output).apply();
        return true;
    }

    /**
     * Returns duckPercent / 100 while connected with ducking on, for example 50 gives 0.5, which
     * is also the most parse allows. Under push-to-talk this applies only while the talk button is
     * reported pressed; otherwise the result is 1.
     */
    static float duckFactor(State value) {
        return value.connected() && value.duck && (!value.ptt || value.talkPressed)
                ? value.duckPercent / 100f : 1f;
    }

    float duckFactor() {
        return duckFactor(state);
    }

    /**
     * For example clamp(120, 100) is 100 and clamp(-3, 3) is 0.
     */
    private static int clamp(int value, int maximum) {
        return Math.max(0, Math.min(maximum, value));
    }

    /**
     * Reads a length prefix and then that many bytes, rejecting lengths above 4096 or beyond the
     * remaining buffer before allocating. wire selects PcCommunityState.WIRE instead of UTF-8, and
     * is used for the invite and the notice argument.
     */
    private static String text(ByteBuffer input, boolean wire) {
        int length = input.getInt();
        if (length < 0 || length > 4096 || length > input.remaining())
            throw new IllegalArgumentException("voice text bounds");
        byte[] data = new byte[length];
        input.get(data);
        return new String(data, wire ? PcCommunityState.WIRE : StandardCharsets.UTF_8);
    }

    /**
     * Only 0 or 1 is accepted; any other value marks the snapshot as malformed.
     */
    private static boolean flag(ByteBuffer input) {
        int value = input.getInt();
        if (value < 0 || value > 1) throw new IllegalArgumentException("voice flag");
        return value != 0;
    }

    private static int count(ByteBuffer input, int maximum) {
        int value = input.getInt();
        if (value < 0 || value > maximum) throw new IllegalArgumentException("voice count");
        return value;
    }

    /**
     * Decodes little-endian ints and length-prefixed strings in a fixed order that must match the
     * native writer field for field. Ranges are enforced along the way, and a short buffer makes
     * getInt throw BufferUnderflowException. Null input, or input over 256 KiB, is refused up
     * front.
     */
    static State parse(byte[] bytes) {
        if (bytes == null || bytes.length > 256 * 1024) throw new IllegalArgumentException("voice snapshot");
        ByteBuffer input = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
        State result = new State();
        result.epoch = input.getInt();
        result.revision = input.getInt();
        result.feature = flag(input);
        result.phase = count(input, 4);
        result.manualMute = flag(input);
        result.forcedMute = flag(input);
        result.ptt = flag(input);
        result.sendVolume = count(input, 100);
        result.receiveVolume = count(input, 100);
        result.gate = count(input, 3);
        result.meter = count(input, 100);
        result.echo = flag(input);
        result.noise = flag(input);
        result.agc = flag(input);
        result.duck = flag(input);
        result.duckPercent = count(input, 50);
        // Like epoch and revision, read without a range check.
        result.noticeRevision = input.getInt();
        result.talkPressed = flag(input);
        result.room = text(input, false);
        result.error = text(input, false);
        result.invite = text(input, true);
        result.notice = text(input, false);
        result.noticeArg = text(input, true);
        result.input = text(input, false);
        result.output = text(input, false);
        // At most 256 participants, each an id string, four flags and a volume from 0 to 100.
        int participants = count(input, 256);
        for (int index = 0; index < participants; ++index) {
            Participant item = new Participant();
            item.id = text(input, false);
            item.speaking = flag(input);
            item.muted = flag(input);
            item.blocked = flag(input);
            item.forced = flag(input);
            item.volume = count(input, 100);
            result.participants.add(item);
        }
        // Input devices come first, then output devices, each list prefixed by its own count of at
        // most 64.
        for (List<Device> target : Arrays.asList(result.inputs, result.outputs)) {
            int devices = count(input, 64);
            for (int index = 0; index < devices; ++index) {
                Device item = new Device();
                item.id = text(input, false);
                item.name = text(input, false);
                target.add(item);
            }
        }
        // Leftover bytes mean the layouts disagree, so the whole snapshot is rejected instead of
        // being partly used.
        if (input.hasRemaining()) throw new IllegalArgumentException("voice trailing data");
        return result;
    }

    private static native void nativeConfigure(String cacheDir);
    private static native void nativeActivity(boolean active, boolean permitted);
    private static native void nativeAudioRouteReady(boolean ready);
    private static native byte[] nativeSnapshot();
    static native String nativeChatPenaltyMessage(String envelope);
    private static native boolean nativeNeedsAudioRoute();
    private static native boolean nativeAction(int epoch, int kind, int value, byte[] text);
}
