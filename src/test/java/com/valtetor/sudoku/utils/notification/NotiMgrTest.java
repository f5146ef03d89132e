/*
 * Checks the daily reminder from start to finish under Robolectric. Scheduling the reminder sets
 * an alarm, and delivering that alarm's intent to NotiMgr.Receiver posts a notification keyed by
 * the type's ordinal, whose tap opens MainActivity. Calling updateNotification again with true
 * removes both the notification and the alarm. The steps share the shadow alarm and notification
 * services, so each assertion depends on the state the earlier calls left.
 */
package com.valtetor.sudoku.utils.notification;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.valtetor.sudoku.gui.MainActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NotiMgrTest {

    @Test
    public void reminderPostsANotificationThatOpensMainActivity() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        NotiMgr.updateNotification(app, NotiMgr.type.DAILY, false);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertNotNull(alarm);
        // This requires the alarm to fall at least 23 hours (82,800,000 ms) ahead, so the reminder
        // is not due at once.
        assertTrue(alarm.getTriggerAtMs() > System.currentTimeMillis() + 23 * 3600 * 1000L);

        // The receiver is called directly with the intent saved in the alarm's PendingIntent,
        // which acts as the alarm going off.
        new NotiMgr.Receiver().onReceive(app, shadowOf(alarm.operation).getSavedIntent());
        Notification notification = shadowOf(notifications).getNotification(NotiMgr.type.DAILY.ordinal());
        assertNotNull(notification);
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals(NotiMgr.type.DAILY.ordinal(), tap.getIntExtra("type", -1));

        NotiMgr.updateNotification(app, NotiMgr.type.DAILY, true);
        assertNull(shadowOf(notifications).getNotification(NotiMgr.type.DAILY.ordinal()));
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }
}
