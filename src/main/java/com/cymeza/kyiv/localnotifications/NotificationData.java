/*
 * Settings for one notification, copied into Intent extras by scheduleNotification; Id also keys
 * the alarm, and RepeatInterval counts only when IsRepeatable is set.
 */
package com.cymeza.kyiv.localnotifications;

public class NotificationData {
    public int Id;
    public String Tag;
    public String ChannelId = "default";
    public String Title;
    public String Text;
    public boolean AutoCancel = true;
    public int Priority;
    public boolean IsSoundOn;
    public String CustomSoundName;
    public boolean IsVibrationOn;
    public String Icon;
    public boolean IsBigText;
    public String CustomLayoutName;

    public boolean IsRepeatable = false;
    public long RepeatInterval;
}
