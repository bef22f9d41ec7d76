/*
 * Plays one-shot vibration patterns that signal speech-recognition progress. Each pattern is an
 * array of alternating off and on durations in milliseconds, played once. The device vibrator is
 * looked up in a way that depends on the API level, and any failure is swallowed.
 */
package com.lanmelix.quickcall;

import android.content.Context;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.os.VibratorManager;

/**
 * Короткие вибросигналы о ходе распознавания речи.
 */
final class Haptics {

    private Haptics() {}

    /** Один короткий импульс: слушаем. */
    static void listening(Context c) {
        // No delay, then 70 ms on.
        buzz(c, new long[]{0, 70});
    }

    /** Два коротких импульса: команда понята. */
    static void understood(Context c) {
        // 60 ms on, 110 ms off, then 60 ms on.
        buzz(c, new long[]{0, 60, 110, 60});
    }

    // Проигрывает узор один раз, без повтора.
    private static void buzz(Context c, long[] pattern) {
        try {
            Vibrator v = vibrator(c);
            if (v != null && v.hasVibrator()) {
                // A repeat index of -1 plays the waveform once.
                v.vibrate(VibrationEffect.createWaveform(pattern, -1));
            }
        } catch (Throwable ignored) {
            // Вибрация необязательна.
        }
    }

    private static Vibrator vibrator(Context c) {
        // From API 31 the vibrator comes from VibratorManager, and older versions use
        // VIBRATOR_SERVICE directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            VibratorManager m =
                    (VibratorManager) c.getSystemService(Context.VIBRATOR_MANAGER_SERVICE);
            return m == null ? null : m.getDefaultVibrator();
        }
        return (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
    }
}
