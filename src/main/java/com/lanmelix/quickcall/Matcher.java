/*
 * Matches spoken input against loaded contacts. byNumber finds every person holding a given
 * number. For names, each person is scored in tiers from 0 for an exact name to 10 for two typos
 * in a long word, where -1 means no match. allByName keeps candidates within 2 of the best score
 * and sorts them by score, then by name. byName returns the top entry of that list.
 */
package com.lanmelix.quickcall;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Сопоставляет сказанное имя или номер с контактами из телефонной книги
 * по набору простых правил.
 */
final class Matcher {

    /** Найденный контакт с оценкой: меньше значит вернее. */
    static final class Hit {
        final Contacts.Person person;
        final int score;
        Hit(Contacts.Person person, int score) {
            this.person = person;
            this.score = score;
        }
    }

    private Matcher() {}

    /**
     * Находит контакты, у которых есть сказанный номер. Если в сказанном
     * меньше трёх цифр, ничего не ищет.
     */
    static List<Hit> byNumber(String spoken, List<Contacts.Person> persons) {
        String number = Words.phoneDigits(spoken);
        // Input with fewer than three digits returns an empty list, so short fragments never
        // match.
        if (Words.digitsOnly(number).length() < 3) {
            return new ArrayList<>();
        }
        List<Hit> hits = new ArrayList<>();
        for (Contacts.Person p : persons) {
            for (Contacts.Entry e : p.numbers) {
                // The break adds each person at most once. All hits score 0, so they keep the
                // order of persons.
                if (Words.sameNumber(number, e.digits)) {
                    hits.add(new Hit(p, 0));
                    break;
                }
            }
        }
        return hits;
    }

    /**
     * Лучший контакт по сказанному имени или null, если ничего не подошло.
     */
    static Hit byName(String spoken, List<Contacts.Person> persons) {
        List<Hit> hits = allByName(spoken, persons);
        return hits.isEmpty() ? null : hits.get(0);
    }

    /**
     * Все подходящие по имени, лучшие впереди. Оставляем только тех, чья
     * оценка не более чем на 2 хуже лучшей.
     */
    static List<Hit> allByName(String spoken, List<Contacts.Person> persons) {
        List<Hit> alive = new ArrayList<>();
        String said = Words.normalize(spoken);
        if (said.isEmpty()) {
            return alive;
        }

        // best stays at MAX_VALUE only when alive is empty. In that case the filter loop below
        // never runs, so best + 2 is never computed.
        int best = Integer.MAX_VALUE;
        for (Contacts.Person p : persons) {
            int s = score(said, p);
            if (s < 0) {
                continue; // ничего похожего, мимо
            }
            alive.add(new Hit(p, s));
            if (s < best) {
                best = s;
            }
        }
        // Отбрасываем заметно худших кандидатов.
        List<Hit> leaders = new ArrayList<>();
        for (Hit h : alive) {
            // Example: if the best score is 3, scores up to 5 stay and a 6 is dropped.
            if (h.score <= best + 2) {
                leaders.add(h);
            }
        }
        return ranked(leaders);
    }

    /**
     * Насколько {@code said} похоже на этого человека. Меньше значит вернее, -1
     * значит вообще ничего.
     */
    private static int score(String said, Contacts.Person p) {
        String key = p.key;
        if (key.isEmpty()) {
            return -1;
        }

        // 1. Точно то же имя.
        if (key.equals(said)) {
            return 0;
        }
        // 2. Совпадают основы всего имени.
        if (Words.stem(key).equals(Words.stem(said))) {
            return 1;
        }

        // Поищем совпадение на каждом отдельном слове имени.
        String saidStem = Words.stem(said);
        int bestWord = -1;
        // Takes the lowest score any single word of the name gets, from 2 to 7. Any word-level hit
        // wins over the typo tiers below.
        for (String word : key.split(" ")) {
            int s = scoreWord(said, saidStem, word);
            if (s >= 0 && (bestWord < 0 || s < bestWord)) {
                bestWord = s;
            }
        }
        if (bestWord >= 0) {
            return bestWord;
        }

        // 3. Небольшие опечатки: во всём имени (не короче пяти букв) или в
        // отдельных словах не короче четырёх букв.
        if (Words.distance(key, said, 2) <= 1 && key.length() >= 5) {
            return 8;
        }
        // Words shorter than four characters on either side are skipped. The first word pair in
        // loop order that meets a limit decides between 9 and 10.
        for (String saidWord : said.split(" ")) {
            if (saidWord.length() < 4) {
                continue;
            }
            String saidWordStem = Words.stem(saidWord);
            for (String keyWord : key.split(" ")) {
                if (keyWord.length() < 4) {
                    continue;
                }
                String keyWordStem = Words.stem(keyWord);
                int d = Words.distance(keyWordStem, saidWordStem, 2);
                if (d <= 1) {
                    return 9; // одна опечатка
                }
                // Две опечатки допускаем только в длинных словах.
                if (d <= 2 && keyWordStem.length() >= 8) {
                    return 10;
                }
            }
        }

        return -1;
    }

    /**
     * Scores one word of the stored name against the whole spoken text. It tries an exact match
     * (2), equal stems (3), one stem being the start of the other (4 or 5), and then one or two
     * edits for stems of at least five or eight characters (6 or 7).
     */
    private static int scoreWord(String said, String saidStem, String keyWord) {
        if (keyWord.isEmpty()) {
            return -1;
        }
        if (keyWord.equals(said)) {
            return 2;
        }
        String keyWordStem = Words.stem(keyWord);
        if (keyWordStem.equals(saidStem)) {
            return 3;
        }
        // Requiring three characters stops a one- or two-letter stem from counting as the start of
        // every word it begins.
        if (saidStem.length() >= 3 && keyWordStem.startsWith(saidStem)) {
            return 4; // сказано начало слова
        }
        if (keyWordStem.length() >= 3 && saidStem.startsWith(keyWordStem)) {
            return 5; // сказанное начинается со слова
        }
        if (keyWordStem.length() >= 5) {
            int d = Words.distance(keyWordStem, saidStem, 2);
            if (d <= 1) {
                return 6;
            }
            // Две опечатки допускаем только в длинных словах.
            if (d <= 2 && keyWordStem.length() >= 8) {
                return 7;
            }
        }
        return -1;
    }

    /** Сортирует по оценке, при равной — по имени без учёта регистра. */
    static List<Hit> ranked(List<Hit> hits) {
        List<Hit> sorted = new ArrayList<>(hits);
        Collections.sort(sorted, new Comparator<Hit>() {
            @Override
            public int compare(Hit a, Hit b) {
                if (a.score != b.score) {
                    // Subtraction cannot overflow here, because scores only run from 0 to 10.
                    return a.score - b.score;
                }
                // Collections.sort is stable, so hits with equal score and equal name keep their
                // input order.
                return a.person.name.compareToIgnoreCase(b.person.name);
            }
        });
        return sorted;
    }
}
