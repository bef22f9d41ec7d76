/*
 * Runs MainActivity end to end on the device that Device sets up. Every test starts with the four
 * permissions granted, a recognition service and one contact, «Мама». It then starts the screen,
 * feeds it heard phrases, recognizer errors, clicks or dialog choices, and checks the text spoken,
 * the status line, the activity started, any Telecom call and whether the screen finishes. The
 * groups cover starting, calling by name, spoken numbers, calling back, commands, errors, and how
 * the call is placed, including the SIM card and the speakerphone.
 */
package com.lanmelix.quickcall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.lanmelix.quickcall.Device.MAMA;
import static com.lanmelix.quickcall.Device.hear;
import static com.lanmelix.quickcall.Device.idle;
import static com.lanmelix.quickcall.Device.idleFor;
import static com.lanmelix.quickcall.Device.listening;
import static com.lanmelix.quickcall.Device.twoCards;
import static com.lanmelix.quickcall.Device.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTelecomManager;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private Application app;
    private TableProvider contacts;
    /**
     * Set by start(). startedCall reads the next started activity from this field, so it must hold
     * the screen the test is driving.
     */
    private MainActivity activity;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        contacts = Device.setUp(app);
        // The contact every test can reach; tests that need more contacts add rows to the same
        // provider.
        contacts.row(Phone.DISPLAY_NAME, "Мама", Phone.NUMBER, MAMA, Phone.TYPE, Phone.TYPE_MOBILE);
    }

    static String status(MainActivity activity) {
        return ((TextView) activity.findViewById(R.id.status)).getText().toString();
    }

    /**
     * A test may call this twice; the field then holds the newer screen and later checks apply to
     * it.
     */
    private MainActivity start() throws InterruptedException {
        activity = listening(app);
        return activity;
    }

    /**
     * The engine the newest screen built.
     */
    private ShadowTextToSpeech voice() {
        return shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
    }

    private static ShadowSpeechRecognizer recognizer() {
        return shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    /**
     * Takes the next started intent off the queue, so a second call sees a later one. If nothing
     * was started it throws instead of failing an assert.
     */
    private Intent startedCall() {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, intent.getAction());
        return intent;
    }

    private ShadowTelecomManager telecom() {
        return shadowOf(app.getSystemService(TelecomManager.class));
    }

    // ---- start ----

    @Test
    public void firstRunShowsIntroThenListens() throws Exception {
        // The intro has not been marked as shown, so the first start must show the dialog.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog intro = ShadowAlertDialog.getLatestAlertDialog();
        ((CheckBox) intro.findViewById(R.id.intro_check)).setChecked(true);
        intro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Gives the screen 2 s of looper time after the dialog closes to reach listening.
        idleFor(2000);
        assertEquals("Слушаю…", status(activity));

        // "Don't show again" was ticked: the next start goes straight to listening.
        ShadowAlertDialog.reset();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> "Слушаю…".equals(status(activity)));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void withoutPermissionsAsksThenShowsHelp() throws Exception {
        // Denying all four makes the screen request them on creation, in the order the assert
        // checks.
        shadowOf(app).denyPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CALL_LOG);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertArrayEquals(new String[] {Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CALL_LOG}, asked);

        // Every result is -1, PackageManager.PERMISSION_DENIED.
        activity.onRequestPermissionsResult(1, asked, new int[] {-1, -1, -1, -1});
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog help = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Нужны разрешения", shadowOf(help).getTitle());
        while (shadowOf(activity).getNextStartedActivity() != null) continue;
        help.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.lanmelix.quickcall", settings.getDataString());
    }

    // ---- call by name ----

    @Test
    public void callsTheOnePersonNamed() throws Exception {
        start();
        // The dative «маме» reaches the contact through stem: «маме» loses «е» and «мама» loses
        // «а», so both give «мам».
        hear("маме");
        assertEquals("Звоню. Мама", voice().getLastSpokenText());
        // The call data keeps the leading plus and drops spaces and dashes; the screen finishes
        // once the call is started.
        assertEquals("tel:+79121234567", startedCall().getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void severalPeopleGiveAListAndATapCalls() throws Exception {
        // Two contacts share the first name, so «саша» matches both.
        contacts.row(Phone.DISPLAY_NAME, "Саша Петров", Phone.NUMBER, "111-22-33",
                        Phone.TYPE, Phone.TYPE_MOBILE)
                .row(Phone.DISPLAY_NAME, "Саша Иванов", Phone.NUMBER, "444-55-66",
                        Phone.TYPE, Phone.TYPE_MOBILE);
        start();
        hear("саша");
        ShadowAlertDialog list = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Кому позвонить?", list.getTitle());
        // Item 1 is Саша Петров, although his row was added first: the list order is not the order
        // of the rows.
        list.clickOnItem(1);
        idle();
        assertEquals("Звоню. Саша Петров", voice().getLastSpokenText());
        // A number without a plus is dialled as bare digits.
        assertEquals("tel:1112233", startedCall().getDataString());
    }

    @Test
    public void aPersonWithSeveralNumbersUsesTheSavedRuleOrAsks() throws Exception {
        // One name with a mobile and a work number. Without a saved rule the screen asks which
        // number to call.
        contacts.row(Phone.DISPLAY_NAME, "Папа", Phone.NUMBER, "8 900 111-11-11",
                        Phone.TYPE, Phone.TYPE_MOBILE)
                .row(Phone.DISPLAY_NAME, "Папа", Phone.NUMBER, "8 900 222-22-22",
                        Phone.TYPE, Phone.TYPE_WORK);
        start();
        hear("папа");
        ShadowAlertDialog numbers = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
        assertEquals("Папа", numbers.getTitle());
        numbers.clickOnItem(1);
        assertEquals("tel:89002222222", startedCall().getDataString());

        // A rule saved under the key «папа» with "1" picks the second number, the work one,
        // without asking. The spoken confirmation then adds its type, «рабочий».
        Prefs.setNumberRule(app, "папа", "1");
        start();
        hear("папа");
        assertEquals("Звоню. Папа, рабочий", voice().getLastSpokenText());
        assertEquals("tel:89002222222", startedCall().getDataString());
    }

    // ---- numbers ----

    @Test
    public void aSpokenNumberThatAContactHoldsCallsTheContact() throws Exception {
        start();
        // phoneDigits builds the groups 8, 912, 123, 45, 67, which give 89121234567. sameNumber
        // matches Mama's 79121234567 on the last ten digits, 9121234567, so the contact is called,
        // on the contact's stored number.
        hear("восемь девятьсот двенадцать сто двадцать три сорок пять шестьдесят семь");
        assertEquals("Звоню. Мама", voice().getLastSpokenText());
        assertEquals("tel:+79121234567", startedCall().getDataString());
    }

    @Test
    public void anUnknownNumberIsDialled() throws Exception {
        start();
        // The confirmation speaks the number grouped as «+7 900 555-66-77», while the call data
        // has only the plus and the digits.
        hear("+7 900 555-66-77");
        assertEquals("Звоню на номер +7 900 555-66-77", voice().getLastSpokenText());
        assertEquals("tel:+79005556677", startedCall().getDataString());
    }

    @Test
    public void twoDigitsAreNotANumberAndListeningStartsAgain() throws Exception {
        start();
        SpeechRecognizer first = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // «два» and «пять» cannot join into one group, so phoneDigits gives only "25", and the
        // screen answers as if no contact had that name.
        hear("два пять");
        assertEquals("Такой контакт не найден. Слушаю ещё раз", voice().getLastSpokenText());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals("Слушаю…", status(activity));
        // Listening restarts on the same recognizer; no new one is built.
        assertEquals(first, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    // ---- call back ----

    @Test
    public void callBackCallsTheNewestCallByName() throws Exception {
        // No row has a date. The test expects the incoming row: its 89121234567 matches Mama on
        // the last ten digits, and the call goes to the number as the log stores it.
        Robolectric.setupContentProvider(TableProvider.class, CallLog.AUTHORITY)
                .row(CallLog.Calls.NUMBER, "-2", CallLog.Calls.TYPE, CallLog.Calls.MISSED_TYPE)
                .row(CallLog.Calls.NUMBER, "89121234567", CallLog.Calls.TYPE,
                        CallLog.Calls.INCOMING_TYPE)
                .row(CallLog.Calls.NUMBER, "3334455", CallLog.Calls.TYPE,
                        CallLog.Calls.OUTGOING_TYPE);
        start();
        hear("перезвони");
        // The callback answer arrives from background work, so the test waits for speech instead
        // of only idling the looper.
        waitFor(() -> voice().getLastSpokenText() != null);
        assertEquals("Перезваниваю. Мама", voice().getLastSpokenText());
        assertEquals("tel:89121234567", startedCall().getDataString());
    }

    @Test
    public void callBackWithAnEmptyLogSaysSoAndListensAgain() throws Exception {
        // The call log provider exists but has no rows.
        Robolectric.setupContentProvider(TableProvider.class, CallLog.AUTHORITY);
        start();
        hear("перезвони");
        waitFor(() -> voice().getLastSpokenText() != null);
        assertEquals("В журнале звонков нет ни входящих, ни исходящих вызовов. Слушаю ещё раз",
                voice().getLastSpokenText());
        assertEquals("Слушаю…", status(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    // ---- commands ----

    @Test
    public void theCloseCommandClosesTheApp() throws Exception {
        start();
        // Only the second hypothesis is a close command, yet it wins over the name «мама»: the
        // screen finishes and no call starts.
        hear("мама", "закрыть");
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void theSettingsCommandOpensSettings() throws Exception {
        start();
        // The heard word is capitalized here; the screen opens settings and stays open.
        hear("Настройки");
        assertEquals(SettingsActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(activity.isFinishing());
    }

    // ---- not recognized and errors ----

    @Test
    public void noMatchIsSaidAndListeningStartsAgain() throws Exception {
        start();
        // The idle runs the spoken message and the restart the error posts.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        idle();
        assertEquals(app.getString(R.string.voice_not_recognized), voice().getLastSpokenText());
        assertEquals("Слушаю…", status(activity));
    }

    @Test
    public void aBusyRecognizerIsBuiltAnewAndListensAgain() throws Exception {
        start();
        SpeechRecognizer busy = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        // On a busy recognizer the old one is destroyed and a new one is built before listening
        // again.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_RECOGNIZER_BUSY);
        idle();
        assertEquals("Распознавание занято. Слушаю ещё раз", voice().getLastSpokenText());
        assertTrue(shadowOf(busy).isDestroyed());
        assertNotSame(busy, ShadowSpeechRecognizer.getLatestSpeechRecognizer());
        assertEquals("Слушаю…", status(activity));
    }

    @Test
    public void aNetworkErrorIsOnlySaid() throws Exception {
        start();
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        // 20 s of looper time shows that listening does not start again after a network error; the
        // status keeps explaining why.
        idleFor(20000);
        assertEquals("Распознавание речи сейчас недоступно", voice().getLastSpokenText());
        assertEquals("Распознавание речи недоступно без сети", status(activity));
    }

    @Test
    public void aMessageThatCutsAnotherOffIsSaidOnce() throws Exception {
        start();
        // The engine is still speaking: it reports only what the test sends.
        UtteranceProgressListener reports = voice().getUtteranceProgressListener();
        ShadowTextToSpeech.getLastTextToSpeechInstance().setOnUtteranceProgressListener(null);
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NETWORK);
        // The listen button is pressed while the network message may still be playing, and the
        // no-match error then brings a second message.
        activity.findViewById(R.id.listen).performClick();
        recognizer().triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        // The network message is stopped by the new one.
        reports.onStop("quickcall1", true);
        idleFor(1000);
        assertEquals(List.of("Распознавание речи сейчас недоступно",
                app.getString(R.string.voice_not_recognized)), voice().getSpokenTextList());
    }

    @Test
    public void theListenButtonStopsAndRestarts() throws Exception {
        start();
        Button listen = activity.findViewById(R.id.listen);
        // While the screen listens, the button offers to stop.
        assertEquals(app.getString(R.string.button_stop), listen.getText().toString());
        listen.performClick();
        // The CLIENT error that follows our own cancel is not a fault.
        recognizer().triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        idleFor(20000);
        assertEquals(app.getString(R.string.listening_stopped), status(activity));
        assertEquals(app.getString(R.string.button_listen), listen.getText().toString());

        listen.performClick();
        assertEquals("Слушаю…", status(activity));
        assertEquals(app.getString(R.string.button_stop), listen.getText().toString());
    }

    @Test
    public void theCloseButtonAndBackCloseTheApp() throws Exception {
        // start() runs twice here: the close button ends the first screen and back ends the
        // second.
        start().findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());
        start().onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void withoutARecognitionServiceTheSystemWindowListens() throws Exception {
        // With the intent filter gone there is no recognition service, so the screen starts the
        // system recognition window for a result instead.
        shadowOf(app.getPackageManager()).clearIntentFilterForService(
                new ComponentName("org.example.asr", "org.example.asr.Service"));
        Prefs.setIntroShown(app, true);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        Intent window = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(RecognizerIntent.ACTION_RECOGNIZE_SPEECH, window.getAction());
        // listening() is not used here, so the voice is reported ready by hand.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(TextToSpeech.SUCCESS);

        Intent result = new Intent().putStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS,
                new ArrayList<>(List.of("мама")));
        // Returns the window's result as if the user had spoken «мама».
        shadowOf(activity).receiveResult(window, Activity.RESULT_OK, result);
        idle();
        assertEquals("tel:+79121234567", startedCall().getDataString());
    }

    // ---- dialling ----

    @Test
    public void twoCardsCallThroughTelecomOnTheDefaultCard() throws Exception {
        // Two cards with Telecom accounts, and subscription 5 (slot 1) saved as the default card.
        twoCards(app, true);
        Prefs.setSimSubscriptionId(app, 5);
        start();
        hear("мама");
        // The call goes through TelecomManager with the account handle for subscription 5, so no
        // activity is started.
        ShadowTelecomManager.OutgoingCallRecord call = telecom().getOnlyOutgoingCall();
        assertEquals(Uri.parse("tel:+79121234567"), call.address);
        PhoneAccountHandle handle =
                call.extras.getParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE);
        assertEquals("5", handle.getId());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void withoutATelecomAccountTheCardGoesIntoTheCallExtras() throws Exception {
        // No Telecom accounts this time: the call intent carries the slot of subscription 5, which
        // is 1, and Telecom places no call.
        twoCards(app, false);
        Prefs.setSimSubscriptionId(app, 5);
        start();
        hear("мама");
        assertEquals(1, startedCall().getIntExtra("com.android.phone.extra.slot", -1));
        assertTrue(telecom().getAllOutgoingCalls().isEmpty());
    }

    @Test
    public void oneCardForcesNoCard() throws Exception {
        // Only one active card. A saved subscription then adds neither a slot nor an account to
        // the call.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0)
                        .buildSubscriptionInfo());
        Prefs.setSimSubscriptionId(app, 3);
        start();
        hear("мама");
        Intent call = startedCall();
        assertFalse(call.hasExtra("com.android.phone.extra.slot"));
        assertFalse(call.hasExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE));
        assertTrue(telecom().getAllOutgoingCalls().isEmpty());
    }

    @Test
    public void aRefusedCallIntentOpensTheDialer() throws Exception {
        // With activity checks on, an intent that nothing resolves is refused. Only ACTION_DIAL
        // for this number has a resolver, so the refused call falls back to the dialer.
        shadowOf(app).checkActivities(true);
        Intent dial = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+79121234567"));
        ResolveInfo dialer = new ResolveInfo();
        dialer.activityInfo = new ActivityInfo();
        dialer.activityInfo.packageName = "org.example.dialer";
        dialer.activityInfo.name = "Dialer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(dial, dialer);
        start();
        hear("мама");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, started.getAction());
        assertEquals("tel:+79121234567", started.getDataString());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theSpeakerphoneSettingMarksTheCallAndTurnsTheSpeakerOn() throws Exception {
        // The call intent asks to start with the speakerphone. The screen stays open, turns the
        // speaker on within 1 s, and finishes within the next 8 s.
        Prefs.setSpeakerOn(app, true);
        start();
        hear("мама");
        assertTrue(startedCall().getBooleanExtra(
                TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, false));
        assertFalse(activity.isFinishing());
        idleFor(1000);
        assertTrue(app.getSystemService(AudioManager.class).isSpeakerphoneOn());
        idleFor(8000);
        assertTrue(activity.isFinishing());
    }
}
