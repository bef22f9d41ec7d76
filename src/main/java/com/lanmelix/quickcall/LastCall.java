/*
 * Finds the newest incoming, outgoing or missed call whose number can be dialed. It does this by
 * scanning the call log newest-first. It checks READ_CALL_LOG permission before querying and
 * returns null whenever nothing fits or the log cannot be read.
 */
package com.lanmelix.quickcall;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.provider.CallLog;

/**
 * Находит номер последнего звонка в журнале вызовов.
 *
 * Требует разрешения READ_CALL_LOG; без него ничего не читает.
 */
final class LastCall {

    /** Сколько последних записей журнала просматриваем. */
    private static final int SCAN = 60;

    private LastCall() {}

    static final class Entry {
        final String number;
        /**
         * Holds the CallLog.Calls type of the matched call, which is always one of the three types
         * accepted by wanted.
         */
        final int type;     // CallLog.Calls.*_TYPE
        Entry(String number, int type) {
            this.number = number;
            this.type = type;
        }
    }

    /** Есть ли разрешение на чтение журнала вызовов. */
    static boolean allowed(Context c) {
        return c.checkSelfPermission(Manifest.permission.READ_CALL_LOG)
                == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Самый свежий входящий, исходящий или пропущенный звонок с номером, по
     * которому можно позвонить. null, если такого нет или журнал недоступен.
     */
    static Entry read(Context c) {
        if (!allowed(c)) {
            return null;
        }
        Cursor cur = null;
        try {
            ContentResolver cr = c.getContentResolver();
            cur = cr.query(CallLog.Calls.CONTENT_URI,
                    new String[]{CallLog.Calls.NUMBER, CallLog.Calls.TYPE},
                    null, null, CallLog.Calls.DATE + " DESC");
            if (cur == null) {
                return null;
            }
            int iNum = cur.getColumnIndex(CallLog.Calls.NUMBER);
            int iType = cur.getColumnIndex(CallLog.Calls.TYPE);
            int seen = 0;
            // moveToNext runs before the counter test, so at most 60 rows are examined. When seen
            // reaches 60, the loop ends even though the 61st row has been moved to.
            while (cur.moveToNext() && seen++ < SCAN) {
                String number = iNum < 0 ? null : cur.getString(iNum);
                // A missing type column gives -1, which wanted rejects.
                int type = iType < 0 ? -1 : cur.getInt(iType);
                if (diallable(number) && wanted(type)) {
                    // number cannot be null here because diallable has already returned true for
                    // it.
                    return new Entry(number.trim(), type);
                }
            }
        } catch (Throwable ignored) {
            // Журнал недоступен — лучше ничего не вернуть, чем упасть.
        } finally {
            if (cur != null) {
                cur.close();
            }
        }
        // Reached when no row qualified, the cursor was exhausted, or an exception was swallowed.
        return null;
    }

    // Только входящие, исходящие и пропущенные.
    private static boolean wanted(int type) {
        return type == CallLog.Calls.OUTGOING_TYPE
                || type == CallLog.Calls.INCOMING_TYPE
                || type == CallLog.Calls.MISSED_TYPE;
    }

    /**
     * Можно ли позвонить по номеру из журнала: не пустой, не начинается с «-»
     * и содержит хотя бы три цифры.
     */
    static boolean diallable(String number) {
        if (number == null) {
            return false;
        }
        String s = number.trim();
        if (s.isEmpty() || s.startsWith("-")) {
            return false; // скрытые и служебные номера
        }
        // Example: "-1" is rejected by the dash test, and a number whose digit form is shorter
        // than three is rejected here.
        return Words.digitsOnly(s).length() >= 3;
    }
}
