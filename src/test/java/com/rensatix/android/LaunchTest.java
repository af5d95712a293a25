/*
 * Launch tests under Robolectric against the local agency stub server. Each test builds
 * SplashActivity with a launcher intent, lets its background load run by pumping the main looper,
 * and reads which activity it starts or which dialog it shows. The tests change static settings in
 * AppConfig, GoogleApiAvailability status and stub data, so restore puts the defaults back after
 * each one. launch, started, dialog and await wrap the polling; rows, views and typePin inspect
 * and drive the view tree.
 */
package com.rensatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.common.ConnectionResult;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.rensatix.android.activities.ErrorActivity;
import com.rensatix.android.activities.MainActivity;
import com.rensatix.android.activities.NoAgencyFoundActivity;
import com.rensatix.android.activities.NotificationFeedActivity;
import com.rensatix.android.activities.SplashActivity;
import com.rensatix.android.model.Agency;
import com.rensatix.android.stubs.StubServers;
import com.rensatix.android.testing.AppTestRunner;
import com.rensatix.android.testing.ShadowGoogleApiAvailability;
import com.rensatix.android.util.AppUtils;
import com.rensatix.android.visalia.R;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The launch from SplashActivity, its errors, the passcode, a push launch. */
@RunWith(AppTestRunner.class)
public class LaunchTest {

    /**
     * Tests mutate the agency list, the API base URL and the stub's served data, and a later test
     * would inherit them without this reset.
     */
    @After
    public void restore() throws Exception {
        AppConfig.agencyIds = new int[]{1, 2};
        AppConfig.apiBaseUrl = System.getProperty("visalia.apiBaseUrl");
        StubServers.agency.reset();
    }

    @Test
    public void launchOpensTheAgencyInMainActivity() throws Exception {
        SplashActivity splash = launch(new Intent());
        Intent next = started(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(R.style.DarkTheme, AppUtils.getTheme());
        // The bus icon is downloaded into the cache during the launch, so a non-empty file proves
        // the image was fetched and stored.
        assertTrue(new File(splash.getCacheDir(), "agency_1/bus.png").length() > 0);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals("Visalia Transit", main.getSupportActionBar().getTitle());
        // rows joins each row's visible texts with a trailing space, which is why every expected
        // name ends in one.
        assertEquals(List.of("All Routes ", "1 Mooney ", "2 Ben Maddox ", "3 Court / Houston "), rows(main.findViewById(R.id.route_list)));
        main.finish();
    }

    @Test
    public void launchErrorsLeadToTheirScreens() throws Exception {
        // A missing Play services status makes the splash go to ErrorActivity right at create,
        // before any network load.
        ShadowGoogleApiAvailability.status = ConnectionResult.SERVICE_MISSING;
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher()).create().get();
        Intent error = shadowOf(splash).getNextStartedActivity();
        assertEquals(ErrorActivity.class.getName(), error.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        ErrorActivity errorActivity = Robolectric.buildActivity(ErrorActivity.class, error).setup().get();
        assertEquals(splash.getString(R.string.unhappy_error), ((TextView) errorActivity.findViewById(R.id.splash_message)).getText().toString());
        // Dismissing the error dialog, then running the posted callbacks, is what finishes
        // ErrorActivity.
        ShadowDialog.getLatestDialog().dismiss();
        ShadowLooper.idleMainLooper();
        assertTrue(errorActivity.isFinishing());
        // Restored by hand because restore does not reset this shadow's status.
        ShadowGoogleApiAvailability.status = ConnectionResult.SUCCESS;

        // No such agency, then a server error (an unknown call): NoAgencyFoundActivity, whose Close ends it.
        AppConfig.agencyIds = new int[]{99};
        splash = launch(new Intent());
        Intent noAgency = started(splash);
        assertEquals(NoAgencyFoundActivity.class.getName(), noAgency.getComponent().getClassName());
        assertTrue(splash.isFinishing());
        Activity closing = Robolectric.buildActivity(NoAgencyFoundActivity.class, noAgency).setup().get();
        closing.findViewById(R.id.close_app).performClick();
        assertTrue(closing.isFinishing());
        AppConfig.agencyIds = new int[]{1, 2};
        // A base path the stub does not know makes the server answer with an error, which also
        // leads to NoAgencyFoundActivity.
        AppConfig.apiBaseUrl = StubServers.agency.baseUrl() + "unknown/";
        assertEquals(NoAgencyFoundActivity.class.getName(), started(launch(new Intent())).getComponent().getClassName());

        // Agency data that cannot be read: the dialog's Retry loads again.
        AppConfig.apiBaseUrl = StubServers.agency.baseUrl();
        // An agency object with only id and name cannot be turned into an Agency, so the parse
        // error dialog appears.
        StubServers.agency.update(1, "{\"agency\":{\"id\":1,\"name\":\"Visalia Transit\"}}");
        splash = launch(new Intent());
        AlertDialog dialog = dialog(splash, R.string.parse_error_msg);
        // The stub is reset before Retry so that the second load receives the full data and
        // proceeds to MainActivity.
        StubServers.agency.reset();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(MainActivity.class.getName(), started(splash).getComponent().getClassName());

        // A server that never answers: after the 20 s timeout the dialog's Quit ends the splash.
        try (ServerSocket silent = new ServerSocket(0, 5, InetAddress.getLoopbackAddress())) {
            AppConfig.apiBaseUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + silent.getLocalPort() + "/";
            splash = launch(new Intent());
            // The dialog is awaited inside the try so the socket stays open until the timeout
            // fires.
            dialog = dialog(splash, R.string.timeout_error_msg);
        }
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(splash.isFinishing());
        // Quit ends the splash without starting any further activity.
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void aRouteSkipsAStopIdThatIsNoNumberWhileRoutePointsWithoutACommaAreUnreadable() throws Exception {
        // A non-numeric entry among the stop ids is dropped and the load still succeeds.
        firstRoute("stopsIDs", "[1001,\"x\",1002]");
        assertEquals(MainActivity.class.getName(), started(launch(new Intent())).getComponent().getClassName());
        List<Integer> stops = new ArrayList<>();
        AppUtils.getAgency().findRouteById(11).getStops().forEach(stop -> stops.add(stop.getStopId()));
        // Route 11 keeps 1001 and 1002 in their original order, without the "x".
        assertEquals(List.of(1001, 1002), stops);

        StubServers.agency.reset();
        // The second pair has no comma, and one bad point makes the whole agency unreadable rather
        // than just skipping it.
        firstRoute("routePoints", "\"36.3297,-119.2907;36.3297\"");
        dialog(launch(new Intent()), R.string.parse_error_msg);
    }

    @Test
    public void passcodeAgencyAsksForThePinAndChecksIt() throws Exception {
        // Agency 3 on the stub requires a passcode before its data is served.
        AppConfig.agencyIds = new int[]{3};
        SplashActivity splash = launch(new Intent());
        View passcodeGroup = splash.findViewById(R.id.passcodeGroup);
        // The passcode form appears in place of the loading group, and nothing is started while
        // the pin is missing.
        await(() -> passcodeGroup.getVisibility() == View.VISIBLE, 20);
        assertEquals(View.GONE, splash.findViewById(R.id.loadingGroup).getVisibility());
        assertNull(shadowOf(splash).getNextStartedActivity());

        // A wrong pin gives the invalid-passcode toast and leaves the splash waiting for another
        // try.
        typePin(splash, "1111");
        await(() -> splash.getString(R.string.invalid_passcode).equals(ShadowToast.getTextOfLatestToast()), 20);
        // The socket is closed as the block ends, so its port refuses connections and the next pin
        // attempt fails with a connection error.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            AppConfig.apiBaseUrl = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":" + closed.getLocalPort() + "/";
        }
        typePin(splash, "1357");
        await(() -> splash.getString(R.string.connection_error).equals(ShadowToast.getTextOfLatestToast()), 20);
        AppConfig.apiBaseUrl = StubServers.agency.baseUrl();
        // With the stub restored, the right pin loads the passcode agency and the splash moves on.
        typePin(splash, "2468");
        assertEquals(MainActivity.class.getName(), started(splash).getComponent().getClassName());
        assertEquals("Visalia Employee Shuttle", AppUtils.getAgency().getName());

        // The pin is kept: the next launch goes straight to the agency.
        assertEquals("2468", PreferenceManager.getDefaultSharedPreferences(splash).getString("agencyPasscode", ""));
        // Only AppUtils' passcode is cleared here; the stored preference is what lets this launch
        // reach MainActivity without asking again.
        AppUtils.setPasscode("");
        assertEquals(MainActivity.class.getName(), started(launch(new Intent())).getComponent().getClassName());
    }

    @Test
    public void pushNotificationLaunchOpensTheFeedWithTheMessage() throws Exception {
        // Extras as a push message would carry them; the sent time keeps the message current.
        Intent push = new Intent().putExtra("message_id", "901").putExtra("title", "Snow day")
                .putExtra("body", "All routes run late.").putExtra("topic", "alerts")
                .putExtra("google.sent_time", System.currentTimeMillis());
        SplashActivity splash = launch(push);
        Intent feed = shadowOf(splash).getNextStartedActivity();
        // The splash may start MainActivity before the feed, so that intent is skipped when it
        // comes first.
        if (feed.getComponent().getClassName().equals(MainActivity.class.getName())) // the launch goes on behind the feed
            feed = shadowOf(splash).getNextStartedActivity();
        assertEquals(NotificationFeedActivity.class.getName(), feed.getComponent().getClassName());
        // The message is saved to preferences before the feed opens, which is where the feed reads
        // it from.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(splash).getString("PENDING_NOTIFICATIONS", "").contains("Snow day"));

        NotificationFeedActivity feedActivity = Robolectric.buildActivity(NotificationFeedActivity.class, feed).setup().get();
        List<String> rows = rows(feedActivity.recyclerView);
        assertEquals(1, rows.size());
        assertTrue(rows.get(0), rows.get(0).contains("Snow day") && rows.get(0).contains("All routes run late."));
    }

    @Test
    public void themeFollowsHowLightTheColourLooks() {
        // White is light and black is dark, and the grey boundary lies between 0x7F and 0x80 in
        // each channel. Pure green and orange count as light while a mid blue does not, so the
        // channels are not weighted equally.
        assertTrue(AppUtils.isLightColor(0xFFFFFFFF));
        assertFalse(AppUtils.isLightColor(0xFF000000));
        assertTrue(AppUtils.isLightColor(0xFF808080));
        assertFalse(AppUtils.isLightColor(0xFF7F7F7F));
        assertTrue(AppUtils.isLightColor(0xFF00FF00));
        assertTrue(AppUtils.isLightColor(0xFFFF8000));
        assertFalse(AppUtils.isLightColor(0xFF0080FF));
        assertTrue(AppUtils.isLightColor(0xFFFFB300));
    }

    @Test
    public void agencyJsonGivesWhatTheAppShows() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Parses agency 1's JSON as served by the stub, the same way the launch does, without
        // running the splash.
        Agency visalia = Agency.fromJson(activity, new JSONObject(AgencyFetcher.fetchAgencyJson(activity, 1)).getJSONObject("agency"));
        assertEquals(0xFF1565C0, visalia.getPrimaryColor());
        assertEquals(0xFFFFC107, visalia.getSecondaryColor());
        assertEquals("https://transit.example.org/visalia", visalia.getUrlString());
        assertEquals("https://transit.example.org/visalia/faq", visalia.getFaqUrl());
        // Icon paths in the JSON are resolved against the API base URL; an icon that is absent
        // gives null.
        assertEquals(StubServers.agency.baseUrl() + "icons/bus.png", visalia.getBusIcon0().toString());
        assertNull(visalia.getBusIcon1());
        assertEquals(3, visalia.getRoutes().size());
        // Hours are kept as raw JSON text and handed on as-is.
        assertTrue(visalia.getHours().startsWith("{"));
        Agency tulare = Agency.fromJson(activity, new JSONObject(AgencyFetcher.fetchAgencyJson(activity, 2)).getJSONObject("agency"));
        // Agency 2 has no hours, which come out as an empty string rather than null.
        assertEquals("", tulare.getHours());
        assertTrue(tulare.isDisableOtp());
    }

    /** Serves agency 1 with its first route's key set to the JSON value. */
    private static void firstRoute(String key, String value) throws Exception {
        // The path is relative to the working directory the tests run from.
        JsonObject agency = JsonParser.parseString(Files.readString(Paths.get("stubs/server/data/agency-1.json")))
                .getAsJsonObject().getAsJsonObject("agency");
        // add replaces the existing key of the first route, so any field can be swapped for a
        // malformed value.
        agency.getAsJsonArray("route").get(0).getAsJsonObject().add(key, JsonParser.parseString(value));
        StubServers.agency.update(1, "{\"agency\":" + agency + "}");
    }

    /** SplashActivity started as the launcher does (plus the given extras), created and resumed. */
    private static SplashActivity launch(Intent extras) {
        // setup creates, starts and resumes the splash, which begins its background load.
        return Robolectric.buildActivity(SplashActivity.class, launcher().putExtras(extras)).setup().get();
    }

    private static Intent launcher() {
        // The launch that starts the splash, used as it is or with extras merged in.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
    }

    /** The activity that splash starts once its background load has answered. */
    private static Intent started(Activity splash) throws InterruptedException {
        Intent[] next = new Intent[1];
        // The one-element array carries the intent out of the lambda, polling for up to 20 s.
        await(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 20);
        return next[0];
    }

    /** The shown "Unable to load" dialog, checked to carry the message. */
    private static AlertDialog dialog(Activity splash, int message) throws InterruptedException {
        // Waits up to 30 s, longer than the 20 s network timeout, so the timeout dialog has time
        // to appear.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 30);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Every load failure shares the same title and the Retry and Quit buttons; only the
        // message differs.
        assertEquals(splash.getString(R.string.unable_to_load), shadowOf(dialog).getTitle().toString());
        assertEquals(splash.getString(message), shadowOf(dialog).getMessage().toString());
        assertEquals(splash.getString(R.string.retry), dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(splash.getString(R.string.quit), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        return dialog;
    }

    /** Runs the main looper while background work answers, until done holds or seconds pass. */
    private static void await(BooleanSupplier done, int seconds) throws InterruptedException {
        // The deadline is checked before each pass, so a condition that never holds fails with
        // "timed out" instead of hanging. Each pass runs what is due on the main looper, where
        // results from background threads arrive, then sleeps 20 ms.
        for (long end = System.currentTimeMillis() + seconds * 1000L; !done.getAsBoolean(); Thread.sleep(20)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            ShadowLooper.idleMainLooper();
        }
    }

    private static void typePin(Activity splash, String pin) {
        // Clicks, for each digit in turn, every button in the pin view whose label is that digit.
        for (char digit : pin.toCharArray())
            for (View key : views(splash.findViewById(R.id.pin_lock_view)))
                if (key instanceof Button && ((Button) key).getText().toString().equals(String.valueOf(digit)))
                    key.performClick();
    }

    /** The texts of each row the list shows, joined by spaces. */
    private static List<String> rows(RecyclerView list) {
        // Measuring and laying out at 1000×5000 px makes the RecyclerView bind enough rows to show
        // every item.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1000, 5000);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            // Hidden TextViews are skipped so placeholders do not appear in the row text.
            for (View view : views(list.getChildAt(i)))
                if (view instanceof TextView && view.getVisibility() == View.VISIBLE)
                    row.append(((TextView) view).getText()).append(' ');
            rows.add(row.toString());
        }
        return rows;
    }

    /**
     * Returns the view and all of its descendants in depth-first pre-order, the view itself first.
     */
    private static List<View> views(View view) {
        List<View> views = new ArrayList<>();
        views.add(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                views.addAll(views(((ViewGroup) view).getChildAt(i)));
        return views;
    }
}
