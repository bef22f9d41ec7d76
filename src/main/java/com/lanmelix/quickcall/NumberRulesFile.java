/*
 * Writes the per-contact number choices stored in Prefs to a JSON document and restores them from
 * one. Each choice maps a contact key to a string index into that contact's number list. On
 * export, the name, number, digits and kind are added when the contact appears in the list passed
 * in. On import, a number's digits can then find it again even if the list order has changed.
 * apply checks the document, clears every existing choice, then writes back whatever it can place,
 * counting the results in Result.
 */
package com.lanmelix.quickcall;

import android.content.Context;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Перенос выбора номеров в файл и обратно.<br>
 * <br>
 * Выбор записан за контактом ключом и порядковым местом номера. В файл идут ещё
 * цифры номера: по ним при чтении ищется тот же номер у контакта.<br>
 * <br>
 * Файл JSON: сам говорит, что в нём и для какого приложения.
 */
final class NumberRulesFile {
    private NumberRulesFile() {
    }
    /** Что в файле. Если не оно, отказаться и сказать почему. */
    static final String KIND = "contactNumbers";

    /**
     * Written into every file, but apply never reads it back.
     */
    static final int VERSION = 1;
    /** Итоги переноса, над ними и говорить. */
    static final class Result {
        /** Дальше разборки не идёт, сказать почему и всё */
        String error;
        /**
         * total counts every array element, including null items and items with empty keys that
         * are skipped without being counted. So applied + missing can be less than total.
         */
        int applied;
        int missing;
        int total;
    }
    /** В файл всё, что выбрано у контактов, плюс имя и номер, если контакт есть. */
    static String toJson(Context context, List<Contacts.Person> people) throws JSONException {
        // Stored values are strings. A value that is absent or not a number becomes -1 and is
        // still exported under its key, with index -1 and no number details.
        Map<String, String> rules = Prefs.numberRules(context);
        JSONArray arr = new JSONArray();
        for (Map.Entry<String, String> rule : rules.entrySet()) {
            String key = rule.getKey();
            int index = indexOf(rule.getValue());
            Contacts.Person person = find(people, key);
            JSONObject item = new JSONObject();
            item.put("key", key);
            item.put("index", index);
            if (person != null) {
                item.put("name", person.name);
                // Number details are written only when the stored index is inside the contact's
                // current list. A stale index exports just the key, the index and the name.
                if (index >= 0 && index < person.numbers.size()) {
                    Contacts.Entry entry = person.numbers.get(index);
                    item.put("number", entry.number);
                    item.put("digits", entry.digits);
                    item.put("kind", entry.kind);
                }
            }
            arr.put(item);
        }
        JSONObject root = new JSONObject();
        root.put("app", "QuickCall");
        root.put("kind", KIND);
        root.put("version", VERSION);
        root.put("rules", arr);
        // Output is pretty-printed with two-space indentation.
        return root.toString(2);
    }
    static Result apply(Context context, String json, List<Contacts.Person> people) {
        Result result = new Result();
        JSONObject root;
        try {
            root = new JSONObject(json);
        } catch (JSONException e) {
            result.error = "файл не читается как список приложения";
            return result;
        }
        // Only "kind" is checked; "app" and "version" are ignored.
        if (!KIND.equals(root.optString("kind"))) {
            result.error = "в файле не список номеров этого приложения";
            return result;
        }
        JSONArray arr = root.optJSONArray("rules");
        if (arr == null) {
            result.error = "в файле нет ни одного контакта";
            return result;
        }
        // Runs only after the file passed both checks, so a rejected file leaves earlier choices
        // untouched. From here on, any entry that cannot be placed is simply lost.
        Prefs.clearNumberRules(context);
        result.total = arr.length();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject item = arr.optJSONObject(i);
            if (item == null) {
                continue;
            }
            // optString returns an empty string for a missing key, so such items are skipped.
            String key = item.optString("key").trim();
            if (key.isEmpty()) {
                continue;
            }
            // A missing or non-numeric index reads as -1.
            int index = item.optInt("index", -1);
            String digits = item.optString("digits");
            Contacts.Person person = find(people, key);
            if (person != null) {
                // Digits win over the stored index. For example, stored index 0 but digits that
                // match the contact's number at position 2 save the rule as "2". When no number
                // matches, the stored index is used.
                if (!digits.isEmpty()) {
                    int same = -1;
                    for (int k = 0; k < person.numbers.size(); k++) {
                        if (Words.sameNumber(person.numbers.get(k).digits, digits)) {
                            same = k;
                            break;
                        }
                    }
                    if (same >= 0) {
                        index = same;
                    }
                }
                // An out-of-range index counts as missing and is not clamped.
                if (index < 0 || index >= person.numbers.size()) {
                    index = -1;
                }
                if (index < 0) {
                    result.missing++;
                    continue;
                }
                // Saved under the current contact's key, which differs from the file key when the
                // match was made by normalized name.
                Prefs.setNumberRule(context, person.key, String.valueOf(index));
                result.applied++;
                continue;
            }
            // With no matching contact, the index cannot be checked against a number list. Any
            // non-negative value is stored under the file key unchanged.
            if (index < 0) {
                result.missing++;
                continue;
            }
            Prefs.setNumberRule(context, key, String.valueOf(index));
            result.applied++;
        }
        return result;
    }
    private static Contacts.Person find(List<Contacts.Person> people, String key) {
        for (Contacts.Person person : people) {
            // A contact matches by key or by normalized name equal to the key. The first match in
            // list order wins.
            if (person.key.equals(key) || Words.normalize(person.name).equals(key)) {
                return person;
            }
        }
        return null;
    }
    /**
     * Returns -1 for null or for text that is not an integer.
     */
    private static int indexOf(String value) {
        if (value == null) {
            return -1;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
