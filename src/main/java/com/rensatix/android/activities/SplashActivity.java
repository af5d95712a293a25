/*
 * Runs the launch screen: it checks Google Play services, loads the saved agency passcode, stores
 * any notification carried by the launch intent, then loads the agency in the background and opens
 * the main screen. onCreate sets up the views and picks agencyId and stopId, and each onResume
 * starts loadAgency unless an error dialog is up. loadAgency fetches and parses the agency JSON
 * and sets up the static bus and stop marker icons, then onPostExecute acts on the LoadStatus. A
 * ReentrantLock stops two loads from running at once. A wrong passcode shows a PIN pad; its
 * listener checks the PIN against the agency list API through Volley and, on success, reloads.
 */
package com.rensatix.android.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;

import com.andrognito.pinlockview.IndicatorDots;
import com.andrognito.pinlockview.PinLockListener;
import com.andrognito.pinlockview.PinLockView;
import com.rensatix.android.AgencyFetcher;
import com.rensatix.android.AppConfig;
import com.rensatix.android.RequestQueueHolder;
import com.rensatix.android.fcm.FcmService;
import com.rensatix.android.model.Agency;
import com.rensatix.android.model.Message;
import com.rensatix.android.map.StopItem;
import com.rensatix.android.map.StopMarker;
import com.rensatix.android.util.AgencyCache;
import com.rensatix.android.util.AppUtils;
import com.rensatix.android.util.HttpUtil;
import com.rensatix.android.util.TaskUtils;
import com.rensatix.android.visalia.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import androidx.core.content.ContextCompat;

import org.apache.commons.io.FileUtils;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import java.io.File;
import java.io.IOException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashActivity extends Activity {

    /**
     * Set from the application context on every onCreate, before the Play services check.
     */
    public static String packageName;

    private SharedPreferences prefs;
    private ReentrantLock loadLock;
    /**
     * True between onResume and onPause; onPostExecute only navigates or shows dialogs while this
     * is true.
     */
    private boolean resumed;
    /**
     * True while the retry/quit dialog is open, so onResume does not start another load behind it.
     */
    private boolean errorShown;

    private int[] agencyIds = AppConfig.agencyIds;
    private int agencyId = agencyIds[0];
    /**
     * -1 means no stop was requested; any other value is passed to MainActivity.
     */
    private int stopId = -1;

    private LinearLayout loadingGroup;
    private LinearLayout passcodeGroup;
    private PinLockView pinLockView;

    /**
     * Result of one background load; agency is null and theme is 0 for every status except NONE.
     */
    private class LoadResult {
        public final LoadStatus state;

        public final Agency agency;
        public final int theme;

        private LoadResult(LoadStatus state, Agency agency, int theme) {
            this.state = state;
            this.agency = agency;
            this.theme = theme;
        }
    }

    public enum LoadStatus {
        NONE, TIMEOUT, IO, PARSE, LOCKED, INVALID_PASSCODE;

        /**
         * Only PARSE and TIMEOUT have their own messages; every other status falls through to the
         * I/O message.
         */
        public int getErrorMessageRes() {
            switch (this) {
                case PARSE:
                    return R.string.parse_error_msg;
                case TIMEOUT:
                    return R.string.timeout_error_msg;
            }
            return R.string.io_error_msg;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getResources().getBoolean(R.bool.portrait_only))
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        SplashActivity.packageName = this.getApplicationContext().getPackageName();

        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();
        int status = googleApiAvailability.isGooglePlayServicesAvailable(getBaseContext());
        // Without Play services, the status code goes to ErrorActivity and this activity finishes
        // before prefs, the lock or the views are set up.
        if (status != ConnectionResult.SUCCESS) {
            Intent errorIntent = new Intent(this, ErrorActivity.class);
            errorIntent.putExtra("PlayServicesStatus", status);
            startActivity(errorIntent);
            finish();
            return;
        }
        prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // An empty string is the default when no passcode was saved; AppUtils holds it for later
        // requests.
        String localAgencyPasscode = prefs.getString("agencyPasscode", "");
        AppUtils.setPasscode(localAgencyPasscode);

        loadLock = new ReentrantLock();

        setContentView(R.layout.activity_splash);

        pinLockView = findViewById(R.id.pin_lock_view);
        pinLockView.setPinLockListener(pinListener);
        IndicatorDots indicatorDots = findViewById(R.id.indicator_dots);
        pinLockView.attachIndicatorDots(indicatorDots);
        TextView pinLockText = findViewById(R.id.pin_lock_text);
        // Appends the app name to the prompt text from the layout.
        pinLockText.setText(pinLockText.getText() + " " + getString(R.string.app_name));
        passcodeGroup = findViewById(R.id.passcodeGroup);
        loadingGroup = findViewById(R.id.loadingGroup);

        Bundle bundle = getIntent().getExtras();
        // The intent's agencyID wins, then the saved preference, then the first configured id.
        agencyId = prefs.getInt("agencyID", AppConfig.agencyIds[0]);
        if (bundle != null) {
            agencyId = bundle.getInt("agencyID", agencyId);
            stopId = bundle.getInt("stopID", stopId);
            String messageId = bundle.getString("message_id");
            String title = bundle.getString("title");
            String body = bundle.getString("body");
            String topic = bundle.getString("topic");
            long postedTime = bundle.getLong("google.sent_time");
            // All five fields are needed, and a sent time of 0 counts as missing; otherwise
            // nothing is stored and loading goes on as normal.
            if (messageId != null && title != null && body != null && topic != null && postedTime != 0) {
                // Store the notification from the launch intent, then open the feed
                Context context = getApplicationContext();
                // Indexes the stored pending notifications by message id so addPendingNotification
                // can check them against the new one.
                List<Message> messages = FcmService.loadNotifications("PENDING_NOTIFICATIONS", context);
                Map<String, Message> messageCache = new HashMap<>();
                for (Message message : messages)
                    messageCache.put(message.getMessageId(), message);
                FcmService.addPendingNotification(context, messages, messageCache, messageId, title, body, topic, postedTime);
                Intent intent = new Intent(this, NotificationFeedActivity.class);
                intent.putExtra("primaryColor", AppUtils.getPrimaryColor(getApplicationContext()));
                // Starting the feed does not finish this activity, so the agency load in onResume
                // still runs.
                startActivity(intent);
            } else {
                Log.d("SplashActivity", "One of the fields for notification was null");
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (!errorShown)
            loadAgency();
        // Clears any half-typed PIN when the screen comes back.
        if (pinLockView != null) pinLockView.resetPinLockView();
    }

    private void loadAgency() {
        TaskUtils.executeTask(new AsyncTask<Void, Void, LoadResult>() {
            @Override
            protected LoadResult doInBackground(Void... params) {
                // tryLock does not wait: if another load holds the lock, this one reports LOCKED
                // right away and its result is dropped.
                if (!loadLock.tryLock())
                    return new LoadResult(LoadStatus.LOCKED, null, 0);

                try {
                    // Deletes the whole app cache directory before each fetch.
                    FileUtils.deleteQuietly(getCacheDir());

                    String json = AgencyFetcher.fetchAgencyJson(SplashActivity.this, agencyId);
                    // A null body is handled like an I/O failure, which leads to
                    // NoAgencyFoundActivity.
                    if (json == null)
                        return new LoadResult(LoadStatus.IO, null, 0);

                    JSONObject resp = new JSONObject(json);
                    // Only the exact text "Incorrect passcode" brings up the PIN pad; any other
                    // server error message is treated as IO.
                    if (resp.has("errormsg")) {
                        String errormsg = resp.getString("errormsg");

                        if (errormsg.equals("Incorrect passcode"))
                            return new LoadResult(LoadStatus.INVALID_PASSCODE, null, 0);

                        return new LoadResult(LoadStatus.IO, null, 0);
                    }

                    Agency agency = Agency.fromJson(SplashActivity.this, resp.getJSONObject("agency"));

                    // A light primary color gets LightTheme and a dark one gets DarkTheme.
                    int theme = AppUtils.isLightColor(agency.getPrimaryColor())
                            ? R.style.LightTheme : R.style.DarkTheme;

                    // Icon decoding and caching run here, off the main thread, before the result
                    // is returned.
                    loadIcons(agency);
                    StopItem.setIcons(BitmapFactory.decodeResource(getResources(), R.drawable.stop), BitmapFactory.decodeResource(getResources(), R.drawable.stop_red));

                    return new LoadResult(LoadStatus.NONE, agency, theme);
                } catch (SocketTimeoutException e) {
                    return new LoadResult(LoadStatus.TIMEOUT, null, 0);
                } catch (IOException e) {
                    e.printStackTrace();
                    return new LoadResult(LoadStatus.IO, null, 0);
                } catch (JSONException e) {
                    return new LoadResult(LoadStatus.PARSE, null, 0);
                } finally {
                    // The unlock is only reached after tryLock succeeded, because the LOCKED
                    // return comes before the try block.
                    loadLock.unlock();
                }
            }

            @Override
            protected void onPostExecute(LoadResult result) {
                // Returns without finishing, so the load that holds the lock decides what happens.
                if (result.state == LoadStatus.LOCKED)
                    return;

                // If the activity is paused, success and errors alike skip navigation and dialogs
                // and go straight to finish below.
                if (resumed) {
                    if (result.state != LoadStatus.NONE) {
                        // A wrong passcode keeps this activity open with the PIN pad in place of
                        // the loading view.
                        if (result.state == LoadStatus.INVALID_PASSCODE) {
                            loadingGroup.setVisibility(View.GONE);
                            passcodeGroup.setVisibility(View.VISIBLE);
                        } else if (result.state == LoadStatus.IO) {
                            Intent intent = new Intent(SplashActivity.this, NoAgencyFoundActivity.class);
                            startActivity(intent);
                            finish();
                        } else {
                            // Set before the dialog opens so a pause and resume while it is up
                            // does not start a second load.
                            errorShown = true;
                            new AlertDialog.Builder(SplashActivity.this)
                                    .setTitle(R.string.unable_to_load)
                                    .setMessage(getString(result.state.getErrorMessageRes()))
                                    .setIcon(R.drawable.ic_action_alerts_and_states_error)
                                    .setCancelable(false)
                                    .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            // Cleared before retrying so later resumes can load
                                            // again.
                                            errorShown = false;
                                            loadAgency();
                                        }
                                    })
                                    .setNegativeButton(R.string.quit, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            errorShown = false;
                                            finish();
                                        }
                                    }).show();
                        }
                        // Keeps the activity open for the PIN pad or the dialog; the IO branch has
                        // already called finish.
                        return;
                    }

                    // The agency and theme are stored globally before MainActivity starts.
                    AppUtils.setAgency(result.agency);
                    AppUtils.setTheme(result.theme);

                    Intent mainIntent = new Intent(SplashActivity.this, MainActivity.class);
                    if (stopId != -1) mainIntent.putExtra("stopID", stopId);
                    startActivity(mainIntent);
                    // Zero animation resources replace the normal switch animation.
                    overridePendingTransition(0, 0);
                }

                finish();
            }

        }, new Void[0]);
    }

    /**
     * Loads up to eight agency bus icons through the per-agency cache; any of them can be null,
     * and only icon0 falls back to the bundled bus icon.
     */
    private void loadIcons(Agency agency) {
        AgencyCache cache = new AgencyCache(this, agency.getAgencyId());

        Bitmap icon0 = loadBitmap(cache, agency.getBusIcon0());
        Bitmap icon1 = loadBitmap(cache, agency.getBusIcon1());
        Bitmap icon2 = loadBitmap(cache, agency.getBusIcon2());
        Bitmap icon3 = loadBitmap(cache, agency.getBusIcon3());
        Bitmap icon4 = loadBitmap(cache, agency.getBusIcon4());
        Bitmap icon5 = loadBitmap(cache, agency.getBusIcon5());
        Bitmap icon6 = loadBitmap(cache, agency.getBusIcon6());
        Bitmap icon7 = loadBitmap(cache, agency.getBusIcon7());

        if (icon0 == null)
            icon0 = BitmapFactory.decodeResource(getResources(), R.drawable.busicon);

        StopMarker.setIcons(icon0, icon1, icon2, icon3, icon4, icon5, icon6, icon7);

        // Every marker also gets the outlined arrow drawable as its base.
        StopMarker.setBaseDrawable(ContextCompat.getDrawable(this, R.drawable.ic_bus_arrow_outlined));
    }
    /**
     * Returns null for a missing URL or when the cache throws (the error is logged); otherwise it
     * decodes a scaled bitmap from the cached file.
     */
    private Bitmap loadBitmap(AgencyCache cache, URL url) {
        if (url == null) return null;
        File file;
        try {
            file = cache.getCachedFile(url);
        } catch (IOException e) {
            Log.e("SplashActivity", e.toString());
            return null;
        }
        return HttpUtil.decodeScaledBitmap(getResources(), file);
    }

    /**
     * Runs only when the PIN pad is shown after an INVALID_PASSCODE result; only onComplete does
     * anything.
     */
    private PinLockListener pinListener = new PinLockListener() {
        @Override
        public void onPinChange(int pinLength, String intermediatePin) {

        }

        @Override
        public void onComplete(String pin) {
            try {
                // The PIN is saved before the server check, and a rejected PIN is not removed
                // here.
                AppUtils.savePasscode(pin, SplashActivity.this);
                List<NameValuePair> parameters = new ArrayList<>();
                // Asks the agency list endpoint about the current agencyId; its success flag shows
                // whether the saved passcode is accepted.
                parameters.add(new BasicNameValuePair("agencyID", String.valueOf(agencyId)));
                URL url = AppUtils.buildApiUrl("agency", "list", parameters);
                JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url.toString(), null, new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        // A missing success field reads as false, so it is handled like a rejected
                        // PIN.
                        if (response.optBoolean("success")) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    passcodeGroup.setVisibility(View.GONE);
                                    loadingGroup.setVisibility(View.VISIBLE);
                                    // Clears the cache again, brings the loading view back, and
                                    // starts a new load that now uses the accepted passcode.
                                    FileUtils.deleteQuietly(getCacheDir());
                                    loadAgency();
                                }
                            });
                        } else {
                            pinLockView.resetPinLockView();
                            Toast.makeText(SplashActivity.this, R.string.invalid_passcode, Toast.LENGTH_SHORT).show();
                        }

                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network failure the pad is cleared so the user can try again.
                        pinLockView.resetPinLockView();
                        Toast.makeText(SplashActivity.this, R.string.connection_error, Toast.LENGTH_SHORT).show();
                    }
                });
                // Sent through the shared application-wide Volley queue; the listeners above run
                // when it answers.
                RequestQueueHolder.getInstance(SplashActivity.this.getApplicationContext()).getRequestQueue().add(request);
            } catch (IOException e) {
                // Reached when saving the passcode or building the URL throws; no request is sent.
                Toast.makeText(SplashActivity.this, R.string.internal_error, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onEmpty() {

        }
    };
}
