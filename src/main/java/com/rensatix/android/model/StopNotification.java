/*
 * Parses the "notification" array of a JSON result into StopNotification objects, each exposing
 * notification id, stop id, route id and minutes before. parseAll reads seven fields from every
 * entry in order. Any missing or mistyped field throws JSONException and aborts the whole list
 * rather than skipping that entry.
 */
package com.rensatix.android.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StopNotification {
    public final int notificationId;
    public final int stopId;
    public final int routeId;
    public final int minutesBefore;

    private StopNotification(int notificationId, int stopId, int routeId, long alertAfter, int minutesBefore, boolean audible, int agencyId) {
        this.notificationId = notificationId;
        this.stopId = stopId;
        this.routeId = routeId;
        this.minutesBefore = minutesBefore;
    }

    public static List<StopNotification> parseAll(JSONObject result) throws JSONException {
        List<StopNotification> notifications = new ArrayList<StopNotification>();

        JSONArray notifs = result.getJSONArray("notification");
        // An empty array gives an empty list, and the array order is kept.
        for (int i = 0; i < notifs.length(); i++) {
            JSONObject notificationJson = notifs.getJSONObject(i);

            int notificationId = notificationJson.getInt("notificationID");
            int stopId = notificationJson.getInt("stopID");
            int routeId = notificationJson.getInt("routeID");
            long alertAfter = notificationJson.getLong("alertAfter");
            int minutesBefore = notificationJson.getInt("minutesBefore");
            // Only the exact value 1 counts as audible; any other integer is false.
            boolean audible = notificationJson.getInt("audible") == 1;
            int agencyId = notificationJson.getInt("agencyID");

            notifications.add(new StopNotification(notificationId, stopId, routeId, alertAfter, minutesBefore, audible, agencyId));
        }
        return notifications;
    }
}
