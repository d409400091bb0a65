/*
 * Drives the notification listener and the accessibility service's status bar panel together under
 * Robolectric. Each test posts StatusBarNotifications through the listener's shadow and its
 * callback, runs the main looper, and then reads the panel's two RecyclerViews (rows and icons) or
 * the listener's active set. The fixture connects the service before looking up the lists, because
 * both come from its statusBarView. The cases cover grouping and summary replacement, removal,
 * dropping of the app's own notifications, tap, swipe and clear-all.
 */
package com.talvelor.services;

import static com.talvelor.services.MAccessibilityServiceTest.connect;
import static com.talvelor.services.MAccessibilityServiceTest.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Process;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.talvelor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private MAccessibilityService service;
    private NotificationService listener;
    private RecyclerView list, icons;

    @Before
    public void connectBoth() {
        // Must run before the lookups below, which read the connected service's statusBarView.
        service = connect();
        listener = Robolectric.setupService(NotificationService.class);
        // Robolectric creates the listener but does not call its connect callback, so it is called
        // here, as the system would once access is granted.
        listener.onListenerConnected();
        list = service.statusBarView.findViewById(R.id.rv_notification_list);
        icons = service.statusBarView.findViewById(R.id.rv_notification_icon);
    }

    /**
     * Uses the same string as package and op package, the test process's uid and user, no tag, and
     * the id both as notification id and as post time.
     */
    private StatusBarNotification post(String pkg, int id, Notification.Builder builder) {
        StatusBarNotification sbn = new StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0,
                builder.setSmallIcon(android.R.drawable.ic_dialog_info).build(), Process.myUserHandle(), null, id);
        // The shadow's active list gets the notification first, so it is already there if the
        // listener reads getActiveNotifications while handling the post.
        shadowOf(listener).addActiveNotification(sbn);
        listener.onNotificationPosted(sbn);
        idle();
        return sbn;
    }

    /**
     * The content text is built from the title, so "first" gives "text of first"; only the title
     * is ever checked.
     */
    private Notification.Builder message(String title) {
        return new Notification.Builder(context, "messages").setContentTitle(title).setContentText("text of " + title);
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so this throws
     * NullPointerException for a position past the shown rows.
     */
    private String rowTitle(int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tv_title)).getText().toString();
    }

    /**
     * Counts the shadow's active set, which shrinks when the listener cancels or removes
     * notifications.
     */
    private int active() {
        return listener.getActiveNotifications().length;
    }

    @Test
    public void postedGroupedUpdatedAndRemovedNotifications() {
        post("com.example.chat", 1, message("first").setGroup("chat"));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals(1, icons.getAdapter().getItemCount());
        assertEquals("first", rowTitle(0));

        // A second child of the same package and group adds no row and keeps the first child's
        // title.
        post("com.example.chat", 2, message("second").setGroup("chat"));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("first", rowTitle(0));

        // Third post in the group, with InboxStyle but no setGroupSummary call; the single row
        // then takes this title.
        StatusBarNotification summary = post("com.example.chat", 3, message("2 messages").setGroup("chat").setStyle(new Notification.InboxStyle()));
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("2 messages", rowTitle(0));

        // Only the summary is reported removed, and children 1 and 2 stay in the shadow's active
        // set, yet the whole group's row goes.
        listener.onNotificationRemoved(summary);
        idle();
        assertEquals(0, list.getAdapter().getItemCount());

        // post() did add this one to the active set, so the check below holds only if handling the
        // post removes it again.
        StatusBarNotification own = post(context.getPackageName(), 4, message("own"));
        assertEquals(0, list.getAdapter().getItemCount());
        assertFalse(Arrays.asList(listener.getActiveNotifications()).contains(own));
    }

    @Test
    public void tapSendsTheIntentAndHidesThePanel() {
        Intent open = new Intent(Intent.ACTION_VIEW).setPackage("com.example.chat");
        // PendingIntent requires a mutability flag on Android 12 and later.
        post("com.example.chat", 1, message("tap me").setContentIntent(PendingIntent.getActivity(context, 0, open, PendingIntent.FLAG_IMMUTABLE)));

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        idle();

        // Sending the PendingIntent starts the activity, which Robolectric records on the
        // application's shadow.
        assertEquals(Intent.ACTION_VIEW, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getAction());
        assertFalse(service.isHalfExpanded);
    }

    @Test
    public void swipeCancelsTheNotification() throws Exception {
        post("com.example.chat", 1, message("swipe me"));
        // Relies on the ItemTouchHelper being the list's second item decoration; if the
        // decorations are attached in another order, this cast throws ClassCastException.
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(1);
        // ItemTouchHelper has no getter for its callback, so the private field is read by
        // reflection, and onSwiped is then called directly without a touch gesture.
        Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
        callback.setAccessible(true);

        ((ItemTouchHelper.Callback) callback.get(helper)).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);

        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(0, active());
    }

    @Test
    public void clearAllKeepsOngoingNotifications() {
        post("com.example.chat", 1, message("clear me"));
        // The only ongoing notification, from its own package, so clear-all must leave exactly
        // this row.
        post("com.example.music", 2, message("playing").setOngoing(true));
        post("com.example.mail", 3, message("clear me too"));
        assertEquals(3, active());

        service.statusBarView.findViewById(R.id.cancel_notification_iv).performClick();
        idle();

        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("playing", rowTitle(0));
        assertEquals(1, active());
        assertTrue(listener.getActiveNotifications()[0].isOngoing());
    }
}
