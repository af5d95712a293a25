package com.rensatix.android;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.rensatix.android.visalia.R;

/**
 * The notification channel for the agency's messages (data messages with a "type"), which
 * NotificationStore posts to.
 */
public class NotificationItem {
	public static final String CHANNEL_ID = "message-notification-channel-id";
	private final Context context;

	public NotificationItem(Context context) {
		this.context = context;
	}

	public void register() {
		// Channels exist only on API 26+
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
					context.getString(R.string.message_notification_title), NotificationManager.IMPORTANCE_DEFAULT);
			channel.setDescription(context.getString(R.string.message_notification_description));
			context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
		}
	}
}
