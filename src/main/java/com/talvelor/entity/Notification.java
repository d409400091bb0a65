/*
 * Holds one notification as plain public fields, set once by the constructor and then read by the
 * adapters. Nothing is validated, so any field other than keyMap may be null. The class shares its
 * simple name with the platform Notification, so files that use both refer to the platform one by
 * its full name. keyMap starts empty and is left for callers to fill.
 */
package com.talvelor.entity;

import android.app.PendingIntent;
import android.graphics.Bitmap;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * One entry of the panel's notification list, built from the extras that NotificationService
 * sends. keyMap holds the other notifications of the same group by their keys.
 */
public class Notification {
    public String id;
    /**
     * Drawn by both adapters and tinted with color.
     */
    public Bitmap icon;
    public Bitmap senderIcon;
    public CharSequence tv_title;
    public CharSequence tv_text;
    public int count;
    public String pack;
    /**
     * Milliseconds since the epoch, as StatusBarNotification reports them; the row adapter formats
     * the value as a clock time.
     */
    public long postTime;
    public PendingIntent pendingIntent;
    /**
     * Raw list whose items the row adapter casts to platform Notification.Action.
     */
    public ArrayList actions;
    /**
     * Shown instead of tv_text whenever non-empty, so it must not be null when a row is bound.
     */
    public CharSequence bigText;
    public String app_name;
    public boolean isClearable;
    public int color;
    public Bitmap picture;
    public String groupKey;
    /**
     * The system key of the notification, used to cancel it and to find its group members in
     * keyMap.
     */
    public String key;
    public boolean isGroupConversation;
    public boolean isAppGroup;
    public boolean isGroup;
    public boolean isOngoing;
    public String tag;
    public int uId;
    public String template;
    public CharSequence substName;
    public CharSequence subText;
    public CharSequence titleBig;
    public CharSequence infoText;
    public int progressMax;
    public int progress;
    public boolean progressIndeterminate;
    public CharSequence summaryText;
    public boolean showChronometer;
    /**
     * Insertion order is kept, so group members come back in the order they were added. The field
     * is final, so the map is never replaced, only its contents.
     */
    public final LinkedHashMap<String, Notification> keyMap = new LinkedHashMap<>();

    /**
     * Parameters map one to one onto the fields, so callers must pass all thirty-three in exactly
     * this order.
     */
    public Notification(String id, Bitmap icon, Bitmap senderIcon, CharSequence tv_title, CharSequence tv_text, int count,
                        String pack, long postTime, PendingIntent pendingIntent, ArrayList actions, CharSequence bigText,
                        String app_name, boolean isClearable, int color, Bitmap picture, String groupKey, String key,
                        boolean isGroupConversation, boolean isAppGroup, boolean isGroup, boolean isOngoing, String tag,
                        int uId, String template, CharSequence substName, CharSequence subText, CharSequence titleBig,
                        CharSequence infoText, int progressMax, int progress, boolean progressIndeterminate,
                        CharSequence summaryText, boolean showChronometer) {
        this.id = id;
        this.icon = icon;
        this.senderIcon = senderIcon;
        this.tv_title = tv_title;
        this.tv_text = tv_text;
        this.count = count;
        this.pack = pack;
        this.postTime = postTime;
        this.pendingIntent = pendingIntent;
        this.actions = actions;
        this.bigText = bigText;
        this.app_name = app_name;
        this.isClearable = isClearable;
        this.color = color;
        this.picture = picture;
        this.groupKey = groupKey;
        this.key = key;
        this.isGroupConversation = isGroupConversation;
        this.isAppGroup = isAppGroup;
        this.isGroup = isGroup;
        this.isOngoing = isOngoing;
        this.tag = tag;
        this.uId = uId;
        this.template = template;
        this.substName = substName;
        this.subText = subText;
        this.titleBig = titleBig;
        this.infoText = infoText;
        this.progressMax = progressMax;
        this.progress = progress;
        this.progressIndeterminate = progressIndeterminate;
        this.summaryText = summaryText;
        this.showChronometer = showChronometer;
    }
}
