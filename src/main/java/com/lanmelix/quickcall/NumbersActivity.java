/*
 * Screen for contacts with more than one number, where the user picks which number is called. It
 * also offers an "always first" switch, clears choices, and exports or imports them through the
 * system document picker. Contacts are loaded once on a background thread into all. Every change
 * (search text, switch, dialog pick, import) re-runs show, which filters all into people, puts
 * contacts with a choice first, rebuilds the rows and refreshes the count. Choices live in Prefs
 * under the contact key; this screen reads them through chosenIndex each time. Feedback is spoken,
 * and each new message replaces the previous one.
 */
package com.lanmelix.quickcall;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Выбор номера, по которому звонить контакту.
 * У кого один номер, сюда не попадает: выбирать там нечего.<br>
 * <br>
 * Выбор помнится за контактом, по его ключу.<br>
 * <br>
 * «Всегда первый» выключает выбор сразу у всех.<br>
 * <br>
 * Список появится только когда контакты дадут.
 */
public class NumbersActivity extends Activity {
    /**
     * Main-thread handler that background threads post their results to. Whatever is still queued
     * is dropped in onDestroy.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextView countView;
    private TextView emptyView;
    private EditText searchView;
    private LinearLayout rowsView;
    private LayoutInflater inflater;

    /** Все контакты с несколькими номерами.*/
    private final List<Contacts.Person> all = new ArrayList<>();
    /** Все контакты после поиска*/
    private final List<Contacts.Person> people = new ArrayList<>();
    /** То что спросили, нормализованное. */
    private String query = "";

    /**
     * Reflects Prefs.alwaysFirst. While it is on, rows are not clickable and the reset control is
     * disabled.
     */
    private Switch firstSwitch;

    /** Перенос номеров в файл и обратно. */
    private static final int REQ_EXPORT = 41;
    /**
     * Both request codes are told apart in onActivityResult: 41 for export, 42 for import.
     */
    private static final int REQ_IMPORT = 42;

    /**
     * At most one Speaker lives at a time; sayAloud shuts the previous one down.
     */
    private Speaker voice;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_numbers);
        setTitle(R.string.numbers_title);
        // setShowWhenLocked exists from API 27; older releases use the window flag. Either way the
        // screen can appear over the lock screen.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
        } else {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
        countView = findViewById(R.id.numbers_count);
        emptyView = findViewById(R.id.numbers_empty);
        searchView = findViewById(R.id.numbers_search);
        rowsView = findViewById(R.id.contacts_list);
        inflater = LayoutInflater.from(this);
        searchView.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }
            @Override
            public void afterTextChanged(Editable editable) {
                // The text is normalized once here so ContactFilter.matches compares like with
                // like. Every edit rebuilds the whole list.
                query = ContactFilter.normalize(editable == null ? "" : editable.toString());
                show();
            }
        });
        findViewById(R.id.numbers_reset).setOnClickListener(v -> {

            // The control is already disabled in this mode by show; this check also covers clicks
            // that still get through.
            if (Prefs.alwaysFirst(this)) {
                return;
            }
            // Clears the choices of every contact, not only those visible under the current
            // search.
            Prefs.clearNumberRules(this);
            show();
            sayAloud(getString(R.string.numbers_reset_done));
        });
        findViewById(R.id.numbers_more).setOnClickListener(v -> moreMenu());
        firstSwitch = findViewById(R.id.numbers_first);
        // Set before the listener is attached, so this initial value does not trigger a write or a
        // redraw.
        firstSwitch.setChecked(Prefs.alwaysFirst(this));
        // Включён — всегда звонится на первый номер.
        firstSwitch.setOnCheckedChangeListener((b, checked) -> {
            // Only the mode flag is written here. Stored choices are not touched.
            Prefs.setAlwaysFirst(this, checked);
            show();
        });
        // Без разрешения список читать нечем.
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            // Returns without loading, so all stays empty and no rows are drawn. No permission
            // request is made from this screen.
            emptyView.setText(R.string.numbers_no_permission);
            emptyView.setVisibility(View.VISIBLE);
            return;
        }
        loadContacts();
    }
    @Override
    protected void onDestroy() {

        if (voice != null) {
            voice.shutdown();
            voice = null;
        }
        // Removes posts still queued at this moment, so results waiting in the queue do not touch
        // views after destroy.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    /** Контакты читаются в отдельном потоке. */
    private void loadContacts() {
        new Thread(() -> {
            // Runs off the main thread. Only the finished list is handed back through the handler.
            List<Contacts.Person> loaded = Contacts.load(this);
            List<Contacts.Person> several = new ArrayList<>();
            for (Contacts.Person person : loaded) {
                // Contacts with one number or none are left out; there is nothing to choose for
                // them.
                if (person.numbers.size() > 1) {
                    several.add(person);
                }
            }
            // all is changed only on the main thread, so show never sees it half filled.
            handler.post(() -> {

                all.clear();
                all.addAll(several);
                show();
            });
        }, "contacts").start();
    }
    /**
     * Перерисовать весь экран.
     * Контакты с выбранным номером идут первыми.
     */
    private void show() {
        QLog.write("контакты", "показ списка, поиск: " + (query == null ? "" : query));
        List<Contacts.Person> matches = new ArrayList<>();
        for (Contacts.Person person : all) {
            if (ContactFilter.matches(query, person.name, digitsOf(person))) {
                matches.add(person);
            }
        }
        // In always-first mode, people keeps the search order. Otherwise the predicate marks
        // contacts whose stored index is valid, and ContactFilter.orderPinnedFirst places them
        // ahead.
        if (Prefs.alwaysFirst(this)) {
            people.clear();
            people.addAll(matches);
        } else {
            ContactFilter.orderPinnedFirst(matches, people, person -> chosenIndex(person) >= 0);
        }
        boolean always = Prefs.alwaysFirst(this);
        // В режиме «всегда первый» сброс недоступен
        View reset = findViewById(R.id.numbers_reset);
        reset.setEnabled(!always);
        reset.setClickable(!always);
        fillRows();
        // Counts only the contacts that pass the current search. A stored choice still counts
        // while always-first is on, because chosenIndex reads Prefs regardless of the mode.
        int chosen = 0;
        for (Contacts.Person person : people) {
            if (chosenIndex(person) >= 0) {
                chosen++;
            }
        }
        countView.setText(getString(R.string.numbers_count, chosen));

        if (people.isEmpty()) {
            // Distinguishes "no contacts with several numbers" from "search found none" by whether
            // the query is empty.
            emptyView.setText(query.isEmpty() ? R.string.numbers_none
                    : R.string.numbers_found_none);
            emptyView.setVisibility(View.VISIBLE);
        } else {
            emptyView.setVisibility(View.GONE);
        }
    }
    /** Строки контактов; перед теми, у кого номер не выбран, заголовок. */
    private void fillRows() {
        rowsView.removeAllViews();
        boolean always = Prefs.alwaysFirst(this);
        // Number of contacts without a valid choice, shown in the section heading.
        int need = 0;
        for (Contacts.Person person : people) {
            if (chosenIndex(person) < 0) {
                need++;
            }
        }

        boolean allShown = false;
        for (Contacts.Person person : people) {
            // Те что без выбора под заголовок всех
            if (!always && !allShown && chosenIndex(person) < 0) {
                allShown = true;
                rowsView.addView(headingRow(getString(R.string.numbers_all, need)));
            }
            // Inflated against rowsView so its layout params apply, but not attached yet; addView
            // attaches it below.
            TextView row = (TextView) inflater.inflate(R.layout.row_contact, rowsView, false);
            row.setText(rowText(person));
            // Focusable even when not clickable, so screen readers can still reach and read the
            // row.
            row.setFocusable(true);
            if (always) {
                // В этом режиме выбирать нечего
                row.setClickable(false);
            } else {
                row.setOnClickListener(v -> chooseNumberFor(person));
            }
            rowsView.addView(row);
        }
    }

    /**
     * Заголовок раздела, помеченный для чтения с экрана.
     */
    private TextView headingRow(String text) {
        TextView row = (TextView) inflater.inflate(R.layout.row_heading, rowsView, false);
        row.setText(text);
        // setAccessibilityHeading exists from API 28; on older releases the row is a plain text
        // row.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            row.setAccessibilityHeading(true);
        }
        return row;
    }
    /**
     * Цифры всех номеров контакта: поиск идёт по всем сразу.
     */
    private static String[] digitsOf(Contacts.Person person) {
        // One entry per number, in list order, so a search by digits can match any of the
        // contact's numbers.
        String[] result = new String[person.numbers.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = person.numbers.get(i).digits;
        }
        return result;
    }
    /** Контакт и сколько у него номеров. */
    private String rowText(Contacts.Person person) {
        // The number word changes with the count, for example "— 3 номера" for three numbers.
        return person.name + " — " + person.numbers.size() + " "
                + numberWord(person.numbers.size()) + ", " + chosenText(person);
    }

    /** Как выбрано: «всегда первый», ничего или выбранный номер. */
    private String chosenText(Contacts.Person person) {
        if (Prefs.alwaysFirst(this)) {
            return getString(R.string.numbers_rule_first);
        }
        int chosen = chosenIndex(person);
        // chosen is already range-checked, so the get cannot go out of bounds.
        return chosen < 0 ? getString(R.string.numbers_rule_none)
                : getString(R.string.numbers_rule_chosen,
                        Contacts.describe(person.numbers.get(chosen)));
    }

    /** Какой выбран.*/
    private int chosenIndex(Contacts.Person person) {
        // The rule is a stored string. A missing rule, non-numeric text or an index beyond the
        // current list (for example after a number was removed from the contact) all yield -1,
        // which means no choice.
        String rule = Prefs.numberRule(this, person.key);
        if (rule == null) {
            return -1;
        }
        try {
            int index = Integer.parseInt(rule);
            return index >= 0 && index < person.numbers.size() ? index : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** Форма слова «номер» для числа. */
    private static String numberWord(int count) {
        // Picks the Russian plural form from the last digits. For example, 1 and 21 give "номер"; 3
        // gives "номера"; 12 gives "номеров", since 11 to 14 are checked first; 25 gives "номеров".
        int mod100 = count % 100;
        if (mod100 >= 11 && mod100 <= 14) {
            return "номеров";
        }
        int mod10 = count % 10;
        if (mod10 == 1) {
            return "номер";
        }
        if (mod10 == 2 || mod10 == 3 || mod10 == 4) {
            return "номера";
        }
        return "номеров";
    }
    /**
     * Диалог выбора номера для контакта.
     */
    private void chooseNumberFor(Contacts.Person person) {
        // Rows are already not clickable in this mode; this guard covers any call that still
        // arrives.
        if (Prefs.alwaysFirst(this)) {
            return;
        }
        // Первый пункт снимает выбор
        List<CharSequence> items = new ArrayList<>();
        // Item 0 means "no choice", so dialog position = number index + 1. The preselected item is
        // chosenIndex + 1, which is item 0 when there is no choice.
        items.add(getString(R.string.numbers_pick_none));
        for (Contacts.Entry entry : person.numbers) {
            items.add(Contacts.describe(entry));
        }
        new AlertDialog.Builder(this).setTitle(person.name).setSingleChoiceItems(
                items.toArray(new CharSequence[0]), chosenIndex(person) + 1, (dialog, which) -> {
                    // Tapping item 0 passes null. Any other item stores which - 1; for example,
                    // tapping the third item stores "1".
                    Prefs.setNumberRule(this, person.key,
                            which == 0 ? null : String.valueOf(which - 1));
                    dialog.dismiss();
                    show();
                }).setNegativeButton(R.string.button_close, null).show();
    }

    /** Меню: загрузить из файла или сохранить в файл. */
    private void moreMenu() {
        CharSequence[] items =
                {getString(R.string.numbers_import), getString(R.string.numbers_export)};
        new AlertDialog.Builder(this).setItems(items, (dialog, which) -> {
            // The order matches items: 0 is import, 1 is export.
            if (which == 0) {
                importRules();
            } else {
                exportRules();
            }
        }).show();
    }

    private void exportRules() {
        // Сохранять нечего — сказать и не открывать выбор файла
        if (Prefs.pinnedKeys(this).isEmpty()) {
            sayAloud(getString(R.string.numbers_export_empty));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Suggests a JSON file. The name comes from numbers_export_name.
        intent.setType("application/json");
        intent.putExtra(Intent.EXTRA_TITLE, getString(R.string.numbers_export_name));
        try {
            startActivityForResult(intent, REQ_EXPORT);
        } catch (ActivityNotFoundException e) {
            sayAloud(getString(R.string.numbers_no_picker));
        }
    }

    private void importRules() {
        // Без контактов переносить не к кому
        if (checkSelfPermission(Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED) {
            sayAloud(getString(R.string.numbers_no_permission));
            return;
        }
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        // Any file type can be picked. Whether its content fits is decided by
        // NumberRulesFile.apply.
        intent.setType("*/*");
        try {
            startActivityForResult(intent, REQ_IMPORT);
        } catch (ActivityNotFoundException e) {
            sayAloud(getString(R.string.numbers_no_picker));
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled picker, or one that returns no URI, ends here quietly.
        if (resultCode != RESULT_OK || data == null || data.getData() == null) {
            return;
        }
        Uri uri = data.getData();
        if (requestCode == REQ_EXPORT) {
            writeFile(uri);
        } else if (requestCode == REQ_IMPORT) {
            readFile(uri);
        }
    }

    private void writeFile(Uri uri) {
        // Copied on the main thread. The export thread reads only this copy and never all itself.
        List<Contacts.Person> snapshot = new ArrayList<>(all);
        new Thread(() -> {
            String failed = null;
            try {
                String json = NumberRulesFile.toJson(this, snapshot);
                // Mode "wt" truncates an existing file, so a shorter export leaves no old bytes at
                // the end.
                try (OutputStream out = getContentResolver().openOutputStream(uri, "wt")) {
                    if (out == null) {
                        throw new IOException("нет потока");
                    }
                    out.write(json.getBytes("UTF-8"));
                    out.flush();
                }
            } catch (Exception e) {
                // Only the exception class is kept; the user hears one generic failure message.
                failed = e.getClass().getSimpleName();
            }
            String finalFailed = failed;
            handler.post(() -> {
                if (finalFailed == null) {
                    sayAloud(getString(R.string.numbers_export_done,
                            Prefs.pinnedKeys(this).size()));
                } else {
                    sayAloud(getString(R.string.numbers_export_failed));
                }
            });
        }, "export").start();
    }

    private void readFile(Uri uri) {
        new Thread(() -> {
            String text = null;
            try {
                InputStream in = getContentResolver().openInputStream(uri);
                if (in == null) {
                    throw new IOException("нет потока");
                }
                StringBuilder sb = new StringBuilder();
                try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, "UTF-8"))) {
                    String line;
                    // Reads line by line and appends '\n' after each line, so the text always ends
                    // with a newline. JSON parsing ignores it.
                    while ((line = reader.readLine()) != null) {
                        sb.append(line).append('\n');
                    }
                }
                // Any exception before this point leaves text null, which becomes the "file
                // broken" message.
                text = sb.toString();
            } catch (Exception ignored) {
            }
            String finalText = text;
            handler.post(() -> {
                if (finalText == null) {
                    sayAloud(getString(R.string.numbers_import_failed,
                            getString(R.string.numbers_import_broken)));
                    return;
                }
                // Runs on the main thread, matching against the contacts loaded so far; Prefs
                // writes happen here too.
                NumberRulesFile.Result result = NumberRulesFile.apply(this, finalText, all);
                // Файл меняет выбор, а не набор контактов: достаточно перерисовать.
                show();
                if (result.error != null) {
                    sayAloud(getString(R.string.numbers_import_failed, result.error));
                } else if (result.missing > 0) {
                    sayAloud(getString(R.string.numbers_import_partly,
                            result.applied, result.total));
                } else {
                    sayAloud(getString(R.string.numbers_import_done,
                            result.applied, result.total));
                }
            });
        }, "import").start();
    }

    /** Сказать вслух, оборвав прежнее. */
    private void sayAloud(String text) {
        // A result posted after onDestroy speaks nothing, so no Speaker outlives the screen.
        if (isDestroyed()) return;
        // Shutting the old Speaker down cuts off speech that is still playing before the new text
        // starts.
        if (voice != null) {
            voice.shutdown();
        }
        // Built again each time from the current Prefs, so changes to engine, rate, pitch or
        // stream apply to the next message.
        voice = new Speaker(this, Prefs.engine(this), Prefs.rate(this), Prefs.pitch(this),
                Prefs.stream(this));
        voice.say(text, null);
    }
}
