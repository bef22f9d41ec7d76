/*
 * Static helpers that ask for loudspeaker audio, either before the call through an intent extra or
 * during the call through AudioManager. Every failure is swallowed, so each helper is best effort.
 */
package com.lanmelix.quickcall;

import android.content.Context;
import android.content.Intent;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Build;
import android.telecom.TelecomManager;

/**
 * Routes a call through the loudspeaker.
 */
final class Speakerphone {

    private Speakerphone() {
    }

    /** Asks the dialer to open the call on the loudspeaker. */
    static void mark(Intent intent) {
        // The same extra that Sims.placeOn puts in its Telecom bundle.
        intent.putExtra(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, true);
    }

    /** True when the speakerphone is reported on. */
    static boolean isOn(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return false;
        try {
            // Any error reads as off.
            return audio.isSpeakerphoneOn();
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Puts the ongoing call on the loudspeaker: selects the built-in speaker as the communication
     * device where supported, then switches the speakerphone on.
     */
    static void nudge(Context context) {
        AudioManager audio = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        if (audio == null) return;
        // Selecting a communication device needs API level 31; older devices rely only on
        // setSpeakerphoneOn below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try {
                for (AudioDeviceInfo device : audio.getAvailableCommunicationDevices()) {
                    if (device.getType() == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER) {
                        audio.setCommunicationDevice(device);
                        // The first built-in speaker found is used.
                        break;
                    }
                }
            } catch (Throwable ignored) {
            }
        }
        try {
            // Runs on all versions, after the device selection above.
            audio.setSpeakerphoneOn(true);
        } catch (Throwable ignored) {
        }
    }
}
