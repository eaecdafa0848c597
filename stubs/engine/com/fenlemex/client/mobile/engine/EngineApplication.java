/*
 * Stand-in for the device around the app under Robolectric: the Application of every run and test
 * (robolectric.properties). Each start gets a fresh engine answer table with the scenario loaded,
 * the device key store provider, which the JDK lacks, and a media decoder: Robolectric's
 * MediaPlayer plays only sources it was told of, so every source here plays as a 1.5 s clip, and
 * the installed app's signer (DevicePackageManager), the device's ANDROID_ID, which Robolectric
 * leaves unset, and its built-in speaker as the one device for calls (Robolectric's AudioManager
 * has none). A scenario with "GuildMarkServer.port" gets the guild mark server stand-in on that
 * port.
 */
package com.fenlemex.client.mobile.engine;

import android.app.Application;
import android.provider.Settings;

import com.fenlemex.client.mobile.keystore.DeviceKeyStoreProvider;

import org.robolectric.shadows.ShadowMediaPlayer;

public class EngineApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        EngineAnswers.reset();
        DeviceKeyStoreProvider.install();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
        DevicePackageManager.installSigner(getPackageManager(), getPackageName());
        Object markPort = EngineAnswers.setting("GuildMarkServer.port");
        if (markPort instanceof Number) GuildMarkServer.start(((Number) markPort).intValue());
        Settings.Secure.putString(getContentResolver(), Settings.Secure.ANDROID_ID, "5f3a9c2e7b1d4e60");
        org.robolectric.Shadows.shadowOf(getSystemService(android.media.AudioManager.class)).setAvailableCommunicationDevices(
                java.util.List.of(org.robolectric.shadows.AudioDeviceInfoBuilder.newBuilder()
                        .setType(android.media.AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build()));
    }
}
