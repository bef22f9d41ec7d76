/*
 * Enumerates the active SIM subscriptions and turns a chosen subscription id into something the
 * phone stack can act on. list reads SubscriptionManager into Card values sorted by slot, and find
 * and putSlotExtra look a card up by id in a fresh list each time. placeOn and putSimExtra share
 * handleFor, which scans Telecom's call-capable accounts, filters them through mayCarryACall and
 * picks the best match for the id. Every path first needs READ_PHONE_STATE and swallows platform
 * exceptions. Failure shows up as false, null or an unchanged intent, so the caller decides the
 * fallback.
 */
package com.lanmelix.quickcall;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;
import android.telephony.SubscriptionInfo;
import android.telephony.SubscriptionManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Knows which SIM slots the user has, and how to place a call on one of them.
 *
 * 1. {@link #placeOn} asks <em>Telecom</em> — via {@link TelecomManager#placeCall} with an explicit
 *    {@link PhoneAccountHandle} — so the SIM choice is made where it takes effect.
 * 2. {@link #putSimExtra} and {@link #putSlotExtra} put the choice on an intent, so the fallback
 *    path (a dial intent) carries it too.
 *
 * Both are best effort; when neither can be resolved the system decides.
 */
final class Sims {

    /** One SIM the user can take a call on. */
    static final class Card {
        /**
         * The id that handleFor matches against account ids and account extras, and that find
         * compares for equality.
         */
        final int subscriptionId;
        /**
         * Zero-based slot index as reported by SubscriptionInfo; title shows it plus one, and list
         * sorts on it.
         */
        final int slot;
        /**
         * Display text built by title, for example SIM 1 — Net (Work).
         */
        final String title;

        Card(int subscriptionId, int slot, String title) {
            this.subscriptionId = subscriptionId;
            this.slot = slot;
            this.title = title;
        }
    }

    /** Slot extra read by dialers. */
    private static final String EXTRA_SLOT = "com.android.phone.extra.slot";

    /** {@code TelephonyManager.EXTRA_SUBSCRIPTION_ID}, inlined. */
    private static final String EXTRA_SUBSCRIPTION_ID = "android.telephony.extra.SUBSCRIPTION_ID";

    /** PhoneAccount's emergency-calls-only capability flag. */
    private static final int CAPABILITY_EMERGENCY_CALLS_ONLY = 0x80;

    /** {@code SubscriptionManager#INVALID_SUBSCRIPTION_ID}. */
    static final int ASK = -1;

    /**
     * Static helpers only; never instantiated.
     */
    private Sims() {
    }

    /** Reading subscriptions requires {@code READ_PHONE_STATE}. */
    static boolean canRead(Context context) {
        // Checked before every subscription or account lookup. Without it list returns empty, and
        // placeOn and putSimExtra give up before touching Telecom.
        return context.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
                == PackageManager.PERMISSION_GRANTED;
    }

    /** Every usable SIM right now, sorted by slot. Empty without the permission. */
    static List<Card> list(Context context) {
        List<Card> cards = new ArrayList<>();
        // Without the permission an empty list comes back, the same as on a device with no active
        // SIM.
        if (!canRead(context)) return cards;
        // Any failure while reading keeps the cards gathered so far, and they are still sorted and
        // returned.
        try {
            SubscriptionManager sm = (SubscriptionManager)
                    context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            // A missing service and a null subscription list both end in an empty result.
            List<SubscriptionInfo> subs = sm == null ? null : sm.getActiveSubscriptionInfoList();
            if (subs == null) return cards;
            for (SubscriptionInfo info : subs) {
                cards.add(new Card(info.getSubscriptionId(), info.getSimSlotIndex(), title(info)));
            }
        } catch (Throwable ignored) {
        }
        // Ascending by slot, so slots reported as 1 then 0 come back as 0 then 1.
        Collections.sort(cards, new Comparator<Card>() {
            @Override
            public int compare(Card a, Card b) {
                return a.slot - b.slot;
            }
        });
        return cards;
    }

    /** The SIM for a subscription id, or {@code null} if it is no longer present. */
    static Card find(Context context, int subscriptionId) {
        // Each call runs a new list query, so a SIM removed since it was chosen yields null, as
        // does a missing permission.
        for (Card card : list(context)) {
            if (card.subscriptionId == subscriptionId) return card;
        }
        return null;
    }

    private static String title(SubscriptionInfo info) {
        // The slot is shown one-based, so slot 0 becomes SIM 1.
        StringBuilder title = new StringBuilder("SIM ").append(info.getSimSlotIndex() + 1);
        CharSequence carrier = info.getCarrierName();
        String carrierText = carrier == null ? "" : carrier.toString().trim();
        // The carrier is appended only when it is non-blank after trimming.
        if (!carrierText.isEmpty()) title.append(" — ").append(carrierText);
        CharSequence display = info.getDisplayName();
        String displayText = display == null ? "" : display.toString().trim();
        // The display name is added in parentheses only when it differs from the carrier, ignoring
        // case. Slot 0 with carrier Net and display Work gives SIM 1 — Net (Work), while display
        // NET gives just SIM 1 — Net.
        if (!displayText.isEmpty() && !displayText.equalsIgnoreCase(carrierText)) {
            title.append(" (").append(displayText).append(")");
        }
        return title.toString();
    }

    /** Places the call through Telecom on the SIM for {@code subscriptionId}. */
    static boolean placeOn(Context context, Uri tel, int subscriptionId) {
        // Convenience overload that leaves the loudspeaker off.
        return placeOn(context, tel, subscriptionId, false);
    }

    /**
     * @return {@code true} once Telecom has accepted the call. {@code false} means the caller
     *         should fall back to a plain dial intent instead.
     */
    static boolean placeOn(Context context, Uri tel, int subscriptionId, boolean speakerphone) {
        // handleFor needs subscription data, so without READ_PHONE_STATE no call is attempted and
        // the caller falls back.
        if (!canRead(context)) return false;
        TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (tm == null) return false;
        try {
            PhoneAccountHandle handle = handleFor(context, tm, subscriptionId);
            // With no matching account the SIM choice could not be enforced, so false is returned
            // instead of placing the call.
            if (handle == null) return false;
            Bundle extras = new Bundle();
            // The handle in the extras is what makes Telecom place the call on this SIM.
            extras.putParcelable(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
            if (speakerphone) {
                extras.putBoolean(TelecomManager.EXTRA_START_CALL_WITH_SPEAKERPHONE, true);
            }
            // If placeCall refuses, for example with a SecurityException when the app may not
            // place calls, control lands in the catch and false is returned.
            tm.placeCall(tel, extras);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /** Puts the Telecom account handle for the SIM on {@code intent}, when it can be resolved. */
    static void putSimExtra(Context context, Intent intent, int subscriptionId) {
        // Uses the same resolution as placeOn. When it fails the intent is left untouched and the
        // dialer chooses the SIM.
        if (!canRead(context)) return;
        TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
        if (tm == null) return;
        try {
            PhoneAccountHandle handle = handleFor(context, tm, subscriptionId);
            if (handle != null) {
                intent.putExtra(TelecomManager.EXTRA_PHONE_ACCOUNT_HANDLE, handle);
            }
        } catch (Throwable ignored) {
        }
    }

    /** Puts only the slot extra for the SIM. */
    static void putSlotExtra(Context context, Intent intent, int subscriptionId) {
        // find already yields null without the permission, so no separate canRead check is needed
        // here.
        Card card = find(context, subscriptionId);
        if (card != null) intent.putExtra(EXTRA_SLOT, card.slot);
    }

    // ---------------------------------------------------------------------------------------

    /** Whether this app is the default dialer. */
    static boolean isDefaultDialer(Context context) {
        try {
            TelecomManager tm = (TelecomManager) context.getSystemService(Context.TELECOM_SERVICE);
            // Compares this app's package with the one Telecom reports; a null default package
            // gives false.
            return tm != null
                    && context.getPackageName().equals(tm.getDefaultDialerPackage());
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Opens the best screen we can reach for managing SIMs and call accounts. The known targets
     * are tried in order, each inside its own catch.
     *
     * @return whether any screen could be opened at all.
     */
    static boolean openSimSettings(Context context) {
        // Tried in this order, and the first one that starts wins.
        String[] actions = {
                Settings.ACTION_WIRELESS_SETTINGS,
                TelecomManager.ACTION_CHANGE_PHONE_ACCOUNTS,
        };
        for (String action : actions) {
            try {
                Intent intent = new Intent(action);
                // Needed because context may not be an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Starting an unresolvable action throws, which sends control on to the next
                // entry.
                context.startActivity(intent);
                return true;
            } catch (Throwable ignored) {
                // Try the next target.
            }
        }
        // Reached only when every action threw.
        return false;
    }

    /**
     * Finds the account to place the call on. The matching order is: an account id that is the
     * subscription id, then an account id that is the ICCID, then the subscription id in the
     * account's extras.
     *
     * @return the account to use, or {@code null} when nothing could be matched.
     */
    private static PhoneAccountHandle handleFor(Context context, TelecomManager tm,
                                               int subscriptionId) {
        // Only accounts that Telecom lists as able to place calls are considered.
        List<PhoneAccountHandle> accounts = tm.getCallCapablePhoneAccounts();
        if (accounts == null) return null;
        // Looked up once, before the loop. It is null when it cannot be read, which only disables
        // the ICCID kind of match.
        String iccId = iccIdOf(context, subscriptionId);

        PhoneAccountHandle byNumber = null;
        PhoneAccountHandle byIccId = null;
        PhoneAccountHandle byExtra = null;
        // One pass keeps the first handle found for each kind of match. The else-if chain files a
        // handle under at most one kind per iteration.
        for (PhoneAccountHandle handle : accounts) {
            if (!mayCarryACall(tm, handle)) continue;
            String id = handle.getId();
            if (id == null || id.isEmpty()) continue;

            // An id such as 3 matches subscription 3; ids that are not numbers parse to ASK.
            if (byNumber == null && subscriptionId == numberIn(id)) {
                byNumber = handle;
            } else if (byIccId == null && iccId != null && iccId.equalsIgnoreCase(id)) {
                byIccId = handle;
            } else if (byExtra == null && namesSubscription(tm, handle, subscriptionId)) {
                byExtra = handle;
            }
        }
        // The priority does not depend on list order: a numeric-id match beats an ICCID match,
        // which beats an extras match.
        if (byNumber != null) return byNumber;
        if (byIccId != null) return byIccId;
        return byExtra;
    }

    /**
     * Rules out accounts that are disabled, are not SIM subscriptions, or take emergency calls
     * only.
     */
    private static boolean mayCarryACall(TelecomManager tm, PhoneAccountHandle handle) {
        PhoneAccount account = accountOf(tm, handle);
        // An account whose details cannot be read is kept, so a failed lookup does not hide a
        // usable SIM.
        if (account == null) return true; // Unreadable is not the same as unusable.
        if (!account.isEnabled()) return false;
        int flags = account.getCapabilities();
        // Accounts without the SIM subscription capability are skipped.
        if ((flags & PhoneAccount.CAPABILITY_SIM_SUBSCRIPTION) == 0) return false;
        // Emergency-only accounts take no regular calls.
        if ((flags & CAPABILITY_EMERGENCY_CALLS_ONLY) != 0) return false;
        return true;
    }

    private static PhoneAccount accountOf(TelecomManager tm, PhoneAccountHandle handle) {
        try {
            // Wrapped so that a failing lookup reads as null, which the two callers treat
            // differently.
            return tm.getPhoneAccount(handle);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** A telephony account that declares the subscription it is bound to. */
    private static boolean namesSubscription(TelecomManager tm, PhoneAccountHandle handle,
                                             int subscriptionId) {
        PhoneAccount account = accountOf(tm, handle);
        if (account == null) return false;
        Bundle extras = account.getExtras();
        if (extras == null) return false;
        // containsKey is checked first, so the ASK default from getInt cannot match a subscription
        // id of -1 when the key is absent.
        return extras.containsKey(EXTRA_SUBSCRIPTION_ID)
                && extras.getInt(EXTRA_SUBSCRIPTION_ID, ASK) == subscriptionId;
    }

    /** An account id read as a subscription id, or -1 when it is not a number. */
    private static int numberIn(String id) {
        try {
            // Ids with letters or spaces, or digits outside the int range, fall through to the
            // catch.
            return Integer.parseInt(id);
        } catch (NumberFormatException notANumber) {
            return ASK;
        }
    }

    /** Needs {@code READ_PHONE_STATE}. Null when it cannot be read. */
    private static String iccIdOf(Context context, int subscriptionId) {
        try {
            SubscriptionManager sm = (SubscriptionManager)
                    context.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
            if (sm == null) return null;
            // Only an active subscription yields an ICCID, and an empty one is reported as null so
            // it never matches.
            SubscriptionInfo info = sm.getActiveSubscriptionInfo(subscriptionId);
            if (info == null) return null;
            String iccId = info.getIccId();
            return iccId == null || iccId.isEmpty() ? null : iccId;
        } catch (Throwable ignored) {
            return null;
        }
    }
}
