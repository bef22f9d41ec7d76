/*
 * Keeps one ongoing, low-importance notification that opens MainActivity when tapped, and mirrors
 * whether it is shown into Prefs. show creates the channel, posts the notification under a fixed
 * id, and sets the stored flag to on only after posting succeeds. hide cancels that same id and
 * sets the flag to off. sync posts it again whenever the stored flag says it should be on.
 */
package com.lanmelix.quickcall;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

final class Notifier {
    private Notifier() {
    }
    /**
     * Channel id passed to both the channel and the builder. Creating a channel whose id already
     * exists keeps the existing one, so show can safely create it on every call.
     */
    private static final String CHANNEL = "quickcall_launch";

    /**
     * Notification id shared by show and hide. cancel removes the notification only because both
     * use this same value.
     */
    private static final int ID = 1001;
    private static NotificationManager manager(Context context) {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Only ever shows and never hides. When the flag is off, a notification that is already
     * visible stays where it is.
     */
    static void sync(Context context) {
        if (context == null) {
            return;
        }
        if (Prefs.notifyOn(context)) {
            show(context);
        }
    }

    static boolean show(Context context) {
        if (context == null) {
            return false;
        }
        // The application context is used for the manager, the strings, the intent and the
        // PendingIntent, so nothing holds on to a caller's activity.
        Context app = context.getApplicationContext();
        NotificationManager nm = manager(app);
        if (nm == null) {
            return false;
        }
        try {
            NotificationChannel channel = new NotificationChannel(CHANNEL, app.getString(R.string.notify_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            nm.createNotificationChannel(channel);
            Intent open = new Intent(app, MainActivity.class);
            // NEW_TASK lets the activity start from this non-activity context. CLEAR_TOP brings
            // back an existing MainActivity instead of stacking a new one on top.
            open.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // Request code 0 with UPDATE_CURRENT means repeated calls refresh one PendingIntent
            // rather than adding more. FLAG_IMMUTABLE is required on newer Android releases.
            PendingIntent tap = PendingIntent.getActivity(app, 0, open, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
            Notification.Builder builder = new Notification.Builder(app, CHANNEL);
            builder.setSmallIcon(R.drawable.ic_call_foreground)
                    .setContentText(app.getString(R.string.notify_text))
                    .setContentIntent(tap)
                    .setOngoing(true)
                    .setAutoCancel(false)
                    .setShowWhen(false)
                    .setCategory(Notification.CATEGORY_SERVICE);
            // Because the id is the same, posting again replaces the earlier notification instead
            // of adding a second one.
            nm.notify(ID, builder.build());
        } catch (Throwable t) {
            // Any failure while building or posting is logged and returns false. The stored flag
            // is left as it was.
            QLog.write("уведомление", "не показалось: " + t);
            return false;
        }
        // Set only after notify returned, so the flag never claims a notification that failed to
        // post.
        Prefs.setNotifyOn(app, true);
        QLog.write("уведомление", "постоянное уведомление включено");
        return true;
    }

    static void hide(Context context) {
        if (context == null) {
            return;
        }
        Context app = context.getApplicationContext();
        NotificationManager nm = manager(app);
        if (nm != null) {
            try {
                // A failing cancel is swallowed so that the flag below is still cleared.
                nm.cancel(ID);
            } catch (Throwable ignored) {
            }
        }
        // Cleared even when no manager was available, so a later sync will not bring the
        // notification back.
        Prefs.setNotifyOn(app, false);
        QLog.write("уведомление", "постоянное уведомление выключено");
    }

}
