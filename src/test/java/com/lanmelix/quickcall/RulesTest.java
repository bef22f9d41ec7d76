/*
 * Robolectric checks of the rules the screens rely on: NumberRulesFile importing and exporting the
 * per-contact number choices kept in Prefs, card exceptions stored per subscription and resolved
 * through Sims, card titles built from the active subscriptions, and the QLog file. setUp builds
 * two people with two numbers each, and cards() replaces the active subscriptions. Prefs written
 * in one step are read back by later steps of the same test.
 */
package com.lanmelix.quickcall;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSubscriptionManager.SubscriptionInfoBuilder;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The rules under the screens: the numbers file, card exceptions, card titles and the log. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private Application app;
    private List<Contacts.Person> people;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Папа is keyed "папа"; his numbers sit at index 0 and 1, so a saved rule "1" means the
        // second one, 8 900 222-22-22.
        Contacts.Person papa = new Contacts.Person("Папа", "папа");
        papa.add("8 900 111-11-11", "89001111111", "мобильный");
        papa.add("8 900 222-22-22", "89002222222", "рабочий");
        Contacts.Person uncle = new Contacts.Person("Дядя Коля", "дядя коля");
        uncle.add("333-33-33", "3333333", "домашний");
        uncle.add("444-44-44", "4444444", "мобильный");
        people = Arrays.asList(papa, uncle);
    }

    private void cards(SubscriptionInfoBuilder... cards) {
        // Granted first, because without READ_PHONE_STATE Sims.list is empty, as the last test
        // shows.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        SubscriptionInfo[] infos = new SubscriptionInfo[cards.length];
        for (int i = 0; i < cards.length; i++) infos[i] = cards[i].buildSubscriptionInfo();
        shadowOf(app.getSystemService(SubscriptionManager.class)).setActiveSubscriptionInfos(infos);
    }

    @Test
    public void aRefusedNumbersFileLeavesTheChoicesAlone() {
        // Saved first so the end of the test can show that refused files leave it untouched.
        Prefs.setNumberRule(app, "папа", "1");
        // Each refusal has its own message: a bare array, an object without the expected kind, and
        // the right kind with no rules.
        assertEquals("файл не читается как список приложения",
                NumberRulesFile.apply(app, "[1, 2]", people).error);
        assertEquals("в файле не список номеров этого приложения",
                NumberRulesFile.apply(app, "{\"rules\": []}", people).error);
        assertEquals("в файле нет ни одного контакта",
                NumberRulesFile.apply(app, "{\"kind\": \"contactNumbers\"}", people).error);
        assertEquals("1", Prefs.numberRule(app, "папа"));
    }

    @Test
    public void importCountsWhatItPlacesAndReplacesEarlierChoices() {
        Prefs.setNumberRule(app, "тётя", "0");
        NumberRulesFile.Result result = NumberRulesFile.apply(app, "{\"kind\": \"contactNumbers\","
                + " \"rules\": [5, {\"key\": \" \"},"
                + " {\"key\": \"папа\", \"index\": 0, \"digits\": \"+7 900 222-22-22\"},"
                + " {\"key\": \"Дядя Коля\", \"index\": 1},"
                + " {\"key\": \"дядя коля\", \"index\": 2, \"digits\": \"555\"},"
                + " {\"key\": \"незнакомец\", \"index\": 3},"
                + " {\"key\": \"сосед\"}]}", people);
        assertNull(result.error);
        // total counts all seven entries, the bare 5 and the blank key included; applied and
        // missing leave two entries in neither count.
        assertEquals(7, result.total);
        assertEquals(3, result.applied);
        assertEquals(2, result.missing);
        // The digits win over the index: +7 900 222-22-22 is Папа's second number, so index 0
        // becomes "1".
        assertEquals("1", Prefs.numberRule(app, "папа"));
        // A key with no such contact still keeps its index, stored as text.
        assertEquals("3", Prefs.numberRule(app, "незнакомец"));
        // A choice absent from the file is gone afterwards, so an import replaces the saved
        // choices rather than merging.
        assertNull(Prefs.numberRule(app, "тётя"));
    }

    @Test
    public void exportWritesEachChoiceWithItsNumberAndImportsBack() throws Exception {
        Prefs.setNumberRule(app, "папа", "1");
        Prefs.setNumberRule(app, "старый", "x");
        JSONObject root = new JSONObject(NumberRulesFile.toJson(app, people));
        assertEquals(NumberRulesFile.KIND, root.getString("kind"));
        // Both saved choices are written, including the one for an unknown key with a non-numeric
        // rule.
        assertEquals(2, root.getJSONArray("rules").length());
        for (int i = 0; i < 2; i++) {
            JSONObject rule = root.getJSONArray("rules").getJSONObject(i);
            if (rule.getString("key").equals("папа")) {
                // Rule "1" is resolved to the second number's digits and kind, plus the contact's
                // display name.
                assertEquals("89002222222", rule.getString("digits"));
                assertEquals("рабочий", rule.getString("kind"));
                assertEquals("Папа", rule.getString("name"));
            } else {
                // The unknown key is written with index -1 and without a name.
                assertEquals(-1, rule.getInt("index"));
                assertFalse(rule.has("name"));
            }
        }
        // Clearing and importing the exported text brings the choice back, so export and import
        // round-trip.
        Prefs.clearNumberRules(app);
        NumberRulesFile.apply(app, root.toString(), people);
        assertEquals("1", Prefs.numberRule(app, "папа"));
    }

    @Test
    public void cardExceptionsAreReadBackAndPointAtTheOtherCard() {
        // The null entry and the one-element array are dropped; only the number and label pair is
        // kept for subscription 5.
        Prefs.setSimExceptions(app, 5, Arrays.asList(new String[] {"89121234567", "Мама|дом"},
                null, new String[] {"1"}));
        assertEquals(1, Prefs.simExceptions(app, 5).size());
        assertArrayEquals(new String[] {"89121234567", "Мама|дом"}, Prefs.simExceptions(app, 5).get(0));

        cards(SubscriptionInfoBuilder.newBuilder().setId(5).setSimSlotIndex(0));
        Prefs.setSimSubscriptionId(app, 5);
        // With a single card there is no other card to send the number to, so -1.
        assertEquals(-1, Prefs.exceptionCardFor(app, "+7 912 123-45-67"));

        cards(SubscriptionInfoBuilder.newBuilder().setId(5).setSimSlotIndex(0),
                SubscriptionInfoBuilder.newBuilder().setId(3).setSimSlotIndex(1));
        // The exception was saved as 89121234567 and still matches the +7 form, giving the other
        // card, 3.
        assertEquals(3, Prefs.exceptionCardFor(app, "+7 912 123-45-67"));
        assertEquals(-1, Prefs.exceptionCardFor(app, "89000000000"));
        Prefs.setSimSubscriptionId(app, Sims.ASK);
        // With Sims.ASK no card is chosen, so no exception applies.
        assertEquals(-1, Prefs.exceptionCardFor(app, "+7 912 123-45-67"));
    }

    @Test
    public void cardsComeInSlotOrderWithReadableTitles() {
        cards(SubscriptionInfoBuilder.newBuilder().setId(8).setSimSlotIndex(1)
                        .setDisplayName("Работа"),
                SubscriptionInfoBuilder.newBuilder().setId(9).setSimSlotIndex(0)
                        .setCarrierName(" Net ").setDisplayName("NET"));
        List<Sims.Card> cards = Sims.list(app);
        // Slot order beats id order; the carrier is trimmed, and the display name NET is not added
        // beside the carrier Net.
        assertEquals("SIM 1 — Net", cards.get(0).title);
        assertEquals("SIM 2 (Работа)", cards.get(1).title);
        assertEquals(8, Sims.find(app, 8).subscriptionId);

        shadowOf(app).denyPermissions(Manifest.permission.READ_PHONE_STATE);
        assertTrue(Sims.list(app).isEmpty());
    }

    @Test
    public void theLogIsWrittenOnlyWhileOnAndCutToItsTail() throws Exception {
        QLog.init(app);
        QLog.write("шаг", "до включения");
        // Nothing is written before start, even after init.
        assertEquals("", QLog.read(app));

        QLog.start(app);
        StringBuilder line = new StringBuilder();
        // Each line is 100 copies of a 15-character phrase; at about 2800 bytes in UTF-8, around
        // 146 writes pass 400 KB, which fits the step > 140 check.
        for (int i = 0; i < 100; i++) line.append("строка журнала ");
        File file = new File(app.getFilesDir(), "quickcall-log.txt");
        // Lines are added until the file passes 400 KB and is cut.
        int step = 0;
        // Writes go on while the file does not shrink; the first write after which it is shorter
        // than before was the cut, and step then counts every write made.
        for (long size = 0; file.length() >= size; step++) {
            size = file.length();
            QLog.write("шаг " + step, line.toString());
        }
        assertTrue(step > 140);
        // After the cut the file keeps at most 200 KB, half of the 400 KB limit.
        assertTrue(file.length() <= 200 * 1024);
        String log = QLog.read(app);
        // The cut lands after a line break, leaving a leading newline, and the newest write stays
        // whole at the end.
        assertTrue(log.startsWith("\n"));
        assertTrue(log.endsWith("шаг " + (step - 1) + ": " + line + "\n"));
        assertFalse(log.contains("запись включена"));
    }
}
