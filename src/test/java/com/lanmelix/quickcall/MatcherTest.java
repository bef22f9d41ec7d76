/*
 * Checks how Matcher ranks contacts against a heard phrase, by number and by name, and the small
 * contact rules beside it: ContactFilter's search, dial index and pinned order, LastCall.diallable
 * and OtherCard.id. Hits are flattened by names() to "name:score", so one assertion checks who was
 * found, in what order and on which tier.
 */
package com.lanmelix.quickcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Matcher's tiers, and the contact rules beside it: ContactFilter and LastCall.diallable. */
public class MatcherTest {

    /**
     * Keys the person by Words.normalize of the name and stores each number with its
     * Words.digitsOnly form, the shape the matcher reads.
     */
    private static Contacts.Person person(String name, String... numbers) {
        Contacts.Person person = new Contacts.Person(name, Words.normalize(name));
        for (String number : numbers) person.add(number, Words.digitsOnly(number), "мобильный");
        return person;
    }

    private static List<String> names(List<Matcher.Hit> hits) {
        List<String> names = new ArrayList<>();
        for (Matcher.Hit hit : hits) names.add(hit.person.name + ":" + hit.score);
        return names;
    }

    @Test
    public void byNumberFindsEachHolderOnceAndNeedsThreeDigits() {
        // The two writings differ only in +7 versus 8, and the last assertion expects Person.add
        // to keep them as one entry.
        Contacts.Person mama = person("Мама", "+7 912 123-45-67", "8 912 123 45 67");
        Contacts.Person home = person("Дом", "89121234567");
        List<Contacts.Person> people = Arrays.asList(mama, person("Папа", "111"), home);
        // 912 is given as words and the rest as digits; both holders score 0 in list order, and
        // Папа's 111 is not matched.
        assertEquals(Arrays.asList("Мама:0", "Дом:0"),
                names(Matcher.byNumber("девятьсот двенадцать 123 45 67", people)));
        // Two digits are too few to search by, so nothing is found.
        assertTrue(Matcher.byNumber("11", people).isEmpty());
        // The same number written twice is one entry of the card.
        assertEquals(1, mama.numbers.size());
    }

    @Test
    public void nameTiersRankExactStemWordAndTypos() {
        List<Contacts.Person> people = Arrays.asList(person("Мама"), person("Мамонтов"),
                person("Саша Петров"), person("Марина"), person("Анна Ли"));
        // Lower is better: exact 0, inflected name 1, whole word of a longer name 2, inflected
        // word 3, prefix 4, one-letter typo 6, typo across two words 8, a name inside a longer
        // phrase 9.
        assertEquals(Arrays.asList("Мама:0"), names(Matcher.allByName("мама", people)));
        assertEquals(Arrays.asList("Мама:1"), names(Matcher.allByName("маме", people)));
        assertEquals(Arrays.asList("Саша Петров:2"), names(Matcher.allByName("саша", people)));
        assertEquals(Arrays.asList("Саша Петров:3"), names(Matcher.allByName("петрову", people)));
        assertEquals(Arrays.asList("Мамонтов:4", "Мама:5"), names(Matcher.allByName("мамон", people)));
        assertEquals(Arrays.asList("Марина:6"), names(Matcher.allByName("марена", people)));
        assertEquals(Arrays.asList("Анна Ли:8"), names(Matcher.allByName("ана ли", people)));
        assertEquals(Arrays.asList("Мама:9"), names(Matcher.allByName("позвони маме", people)));
        assertTrue(Matcher.allByName("ма", people).isEmpty());
        assertTrue(Matcher.allByName("  ", people).isEmpty());
    }

    @Test
    public void allByNameKeepsThoseWithinTwoOfTheBestSortedByScoreThenName() {
        // саша scores 0, so both Саша names at 2 stay within two of it, tie and are sorted by
        // name, while Сашенька drops out.
        List<Contacts.Person> people = Arrays.asList(person("Саша Петров"), person("саша"),
                person("Саша Иванов"), person("Сашенька"));
        assertEquals(Arrays.asList("саша:0", "Саша Иванов:2", "Саша Петров:2"),
                names(Matcher.allByName("саша", people)));
        // The top hit is returned, and the capital letter in the query does not matter.
        assertEquals("саша", Matcher.byName("Саша", people).person.name);
    }

    @Test
    public void contactFilterMatchesByNameOrDigits() {
        // An empty query matches anyone; otherwise a match on the name or on the query's digits is
        // enough, so "+7 (912)" matches through 7912.
        assertTrue(ContactFilter.matches("", "Мама"));
        assertTrue(ContactFilter.matches("ма", "Мама", "89121234567"));
        assertTrue(ContactFilter.matches("+7 (912)", "Папа", "79121234567"));
        assertFalse(ContactFilter.matches("ann", "Папа", "79121234567"));
        assertFalse(ContactFilter.matches("555", "Папа", "79121234567"));
    }

    @Test
    public void dialIndexTakesTheRuleOrFirstOrAsks() {
        // With one number the result is -1; otherwise always-first gives 0, a rule in range is
        // used, and a rule out of range, non-numeric or null gives -1.
        assertEquals(-1, ContactFilter.dialIndex(1, "0", true));
        assertEquals(0, ContactFilter.dialIndex(3, "2", true));
        assertEquals(2, ContactFilter.dialIndex(3, "2", false));
        assertEquals(-1, ContactFilter.dialIndex(3, "3", false));
        assertEquals(-1, ContactFilter.dialIndex(3, "x", false));
        assertEquals(-1, ContactFilter.dialIndex(3, null, false));
    }

    @Test
    public void orderPinnedFirstKeepsOrderInsideEachGroup() {
        List<Integer> out = new ArrayList<>();
        // Evens are pinned: they come first, and both groups keep their input order.
        ContactFilter.orderPinnedFirst(Arrays.asList(1, 2, 3, 4, 5), out, n -> n % 2 == 0);
        assertEquals(Arrays.asList(2, 4, 1, 3, 5), out);
    }

    @Test
    public void diallableRefusesHiddenAndShortNumbers() {
        // Surrounding spaces are trimmed; a negative value, two digits or null are refused.
        assertTrue(LastCall.diallable(" 112 "));
        assertFalse(LastCall.diallable("-2"));
        assertFalse(LastCall.diallable("12"));
        assertFalse(LastCall.diallable(null));
    }

    @Test
    public void otherCardIsTheFirstOtherId() {
        // Null and the current id are skipped; the answer is -1 when no other id remains.
        assertEquals(5, OtherCard.id(Arrays.asList(3, null, 5, 7), 3));
        assertEquals(-1, OtherCard.id(Arrays.asList(3), 3));
    }
}
