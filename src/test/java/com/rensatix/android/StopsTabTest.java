/*
 * Drives MainActivity's stop list and schedule tabs through Robolectric against the stub agency.
 * Each test starts with launch(), which resets the stub, marks the tutorial as seen, follows
 * SplashActivity to MainActivity and waits for it to settle. Tests then pick a tab with showTab
 * and act on views, pumping the main looper through idle() or until(), which also sleep so
 * background replies can land. Rows are found by their shown titles, so titles, row and text see
 * only laid-out children, not every adapter item. changes() hooks an adapter observer before an
 * action to collect the range-change notices that action causes, and locate() feeds GPS fixes to
 * the shadow LocationManager.
 */
package com.rensatix.android;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.View;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.rensatix.android.activities.MainActivity;
import com.rensatix.android.activities.SplashActivity;
import com.rensatix.android.fcm.FcmService;
import com.rensatix.android.stubs.StubServers;
import com.rensatix.android.testing.AppTestRunner;
import com.rensatix.android.visalia.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The stops and schedule tabs of MainActivity, started from SplashActivity, on the stub agency 1. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StopsTabTest {
    /**
     * Matches an arrival text such as "< 1 min" or "12 mins": the literal "< 1" or a number, then
     * "min" with an optional "s".
     */
    private static final String ETA = "(< 1|\\d+) mins?";

    @Test
    public void stopListSortsSearchesAndFilters() throws Exception {
        // Location is granted here so the nearest-first sort below can get fixes.
        MainActivity main = launch(true);
        RecyclerView list = showTab(main, 1).findViewById(R.id.stop_rv);
        TextView empty = main.findViewById(R.id.empty_view);
        // The stops of every route (Transit Center once per route), A to Z.
        assertEquals(13, list.getAdapter().getItemCount());
        // Only the first three shown rows are compared, since titles reads laid-out children and
        // the 13 rows need not all be on screen.
        assertEquals(Arrays.asList("Ben Maddox & Houston", "Court & Houston", "Court & Murray"), titles(list).subList(0, 3));

        SearchView search = searchView(main);
        // The query is upper case with a trailing space, yet the four "Main &" stops are expected,
        // so the search ignores case and that space.
        search.setQuery("MAIN ", false);
        idle();
        assertEquals(Arrays.asList("Main & Ben Maddox", "Main & Mooney", "Main & Santa Fe", "Main & Willis"), titles(list));
        search.setQuery("zzz", false);
        idle();
        // A query with no hits hides the list and quotes the query in the empty view.
        assertEquals(View.GONE, list.getVisibility());
        assertEquals("No stops match \"zzz\".", empty.getText().toString());
        // Clearing the query brings back all 13 items.
        search.setQuery("", false);
        idle();
        assertEquals(13, list.getAdapter().getItemCount());

        View starred = main.findViewById(R.id.star_filter_button);
        View alerts = main.findViewById(R.id.notification_filter_button);
        starred.performClick();
        idle();
        assertEquals(main.getString(R.string.no_starred_stops_message), empty.getText().toString());
        // Turning on the alert filter while the starred one is on turns the starred one off, so
        // only one filter is active at a time.
        alerts.performClick();
        idle();
        assertFalse(starred.isSelected());
        assertEquals(main.getString(R.string.no_notification_stops_message), empty.getText().toString());
        // A second click on the active filter turns it off, and the list shows again.
        alerts.performClick();
        idle();
        assertEquals(View.VISIBLE, list.getVisibility());

        // Nearest first once the device reports where it is; scrolled down, so the redraw starts below the top.
        ((Spinner) main.findViewById(R.id.sort_spinner)).setSelection(1);
        // Selection 1 of the sort spinner is the nearest-first order, as the comment above says.
        idle();
        list.scrollToPosition(12);
        idle();
        // The observer is added after the scroll, so it records only notices caused by the
        // location update.
        List<int[]> changes = changes(list);
        // A fix near the mall; the list is then scrolled back to the top so the nearest rows are
        // the first children.
        locate(36.305, -119.3126);
        list.scrollToPosition(0);
        idle();
        assertEquals(Arrays.asList("Sequoia Mall", "Mooney & Walnut", "Main & Mooney", "Main & Willis"), titles(list).subList(0, 4));
        // Under a mile the leading zero is dropped (".34 mi"); otherwise two decimals are kept
        // ("1.70 mi"). Child 0 is the nearest stop and child 2 the third nearest.
        assertEquals(".34 mi", text(list.getChildAt(0), R.id.stop_distance));
        assertEquals("1.70 mi", text(list.getChildAt(2), R.id.stop_distance));
        // The shown rows are redrawn, and no change notice reaches past the end of the list.
        assertFalse(changes.isEmpty());
        // Each notice is {start, count}; start + count must stay within the 13 items. For example,
        // {9, 4} ends exactly at 13 and passes, while {10, 4} would fail.
        for (int[] change : changes)
            assertTrue(change[0] + change[1] <= 13);

        // The tab's view rebuilt (as on return from the back stack): the same two sort options.
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":1");
        // "android:switcher:<pager id>:<position>" is the tag FragmentPagerAdapter gives its
        // pages, so this is the stops tab at position 1. Detaching and attaching with commitNow
        // destroys and rebuilds its view at once, and the spinner must then hold exactly two
        // options.
        main.getSupportFragmentManager().beginTransaction().detach(tab).commitNow();
        main.getSupportFragmentManager().beginTransaction().attach(tab).commitNow();
        assertEquals(2, ((Spinner) main.findViewById(R.id.sort_spinner)).getAdapter().getCount());
    }

    @Test
    public void stopRowShowsEtasAndSavesStarsAlertsAndMapsTheStop() throws Exception {
        // Hands the messaging service a device token before launch, ahead of setting an alert
        // below.
        Robolectric.buildService(FcmService.class).get().onNewToken("stops-tab-device");
        MainActivity main = launch(false);
        RecyclerView list = showTab(main, 1).findViewById(R.id.stop_rv);
        String stop = "Court & Houston";
        // Opening the row starts the arrival lookup; until polls for up to 400 rounds for the
        // first ETA text to match ETA.
        row(list, stop).performClick();
        until(() -> text(row(list, stop), R.id.eta_bus_1_message).matches(ETA));
        assertEquals(View.VISIBLE, row(list, stop).findViewById(R.id.second_bus_view).getVisibility());
        assertTrue(text(row(list, stop), R.id.eta_bus_2_message).matches(ETA));

        // Starring is confirmed by the button's selected state and a toast naming the stop.
        row(list, stop).findViewById(R.id.star_button).performClick();
        idle();
        assertTrue(row(list, stop).findViewById(R.id.star_button).isSelected());
        assertEquals(stop + " saved", ShadowToast.getTextOfLatestToast());

        // Hooked before the alert is set, so only the alert's notices are counted.
        List<int[]> changes = changes(list);
        row(list, stop).findViewById(R.id.notification_button).performClick();
        // Confirms the alert dialog, then waits for the button to turn selected once the stub has
        // answered.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        until(() -> row(list, stop).findViewById(R.id.notification_button).isSelected());
        idle();
        // The stub agency's stored alerts must now hold an entry for this stop and route.
        assertTrue(StubServers.agency.alertsJson().contains("\"stopID\":1010,\"routeID\":13"));
        // The list hears of the new alert once: one redraw of the open row.
        assertEquals(1, changes.size());
        // With an alert already set, the button opens a dialog describing it.
        row(list, stop).findViewById(R.id.notification_button).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Alert set for 5 minutes before arrival.", shadowOf(alert).getMessage().toString());
        alert.dismiss();

        // The starred filter, then the alert filter, shows just this stop.
        for (int filter : new int[]{R.id.star_filter_button, R.id.notification_filter_button}) {
            // Each filter is clicked once in turn; turning on the alert filter also clears the
            // starred one, and this stop passes both.
            main.findViewById(filter).performClick();
            idle();
            assertEquals(Collections.singletonList(stop), titles(list));
        }
        // Clicks the alert filter again to turn it off before opening the row.
        main.findViewById(R.id.notification_filter_button).performClick();
        idle();
        row(list, stop).performClick();
        // View on map switches to tab 0 and selects the stop's route, whose name appears as the
        // toolbar subtitle and, with the stop, in the bottom panel header.
        row(list, stop).findViewById(R.id.view_on_map_button).performClick();
        idle();
        assertEquals(0, main.tabPager.getCurrentTab());
        assertEquals("3 Court / Houston", main.getSupportActionBar().getSubtitle());
        assertEquals("3 Court / Houston: " + stop, text(main.getWindow().getDecorView(), R.id.bottom_panel_header));
    }

    @Test
    public void scheduleTabLoadsTheRouteScheduleOrShowsWhyNot() throws Exception {
        MainActivity main = launch(false);
        // Tab 2 is the schedule tab.
        showTab(main, 2);
        WebView web = main.findViewById(R.id.scheduleWebView);
        View multiRoute = main.findViewById(R.id.multi_route_view);
        View failure = main.findViewById(R.id.load_failure_view);
        // All Routes at start: no single schedule to show.
        assertEquals(View.VISIBLE, multiRoute.getVisibility());
        assertEquals(View.GONE, web.getVisibility());

        // pickRoute clicks the matching row in the route list; a single route loads its schedule
        // page and hides the multi-route view.
        pickRoute(main, "2 Ben Maddox");
        String url = "https://transit.example.org/visalia/schedules/route-2";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, multiRoute.getVisibility());
        // The WebView stays hidden until progress reaches 100.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        until(() -> web.getVisibility() == View.VISIBLE);

        // An image of the page that fails to load leaves the page alone.
        WebViewClient client = shadowOf(web).getWebViewClient();
        // The request reports isForMainFrame false, so this error concerns a part of the page and
        // causes no reload.
        client.onReceivedError(web, request("https://transit.example.org/logo.png"), error());
        idle();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());

        // Four failed loads are retried, the fifth shows the failure view.
        for (int i = 0; i < 5; i++) {
            // For i = 0 to 3 each error reloads the page url. At i = 4 the WebView is sent to the
            // address the assertion names, and the failure view comes up.
            assertEquals(View.GONE, failure.getVisibility());
            client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
            idle();
            assertEquals(i < 4 ? url : "about: blank", shadowOf(web).getLastLoadedUrl());
        }
        assertEquals(View.VISIBLE, failure.getVisibility());
        assertEquals(View.GONE, web.getVisibility());
        // The next route loads afresh, with retries of its own.
        pickRoute(main, "3 Court / Houston");
        // A new route starts its own retry count: its first failure reloads its own url, and the
        // failure view is hidden again.
        url = "https://transit.example.org/visalia/schedules/route-3";
        client.onReceivedError(web, WebViewClient.ERROR_HOST_LOOKUP, "offline", url);
        idle();
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        assertEquals(View.GONE, failure.getVisibility());

        // Leaving while it loads takes the spinner down with the tab's view.
        Dialog loading = ShadowDialog.getLatestDialog();
        // The loading dialog for the route 3 load is still up.
        assertTrue(loading.isShowing());
        Fragment tab = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":2");
        // Removing the tab's fragment must dismiss that dialog.
        main.getSupportFragmentManager().beginTransaction().remove(tab).commitNow();
        assertFalse(loading.isShowing());
        // The page finishes, then the renderer is lost before it is shown: the WebView goes.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        // These callbacks arrive after the removal: progress 100, then a renderer that is gone.
        client.onRenderProcessGone(web, new RenderProcessGoneDetail() {
            public boolean didCrash() {
                return false;
            }

            public int rendererPriorityAtExit() {
                return 0;
            }
        });
        // After 500 ms of main looper time, the WebView must be out of its parent.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertNull(web.getParent());
    }

    @Test
    public void closedStopShowsNoEtaAndAnOpenRowKeepsItsPlace() throws Exception {
        MainActivity main = launch(true);
        RecyclerView list = showTab(main, 1).findViewById(R.id.stop_rv);
        // Court & Murray is closed.
        row(list, "Court & Murray").performClick();
        idle();
        // Opening a closed stop puts "Stop closed" in both arrival slots in place of an ETA.
        for (int eta : new int[]{R.id.eta_bus_1_message, R.id.eta_bus_2_message})
            assertEquals("Stop closed", text(row(list, "Court & Murray"), eta));

        ((Spinner) main.findViewById(R.id.sort_spinner)).setSelection(1);
        idle();
        // Nearest first, with a fix near the mall, so Sequoia Mall heads the list before its row
        // is opened.
        locate(36.305, -119.3126);
        row(list, "Sequoia Mall").performClick();
        // A new place re-sorts the list only while no row is open.
        locate(36.344, -119.33);
        // A fix elsewhere while the row is open keeps the old order and keeps the row expanded.
        assertEquals("Sequoia Mall", titles(list).get(0));
        assertEquals(View.VISIBLE, row(list, "Sequoia Mall").findViewById(R.id.details_view).getVisibility());
        // Closing the row, then reporting a fix next to the last one, lets the list re-sort, and
        // Houston & Demaree comes first.
        row(list, "Sequoia Mall").performClick();
        locate(36.3441, -119.33);
        assertEquals("Houston & Demaree", titles(list).get(0));
    }

    /** A request for a part of the page (not the page itself). */
    private static WebResourceRequest request(String url) {
        // isForMainFrame returns false, which the schedule test depends on; the other members
        // return fixed values.
        return new WebResourceRequest() {
            public Uri getUrl() {
                return Uri.parse(url);
            }

            public boolean isForMainFrame() {
                return false;
            }

            public boolean isRedirect() {
                return false;
            }

            public boolean hasGesture() {
                return false;
            }

            public String getMethod() {
                return "GET";
            }

            public Map<String, String> getRequestHeaders() {
                return Map.of();
            }
        };
    }

    /**
     * A resource error with code ERROR_FILE_NOT_FOUND, used with request() for a failed part of
     * the page.
     */
    private static WebResourceError error() {
        return new WebResourceError() {
            public int getErrorCode() {
                return WebViewClient.ERROR_FILE_NOT_FOUND;
            }

            public CharSequence getDescription() {
                return "not found";
            }
        };
    }

    /** Starts the app from the launcher as a returning user (no tutorial), with or without location. */
    private static MainActivity launch(boolean location) throws Exception {
        StubServers.agency.reset();
        Application app = RuntimeEnvironment.getApplication();
        // commit writes the flag synchronously, so it is in place before SplashActivity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("firstRunMain", false).commit();
        // Without the grant, the app runs with no location permission.
        if (location)
            shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION, ACCESS_COARSE_LOCATION);
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // A one-element array lets the lambda keep the intent; getNextStartedActivity removes it
        // from the queue, so the first non-null read must be stored.
        Intent[] next = new Intent[1];
        until(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
        // idle gives MainActivity ten more rounds for its first loads.
        idle();
        return main;
    }

    /**
     * Selects the tab by index, then idles so its fragment is created and laid out.
     */
    private static MainActivity showTab(MainActivity main, int tab) throws Exception {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        idle();
        return main;
    }

    private static void pickRoute(MainActivity main, String name) throws Exception {
        RecyclerView routes = main.findViewById(R.id.route_list);
        // Only laid-out rows are scanned; a name not among them clicks nothing, and idle still
        // runs.
        for (int i = 0; i < routes.getChildCount(); i++)
            if (text(routes.getChildAt(i), R.id.route_text).equals(name))
                routes.getChildAt(i).performClick();
        idle();
    }

    /** The device reports this place 6 s after the last one. */
    private static void locate(double latitude, double longitude) throws Exception {
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // Stamped with the wall clock and with SystemClock's elapsed time, which the 6 s looper
        // advance has moved forward, so each fix is later than the one before.
        location.setTime(System.currentTimeMillis());
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        Context app = RuntimeEnvironment.getApplication();
        // The shadow LocationManager passes the fix to registered listeners; idle then lets the
        // list react.
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
        idle();
    }

    private static SearchView searchView(MainActivity main) {
        Menu menu = ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu();
        // Walks the toolbar menu for the item titled with the search string and returns its action
        // view.
        for (int i = 0; ; i++)
            if (menu.getItem(i).getTitle().toString().equals(main.getString(R.string.search)))
                return (SearchView) menu.getItem(i).getActionView();
    }

    /** The change notices the list's adapter sends from now on, as {start, count}. */
    private static List<int[]> changes(RecyclerView list) {
        List<int[]> changes = new ArrayList<>();
        // RecyclerView's three-argument onItemRangeChanged, with a payload, calls this
        // two-argument form by default, so payload notices are recorded too; inserts, removals and
        // moves are not.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int start, int count) {
                changes.add(new int[]{start, count});
            }
        });
        return changes;
    }

    /** Runs the main thread, frames included, until done holds, while background work answers. */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Each round runs 10 ms of main looper time and sleeps 10 ms of real time. The condition
        // is checked before each round, and the test fails if it is still false at i = 400, after
        // 400 rounds.
        for (int i = 0; !done.getAsBoolean(); i++) {
            assertTrue("timed out", i < 400);
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
    }

    private static void idle() throws InterruptedException {
        // The counter sits in an array so the lambda can change it. The condition is false while
        // it reads 0 to 9 and true when it reads 10, so idle runs exactly ten rounds, about 100 ms
        // of looper time.
        int[] rounds = {0};
        until(() -> rounds[0]++ == 10);
    }

    /** The stop names the list shows, top to bottom. */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        // getChildCount counts only laid-out rows, so rows off screen are left out.
        for (int i = 0; i < list.getChildCount(); i++)
            titles.add(text(list.getChildAt(i), R.id.stop_title));
        return titles;
    }

    private static View row(RecyclerView list, String name) {
        // indexOf gives -1 when the name is not shown, and getChildAt(-1) then returns null.
        return list.getChildAt(titles(list).indexOf(name));
    }

    private static String text(View parent, int id) {
        // findViewById returns null when no view with id is under parent, and getText then throws.
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
