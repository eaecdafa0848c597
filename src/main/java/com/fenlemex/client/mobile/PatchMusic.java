/*
 * The launcher's music: loops R.raw.korhan_patch_music while a download runs. The launcher calls
 * setActive on every status poll; playing starts only when it is active and not muted, and the
 * mute choice is remembered across starts. The player is made on first play and kept until
 * release.
 */
package com.fenlemex.client.mobile;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

final class PatchMusic {
    private final Activity activity;
    private final SharedPreferences prefs;
    private MediaPlayer player;
    private boolean active;

    PatchMusic(Activity activity) {
        this.activity = activity;
        prefs = activity.getSharedPreferences("patch_music", Context.MODE_PRIVATE);
    }

    boolean isMuted() {
        return prefs.getBoolean("muted", false);
    }

    void toggleMuted() {
        prefs.edit().putBoolean("muted", !isMuted()).apply();
        refresh();
    }

    void setActive(boolean active) {
        if (this.active == active) return;
        this.active = active;
        refresh();
    }

    /** Plays while active and not muted, pauses otherwise; a player that fails to start is dropped. */
    private void refresh() {
        if (active && !isMuted()) {
            if (player == null) {
                player = MediaPlayer.create(activity, R.raw.korhan_patch_music);
                if (player == null) return;
                player.setLooping(true);
            }
            if (!player.isPlaying()) player.start();
        } else if (player != null && player.isPlaying()) player.pause();
    }

    void release() {
        active = false;
        if (player != null) player.release();
        player = null;
    }
}
