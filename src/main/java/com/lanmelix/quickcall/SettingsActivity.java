/*
 * Settings screen that loads the saved voice engine, audio stream, rate and pitch into two
 * spinners and two seek bars, and writes all four back to Prefs through save() whenever any of
 * those controls changes. The loading flag is cleared by a message posted to the main looper at
 * the end of onCreate, so listener calls fired while the screen is being filled write nothing.
 * Sample playback and spoken messages build a short-lived Speaker from the current control values
 * and keep it in probe. stopProbe shuts that Speaker down when it is replaced, after
 * PROBE_LIFE_MS, or in onDestroy. Other buttons open the SIM, numbers, activation and log screens,
 * and the speaker switch writes its own preference directly.
 */
package com.lanmelix.quickcall;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;

import java.util.List;

public class SettingsActivity extends Activity {

    /**
     * A seek bar position p maps to MIN_VALUE + p * STEP_VALUE, so positions 0..STEPS cover values
     * 0.5 to 1.5 in steps of 0.05.
     */
    private static final float MIN_VALUE = 0.5F;
    private static final int STEPS = 20;
    private static final float STEP_VALUE = 0.05F;
    private static final String SAMPLE = "Так звучит выбранный синтезатор речи.";

    private Spinner voiceSpinner;
    private Spinner streamSpinner;
    private SeekBar rateBar;
    private SeekBar pitchBar;

    // Спикер для проигрывания образца голоса.
    private Speaker probe;

    /**
     * Runs on the main thread and carries both the delayed probe shutdowns and the message that
     * ends loading; onDestroy clears everything queued on it.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Upper bound on how long a sample Speaker lives, in case speech never finishes.
     */
    private static final long PROBE_LIFE_MS = 8000L;
    /** One timeout object, so stopProbe can take back the one still pending for an older probe. */
    private final Runnable probeTimeout = this::stopProbe;

    // Пока экран заполняется, save() ничего не записывает в Prefs.
    private boolean loading = true;

    private Switch speakerSwitch;

    /**
     * Request code checked in onRequestPermissionsResult to resume chooseSim after the phone-state
     * prompt.
     */
    private static final int REQ_PHONE_STATE = 11;

    private Button simButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.settings_title);
        // From API 27 the activity method is used; older versions get the window flag, so the
        // screen can show over the lock screen either way.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) setShowWhenLocked(true);
        else getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);

        voiceSpinner = findViewById(R.id.voice);
        rateBar = findViewById(R.id.rate);
        pitchBar = findViewById(R.id.pitch);

        // The max is set before the progress so a saved position up to STEPS is not cut to a
        // smaller range.
        rateBar.setMax(STEPS);
        pitchBar.setMax(STEPS);
        // A saved rate of 1.0 gives round((1.0 - 0.5) / 0.05) = 10, the middle of the bar.
        rateBar.setProgress(progressOf(Prefs.rate(this)));
        pitchBar.setProgress(progressOf(Prefs.pitch(this)));

        List<Speaker.Voice> voices = Speaker.voices(this);
        ArrayAdapter<Speaker.Voice> voiceAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, android.R.id.text1, voices);
        voiceAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        voiceSpinner.setAdapter(voiceAdapter);
        // An engine that is no longer installed maps to position 0 through indexOf.
        voiceSpinner.setSelection(indexOf(voices, Prefs.engine(this)));

        streamSpinner = findViewById(R.id.stream);
        ArrayAdapter<String> streamAdapter = new ArrayAdapter<>(this, R.layout.spinner_item, android.R.id.text1, streamLabels());
        streamAdapter.setDropDownViewResource(R.layout.spinner_dropdown_item);
        streamSpinner.setAdapter(streamAdapter);
        // The saved stream number is used directly as a spinner position, because the labels
        // follow Speaker.STREAM_LABELS order.
        streamSpinner.setSelection(Prefs.stream(this));

        // Spinners also report their initial selection through this listener, which is why save()
        // checks the loading flag.
        streamSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) { save(); }
                @Override public void onNothingSelected(AdapterView<?> parent) { }
            });

        voiceSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) { save(); }
                @Override public void onNothingSelected(AdapterView<?> parent) { }
            });

        // Both seek bars save on every change, whether it comes from the user or from code.
        rateBar.setOnSeekBarChangeListener(new Slider() {
                @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) { save(); }
            });
        pitchBar.setOnSeekBarChangeListener(new Slider() {
                @Override public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) { save(); }
            });

        findViewById(R.id.author).setOnClickListener(v -> openAuthor());

        QLog.write("экран", "настройки открыты");
        simButton = findViewById(R.id.sim);
        simButton.setOnClickListener(v -> startActivity(new Intent(this, SimActivity.class)));

        speakerSwitch = findViewById(R.id.speaker);
        speakerSwitch.setChecked(Prefs.speakerOn(this));
        // The listener is attached after setChecked, so restoring the saved state does not write
        // it back. It bypasses save() and the loading flag.
        speakerSwitch.setOnCheckedChangeListener((btn, on) -> {
            Prefs.setSpeakerOn(this, on);
            QLog.write("настройки", "громкая связь: " + (on ? "включена" : "выключена"));
        });

        findViewById(R.id.numbers).setOnClickListener(v -> chooseNumbers());
        findViewById(R.id.activation).setOnClickListener(v -> startActivity(
            new Intent(this, ActivationActivity.class)));
        findViewById(R.id.log).setOnClickListener(v -> startActivity(
            new Intent(this, LogActivity.class)));

        findViewById(R.id.sample).setOnClickListener(v -> playSample());

        // К этой точке спинеры уже заполнились и явно поставили сохранённые позиции. Открываем запись.
        handler.post(() -> { loading = false; });
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reapplies the SIM button text each time the screen returns to the foreground, including
        // coming back from SimActivity.
        refreshCallLabels();
    }

    @Override
    protected void onDestroy() {
        // Shutting down the probe first and then dropping queued messages keeps a pending
        // stopProbe or loading reset from running on a destroyed activity.
        stopProbe();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /** Открыть экран номеров. */
    private void chooseNumbers() { startActivity(new Intent(this, NumbersActivity.class)); }

    /** Диалог выбора SIM для звонков: «всегда спрашивать» или одна из карт. */
    private void chooseSim() {
        // Without phone-state access the permission prompt is shown, and the result handler calls
        // chooseSim again once access is granted.
        if (!Sims.canRead(this)) {
            requestPermissions(new String[]{ Manifest.permission.READ_PHONE_STATE }, REQ_PHONE_STATE);
            return;
        }
        final List<Sims.Card> cards = Sims.list(this);
        // With no readable cards the user hears the message spoken instead of seeing an empty
        // dialog.
        if (cards.isEmpty()) { sayAloud(getString(R.string.sim_none)); return; }
        // Position 0 is "always ask", and card i sits at position i + 1.
        CharSequence[] titles = new CharSequence[cards.size() + 1];
        titles[0] = getString(R.string.sim_always_ask);
        for (int i = 0; i < cards.size(); i++) titles[i + 1] = cards.get(i).title;
        int checked = 0;
        int current = Prefs.simSubscriptionId(this);
        // Only a card whose subscription id equals the stored one moves the check. With two cards
        // and the second matching, checked becomes 2. A stored -1 or an unknown id leaves it at 0.
        for (int i = 0; i < cards.size(); i++) if (cards.get(i).subscriptionId == current) checked = i + 1;
        new AlertDialog.Builder(this)
            .setTitle(R.string.settings_sim)
            .setSingleChoiceItems(titles, checked, (d, which) -> {
                // Choosing position 0 stores ASK, the value Prefs readers treat as "always ask".
                Sims.Card card = which == 0 ? null : cards.get(which - 1);
                Prefs.setSimSubscriptionId(this, card == null ? Sims.ASK : card.subscriptionId);
                d.dismiss();
                refreshCallLabels();
            })
            .setNegativeButton(R.string.button_close, null)
            .show();
    }

    @Override public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        super.onRequestPermissionsResult(req, perms, results);
        if (req == REQ_PHONE_STATE) {
            // The decision uses the current permission state, not the results array.
            if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                    == PackageManager.PERMISSION_GRANTED) {
                chooseSim();
            } else {
                // Отказ сообщаем голосом.
                sayAloud(getString(R.string.sim_denied));
            }
        }
    }

    /** Обновить подпись кнопки SIM. */
    private void refreshCallLabels() {
        // onResume can run before this field is set only if onCreate failed early, so the null
        // check guards that case.
        if (simButton == null) return; // кнопка ещё не создана
        simButton.setText(simLabelText());
    }

    /** Подпись выбранной SIM: «всегда спрашивать», название карты или напоминание, что карты нет. */
    private String simLabelText() {
        int id = Prefs.simSubscriptionId(this);
        // ASK is the stored value for "always ask".
        if (id == Sims.ASK) return getString(R.string.sim_summary_ask);
        Sims.Card card = Sims.find(this, id);
        // Выбранной карты больше нет в телефоне.
        if (card == null) return getString(R.string.sim_summary_missing);
        return getString(R.string.sim_summary, card.title);
    }

    /** Подписи потоков в порядке Speaker.STREAM_LABELS. */
    private String[] streamLabels() {
        // Array length comes from Speaker.streamCount(), so STREAM_LABELS must have at least that
        // many entries.
        String[] labels = new String[Speaker.streamCount()];
        for (int i = 0; i < labels.length; i++) labels[i] = getString(Speaker.STREAM_LABELS[i]);
        return labels;
    }

    /** Произнести фразу выбранными голосом, скоростью, высотой и потоком; спикер закрывается по таймауту. */
    private void sayAloud(String text) {
        // Any earlier probe is shut down first, so at most one Speaker is alive. The new one uses
        // the on-screen values even if they are not saved yet.
        stopProbe();
        probe = new Speaker(this, selectedEngine(), valueOf(rateBar.getProgress()), valueOf(pitchBar.getProgress()), selectedStream());
        probe.say(text, null);
        // Delayed shutdown so the Speaker is released even if speech never completes.
        handler.postDelayed(probeTimeout, PROBE_LIFE_MS);
    }

    /** Значение настройки — позиция ползунка. */
    private static int progressOf(float value) { return Math.round((value - MIN_VALUE) / STEP_VALUE); }

    /** Позиция ползунка — значение настройки; позиция зажимается в 0..STEPS. */
    private static float valueOf(int progress) {
        // Out-of-range positions are clamped: valueOf(25) gives 0.5 + 20 * 0.05 = 1.5, and
        // valueOf(10) gives 1.0.
        int clamped = Math.max(0, Math.min(STEPS, progress));
        return MIN_VALUE + clamped * STEP_VALUE;
    }

    /**
     * Writes all four settings together, whichever control changed; nothing is stored until
     * loading has been cleared.
     */
    private void save() {
        QLog.write("настройки", "изменены: голос, поток, скорость, высота или громкая связь");
        if (loading) return;
        Prefs.setEngine(this, selectedEngine());
        Prefs.setRate(this, valueOf(rateBar.getProgress()));
        Prefs.setPitch(this, valueOf(pitchBar.getProgress()));
        Prefs.setStream(this, selectedStream());
    }

    /** Выбранный поток, нормализованный через Speaker.normalized. */
    private int selectedStream() {
        // Before the stream spinner is assigned, the saved stream is returned.
        if (streamSpinner == null) return Prefs.stream(this); // спинер ещё не создан: берём сохранённое
        // The spinner position goes through Speaker.normalized before it is stored or played.
        return Speaker.normalized(streamSpinner.getSelectedItemPosition());
    }

    /** Пакет выбранного движка, или уже сохранённый — если в спинере ничего не выбрано. */
    private String selectedEngine() {
        // getSelectedItem returns null when the adapter is empty, and then the saved engine is
        // kept.
        Object selected = voiceSpinner.getSelectedItem();
        if (selected instanceof Speaker.Voice) return ((Speaker.Voice) selected).packageName;
        return Prefs.engine(this);
    }

    /** Позиция сохранённого движка в списке; не найденный падает на первый элемент. */
    private static int indexOf(List<Speaker.Voice> voices, String engine) {
        for (int i = 0; i < voices.size(); i++) {
            String pack = voices.get(i).packageName;
            // A null engine matches only a voice whose packageName is also null.
            if (engine == null ? pack == null : engine.equals(pack)) return i;
        }
        // Also returned for an empty list, so the selection call gets 0.
        return 0;
    }

    private void playSample() {
        // The same sequence as sayAloud, but with the fixed sample phrase.
        stopProbe();
        probe = new Speaker(this, selectedEngine(), valueOf(rateBar.getProgress()), valueOf(pitchBar.getProgress()), selectedStream());
        probe.say(SAMPLE, null);
        // Страховка: если TTS не ответит, спикер образца не должен жить вечно.
        handler.postDelayed(probeTimeout, PROBE_LIFE_MS);
    }

    /** Закрыть спикер образца. */
    private void stopProbe() {
        // Clearing the field makes repeat calls from the timeout, replacement or onDestroy do
        // nothing; the pending timeout is dropped, so it cannot end the next probe early.
        handler.removeCallbacks(probeTimeout);
        if (probe != null) {
            probe.shutdown();
            probe = null;
        }
    }

    /** Открыть ссылку на автора в Telegram. */
    private void openAuthor() {
        QLog.write("экран", "написать автору в Telegram");
        Uri uri = Uri.parse("https://t.me/example_author");
        // Any failure to start the viewer, such as no app handling the link, is logged instead of
        // crashing the screen.
        try { startActivity(new Intent(Intent.ACTION_VIEW, uri)); } catch (Throwable t) {
            QLog.write("экран", "ссылка на автора не открылась: " + t);
        }
    }

    /** Слушатель ползунка, которому нужен только onProgressChanged. */
    private static abstract class Slider implements SeekBar.OnSeekBarChangeListener {
        /**
         * Empty touch callbacks, so the anonymous subclasses above only implement
         * onProgressChanged.
         */
        @Override public void onStartTrackingTouch(SeekBar bar) { }
        @Override public void onStopTrackingTouch(SeekBar bar) { }
    }
}
