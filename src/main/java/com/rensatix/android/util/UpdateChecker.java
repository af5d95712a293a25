/*
 * Asks the app API for entries matching the first configured agency id and this package, on an
 * AsyncTask, and calls the listener on the main thread when the installed version is below an
 * entry's minVersion. The builder only gathers the context and listener; buildAndCheck also starts
 * the check. Versions are split into three-part SortKey values and compared, and any network, JSON
 * or API failure ends the check quietly with no callback.
 */
package com.rensatix.android.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import com.rensatix.android.AppConfig;
import com.rensatix.android.model.SortKey;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UpdateChecker {

    private static final String TAG = "f";
    private UpdateListener listener;
    private Context context;

    public UpdateChecker(Context context, UpdateListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public static UpdateCheckerBuilder builder(Context context){
        return new UpdateCheckerBuilder(context);
    }

    public static class UpdateCheckerBuilder {
        private Context context;
        private UpdateListener listener;

        public UpdateCheckerBuilder(Context context) {
            this.context = context;
        }

        public UpdateCheckerBuilder setListener(UpdateListener listener) {
            this.listener = listener;
            return this;
        }

        public UpdateChecker buildAndCheck() {
            UpdateChecker checker = build();
            checker.checkForUpdates();
            return checker;
        }

        public UpdateChecker build() {
            return new UpdateChecker(context, listener);
        }
    }

    public void checkForUpdates() {
        ArrayList<NameValuePair> list = new ArrayList<>();
        // Only the first agency id is sent, even when several are configured.
        list.add(new BasicNameValuePair("agencyID",Integer.toString(AppConfig.agencyIds[0])));
        list.add(new BasicNameValuePair("package","com.rensatix.android.visalia"));
        new VersionCheckTask(context, listener, list).execute();
    }


    private static class VersionCheckTask extends AsyncTask<Void, Void, JSONArray> {

        private UpdateListener listener;
        private Context context;
        private ArrayList<NameValuePair> params;

        VersionCheckTask(Context context, UpdateListener listener,
                         ArrayList<NameValuePair> params) {
            this.context = context;
            this.listener = listener;
            this.params = params;
        }

        @Override
        protected JSONArray doInBackground(Void... voids) {
            return fetchAppList();
        }

        /**
         * Runs on the main thread; a null or empty result, from a failed fetch, ends here without
         * calling the listener. The listener is called once per entry whose minVersion is not met,
         * so several entries can trigger it several times.
         */
        @Override
        protected void onPostExecute(JSONArray result) {
            try {
                if (result == null || result.length() < 1) return;
                for (int i = 0; i < result.length(); i++) {
                    String minVersion = result.getJSONObject(i).getString("minVersion");
                    if (!meetsMinVersion(minVersion, getInstalledVersionName(context))) {
                        listener.onUpdateRequired();
                    }
                }
            } catch (JSONException e) {
                Log.d(TAG, "No value to get from JSON");
            }
        }

        /**
         * Strips letters and hyphens, so "2.3.1-beta" becomes "2.3.1"; a lookup failure leaves "",
         * which parses to 0.0.0.
         */
        private String getInstalledVersionName(Context context) {
            String result = "";
            try {
                result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
                result = result.replaceAll("[a-zA-Z]|-", "");
            } catch (PackageManager.NameNotFoundException e) {
                Log.e(TAG, e.getMessage());
            }

            return result;
        }

        /**
         * Returns true when installed is equal or newer by SortKey's ordering; below Android N
         * (API 24) it always returns true, so older devices are never prompted.
         */
        private Boolean meetsMinVersion(String minVersion, String installedVersion) {
            if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)) {
                SortKey minVersionNumber = parseVersion(minVersion);
                SortKey installedVersionNumber = parseVersion(installedVersion);
                int comparison = installedVersionNumber.compareTo(minVersionNumber);
                if (comparison == 0) {
                    return true;
                }
                return comparison > 0;
            }

            return true;
        }

        /**
         * Splits on dots or whitespace; "1.4.2 (37)" gives four parts and the parenthesized fourth
         * is dropped. Any other count except three, such as "1.4", yields 0.0.0, and parts that
         * are non-numeric or not positive stay 0.
         */
        private SortKey parseVersion(String version) {
            List<String> matchList = new ArrayList<>(Arrays.asList(version.split("\\.|\\s")));
            SortKey result = new SortKey(0, 0, 0);

            // Drop a trailing "(...)" part such as a build label
            if (matchList.size() == 4) {
                if (matchList.get(3).charAt(0) == '(') {
                    matchList.remove(3);
                }
            }

            if (matchList.size() != 3) return result;

            try {
                int val = Integer.parseInt(matchList.get(0));
                if (val > 0) result.setFirst(val);
            } catch (NumberFormatException e) {
                Log.d(TAG, "MAJOR:" + e.getLocalizedMessage());
            }

            try {
                int val = Integer.parseInt(matchList.get(1));
                if (val > 0) result.setSecond(val);
            } catch (NumberFormatException e) {
                Log.d(TAG, "MINOR:" + e.getLocalizedMessage());
            }

            try {
                int val = Integer.parseInt(matchList.get(2));
                if (val > 0) result.setThird(val);
            } catch (NumberFormatException e) {
                Log.d(TAG, "PATCH" + e.getLocalizedMessage());
            }

            return result;
        }

        /**
         * Returns the "apps" array only when the response has success true; a false flag is thrown
         * and caught below like any other failure, so every error path logs and returns null.
         */
        private JSONArray fetchAppList() {
            try {
                // Make request to API
                URL url = AppUtils.buildApiUrl("app2", "list", params);
                String json = HttpUtil.fetchString(url);

                // Read the response
                JSONObject obj = new JSONObject(json);
                if (obj.getBoolean("success")) {
                    return obj.getJSONArray("apps");
                } else {
                    throw new Exception("API call unsuccessful");
                }

            } catch (JSONException e) {
                Log.d(TAG, "JSONException with error:" + e.getLocalizedMessage());
            } catch (IOException e) {
                Log.d(TAG, "IOException with error:" + e.getLocalizedMessage());
            } catch (Exception e) {
                Log.d(TAG, e.getLocalizedMessage());
            }

            return null;
        }
    }

    public interface UpdateListener {
        void onUpdateRequired();
    }
}
