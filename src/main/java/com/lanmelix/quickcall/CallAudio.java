/*
 * Keeps trying to turn speakerphone on for a call by polling on the main looper. The first check
 * runs 600 ms after arm, and later checks run every 700 ms until speakerphone reports on or the
 * time limit passes. All state is static, so each call to arm replaces any poll already running
 * and restarts the clock.
 */
package com.lanmelix.quickcall;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Переключает звонок на громкую связь.
 *
 * Опрашиваем состояние громкой связи и подталкиваем её, пока она не включится
 * или пока не выйдет отведённое время.
 */
final class CallAudio {

    /** Как часто проверяем громкую связь. */
    private static final long STEP_MS = 700;
    /** Сколько всего пытаемся включить громкую связь. */
    private static final long LIMIT_MS = 45_000;

    private static Context app;
    private static Handler handler;
    private static Runnable task;
    private static long started;

    private CallAudio() {}

    static void arm(Context context) {
        app = context.getApplicationContext();
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
        // Cancels an earlier poll so that two never run at once. Re-arming also resets started,
        // which gives the new poll a full 45 seconds.
        if (task != null) {
            handler.removeCallbacks(task);
        }
        started = System.currentTimeMillis();
        QLog.write("громкая", "ждём соединения");
        task = new Runnable() {
            // The counter lives in each new Runnable, so it starts from zero on every arm.
            private int tries;

            @Override
            public void run() {
                tries++;
                boolean live = Speakerphone.isOn(app);
                if (!live) {
                    Speakerphone.nudge(app);
                }
                if (live) {
                    // Включилась — больше не следим.
                    QLog.write("громкая", "включена, попыток " + tries);
                    task = null;
                    return;
                }
                // Checks fall at roughly 600 + 700·k ms. The first one past 45000 ms is at k = 64,
                // about 45400 ms, so there are about 65 checks in all.
                if (System.currentTimeMillis() - started > LIMIT_MS) {
                    // Время вышло — прекращаем попытки.
                    QLog.write("громкая", "телефон не дал включить, попыток " + tries);
                    task = null;
                    return;
                }
                handler.postDelayed(this, STEP_MS);
            }
        };
        // Первая проверка — с небольшой задержкой.
        handler.postDelayed(task, 600);
    }
}
