/*
 * Drives the map tab end to end under Robolectric: each scenario launches through the splash
 * screen into MainActivity, waits for the GoogleMap delivered by getMapAsync, then clicks routes,
 * markers, info windows and panel views and checks polylines, markers, dialogs, toasts and the
 * requests logged by StubServers.agency. The fields controller, main and map are filled by
 * start(), so every helper that touches them needs start() to have run first. Data overrides made
 * with StubServers.agency.update last until resetServer runs after each test. The later tests
 * check the clustering, vehicle text and saved-stop rules directly, using hand-built inputs.
 */
package com.rensatix.android;

import static com.rensatix.android.testing.AppRun.nextStarted;
import static com.rensatix.android.testing.AppRun.settle;
import static com.rensatix.android.testing.AppRun.texts;
import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.ACCESS_FINE_LOCATION;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.tabs.TabLayout;
import com.google.gson.JsonParser;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterItem;
import com.google.maps.android.clustering.ClusterManager;
import com.rensatix.android.activities.MainActivity;
import com.rensatix.android.activities.SplashActivity;
import com.rensatix.android.fcm.FcmService;
import com.rensatix.android.fragments.BusMapFragment;
import com.rensatix.android.map.ClusterAlgorithm;
import com.rensatix.android.map.StopClusterRenderer;
import com.rensatix.android.map.StopMarker;
import com.rensatix.android.model.Agency;
import com.rensatix.android.model.Vehicle;
import com.rensatix.android.stubs.StubServers;
import com.rensatix.android.testing.AppTestRunner;
import com.rensatix.android.util.AgencyCache;
import com.rensatix.android.util.AppUtils;
import com.rensatix.android.visalia.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The map tab, from the splash against the agency stub and the Maps stand-in, then the rules it
 * rests on. Agency 1: routes 11 (red), 12 (green), 13 (purple) all
 * start at Transit Center.
 */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class MapTabTest {
    /**
     * An arrival line must be a whole number of minutes, with "min" or "mins", or the text "< 1
     * min". assertStopShown matches the info window's second line against it.
     */
    private static final String ETA = "\\d+ mins?|< 1 min";
    /**
     * Kept so a test can pause, stop and destroy the screen and then call start() again, which
     * replaces it.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    /**
     * Set only inside the getMapAsync callback in start(), so it stays null until the settle after
     * that call lets the callback run.
     */
    private GoogleMap map;

    @After
    public void resetServer() throws Exception {
        // Runs after every test so that the next one sees the agency data from the server's files,
        // with no update() override or alert left behind.
        StubServers.agency.reset();
    }

    @Test
    public void routesAreDrawnWithClusteredStopsAndTheCameraOnThem() throws Exception {
        start();
        // All Routes: every line; the three routes' copies of Transit Center make one cluster marker.
        assertEquals(Set.of(0xffd32f2f, 0xff388e3c, 0xff7b1fa2), colours());
        // Only markers whose titles contain " - " are counted, so the cluster marker with its null
        // title is left out of the 10.
        assertEquals(10, stopTitles().size());
        // cluster() returns the first marker with a null title, which here is the merged Transit
        // Center marker.
        assertEquals(new LatLng(36.3297, -119.2907), cluster().getPosition());
        pick(0);
        // Picking row 2 while another tab is showing checks that the choice still reaches the map
        // once the tab is shown again.
        showTab(2); // the route is picked while the map tab's view is gone
        pick(2);
        showTab(0);
        // After the second pick only route 12's green line is left, and only its four stops keep
        // single markers.
        assertEquals(Set.of(0xff388e3c), colours());
        assertEquals(List.of("Ben Maddox & Houston - 2 Ben Maddox", "Main & Ben Maddox - 2 Ben Maddox",
                "Main & Santa Fe - 2 Ben Maddox", "Transit Center - 2 Ben Maddox"), stopTitles());
        // The camera must frame the picked route: every point of its polyline has to fall inside
        // the visible bounds.
        LatLngBounds seen = map.getProjection().getVisibleRegion().latLngBounds;
        for (LatLng point : map.getPolylines().get(0).getPoints())
            assertTrue(point.toString(), seen.contains(point));
        assertEquals(36.33685, map.getCameraPosition().target.latitude, 1e-5);
        assertEquals(-119.28035, map.getCameraPosition().target.longitude, 1e-5);
    }

    @Test
    public void vehiclesShowTheAgencyIconTurnedToTheirCourseAndMove() throws Exception {
        // Position reports every second instead of every 15 s, so a bus moves between two refreshes.
        String data = new String(Files.readAllBytes(Paths.get("stubs/server/data/agency-1.json")));
        String service = JsonParser.parseString(data).getAsJsonObject().get("service").toString();
        // The regex rewrites every reportSeconds value in the service object to 1; the JSON is
        // otherwise passed on unchanged.
        String everySecond = service.replaceAll("\"reportSeconds\":\\d+", "\"reportSeconds\":1");
        // Only the service section of agency 1 is overridden, and only until resetServer runs.
        StubServers.agency.update(1, "{\"service\":" + everySecond + "}");
        start();
        pick(0);
        pick(1);
        // One refresh brings in the first vehicle positions after both route picks.
        tick();
        List<Marker> buses = new ArrayList<>();
        // String.valueOf turns a null cluster title into "null", so the contains check never
        // throws.
        for (Marker marker : map.getMarkers())
            if (marker.isVisible() && String.valueOf(marker.getTitle()).contains(" Bus "))
                buses.add(marker);
        assertFalse(buses.isEmpty());
        for (Marker bus : buses) {
            // Each title is the route, the vehicle name and the load that the agency data reports
            // for that vehicle.
            assertTrue(bus.getTitle(), bus.getTitle().matches("1 Mooney Bus (1101 \\(35|1102 \\(70)% full\\)"));
            assertEquals("2 minutes late, Updated just now", bus.getSnippet());
            // West along Main (course 270: mirrored, then turned), then south on Mooney (180).
            String icon = shadowOf(bus.getIcon().getBitmap()).getDescription();
            assertTrue(icon, icon.contains("agency_1/bus.png"));
            // The latitude test tells the bus on Main from the one on Mooney, so each is checked
            // against its own course.
            assertTrue(icon, icon.contains(bus.getPosition().latitude == 36.3297 ? "post=[scale -1.0 1.0, rotate 270.0]" : "post=[rotate 180.0]"));
        }
        // The position is saved so the later check can prove that this same Marker object moved
        // rather than being replaced.
        LatLng was = buses.get(0).getPosition();
        // The load changes between the two reports.
        StubServers.agency.update(1, "{\"service\":" + everySecond
                .replace("\"APCPercentage\":35", "\"APCPercentage\":55").replace("\"APCPercentage\":70", "\"APCPercentage\":75") + "}");
        // Waits in real time for more than one report period of one second, so the next refresh
        // gets a new report.
        Thread.sleep(1100);
        tick();
        // The marker must still be on the map, which shows it was updated in place.
        assertTrue(map.getMarkers().contains(buses.get(0)));
        assertNotEquals(was, buses.get(0).getPosition());
        for (Marker bus : buses)
            assertTrue(bus.getTitle(), bus.getTitle().matches("1 Mooney Bus (1101 \\(55|1102 \\(75)% full\\)"));
    }

    @Test
    public void aPickedStopShowsItsEtaInTheInfoWindowAndPanelUntilTheMapIsTapped() throws Exception {
        // With one arrival per stop, assertStopShown can expect the second-bus row to be GONE.
        StubServers.agency.update(1, "{\"numETA\":1}");
        start();
        // Tapping the cluster marker opens a dialog that lists the stops merged into it.
        map.clickMarker(cluster());
        settle(300);
        androidx.appcompat.app.AlertDialog choice = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        List<String> shown = texts(choice.getWindow().getDecorView());
        // Compared as a set because the row order is not part of the rule; the dialog title is
        // among the texts.
        assertEquals(Set.of("Select a stop", "Transit Center - 1 Mooney", "Transit Center - 2 Ben Maddox",
                "Transit Center - 3 Court / Houston"), Set.copyOf(shown));
        ListView items = choice.getListView();
        // texts() puts the title first, so a stop's list row is one less than its index there; for
        // [title, 1 Mooney, 2 Ben Maddox, 3 Court] the row is 2 - 1 = 1.
        int row = shown.indexOf("Transit Center - 2 Ben Maddox") - 1;
        // performItemClick takes the row view, its position and its id; here the id is the row.
        items.performItemClick(items.getChildAt(row), row, row);
        settle(1000);
        assertStopShown("Transit Center - 2 Ben Maddox", "2 Ben Maddox: Transit Center");
        // A tap on empty map must close the info window and hide the panel.
        map.clickMap(new LatLng(36.32, -119.28));
        // Lets the panel's slide run to its end before its state is read.
        frames(panel());
        assertEquals(null, map.getInfoWindowMarker());
        assertEquals(SlidingUpPanelLayout.PanelState.HIDDEN, panel().getPanelState());
        // Selecting another stop after the panel is hidden must show that stop's info window and
        // panel.
        select("Main & Willis - 1 Mooney");
        assertStopShown("Main & Willis - 1 Mooney", "1 Mooney: Main & Willis");
    }

    @Test
    public void panelStarSavesTheStopAndBusRowsSetAndCancelAlerts() throws Exception {
        start();
        select("Main & Santa Fe - 2 Ben Maddox");
        // The star button saves the stop for its route, and a toast confirms it.
        main.findViewById(R.id.star_button).performClick();
        assertEquals("Main & Santa Fe saved", ShadowToast.getTextOfLatestToast());
        // The screen is destroyed and launched again, so the star state must be read back from
        // storage, not from the old activity.
        controller.pause().stop().destroy();
        start();
        select("Main & Santa Fe - 2 Ben Maddox");
        assertTrue(main.findViewById(R.id.star_button).isSelected());
        main.findViewById(R.id.star_button).performClick();
        assertEquals("Main & Santa Fe removed", ShadowToast.getTextOfLatestToast());

        // Every test in this class gives FcmService a token before it creates an alert.
        Robolectric.setupService(FcmService.class).onNewToken("map-tab-device");
        // Tapping the second-bus row opens the create dialog with the second-bus option already
        // checked.
        main.findViewById(R.id.second_bus_view).performClick();
        settle(300);
        AlertDialog create = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(((RadioButton) create.findViewById(R.id.secondBusButton)).isChecked());
        NumberPicker minutes = create.findViewById(R.id.numMinsNumberPicker);
        // One DPAD_DOWN press starts a scroll of the picker; the loop then drives it to its end.
        // The warning sent is later checked to be 6.
        minutes.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_DOWN));
        for (int i = 0; i < 5; i++) { // the frames of the wheel's scroll
            ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);
            minutes.computeScroll();
        }
        create.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(1000);
        assertEquals("Alert created", ShadowToast.getTextOfLatestToast());
        // Second bus: half way between the two arrivals (10 minutes apart on route 12).
        Matcher sent = null; // the request log runs across test classes: this test's create is the last one
        // Only the last matching request is kept. Group 1 is timediff in seconds and group 2 is
        // the warning in minutes.
        for (String request : StubServers.agency.requests()) {
            Matcher m = Pattern.compile("create\\?.*timediff=(\\d+)&warning=(\\d+)").matcher(request);
            if (m.find())
                sent = m;
        }
        assertNotNull(sent);
        assertEquals("6", sent.group(2));
        // A range is checked because timediff is worked out from the arrival times the server
        // returns at that moment.
        assertTrue(sent.group(1), Integer.parseInt(sent.group(1)) >= 300 && Integer.parseInt(sent.group(1)) <= 900);
        // The server must now hold an alert for stop 1006 on route 12, which is Main & Santa Fe.
        assertTrue(StubServers.agency.alertsJson().contains("\"stopID\":1006,\"routeID\":12"));
        assertBells(true);

        // With an alert set, the next-bus row opens a dialog whose negative button cancels the
        // alert.
        main.findViewById(R.id.next_bus_view).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Alert set for 6 minutes before arrival.", shadowOf(alert).getMessage().toString());
        alert.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(1000);
        assertEquals("Alert canceled", ShadowToast.getTextOfLatestToast());
        // An empty JSON array shows that the cancel removed the alert on the server.
        assertEquals("[]", StubServers.agency.alertsJson());
        assertBells(false);
    }

    @Test
    public void alertsAtAStopAreKeptPerRouteAndTheBellsFollowThePickedStop() throws Exception {
        start();
        Robolectric.setupService(FcmService.class).onNewToken("map-tab-device");
        for (int route : new int[]{11, 12}) { // Transit Center is on both
            // Stop 1001 is chosen through the presenter, without a marker tap, once for each
            // route.
            main.presenter.selectStop(1001, route);
            settle(1000);
            assertBells(false); // on route 12, the bells drop route 11's alert at once
            main.findViewById(R.id.next_bus_view).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle(1000);
            assertEquals("Alert created", ShadowToast.getTextOfLatestToast());
            assertBells(true);
        }
        String alerts = StubServers.agency.alertsJson();
        // Both routes must have their own alert record for the same stop.
        assertTrue(alerts, alerts.contains("\"stopID\":1001,\"routeID\":11") && alerts.contains("\"stopID\":1001,\"routeID\":12"));
        main.presenter.selectStop(1006, 12);
        // No settle is needed: choosing stop 1006 updates the bells at once.
        assertBells(false);
    }

    @Test
    public void arrivalsThatFailToLoadShowUnknown() throws Exception {
        start();
        select("Main & Santa Fe - 2 Ben Maddox");
        // Port 0 gets a free port; closing the socket leaves a port that nothing listens on, so
        // the next refresh fails to connect.
        try (ServerSocket closed = new ServerSocket(0)) {
            AppConfig.apiBaseUrl = "http://127.0.0.1:" + closed.getLocalPort() + "/";
        }
        try {
            tick();
        } finally {
            // The base URL is restored in finally from the system property, so later tests reach
            // the server again even if the refresh throws.
            AppConfig.apiBaseUrl = System.getProperty("visalia.apiBaseUrl");
        }
        // A failed arrivals load must show "Unknown" in the panel instead of an arrival time.
        assertEquals("Unknown", ((TextView) main.findViewById(R.id.eta_bus_1_message)).getText().toString());
    }

    @Test
    public void theAgencyBannerIsASnackbarWithDismiss() throws Exception {
        start();
        ViewGroup snack = main.findViewById(R.id.viewSnack);
        assertEquals(List.of("Court & Murray is closed for street work; Route 3 boards at Court & Houston.", "Dismiss"), texts(snack));
        // The Dismiss action is found among the snackbar's touchable views by its text.
        for (View button : snack.getTouchables())
            if (button instanceof TextView && ((TextView) button).getText().toString().equals("Dismiss"))
                button.performClick();
        // Two seconds of looper time let the dismiss run to its end, after which the snackbar's
        // view is gone.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(0, snack.getChildCount());
        // Back on the map later, a banner whose status is 0 is not shown.
        StubServers.agency.update(1, "{\"banner\":[{\"bannerStatus\":0,\"bannerMessage\":\"Old news\"}]}");
        // Pausing and resuming reloads the banner, and a banner with status 0 adds no view.
        controller.pause().resume();
        settle(1000);
        assertEquals(0, snack.getChildCount());
    }

    @Test
    public void myLocationTurnsOnOnceBothLocationPermissionsAreGranted() throws Exception {
        start();
        // Before either permission is granted, my-location stays off.
        assertFalse(map.isMyLocationEnabled());
        ShadowActivity.PermissionsRequest asked = shadowOf(main).getLastRequestedPermission();
        shadowOf(main.getApplication()).grantPermissions(ACCESS_COARSE_LOCATION);
        // The results array follows the order of requestedPermissions; with only coarse location
        // granted, my-location must stay off.
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertFalse(map.isMyLocationEnabled());
        shadowOf(main.getApplication()).grantPermissions(ACCESS_FINE_LOCATION);
        main.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(map.isMyLocationEnabled());
        // The updates end with the screen.
        ShadowLocationManager locations = shadowOf(main.getSystemService(LocationManager.class));
        // Once my-location is on, the app registers location listeners; destroying the screen must
        // remove every one of them.
        assertFalse(locations.getLocationUpdateListeners().isEmpty());
        controller.pause().stop().destroy();
        assertTrue(locations.getLocationUpdateListeners().isEmpty());
    }

    // ---- Rules the map tab rests on ----

    @Test
    public void stopsClusterWithinFortyDpAtTheWholeZoomLevelAndClustersKeepTheirOutline() {
        // Each item lies on the equator, so its distance in dp depends only on its longitude.
        ClusterAlgorithm<ClusterItem> algorithm = new ClusterAlgorithm<>();
        // On the equator 1 dp at zoom 13 is 360 / 256 / 8192 degrees: b is 15 dp from a, c 116 dp.
        ClusterItem a = item(0), b = item(0.002575), c = item(0.02);
        for (ClusterItem item : List.of(a, b, c))
            algorithm.addItem(item);
        // At zoom 13.9, a and b (15 dp apart) form one cluster and c stays alone; at zoom 14 each
        // of the three stands alone.
        assertEquals(List.of(1, 2), sizes(algorithm.getClusters(13.9)));
        assertEquals(List.of(1, 1, 1), sizes(algorithm.getClusters(14)));
        algorithm.removeItem(b);
        // With b removed, a and c are 116 dp apart at zoom 13, so they stay separate.
        assertEquals(List.of(1, 1), sizes(algorithm.getClusters(13)));
        // The ring round a cluster icon is the stop_marker_outline colour, not a cluster-size hue.
        List<Integer> hues = new ArrayList<>();
        // The anonymous subclass records every getColor call made while it is built; the empty
        // list shows that building it never asks for a size-based colour.
        new StopClusterRenderer(RuntimeEnvironment.getApplication(), null, new ClusterManager<>(RuntimeEnvironment.getApplication(), null)) {
            @Override
            protected int getColor(int clusterSize) {
                hues.add(clusterSize);
                return super.getColor(clusterSize);
            }
        };
        assertEquals(List.of(), hues);
    }

    @Test
    public void vehicleTitlesAndSnippetsFollowLatenessReportAgeAndLoad() throws Exception {
        start();
        // StopMarker needs a fetcher for the agency that was loaded at launch.
        AgencyFetcher fetcher = new AgencyFetcher(AppUtils.getAgency(), main);
        assertEquals("Bus|On time, Updated just now", shown(fetcher, 0, 0, 0, 0));
        // A lateness of -9999 shows "Unknown", a load of 40 adds "(40% full)", and an age of 30 s
        // is shown in seconds.
        assertEquals("Bus (40% full)|Unknown, Updated 30s ago", shown(fetcher, -9999, 10, 30, 40));
        // An age of 90 s is shown as 1 minute and 185 s as 3 minutes; a negative lateness of -3
        // reads "3 minutes early".
        assertEquals("Bus|1 minute late, Updated 1 minute ago", shown(fetcher, 1, 10, 90, 0));
        assertEquals("Bus|3 minutes early, Updated 3 minutes ago", shown(fetcher, -3, 10, 185, 0));
        // Lateness older than 300 s is left out.
        assertEquals("Bus|Updated 59s ago", shown(fetcher, 4, 300, 59, 0));
    }

    @Test
    public void savedStopsAreKeptPerRouteOnceEach() throws Exception {
        start();
        // Both managers share this cache for agency 1, so whatever the first one stores is what
        // the second one reads.
        AgencyCache cache = new AgencyCache(main, 1);
        AgencyFetcher fetcher = new AgencyFetcher(AppUtils.getAgency(), main);
        SavedStopsManager saved = new SavedStopsManager(cache, fetcher);
        saved.addStop(fetcher.findStop(1006, 12));
        // The stop is added twice and removed once; it ends up unsaved, which shows it was stored
        // only once.
        saved.addStop(fetcher.findStop(1006, 12));
        saved.addStop(fetcher.findStop(1001, 11));
        saved.removeStop(fetcher.findStop(1006, 12));
        // A later launch: fresh stops from the server.
        Agency agency = Agency.fromJson(main, new JSONObject(AgencyFetcher.fetchAgencyJson(main, 1)).getJSONObject("agency"));
        AgencyFetcher later = new AgencyFetcher(agency, main);
        // Building the manager is enough to mark the saved stops on the new fetcher.
        new SavedStopsManager(cache, later);
        assertFalse(later.findStop(1006, 12).selected);
        assertTrue(later.findStop(1001, 11).selected);
        // The same stop on another route is not saved, since saves are kept per route.
        assertFalse(later.findStop(1001, 12).selected);
    }

    @Test
    public void cancellingAnAlertTheServerNoLongerHasShowsAnError() throws Exception {
        start();
        Robolectric.setupService(FcmService.class).onNewToken("map-tab-device");
        select("Main & Santa Fe - 2 Ben Maddox");
        main.findViewById(R.id.next_bus_view).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(1000);
        assertBells(true);
        StubServers.agency.reset(); // the alert is gone on the server
        main.findViewById(R.id.next_bus_view).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        settle(1000);
        // Cancelling an alert the server no longer has must open a dialog titled "Error".
        assertEquals("Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    // ---- Helpers ----

    /** Launches from the splash as the launcher does; map is the map tab's map. */
    private void start() throws Exception {
        // The intent carries the same action and category as a launcher start.
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // nextStarted returns the intent the splash started; MainActivity is built from it, and
        // setup() takes it through create, start and resume.
        Intent next = nextStarted(splash);
        controller = Robolectric.buildActivity(MainActivity.class, next).setup();
        main = controller.get();
        // Gives the agency data time to load before the map fragment is looked up.
        settle(1500);
        // The tag follows the ViewPager fragment adapter's "android:switcher:<pager
        // id>:<position>" format; position 0 is the map tab.
        BusMapFragment tab = (BusMapFragment) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0");
        ((SupportMapFragment) tab.getChildFragmentManager().findFragmentByTag("googleMap")).getMapAsync(ready -> map = ready);
        settle(500);
    }

    /** The 5-second refresh. */
    private static void tick() throws InterruptedException {
        // Five seconds of looper time fire the refresh timer; settle then lets the network results
        // arrive.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        settle(1000);
    }

    private void pick(int row) throws InterruptedException {
        ((RecyclerView) main.findViewById(R.id.route_list)).getChildAt(row).performClick();
        settle(300);
    }

    private void showTab(int tab) throws InterruptedException {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(tab).select();
        frames(main.findViewById(R.id.pager));
        settle(700);
    }

    /** The animation frames that end the view's scroll or slide (Robolectric draws none). */
    private static void frames(View view) throws InterruptedException {
        // Advances the main looper by a second, then steps the view's scroller before waiting for
        // any follow-up work.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        view.computeScroll();
        view.computeScroll();
        settle(300);
    }

    /** Taps the stop's marker, then its info window. */
    private void select(String title) throws InterruptedException {
        // Clicks every marker with the exact title; the info window that opens is then tapped
        // through getInfoWindowMarker.
        for (Marker marker : map.getMarkers())
            if (title.equals(marker.getTitle()))
                map.clickMarker(marker);
        settle(1000);
        map.clickInfoWindow(map.getInfoWindowMarker());
        settle(200);
    }

    private void assertStopShown(String title, String header) throws InterruptedException {
        // The info window's texts are the stop title followed by its next arrival.
        List<String> window = texts(map.getInfoWindowView());
        assertEquals(title, window.get(0));
        assertTrue(window.get(1), window.get(1).matches(ETA));
        // Tapping the info window opens the bottom panel, which must show the same arrival as the
        // window.
        map.clickInfoWindow(map.getInfoWindowMarker());
        frames(panel());
        assertEquals(SlidingUpPanelLayout.PanelState.EXPANDED, panel().getPanelState());
        assertEquals(header, ((TextView) main.findViewById(R.id.bottom_panel_header)).getText().toString());
        assertEquals(window.get(1), ((TextView) main.findViewById(R.id.eta_bus_1_message)).getText().toString());
        assertEquals(View.GONE, main.findViewById(R.id.second_bus_view).getVisibility()); // numETA 1
    }

    private void assertBells(boolean set) {
        // Both bell images must show the same state.
        assertEquals(set, main.findViewById(R.id.notification_1_image).isSelected());
        assertEquals(set, main.findViewById(R.id.notification_2_image).isSelected());
    }

    private SlidingUpPanelLayout panel() {
        return main.findViewById(R.id.sliding_layout);
    }

    private Set<Integer> colours() {
        Set<Integer> colours = new TreeSet<>();
        for (Polyline line : map.getPolylines())
            colours.add(line.getColor());
        return colours;
    }

    /** The titles of the single stop markers shown, sorted. */
    private List<String> stopTitles() {
        List<String> titles = new ArrayList<>();
        for (Marker marker : map.getMarkers())
            if (marker.isVisible() && String.valueOf(marker.getTitle()).contains(" - "))
                titles.add(marker.getTitle());
        // Sorted so the comparison does not depend on the order of the map's markers.
        Collections.sort(titles);
        return titles;
    }

    private Marker cluster() {
        // Returns the first marker with a null title, or null when there is none.
        for (Marker marker : map.getMarkers())
            if (marker.getTitle() == null)
                return marker;
        return null;
    }

    /** A new vehicle marker's title and snippet. */
    private String shown(AgencyFetcher fetcher, int minsLate, int lateAge, int age, int apc) throws Exception {
        // The keys are unquoted, which org.json accepts; HasAPC is 1 only when apc is above 0, so
        // a zero load shows no percentage.
        Vehicle vehicle = Vehicle.parseVehicles(new JSONObject("{vehicle:[{vehicleID:9,routeID:11,lat:36.33,lng:-119.29,course:0,"
                + "speed:0,icon:0,lastUpdated:" + age + ",minsLateLastUpdated:" + lateAge + ",minsLate:" + minsLate
                + ",vehicleName:Bus,vehicleType:Bus,HasAPC:" + (apc > 0 ? 1 : 0) + ",APCPercentage:" + apc + "}]}")).get(0);
        // StopMarker adds its marker to the map itself; the helper takes that marker as the last
        // one in getMarkers.
        new StopMarker(main, vehicle, map, fetcher, "Bus");
        Marker marker = map.getMarkers().get(map.getMarkers().size() - 1);
        return marker.getTitle() + "|" + marker.getSnippet();
    }

    private static ClusterItem item(double longitude) {
        // Title and snippet are null because the clustering only uses positions.
        return new ClusterItem() {
            public LatLng getPosition() {
                return new LatLng(0, longitude);
            }

            public String getTitle() {
                return null;
            }

            public String getSnippet() {
                return null;
            }
        };
    }

    private static List<Integer> sizes(Set<? extends Cluster<ClusterItem>> clusters) {
        List<Integer> sizes = new ArrayList<>();
        for (Cluster<ClusterItem> cluster : clusters)
            sizes.add(cluster.getSize());
        // Sorted so the result does not depend on the set's iteration order.
        Collections.sort(sizes);
        return sizes;
    }
}
