/*
 * Fetches banner details for the first configured agency from the API on a background thread and,
 * on the UI thread, passes the first entry's bannerMessage to the listener when its bannerStatus
 * is nonzero. The constructor builds the single agencyID parameter. doInBackground returns the
 * details array, or null on any failure. onPostExecute reads only index 0.
 */
package com.rensatix.android.banner;

import android.os.AsyncTask;
import android.util.Log;

import com.rensatix.android.AppConfig;
import com.rensatix.android.util.AppUtils;
import com.rensatix.android.util.HttpUtil;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BannerDetailsTask extends AsyncTask<Void, Void, JSONArray> {

    private ArrayList<NameValuePair> params;
    BannerListener listener;

    public BannerDetailsTask(BannerListener listener) {
        this.listener = listener;
        params = new ArrayList<NameValuePair>();
        // Only the first element of AppConfig.agencyIds is used; an empty array throws
        // ArrayIndexOutOfBoundsException during construction.
        String agencyId = Integer.toString(AppConfig.agencyIds[0]);
        params.add(new BasicNameValuePair("agencyID", agencyId));
    }

    @Override
    protected JSONArray doInBackground(Void... voids) {
        try {
            URL url = AppUtils.buildApiUrl("agency", "bannerDetails", params);
            JSONObject obj = new JSONObject(HttpUtil.fetchString(url));

            boolean success = obj.getBoolean("success");

            if (!success) {
                Log.d("BannerDetails", "API call unsuccessful");
            }
            // The details array is returned even when success is false; a missing key throws and
            // yields null.
            return obj.getJSONArray("details");
        } catch (Exception ex) {
            Log.d("BannerDetails", "Attempted api call to bannerDetails with error: " + ex.toString());
            return null;
        }

    }

    @Override
    protected void onPostExecute(JSONArray result) {
        try {
            // A null result throws NullPointerException and an empty array throws JSONException;
            // both are caught, so no banner is shown.
            if (result.getJSONObject(0).getInt("bannerStatus") != 0) {
                String message = result.getJSONObject(0).getString("bannerMessage");
                listener.showBannerMessage(message);
            }
        } catch(JSONException | NullPointerException ex) {
            Log.d("BannerDetails", "Attempted grab json from bannerDetails JSON with error: " + ex.toString());
        }
    }

    public interface BannerListener {
        void showBannerMessage(String message);
    }
}
