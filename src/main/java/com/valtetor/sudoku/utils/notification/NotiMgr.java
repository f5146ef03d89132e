/*
 * Schedules and shows one reminder notification per type. updateNotification clears any
 * notification of that type already on screen, cancels its alarm, and unless told to cancel, sets
 * a new one-shot RTC alarm the type's delay in days ahead. When that alarm goes off, Receiver maps
 * the intent's "type" extra back to the enum and calls showNotification. The type's ordinal is
 * used as the notification id, as both PendingIntent request codes and as the extra, so each type
 * replaces only its own notification and alarm.
 */
package com.valtetor.sudoku.utils.notification;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.valtetor.futoshiki.R;
import com.valtetor.sudoku.SoodexApp;
import com.valtetor.sudoku.gui.MainActivity;

import java.util.concurrent.TimeUnit;

/**
 * Reminder notifications, one of each type. A reminder is armed with an alarm; when it goes off,
 * Receiver posts the notification, whose tap opens MainActivity with the int extra "type" (the
 * type's ordinal).
 */
public class NotiMgr {
    /**
     * All reminders post to this one channel, which showNotification creates on Android O and
     * later.
     */
    private static final String CHANNEL_ID = "sdx_reminders";

    /**
     * The order of the constants matters: their ordinals are stored in alarms already set and read
     * back by Receiver, so reordering them would map a pending alarm to a different type.
     */
    public enum type {
        UNDEFINED(3, R.string.noti_textUndefined),
        DAILY(1, R.string.noti_textDaily),
        REPORTS(7, R.string.noti_textReports);

        /**
         * Days from the call to updateNotification until the reminder fires; DAILY waits 1 day (86
         * 400 000 ms) and REPORTS 7.
         */
        private final int delayDays;
        private final int textResId;

        type(int delayDays, int textResId) {
            this.delayDays = delayDays;
            this.textResId = textResId;
        }
    }

    /**
     * Clears the shown notification of this type and its pending reminder; unless cancel is set,
     * arms the reminder again for the type's delay from now.
     */
    public static void updateNotification(Context context, type notificationType, boolean cancel) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // Clears a notification of this type already on screen, whether or not it is re-armed.
            notificationManager.cancel(notificationType.ordinal());

            Intent intent = new Intent(context, Receiver.class);
            intent.putExtra("type", notificationType.ordinal());
            // The same receiver component and request code match the PendingIntent made by an
            // earlier call, so cancel below removes that alarm and FLAG_UPDATE_CURRENT refreshes
            // its extra.
            PendingIntent alarmIntent = PendingIntent.getBroadcast(context, notificationType.ordinal(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(alarmIntent);
            if (!cancel) {
                // RTC does not wake the device, so a reminder that falls due while it sleeps fires
                // on the next wake-up; set may also deliver it later than the exact time.
                alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + TimeUnit.DAYS.toMillis(notificationType.delayDays), alarmIntent);
            }
        } catch (Exception e) {
            // Any failure to reach the system services is logged rather than thrown to the caller.
            SoodexApp.logException(e);
        }
    }

    static void showNotification(Context context, type notificationType) {
        try {
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.noti_channelName), NotificationManager.IMPORTANCE_DEFAULT));
            }

            Intent intent = new Intent(context, MainActivity.class);
            intent.putExtra("type", notificationType.ordinal());
            // The tap starts MainActivity in a new task and clears any existing task, so the app
            // opens fresh with the type extra.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            // A request code per type keeps each notification's tap intent separate, so one type
            // cannot overwrite another's extra.
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationType.ordinal(), intent,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(R.drawable.ic_star)
                    .setContentTitle(context.getString(R.string.app_name))
                    .setContentText(context.getString(notificationType.textResId))
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);
            // Posting with the ordinal as id replaces any notification of the same type still
            // showing.
            notificationManager.notify(notificationType.ordinal(), builder.build());
        } catch (Exception e) {
            SoodexApp.logException(e);
        }
    }

    /**
     * Posts the notification of the type in the alarm's extra "type". Declared in the manifest.
     */
    public static class Receiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // An intent without the extra falls back to 0, the ordinal of UNDEFINED.
            int ordinal = intent.getIntExtra("type", 0);
            // Ordinals outside the enum are ignored, and no notification is shown.
            if (ordinal >= 0 && ordinal < type.values().length) {
                showNotification(context, type.values()[ordinal]);
            }
        }
    }
}
