/*
 * Schedules, cancels and clears local notifications for an activity. scheduleNotification copies a
 * NotificationData into extras on a broadcast Intent aimed at LocalNotificationPublisher. It wraps
 * that Intent in a PendingIntent keyed by the notification ID, hands it to AlarmManager, and
 * creates the channel if it is missing on API 26 and newer. cancelScheduledNotification rebuilds a
 * matching PendingIntent to remove the alarm, while the other cancel methods remove notifications
 * already shown.
 */
package com.cymeza.kyiv.localnotifications;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

public class LocalNotificationService {

    /**
     * Creates the channel only when none with this ID exists, so a later call with another name,
     * description or importance for the same ID changes nothing; below API 26 it does nothing.
     */
    public static void registerChannel(Activity mainActivity, ChannelData channelData){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Context context = mainActivity.getApplicationContext();
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            NotificationChannel existingChannel = notificationManager.getNotificationChannel(channelData.Id);
            if(existingChannel == null){
                // Create the NotificationChannel, but only on API 26+ because
                // the NotificationChannel class is new and not in the support library
                NotificationChannel channel = new NotificationChannel(channelData.Id, channelData.Name, channelData.Importance);
                channel.setDescription(channelData.Description);

                // Register the channel with the system
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    /**
     * Derives defaults from the ID alone: "default" gives the name "default_name", the description
     * "default_description" and high importance.
     */
    private static void registerChannel(Activity mainActivity, String channelId){
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ChannelData channelData = new ChannelData();
            channelData.Id = channelId;
            channelData.Name = channelId + "_name";
            channelData.Description = channelId + "_description";
            channelData.Importance = NotificationManager.IMPORTANCE_HIGH;
            registerChannel(mainActivity, channelData);
        }
    }

    // delay in millis
    public static void scheduleNotification (Activity mainActivity, NotificationData notificationData, long delay) {
        // Every NotificationData field except IsRepeatable and RepeatInterval goes into an extra
        // under the key the publisher reads; those two only steer the alarm.
        Intent notificationIntent = new Intent(mainActivity, LocalNotificationPublisher.class);
        notificationIntent.putExtra(Constants.Notification.Id, notificationData.Id);
        notificationIntent.putExtra(Constants.Notification.Tag, notificationData.Tag);
        notificationIntent.putExtra(Constants.Notification.Title, notificationData.Title);
        notificationIntent.putExtra(Constants.Notification.Text, notificationData.Text);
        notificationIntent.putExtra(Constants.Notification.Autocancel, notificationData.AutoCancel);
        notificationIntent.putExtra(Constants.Notification.Priority, notificationData.Priority);
        notificationIntent.putExtra(Constants.Notification.IsSoundOn, notificationData.IsSoundOn);
        notificationIntent.putExtra(Constants.Notification.CustomSoundName, notificationData.CustomSoundName);
        notificationIntent.putExtra(Constants.Notification.IsVibrationOn, notificationData.IsVibrationOn);
        notificationIntent.putExtra(Constants.Notification.IconNotification, notificationData.Icon);
        notificationIntent.putExtra(Constants.Notification.IsBigText, notificationData.IsBigText);
        notificationIntent.putExtra(Constants.Notification.CustomLayoutName, notificationData.CustomLayoutName);
        notificationIntent.putExtra(Constants.Notification.ChannelId, notificationData.ChannelId);
        notificationIntent.putExtra(Constants.ActivityClassname, mainActivity.getClass().getName());

        int appIconId = mainActivity.getApplicationContext().getApplicationInfo().icon;
        notificationIntent.putExtra(Constants.Notification.IconLauncher, appIconId);

        // The notification ID is the request code, and FLAG_UPDATE_CURRENT refreshes a matching
        // PendingIntent's extras, so scheduling the same ID again replaces the earlier alarm and
        // its content.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(mainActivity, notificationData.Id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        // RTC_WAKEUP takes an absolute wall-clock time and wakes the device; a delay of 60000
        // fires one minute after this call.
        long futureInMillis = System.currentTimeMillis() + delay;
        AlarmManager alarmManager = (AlarmManager) mainActivity.getSystemService(Context.ALARM_SERVICE);
        if(notificationData.IsRepeatable){
            alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, futureInMillis, notificationData.RepeatInterval, pendingIntent);
        }
        else
            alarmManager.set(AlarmManager.RTC_WAKEUP, futureInMillis, pendingIntent);

        // Registers default channel settings only when the channel is missing, so a channel
        // registered earlier through the public overload keeps its settings.
        registerChannel(mainActivity, notificationData.ChannelId);
    }

    public static void  cancelScheduledNotification(Activity mainActivity, int id) {
        AlarmManager alarmManager = (AlarmManager) mainActivity.getSystemService(Context.ALARM_SERVICE);
        // PendingIntent matching ignores extras and compares the intent's target and request code,
        // so this bare intent with the same ID finds the alarm set by scheduleNotification.
        Intent notificationIntent = new Intent(mainActivity, LocalNotificationPublisher.class);

        PendingIntent pendingIntent = PendingIntent.getBroadcast(mainActivity, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(pendingIntent);
    }

    public static void cancelNotification(Activity mainActivity, int id){
        NotificationManager notificationManager = (NotificationManager)  mainActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        // Matches only a notification posted with a null tag; a tagged one needs the tag overload.
        notificationManager.cancel(id);
    }

    public static void cancelNotification(Activity mainActivity, String tag, int id){
        NotificationManager notificationManager = (NotificationManager)  mainActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(tag, id);
    }

    /**
     * Scheduled alarms are untouched and still post later.
     */
    public static void cancelAllNotifications(Activity mainActivity){
        NotificationManager notificationManager = (NotificationManager)  mainActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancelAll();
    }
}
