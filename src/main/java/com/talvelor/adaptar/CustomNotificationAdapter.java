/*
 * Binds the panel's notification entries to rows: the icon tinted with the notification colour,
 * app name, post time, title, text and one button per action. The adapter reads the list it was
 * given, and setAnimation also edits it, so the owner shares that list and must notify the adapter
 * of its own changes. Tapping a row fires the content intent and then tells the
 * NotificationListener. Swipe removal goes through setAnimation, which also asks
 * NotificationService to cancel the real notification.
 */
package com.talvelor.adaptar;

import android.app.PendingIntent;
import android.content.Context;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvelor.R;
import com.talvelor.entity.Notification;
import com.talvelor.services.NotificationListener;
import com.talvelor.services.NotificationService;

import java.util.ArrayList;

/** The rows of the panel's notification list. */
public class CustomNotificationAdapter extends RecyclerView.Adapter<CustomNotificationAdapter.ViewHolder> {

    private final Context context;
    private final ArrayList<Notification> notificationList;
    private final NotificationListener listener;

    public CustomNotificationAdapter(Context context, ArrayList<Notification> notificationList, NotificationListener listener) {
        this.context = context;
        this.notificationList = notificationList;
        this.listener = listener;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.notification_item, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Notification notification = notificationList.get(position);
        // A row slid out by setAnimation may be reused.
        holder.itemView.setTranslationX(0);
        holder.iv_icon.setImageBitmap(notification.icon);
        holder.iv_icon.setColorFilter(notification.color);
        holder.tv_app_name.setText(notification.app_name);
        // Formats postTime as a time of day in the user's 12 or 24 hour setting, so older
        // notifications show no date.
        holder.tv_time.setText(DateFormat.getTimeFormat(context).format(notification.postTime));
        holder.tv_title.setText(notification.tv_title);
        // A non-empty expanded text is preferred; when bigText is empty the short text is shown.
        holder.tv_text.setText(notification.bigText.length() > 0 ? notification.bigText : notification.tv_text);
        // Rows are recycled, so action buttons left from an earlier binding must be cleared before
        // new ones are added.
        holder.ll_actions.removeAllViews();
        if (notification.actions != null) {
            for (Object item : notification.actions) {
                // The list carries platform Notification.Action objects, which is why each item is
                // cast.
                android.app.Notification.Action action = (android.app.Notification.Action) item;
                Button button = new Button(context);
                button.setText(action.title);
                button.setOnClickListener(v -> send(action.actionIntent));
                holder.ll_actions.addView(button);
            }
        }
        holder.itemView.setOnClickListener(v -> {
            // The content intent is sent before the listener hears of the tap.
            send(notification.pendingIntent);
            listener.onItemClicked(notification);
        });
    }

    /**
     * A null intent is ignored and a canceled one only logs a stack trace, so tapping a stale
     * notification does nothing.
     */
    private void send(PendingIntent pendingIntent) {
        if (pendingIntent != null) {
            try {
                pendingIntent.send();
            } catch (PendingIntent.CanceledException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public int getItemCount() {
        return notificationList.size();
    }

    /**
     * Slides the row out over duration ms, then cancels its notification and takes it out of the
     * list.
     */
    public void setAnimation(View view, int position, int duration) {
        // The entry is captured now because its position may shift before the animation ends.
        Notification notification = notificationList.get(position);
        view.animate().translationX(view.getWidth()).setDuration(duration).withEndAction(() -> {
            // When the notification service is not connected, the row is still removed but the
            // system notification stays.
            if (NotificationService.getInstance() != null) {
                NotificationService.getInstance().cancelNotificationById(notification.key);
            }
            // The index is looked up again at the end. If rows were inserted above during the
            // slide, moving the entry from 3 to 4, removing by the old position would drop the
            // wrong entry. If the entry is already gone, index is -1 and nothing is removed.
            int index = notificationList.indexOf(notification);
            if (index >= 0) {
                notificationList.remove(index);
                notifyItemRemoved(index);
            }
        });
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView iv_icon;
        final TextView tv_app_name, tv_time, tv_title, tv_text;
        final LinearLayout ll_actions;

        ViewHolder(View itemView) {
            super(itemView);
            iv_icon = itemView.findViewById(R.id.iv_icon);
            tv_app_name = itemView.findViewById(R.id.tv_app_name);
            tv_time = itemView.findViewById(R.id.tv_time);
            tv_title = itemView.findViewById(R.id.tv_title);
            tv_text = itemView.findViewById(R.id.tv_text);
            ll_actions = itemView.findViewById(R.id.ll_actions);
        }
    }
}
