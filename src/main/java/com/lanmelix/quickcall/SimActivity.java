/*
 * Screen for choosing which SIM card outgoing calls use and, for the chosen card, keeping a list
 * of per-number exception rules. rebuild() reads the cards, recreates the radio group (ID_ASK for
 * "always ask", ID_ASK + 1 + i for card i) and checks the stored choice, then refresh() redraws
 * the rule rows from Prefs for the current subscription id. The building flag mutes the radio
 * listener while rebuild() sets the check, so only user taps write to Prefs. Rules are [digits,
 * label] string pairs; adding, relabelling and deleting each read the list, change it, write the
 * whole list back and refresh.
 */
package com.lanmelix.quickcall;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

public class SimActivity extends Activity {

    // ID кружка «всегда спрашивать»; кружки карт идут следом.
    private static final int ID_ASK = 1000;
    private static final int REQ_PHONE_STATE = 71;
    /**
     * onRequestPermissionsResult ignores this code, so after contacts access is granted the picker
     * opens only on the next tap.
     */
    private static final int REQ_CONTACTS = 72;

    private RadioGroup group;
    private LinearLayout rows;
    private Button add;
    private TextView hint;

    /**
     * Its order defines the radio IDs, and it is replaced on every rebuild.
     */
    private List<Sims.Card> cards = new ArrayList<Sims.Card>();
    /**
     * Starts true so no check change is written before the first rebuild finishes.
     */
    private boolean building = true;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.activity_sim);

        group = findViewById(R.id.sim_group);
        rows = findViewById(R.id.sim_rows);
        add = findViewById(R.id.sim_add);
        hint = findViewById(R.id.sim_exceptions_hint);

        group.setOnCheckedChangeListener((g, checked) -> {
                if (building) return;
                // Turns the radio ID back into a position: ID 1002 gives index 2, which is
                // cards.get(1); index 0 is "always ask".
                int index = checked - ID_ASK;
                // A cleared group reports -1, which gives a negative index here and is skipped.
                if (index < 0) return;
                if (index == 0) Prefs.setSimSubscriptionId(this, Sims.ASK);
                else if (index - 1 < cards.size()) Prefs.setSimSubscriptionId(this, cards.get(index - 1).subscriptionId);
                // Redraws the rules for the newly chosen card.
                refresh();
            });

        add.setOnClickListener(v -> addMenu());

        askPhoneState();
    }

    /** Без разрешения на чтение карт сначала спрашиваем его, иначе сразу строим список. */
    private void askPhoneState() {
        // When cards are readable the list is built at once. If the permission is denied it is
        // requested first. Otherwise the list is built anyway.
        if (Sims.canRead(this)) { rebuild(); return; }
        if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_DENIED) {
            requestPermissions(new String[]{ Manifest.permission.READ_PHONE_STATE }, REQ_PHONE_STATE);
            return;
        }
        rebuild();
    }

    @Override
    public void onRequestPermissionsResult(int req, String[] perms, int[] results) {
        super.onRequestPermissionsResult(req, perms, results);
        // Any answer leads to a rebuild, so a refusal still shows the "always ask" entry.
        if (req != REQ_PHONE_STATE) return;
        // Список перестраиваем при любом ответе.
        rebuild();
    }

    /** Кружок выбора с крупным текстом. */
    private RadioButton radio(String title, int id) {
        RadioButton button = new RadioButton(this);
        // The ID is what the group listener decodes back into a card index.
        button.setId(id);
        button.setText(title);
        button.setTextSize(24);
        button.setMinHeight(dp(72));
        button.setPadding(dp(8), dp(8), dp(8), dp(8));
        return button;
    }

    private void rebuild() {
        building = true;
        // Card order fixes the radio IDs used in the listener.
        cards = Sims.list(this);
        QLog.write("SIM", "карт в телефоне: " + cards.size());

        // Old buttons are removed so repeated rebuilds do not duplicate entries.
        group.removeAllViews();
        group.addView(radio(getString(R.string.sim_always_ask), ID_ASK));
        for (int i = 0; i < cards.size(); i++) group.addView(radio(cards.get(i).title, ID_ASK + 1 + i));

        // Одна карта — выбирать нечего: отмечаем её и блокируем переключатель.
        boolean single = cards.size() <= 1;
        int current = Prefs.simSubscriptionId(this);
        // Stays on "always ask" when the stored id matches no listed card, including -1.
        int checked = ID_ASK;
        // With one card its button is checked whatever is stored. The check happens while building
        // is true, so this choice is not written to Prefs.
        if (single) checked = ID_ASK + 1;
        else for (int i = 0; i < cards.size(); i++) {
            if (cards.get(i).subscriptionId == current) checked = ID_ASK + 1 + i;
        }
        group.check(checked);

        group.setEnabled(!single);
        // Disabling the group alone leaves its buttons tappable, so each child is disabled too.
        for (int i = 0; i < group.getChildCount(); i++) group.getChildAt(i).setEnabled(!single);

        // Cleared before refresh so later user taps reach the listener.
        building = false;

        refresh();
    }

    /** Блок исключений для выбранной карты. */
    private void refresh() {
        QLog.write("SIM", "экран SIM обновлён");
        // При одной карте исключения не нужны.
        if (cards.size() <= 1) {
            add.setEnabled(false);
            add.setAlpha(0.4f);
            add.setOnClickListener(null);
            hint.setEnabled(false);
            hint.setText(R.string.sim_one_card);
            rows.removeAllViews();
            return;
        }

        hint.setEnabled(true);
        add.setOnClickListener(v -> addMenu());

        int id = Prefs.simSubscriptionId(this);
        // ASK means "always ask" and gives no card; otherwise the card comes from OtherCard.of for
        // the stored id.
        Sims.Card card = (id == Sims.ASK) ? null : OtherCard.of(this, id);
        // При «всегда спрашивать» добавлять исключения некуда.
        boolean active = card != null;
        add.setEnabled(active);
        add.setAlpha(active ? 1f : 0.4f);
        hint.setText(active
                ? getString(R.string.sim_exceptions_hint, card.title)
                : getString(R.string.sim_exceptions_hint_ask));

        // Rows are cleared on every pass, so "always ask" leaves the block empty.
        rows.removeAllViews();
        if (!active) {
            return;
        }

        List<String[]> list = Prefs.simExceptions(this, id);
        // An empty rule list shows a placeholder line instead of nothing.
        if (list.isEmpty()) {
            TextView empty = new TextView(this);
            empty.setText(R.string.sim_exceptions_empty);
            empty.setTextSize(22);
            empty.setPadding(dp(8), dp(12), dp(8), dp(12));
            rows.addView(empty);
        } else {
            for (String[] rule : list) rows.addView(ruleRow(id, rule));
        }
    }

    /** Строка правила; долгое нажатие предлагает удалить его. */
    private Button ruleRow(int subscriptionId, String[] rule) {
        Button row = new Button(this);
        // The label is shown, while the digits in rule[0] are kept only for deletion.
        row.setText(rule[1]);
        row.setTextSize(24);
        row.setMinHeight(dp(72));
        row.setAllCaps(false);
        String number = rule[0];
        row.setOnClickListener(v -> {});
        // Short taps do nothing; a long press opens the delete prompt, and returning true consumes
        // it.
        row.setOnLongClickListener(v -> { confirmDelete(subscriptionId, number); return true; });
        return row;
    }

    private void confirmDelete(int subscriptionId, String digits) {
        new AlertDialog.Builder(this)
            .setTitle(R.string.sim_delete_rule)
            .setPositiveButton(R.string.sim_delete, (dialog, which) -> {
                // The list is rebuilt from a fresh read of Prefs, dropping every rule that
                // Words.sameNumber matches, so duplicates go together.
                List<String[]> list = new ArrayList<String[]>();
                for (String[] rule : Prefs.simExceptions(this, subscriptionId)) {
                    if (!Words.sameNumber(rule[0], digits)) list.add(rule);
                }
                Prefs.setSimExceptions(this, subscriptionId, list);
                QLog.write("SIM", "правило удалено: " + digits);
                refresh();
            })
            .setNegativeButton(R.string.sim_cancel, null)
            .show();
    }

    /** Выбор способа добавить номер: вручную или из контактов. */
    private void addMenu() {
        int card = Prefs.simSubscriptionId(this);
        // With "always ask" there is no card to attach rules to, so nothing opens.
        if (card == Sims.ASK) return;
        String[] sources = new String[]{
            getString(R.string.sim_add_number),
            getString(R.string.sim_add_contact),
        };
        new AlertDialog.Builder(this)
            .setItems(sources, (dialog, which) -> {
                // Position 0 is manual entry and position 1 is the contact list, in the order of
                // sources.
                if (which == 0) addNumber();
                else addFromContacts();
            })
            .show();
    }

    /** Добавить правило по номеру, введённому вручную. */
    private void addNumber() {
        int card = Prefs.simSubscriptionId(this);
        // The card is read again because the choice may have changed since the menu opened.
        if (card == Sims.ASK) return;

        EditText input = new EditText(this);
        input.setHint(R.string.sim_number_hint);
        input.setInputType(InputType.TYPE_CLASS_PHONE);
        input.setTextSize(24);

        new AlertDialog.Builder(this)
            .setTitle(R.string.sim_add_number)
            .setView(input)
            .setPositiveButton(R.string.sim_save, (dialog, which) -> {
                String typed = String.valueOf(input.getText()).trim();
                // Only the digits become the rule key, while the trimmed typed text becomes the
                // label.
                String digits = ContactFilter.digitsOf(typed);
                // Input with no digits shows a toast, and the dialog still closes.
                if (digits.isEmpty()) {
                    Toast.makeText(this, R.string.sim_number_empty, Toast.LENGTH_SHORT).show();
                    return;
                }
                save(card, digits, typed);
            })
            .setNegativeButton(R.string.sim_cancel, null)
            .show();
    }

    /** Добавить правило по номеру из контактов; подпись — имя и номер. */
    private void addFromContacts() {
        final int card = Prefs.simSubscriptionId(this);
        if (card == Sims.ASK) return;

        if (checkSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{ Manifest.permission.READ_CONTACTS }, REQ_CONTACTS);
            return;
        }

        // Each phone number of each contact becomes one [digits, "name — number"] entry, so a
        // person with two numbers appears twice.
        List<String[]> flat = new ArrayList<String[]>();
        for (Contacts.Person person : Contacts.load(this)) {
            for (Contacts.Entry entry : person.numbers) {
                flat.add(new String[]{ entry.digits, person.name + " — " + entry.number });
            }
        }
        // Runs when no contact has any number.
        if (flat.isEmpty()) {
            Toast.makeText(this, R.string.sim_contacts_none, Toast.LENGTH_SHORT).show();
            return;
        }

        String[] titles = new String[flat.size()];
        for (int i = 0; i < flat.size(); i++) titles[i] = flat.get(i)[1];

        new AlertDialog.Builder(this)
            .setTitle(R.string.sim_pick_number)
            .setItems(titles, (dialog, which) ->
                save(card, flat.get(which)[0], flat.get(which)[1]))
            .show();
    }

    /**
     * Upsert: every stored rule matching the digits gets the new label, and otherwise a new pair
     * is appended. Adding the same number twice relabels the rule instead of duplicating it.
     */
    private void save(int subscriptionId, String digits, String label) {
        List<String[]> list = Prefs.simExceptions(this, subscriptionId);
        boolean found = false;
        for (String[] rule : list) {
            if (Words.sameNumber(rule[0], digits)) { found = true; rule[1] = label; }
        }
        if (!found) list.add(new String[]{ digits, label });
        // The whole list is written back for this subscription id.
        Prefs.setSimExceptions(this, subscriptionId, list);
        QLog.write("SIM", "правило добавлено: " + label);

        refresh();
    }

    /**
     * Converts dp to pixels with the display density: at density 2.0, dp(72) gives 144.
     */
    private int dp(int value) { return Math.round(getResources().getDisplayMetrics().density * value); }
}
