/*
 * Holds pure helper rules with no Android calls, used to filter, pick and order a contact list.
 * Query matching checks the name text first and then the query's digits against each number. One
 * helper turns a spoken place into a list position, and another reorders items into a
 * caller-supplied list.
 */
package com.lanmelix.quickcall;

import java.util.List;
import java.util.Locale;

/**
 * Чистые правила фильтра контактов: отбор без учёта регистра и по цифрам,
 * выбор номера по сказанному месту и порядок с закреплёнными впереди.
 */
final class ContactFilter {

    private ContactFilter() {}

    /** Безопасный для сравнения вид слова. */
    static String normalize(String word) {
        // A null word becomes empty, and an empty query makes matches accept every contact.
        return word == null ? "" : word.trim().toLowerCase(Locale.ROOT);
    }

    /**
     * Проверяет, подходит ли контакт под введённый запрос. Подходит, если:
     *  - запрос пуст (видно всё);
     *  - имя содержит запрос без учёта регистра;
     *  - цифры запроса содержатся в цифрах любого из номеров.
     */
    static boolean matches(String query, String name, String... numbers) {
        String normalized = normalize(query);
        if (normalized.isEmpty()) {
            return true;
        }
        if (name != null && normalize(name).contains(normalized)) {
            return true;
        }
        String queryDigits = digitsOf(normalized);
        // A query with no digits, such as "ann", must stop here. Otherwise the empty digit string
        // would be contained in every number and every contact would match.
        if (queryDigits.isEmpty()) {
            return false;
        }
        if (numbers == null) {
            return false;
        }
        for (String number : numbers) {
            // Example: the query "+7 (912)" has the digits "7912", which are found inside
            // "79121234567".
            if (digitsOf(number).contains(queryDigits)) {
                return true;
            }
        }
        return false;
    }

    /** Только цифры в том же порядке, без тире и форматирования. */
    static String digitsOf(String phone) {
        if (phone == null) {
            return "";
        }
        StringBuilder digits = new StringBuilder(phone.length());
        for (int i = 0; i < phone.length(); i++) {
            char chr = phone.charAt(i);
            if (chr >= '0' && chr <= '9') {
                digits.append(chr);
            }
        }
        return digits.toString();
    }

    /**
     * Из сказанного места получает позицию в показанном списке. -1 значит, что
     * выбрать нечего или место неверно.
     *
     *  - При меньше чем двух показанных выбирать нечего.
     *  - При {@code doFirst} всегда берётся позиция 0.
     *  - Иначе сказанное должно быть числом в пределах списка.
     */
    static int dialIndex(int shown, String said, boolean doFirst) {
        if (shown < 2) {
            return -1;
        }
        if (doFirst) {
            return 0;
        }
        if (said == null) {
            return -1;
        }
        try {
            // parseInt does not trim, so " 3" is rejected. With shown = 5, "3" gives 3 and "5"
            // gives -1.
            int place = Integer.parseInt(said);
            return (place >= 0 && place < shown) ? place : -1;
        } catch (NumberFormatException notNumber) {
            return -1;
        }
    }

    /**
     * Складывает в {@code reuse} сначала закреплённые, потом остальные,
     * сохраняя исходный порядок внутри каждой группы.
     */
    static <T> void orderPinnedFirst(List<T> items, List<T> reuse, Pinned<T> pinned) {
        // reuse must be a different list from items, since clearing it first would otherwise empty
        // the input. isPinned is called twice for each item.
        reuse.clear();
        for (T item : items) {
            if (pinned.isPinned(item)) {
                reuse.add(item);
            }
        }
        for (T item : items) {
            if (!pinned.isPinned(item)) {
                reuse.add(item);
            }
        }
    }

    interface Pinned<T> {
        boolean isPinned(T item);
    }
}
