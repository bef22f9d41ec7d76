/*
 * Wraps one private preferences file as static getters and setters; every call opens the store
 * through store() and every write ends in apply(). Per-number rules use one key per number under a
 * shared prefix, so the list-wide reads scan all entries and strip that prefix off. Card
 * exceptions are kept as one newline-joined string per subscription id and parsed back into
 * number/value pairs on each read. exceptionCardFor joins the chosen card, its exceptions and the
 * present cards, and leaves the final pick to OtherCard. speakerKey folds the synthesizer settings
 * into one comparable string.
 */
package com.lanmelix.quickcall;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's settings in one preferences file: the voice engine, speech rate and pitch, the
 * stream the speech plays on, the chosen SIM card and its exceptions, the per-number rules and
 * the various switches. Speaker and the settings screens read and write them through here.
 */
final class Prefs {

    /**
     * Every accessor reads this one file, so renaming it would leave all stored settings behind in
     * the old file.
     */
    private static final String FILE = "quickcall";

    /**
     * These key strings are what is stored on disk; renaming one makes its saved value
     * unreachable, and the getter falls back to its default.
     */
    private static final String ENGINE = "tts_engine";

    private static final String RATE = "tts_rate";

    private static final String PITCH = "tts_pitch";

    private static final String STREAM = "tts_stream";

    /** Normal speed and normal pitch. */
    static final float RATE_DEFAULT = 1.0f;

    /**
     * pitch() returns this when nothing has been stored yet.
     */
    static final float PITCH_DEFAULT = 1.0f;

    private Prefs() {}

    /**
     * The framework caches the preferences object per file name, so calling this on every access
     * does not reread the file each time.
     */
    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    private static final String SIM = "sim_subscription";

    /** The chosen card's subscription id, or Sims.ASK when none is chosen. */
    static int simSubscriptionId(Context context) {
        // The ASK default doubles as the "no card" value that exceptionCardFor checks for.
        return store(context).getInt(SIM, Sims.ASK);
    }

    static void setSimSubscriptionId(Context context, int subscriptionId) {
        // apply() updates the in-memory values at once and writes to disk later, so a read right
        // after this already sees the new id.
        store(context).edit().putInt(SIM, subscriptionId).apply();
    }

    private static final String ALWAYS_FIRST = "always_first_number";

    /** Skip asking and always take the first number. */
    static boolean alwaysFirst(Context context) {
        return store(context).getBoolean(ALWAYS_FIRST, false);
    }

    static void setAlwaysFirst(Context context, boolean first) {
        store(context).edit().putBoolean(ALWAYS_FIRST, first).apply();
    }

    /**
     * The full key is this prefix plus the number exactly as passed, so lookups here are exact
     * string matches, unlike the card exceptions, which compare through Words.sameNumber.
     */
    private static final String NUMBER_RULE = "number_rule_";

    /**
     * A number's own rule from the numbers list, stored under a key made from the number
     * itself; null when the number has no rule.
     */
    static String numberRule(Context context, String number) {
        return store(context).getString(NUMBER_RULE + number, null);
    }

    static void setNumberRule(Context context, String number, String rule) {
        // A null rule deletes the key, which also drops the number from pinnedKeys and
        // numberRules.
        if (rule == null) store(context).edit().remove(NUMBER_RULE + number).apply();
        else store(context).edit().putString(NUMBER_RULE + number, rule).apply();
    }

    /** All pinned numbers of the list, with their rules in one walk over the preferences. */
    static Map<String, String> numberRules(Context context) {
        // Entries are added in the order getAll's map yields them, and the LinkedHashMap keeps
        // that order for the caller.
        Map<String, String> rules = new LinkedHashMap<>();
        for (Map.Entry<String, ?> e : store(context).getAll().entrySet()) {
            // Only String values are taken, so a prefixed key holding another type appears in
            // pinnedKeys but not here.
            if (e.getKey().startsWith(NUMBER_RULE) && e.getValue() instanceof String)
                rules.put(e.getKey().substring(NUMBER_RULE.length()), (String) e.getValue());
        }
        return rules;
    }

    /** The numbers pinned in the numbers list (their preference keys). */
    static List<String> pinnedKeys(Context context) {
        List<String> numbers = new ArrayList<>();
        // Any prefixed key counts, whatever its value type; for example the key "number_rule_+100"
        // yields "+100".
        for (Map.Entry<String, ?> e : store(context).getAll().entrySet())
            if (e.getKey().startsWith(NUMBER_RULE)) numbers.add(e.getKey().substring(NUMBER_RULE.length()));
        return numbers;
    }

    private static final String SPEAKER_ON = "speaker_on_call";

    /** Whether the speaker is switched on during a call; off by default. */
    static boolean speakerOn(Context context) {
        return store(context).getBoolean(SPEAKER_ON, false);
    }

    static void setSpeakerOn(Context context, boolean on) {
        store(context).edit().putBoolean(SPEAKER_ON, on).apply();
    }

    private static final String LOG_ON = "log_on";

    /** The action log: off until the switch in the settings turns it on. */
    static boolean logOn(Context context) {
        return store(context).getBoolean(LOG_ON, false);
    }

    static void setLogOn(Context context, boolean on) {
        store(context).edit().putBoolean(LOG_ON, on).apply();
    }

    /**
     * One key per card, for example "sim_exception_3" for subscription id 3.
     */
    private static final String SIM_EXCEPTION = "sim_exception_";

    /** Pairs of one card, stored one per line as "number|value". */
    static List<String[]> simExceptions(Context context, int subscriptionId) {
        List<String[]> out = new ArrayList<>();
        String raw = store(context).getString(SIM_EXCEPTION + subscriptionId, "");
        // Both a missing key (the "" default) and a stored empty string give an empty list.
        if (raw == null || raw.isEmpty()) return out;
        // String.split drops trailing empty strings, so a final newline adds no pair.
        for (String line : raw.split("\n")) {
            int bar = line.indexOf('|');
            // Splits at the first bar only, so "123|x|y" gives {"123", "x|y"}; lines without a
            // bar, or starting with one, are skipped.
            if (bar > 0) out.add(new String[]{line.substring(0, bar), line.substring(bar + 1)});
        }
        return out;
    }

    static void setSimExceptions(Context context, int subscriptionId,
                                 List<String[]> pairs) {
        StringBuilder raw = new StringBuilder();
        for (String[] p : pairs) {
            // Null or one-element entries are skipped, and elements past index 1 are never
            // written.
            if (p == null || p.length < 2) continue;
            // The newline goes only between entries, so the stored string has no trailing
            // separator.
            if (raw.length() > 0) raw.append('\n');
            raw.append(p[0]).append('|').append(p[1]);
        }
        // An empty list stores "" rather than removing the key, and that reads back as an empty
        // list.
        store(context).edit().putString(SIM_EXCEPTION + subscriptionId, raw.toString()).apply();
    }

    /** Which card has this number among its exceptions, or -1. */
    static int simCardForNumber(Context context, String number) {
        // Returns before querying the cards when there is no number to look for.
        if (number == null || number.isEmpty()) return -1;
        // Only cards Sims.list reports are searched, in its order, and the first card with a
        // matching exception wins; exceptions stored for absent cards are ignored.
        for (Sims.Card card : Sims.list(context)) {
            for (String[] p : simExceptions(context, card.subscriptionId)) {
                if (Words.sameNumber(p[0], number)) return card.subscriptionId;
            }
        }
        return -1;
    }

    /** Forget all rules from the numbers list. */
    static void clearNumberRules(Context context) {
        // One editor collects every removal, so all rules go with a single apply.
        SharedPreferences.Editor edit = store(context).edit();
        // pinnedKeys returns numbers with the prefix stripped, so it is added back to rebuild each
        // key.
        for (String key : pinnedKeys(context)) edit.remove(NUMBER_RULE + key);
        edit.apply();
    }

    /**
     * For a number among the exceptions of the chosen card: the card OtherCard picks from the
     * present cards. -1 when no card is chosen, the number is empty or it is not an exception.
     */
    static int exceptionCardFor(Context context, String number) {
        int chosen = simSubscriptionId(context);
        // ASK is the unset value returned by simSubscriptionId.
        if (chosen == Sims.ASK || number == null || number.isEmpty()) return -1;
        boolean pinned = false;
        // Unlike simCardForNumber, only the chosen card's own exceptions are checked here.
        for (String[] p : simExceptions(context, chosen))
            if (Words.sameNumber(p[0], number)) { pinned = true; break; }
        if (!pinned) return -1;
        List<Integer> cardIds = new ArrayList<>();
        // The present card ids are passed in Sims.list order, together with the chosen id, for
        // OtherCard to pick from.
        for (Sims.Card card : Sims.list(context)) cardIds.add(card.subscriptionId);
        return OtherCard.id(cardIds, chosen);
    }

    /** The notification switch; off by default. */
    static boolean notifyOn(Context context) {
        // This key is written inline rather than as a constant, so reader and writer must keep the
        // same literal.
        return store(context).getBoolean("notify", false);
    }

    static void setNotifyOn(Context context, boolean on) {
        store(context).edit().putBoolean("notify", on).apply();
    }

    private static final String INTRO_SHOWN = "intro_shown";

    /** Whether the intro dialog has already been shown. */
    static boolean introShown(Context context) {
        return store(context).getBoolean(INTRO_SHOWN, false);
    }

    static void setIntroShown(Context context, boolean shown) {
        store(context).edit().putBoolean(INTRO_SHOWN, shown).apply();
    }

    private static final String CALL_LOG_ASKED = "call_log_asked";

    /** Whether the call log access has already been asked for. */
    static boolean callLogAsked(Context context) {
        return store(context).getBoolean(CALL_LOG_ASKED, false);
    }

    static void setCallLogAsked(Context context, boolean asked) {
        store(context).edit().putBoolean(CALL_LOG_ASKED, asked).apply();
    }

    /** null = the system's default engine. */
    static String engine(Context context) {
        return store(context).getString(ENGINE, null);
    }

    static void setEngine(Context context, String engine) {
        // Removing the key instead of storing null lets engine() return its null default again.
        if (engine == null) store(context).edit().remove(ENGINE).apply();
        else store(context).edit().putString(ENGINE, engine).apply();
    }

    static float rate(Context context) {
        return store(context).getFloat(RATE, RATE_DEFAULT);
    }

    static void setRate(Context context, float rate) {
        store(context).edit().putFloat(RATE, rate).apply();
    }

    static float pitch(Context context) {
        return store(context).getFloat(PITCH, PITCH_DEFAULT);
    }

    static void setPitch(Context context, float pitch) {
        store(context).edit().putFloat(PITCH, pitch).apply();
    }

    static int stream(Context context) {
        // Both the read and the write pass through Speaker.normalized, so the default and any
        // stored value are mapped the same way.
        return Speaker.normalized(store(context).getInt(STREAM, Speaker.STREAM_DEFAULT));
    }

    static void setStream(Context context, int stream) {
        store(context).edit().putInt(STREAM, Speaker.normalized(stream)).apply();
    }

    /**
     * The part of the settings the synthesizer is built from, joined into one key so a change
     * of any of them can be noticed by comparing keys.
     */
    static String speakerKey(Context context) {
        // Java writes a null engine as "null", so with default rate and pitch the key reads
        // "null|1.0|1.0|" followed by the stream value.
        return engine(context) + "|" + rate(context) + "|" + pitch(context) + "|" + stream(context);
    }
}
