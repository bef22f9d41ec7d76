/*
 * Shows the screen with a switch that turns the app's notification on or off and keeps the switch
 * in step with what actually happened. Turning the switch off hides the notification. Turning it
 * on shows the notification at once, or on Android 13 and newer first asks for notification
 * permission. In that case the outcome is settled in onRequestPermissionsResult. Whenever the
 * notification cannot be shown, the switch is turned back off.
 */
package com.lanmelix.quickcall;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Switch;

/**
 * Окно, на котором пользователь включает приложение.
 *
 * Разрешение на уведомления спрашиваем только на Android 13 и новее:
 * на более ранних версиях уведомления разрешены по умолчанию, и просить не нужно.
 */
public class ActivationActivity extends Activity {

    /**
     * Request code for the permission prompt; results carrying any other code are ignored.
     */
    private static final int NOTIFY_PERM = 77;

    private Switch notifySwitch;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_activation);
        QLog.write("экран", "активация приложения открыта");

        notifySwitch = findViewById(R.id.notify);
        // Состояние только отзеркаливаем из настроек, не заставляем показать само.
        notifySwitch.setChecked(Prefs.notifyOn(this));
        // The listener is attached only after the stored state has been applied, so the initial
        // setChecked does not show or hide anything.
        notifySwitch.setOnCheckedChangeListener((b, on) -> {
            if (!on) {
                Notifier.hide(this);
                return;
            }
            // На Android 13 и новее сначала нужно разрешение на уведомления.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    && checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS)
                    != PackageManager.PERMISSION_GRANTED) {
                // Оставляем переключатель в покое до ответа на запрос
                requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS},
                        NOTIFY_PERM);
                return;
            }
            // Если уведомление не показалось, переключатель не остаётся ложно включённым.
            if (!Notifier.show(this)) {
                // Unchecking fires this same listener again with on false, which calls
                // Notifier.hide.
                notifySwitch.setChecked(false);
            }
        });
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] res) {
        super.onRequestPermissionsResult(code, perms, res);
        if (code != NOTIFY_PERM) {
            return;
        }
        // An empty result array, as when the prompt is interrupted, counts as a denial.
        boolean granted = res.length > 0
                && res[0] == PackageManager.PERMISSION_GRANTED;
        if (granted && Notifier.show(this)) {
            return; // переключатель остаётся включённым, уведомление на месте
        }
        QLog.write("уведомление", granted
                ? "уведомление не показалось"
                : "разрешение на уведомления отклонено");
        // As in the listener, unchecking re-enters it with on false and so calls Notifier.hide.
        notifySwitch.setChecked(false);
    }
}
