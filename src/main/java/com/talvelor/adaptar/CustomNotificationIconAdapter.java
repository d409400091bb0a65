/*
 * Shows one small icon per entry of the shared notification list, tinted with that notification's
 * colour. The root of the row layout is itself the ImageView, so the holder is an empty anonymous
 * subclass and binding casts itemView directly.
 */
package com.talvelor.adaptar;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.talvelor.R;
import com.talvelor.entity.Notification;

import java.util.ArrayList;

/** The strip of small notification icons shown while the panel is fully expanded. */
public class CustomNotificationIconAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final Context context;
    private final ArrayList<Notification> notificationList;

    public CustomNotificationIconAdapter(Context context, ArrayList<Notification> notificationList) {
        this.context = context;
        this.notificationList = notificationList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(LayoutInflater.from(context).inflate(R.layout.notification_icon_item, parent, false)) {
        };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        ImageView icon = (ImageView) holder.itemView;
        icon.setImageBitmap(notificationList.get(position).icon);
        // The colour filter recolours the icon bitmap, the same tint that the full rows use.
        icon.setColorFilter(notificationList.get(position).color);
    }

    @Override
    public int getItemCount() {
        // The list is shared with its owner, so the count follows whatever that list holds at the
        // moment.
        return notificationList.size();
    }
}
