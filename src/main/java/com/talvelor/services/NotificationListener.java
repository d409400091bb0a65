/*
 * Callback that the row adapter invokes after sending a tapped row's content intent.
 */
package com.talvelor.services;

import com.talvelor.entity.Notification;

/** Told when the user taps a row of the panel's notification list. */
public interface NotificationListener {
    void onItemClicked(Notification notification);
}
