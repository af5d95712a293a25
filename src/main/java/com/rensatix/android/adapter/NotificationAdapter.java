/*
 * Shows notification messages in a RecyclerView, optionally followed by a load-more button row.
 * The positions list maps each visible row to an index in the notifications list, so a row is
 * dismissed by removing its positions entry while the message list keeps its size and indices.
 * Binding fills a row from its message. The delete area removes the row and reports both indices
 * to the listener, tapping the row marks the message read and opens the detail screen, and the
 * load-more button asks the listener for more. addPosition and setLoadMoreVisible change the
 * contents without notifying the RecyclerView.
 */
package com.rensatix.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rensatix.android.activities.NotificationFeedDetailActivity;
import com.rensatix.android.model.Message;
import com.rensatix.android.util.AppUtils;
import com.rensatix.android.visalia.R;
import com.chauthai.swipereveallayout.SwipeRevealLayout;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class NotificationAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Holds the views of one message row, including the swipe layout whose front part opens the
     * message and whose revealed delete part dismisses it.
     */
    public static class NotificationViewHolder extends RecyclerView.ViewHolder {
        TextView title, body, dateTime, topic;
        ImageView indicator;
        View deleteLayout, frontLayout;
        SwipeRevealLayout swipeLayout;

        NotificationViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.notificationTitle);
            body = v.findViewById(R.id.notificationBody);
            dateTime = v.findViewById(R.id.notificationDateTime);
            topic = v.findViewById(R.id.notificationTopic);
            indicator = v.findViewById(R.id.notificationIndicator);
            deleteLayout = v.findViewById(R.id.delete_layout);
            frontLayout = v.findViewById(R.id.front_layout);
            swipeLayout = v.findViewById(R.id.notificationsDetailLayout);
        }
    }

    static class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        LoadMoreViewHolder(View v) {
            super(v);
        }
    }

    /**
     * Callbacks to the owner: a dismissal passes the removed row position and the message index it
     * pointed at, and load-more passes the button row's position.
     */
    public interface OnNotificationActionListener {
        void onNotificationDismissed(int viewPosition, int notificationDataPosition);
        void onLoadMore(int itemPosition);
    }

    /**
     * Entry i is the index into notifications shown at adapter position i; this is the caller's
     * own list object, assigned in the constructor.
     */
    private List<Integer> positions;
    private List<Message> notifications;
    private OnNotificationActionListener listener;
    private Context context;
    private boolean loadMoreVisible;

    public NotificationAdapter(Context context, int rowLayoutRes, List<Integer> positions, List<Message> notifications) {
        this.positions = positions;
        this.notifications = notifications;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        int notificationCount = positions.size();

        // The load-more row adds one to the count; for example, 5 positions with load-more visible
        // give 6 rows, and the last one is the button.
        if (loadMoreVisible) {
            notificationCount++;
        }

        return notificationCount;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 1 is the load-more button row and type 0 a message row; onCreateViewHolder inflates
        // the matching layout.
        return loadMoreVisible && isLoadMoreItem(position) ? 1 : 0;
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, int position) {
        // Every bound holder is marked non-recyclable so its swipe state and click handlers stay
        // with its row; the delete handler turns recycling back on for the removed row.
        holder.setIsRecyclable(false);

        if (holder instanceof LoadMoreViewHolder) {
            Button loadMoreBtn = holder.itemView.findViewById(R.id.loadmore);
            loadMoreBtn.setOnClickListener(v -> {
                if (listener != null) {
                    listener.onLoadMore(holder.getAdapterPosition());
                }
            });
        } else {
            final NotificationViewHolder viewHolder = ((NotificationViewHolder) holder);
            // The message index comes from the holder's current adapter position mapped through
            // positions.
            int dataPosition = positions.get(viewHolder.getAdapterPosition());

            // Created is read as milliseconds since the epoch; the pattern gives 12-hour time with
            // an AM/PM marker, then month, day and two-digit year, and the same text is passed to
            // the detail screen.
            final SimpleDateFormat format = new SimpleDateFormat("h:mm aa M/dd/yy");
            final String timestamp = format.format(new Date(notifications.get(dataPosition).getCreated()));
            viewHolder.dateTime.setText(timestamp + " -");

            final String topic = AppUtils.capitalizeWords(notifications.get(dataPosition).getTopic());
            viewHolder.title.setText(notifications.get(dataPosition).getTitle());
            viewHolder.topic.setText(topic);
            viewHolder.body.setText(notifications.get(dataPosition).getBody());
            // The unread marker is set on every bind and hidden only for read messages; INVISIBLE
            // keeps the space it takes in the layout.
            viewHolder.indicator.setImageResource(R.drawable.stop);

            if (notifications.get(dataPosition).isHasRead()) {
                viewHolder.indicator.setVisibility(View.INVISIBLE);
            }

            viewHolder.deleteLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int adapterPosition = viewHolder.getAdapterPosition();
                    // A second tap while the row is being removed has no position left.
                    if (adapterPosition == RecyclerView.NO_POSITION) {
                        return;
                    }
                    // Only the mapping entry is removed; the message stays in notifications, so
                    // the indices held by other positions entries still point at the same
                    // messages, and the listener receives the removed index.
                    int dataPosition = positions.get(adapterPosition);
                    positions.remove(adapterPosition);
                    notifyItemRemoved(adapterPosition);
                    listener.onNotificationDismissed(adapterPosition, dataPosition);

                    // Make the removed row recyclable again
                    if (!viewHolder.isRecyclable()) {
                        viewHolder.setIsRecyclable(true);
                        viewHolder.swipeLayout.close(true);
                    }
                }
            });

            viewHolder.frontLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    int dataPosition = positions.get(viewHolder.getAdapterPosition());

                    // The read flag is set on the message object held in the list, and the object
                    // is stored back at the same index.
                    if (!notifications.get(dataPosition).isHasRead()) {
                        Message notification = notifications.get(dataPosition);
                        notification.setHasRead(true);
                        notifications.set(dataPosition, notification);
                    }

                    // The detail screen receives the message title and body, the formatted
                    // timestamp, the capitalized topic and the app's primary color as extras.
                    Intent intent = new Intent(context, NotificationFeedDetailActivity.class);
                    intent.putExtra("NotificationTitle", notifications.get(dataPosition).getTitle());
                    intent.putExtra("NotificationBody", notifications.get(dataPosition).getBody());
                    intent.putExtra("NotificationTimestamp", timestamp);
                    intent.putExtra("NotificationTopic", topic);

                    int colorArgb = AppUtils.getPrimaryColor(context);
                    intent.putExtra("primaryColor", colorArgb);

                    context.startActivity(intent);
                }
            });
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);

        if (viewType == 1) {
            // The load-more row is inflated without a parent, so the layout parameters on its root
            // are not applied.
            View loadMoreView = View.inflate(parent.getContext(), R.layout.row_loadmore, null);
            return new LoadMoreViewHolder(loadMoreView);
        } else {
            View notificationRowView = inflater.inflate(R.layout.notification_row_layout, parent, false);
            return new NotificationViewHolder(notificationRowView);
        }
    }

    public int getPositionCount() {
        return positions.size();
    }

    private boolean isLoadMoreItem(int position) {
        // True only for the last row, and only while load-more is shown.
        return position == getItemCount() - 1 && loadMoreVisible;
    }

    /**
     * Appends a message index as a new last message row, ahead of any load-more row, without
     * notifying the RecyclerView.
     */
    public void addPosition(Integer dataPosition) {
        positions.add(dataPosition);
    }

    public void setListener(OnNotificationActionListener listener) {
        this.listener = listener;
    }

    /**
     * Changes the row count and the type of the last row without notifying, so a notify call has
     * to follow.
     */
    public void setLoadMoreVisible(boolean loadMoreVisible) {
        this.loadMoreVisible = loadMoreVisible;
    }
}
