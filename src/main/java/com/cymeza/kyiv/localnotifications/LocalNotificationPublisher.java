/*
 * Posts a scheduled local notification when its alarm broadcast arrives. onReceive reads its
 * settings from the Intent extras written by LocalNotificationService.scheduleNotification, and
 * posts nothing while the app is in the foreground. Otherwise it builds a NotificationCompat
 * notification from either a custom layout or a standard title and text, adds icons, sound and
 * vibration, and posts it under the tag and ID. isBackgroundRunning uses a process-based check on
 * Lollipop and newer, and a top-task check before that.
 */
package com.cymeza.kyiv.localnotifications;

import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.widget.RemoteViews;

import com.cymeza.kyiv.localnotifications.resources.R;

import java.util.List;

public class LocalNotificationPublisher extends BroadcastReceiver {

    public void onReceive(Context context, Intent intent) {
        // Retrieving information
        int mId = intent.getIntExtra(Constants.Notification.Id, 0);
        String tag = intent.getStringExtra(Constants.Notification.Tag);
        String title = intent.getStringExtra(Constants.Notification.Title);
        String text = intent.getStringExtra(Constants.Notification.Text);
        // These defaults apply only to a missing extra; scheduleNotification writes every extra
        // read here, so on that path the NotificationData values are used.
        boolean autocancel = intent.getBooleanExtra(Constants.Notification.Autocancel, true);
        boolean soundOn = intent.getBooleanExtra(Constants.Notification.IsSoundOn, true);
        String customSound = intent.getStringExtra(Constants.Notification.CustomSoundName);
        boolean vibrationOn = intent.getBooleanExtra(Constants.Notification.IsVibrationOn, true);
        int priority = intent.getIntExtra(Constants.Notification.Priority, 0);
        int iconLauncherID = intent.getIntExtra(Constants.Notification.IconLauncher, 0);
        String iconNotification = intent.getStringExtra(Constants.Notification.IconNotification);
        String customLayout = intent.getStringExtra(Constants.Notification.CustomLayoutName);
        String channelId = intent.getStringExtra(Constants.Notification.ChannelId);
        String activityClassname = intent.getStringExtra(Constants.ActivityClassname);

        // Clamps to NotificationCompat's range of PRIORITY_MIN (-2) to PRIORITY_MAX (2): 5 gives
        // min(2, 5) = 2, then max(-2, 2) = 2, while -7 becomes -2.
        priority = Math.max(NotificationCompat.PRIORITY_MIN, Math.min(NotificationCompat.PRIORITY_MAX, priority));
        boolean isBigText = intent.getBooleanExtra(Constants.Notification.IsBigText, false);
        Log.d(Constants.TAG, String.format("ID: %s; Title: %s; Text: %s; Icon ID: %d; Small Icon: %s; Activity: %s",
                mId, title, text, iconLauncherID, iconNotification, activityClassname));

        // When the app is in the foreground, nothing is posted for this alarm.
        if (!isBackgroundRunning(context)){
            Log.d(Constants.TAG, "Activity is Running and on Top");
            return;
        }

        Class<?> activityClass;
        // Resolving the class by name lets a tap open the activity that did the scheduling; an
        // unknown name is logged and the method ends without posting.
        if(activityClassname != null){
            try{
                activityClass = Class.forName(activityClassname);
            }
            catch (ClassNotFoundException exception) {
                Log.d(Constants.TAG, "Can't get activityClassName. Stack trace:");
                exception.printStackTrace();
                return;
            }
        }
        else
            activityClass = null;

        Resources res = context.getResources();
        // Building the notification
        Intent notificationIntent = new Intent(context, activityClass);
        // Request code 0 with no flags means notifications that open the same activity share one
        // PendingIntent, and an existing one is reused.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

        // The layout is looked up by name in the app package and must contain the
        // notification_title, notification_description and notification_icon views from this
        // library's R; the big-text setting has no effect on this branch.
        if(customLayout != null && customLayout.length() > 0){
            int layoutID = res.getIdentifier(customLayout, "layout", context.getPackageName());
            RemoteViews customView = new RemoteViews(context.getPackageName(), layoutID);
            customView.setTextViewText(R.id.notification_title, title);
            customView.setTextViewText(R.id.notification_description, text);
            customView.setImageViewResource(R.id.notification_icon, iconLauncherID);
            mBuilder.setCustomContentView(customView);
        }
        else{
            mBuilder.setContentTitle(title)
                    .setContentText(text)
                    .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), iconLauncherID));
            if(isBigText){
                mBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(text));
            }
        }

        // Applied after either branch, so both layouts get the tap target, timestamp, auto-cancel,
        // priority and channel; on API 26 and newer the channel must already be registered.
        mBuilder.setContentIntent(contentIntent)
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(autocancel)
                .setPriority(priority)
                .setChannelId(channelId);

        // Uses the drawable named by the caller, or else the drawable named s_icon; getIdentifier
        // returns 0 when no resource has that name.
        if(iconNotification != null && iconNotification.length() > 0){
            int iconNotificationID = res.getIdentifier(iconNotification, "drawable", context.getPackageName());
            mBuilder.setSmallIcon(iconNotificationID);
        }
        else{
            int iconNotificationID = res.getIdentifier("s_icon", "drawable", context.getPackageName());
            mBuilder.setSmallIcon(iconNotificationID);
        }

        if(soundOn){
            // A custom sound is a raw resource, addressed by an android.resource URI made from the
            // package name and its numeric resource ID.
            if (customSound != null && !customSound.isEmpty()){
                int soundID = res.getIdentifier(customSound, "raw", context.getPackageName());
                Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + soundID);
                mBuilder.setSound(soundUri);
            }
            else
                mBuilder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
        }

        if(vibrationOn) {
            // The first value is the wait before starting and the second is the vibration length:
            // wait 1000 ms, then vibrate 1000 ms, once.
            long[] pattern = {1000, 1000};
            mBuilder.setVibrate(pattern);
        }

        // Fire the notification
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Posting with a tag and ID that are already shown replaces that notification.
        notificationManager.notify(tag, mId, mBuilder.build());
    }

    /**
     * True means the app is not in front of the user, so a notification should be shown.
     */
    public static boolean isBackgroundRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        // Lollipop is API 21; getRunningTasks, which the older variant relies on, is deprecated
        // from that level on.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            return isBackgroundRunningLollipop(context, am);
        else
            return isBackgroundRunningBeforeLollipop(context, am);
    }

    public static boolean isBackgroundRunningLollipop(Context context, ActivityManager am) {
        List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = am.getRunningAppProcesses();
        // Returns false as soon as any foreground-importance process lists this package; if no
        // process matches, the result is true.
        for (ActivityManager.RunningAppProcessInfo processInfo : runningAppProcesses) {
            if (processInfo.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                for (String activeProcess : processInfo.pkgList) {
                    if (activeProcess.equals(context.getPackageName())) {
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static boolean isBackgroundRunningBeforeLollipop(Context context, ActivityManager am){
        boolean isScreenAwake = true;
        // Below Lollipop, on API 19 and lower, a screen that is off counts as background even when
        // the app's task is on top.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT) {
            // Below API 20
            PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            isScreenAwake = powerManager.isScreenOn();
        }

        boolean isInForeground = false;
        List<ActivityManager.RunningTaskInfo> taskList = am.getRunningTasks(1);
        if (!taskList.isEmpty()) {
            ActivityManager.RunningTaskInfo runningTaskInfo = taskList.get(0);
            ComponentName topActivity = runningTaskInfo.topActivity;
            isInForeground = topActivity != null &&
                    context.getPackageName().equalsIgnoreCase(topActivity.getPackageName());
        }

        // Background unless the screen is awake and the app is on top: with the screen off and the
        // app on top, this is !(false && true) = true, so the notification is posted.
        return !(isScreenAwake && isInForeground);
    }
}
