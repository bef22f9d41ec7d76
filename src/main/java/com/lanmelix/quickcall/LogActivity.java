/*
 * Shows the log screen, with a switch that starts or stops log recording and a button that shares
 * the recorded text. Sending first turns recording off through the switch, then reads the log. It
 * refuses to share blank text and offers the rest through the system share chooser.
 */
package com.lanmelix.quickcall;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Switch;
import android.widget.Toast;

/**
 * Экран журнала: включение записи журнала и его отправка.
 */
public class LogActivity extends Activity {

    private Switch toggle;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.activity_log);
        setTitle(R.string.log_title);
        // Runs before the switch is wired, so it comes before any start, stop or read call made
        // from this screen.
        QLog.init(this);

        toggle = findViewById(R.id.log_switch);
        // The stored state is applied before the listener is attached, so it does not call start
        // or stop.
        toggle.setChecked(Prefs.logOn(this));
        toggle.setOnCheckedChangeListener((b, on) -> {
            if (on) {
                QLog.start(this);
            } else {
                QLog.stop(this);
            }
        });
        findViewById(R.id.log_send).setOnClickListener(v -> send());
    }

    private void send() {
        // Перед отправкой останавливаем запись журнала.
        if (toggle.isChecked()) {
            // Unchecking fires the listener, which calls QLog.stop before the log is read below.
            toggle.setChecked(false);
        }
        String text = QLog.read(this);
        // Whitespace-only text counts as empty, so a toast is shown and nothing is shared.
        if (text.trim().isEmpty()) {
            Toast.makeText(this, R.string.log_empty, Toast.LENGTH_LONG).show();
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.log_subject));
        send.putExtra(Intent.EXTRA_TEXT, text);
        try {
            startActivity(Intent.createChooser(send, getString(R.string.log_send)));
        } catch (Throwable e) {
            // If no chooser can be started, a toast is shown instead of crashing.
            Toast.makeText(this, R.string.log_no_way, Toast.LENGTH_LONG).show();
        }
    }
}
