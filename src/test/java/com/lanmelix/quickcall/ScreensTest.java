/*
 * Robolectric walk-throughs of the screens reached from the main screen's settings button:
 * settings, SIM choice and per-card exceptions, per-contact number choice with file import and
 * export, the notification switch, and the log. setUp fills the fake contacts table through
 * Device.setUp; helpers open each screen by clicking its button and building the started activity,
 * and said() makes the latest TextToSpeech ready so queued speech can be read. Several tests end
 * by making the main screen hear a phrase, showing that a choice saved on one screen changes what
 * is dialled.
 */
package com.lanmelix.quickcall;

import static com.lanmelix.quickcall.Device.MAMA;
import static com.lanmelix.quickcall.Device.hear;
import static com.lanmelix.quickcall.Device.idle;
import static com.lanmelix.quickcall.Device.listening;
import static com.lanmelix.quickcall.Device.twoCards;
import static com.lanmelix.quickcall.Device.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.speech.tts.TextToSpeech;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.Switch;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The settings, SIM, numbers, notification and log screens, each reached from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    private Application app;
    private TableProvider contacts;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Device.setUp returns the table that stands behind the contacts provider; the rows added
        // below are what every screen reads.
        contacts = Device.setUp(app);
        Prefs.setIntroShown(app, true);
        // In display-name order, as the contacts provider gives them.
        contacts.row(Phone.DISPLAY_NAME, "Дядя Коля", Phone.NUMBER, "333-33-33",
                        Phone.TYPE, Phone.TYPE_HOME)
                .row(Phone.DISPLAY_NAME, "Дядя Коля", Phone.NUMBER, "444-44-44",
                        Phone.TYPE, Phone.TYPE_MOBILE)
                .row(Phone.DISPLAY_NAME, "Мама", Phone.NUMBER, MAMA,
                        Phone.TYPE, Phone.TYPE_MOBILE)
                .row(Phone.DISPLAY_NAME, "Папа", Phone.NUMBER, "8 900 111-11-11",
                        Phone.TYPE, Phone.TYPE_MOBILE)
                .row(Phone.DISPLAY_NAME, "Папа", Phone.NUMBER, "8 900 222-22-22",
                        Phone.TYPE, Phone.TYPE_WORK);
    }

    // ---- helpers ----

    /** Clicks a button and builds the screen it opens. */
    private static <T extends Activity> ActivityController<T> open(Activity from, int button,
                                                                 Class<T> screen) {
        // The screen is built from the very intent the click started, after idle() lets posted
        // work finish; the assertion catches a button that opens the wrong screen.
        from.findViewById(button).performClick();
        idle();
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // setup() takes the screen through create, start and resume.
        return Robolectric.buildActivity(screen, intent).setup();
    }

    /**
     * Kept in a field so a test can restart the main screen after leaving settings.
     */
    private ActivityController<MainActivity> main;

    private SettingsActivity settings() {
        main = Robolectric.buildActivity(MainActivity.class).setup();
        SettingsActivity settings = open(main.get(), R.id.settings, SettingsActivity.class).get();
        // The main screen is paused and stopped, as it is while settings covers it.
        main.pause().stop();
        idle();
        return settings;
    }

    /** The latest voice is made ready, so what was asked of it is spoken. */
    private static String said() {
        // A TextToSpeech must already exist; firing onInit with SUCCESS and idling lets the screen
        // speak what it queued, and the last spoken text is returned.
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        idle();
        return shadowOf(tts).getLastSpokenText();
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idle();
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The main screen hears a phrase. */
    private MainActivity mainHears(String phrase) throws InterruptedException {
        // Device.listening gives a main screen ready for speech, and hear delivers the phrase to
        // it.
        MainActivity activity = listening(app);
        hear(phrase);
        return activity;
    }

    // ---- settings ----

    @Test
    public void settingsAreSavedAndTheMainScreensNextVoiceUsesThem() throws Exception {
        // A fake engine that answers the TTS service intent is registered, so the voice list holds
        // the system entry plus this one.
        ComponentName engine = new ComponentName("org.example.tts", "org.example.tts.Engine");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(engine);
        shadowOf(app.getPackageManager()).addIntentFilterForService(engine,
                new IntentFilter(TextToSpeech.Engine.INTENT_ACTION_TTS_SERVICE));
        SettingsActivity settings = settings();
        Spinner voice = settings.findViewById(R.id.voice);
        assertEquals(app.getString(R.string.voice_system), voice.getItemAtPosition(0).toString());
        assertEquals(2, voice.getCount());

        // The asserted pairs fit value = 0.5 + progress × 0.05: rate 15 gives 1.25 and pitch 5
        // gives 0.75.
        voice.setSelection(1);
        ((Spinner) settings.findViewById(R.id.stream)).setSelection(3);
        ((SeekBar) settings.findViewById(R.id.rate)).setProgress(15);
        ((SeekBar) settings.findViewById(R.id.pitch)).setProgress(5);
        // Choices are saved as they change; idle() lets the spinner listeners run before Prefs are
        // read.
        idle();
        assertEquals("org.example.tts", Prefs.engine(app));
        assertEquals(3, Prefs.stream(app));
        assertEquals(1.25f, Prefs.rate(app), 0.001f);
        assertEquals(0.75f, Prefs.pitch(app), 0.001f);

        TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // Coming back to the main screen must create a new TextToSpeech for the saved engine.
        main.restart().resume();
        TextToSpeech next = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertNotSame(before, next);
        assertEquals("org.example.tts", ReflectionHelpers.getField(next, "mRequestedEngine"));
        // Rate and pitch reach the engine once it is ready, scaled to percent, so 1.25 becomes 125
        // and 0.75 becomes 75.
        shadowOf(next).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        Bundle params = ReflectionHelpers.getField(next, "mParams");
        assertEquals(125, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
        assertEquals(75, params.getInt(TextToSpeech.Engine.KEY_PARAM_PITCH));
    }

    @Test
    public void theSampleSpeaksWithTheValuesOnScreen() {
        SettingsActivity settings = settings();
        ((SeekBar) settings.findViewById(R.id.rate)).setProgress(20);
        // The sample speaks with the value on screen: progress 20 gives 1.5, sent as 150.
        settings.findViewById(R.id.sample).performClick();
        TextToSpeech probe = ShadowTextToSpeech.getLastTextToSpeechInstance();
        assertEquals("Так звучит выбранный синтезатор речи.", said());
        Bundle params = ReflectionHelpers.getField(probe, "mParams");
        assertEquals(150, params.getInt(TextToSpeech.Engine.KEY_PARAM_RATE));
    }

    @Test
    public void settingsButtonsOpenTheirScreensAndTheSwitchIsSaved() {
        SettingsActivity settings = settings();
        ((Switch) settings.findViewById(R.id.speaker)).performClick();
        // The switch is saved on the tap itself.
        assertTrue(Prefs.speakerOn(app));
        open(settings, R.id.sim, SimActivity.class);
        open(settings, R.id.numbers, NumbersActivity.class);
        open(settings, R.id.activation, ActivationActivity.class);
        open(settings, R.id.log, LogActivity.class);
        // The author button leaves the app through an https view intent.
        settings.findViewById(R.id.author).performClick();
        Intent author = shadowOf(settings).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, author.getAction());
        assertEquals("https", author.getData().getScheme());
    }

    @Test
    public void theSimButtonShowsTheChosenCard() {
        twoCards(app, false);
        main = Robolectric.buildActivity(MainActivity.class).setup();
        ActivityController<SettingsActivity> settings =
                open(main.get(), R.id.settings, SettingsActivity.class);
        // No card is chosen yet, so the summary shows the ask text.
        assertEquals(app.getString(R.string.sim_summary_ask), text(settings.get(), R.id.sim));

        // Child 2 is the second card, since child 0 is the always-ask option; pausing and resuming
        // settings redraws its summary.
        SimActivity sim = open(settings.get(), R.id.sim, SimActivity.class).get();
        ((RadioButton) ((RadioGroup) sim.findViewById(R.id.sim_group)).getChildAt(2))
                .performClick();
        settings.pause().resume();
        assertEquals("SIM для звонков: SIM 2 — Бета", text(settings.get(), R.id.sim));

        // With no active subscriptions the saved card is missing, and the summary says so.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos();
        settings.pause().resume();
        assertEquals(app.getString(R.string.sim_summary_missing), text(settings.get(), R.id.sim));
    }

    // ---- SIM ----

    @Test
    public void theSimScreenListsCardsInSlotOrderAndSavesATap() {
        twoCards(app, false);
        SimActivity sim = open(settings(), R.id.sim, SimActivity.class).get();
        RadioGroup group = sim.findViewById(R.id.sim_group);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < group.getChildCount(); i++) {
            titles.add(((RadioButton) group.getChildAt(i)).getText().toString());
        }
        assertEquals(Arrays.asList("Всегда спрашивать", "SIM 1 — Альфа (Работа)", "SIM 2 — Бета"),
                titles);
        // Tapping child 2 saves subscription 5, and the hint names SIM 1, the card the exceptions
        // are dialled on.
        group.getChildAt(2).performClick();
        assertEquals(5, Prefs.simSubscriptionId(app));
        assertEquals("Эти номера звоню с карты SIM 1 — Альфа (Работа)",
                text(sim, R.id.sim_exceptions_hint));
        // Child 0 stores -1, and adding exceptions is then disabled.
        group.getChildAt(0).performClick();
        assertEquals(-1, Prefs.simSubscriptionId(app));
        assertFalse(sim.findViewById(R.id.sim_add).isEnabled());
    }

    @Test
    public void oneCardIsCheckedAndLocked() {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0)
                        .buildSubscriptionInfo());
        SimActivity sim = open(settings(), R.id.sim, SimActivity.class).get();
        RadioGroup group = sim.findViewById(R.id.sim_group);
        // The only card is checked and the ask option is disabled, so the choice cannot be undone.
        assertTrue(((RadioButton) group.getChildAt(1)).isChecked());
        assertFalse(group.getChildAt(0).isEnabled());
        assertEquals(app.getString(R.string.sim_one_card), text(sim, R.id.sim_exceptions_hint));
    }

    @Test
    public void anExceptionAddedOnTheSimScreenIsDialledOnTheOtherCard() throws Exception {
        twoCards(app, false);
        SimActivity sim = open(settings(), R.id.sim, SimActivity.class).get();
        ((RadioGroup) sim.findViewById(R.id.sim_group)).getChildAt(2).performClick();
        // rows shows the exceptions saved for the chosen card, one child per rule.
        LinearLayout rows = sim.findViewById(R.id.sim_rows);

        // A typed number without digits is refused.
        sim.findViewById(R.id.sim_add).performClick();
        // Item 0 types a number by hand; text with no digits gets a toast instead of a rule.
        shadowOf(dialog()).clickOnItem(0);
        ((EditText) shadowOf(dialog()).getView()).setText("мама");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.sim_number_empty), ShadowToast.getTextOfLatestToast());

        sim.findViewById(R.id.sim_add).performClick();
        shadowOf(dialog()).clickOnItem(0);
        ((EditText) shadowOf(dialog()).getView()).setText("8 912 123-45-67");
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("8 912 123-45-67", ((TextView) rows.getChildAt(0)).getText().toString());

        // The same number from the contacts relabels the rule.
        sim.findViewById(R.id.sim_add).performClick();
        // Item 1 picks from the contacts; Мама's number is item 2 of that list.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals("Мама — " + MAMA, shadowOf(dialog()).getItems()[2]);
        shadowOf(dialog()).clickOnItem(2);
        // Мама's number is the one already typed, so the single row stays and takes the contact's
        // label.
        assertEquals(1, rows.getChildCount());
        assertEquals("Мама — " + MAMA,
                ((TextView) rows.getChildAt(0)).getText().toString());

        // twoCards is set up again with true before dialling, and the call that follows goes
        // through TelecomManager.
        twoCards(app, true);
        TelecomManager tm = app.getSystemService(TelecomManager.class);
        mainHears("мама");
        PhoneAccountHandle used = shadowOf(tm).getOnlyOutgoingCall().extras
                .getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE);
        // Card 5 is chosen but Мама is an exception, so the call goes out on account 3, the other
        // card.
        assertEquals("3", used.getId());
    }

    @Test
    public void aLongPressDeletesAnException() {
        twoCards(app, false);
        Prefs.setSimSubscriptionId(app, 5);
        Prefs.setSimExceptions(app, 5, List.<String[]>of(new String[] {"79121234567", "Мама"},
                new String[] {"3334455", "Дом"}));
        SimActivity sim = open(settings(), R.id.sim, SimActivity.class).get();
        LinearLayout rows = sim.findViewById(R.id.sim_rows);
        // A long press asks first; only the positive button deletes, and the remaining rule stays
        // saved.
        rows.getChildAt(0).performLongClick();
        click(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, rows.getChildCount());
        assertEquals("3334455", Prefs.simExceptions(app, 5).get(0)[0]);
    }

    // ---- numbers ----

    private NumbersActivity numbers() throws InterruptedException {
        NumbersActivity numbers = open(settings(), R.id.numbers, NumbersActivity.class).get();
        LinearLayout list = numbers.findViewById(R.id.contacts_list);
        // The list fills after setup, so the helper polls until the first row appears.
        waitFor(() -> list.getChildCount() > 0);
        return numbers;
    }

    private static List<String> rows(NumbersActivity numbers) {
        LinearLayout list = numbers.findViewById(R.id.contacts_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(((TextView) list.getChildAt(i)).getText().toString());
        }
        return rows;
    }

    @Test
    public void theNumbersScreenListsPeopleWithSeveralNumbersAndSearches() throws Exception {
        NumbersActivity numbers = numbers();
        // The first row counts people still without a choice; Мама, with one number, is not
        // listed.
        assertEquals(Arrays.asList("Номер не выбран: 2", "Дядя Коля — 2 номера, спрашиваю",
                "Папа — 2 номера, спрашиваю"), rows(numbers));
        EditText search = numbers.findViewById(R.id.numbers_search);
        // Search ignores case and also matches digits, so 444 finds Дядя Коля by his second
        // number.
        search.setText("ПАП");
        assertEquals(Arrays.asList("Номер не выбран: 1", "Папа — 2 номера, спрашиваю"),
                rows(numbers));
        search.setText("444");
        assertEquals("Дядя Коля — 2 номера, спрашиваю", rows(numbers).get(1));
        search.setText("тётя");
        assertTrue(rows(numbers).isEmpty());
        // With nothing found the list is empty and a separate text says so.
        assertEquals(app.getString(R.string.numbers_found_none), text(numbers, R.id.numbers_empty));
    }

    @Test
    public void theNumberChosenForAContactIsTheOneTheMainScreenDials() throws Exception {
        NumbersActivity numbers = numbers();
        ((LinearLayout) numbers.findViewById(R.id.contacts_list)).getChildAt(2).performClick();
        // Row 2 is Папа; from 1 up, dialog item n saves rule n−1, so item 2 saves "1", and item 0
        // clears the rule.
        shadowOf(dialog()).clickOnItem(2);
        // A person with a choice moves above the header, which now counts one.
        assertEquals(Arrays.asList("Папа — 2 номера, звоню: рабочий, 8 900 222-22-22",
                "Номер не выбран: 1", "Дядя Коля — 2 номера, спрашиваю"), rows(numbers));
        assertEquals("1", Prefs.numberRule(app, "папа"));
        assertEquals("Выбран номер: 1", text(numbers, R.id.numbers_count));

        MainActivity activity = mainHears("папа");
        // The main screen now dials the chosen number directly.
        assertEquals("tel:89002222222",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // The first item takes the choice back.
        ((LinearLayout) numbers.findViewById(R.id.contacts_list)).getChildAt(0).performClick();
        shadowOf(dialog()).clickOnItem(0);
        assertNull(Prefs.numberRule(app, "папа"));
        assertEquals("Выбран номер: 0", text(numbers, R.id.numbers_count));
    }

    @Test
    public void alwaysFirstAppliesToAllAndResetClearsTheChoices() throws Exception {
        Prefs.setNumberRule(app, "папа", "1");
        NumbersActivity numbers = numbers();
        ((Switch) numbers.findViewById(R.id.numbers_first)).performClick();
        // Always-first overrides the saved rule on the row and disables the reset button.
        assertTrue(Prefs.alwaysFirst(app));
        assertEquals("Папа — 2 номера, звоню на первый", rows(numbers).get(1));
        assertFalse(numbers.findViewById(R.id.numbers_reset).isEnabled());

        ((Switch) numbers.findViewById(R.id.numbers_first)).performClick();
        // With the switch off again, reset clears the saved rule and announces it by voice.
        numbers.findViewById(R.id.numbers_reset).performClick();
        assertNull(Prefs.numberRule(app, "папа"));
        assertEquals(app.getString(R.string.numbers_reset_done), said());
    }

    @Test
    public void exportWritesTheChoicesToTheChosenFile() throws Exception {
        NumbersActivity numbers = numbers();
        numbers.findViewById(R.id.numbers_more).performClick();
        // Item 1 exports; with no choices no file is asked for and the voice reports it.
        shadowOf(dialog()).clickOnItem(1);
        assertEquals(app.getString(R.string.numbers_export_empty), said());

        Prefs.setNumberRule(app, "папа", "1");
        numbers.findViewById(R.id.numbers_more).performClick();
        shadowOf(dialog()).clickOnItem(1);
        Intent picker = shadowOf(numbers).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.getAction());
        Uri file = Uri.parse("content://org.example.docs/numbers.json");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream for the chosen file is registered before the result arrives, so the written
        // JSON lands in out.
        shadowOf(app.getContentResolver()).registerOutputStream(file, out);
        TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(numbers).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        // Writing finishes later; a new TextToSpeech instance marks the spoken report, so the test
        // waits for it.
        waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != before);
        String json = out.toString(StandardCharsets.UTF_8);
        // The exported text puts a space after the colon, so the match is written that way.
        assertTrue(json, json.contains("\"digits\": \"89002222222\""));
        assertEquals("Сохранено в файл: 1", said());
    }

    private String importFile(NumbersActivity numbers, String text) throws Exception {
        numbers.findViewById(R.id.numbers_more).performClick();
        shadowOf(dialog()).clickOnItem(0);
        Intent picker = shadowOf(numbers).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        // hashCode gives each text its own address, so each import reads a stream of its own.
        Uri file = Uri.parse("content://org.example.docs/" + text.hashCode());
        shadowOf(app.getContentResolver()).registerInputStream(file,
                new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        TextToSpeech before = ShadowTextToSpeech.getLastTextToSpeechInstance();
        shadowOf(numbers).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(file));
        waitFor(() -> ShadowTextToSpeech.getLastTextToSpeechInstance() != before);
        return said();
    }

    @Test
    public void importRestoresChoicesByDigitsAndRefusesOtherFiles() throws Exception {
        NumbersActivity numbers = numbers();
        // A refused file is announced with a fixed prefix followed by NumberRulesFile's own error
        // text.
        assertEquals("Файл не загружен: файл не читается как список приложения",
                importFile(numbers, "not json"));
        assertEquals("Файл не загружен: в файле не список номеров этого приложения",
                importFile(numbers, "{\"kind\": \"other\", \"rules\": []}"));

        String good = "{\"kind\": \"contactNumbers\", \"rules\": ["
                + "{\"key\": \"папа\", \"index\": 0, \"digits\": \"89002222222\"}]}";
        assertEquals("Загружено из файла: 1 из 1", importFile(numbers, good));
        assertEquals("1", Prefs.numberRule(app, "папа"));

        String partly = "{\"kind\": \"contactNumbers\", \"rules\": ["
                + "{\"key\": \"папа\", \"index\": 1},"
                + "{\"key\": \"дядя коля\", \"index\": 5, \"digits\": \"999\"}]}";
        // Папа's index 1 applies, but the uncle has no sixth number and no 999, so one of two is
        // reported.
        assertEquals("Загружено только 1 из 2: остальных номеров нет", importFile(numbers, partly));
    }

    // ---- notification ----

    @Test
    public void theNotificationSwitchShowsAndHidesTheNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivationActivity activation =
                open(settings(), R.id.activation, ActivationActivity.class).get();
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        Switch notify = activation.findViewById(R.id.notify);
        // Turning the switch on posts the notification at once.
        notify.performClick();
        assertTrue(Prefs.notifyOn(app));
        Notification shown = shadowOf(nm).getAllNotifications().get(0);
        assertEquals(app.getString(R.string.notify_text),
                shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());

        // The main screen brings it back at its start while the switch is on.
        nm.cancelAll();
        Robolectric.buildActivity(MainActivity.class).setup();
        // One notification, not a second copy, is expected after the rebuild.
        assertEquals(1, shadowOf(nm).size());

        notify.performClick();
        assertFalse(Prefs.notifyOn(app));
        // Turning the switch off cancels it.
        assertEquals(0, shadowOf(nm).size());
    }

    @Test
    public void aRefusedNotificationPermissionTurnsTheSwitchBackOff() {
        shadowOf(app).denyPermissions(Manifest.permission.POST_NOTIFICATIONS);
        ActivationActivity activation =
                open(settings(), R.id.activation, ActivationActivity.class).get();
        Switch notify = activation.findViewById(R.id.notify);
        notify.performClick();
        String[] asked = shadowOf(activation).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, asked[0]);
        // The denial (-1, the platform's PERMISSION_DENIED) is fed straight back, and the switch,
        // the preference and the notifications all end up off.
        activation.onRequestPermissionsResult(77, asked, new int[] {-1});
        assertFalse(notify.isChecked());
        assertFalse(Prefs.notifyOn(app));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());
    }

    // ---- log ----

    @Test
    public void theLogRecordsTheMainScreenAndIsSentThroughTheChooser() {
        LogActivity log = open(settings(), R.id.log, LogActivity.class).get();
        log.findViewById(R.id.log_send).performClick();
        // With nothing recorded, send only shows a toast.
        assertEquals(app.getString(R.string.log_empty), ShadowToast.getTextOfLatestToast());

        Switch recording = log.findViewById(R.id.log_switch);
        recording.performClick();
        assertTrue(Prefs.logOn(app));
        // Building the main screen while recording writes its entry to the log.
        Robolectric.buildActivity(MainActivity.class).setup();

        // Sending turns recording off first, so the line for that is inside the sent text.
        log.findViewById(R.id.log_send).performClick();
        assertFalse(recording.isChecked());
        assertFalse(Prefs.logOn(app));
        Intent chooser = shadowOf(log).getNextStartedActivity();
        // The log text travels in an ACTION_SEND intent wrapped in a chooser.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("экран: главный экран открыт"));
        assertTrue(text, text.contains("лог: запись выключена"));
    }

    @Test
    public void anUncaughtExceptionIsWrittenToTheLog() {
        Thread.UncaughtExceptionHandler saved = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // Cleared so installCrash starts from no default handler; the finally block puts the
            // runner's handler back for later tests.
            Thread.setDefaultUncaughtExceptionHandler(null);
            QLog.start(app);
            QLog.installCrash(app);
            // The handler is called directly and must write the exception's class and message
            // after the падение label.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(),
                    new IllegalStateException("сломалось"));
            String log = QLog.read(app);
            assertTrue(log, log.contains("падение: java.lang.IllegalStateException: сломалось"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(saved);
        }
    }
}
