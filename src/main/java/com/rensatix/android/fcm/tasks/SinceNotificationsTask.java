/*
 * Fetches the notifications the server created after a given time and adds each one to the pending
 * list in preferences. The constructor builds the request parameters, and doInBackground calls the
 * since endpoint off the main thread. onPostExecute then parses each entry on the main thread and
 * hands it to FcmService.addPendingNotification, which skips ids already pending.
 */
package com.rensatix.android.fcm.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.rensatix.android.AppConfig;
import com.rensatix.android.fcm.FcmService;
import com.rensatix.android.model.Message;
import com.rensatix.android.util.AppUtils;
import com.rensatix.android.util.HttpUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SinceNotificationsTask extends AsyncTask<Void, Void, JSONArray> {

    private Context context;
    private ArrayList<NameValuePair> requestParams;
    private long sinceSeconds;

    /**
     * sinceSeconds is sent unchanged as "created". SubApplication passes a value in seconds.
     */
    public SinceNotificationsTask(Context context, long sinceSeconds) {
        this.context = context;
        this.sinceSeconds = sinceSeconds;
        requestParams = new ArrayList<>();
        String agencyId = Integer.toString(AppConfig.agencyIds[0]);
        requestParams.add(new BasicNameValuePair("agency_id", agencyId));
        String sinceTimestamp = Long.toString(sinceSeconds);
        requestParams.add(new BasicNameValuePair("created", sinceTimestamp));
    }

    /**
     * Returns the fcm_notifications array. It returns null, after only logging, when the request
     * or parsing fails or when success is false.
     */
    public JSONArray requestNotifications(ArrayList<NameValuePair> params) {
        try {
            URL url = AppUtils.buildApiUrl("fcm_notifications", "since", params);
            JSONObject response = new JSONObject(HttpUtil.fetchString(url));
            boolean success = response.getBoolean("success");
            if (!success) {
                throw new Exception("API call unsuccessful");
            }
            return response.getJSONArray("fcm_notifications");

        } catch (Exception e) {
            Log.d("ManageTopicChannels", "Attempted api call to " + "fcm_notifications" + " with error: "+e.toString());
            return null;
        }
    }

    @Override
    protected JSONArray doInBackground(Void... unused) {
        return requestNotifications(requestParams);
    }

    @Override
    protected void onPostExecute(JSONArray messages) {
        Log.d("ManageTopicChannels", "messages" + messages);
        // A null result from a failed request leaves the pending list unchanged.
        if (messages != null){
            for (int i = 0; i < messages.length(); i++) {
                try {
                    // The long id becomes a string, the same key form FcmService uses for its
                    // sent-time ids.
                    String messageId = Long.toString(messages.getJSONObject(i).getLong("message_id"));
                    String title = messages.getJSONObject(i).getString("title");
                    String body = messages.getJSONObject(i).getString("body");

                    String topic = messages.getJSONObject(i).getString("topic");
                    // Seconds are scaled to milliseconds, e.g. 1,200 becomes 1,200,000, matching
                    // the sent times FcmService stores.
                    long created = messages.getJSONObject(i).getLong("created") * 1000;

                    // Reloaded for every entry because apply updates the in-memory preferences at
                    // once. An id added earlier in this loop is then found in the map, so a
                    // repeated id is added only once.
                    List<Message> pending = FcmService.loadNotifications(FcmService.PREFS_PENDING_LIST, context);
                    Map<String, Message> pendingMap = new HashMap<>();
                    for (Message m: pending) {
                        pendingMap.put(m.getMessageId(), m);
                    }
                    FcmService.addPendingNotification(context, pending, pendingMap, messageId, title, body, topic, created);
                }
                catch (JSONException e) {
                    Log.d("ManageTopicChannels", "Parsing error " + e.toString());
                }
            }
        }
    }
}
