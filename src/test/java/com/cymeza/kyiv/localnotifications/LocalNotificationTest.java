/*
 * Tests the local-notification service through Robolectric's notification, alarm and activity
 * managers. Each test gets a fresh activity and manager handles from setUp. Posting tests must
 * first call toBackground, because the publisher posts nothing while the app is in the foreground.
 * scheduleAndFire schedules a notification, fires the next alarm and drains the looper so the
 * receiver has posted. Results are read from active notifications, channels and scheduled alarms:
 * shown lists the tag/id pairs, and only insists on exactly one notification.
 */
package com.cymeza.kyiv.localnotifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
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

import com.cymeza.kyiv.localnotifications.resources.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

@RunWith(RobolectricTestRunner.class)
public class LocalNotificationTest {
    /**
     * These handles are rebuilt before every test, so no state carries over between tests.
     */
    private Activity activity;
    private NotificationManager notifications;
    private ShadowAlarmManager alarms;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Only Id, Tag, Title and Text are set. Unset fields keep their defaults; for example, with no
     * ChannelId set, the schedule test expects the "default" channel to be created.
     */
    private static NotificationData data(int id, String tag) {
        NotificationData data = new NotificationData();
        data.Id = id;
        data.Tag = tag;
        data.Title = "Title " + id;
        data.Text = "Text " + id;
        return data;
    }

    /**
     * Reports the app's only running process as cached, which the publisher treats as background.
     */
    private void toBackground() {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                activity.getPackageName(), 1, new String[] {activity.getPackageName()});
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(process));
    }

    /** Schedules the data and fires its alarm; the app stays where the test put it. */
    private void scheduleAndFire(NotificationData data) {
        LocalNotificationService.scheduleNotification(activity, data, 1000);
        // The alarm is fired at once, whatever its trigger time.
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> shown() {
        List<String> shown = new ArrayList<>();
        for (StatusBarNotification n : notifications.getActiveNotifications())
            shown.add(n.getTag() + "/" + n.getId());
        // Sorting makes the comparison independent of the order the manager returns notifications
        // in.
        Collections.sort(shown);
        return shown;
    }

    private Notification only() {
        assertEquals(1, notifications.getActiveNotifications().length);
        return notifications.getActiveNotifications()[0].getNotification();
    }

    @Test
    public void registerChannelCreatesAndLeavesAnExistingChannel() {
        ChannelData channel = new ChannelData();
        channel.Id = "rewards";
        channel.Name = "Rewards";
        channel.Description = "Bonuses";
        channel.Importance = NotificationManager.IMPORTANCE_LOW;
        LocalNotificationService.registerChannel(activity, channel);
        channel.Name = "Renamed";
        // The second registration, with a new name, must not change the existing channel.
        LocalNotificationService.registerChannel(activity, channel);

        NotificationChannel created = notifications.getNotificationChannel("rewards");
        assertEquals("Rewards", created.getName());
        assertEquals("Bonuses", created.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_LOW, created.getImportance());
    }

    @Test
    public void scheduleSetsAWakeUpAlarmAndRegistersTheDefaultChannel() {
        long before = System.currentTimeMillis();
        LocalNotificationService.scheduleNotification(activity, data(1, null), 60000);

        ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());
        // The trigger must fall between before + 60000 and now + 60000, that is, the delay added
        // to the clock at scheduling time.
        assertTrue(alarm.getTriggerAtMs() >= before + 60000 && alarm.getTriggerAtMs() <= System.currentTimeMillis() + 60000);
        // A non-repeatable notification gets interval 0.
        assertEquals(0, alarm.getIntervalMs());
        NotificationChannel channel = notifications.getNotificationChannel("default");
        assertEquals("default_name", channel.getName());
        assertEquals("default_description", channel.getDescription());
        assertEquals(NotificationManager.IMPORTANCE_HIGH, channel.getImportance());
    }

    @Test
    public void repeatingAlarmKeepsItsIntervalAndTheSameIdReplacesIt() {
        NotificationData data = data(1, null);
        data.IsRepeatable = true;
        data.RepeatInterval = AlarmManager.INTERVAL_DAY;
        LocalNotificationService.scheduleNotification(activity, data, 1000);
        // Rescheduling the same id replaces the alarm. A trigger later than now + 4000 shows the
        // 5000 ms call won, because the 1000 ms one would fall below that bound.
        LocalNotificationService.scheduleNotification(activity, data, 5000);

        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(AlarmManager.INTERVAL_DAY, alarms.peekNextScheduledAlarm().getIntervalMs());
        assertTrue(alarms.peekNextScheduledAlarm().getTriggerAtMs() > System.currentTimeMillis() + 4000);
    }

    @Test
    public void firedAlarmPostsTheNotificationInTheBackground() {
        NotificationData data = data(5, "daily");
        data.ChannelId = "rewards";
        // A priority of 7 is expected to come out as PRIORITY_MAX.
        data.Priority = 7;
        data.Icon = "promo";
        toBackground();
        scheduleAndFire(data);

        assertEquals("[daily/5]", shown().toString());
        Notification n = only();
        assertEquals("Title 5", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Text 5", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("rewards", n.getChannelId());
        assertEquals(Notification.PRIORITY_MAX, n.priority);
        // The icon name "promo" resolves to the drawable with that name.
        assertEquals(R.drawable.promo, n.getSmallIcon().getResId());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
        assertNotNull(n.getLargeIcon());
        // Tapping the notification launches the activity class that scheduled it.
        assertEquals(Activity.class.getName(),
                shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void nothingIsPostedInTheForegroundOrForAnActivityThatCannotBeLoaded() {
        // toBackground is not called, so the app is in the foreground and the fired alarm posts
        // nothing.
        scheduleAndFire(data(1, null));
        assertEquals(0, notifications.getActiveNotifications().length);

        toBackground();
        // The broadcast goes straight to the publisher with an activity class that cannot be
        // loaded; even in the background, nothing is posted.
        activity.sendBroadcast(new Intent(activity, LocalNotificationPublisher.class)
                .putExtra(Constants.Notification.Id, 2)
                .putExtra(Constants.ActivityClassname, "com.cymeza.sea.MissingActivity"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, notifications.getActiveNotifications().length);
    }

    @Test
    public void withoutAnIconNameTheSmallIconIsSIconAndBigTextStyleApplies() {
        NotificationData data = data(1, null);
        data.IsBigText = true;
        toBackground();
        scheduleAndFire(data);

        Notification n = only();
        // With no icon name set, the small icon falls back to the drawable named s_icon.
        assertEquals("s_icon", activity.getResources().getResourceEntryName(n.getSmallIcon().getResId()));
        // IsBigText applies BigTextStyle, and the big text is the notification's Text.
        assertEquals(Notification.BigTextStyle.class.getName(), n.extras.getString(Notification.EXTRA_TEMPLATE));
        assertEquals("Text 1", n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT).toString());
    }

    @Test
    public void customLayoutShowsTitleTextAndAppIcon() {
        NotificationData data = data(1, null);
        data.CustomLayoutName = "retention";
        toBackground();
        scheduleAndFire(data);

        // The "retention" layout is inflated and must show the title, the description and a
        // non-null app icon.
        View view = only().contentView.apply(activity, null);
        assertEquals("Title 1", ((TextView) view.findViewById(R.id.notification_title)).getText().toString());
        assertEquals("Text 1", ((TextView) view.findViewById(R.id.notification_description)).getText().toString());
        assertNotNull(((android.widget.ImageView) view.findViewById(R.id.notification_icon)).getDrawable());
    }

    @Test
    public void cancelScheduledNotificationRemovesOnlyThatAlarm() {
        LocalNotificationService.scheduleNotification(activity, data(1, null), 1000);
        LocalNotificationService.scheduleNotification(activity, data(2, null), 2000);
        LocalNotificationService.cancelScheduledNotification(activity, 1);

        assertEquals(1, alarms.getScheduledAlarms().size());
        // The surviving alarm's PendingIntent request code is 2, which ties alarms to notification
        // ids, so cancelling id 1 left id 2's alarm alone.
        assertEquals(2, shadowOf(alarms.peekNextScheduledAlarm().operation).getRequestCode());
    }

    @Test
    public void cancelNotificationRemovesByIdOrByTagAndId() {
        toBackground();
        scheduleAndFire(data(1, null));
        scheduleAndFire(data(2, "daily"));
        scheduleAndFire(data(3, "daily"));

        // Cancelling by id alone removes the untagged 1 but neither tagged notification.
        LocalNotificationService.cancelNotification(activity, 1);
        assertEquals("[daily/2, daily/3]", shown().toString());
        // Tag and id together remove only daily/2.
        LocalNotificationService.cancelNotification(activity, "daily", 2);
        assertEquals("[daily/3]", shown().toString());
    }

    @Test
    public void cancelAllNotificationsRemovesEveryShownNotification() {
        toBackground();
        scheduleAndFire(data(1, null));
        scheduleAndFire(data(2, "daily"));
        // This removes tagged and untagged notifications alike.
        LocalNotificationService.cancelAllNotifications(activity);

        assertEquals(0, notifications.getActiveNotifications().length);
    }
}
