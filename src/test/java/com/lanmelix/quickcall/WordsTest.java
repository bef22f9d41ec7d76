/*
 * Unit tests pin down the text helpers in Words, which turn spoken Russian phrases into names and
 * phone numbers. The cases cover normalizing and stemming names, fuzzy matching, comparing
 * numbers, reading spoken digits, formatting numbers for display and dialing, and recognizing
 * commands. Each assertion fixes one worked example of expected output.
 */
package com.lanmelix.quickcall;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class WordsTest {

    @Test
    public void normalizeGivesOneComparableForm() {
        // Case folds, ё becomes е, the hyphen splits words, punctuation drops and runs of spaces
        // collapse to one.
        assertEquals("анна мария елкина", Words.normalize("  Анна-Мария,  Ёлкина! "));
        assertEquals("", Words.normalize(null));
    }

    @Test
    public void stemMeetsTheCasesOfOneName() {
        // The dative, genitive, accusative and instrumental forms must all stem to the same result
        // as the nominative.
        String mama = Words.stem("мама");
        for (String form : new String[] {"маме", "мамы", "маму", "мамой"}) {
            assertEquals(form, mama, Words.stem(form));
        }
        // Each word of a phrase is stemmed on its own and lowercased.
        assertEquals("иван петр", Words.stem("Ивану Петрову"));
        assertEquals(Words.stem("Петров"), Words.stem("петровой"));
        // Too short to cut: the word stays whole.
        assertEquals("ян", Words.stem("ян"));
    }

    @Test
    public void distanceCountsEditsAndStopsPastTheLimit() {
        // With a limit of 2, a single substitution counts as 1.
        assertEquals(1, Words.distance("марина", "марена", 2));
        assertEquals(2, Words.distance("мама", "папа", 2));
        // Six substitutions exceed the limit, so the result stops at limit + 1 = 3.
        assertEquals(3, Words.distance("абвгде", "жзиклм", 2));
        // A length gap of six also reports just 3, not the full edit count.
        assertEquals(3, Words.distance("ан", "анатолий", 2));
    }

    @Test
    public void sameNumberComparesDigitsOrTheLastTen() {
        // A leading 8 and +7 match because the last ten digits, 9121234567, are equal.
        assertTrue(Words.sameNumber("8 912 123-45-67", "+7 (912) 1234567"));
        assertTrue(Words.sameNumber("112", "1-1-2"));
        // Short numbers compare all their digits, so a leading zero makes them differ.
        assertFalse(Words.sameNumber("123", "0123"));
        assertFalse(Words.sameNumber("+7 912 123-45-67", "+7 912 123-45-68"));
        assertFalse(Words.sameNumber("", null));
    }

    @Test
    public void phoneDigitsReadsDigitsAndNumberWords() {
        // Compound number words merge: девятьсот двенадцать gives 912, сто двадцать три gives 123.
        assertEquals("+79121234567", Words.phoneDigits(
                "плюс семь девятьсот двенадцать сто двадцать три сорок пять шестьдесят семь"));
        assertEquals("+79121234567", Words.phoneDigits("+7 (912) 123-45-67"));
        // сто пять merges into 105 rather than 1005.
        assertEquals("8800105", Words.phoneDigits("восемь восемьсот сто пять"));
        // двести четыре merges into 204, and the lone digits that follow are appended.
        assertEquals("2048007", Words.phoneDigits("двести четыре восемь ноль ноль семь"));
        // A tens word after a teen starts a new group: 12 then 40, giving 1240.
        assertEquals("1240", Words.phoneDigits("двенадцать сорок"));
        assertEquals("112", Words.phoneDigits("позвони на 112"));
    }

    @Test
    public void aNumberPhraseHoldsOnlyNumbers() {
        assertTrue(Words.looksLikeNumber("+7 900 555-66-77"));
        assertTrue(Words.looksLikeNumber("плюс семь девятьсот"));
        // Any non-number word, such as a name, rules the phrase out.
        assertFalse(Words.looksLikeNumber("Саша 5"));
        // A plus with no digits is not a number.
        assertFalse(Words.looksLikeNumber("плюс"));
        assertFalse(Words.looksLikeNumber(null));
    }

    @Test
    public void dialableKeepsASpokenPlus() {
        assertEquals("+7900", Words.dialable("плюс семь девятьсот", "7900"));
        assertEquals("8900", Words.dialable("восемь девятьсот", "8900"));
    }

    @Test
    public void prettyGroupsANumberForScreenAndSpeech() {
        // The number is grouped from the right as 3-2-2 after the prefix, and the last three
        // digits stay ungrouped.
        assertEquals("+7 912 123-45-67", Words.pretty("+79121234567"));
        assertEquals("912 123-45-67", Words.pretty("9121234567"));
        assertEquals("1-23-45", Words.pretty("12345"));
        assertEquals("112", Words.pretty("112"));
    }

    @Test
    public void telKeepsWhatTheDialerNeeds() {
        assertEquals("+79121234567", Words.tel("+7 (912) 123-45-67"));
        // Spaces and punctuation are stripped, while # is percent-encoded as %23 for the tel URI.
        assertEquals("*100%23", Words.tel("*100#"));
    }

    @Test
    public void commandsDoNotFireOnNames() {
        assertTrue(Words.isStopCommand("Закрыть"));
        assertTrue(Words.isStopCommand("закрой приложение"));
        // Commands must match whole words, so a surname that starts with a command stem does not
        // trigger.
        assertFalse(Words.isStopCommand("Стопкин"));
        // A command only counts when it opens the phrase.
        assertFalse(Words.isStopCommand("мама закрыть"));
        assertTrue(Words.isCallbackCommand("Перезвони"));
        assertTrue(Words.isCallbackCommand("перезвоните, пожалуйста"));
        assertFalse(Words.isCallbackCommand("Перезвонов"));
    }
}
