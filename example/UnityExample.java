/*
 * Drives the referral tracker and local-notification plug-ins under Robolectric the way a Unity
 * game would, printing each result instead of asserting it. The referrer part registers a Unity
 * listener, broadcasts an install-referrer intent, drains the main looper, then reads the stored
 * value and the messages logged under the "Unity" tag. The notification part fills a
 * NotificationData and a ChannelData from -D properties, registers the channel, schedules the
 * notification, marks the process as cached, fires the alarm and prints what was posted. Each
 * cancel call is then made in turn, and the shown-notification and alarm counts are printed after
 * every one. The steps share one activity, its NotificationManager and the shadow AlarmManager,
 * and their order matters: the alarm is read back only after scheduling, and the process is pushed
 * to the background before the alarm fires.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.widget.TextView;

import com.cymeza.kiev.referral_tracking.Tracker;
import com.cymeza.kyiv.localnotifications.ChannelData;
import com.cymeza.kyiv.localnotifications.LocalNotificationService;
import com.cymeza.kyiv.localnotifications.NotificationData;
import com.cymeza.kyiv.localnotifications.resources.R;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

/**
 * Does Unity's part of the game and lets Robolectric do Android's, printing what the plug-ins give back. Inputs are
 * -D properties (see README); run with
 * mvn -B test -Dtest=UnityExample -Dsurefire.failIfNoSpecifiedTests=false -Dreferrer=... -Dtitle=...
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    @Test
    public void run() {
        // 1. Unity listens for the referrer; the Play Store broadcasts it.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Listen comes before the broadcast; TrackerTest shows the referrer reaches the named
        // GameObject and method once after Listen is called.
        Tracker.Listen("ReferralReceiver", "OnReferrer");
        // Without -Dreferrer, the referrer sent is "utm_source=example&utm_medium=banner".
        activity.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER")
                .putExtra("referrer", System.getProperty("referrer", "utm_source=example&utm_medium=banner")));
        // The broadcast is queued on the main looper, so it must be drained before the tracker has
        // stored anything to return.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("GetReferrer(): " + Tracker.GetReferrer());
        // Each delivery is logged as "UnitySendMessage(object, method, message)", which is the
        // format TrackerTest asserts.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity"))
            System.out.println("Unity received: " + item.msg);

        // 2. Unity registers a channel and schedules a notification.
        NotificationData data = new NotificationData();
        // The id must parse as an int or Integer.parseInt throws NumberFormatException; the same
        // holds for priority, repeat and delay below.
        data.Id = Integer.parseInt(System.getProperty("id", "7"));
        data.Tag = System.getProperty("tag", "bonus");
        data.Title = System.getProperty("title", "Daily bonus");
        data.Text = System.getProperty("text", "Your daily bonus is waiting");
        data.ChannelId = System.getProperty("channel", "rewards");
        data.Icon = System.getProperty("icon", "");
        data.CustomLayoutName = System.getProperty("layout", "promo");
        data.IsBigText = Boolean.parseBoolean(System.getProperty("bigText", "false"));
        data.Priority = Integer.parseInt(System.getProperty("priority", "1"));
        // The default of 86400000 ms is one day.
        data.RepeatInterval = Long.parseLong(System.getProperty("repeat", "86400000"));
        // The interval decides repeatability, so -Drepeat=0 gives a one-shot alarm, which
        // LocalNotificationTest shows with an interval of 0.
        data.IsRepeatable = data.RepeatInterval > 0;
        ChannelData channel = new ChannelData();
        channel.Id = data.ChannelId;
        channel.Name = "Rewards";
        channel.Description = "Bonuses and rewards";
        channel.Importance = NotificationManager.IMPORTANCE_HIGH;
        // The channel is registered before scheduling. LocalNotificationTest shows that
        // registering an id that already exists leaves the first name, description and importance
        // in place.
        LocalNotificationService.registerChannel(activity, channel);
        // The delay is in milliseconds and defaults to 60000, which puts the trigger at roughly
        // now + 60000.
        LocalNotificationService.scheduleNotification(activity, data, Long.parseLong(System.getProperty("delay", "60000")));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // Only one alarm has been scheduled at this point, so the next scheduled alarm is this
        // notification's.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // Time passes between scheduling and this line, so the printed gap is a little under the
        // delay.
        System.out.println("Alarm in about " + (alarm.getTriggerAtMs() - System.currentTimeMillis())
                + " ms, repeating every " + alarm.getIntervalMs() + " ms");
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (NotificationChannel c : notifications.getNotificationChannels())
            System.out.println("Channel: " + c.getId() + " \"" + c.getName() + "\" (" + c.getDescription()
                    + "), importance " + c.getImportance());

        // 3. The game goes to the background and the alarm fires.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName(), 1, new String[] {activity.getPackageName()});
        // A cached process counts as not in the foreground; LocalNotificationTest shows that
        // nothing is posted while the app is in the foreground.
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
        // Firing sends the alarm's PendingIntent; the looper is idled next so the receiver runs
        // and posts before the notifications are listed.
        alarms.fireAlarm(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        for (StatusBarNotification posted : notifications.getActiveNotifications()) {
            Notification n = posted.getNotification();
            System.out.println("Posted: id " + posted.getId() + ", tag " + posted.getTag() + ", channel "
                    + n.getChannelId() + ", title " + n.extras.getString(Notification.EXTRA_TITLE) + ", text "
                    + n.extras.getString(Notification.EXTRA_TEXT) + ", priority " + n.priority + ", small icon "
                    + activity.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
            // contentView is set when a custom layout was used, as with the default "promo" layout
            // here.
            if (n.contentView != null) {
                // apply inflates the RemoteViews into a real View, so the texts it shows can be
                // read.
                View view = n.contentView.apply(activity, null);
                System.out.println("Custom layout shows: " + ((TextView) view.findViewById(R.id.notification_title)).getText()
                        + " / " + ((TextView) view.findViewById(R.id.notification_description)).getText());
            }
        }

        // 4. Unity cancels.
        LocalNotificationService.cancelNotification(activity, data.Id);
        // With the default tag "bonus", LocalNotificationTest shows that cancelling by id alone
        // does not remove a tagged notification, so one should still be shown here.
        remaining("cancelNotification(id)", notifications, alarms);
        // Tag and id together do remove it; for example, "bonus"/7 clears the notification posted
        // above.
        LocalNotificationService.cancelNotification(activity, data.Tag, data.Id);
        remaining("cancelNotification(tag, id)", notifications, alarms);
        // This call targets the scheduled alarm for the id, not the shown notification.
        LocalNotificationService.cancelScheduledNotification(activity, data.Id);
        remaining("cancelScheduledNotification(id)", notifications, alarms);
        LocalNotificationService.cancelAllNotifications(activity);
        remaining("cancelAllNotifications()", notifications, alarms);
    }

    /**
     * Prints how many notifications are still shown and how many alarms are still scheduled,
     * labelled with the call just made.
     */
    private static void remaining(String call, NotificationManager notifications, ShadowAlarmManager alarms) {
        System.out.println("After " + call + ": " + notifications.getActiveNotifications().length
                + " notification(s) shown, " + alarms.getScheduledAlarms().size() + " alarm(s) scheduled");
    }
}
