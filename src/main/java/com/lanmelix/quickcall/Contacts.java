/*
 * Reads every phone-number row from the contacts provider, sorted by display name. Rows are
 * grouped by a normalized name key into Person cards, kept in the order each name is first seen.
 * Each card holds one Entry per distinct number, with a readable kind label. Missing permission or
 * any failure, whether during the query or while reading rows, yields an empty list rather than an
 * exception.
 */
package com.lanmelix.quickcall;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Загружает все контакты с номерами телефона.
 *
 * Записи с одинаковым именем склеиваются в одну карточку человека со всеми
 * его номерами.
 */
final class Contacts {

    private Contacts() {}

    /** Загружает контакты; без разрешения или при ошибке возвращает пустой список. */
    static List<Person> load(Context ctx) {
        List<Person> persons = new ArrayList<>();
        // The map finds an existing card by key, and the separate list keeps cards in first-seen
        // order for the caller.
        Map<String, Person> index = new LinkedHashMap<>();

        ContentResolver cr = ctx.getContentResolver();
        String[] cols = {
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
                ContactsContract.CommonDataKinds.Phone.TYPE,
                ContactsContract.CommonDataKinds.Phone.LABEL,
        };

        Cursor cur = null;
        try {
            // Without contacts permission the query itself can throw. Both catch blocks then
            // return the still-empty list.
            cur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, cols,
                    null, null, ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME + " ASC");
        } catch (SecurityException denied) {
            return persons;
        } catch (Throwable broken) {
            return persons;
        }
        if (cur == null) {
            return persons;
        }
        try {
            // getColumnIndex returns -1 for a missing column, and each read below checks for that
            // before using the index.
            int iName = cur.getColumnIndex(cols[0]);
            int iNum = cur.getColumnIndex(cols[1]);
            int iType = cur.getColumnIndex(cols[2]);
            int iLabel = cur.getColumnIndex(cols[3]);

            while (cur.moveToNext()) {
                String display = iName < 0 ? null : cur.getString(iName);
                String raw = iNum < 0 ? null : cur.getString(iNum);
                if (raw == null) {
                    continue;
                }
                String digits = Words.digitsOnly(raw);
                // Rows whose digit form has fewer than three characters never reach a card.
                if (digits.length() < 3) {
                    continue; // слишком коротко, чтобы звать
                }

                // Every blank or missing name becomes "Без имени", so all unnamed numbers end up
                // merged into one card.
                String shown = (display == null || display.trim().isEmpty())
                        ? "Без имени" : display.trim();
                // Separate contacts whose names normalize to the same key are merged into a single
                // Person.
                String key = Words.normalize(shown);
                Person person = index.get(key);
                if (person == null) {
                    person = new Person(shown, key);
                    index.put(key, person);
                    persons.add(person);
                }
                // A missing type column falls back to TYPE_OTHER, which kindOf labels "другой".
                int type = iType < 0 ? ContactsContract.CommonDataKinds.Phone.TYPE_OTHER : cur.getInt(iType);
                String customLabel = iLabel < 0 ? null : cur.getString(iLabel);
                person.add(raw.trim(), digits, kindOf(type, customLabel));
            }
        } catch (SecurityException denied) {
            // Разрешения нет: тихо отдаём пустой список.
            return new ArrayList<>();
        } catch (Throwable ignored) {
            // A failure partway through drops the cards built so far and returns a fresh empty
            // list.
            return new ArrayList<>();
        } finally {
            // finally closes the cursor even when a catch block returns early.
            if (cur != null) {
                cur.close();
            }
        }
        return persons;
    }

    /** Краткое объявление одного номера. */
    static String describe(Entry entry) {
        return entry.kind + ", " + Words.pretty(entry.number);
    }

    /**
     * Only TYPE_CUSTOM uses the label, trimmed. A blank custom label and any unlisted type both
     * give "другой".
     */
    static String kindOf(int type, String label) {
        switch (type) {
            case ContactsContract.CommonDataKinds.Phone.TYPE_MOBILE:
                return "мобильный";
            case ContactsContract.CommonDataKinds.Phone.TYPE_HOME:
                return "домашний";
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK:
                return "рабочий";
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_WORK:
                return "факс рабочий";
            case ContactsContract.CommonDataKinds.Phone.TYPE_FAX_HOME:
                return "факс домашний";
            case ContactsContract.CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                return "рабочий мобильный";
            case ContactsContract.CommonDataKinds.Phone.TYPE_MAIN:
                return "основной";
            case ContactsContract.CommonDataKinds.Phone.TYPE_PAGER:
                return "пейджер";
            case ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM:
                if (label != null && !label.trim().isEmpty()) {
                    return label.trim();
                }
                return "другой";
            default:
                return "другой";
        }
    }

    /** Один человек со всеми его номерами, по одной записи на каждый, без дублей. */
    static final class Person {
        final String name;
        final String key;
        /**
         * Entries are stored in the order their rows arrive, which is display-name order.
         */
        final List<Entry> numbers = new ArrayList<>();

        Person(String name, String key) {
            this.name = name;
            this.key = key;
        }

        void add(String number, String digits, String kind) {
            // Один и тот же номер иногда записан дважды с разными пробелами.
            for (Entry existing : numbers) {
                // Duplicates are judged by the digit form, so the first raw spelling and kind seen
                // are the ones kept.
                if (Words.sameNumber(existing.digits, digits)) {
                    return;
                }
            }
            numbers.add(new Entry(number, digits, kind));
        }
    }

    /** Один номер у человека. */
    static final class Entry {
        final String number;   // как написано в телефоне
        final String digits;   // только цифры, для сопоставления
        final String kind;     // «мобильный», «рабочий»

        Entry(String number, String digits, String kind) {
            this.number = number;
            this.digits = digits;
            this.kind = kind;
        }
    }
}
