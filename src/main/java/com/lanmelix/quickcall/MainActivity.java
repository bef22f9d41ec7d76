/*
 * Runs a voice-calling screen that hears one phrase, turns it into a command, a contact or a
 * number, announces the choice aloud and places the call. onCreate asks for permissions, and
 * afterPermissions loads contacts on a background thread and then shows the intro or starts
 * listening. A phrase arrives either from SpeechRecognizer through the listener or from the system
 * recognition window through onActivityResult, and both end in handleHypotheses. handleHypotheses
 * either leads to callPerson, sayThenCall and dial, or falls back to retry, which speaks a message
 * and starts listening again. All shared flags are read and written on the main thread: background
 * work and delays are posted through handler, and nearly every entry point first checks leaving,
 * isFinishing and foreground.
 */
package com.lanmelix.quickcall;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.telephony.SubscriptionManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** Главный экран.
 *
 *  Слушает одну фразу, по ней находит команду, контакт или номер и звонит.
 *  Если фраза не разобрана, приложение говорит об этом и слушает снова. */
public class MainActivity extends Activity {

    /** Запрос основных разрешений при старте. */
    private static final int REQ_PERMISSIONS = 1;
    /** Системное окно распознавания тоже возвращает результат в Activity. */
    private static final int REQ_SPEECH_UI = 2;
    /** Отдельный запрос доступа к журналу звонков. */
    private static final int REQ_CALL_LOG = 3;
    /** Что спрашиваем при старте: три базовых доступа и по возможности журнал звонков. */
    private static final String[] NEEDED = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE
    };
    /**
     * Startup request list: the three NEEDED permissions plus call-log access. hasPermissions
     * checks only NEEDED, so refusing the call log does not block the app.
     */
    private static final String[] ASKED = {
            Manifest.permission.RECORD_AUDIO,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.CALL_PHONE,
            Manifest.permission.READ_CALL_LOG
    };

    /**
     * Views are looked up in onCreate right after setContentView; setStatus and handleHypotheses
     * write to them without null checks.
     */
    private TextView statusView;
    private TextView heardView;
    private Button listenButton;
    /**
     * Carries every delayed restart, the watchdog and the results posted back from the contacts
     * and last-call threads, so all state below changes on the main thread only.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Created lazily on the first startListening and reused across rounds; resetRecognizer or
     * onDestroy destroys it and sets it to null, so the next startListening builds a fresh one.
     */
    private SpeechRecognizer recognizer;
    /**
     * At most one pending timeout at a time; cancelWatchdog removes it from handler and clears the
     * field.
     */
    private Runnable watchdog;
    /**
     * Round counter, raised by each startListening and by stopListeningByUser; a watchdog only
     * acts if the round it captured is still current. Example: a watchdog armed in round 3 fires
     * after the user stopped (round 4), sees 3 != 4 and does nothing.
     */
    private int round;
    /**
     * True while the microphone or the system recognition window is open; it decides what the
     * listen button does and what label it shows.
     */
    private boolean listening;
    /**
     * Set only after the first contact load finishes; until then startListening reschedules itself
     * every 300 ms.
     */
    private boolean contactsReady;
    /**
     * Set while the intro or permission-help dialog is open, so resumeListening does not open the
     * microphone behind it.
     */
    private boolean dialogShowing;
    /**
     * True between onStart and onStop; retry, startListening and startSystemRecognition do nothing
     * while the screen is hidden.
     */
    private boolean foreground;
    /**
     * Stays false through the first onStart, so only a return after a real onStop schedules
     * resumeListening; the first listening is started by afterPermissions.
     */
    private boolean wasStopped;
    /** Приложение закрывается или уже отдало звонок телефону. */
    private boolean leaving;
    /**
     * Guards dial so it places a call only once; only callFailed resets it.
     */
    private boolean callStarted;
    /**
     * Set by stopRecognizer just before cancelling an open round; onRecognizeError consumes it on
     * the next error.
     */
    private boolean ignoreClientError;
    private Speaker speaker;
    /**
     * The Prefs.speakerKey value the current speaker was built from; refreshSpeaker compares
     * against it to decide whether to rebuild.
     */
    private String speakerKey;
    /** Звонок, отложенный до конца фразы, которую произносит приложение. */
    private Runnable pendingCall;
    /** Пауза перед первым слушанием после запуска. */
    private static final long START_DELAY_MS = 900L;
    /** Пауза перед возвратом к слушанию. */
    private static final long RELISTEN_DELAY_MS = 1200L;
    /**
     * Longest time one listening round may keep the microphone before the watchdog stops it and
     * retries.
     */
    private static final long LISTEN_TIMEOUT_MS = 15000L;
    /**
     * Replaced as a whole on the main thread by loadContacts and only read afterwards by the
     * Matcher lookups.
     */
    private final List<Contacts.Person> people = new ArrayList<>();

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // QLog.init runs before the first QLog.write in this method and before installCrash.
        QLog.init(this);
        Notifier.sync(this);
        QLog.installCrash(this);
        QLog.write("запуск", "версия " + QLog.version(this)
                + "; карт: " + Sims.list(this).size());
        setContentView(R.layout.activity_main);
        statusView = findViewById(R.id.status);
        heardView = findViewById(R.id.heard);
        listenButton = findViewById(R.id.listen);
        Button settings = findViewById(R.id.settings);
        Button close = findViewById(R.id.close);
        // The single button toggles: it stops an active round, or else starts a new one.
        listenButton.setOnClickListener(v -> {
            if (listening) stopListeningByUser();
            else startListening();
        });
        // Sets the initial label from listening, which is still false here.
        updateListen();
        QLog.write("экран", "главный экран открыт");

        settings.setOnClickListener(v -> openSettings());
        close.setOnClickListener(v -> closeApp());

        // Экран показывается и поверх блокировки.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
        } else {
            //noinspection deprecation
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }

        // The voice is built before the permission branch, so retry, the intro path and callPerson
        // already have a speaker.
        refreshSpeaker();
        if (!hasPermissions()) {
            setStatus("Нужны разрешения, чтобы приложение работало");
            // The startup request already includes READ_CALL_LOG, so it is marked as asked here
            // and afterPermissions will not ask for it a second time.
            Prefs.setCallLogAsked(this, true);
            // The answer comes back to onRequestPermissionsResult, which continues with
            // afterPermissions whether the permissions were granted or not.
            requestPermissions(ASKED, REQ_PERMISSIONS);
        } else {
            afterPermissions();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Marks the screen visible before resumeListening runs, because resumeListening checks
        // this flag.
        foreground = true;
        // Голос мог смениться в настройках.
        refreshSpeaker();
        // Only after a real stop; the 1200 ms delay lets the screen settle before the microphone
        // opens again.
        if (wasStopped) {
            handler.postDelayed(this::resumeListening, RELISTEN_DELAY_MS);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Sets the flags first, then releases the microphone so nothing keeps listening while the
        // screen is hidden.
        wasStopped = true;
        foreground = false;
        cancelWatchdog();
        stopRecognizer();
        // If a call is waiting for its announcement to finish, it is dialled now; dial's own guard
        // and the done flag in sayThenCall keep the later speech callback from dialling again.
        if (pendingCall != null) {
            firePendingCall();
        } else if (speaker != null) {
            // With no pending call, any speech in progress is just cut off.
            speaker.stop();
        }
    }

    /** После возврата на экран снова слушаем, если ничто этому не мешает. */
    private void resumeListening() {
        // Resumes only if the app is still open and visible, and never on top of an already open
        // microphone or a blocking dialog.
        if (leaving || isFinishing() || !foreground) return;
        if (!listening && !dialogShowing) startListening();
    }

    /** Кнопка "назад" полностью закрывает приложение. */
    @Override
    public void onBackPressed() {
        closeApp();
    }

    @Override
    protected void onDestroy() {
        // leaving is set first so that callbacks still arriving return early;
        // removeCallbacksAndMessages(null) then drops every delayed start and posted result on
        // handler.
        leaving = true;
        pendingCall = null;
        cancelWatchdog();
        handler.removeCallbacksAndMessages(null);
        if (recognizer != null) {
            try { recognizer.destroy(); } catch (Throwable ignored) { }
            recognizer = null;
        }
        if (speaker != null) speaker.shutdown();
        super.onDestroy();
    }

    /** Закрывает приложение с любого источника: кнопка, жест "назад" или команда голосом. */
    private void closeApp() {
        // Shared exit path. leaving is set before anything else so that delayed startListening,
        // retry and thread results all return early; finishAndRemoveTask also removes the task
        // from the recent-apps list.
        leaving = true;
        pendingCall = null;
        cancelWatchdog();
        stopRecognizer();
        if (speaker != null) speaker.stop();
        finishAndRemoveTask();
    }

    // ---- разрешения ----

    /** Есть ли базовые доступы (журнал звонков не считается обязательным). */
    private boolean hasPermissions() {
        // Checks only the three NEEDED permissions; READ_CALL_LOG is optional.
        for (String permission : NEEDED) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        super.onRequestPermissionsResult(code, permissions, results);
        // Only the startup request continues the flow here; the separate call-log request,
        // REQ_CALL_LOG, goes no further.
        if (code != REQ_PERMISSIONS) return;
        afterPermissions();
    }

    /** Поведение после первого или повторного разрешения. */
    private void afterPermissions() {
        // Asks for the call log at most once per install: only when it is not allowed yet and was
        // never asked. The flag is saved before the request so a refusal is not asked again.
        if (!leaving && !isFinishing()
                && !LastCall.allowed(this)
                && !Prefs.callLogAsked(this)) {
            // Доступ к журналу звонков спрашиваем не более одного раза.
            Prefs.setCallLogAsked(this, true);
            requestPermissions(new String[] {Manifest.permission.READ_CALL_LOG}, REQ_CALL_LOG);
        }

        // Contacts are loaded even when permissions are missing. The callback then checks them,
        // runs on the main thread, and shows the intro only until the user ticks "don't show
        // again".
        loadContacts(() -> {
            if (isFinishing()) return;
            if (!hasPermissions()) {
                showPermissionHelp();
                return;
            }
            if (!Prefs.introShown(this)) {
                showIntro();
            } else {
                handler.postDelayed(this::startListening, START_DELAY_MS);
            }
        });
    }

    /** Читает адресную книгу в фоновом потоке. */
    private void loadContacts(Runnable then) {
        // The address book is read on its own thread. The list swap, contactsReady and the
        // continuation are posted to handler, so people is never changed while UI code reads it.
        new Thread(() -> {
            List<Contacts.Person> loaded = Contacts.load(this);
            handler.post(() -> {
                people.clear();
                people.addAll(loaded);
                contactsReady = true;
                then.run();
            });
        }, "contacts").start();
    }

    // ---- вводная ----

    /** Вводный диалог при первом запуске, с галочкой "больше не показывать". */
    private void showIntro() {
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_intro, null);
        CheckBox dontShow = view.findViewById(R.id.intro_check);
        dialogShowing = true;
        // The dialog cannot be cancelled, so only the button leaves it. That button clears
        // dialogShowing, saves the checkbox state (unticked means the intro appears on the next
        // launch) and listens again after 1200 ms.
        new AlertDialog.Builder(this)
                .setTitle(R.string.app_name)
                .setView(view)
                .setPositiveButton(R.string.intro_ok, (dlg, which) -> {
                    dialogShowing = false;
                    Prefs.setIntroShown(this, dontShow.isChecked());
                    handler.postDelayed(this::startListening, RELISTEN_DELAY_MS);
                })
                .setCancelable(false)
                .show();
    }

    /** Экран помощи, когда базовых разрешений нет. */
    private void showPermissionHelp() {
        setStatus("Приложение не может работать без разрешений: микрофон, контакты и звонки");
        // Keeps resumeListening from reopening the microphone while this dialog is showing. Both
        // buttons clear the flag: one opens the system app-details page, the other closes the app.
        dialogShowing = true;
        new AlertDialog.Builder(this)
                .setTitle("Нужны разрешения")
                .setMessage("Откройте настройки приложения и разрешите микрофон, контакты и звонки — "
                        + "без них «Быстрый вызов голосом» не услышит вас и не сможет позвонить.")
                .setPositiveButton("Открыть настройки", (dlg, which) -> {
                    dialogShowing = false;
                    openAppSettings();
                })
                .setNegativeButton(R.string.button_close, (dlg, which) -> {
                    dialogShowing = false;
                    closeApp();
                })
                .show();
    }

    private void openAppSettings() {
        // Any failure to open the system settings page is ignored and the screen stays as it is.
        try {
            startActivity(new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", getPackageName(), null)));
        } catch (Throwable ignored) {
        }
    }

    // ---- распознавание ----

    /** Слушает одну фразу и держит микрофон не больше LISTEN_TIMEOUT_MS. */
    private void startListening() {
        // Quiet exit while closing or hidden; missing permissions lead to the help dialog instead
        // of a recognizer error.
        if (leaving || isFinishing() || !foreground) return;
        if (!hasPermissions()) {
            showPermissionHelp();
            return;
        }
        // Контакты ещё читаются: пробуем чуть позже.
        if (!contactsReady) {
            handler.postDelayed(this::startListening, 300);
            return;
        }

        // The round number captured for this round's watchdog below.
        final int myRound = ++round;
        // Drops the previous round's timeout so it cannot stop this round.
        cancelWatchdog();
        setStatus("Слушаю…");
        heardView.setText("");
        // Вибрация: микрофон открыт.
        Haptics.listening(this);

        if (recognizer == null) {
            // No recognition service: the system window takes over, and no watchdog is armed for
            // it; onActivityResult handles its answer.
            if (!SpeechRecognizer.isRecognitionAvailable(this)) {
                // Отдельного сервиса распознавания нет — используем системное окно распознавания.
                startSystemRecognition();
                return;
            }
            recognizer = SpeechRecognizer.createSpeechRecognizer(this);
            recognizer.setRecognitionListener(listener);
        }

        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU");
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, "ru-RU");
        intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, false);
        // Up to 8 hypotheses are requested, and handleHypotheses tries every one of them in each
        // matching step.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 8);
        // With partial results off, the phrase arrives only in onResults.
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, getPackageName());
        // Короткие паузы внутри имени не должны обрывать фразу.
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, 700L);
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, 700L);
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, 1000L);

        // listening is set only after startListening succeeds, so the button label matches a
        // microphone that is really open.
        try {
            recognizer.startListening(intent);
            listening = true;
            updateListen();
            QLog.write("слушаю", "микрофон открыт, круг " + round);
        } catch (Throwable fault) {
            // Не оставляем пользователя с бесконечным "Слушаю…".
            resetRecognizer();
            startSystemRecognition();
            return;
        }

        // After 15 s without a result, the watchdog stops the microphone and takes the retry path,
        // unless a newer round or a user stop has moved round on.
        watchdog = () -> {
            if (myRound != round) return;
            stopRecognizer();
            notRecognized();
        };
        handler.postDelayed(watchdog, LISTEN_TIMEOUT_MS);
    }

    /**
     * Shows the recognizer's progress on the status line and passes results and errors into
     * handleHypotheses and onRecognizeError.
     */
    private final RecognitionListener listener = new RecognitionListener() {
        @Override public void onReadyForSpeech(Bundle params) { setStatus("Говорите"); }
        @Override public void onBeginningOfSpeech() { setStatus("Слушаю…"); }
        @Override public void onRmsChanged(float rmsdB) { }
        @Override public void onBufferReceived(byte[] buffer) { }
        @Override public void onEndOfSpeech() {
            QLog.write("распознавание", "речь закончилась");
            setStatus("Ищу…");
        }
        @Override public void onPartialResults(Bundle partialResults) { }
        @Override public void onEvent(int eventType, Bundle params) { }

        @Override
        public void onResults(Bundle results) {
            QLog.write("распознавание", "есть результаты");
            // A null bundle gives null hypotheses, which handleHypotheses treats as not
            // recognized.
            List<String> hypotheses = results == null ? null : results.getStringArrayList(
                    SpeechRecognizer.RESULTS_RECOGNITION);
            handleHypotheses(hypotheses);
        }

        @Override
        public void onError(int error) {
            QLog.write("распознавание", "ошибка " + error + " (" + errorName(error) + ")");
            onRecognizeError(error);
        }
    };

    /**
     * Обрабатывает ошибки распознавания.
     *
     * Ошибка CLIENT сразу после нашего собственного {@code cancel()} ожидаема и пропускается,
     * чтобы своя же остановка не считалась сбоем.
     */
    private void onRecognizeError(int error) {
        // The CLIENT error that follows our own cancel() is dropped once. The flag is cleared
        // after any other error too, so a stale flag cannot hide a later real CLIENT error.
        if (error == SpeechRecognizer.ERROR_CLIENT && ignoreClientError) {
            ignoreClientError = false;
            return;
        }
        ignoreClientError = false;
        cancelWatchdog();
        // The round is over and the microphone closed, whichever branch follows.
        listening = false;
        updateListen();
        // Network, server and language errors only speak a message with no callback, so listening
        // does not restart by itself. No-match and silence retry with the standard phrase; busy
        // rebuilds the recognizer before retrying; any other code, CLIENT included, retries with a
        // short reason.
        switch (error) {
            case SpeechRecognizer.ERROR_NETWORK:
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
            case SpeechRecognizer.ERROR_SERVER:
            case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:
                setStatus("Распознавание речи недоступно без сети");
                speak("Распознавание речи сейчас недоступно", null);
                break;
            case SpeechRecognizer.ERROR_NO_MATCH:
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                notRecognized();
                break;
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
                // Распознавание занято: пересоздаём распознаватель и слушаем снова.
                resetRecognizer();
                noMatch("Распознавание занято");
                break;
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                showPermissionHelp();
                break;
            case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
            case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
                setStatus("Русский язык распознавания не установлен");
                speak("Русский язык распознавания не установлен в телефоне", null);
                break;
            case SpeechRecognizer.ERROR_CLIENT:
            default:
                noMatch("Не получилось послушать");
                break;
        }
    }

    // ---- разбор услышанного ----

    /** Последовательно применяет команды и только после этого считает фразу именем контакта. */
    private void handleHypotheses(List<String> hypotheses) {
        // The round is over however it ended: the watchdog is cancelled and the button goes back
        // to "listen" before the leaving check.
        cancelWatchdog();
        listening = false;
        updateListen();
        if (leaving || isFinishing()) return;

        if (hypotheses == null || hypotheses.isEmpty()) {
            notRecognized();
            return;
        }
        // Only the first, most likely hypothesis is shown to the user; all of them are searched
        // below.
        heardView.setText("Услышала: " + hypotheses.get(0));

        // 1. Команды: закрыть, настройки, перезвонить.
        for (String text : hypotheses) {
            if (Words.isStopCommand(text)) {
                closeApp();
                return;
            }
        }

        for (String text : hypotheses) {
            if (isSettingsCommand(text)) {
                Haptics.understood(this);
                openSettings();
                return;
            }
        }

        for (String text : hypotheses) {
            if (Words.isCallbackCommand(text)) {
                callBack();
                return;
            }
        }

        // 2. Совпадение номера, если пользователь назвал номер, а не имя.
        for (String text : hypotheses) {
            // The first hypothesis that matches any stored number wins. Its hits are ranked: one
            // hit calls that person directly, several open the people list.
            List<Matcher.Hit> byNumber = Matcher.byNumber(text, people);
            if (!byNumber.isEmpty()) {
                List<Matcher.Hit> ranked = Matcher.ranked(byNumber);
                Haptics.understood(this);
                if (ranked.size() == 1) callPerson(ranked.get(0).person);
                else showPeoplePicker(ranked);
                return;
            }
        }

        // 3. Обычное имя из адресной книги.
        for (String text : hypotheses) {
            // Name matches are handled the same way, except that the hits are used in the order
            // Matcher.allByName returns them, without ranking.
            List<Matcher.Hit> byName = Matcher.allByName(text, people);
            if (!byName.isEmpty()) {
                Haptics.understood(this);
                if (byName.size() == 1) callPerson(byName.get(0).person);
                else showPeoplePicker(byName);
                return;
            }
        }

        // 4. Распознанный номер, если совпадений в контактах нет.
        for (String text : hypotheses) {
            // Last resort: a phrase that looks like a number and yields at least 3 digits is
            // dialled as it is. For example, two digits are not enough and fall through to
            // noMatch.
            if (!Words.looksLikeNumber(text)) continue;
            String digits = Words.digitsOnly(Words.phoneDigits(text));
            if (digits.length() >= 3) {
                callUnknownNumber(text, digits);
                return;
            }
        }

        noMatch("Такой контакт не найден");
    }

    private static boolean isSettingsCommand(String text) {
        // A plain substring test on the normalized text, so every word containing that stem counts
        // as the command.
        return Words.normalize(text).contains("настройк");
    }

    private void openSettings() {
        if (leaving || isFinishing()) return;
        // Releases the microphone before SettingsActivity opens; onStop and onStart then handle
        // the return.
        cancelWatchdog();
        stopRecognizer();
        try {
            startActivity(new Intent(this, SettingsActivity.class));
        } catch (Throwable ignored) {
            setStatus("Не получилось открыть настройки");
        }
    }

    /** Фраза не разобрана: говорим об этом и слушаем снова. */
    private void notRecognized() {
        // Spoken with the standard resource phrase; noMatch instead adds "listening again" to its
        // own reason.
        retry(getString(R.string.voice_not_recognized));
    }

    private void noMatch(String message) {
        retry(message + ". Слушаю ещё раз");
    }

    private void retry(String message) {
        // Does nothing if the app is closing or hidden. Otherwise it closes the microphone before
        // speaking, and starts the next round only when the speech has finished, or after 1200 ms
        // when there is no voice.
        if (leaving || isFinishing() || !foreground) return;
        stopRecognizer();
        setStatus(message);
        // Без голоса просто слушаем снова после паузы.
        if (speaker == null) {
            handler.postDelayed(this::startListening, RELISTEN_DELAY_MS);
            return;
        }
        speaker.say(message, this::startListening);
    }

    // ---- звонок ----

    /**
     * Звонит выбранному контакту.
     * Если номеров несколько и правило не выбирает один, показывает список номеров.
     */
    private void callPerson(Contacts.Person person) {
        // A contact with no numbers is reported and listening restarts.
        if (person.numbers.isEmpty()) {
            noMatch("У этого контакта нет номера");
            return;
        }
        int chosen = chosenNumber(person);
        // One number always dials index 0. With several numbers, a non-negative chosen index
        // selects one, for example chosen 1 of 3 dials the second number and announces its kind;
        // -1 opens the number list.
        if (person.numbers.size() == 1 || chosen >= 0) {
            Contacts.Entry number = person.numbers.get(chosen >= 0 ? chosen : 0);
            if (person.numbers.size() == 1) {
                setStatus("Звоню: " + person.name);
                sayThenCall("Звоню. " + person.name, number.number);
            } else {
                setStatus("Звоню: " + person.name + " — " + describe(number));
                sayThenCall("Звоню. " + person.name + ", " + number.kind, number.number);
            }
        } else {
            showNumberPicker(person);
        }
    }

    /** Определяет, какой из сохранённых номеров использовать без диалога; отрицательное значение — спросить. */
    private int chosenNumber(Contacts.Person person) {
        // The number count, this contact's saved rule and the "always first" setting decide the
        // index; a negative result means the user must choose.
        return ContactFilter.dialIndex(person.numbers.size(),
                Prefs.numberRule(this, person.key),
                Prefs.alwaysFirst(this));
    }

    /**
     * Список, если найдено несколько людей.
     *
     * Если среди них повторяется один и тот же контакт, к строке дописывается описание номера.
     */
    private void showPeoplePicker(final List<Matcher.Hit> hits) {
        if (leaving || isFinishing()) return;
        // Only when one contact appears more than once does each single-number row show its
        // number, so the rows can be told apart.
        final boolean needFormatLabel = hasSameNames(hits);
        CharSequence[] labels = new CharSequence[hits.size()];
        for (int i = 0; i < hits.size(); i++) {
            Contacts.Person person = hits.get(i).person;
            // When "always first" is on, no "several numbers" note is shown, because callPerson
            // can pick the number itself.
            if (person.numbers.size() > 1 && Prefs.alwaysFirst(this)) {
                // Номер выберется сам по правилу "всегда первый".
                labels[i] = person.name;
            } else if (person.numbers.size() > 1) {
                labels[i] = person.name + ", " + getString(R.string.several_numbers);
            } else if (needFormatLabel && !person.numbers.isEmpty()) {
                labels[i] = person.name + ", " + describe(person.numbers.get(0));
            } else {
                labels[i] = person.name;
            }
        }
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, R.layout.row_dialog, labels);
        new AlertDialog.Builder(this)
                .setTitle("Кому позвонить?")
                .setAdapter(adapter, (d, which) -> callPerson(hits.get(which).person))
                .setNegativeButton(R.string.button_close, (d, which) -> closeApp())
                .show();
    }

    /** Выбор одного из номеров контакта. */
    private void showNumberPicker(final Contacts.Person person) {
        if (leaving || isFinishing()) return;
        int count = person.numbers.size();
        CharSequence[] labels = new CharSequence[count];
        for (int i = 0; i < count; i++) labels[i] = describe(person.numbers.get(i));
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<>(this, R.layout.row_dialog, labels);
        new AlertDialog.Builder(this)
                .setTitle(person.name)
                .setAdapter(adapter, (d, which) -> dial(person.numbers.get(which).number))
                .setNegativeButton(R.string.button_close, (d, which) -> closeApp())
                .show();
    }

    /** Номер прозвучал, но контактов с таким набором цифр нет. */
    private void callUnknownNumber(String heard, String digits) {
        if (leaving || isFinishing()) return;
        // Words.dialable builds the number to call from the heard text and its digits;
        // Words.pretty gives the form that is shown and spoken.
        String number = Words.dialable(heard, digits);
        String shown = Words.pretty(number);
        Haptics.understood(this);
        setStatus("Звоню на номер " + shown);
        sayThenCall("Звоню на номер " + shown, number);
    }

    /**
     * Перезванивает по последнему звонку из журнала.
     * Журнал читается в отдельном потоке, на экране пока краткий статус.
     */
    private void callBack() {
        if (leaving || isFinishing()) return;
        // Listening stops before the call log is read, so the microphone is closed while the
        // thread runs.
        cancelWatchdog();
        stopRecognizer();
        setStatus("Смотрю последний звонок…");
        // The worker thread gets the application context, not the activity; its result is posted
        // back and dropped if the app is closing by then.
        final Context app = getApplicationContext();
        new Thread(() -> {
            final LastCall.Entry entry = LastCall.read(app);
            handler.post(() -> {
                if (leaving || isFinishing()) return;
                if (entry == null) callbackFailed();
                else callBack(entry.number);
            });
        }, "last-call").start();
    }

    /** Берёт номер из журнала и использует тот же путь, что обычный звонок. */
    private void callBack(String rawNumber) {
        if (leaving || isFinishing()) return;
        Haptics.understood(this);
        // A number found in the address book is announced by the contact's name, otherwise by the
        // number itself; both paths go through sayThenCall.
        String name = whoIs(rawNumber);
        if (name != null) {
            setStatus("Перезваниваю: " + name);
            sayThenCall("Перезваниваю. " + name, rawNumber);
        } else {
            String shown = Words.pretty(rawNumber);
            setStatus("Перезваниваю на номер " + shown);
            sayThenCall("Перезваниваю на номер " + shown, rawNumber);
        }
    }

    private String whoIs(String rawNumber) {
        List<Matcher.Hit> byNumber = Matcher.byNumber(rawNumber, people);
        // The first contact whose number matches, or null if none does.
        return byNumber.isEmpty() ? null : byNumber.get(0).person.name;
    }

    /** Журнал не вернул номер. */
    private void callbackFailed() {
        if (leaving || isFinishing() || !foreground) return;
        // The message tells two cases apart: an empty log and a log the app may not read, based on
        // LastCall.allowed.
        String message = LastCall.allowed(this)
                ? "В журнале звонков нет ни входящих, ни исходящих вызовов"
                : "Не смогла посмотреть журнал звонков: приложению не разрешён доступ к нему. "
                        + "Разрешите его в настройках приложения";
        setStatus(message);
        if (speaker == null) {
            handler.postDelayed(this::startListening, RELISTEN_DELAY_MS);
            return;
        }
        // "Слушаю ещё раз" звучит только вслух, на экране остаётся сама причина.
        speaker.say(message + ". Слушаю ещё раз", this::startListening);
    }

    /**
     * Compares every pair by contact key. For example, keys a, b, a give true; three different
     * keys give false.
     */
    private boolean hasSameNames(List<Matcher.Hit> hits) {
        for (int i = 0; i < hits.size(); i++) {
            for (int j = i + 1; j < hits.size(); j++) {
                if (hits.get(i).person.key.equals(hits.get(j).person.key)) return true;
            }
        }
        return false;
    }

    private String describe(Contacts.Entry entry) {
        return Contacts.describe(entry);
    }

    // ---- оглашение решения ----

    /** Произносит фразу и затем звонит. Звонок может сработать и раньше из onStop;
     *  флаг не даёт набрать номер дважды. */
    private void sayThenCall(String phrase, final String number) {
        // The one-element array lets the lambda keep a done flag, so the call runs at most once
        // whether speech completion or onStop's firePendingCall fires it first. With no voice the
        // call is placed at once.
        final boolean[] done = {false};
        final Runnable once = () -> {
            if (done[0]) return;
            done[0] = true;
            pendingCall = null;
            dial(number);
        };
        pendingCall = once;
        if (speaker == null) {
            once.run();
        } else {
            speaker.say(phrase, once);
        }
    }

    /** Готовит громкую связь, если она включена в настройках. */
    private void speakerSoon() {
        if (!Prefs.speakerOn(this)) return;
        CallAudio.arm(this);
    }

    /** Сразу выполняет отложенный звонок, если он есть. */
    private void firePendingCall() {
        // The field is cleared before running, so the runnable, which also clears it, never runs
        // twice through this path.
        Runnable once = pendingCall;
        pendingCall = null;
        if (once != null) once.run();
    }

    /**
     * Карта одна или ни одной — выбирать не из чего.
     * Если список карт прочитать нельзя, считаем, что карт несколько.
     */
    private boolean oneCardOnly() {
        // Returns true only when the card list can be read and holds at most one card; otherwise
        // the code assumes several.
        if (!Sims.canRead(this)) return false;
        try {
            return Sims.list(this).size() <= 1;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private void dial(final String number) {
        // Только один запуск звонка: повторный вызов ничего не делает.
        if (callStarted) return;
        callStarted = true;
        leaving = true;
        pendingCall = null;
        cancelWatchdog();
        stopRecognizer();
        Uri uri = Uri.parse("tel:" + Words.tel(number));
        // Сначала карта, заданная для этого номера как исключение.
        boolean single = oneCardOnly();
        // With a single card no card is forced. Otherwise the per-number exception card is used,
        // then the default card. For example, two cards and no exception give
        // Prefs.simSubscriptionId.
        int sub = single ? SubscriptionManager.INVALID_SUBSCRIPTION_ID
                : Prefs.exceptionCardFor(this, ContactFilter.digitsOf(number));
        if (sub == SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            // Иначе карта по умолчанию; если карта одна, звоним без выбора.
            sub = single ? SubscriptionManager.INVALID_SUBSCRIPTION_ID
                    : Prefs.simSubscriptionId(this);
        }
        boolean speaker = Prefs.speakerOn(this);
        QLog.write("звонок", number
                + "; одна карта: " + single
                + "; карта: " + (sub == SubscriptionManager.INVALID_SUBSCRIPTION_ID
                        ? "спрашивать" : String.valueOf(sub))
                + "; громкая: " + speaker);

        // With a chosen card, Sims.placeOn is tried first; if it reports failure, the code falls
        // through to the ACTION_CALL intent with card extras.
        if (sub != SubscriptionManager.INVALID_SUBSCRIPTION_ID
                && Sims.placeOn(this, uri, sub, speaker)) {
            QLog.write("звонок", "набор через Telecom");
            afterStartingCall(speaker);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CALL, uri);
        if (sub != SubscriptionManager.INVALID_SUBSCRIPTION_ID) {
            Sims.putSimExtra(this, intent, sub);
            Sims.putSlotExtra(this, intent, sub);
        }
        if (speaker) Speakerphone.mark(intent);
        try {
            startActivity(intent);
            afterStartingCall(speaker);
        } catch (ActivityNotFoundException | SecurityException e) {
            try {
                startActivity(new Intent(Intent.ACTION_DIAL, uri));
                finish();
            } catch (Throwable fallbackFault) {
                callFailed(fallbackFault.getMessage());
            }
        }
    }

    /** Что делать после того, как вызов отдан телефону. */
    private void afterStartingCall(boolean speaker) {
        // Without speakerphone the screen closes right away; with it, CallAudio.arm runs and the
        // screen closes 8 seconds later.
        if (!speaker) {
            finish();
            return;
        }
        // С громкой связью готовим звук и закрываемся через 8 секунд.
        CallAudio.arm(this);
        new Handler(getMainLooper()).postDelayed(this::finish, 8_000L);
    }

    /** Позвонить не удалось: показываем и озвучиваем причину. */
    private void callFailed(String reason) {
        // Both flags are reset so the app can take commands again. The reason is only spoken;
        // listening does not restart by itself.
        callStarted = false;
        leaving = false;
        if (reason == null || reason.trim().isEmpty()) reason = "телефон не принял номер";
        setStatus("Не удалось позвонить: " + reason);
        speak("Не удалось позвонить. " + reason, null);
    }

    /**
     * Запасной вариант, когда службы распознавания нет: системное окно распознавания речи.
     * Если и его нет, озвучиваем отказ.
     */
    private void startSystemRecognition() {
        // listening is set before the window opens; the answer returns through onActivityResult,
        // and no watchdog is armed for this path.
        if (leaving || isFinishing() || !foreground) return;
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, "ru-RU");
        intent.putExtra(RecognizerIntent.EXTRA_PROMPT, "Назовите имя или номер");
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 8);
        setStatus("Слушаю…");
        listening = true;
        updateListen();
        QLog.write("слушаю", "через системное окно распознавания");
        try {
            startActivityForResult(intent, REQ_SPEECH_UI);
        } catch (Throwable fault) {
            setStatus("На телефоне нет распознавания речи");
            speak("На телефоне нет распознавания речи", null);
        }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Only the recognition window's answer is handled here. Any non-OK result or missing data
        // counts as not recognized and goes to retry.
        if (code != REQ_SPEECH_UI) return;
        QLog.write("слушаю", "ответ системного окна: " + result);
        cancelWatchdog();
        if (leaving || isFinishing()) return;
        if (result == RESULT_OK && data != null) {
            handleHypotheses(data.getStringArrayListExtra(
                    RecognizerIntent.EXTRA_RESULTS));
        } else {
            notRecognized();
        }
    }

    // ---- служебное ----

    /** Пересоздаёт голос, если его настройки изменились. */
    private void refreshSpeaker() {
        // The voice is rebuilt only when its settings key has changed; the old one is shut down
        // first so two engines never run at once.
        String key = Prefs.speakerKey(this);
        if (speaker != null && key.equals(speakerKey)) return;
        if (speaker != null) speaker.shutdown();
        speakerKey = key;
        speaker = new Speaker(this, Prefs.engine(this), Prefs.rate(this),
                Prefs.pitch(this), Prefs.stream(this));
    }

    private void updateListen() {
        // Guard for calls made before the button exists.
        if (listenButton == null) return;
        listenButton.setText(listening ? R.string.button_stop : R.string.button_listen);
    }

    private void stopListeningByUser() {
        // Raising round also invalidates any watchdog that was already posted. A user stop does
        // not restart listening; the button does.
        round++;
        cancelWatchdog();
        stopRecognizer();
        setStatus(getString(R.string.listening_stopped));
        QLog.write("слушаю", "остановлено владельцем");
    }

    /** Понятное название ошибки распознавания — для журнала. */
    private static String errorName(int error) {
        // Used only in log lines; unlisted codes appear by their number.
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO: return "звук";
            case SpeechRecognizer.ERROR_CLIENT: return "отменено нами";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "нет разрешения";
            case SpeechRecognizer.ERROR_NETWORK: return "сеть";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "сеть долго";
            case SpeechRecognizer.ERROR_NO_MATCH: return "не разобрал";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "занято";
            case SpeechRecognizer.ERROR_SERVER: return "сервер";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "молчание";
            default: return "код " + error;
        }
    }

    private void stopRecognizer() {
        // The button label is updated at once, even when there is no recognizer to cancel.
        boolean wasListening = listening;
        listening = false;
        updateListen();
        if (recognizer != null) {
            // После cancel() сервис может прислать ошибку CLIENT — помечаем её как ожидаемую.
            // An idle recognizer sends none, so only an open round marks it.
            if (wasListening) ignoreClientError = true;
            try { recognizer.cancel(); } catch (Throwable ignored) { }
        }
    }

    private void resetRecognizer() {
        // The next startListening sees null and creates a new recognizer.
        if (recognizer == null) return;
        try { recognizer.destroy(); } catch (Throwable ignored) { }
        recognizer = null;
    }

    private void cancelWatchdog() {
        if (watchdog != null) {
            handler.removeCallbacks(watchdog);
            watchdog = null;
        }
    }

    private void setStatus(String text) {
        // Every status change is also written to the log.
        QLog.write("состояние", text);
        statusView.setText(text);
    }

    private void speak(String message, Runnable then) {
        // Каждую произнесённую фразу пишем в журнал.
        QLog.write("голос", message);
        // A null then means nothing happens after the phrase, so listening does not resume.
        if (speaker != null) speaker.say(message, then);
    }
}
