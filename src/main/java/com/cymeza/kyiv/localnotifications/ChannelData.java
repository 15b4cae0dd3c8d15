/*
 * Plain holder for a notification channel's ID, name, description and importance.
 */
package com.cymeza.kyiv.localnotifications;

public class ChannelData {
    public String Id;
    public String Name;
    public String Description;
    public int Importance;
}
