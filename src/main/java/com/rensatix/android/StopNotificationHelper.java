/*
 * Turns a push message about a stop into a system notification. createNotificationChannel
 * registers a high-importance channel with the bundled sound and vibration on Android 8.0 and
 * later. handleStopMessage reads the stop id, route id and text from the message data and posts a
 * notification that opens MainActivity. Notifications are keyed by stop id, so a new message for
 * the same stop replaces the one already shown. The context is static, so every instance uses the
 * context of the most recently constructed helper.
 */
package com.rensatix.android;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.rensatix.android.activities.MainActivity;
import com.rensatix.android.visalia.R;

import java.util.Map;

public class StopNotificationHelper {
	private final Uri soundUri;
	static Context context;
	/**
	 * Android reads this as delay, on, off: wait 1 s, vibrate 1 s, pause 1 s.
	 */
	private static final long[] VIBRATION_PATTERN = {1000L, 1000L, 1000L};

	public StopNotificationHelper(Context context) {
		StopNotificationHelper.context = context;
		// raw resource id of the bundled notification sound
		this.soundUri = Uri.parse("android.resource://" +
				context.getPackageName() + "/" + R.raw.notif_alert3);
	}

	public StopNotificationHelper createNotificationChannel() {
		// Create the NotificationChannel, but only on API 26+ because
		// the NotificationChannel class is new and not in the support library
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

			String channelDescription = context.getString(R.string.stop_notification_description);
			// This channel id must match the id given to the builder in showNotification, or
			// notifications on Android 8.0 and later have no channel.
			final NotificationChannel channel = new NotificationChannel("stop-notification-channel-id",
					context.getString(R.string.stop_notification_title), NotificationManager.IMPORTANCE_HIGH);

			channel.setDescription(channelDescription);
			channel.setShowBadge(true);
			channel.setLightColor(Color.BLUE);
			channel.enableLights(true);

			final AudioAttributes attributes = new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setUsage(AudioAttributes.USAGE_NOTIFICATION)
					.build();

			channel.setSound(soundUri, attributes);
			channel.setVibrationPattern(VIBRATION_PATTERN);
			channel.enableVibration(true);

			// Register the channel with the system; you can't change the importance
			// or other notification behaviors after this
			notificationManager.createNotificationChannel(channel);
		}
		return this;
	}

	public void handleStopMessage(Map<String, String> data) {
		Log.d("StopNotification", "stopNotification");
		String stopIdString = data.get("stopID");
		// A missing key becomes -1. A non-numeric value makes parseInt throw
		// NumberFormatException, which this method does not catch.
		int stopID = stopIdString != null ? Integer.parseInt(stopIdString) : -1;
		String routeIdString = data.get("routeID");
		int routeID = routeIdString != null ? Integer.parseInt(routeIdString) : -1;
		String message = data.get("message");
		showNotification(stopID, routeID, message);
	}


	private void showNotification(int stopId, int routeId, String message) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

		// Defaults when the user has set nothing: sound on, the bundled sound rather than the
		// system default, and vibration on.
		final boolean soundsOn = prefs.getBoolean("soundsOn", true);
		final boolean useDefaultSound = prefs.getBoolean("useDefaultSound", false);
		final boolean vibrate = prefs.getBoolean("vibrate", true);

		NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent notificationIntent = new Intent(context, MainActivity.class);

		notificationIntent.putExtra("stopID", stopId);
		// The extra keys are "stopID" and "routeId", and readers of this intent must use exactly
		// these spellings.
		notificationIntent.putExtra("routeId", routeId);
		notificationIntent.putExtra("message", message);
		// With CLEAR_TOP and SINGLE_TOP, a MainActivity already on top receives the intent through
		// onNewIntent instead of being recreated.
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);

		// Using stopId as the request code gives each stop its own PendingIntent.
		// FLAG_UPDATE_CURRENT puts the newest extras into a reused one, so two messages for stop 7
		// share one intent carrying the latest message.
		PendingIntent contentIntent = PendingIntent.getActivity(context, stopId,
				notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		final NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "stop-notification-channel-id")
				.setContentIntent(contentIntent)
				.setSmallIcon(R.drawable.ic_notification)
				.setPriority(NotificationCompat.PRIORITY_MAX)
				.setContentTitle(context.getString(R.string.alert));

		NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
		bigTextStyle.bigText(message);
		builder.setStyle(bigTextStyle)
				.setContentText(message);

		Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
		// On Android 8.0 and later, the channel's sound and vibration apply instead of these
		// builder settings, so the preferences take effect only on older versions.
		if (soundsOn) {
			if (useDefaultSound) {
				builder.setSound(defaultSoundUri);
			} else {
				builder.setSound(soundUri);
			}
		}

		if (vibrate) {
			builder.setVibrate(VIBRATION_PATTERN);
		}

		Notification notification = builder.build();
		// The tag "StopNotification" together with the stop id identify the notification, so a
		// repeat for the same stop updates it in place.
		notificationManager.notify("StopNotification", stopId, notification);
	}
}
