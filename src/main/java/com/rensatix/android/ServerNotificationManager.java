/*
 * Manages server-side arrival alerts for stops, tied to this device's push token. Each public
 * operation runs a blocking HTTP call in an AsyncTask through TaskUtils and reports the outcome to
 * listeners in onPostExecute. refreshNotifications lists alerts, createNotification makes one and
 * deleteNotification removes one. fetchNotifications replaces cachedNotifications with the
 * server's list, and findNotification and hasNotification answer only from that cache, so they
 * reflect the last list call that finished. A reply with the error message "Incorrect passcode"
 * opens SplashActivity and finishes the activity.
 */
package com.rensatix.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.rensatix.android.activities.SplashActivity;
import com.rensatix.android.fcm.FcmService;
import com.rensatix.android.model.BusStop;
import com.rensatix.android.model.StopNotification;
import com.rensatix.android.util.AppUtils;
import com.rensatix.android.util.HttpUtil;
import com.rensatix.android.util.TaskUtils;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("unused")
public class ServerNotificationManager {

	private final Context context;
	private Activity activity;
	/**
	 * Holds the last list from the server. It is replaced in fetchNotifications, read by
	 * findNotification and hasNotification, and trimmed in createNotification. Each access locks
	 * the list itself, because background tasks and the main thread both touch it.
	 */
	private final ArrayList<StopNotification> cachedNotifications;
	private final ArrayList<NotificationListener> listeners;

	public ServerNotificationManager(Activity activity) {
		context = activity;
		this.activity = activity;
		listeners = new ArrayList<>();
		cachedNotifications = new ArrayList<>();
	}

	private String getRegistrationId() {
		final String fcmToken = FcmService.getFcmToken();
		// An empty or missing token becomes null, which callers treat as not registered and answer
		// without a request.
		return (TextUtils.isEmpty(fcmToken)) ? null : fcmToken;
	}

	public void refreshNotifications() {
		TaskUtils.executeTask(new AsyncTask<Void, Void, List<StopNotification>>() {
			@Override
			protected List<StopNotification> doInBackground(Void... params) {
				return fetchNotifications();
			}

			@Override
			protected void onPostExecute(List<StopNotification> stopNotifications) {
				// Null covers a missing token, a network or parse error, and a passcode failure,
				// and listeners are not called in any of those cases.
				if (stopNotifications != null) {
					synchronized (listeners) {
						for (NotificationListener listener : listeners) {
							listener.onNotificationsLoaded(stopNotifications);
						}
					}
				}
			}
		}, new Void[]{});
	}
	/**
	 * Runs on a background thread. It returns true only when the reply's statusCode is 1, and
	 * false for a missing token, a failed request, an unparsable reply or any other code.
	 */
	private boolean createNotificationRemote(BusStop stop, int warning, boolean first) {
		final String regId = getRegistrationId();
		if (regId == null) {
			return false;
		}
		// For the second bus, notify halfway between the two arrival estimates
		long delta = 0;
		if (!first) {
			int eta1 = stop.getEta(true);
			if (eta1 <= 0) {
				eta1 = 0;
			}
			int eta2 = stop.getEta(false);
			if (eta2 <= 0) {
				// A missing or non-positive second estimate is taken as 900 (15 * 60).
				eta2 = 15 * 60;
			}
			// Example: eta1 120 and eta2 600 give 120 + 240 = 360. With no second estimate, eta1
			// 120 gives 120 + (900 - 120) / 2 = 510. For the first bus, delta stays 0.
			delta = eta1 + ((eta2 - eta1) / 2);
		}

		final ArrayList<NameValuePair> postParams = new ArrayList<>();
		postParams.add(new BasicNameValuePair("regID", regId));
		postParams.add(new BasicNameValuePair("appID", context.getPackageName()));
		postParams.add(new BasicNameValuePair("stopID", String.valueOf(stop.getStopId())));
		postParams.add(new BasicNameValuePair("routeID", String.valueOf(stop.routeId)));
		postParams.add(new BasicNameValuePair("timediff", String.valueOf(delta)));
		postParams.add(new BasicNameValuePair("warning", String.valueOf(warning)));
		postParams.add(new BasicNameValuePair("audible", "1"));

		// Debug-signed builds add dev=1 to the request.
		if (AppUtils.isDebugSigned(context)) {
			postParams.add(new BasicNameValuePair("dev", "1"));
		}

		try {
			URL url = AppUtils.buildApiUrl("notification", "create", postParams);
			String response = HttpUtil.fetchString(url);

			JSONObject object = new JSONObject(response);
			boolean success = object.optBoolean("success");
			String message = object.optString("errormsg");
			// getInt throws if statusCode is absent, which is caught below and returns false.
			int statusCode = object.getInt("statusCode");
			if (statusCode == 1) {
				return true;
			}
			// The passcode check is reached only when statusCode is not 1.
			if (!success && message.equals("Incorrect passcode")) {
				Intent intent = new Intent(activity, SplashActivity.class);
				activity.startActivity(intent);
				activity.finish();
			}

		} catch (IOException | JSONException ignored) {
		}
		return false;
	}

	public void createNotification(final BusStop stop, final int warning, final boolean first) {
		TaskUtils.executeTask(new AsyncTask<Void, Void, CreateResult>() {
			@Override
			protected CreateResult doInBackground(Void... voids) {
				// This matches on stop and route, as findNotification does. A match is dropped
				// from the cache and reported as ALREADY_EXISTS without contacting the server.
				// Returning right after the remove ends the iteration at once.
				synchronized (cachedNotifications) {
					for (StopNotification notification : cachedNotifications) {
						if (stop.getStopId() == notification.stopId && stop.routeId == notification.routeId) {
							cachedNotifications.remove(notification);
							FirebaseCrashlytics.getInstance().log("Found duplicate notification, this shouldn't happen");
							return CreateResult.ALREADY_EXISTS;
						}
					}
				}

				// Only reached when no cached alert matches this stop and route.
				boolean result = createNotificationRemote(stop, warning, first);
				return result ? CreateResult.SUCCESS : CreateResult.CREATION_ERROR;
			}

			@Override
			protected void onPostExecute(CreateResult result) {
				// On success, listeners get onNotificationsChanged at once, and the reloaded list
				// follows later through onNotificationsLoaded. ALREADY_EXISTS and CREATION_ERROR
				// go to onCreateResult, and SUCCESS never does.
				if (CreateResult.SUCCESS == result) {
					refreshNotifications();
					synchronized (listeners) {
						for (NotificationListener listener : listeners) {
							listener.onNotificationsChanged();
						}
					}
				} else {
					synchronized (listeners) {
						for (NotificationListener listener : listeners) {
							listener.onCreateResult(result);
						}
					}
				}
			}
		}, new Void[]{});
	}

	/**
	 * Returns true only when the reply reports exactly one affected row. A missing affectedRows
	 * field throws, which is caught and gives false.
	 */
	private boolean deleteNotificationRemote(StopNotification notification) {
		ArrayList<NameValuePair> postParams = new ArrayList<>();
		postParams.add(new BasicNameValuePair("notificationID", String.valueOf(notification.notificationId)));
		try {
			URL url = AppUtils.buildApiUrl("notification", "delete", postParams);
			String response = HttpUtil.fetchString(url);

			JSONObject object = new JSONObject(response);
			int affectedRows = object.getInt("affectedRows");
			boolean success = object.optBoolean("success");
			String message = object.optString("errormsg");
			if (affectedRows == 1) {
				return true;
			}
			if (!success && message.equals("Incorrect passcode")) {
				Intent intent = new Intent(activity, SplashActivity.class);
				activity.startActivity(intent);
				activity.finish();
			}

		} catch (IOException | JSONException ignored) {
		}
		return false;
	}

	/**
	 * Returns the first cached alert with the same stop id and route id, or null. The cache stays
	 * empty until a list call has finished.
	 */
	public StopNotification findNotification(BusStop stop) {
		synchronized (cachedNotifications) {
			for (StopNotification notification : cachedNotifications) {
				if (notification.stopId != stop.getStopId() || notification.routeId != stop.routeId) {
					continue;
				}
				return notification;
			}
			return null;
		}
	}

	public boolean hasNotification(BusStop stop) {
		synchronized (cachedNotifications) {
			for (StopNotification notification : cachedNotifications) {
				if (notification.stopId != stop.getStopId() || notification.routeId != stop.routeId) {
					continue;
				}
				return true;
			}
			return false;
		}
	}

	/**
	 * Blocking, so it runs on refreshNotifications' background thread. Every failure returns null
	 * and leaves the cache as it was.
	 */
	public List<StopNotification> fetchNotifications() {
		String regId = getRegistrationId();
		if (regId == null) {
			return null;
		}
		ArrayList<NameValuePair> postParams = new ArrayList<>();
		postParams.add(new BasicNameValuePair("regID", regId));
		postParams.add(new BasicNameValuePair("appID", context.getPackageName()));
		try {
			URL url = AppUtils.buildApiUrl("notification", "list", postParams);
			String response = HttpUtil.fetchString(url);
			try {
				boolean success;
				JSONObject object = new JSONObject(response);
				success = object.optBoolean("success");
				String message = object.optString("errormsg");
				if (!success && message.equals("Incorrect passcode")) {
					Intent intent = new Intent(activity, SplashActivity.class);
					activity.startActivity(intent);
					activity.finish();
					return null;
				}

				final List<StopNotification> notifications = StopNotification.parseAll(object);
				// Clearing and refilling under one lock means readers never see a half-filled
				// cache.
				synchronized (cachedNotifications) {
					cachedNotifications.clear();
					cachedNotifications.addAll(notifications);
					return notifications;
				}

			} catch (JSONException e) {
				return null;
			}
		} catch (IOException e) {
			return null;
		}
	}
	public void deleteNotification(final StopNotification notification) {
		TaskUtils.executeTask(new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... params) {
				return deleteNotificationRemote(notification);
			}

			@Override
			protected void onPostExecute(Boolean success) {
				// Boolean.TRUE.equals treats a null result as failure.
				if (Boolean.TRUE.equals(success)) {
					refreshNotifications();
				}
				// Listeners hear the delete result whether or not it succeeded.
				synchronized (listeners) {
					for (NotificationListener listener : listeners) {
						listener.onDeleteResult(Boolean.TRUE.equals(success));
					}
				}
			}
		}, new Void[]{});
	}
	public void addListener(NotificationListener listener) {
		synchronized (listeners) {
			// Adding a listener twice has no effect, so each listener is called once per event.
			if (!listeners.contains(listener)) {
				listeners.add(listener);
			}
		}
	}

	public void removeListener(NotificationListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public interface NotificationListener {
		void onNotificationsChanged();
		void onCreateResult(CreateResult result);
		void onNotificationsLoaded(List<StopNotification> notifications);
		void onDeleteResult(boolean success);
	}

	public enum CreateResult { SUCCESS, ALREADY_EXISTS, CREATION_ERROR; }
}
