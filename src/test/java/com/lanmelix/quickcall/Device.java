/*
 * Prepares a Robolectric device for the main-screen tests and drives it. setUp grants the app's
 * four permissions, registers a recognition service, and mounts TableProvider as the contacts
 * provider, which it returns so tests can add rows. listening needs setUp first: it marks the
 * intro as shown, builds the activity, waits until that activity has made its own recognizer, and
 * reports the voice as ready. hear then sends hypotheses to that newest recognizer. waitFor and
 * the idle helpers advance the main looper so work the activity posts runs before a test checks
 * anything.
 */
package com.lanmelix.quickcall;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionManager;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** The phone the tests run the app on: permissions, contacts, recognizer, cards and looper. */
final class Device {
    /**
     * Digits 79121234567 once spaces and dashes are dropped, which is why tests expect the call
     * data to be tel:+79121234567.
     */
    static final String MAMA = "+7 912 123-45-67";

    private Device() {}

    /** The app's permissions granted, a recognition service installed, an empty address book. */
    static TableProvider setUp(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_CONTACTS, Manifest.permission.CALL_PHONE,
                Manifest.permission.READ_CALL_LOG);
        // Any component will do, but it needs both the service entry and the RecognitionService
        // intent filter to be found as a recognition service.
        ComponentName asr = new ComponentName("org.example.asr", "org.example.asr.Service");
        shadowOf(app.getPackageManager()).addServiceIfNotPresent(asr);
        shadowOf(app.getPackageManager()).addIntentFilterForService(asr,
                new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        // The provider is registered under the contacts authority, so the app's contact queries
        // read the rows tests add to it.
        return Robolectric.setupContentProvider(TableProvider.class, ContactsContract.AUTHORITY);
    }

    /** Runs the main looper until the condition holds, letting background threads post back. */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // At most 1000 rounds. Each round sleeps 5 ms of real time so background threads can post,
        // then runs 20 ms of looper time.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(5);
            idleFor(20);
        }
        // If the condition never held, the test fails here.
        assertTrue(condition.getAsBoolean());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** The main screen started past its intro, listening, with its voice ready. */
    static MainActivity listening(Application app) throws InterruptedException {
        Prefs.setIntroShown(app, true);
        // Taken before the build so that waitFor can tell when the activity's own recognizer
        // exists; the comparison is by reference.
        SpeechRecognizer before = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> ShadowSpeechRecognizer.getLatestSpeechRecognizer() != before);
        // The test calls the engine's init listener with SUCCESS itself; from then on the screen
        // can speak and getLastSpokenText has something to report.
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).getOnInitListener()
                .onInit(TextToSpeech.SUCCESS);
        return activity;
    }

    /** The recognizer hears these hypotheses. */
    static void hear(String... phrases) {
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION,
                new ArrayList<>(Arrays.asList(phrases)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
        // Runs the work the activity posted while handling the results, so calls and spoken text
        // can be checked right after hear returns.
        idle();
    }

    /** Two cards, subscription 3 in slot 0 and 5 in slot 1, with Telecom accounts if asked. */
    static void twoCards(Application app, boolean accounts) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // Slot 1 is listed before slot 0, and only subscription 3 has a display name; 5 has just a
        // carrier name.
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(
                SubscriptionInfoBuilder.newBuilder().setId(5).setSimSlotIndex(1)
                        .setCarrierName("Бета").buildSubscriptionInfo(),
                SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(0)
                        .setCarrierName("Альфа").setDisplayName("Работа")
                        .buildSubscriptionInfo());
        if (!accounts) return;
        TelecomManager tm = app.getSystemService(TelecomManager.class);
        // The account ids match the subscription ids, so a call on subscription 5 goes out with a
        // handle whose id is "5".
        for (String id : new String[] {"3", "5"}) {
            PhoneAccountHandle handle = new PhoneAccountHandle(
                    new ComponentName("com.android.phone", "Telephony"), id);
            tm.registerPhoneAccount(PhoneAccount.builder(handle, "SIM " + id)
                    .setCapabilities(PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION
                            | PhoneAccount.CAPABILITY_CALL_PROVIDER).build());
            // Each account is enabled as well as registered.
            shadowOf(tm).enablePhoneAccount(handle, true);
        }
    }
}
