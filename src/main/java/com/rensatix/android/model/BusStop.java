/*
 * Holds one stop's fixed data parsed from JSON, plus mutable state: two ETAs, a distance to a
 * given point, a selection flag and a route id. loadArrivals marks both ETAs as loading and
 * fetches arrival times for this stop and route off the UI thread, writing the ETAs from the
 * response's first entry. Back on the UI thread it turns any ETA still loading into unknown, or,
 * on a wrong passcode, starts SplashActivity and finishes the activity. getEtaText and the
 * passcode path use the held activity, so setActivity must supply a live one.
 */
package com.rensatix.android.model;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.util.Log;

import com.rensatix.android.AgencyFetcher;
import com.rensatix.android.activities.SplashActivity;
import com.rensatix.android.util.AppUtils;
import com.rensatix.android.util.HttpUtil;
import com.rensatix.android.util.TaskUtils;
import com.rensatix.android.visalia.R;
import com.google.android.gms.maps.model.LatLng;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BusStop {
    /**
     * onPostExecute treats every value other than NONE and INVALID_PASSCODE as a failure.
     */
    public enum ArrivalResult { NO_BUSES, NONE, FORMAT, TIMEOUT, IO, LOCKED, INVALID_PASSCODE }

    private final int stopId;
    private final String stopCode;
    private final String stopName;
    private final LatLng position;
    private final int agencyId;
    private Activity activity;
    /**
     * Integer.MIN_VALUE means unknown and is the starting value; any other value is compared
     * against 60 and divided by 60 in getEtaText.
     */
    private int eta1;
    private int eta2;
    private boolean closed;
    private boolean sheltered;
    public boolean selected;
    /**
     * Defaults to 0. It is sent as routeID when loading arrivals, and equals compares it.
     */
    public int routeId;
    /**
     * Double.MIN_VALUE is the smallest positive double, not a negative marker, so it stays near
     * zero until updateDistance runs.
     */
    private double distance = Double.MIN_VALUE;

    private BusStop(Activity activity, int stopId, String stopCode, String stopName, LatLng position, int agencyId, boolean closed, boolean sheltered) {
        this.selected = false;
        this.activity = activity;
        this.stopId = stopId;
        this.agencyId = agencyId;
        this.stopCode = stopCode;
        this.stopName = stopName;
        this.position = position;
        this.eta1 = Integer.MIN_VALUE;
        this.eta2 = Integer.MIN_VALUE;
        this.closed = closed;
        this.sheltered = sheltered;
    }

    public int getStopId() {
        return stopId;
    }

    public LatLng getPosition() {
        return position;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) return true;
        if (other == null || BusStop.class != other.getClass()) return false;
        BusStop b = (BusStop) other;

        // The same stop on two different routes is not equal.
        return stopId == b.stopId && routeId == b.routeId;
    }

    public String getStopName() {
        return stopName;
    }

    public void loadArrivals() {
        // Integer.MIN_VALUE + 1 marks an ETA that is currently loading
        eta1 = Integer.MIN_VALUE + 1;
        eta2 = Integer.MIN_VALUE + 1;
        TaskUtils.executeTask(new AsyncTask<Void, Void, ArrivalResult>() {
            @Override
            protected ArrivalResult doInBackground(Void... params) {
                String response;
                try {
                    ArrayList<NameValuePair> parameters = new ArrayList<NameValuePair>();
                    parameters.add(new BasicNameValuePair("agencyID", String.valueOf(agencyId)));
                    parameters.add(new BasicNameValuePair("stopID", String.valueOf(stopId)));
                    parameters.add(new BasicNameValuePair("routeID", String.valueOf(routeId)));
                    URL url = AppUtils.buildApiUrl("eta", "arrivaltimes", parameters);
                    Log.d("busapp", url.toString());
                    // SocketTimeoutException is a subclass of IOException, so it must be caught
                    // first to be reported as TIMEOUT rather than IO.
                    response = HttpUtil.fetchString(url);
                } catch (SocketTimeoutException timeout) {
                    return ArrivalResult.TIMEOUT;
                } catch (IOException io) {
                    return ArrivalResult.IO;
                }


                try {
                    JSONObject object = new JSONObject(response);
                    // A missing success flag counts as false. Only the exact message "Incorrect
                    // passcode" maps to INVALID_PASSCODE; other failures go on to parse "stop".
                    boolean success = object.optBoolean("success");
                    String message = object.optString("errormsg");
                    if (!success && message.equals("Incorrect passcode")) {
                        return ArrivalResult.INVALID_PASSCODE;
                    }
                    JSONArray stops = object.getJSONArray("stop");

                    // Only the first entry is read, and an empty array throws and gives FORMAT. If
                    // parsing fails before a setEta call, that ETA turns unknown.
                    JSONObject stop = stops.getJSONObject(0);
                    setEta(stop.getInt("ETA1"), true);
                    setEta(stop.getInt("ETA2"), false);
                } catch (JSONException e) {
                    return ArrivalResult.FORMAT;
                }
                return ArrivalResult.NONE;
            }

            @Override
            protected void onPostExecute(ArrivalResult arrivalResult) {
                if (arrivalResult == ArrivalResult.NONE) {
                    // Success and every failure both report AgencyFetcher.Listener.NONE.
                    AgencyFetcher.updateStatus(AgencyFetcher.Listener.NONE);
                } else if (arrivalResult == ArrivalResult.INVALID_PASSCODE) {
                    // The ETAs are left in the loading state here.
                    Intent i = new Intent(activity, SplashActivity.class);
                    activity.startActivity(i);
                    activity.finish();
                } else {
                    // TIMEOUT, IO and FORMAT: an ETA still loading becomes unknown.
                    if (eta1 == Integer.MIN_VALUE + 1) eta1 = Integer.MIN_VALUE;
                    if (eta2 == Integer.MIN_VALUE + 1) eta2 = Integer.MIN_VALUE;
                    AgencyFetcher.updateStatus(AgencyFetcher.Listener.NONE);
                }
            }
        }, new Void[0]);
    }

    /**
     * Throws JSONException if any of the seven keys is missing or has the wrong type. The new stop
     * has unknown ETAs, routeId 0 and no selection.
     */
    public static BusStop fromJson(Activity activity, JSONObject json, int agencyId) throws JSONException {
        return new BusStop(activity, json.getInt("stopID"), json.getString("stopCode"), json.getString("stopName"),
                new LatLng(json.getDouble("lat"), json.getDouble("lng")), agencyId, json.getBoolean("closed"),
                json.getBoolean("sheltered"));
    }

    public boolean isClosed() {
        return closed;
    }

    public double getDistance() {
        return distance;
    }

    public int getEta(boolean first) {
        return first ? eta1 : eta2;
    }

    /**
     * Only the fixed fields and activity carry over. ETAs, distance, selected and routeId return
     * to their defaults, and the LatLng reference is shared.
     */
    public BusStop copy() {
        return new BusStop(activity, stopId, stopCode, stopName, position, agencyId, closed, sheltered);
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }


    public void setEta(int eta, boolean first) {
        if (first) this.eta1 = eta;
        else this.eta2 = eta;
    }

    /**
     * The checks run in order. Closed wins over any ETA. With 150, integer division gives 150 / 60
     * = 2, which is formatted as a duration. The loading check must come before the final else, or
     * that sentinel would read as unknown. Values from -60 to 60 give the less-than-a-minute text,
     * and values below -60 give unknown.
     */
    public String getEtaText(boolean first) {
        int eta = first ? eta1 : eta2;
        if (closed) return activity.getString(R.string.stop_closed);
        else if (eta > 60)
            return AppUtils.formatDuration(activity, eta / 60);
        else if (eta == Integer.MIN_VALUE)
            return activity.getString(R.string.unknown);
        else if (eta == Integer.MIN_VALUE + 1)
            return activity.getString(R.string.loading_with_elipsis);
        else if (eta >= -60)
            return activity.getString(R.string.less_than_1_minute);
        else
            return activity.getString(R.string.unknown);
    }

    public void updateDistance(LatLng latLng) {
        float[] r = new float[1];
        Location.distanceBetween(position.latitude, position.longitude, latLng.latitude, latLng.longitude, r);
        // Location.distanceBetween writes the distance in meters to r[0].
        distance = r[0];
    }
}
