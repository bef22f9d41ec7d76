/*
 * Pure text rules with no Android calls, shared by the contact loader, the matcher and the main
 * screen. It gives comparable forms of names and phrases, cuts Russian case endings, measures
 * typos, reads a phone number out of a heard phrase (digits or Russian number words), compares two
 * numbers, groups a number for the screen and for speech, and recognizes the close and call-back
 * commands.
 */
package com.lanmelix.quickcall;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Правила для слов и номеров: сравнимый вид имени, основа слова, опечатки,
 * номер из сказанной фразы и команды голосом.
 */
final class Words {

    private Words() {}

    private static final Locale RU = new Locale("ru", "RU");

    /**
     * Падежные окончания, длинные впереди: «маме», «мамы», «маму» и «мамой» дают одну основу,
     * «Петров», «Петрову» и «Петровой» тоже.
     */
    private static final String[] ENDINGS = {
            "овым", "евым", "овой", "евой",
            "ами", "ями", "ова", "ову", "ове", "ева", "еву", "еве",
            "ой", "ей", "ом", "ем", "ём", "ам", "ям", "ах", "ях", "ою", "ею", "ов", "ев",
            "а", "я", "о", "е", "у", "ю", "ы", "и", "ь", "й",
    };

    /** An ending is cut only where this many letters stay, so «ян» or «оля» keep a stem. */
    private static final int MIN_STEM = 2;

    /** Цифры и числа словами, как их пишет распознавание речи. */
    private static final Map<String, Integer> NUMBER_WORDS = new HashMap<>();

    static {
        String[][] table = {
                {"0", "ноль", "нуль"}, {"1", "один", "одна", "одно"}, {"2", "два", "две"},
                {"3", "три"}, {"4", "четыре"}, {"5", "пять"}, {"6", "шесть"}, {"7", "семь"},
                {"8", "восемь"}, {"9", "девять"}, {"10", "десять"}, {"11", "одиннадцать"},
                {"12", "двенадцать"}, {"13", "тринадцать"}, {"14", "четырнадцать"},
                {"15", "пятнадцать"}, {"16", "шестнадцать"}, {"17", "семнадцать"},
                {"18", "восемнадцать"}, {"19", "девятнадцать"}, {"20", "двадцать"},
                {"30", "тридцать"}, {"40", "сорок"}, {"50", "пятьдесят"}, {"60", "шестьдесят"},
                {"70", "семьдесят"}, {"80", "восемьдесят"}, {"90", "девяносто"}, {"100", "сто"},
                {"200", "двести"}, {"300", "триста"}, {"400", "четыреста"}, {"500", "пятьсот"},
                {"600", "шестьсот"}, {"700", "семьсот"}, {"800", "восемьсот"},
                {"900", "девятьсот"},
        };
        for (String[] row : table) {
            for (int i = 1; i < row.length; i++) NUMBER_WORDS.put(row[i], Integer.parseInt(row[0]));
        }
    }

    private static final String PLUS = "плюс";

    /** Фразы, которые закрывают приложение, целиком. */
    private static final String[] STOP = {
            "закрыть", "закрой", "закройся", "выход", "выйти", "стоп", "хватит", "отмена",
            "закрыть приложение", "закрой приложение",
    };

    /** Слова, по которым перезваниваем по последнему звонку. */
    private static final String[] CALLBACK = {"перезвони", "перезвонить", "перезвоните"};

    /** Только цифры строки; для null пустая строка. */
    static String digitsOnly(String s) {
        return ContactFilter.digitsOf(s);
    }

    /**
     * Сравнимый вид имени или фразы: строчные буквы, «ё» как «е», знаки как пробел, одиночные
     * пробелы, без пробелов по краям. Для null пустая строка.
     */
    static String normalize(String s) {
        if (s == null) return "";
        String lower = s.toLowerCase(RU).replace('ё', 'е');
        StringBuilder out = new StringBuilder(lower.length());
        for (int i = 0; i < lower.length(); i++) {
            char c = lower.charAt(i);
            // Any run of non-letters and non-digits becomes one space between words.
            if (Character.isLetterOrDigit(c)) {
                out.append(c);
            } else if (out.length() > 0 && out.charAt(out.length() - 1) != ' ') {
                out.append(' ');
            }
        }
        return out.toString().trim();
    }

    /** Основы всех слов: у каждого слова отрезано падежное окончание. */
    static String stem(String s) {
        StringBuilder out = new StringBuilder();
        for (String word : normalize(s).split(" ")) {
            if (word.isEmpty()) continue;
            if (out.length() > 0) out.append(' ');
            out.append(stemWord(word));
        }
        return out.toString();
    }

    private static String stemWord(String word) {
        // The first ending that fits, longest first, and leaves at least MIN_STEM letters.
        for (String ending : ENDINGS) {
            if (word.endsWith(ending) && word.length() - ending.length() >= MIN_STEM) {
                return word.substring(0, word.length() - ending.length());
            }
        }
        return word;
    }

    /**
     * Расстояние правки между строками. Как только оно наверняка больше {@code limit}, считать
     * дальше не нужно: тогда возвращается limit + 1.
     */
    static int distance(String a, String b, int limit) {
        if (Math.abs(a.length() - b.length()) > limit) return limit + 1;
        int[] previous = new int[b.length() + 1];
        int[] current = new int[b.length() + 1];
        for (int j = 0; j <= b.length(); j++) previous[j] = j;
        for (int i = 1; i <= a.length(); i++) {
            current[0] = i;
            int rowBest = current[0];
            for (int j = 1; j <= b.length(); j++) {
                int cost = a.charAt(i - 1) == b.charAt(j - 1) ? 0 : 1;
                current[j] = Math.min(Math.min(current[j - 1] + 1, previous[j] + 1),
                        previous[j - 1] + cost);
                rowBest = Math.min(rowBest, current[j]);
            }
            // Every later row is at least this row's best, so the limit is already passed.
            if (rowBest > limit) return limit + 1;
            int[] swap = previous;
            previous = current;
            current = swap;
        }
        return Math.min(previous[b.length()], limit + 1);
    }

    /**
     * Один ли это номер: те же цифры или, когда у обоих не меньше десяти цифр, те же последние
     * десять («8 912…» и «+7 912…»).
     */
    static boolean sameNumber(String a, String b) {
        String x = digitsOnly(a);
        String y = digitsOnly(b);
        if (x.isEmpty() || y.isEmpty()) return false;
        if (x.equals(y)) return true;
        return x.length() >= 10 && y.length() >= 10
                && x.substring(x.length() - 10).equals(y.substring(y.length() - 10));
    }

    /**
     * Номер из сказанной фразы: цифры и числа словами подряд, «плюс» или «+» в начале остаётся.
     * Прочие слова пропускаются. Например, «плюс семь девятьсот двенадцать 123 45 67» даёт
     * «+79121234567».
     */
    static String phoneDigits(String spoken) {
        if (spoken == null) return "";
        StringBuilder out = new StringBuilder();
        // The group being built from number words: its value and the smallest place it holds.
        int group = -1;
        int place = 0;
        String lower = spoken.toLowerCase(RU);
        for (String token : lower.split("[^\\p{L}\\p{N}+]+")) {
            if (token.isEmpty()) continue;
            Integer value = NUMBER_WORDS.get(token);
            if (value != null) {
                int kind = value >= 100 ? 100 : value >= 20 ? 20 : value >= 10 ? 10 : 1;
                // «девятьсот двенадцать» is one group 912, «сорок пять» is 45; a word that
                // cannot continue the group starts a new one.
                boolean joins = group >= 0 && value != 0
                        && (place == 100 && kind < 100 || place == 20 && kind == 1);
                if (joins) {
                    group += value;
                    place = kind;
                    continue;
                }
                flush(out, group);
                group = value;
                place = kind;
                // Zero never takes a following word into its group.
                if (value == 0) group = flush(out, group);
                continue;
            }
            group = flush(out, group);
            if (token.equals(PLUS) || token.startsWith("+")) {
                if (out.length() == 0) out.append('+');
            }
            out.append(digitsOnly(token));
        }
        flush(out, group);
        return out.toString();
    }

    /** Дописывает группу чисел словами с её шириной: «сто пять» — 105, «сорок» — 40. */
    private static int flush(StringBuilder out, int group) {
        if (group < 0) return -1;
        int width = group >= 100 ? 3 : group >= 10 ? 2 : 1;
        out.append(String.format(Locale.ROOT, "%0" + width + "d", group));
        return -1;
    }

    /** Фраза — номер, а не имя: в ней есть число, а кроме цифр, чисел словами и «плюс» ничего. */
    static boolean looksLikeNumber(String text) {
        if (text == null) return false;
        boolean number = false;
        for (String token : text.toLowerCase(RU).split("[^\\p{L}\\p{N}]+")) {
            if (token.isEmpty()) continue;
            if (NUMBER_WORDS.containsKey(token) || token.equals(digitsOnly(token))) {
                number = true;
            } else if (!token.equals(PLUS)) {
                return false;
            }
        }
        return number;
    }

    /** Номер для звонка по услышанному: цифры, с «+», если он был сказан в начале. */
    static String dialable(String heard, String digits) {
        String plain = digitsOnly(digits);
        return phoneDigits(heard).startsWith("+") ? "+" + plain : plain;
    }

    /**
     * Номер по группам для экрана и голоса: «+7 912 123-45-67», «912 123-45-67», «123-45-67».
     * Номер из четырёх цифр и короче остаётся как есть.
     */
    static String pretty(String number) {
        String digits = digitsOnly(number);
        String plus = number != null && number.trim().startsWith("+") ? "+" : "";
        if (digits.length() <= 4) return plus + digits;
        int head = digits.length() - 4;
        StringBuilder out = new StringBuilder();
        // The head is grouped in threes from its right end: 8912123 gives "8 912 123".
        int first = head % 3 == 0 ? 3 : head % 3;
        out.append(digits, 0, first);
        for (int i = first; i < head; i += 3) out.append(' ').append(digits, i, i + 3);
        out.append('-').append(digits, head, head + 2).append('-').append(digits, head + 2, head + 4);
        return plus + out;
    }

    /** Номер для адреса {@code tel:}: «+» в начале, цифры, «*» и «#» (закодированная). */
    static String tel(String number) {
        if (number == null) return "";
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < number.length(); i++) {
            char c = number.charAt(i);
            if (c >= '0' && c <= '9' || c == '*') out.append(c);
            else if (c == '#') out.append("%23");
            else if (c == '+' && out.length() == 0) out.append(c);
        }
        return out.toString();
    }

    /** Команда закрыть приложение: фраза целиком, чтобы не сработать на имени. */
    static boolean isStopCommand(String text) {
        String phrase = normalize(text);
        for (String stop : STOP) {
            if (stop.equals(phrase)) return true;
        }
        return false;
    }

    /** Команда перезвонить: одно из слов фразы — «перезвони» или его форма. */
    static boolean isCallbackCommand(String text) {
        for (String word : normalize(text).split(" ")) {
            for (String callback : CALLBACK) {
                if (callback.equals(word)) return true;
            }
        }
        return false;
    }
}
