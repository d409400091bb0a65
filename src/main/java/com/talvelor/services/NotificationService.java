/*
 * Runs as the system notification listener and turns each StatusBarNotification into one broadcast
 * of plain extras. An added notification and a removed one are told apart only by isAdded. A
 * static instance is held while the listener is connected so the adapters can cancel
 * notifications. It is null before the first connection and after a disconnect, so callers must
 * check it. Icons and bitmaps are sent as PNG bytes rather than as objects.
 */
package com.talvelor.services;

import android.app.Notification;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.Icon;
import android.os.Bundle;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Feeds the panel's notification list. Every notification that shows, is posted or is removed is
 * sent as an in-app broadcast (ACTION_NOTIFICATION) with the extras that
 * MAccessibilityService.updateNotificationList reads.
 */
public class NotificationService extends NotificationListenerService {

    public static final String ACTION_NOTIFICATION = "com.talvelor.action.NOTIFICATION";
    /**
     * Set only in onListenerConnected and cleared only in onListenerDisconnected.
     */
    private static NotificationService instance;

    public static NotificationService getInstance() {
        return instance;
    }

    @Override
    public void onListenerConnected() {
        instance = this;
        // Without this replay, notifications already showing at connect time would never reach the
        // panel, since only later posts arrive through onNotificationPosted.
        StatusBarNotification[] active = getActiveNotifications();
        if (active != null) {
            for (StatusBarNotification sbn : active) {
                sendNotification(sbn, true);
            }
        }
    }

    @Override
    public void onListenerDisconnected() {
        instance = null;
    }

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        sendNotification(sbn, true);
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        // A removal sends the same full set of extras with isAdded false, so the receiver can
        // match the entry by its key.
        sendNotification(sbn, false);
    }

    /** Cancels every notification that the user could clear; ongoing ones stay. */
    public void cancelNotifications() {
        for (StatusBarNotification sbn : getActiveNotifications()) {
            // Only clearable notifications are cancelled, as with the user's clear all. Each
            // cancellation then arrives through onNotificationRemoved and so sends its own
            // broadcast.
            if (sbn.isClearable()) {
                cancelNotification(sbn.getKey());
            }
        }
    }

    public void cancelNotificationById(String key) {
        cancelNotification(key);
    }

    private void sendNotification(StatusBarNotification sbn, boolean isAdded) {
        Notification notification = sbn.getNotification();
        Bundle extras = notification.extras;
        // The style's class name, or null for a notification built without a style.
        String template = extras.getString(Notification.EXTRA_TEMPLATE);
        String appName = sbn.getPackageName();
        try {
            PackageManager pm = getPackageManager();
            // Falls back to the package name when the app cannot be found, for example after it
            // has been uninstalled.
            appName = pm.getApplicationLabel(pm.getApplicationInfo(appName, 0)).toString();
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        // setPackage addresses the broadcast to this app's own package, so only its receivers get
        // the notification contents.
        Intent intent = new Intent(ACTION_NOTIFICATION).setPackage(getPackageName())
                .putExtra("key", sbn.getKey())
                .putExtra("package", sbn.getPackageName())
                .putExtra("id", String.valueOf(sbn.getId()))
                .putExtra("group_key", sbn.getGroupKey())
                .putExtra("tag", sbn.getTag())
                .putExtra("uId", sbn.getUid())
                // "android.app.Notification$MediaStyle" becomes "MediaStyle".
                .putExtra("template", template == null ? null : template.substring(template.lastIndexOf('$') + 1))
                .putExtra("appName", appName)
                .putExtra("title", extras.getCharSequence(Notification.EXTRA_TITLE))
                .putExtra("text", extras.getCharSequence(Notification.EXTRA_TEXT))
                .putExtra("bigText", extras.getCharSequence(Notification.EXTRA_BIG_TEXT))
                .putExtra("substName", extras.getCharSequence("android.substName"))
                .putExtra("subText", extras.getCharSequence(Notification.EXTRA_SUB_TEXT))
                .putExtra("titleBig", extras.getCharSequence(Notification.EXTRA_TITLE_BIG))
                .putExtra("summaryText", extras.getCharSequence(Notification.EXTRA_SUMMARY_TEXT))
                .putExtra("info_text", extras.getCharSequence(Notification.EXTRA_INFO_TEXT))
                .putExtra("progressMax", extras.getInt(Notification.EXTRA_PROGRESS_MAX))
                .putExtra("progress", extras.getInt(Notification.EXTRA_PROGRESS))
                .putExtra("progressIndeterminate", extras.getBoolean(Notification.EXTRA_PROGRESS_INDETERMINATE))
                .putExtra("showChronometer", extras.getBoolean(Notification.EXTRA_SHOW_CHRONOMETER))
                .putExtra("isGroupConversation", extras.getBoolean(Notification.EXTRA_IS_GROUP_CONVERSATION))
                .putExtra("isAppGroup", sbn.isAppGroup())
                .putExtra("isGroup", sbn.isGroup())
                .putExtra("isOngoing", sbn.isOngoing())
                .putExtra("color", notification.color)
                .putExtra("isClearable", sbn.isClearable())
                .putExtra("isAdded", isAdded)
                .putExtra("postTime", sbn.getPostTime())
                .putExtra("icon", toPng(notification.getSmallIcon()))
                .putExtra("largeIcon", toPng(notification.getLargeIcon()))
                .putExtra("picture", toPng((Bitmap) extras.getParcelable(Notification.EXTRA_PICTURE)))
                .putExtra("pendingIntent", notification.contentIntent);
        if (notification.actions != null) {
            // Actions go as a parcelable list because Notification.Action is Parcelable. With no
            // actions the extra is absent, not an empty list.
            intent.putParcelableArrayListExtra("actions", new ArrayList<>(Arrays.asList(notification.actions)));
        }
        sendBroadcast(intent);
    }

    private byte[] toPng(Icon icon) {
        // Returns null when there is no icon or it cannot be loaded, and the extra then carries
        // null.
        Drawable drawable = icon == null ? null : icon.loadDrawable(this);
        if (drawable == null) {
            return null;
        }
        // Drawables without an intrinsic size report -1, so each side is at least 1 pixel. A 48 by
        // 48 icon gives a 48 by 48 bitmap.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, drawable.getIntrinsicWidth()), Math.max(1, drawable.getIntrinsicHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return toPng(bitmap);
    }

    private byte[] toPng(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
