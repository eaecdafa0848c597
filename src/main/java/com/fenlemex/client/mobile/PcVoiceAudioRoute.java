/*
 * Keeps voice output on a headset when one is connected, checking at most once per second, and
 * undoes its own changes in restore. On API 31 and later it picks a communication device,
 * preferring the already active headset, then any headset, then the built-in speaker; on older
 * releases it toggles Bluetooth SCO and the speakerphone instead. The first ensure after
 * construction or restore records the original speakerphone state, and restore resets every flag
 * so the next ensure starts a fresh check.
 */
package com.fenlemex.client.mobile;

import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

/** Routes PC voice audio to a headset when one is available and restores the previous route. */
final class PcVoiceAudioRoute {
    private final AudioManager audio;
    private boolean ready;
    private boolean saved;
    private boolean wasSpeaker;
    private boolean startedSco;
    /**
     * Set only when this class changed the communication device itself, so restore never clears a
     * route it did not pick.
     */
    private boolean ownedRoute;
    private long nextCheck;

    PcVoiceAudioRoute(AudioManager audio) {
        this.audio = audio;
    }

    boolean ensure() {
        long now = SystemClock.uptimeMillis();
        // Between checks the last result is returned without touching AudioManager.
        if (now < nextCheck) return ready;
        nextCheck = now + 1_000;
        try {
            if (!saved) {
                wasSpeaker = audio.isSpeakerphoneOn();
                saved = true;
            }
            if (Build.VERSION.SDK_INT >= 31) {
                AudioDeviceInfo active = audio.getCommunicationDevice();
                AudioDeviceInfo selected = null;
                AudioDeviceInfo fallback = null;
                for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
                    if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) fallback = device;
                    if (!headset(device.getType())) continue;
                    // The first headset found wins unless a later one is the currently active
                    // device, which keeps an existing headset route in place.
                    if (selected == null
                            || (active != null && device.getId() == active.getId())) {
                        selected = device;
                    }
                }
                if (selected == null) selected = fallback;
                if (selected == null) {
                    ready = false;
                    return false;
                }
                // Already routed there: returns true without setting ownedRoute.
                if (active != null && active.getId() == selected.getId()) {
                    ready = true;
                    return true;
                }
                ready = audio.setCommunicationDevice(selected);
                ownedRoute |= ready;
                return ready;
            }

            boolean headset = false;
            boolean sco = false;
            for (AudioDeviceInfo device : audio.getDevices(AudioManager.GET_DEVICES_OUTPUTS)) {
                headset |= headset(device.getType());
                sco |= device.getType() == AudioDeviceInfo.TYPE_BLUETOOTH_SCO;
            }
            // SCO is started at most once and stopped again when the SCO device disappears, as
            // tracked by startedSco.
            if (sco && !audio.isBluetoothScoOn() && !startedSco) {
                audio.startBluetoothSco();
                startedSco = true;
            }
            if (!sco && startedSco) {
                audio.stopBluetoothSco();
                startedSco = false;
            }
            // The speakerphone ends up on exactly when no headset is present.
            if (audio.isSpeakerphoneOn() == headset) {
                audio.setSpeakerphoneOn(!headset);
            }
            ready = true;
            return true;
        } catch (SecurityException | IllegalArgumentException error) {
            Log.w("Korhan2Voice", "Audio route unavailable", error);
            ready = false;
            return false;
        }
    }

    void restore() {
        try {
            if (Build.VERSION.SDK_INT >= 31) {
                if (ownedRoute) audio.clearCommunicationDevice();
            } else if (saved) {
                if (startedSco) audio.stopBluetoothSco();
                audio.setSpeakerphoneOn(wasSpeaker);
            }
        } catch (SecurityException | IllegalArgumentException error) {
            Log.w("Korhan2Voice", "Audio route restore failed", error);
        }
        ready = false;
        startedSco = false;
        ownedRoute = false;
        saved = false;
        // Zero makes the next ensure check immediately.
        nextCheck = 0;
    }

    /**
     * USB devices and hearing aids count as headsets alongside wired and Bluetooth ones.
     */
    static boolean headset(int type) {
        return type == AudioDeviceInfo.TYPE_WIRED_HEADSET
                || type == AudioDeviceInfo.TYPE_WIRED_HEADPHONES
                || type == AudioDeviceInfo.TYPE_USB_HEADSET
                || type == AudioDeviceInfo.TYPE_USB_DEVICE
                || type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO
                || type == AudioDeviceInfo.TYPE_BLE_HEADSET
                || type == AudioDeviceInfo.TYPE_HEARING_AID;
    }
}
