package com.rensatix.android;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import com.rensatix.android.activities.SplashActivity;
import com.rensatix.android.model.Message;
import com.rensatix.android.visalia.R;

/**
 * Shows a message as a notification. Its tap starts SplashActivity with the extras a notification
 * shown by Firebase carries, so the message is stored as pending and the feed opens.
 */
public class NotificationStore {
	private final Context context;

	public NotificationStore(Context context) {
		this.context = context;
	}

	public void addNotification(Message m) {
		Intent intent = new Intent(context, SplashActivity.class);
		intent.putExtra("message_id", m.getMessageId());
		intent.putExtra("title", m.getTitle());
		intent.putExtra("body", m.getBody());
		intent.putExtra("topic", m.getTopic());
		intent.putExtra("google.sent_time", m.getCreated());
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		// The message id is the request code, so each message keeps its own extras.
		int id = m.getMessageId().hashCode();
		PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, NotificationItem.CHANNEL_ID)
				.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.ic_notification)
				.setContentTitle(m.getTitle())
				.setContentText(m.getBody())
				.setStyle(new NotificationCompat.BigTextStyle().bigText(m.getBody()))
				.setAutoCancel(true);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify("FcmMessage", id, builder.build());
	}
}
