package com.rensatix.android.fcm;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.util.Log;

import com.rensatix.android.AppConfig;
import com.rensatix.android.NotificationItem;
import com.rensatix.android.NotificationStore;
import com.rensatix.android.StopNotificationHelper;
import com.rensatix.android.model.Message;
import com.rensatix.android.util.AppUtils;
import com.rensatix.android.util.HttpUtil;
import com.rensatix.android.visalia.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONObject;

/**
 * Data messages that have a "type" key become pending notifications. Those without one go to the
 * stop helper. initServices must run before any message arrives, because notificationStore and
 * stopNotificationHelper are static and the handlers use them.
 */
public class FcmService extends FirebaseMessagingService {
    private static String fcmToken;
    static NotificationStore notificationStore;
    static StopNotificationHelper stopNotificationHelper;
    private Uri uri;

    /**
     * The channel is created before the helper is published to stopNotificationHelper.
     */
    public static void initServices(Context c) {
        StopNotificationHelper helper = new StopNotificationHelper(c);
        helper.createNotificationChannel();
        stopNotificationHelper = helper;
        NotificationItem notificationItem = new NotificationItem(c);
        notificationItem.register();
        notificationStore = new NotificationStore(c);
    }

    enum MessageType{
        STOP, FCM_MESSAGE;

    }

    /**
     * Builds the alert sound URI from a raw resource. The no-arg constructor, which the platform
     * uses for services, leaves uri null.
     */
    public FcmService(Context c){
        uri = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" +
                c.getPackageName() + "/" + R.raw.notif_alert3);

    }

    public FcmService(){
    }

    public static final String PREFS_PENDING_LIST = "PENDING_NOTIFICATIONS";
    public static final long[] vibratePattern = {1000, 1000, 1000};

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Log.d("FcmService", "message: " + message);

        // Check if message contains a data payload.
        if (message.getData().size() > 0) {
            // Any exception from either handler is logged and swallowed. The notification payload
            // check below still runs.
            try {
                Log.d("FcmService", "Data Payload: " + message.getData());
                Map<String, String> data = message.getData();
                MessageType messageType = MessageType.FCM_MESSAGE;// a missing type marks a stop notification
                // Only whether the key is present is checked. Its value is ignored.
                if (data.get("type") == null)  {messageType = MessageType.STOP;}
                switch (messageType) {
                    case FCM_MESSAGE:
                        Log.d("FcmService","FCM_MESSAGE");

                        handleDataMessage(getApplicationContext(), message);
                        break;
                    case STOP:
                        Log.d("FcmService", "STOP NOTIFICATION");
                        stopNotificationHelper.handleStopMessage(message.getData());
                        break;
                    default:
                        throw new Exception("unhandled data message type: " + messageType);
                }
                String type = data.get("type");
                Log.d("FcmService", "data: " + type);
            } catch (Exception exception) {
                Log.e("FcmService", "Error processing data payload" + exception);
            }
        }

        // Check if message contains a notification payload.
        if (message.getNotification() != null) {
            Log.d("FcmService", "Message Notification Body: " +
                    message.getNotification().getBody());
        }
    }

    /**
     * Title and body come from the notification payload, or from the data keys "title" and "body"
     * when the message has none. The id is the sent time in ms, so two messages sent in the same
     * millisecond share an id and only the first is kept pending. The topic drops "/topics/", e.g.
     * "/topics/route5" becomes "route5".
     */
    public static void handleDataMessage(Context c, RemoteMessage message) {
        RemoteMessage.Notification notification = message.getNotification();
        String title = notification != null ? notification.getTitle() : message.getData().get("title");
        String body = notification != null ? notification.getBody() : message.getData().get("body");
        String channel = notification != null ? notification.getChannelId() : null;
        String messageId = String.valueOf(message.getSentTime());
        long created = message.getSentTime();
        String topic = message.getFrom().replaceAll("/topics/", "");

        List<Message> pending = loadNotifications(PREFS_PENDING_LIST, c);
        Map<String, Message> pendingMap = new HashMap<>();
        for (Message m: pending) {
            pendingMap.put(m.getMessageId(), m);
        }
        addPendingNotification(c, pending, pendingMap, messageId, title, body, topic, created);

        Message m = new Message(messageId, title, body, topic, false, created);
        notificationStore.addNotification(m);
    }


    /**
     * Skips the add when the id is already in pendingMap. The pending list is mutated and saved
     * even when nothing was added.
     */
    public static void addPendingNotification(Context c, List<Message> pending, Map<String, Message> pendingMap, String messageId, String title, String body, String topic, long created){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(c);
        SharedPreferences.Editor editor = prefs.edit();
        //Create our notification
        Message m = new Message(messageId, title, body, topic, false, created);

        // If notification does not exist in our map, add it to our pending list
        if (!pendingMap.containsKey(m.getMessageId())) {
            pending.add(m);
        }
        savePendingList(editor, PREFS_PENDING_LIST, pending);
    }

    /**
     * Return a merged list of pending and server notifications
     * @param pending The current list of pending notifications
     * @param serverMap Notifications keyed by message id to merge into the pending list
     * @return The merged list of pending and server notifications
     */
    public static List<Message> mergeNotifications(Context c, List<Message> pending, Map<String, Message> serverMap){
        // pending is mutated and returned, not copied. A server entry whose id is already pending
        // is skipped, so the pending copy wins.
        Map<String, Message> pendingMap = new HashMap<>();
        for (Message m: pending) {
            pendingMap.put(m.getMessageId(), m);
        }

        Set<String> keys = serverMap.keySet();
        for (String k:keys) {
            if (!pendingMap.containsKey(k)) {
                pending.add(serverMap.get(k));
            }
        }
        return pending;
    }

    /**
     * Save a list of pending messages in SharedPreferences
     * @param editor - Editor for shared preferences
     * @param preferenceKey - String key of shared preferences value to store the list
     * @param pending - The list of pending messages to be saved
     */
    public static void savePendingList(SharedPreferences.Editor editor, String preferenceKey, List<Message> pending) {
        // The whole list goes in as one JSON string, replacing the earlier value.
        Gson gson = new Gson();
        String pendingList = gson.toJson(pending);
        editor.putString(preferenceKey, pendingList);
        editor.apply();
    }

    /**
     * A missing key yields "". Gson parses that to null, which is returned as a new empty, mutable
     * list.
     */
    public static List<Message> loadNotifications(String preferenceKey, Context c) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        String notificationsJson = sp.getString(preferenceKey, "");
        Gson gson = new Gson();
        ArrayList<Message> tempList =
                gson.fromJson(notificationsJson, new TypeToken<ArrayList<Message>>(){}.getType());
        if (tempList == null) return new ArrayList<>();
        else return tempList;
    }

    public static Map<String, Message> loadNotificationMap(Context c, String preferenceKey) {
        List<Message> messages = loadNotifications(preferenceKey, c);
        Map<String, Message> messageMap = new HashMap<>();
        // When ids repeat, the later message overwrites the earlier one.
        for (Message m: messages) {
            messageMap.put(m.getMessageId(), m);
        }
        return messageMap;
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        // The token is cached only for this process and is null after a restart until onNewToken
        // runs again.
        fcmToken = token;
        //Sending registration to the app back end server
        new RegisterTokenTask(token).execute();
    }

    public static String getFcmToken(){
        return fcmToken;
    }

    /**
     * Returns null on success, otherwise the error text that onPostExecute logs.
     */
    private static class RegisterTokenTask extends AsyncTask<Void, Void, String> {

        private ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

        RegisterTokenTask(String token) {
            params.add(new BasicNameValuePair("regID", token));
            params.add(new BasicNameValuePair("appID", "com.example.transitapp"));
            params.add(new BasicNameValuePair("version", Integer.toString(10917202)));
            params.add(new BasicNameValuePair("agencyID", Integer.toString(AppConfig.agencyIds[0])));
        }

        @Override
        protected String doInBackground(Void... unused) {
            try {
                URL url = AppUtils.buildApiUrl("App", "installAndroid", params);
                JSONObject response = new JSONObject(HttpUtil.fetchString(url));

                // errormsg is checked before success, so the server's message takes priority over
                // the generic one. optString gives "" when the key is absent.
                String msg = response.optString("errormsg");
                // A missing "success" key throws here and is reported as a failure.
                boolean success = response.getBoolean("success");

                Log.d("RegisterDeviceToken", "Registration Success? "+success);

                if (!msg.isEmpty()) {
                    throw new Exception(msg);
                }
                if (!success) {
                    throw new Exception("API call unsuccessful");
                }
            } catch (Exception e) {
                return e.toString();
            }
            return null; // success
        }

        @Override
        protected void onPostExecute(String msg) {
            if (msg != null) {
                Log.e("RegisterDeviceToken", "Error: "+msg);
                if (msg.equals("Incorrect passcode")) {
                }
            }
        }

    }

}
