/*
 * Plans trips in a TripPlannerFragment that show() adds to a MainActivity reached from
 * SplashActivity, with places from Places.setPlaces and directions from the stub server. show()
 * must run first in each test, except the one that builds a TransitStep directly: it clears the
 * static LocationTracker state, stores the activity controller and the fragment in fields, and
 * records how many directions requests the stub already holds so requested() looks only at newer
 * ones. choose() drives the search activity for a start or end field, and back() replays the
 * return to MainActivity and waits for the trip. await() and layout() pump the main looper and lay
 * out the window so list rows exist.
 */
package com.rensatix.android;

import static com.rensatix.android.testing.AppRun.texts;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.TimePicker;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.libraries.places.api.Places;
import com.google.android.libraries.places.api.model.Place;
import com.rensatix.android.activities.MainActivity;
import com.rensatix.android.activities.SplashActivity;
import com.rensatix.android.activities.TripPlannerStartingSearchActivity;
import com.rensatix.android.fragments.TripPlannerFragment;
import com.rensatix.android.route.step.TransitStep;
import com.rensatix.android.routeprefs.LocationTracker;
import com.rensatix.android.routeprefs.TripPlannerPanelController.TimeMode;
import com.rensatix.android.stubs.StubServers;
import com.rensatix.android.testing.AppTestRunner;
import com.rensatix.android.visalia.R;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The trip planner shown in MainActivity, planning against the Directions stub. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TripPlannerTest {
    /**
     * The controller is kept so back() can pause and resume MainActivity.
     */
    private ActivityController<MainActivity> main;
    private TripPlannerFragment fragment;
    /**
     * Size of the stub's request log when show() ran.
     */
    private int requestsBefore;

    @Test
    public void plansTripChosenThroughSearch() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // A zone where it is now about noon, so 14:30 is later today on any machine clock.
        int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // The offset 12 - utcHour puts local time at noon: at 20:xx UTC it gives GMT-8, and 20 - 8
        // = 12. utcHour 0 to 23 gives GMT+12 to GMT-11, and 12:xx is always before 14:30.
        TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%+d", 12 - utcHour)));
        try {
            show();
            choose(R.id.startDestinationTextView, "transit");
            choose(R.id.endDestinationTextView, "sequoia");
            // The first request carries the two chosen places' coordinates and departs now.
            requested("origin=36.332,-119.2907&destination=36.299,-119.3126&");
            requested("&mode=transit&departure_time=now");

            // Opens the time dialog, sets 14:30 and confirms, which requests a new plan.
            view(R.id.time_modal_container).performClick();
            Dialog dialog = ShadowDialog.getLatestDialog();
            TimePicker picker = dialog.findViewById(R.id.timePicker);
            picker.setHour(14);
            picker.setMinute(30);
            dialog.findViewById(R.id.setTimeButton).performClick();
            awaitTrip();
            // Only hour and minute are set, so seconds keep the clock's value. departure_time is
            // in seconds, so /60 gives minutes, compared with millis / 60000; at 14:30:45 both
            // sides give the same minute, and a value one minute late would fail.
            Calendar chosen = Calendar.getInstance();
            chosen.set(Calendar.HOUR_OF_DAY, 14);
            chosen.set(Calendar.MINUTE, 30);
            // sent as that minute (seconds of the clock), not one late
            assertEquals(chosen.getTimeInMillis() / 60000, Long.parseLong(requested("").replaceAll(".*&departure_time=", "")) / 60);
            assertEquals("Depart by: 2:30 PM", text(view(R.id.desiredTimeField)));

            // texts gathers shown TextViews in layout order; here these are the start and end
            // names.
            assertEquals(Arrays.asList("Transit Center Plaza", "Sequoia Mall"), texts(view(R.id.topSection)));
            assertEquals(Arrays.asList("3", "1", "1"), texts(view(R.id.tripOverViewRelativeContainer)));
            assertEquals("22 mins", text(view(R.id.estimated_duration)));
            assertTrue(text(view(R.id.estimated_arrival)), text(view(R.id.estimated_arrival)).matches("Arrives \\d+:\\d\\d [AP]M.*"));
            // Each step is the toString of its texts list, hence the "[Walk 3 min" prefix. Five
            // steps: start, walk, a ride of 4 stops, one more, then the mall.
            List<String> steps = steps();
            assertTrue(steps.toString(), steps.size() == 5 && steps.get(0).contains("Transit Center Plaza")
                    && steps.get(1).startsWith("[Walk 3 min") && steps.get(2).contains("Ride 4 stops") && steps.get(4).contains("Sequoia Mall"));
            // getMapAsync hands over the map on the main looper; the array keeps it for the
            // checks.
            GoogleMap[] maps = new GoogleMap[1];
            ((SupportMapFragment) fragment.getChildFragmentManager().findFragmentById(R.id.mapFragmentContainer)).getMapAsync(m -> maps[0] = m);
            ShadowLooper.idleMainLooper();
            GoogleMap map = maps[0];
            List<Polyline> lines = map.getPolylines();
            // Three lines: the first must have a stroke pattern, and the second the given ARGB
            // color.
            assertEquals(3, lines.size());
            assertNotNull(lines.get(0).getPattern());
            assertEquals(0xffd32f2f, lines.get(1).getColor());
            assertTrue(map.getMarkers().stream().anyMatch(m -> "Transit Center Plaza".equals(m.getTitle())));

            // With Fresno Airport as destination, no trip comes back: a toast says so and the
            // overview is hidden but keeps its space (INVISIBLE).
            choose(R.id.endDestinationTextView, "fresno");
            assertEquals("No trip available. Select a different time.", ShadowToast.getTextOfLatestToast());
            assertEquals(View.INVISIBLE, view(R.id.section_overview).getVisibility());
        } finally {
            // TimeZone.setDefault is JVM-wide, so the zone is restored even when an assertion
            // fails.
            TimeZone.setDefault(zone);
        }
    }

    /** Start set to a place, then to the current location, then a destination: planned from the location. */
    @Test
    public void plansFromCurrentLocation() throws Exception {
        show();
        // Permission is granted after launch, then a fix is simulated.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(36.3296);
        here.setLongitude(-119.2909);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class)).simulateLocation(here);
        // The start is first set to a place, so picking the current location replaces it.
        choose(R.id.startDestinationTextView, "transit");
        TripPlannerStartingSearchActivity search = search(R.id.startDestinationTextView);
        // Picks the current location on the search screen; back() checks that the search activity
        // is finishing.
        search.findViewById(R.id.myLocationContainer).performClick();
        back(search);
        choose(R.id.endDestinationTextView, "sequoia");
        // The origin is the simulated fix, and the start field reads "Your location".
        requested("origin=36.3296,-119.2909&destination=36.299,-119.3126&");
        assertEquals("Your location", text(view(R.id.startDestinationTextView)));
        assertTrue(steps().get(0).contains("Your location"));
    }

    @Test
    public void networkErrorTakesProgressBarDown() throws Exception {
        show();
        choose(R.id.startDestinationTextView, "transit");
        choose(R.id.endDestinationTextView, "sequoia");
        String directions = System.getProperty("visalia.directionsBaseUrl");
        int closedPort;
        // ServerSocket(0) gets a free port from the system; the try closes it at once, so
        // connections to that port are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        // The directions base url property points at the closed port only inside the try; finally
        // restores it.
        System.setProperty("visalia.directionsBaseUrl", "http://127.0.0.1:" + closedPort + "/json?");
        try {
            // Swapping start and end asks for a new plan and shows the progress bar.
            view(R.id.swapLocations).performClick();
            View progress = main.get().findViewById(R.id.progressBar);
            assertEquals(View.VISIBLE, progress.getVisibility());
            // The failed request must hide the bar and show the connection error toast.
            await(() -> progress.getVisibility() == View.GONE);
            assertEquals(main.get().getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        } finally {
            System.setProperty("visalia.directionsBaseUrl", directions);
        }
    }

    /** A ride's times are each shown in their stop's zone, named when it is not the device's. */
    @Test
    public void rideTimesAreShownInTheirStopsZones() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // The device zone is UTC, which differs from both stop zones, so both times carry a zone
        // name.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        try {
            // Values are seconds since the epoch: 0 is 00:00 UTC, 16:00 the day before in Los
            // Angeles (UTC-8, PST); 3600 is 01:00 UTC, 20:00 in New York (UTC-5, EST).
            TransitStep ride = new TransitStep(new JSONObject("{departure_time:{value:0,time_zone:'America/Los_Angeles'},"
                    + "arrival_time:{value:3600,time_zone:'America/New_York'}}"), "TRANSIT", "", new JSONObject(),
                    new JSONObject(), new LatLng(0, 0), new LatLng(0, 0));
            assertEquals("4:00 PM (PST)", ride.getDepartureTimeText());
            assertEquals("8:00 PM (EST)", ride.getArrivalTimeText());
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    /** Launches the app from SplashActivity and shows the trip planner in MainActivity. */
    private void show() throws Exception {
        // The three places the search can suggest; the queries "transit", "sequoia" and "fresno"
        // each pick one.
        Places.setPlaces(Arrays.asList(place("p1", "Transit Center Plaza", 36.3320, -119.2907),
                place("p2", "Sequoia Mall", 36.2990, -119.3126), place("p3", "Fresno Airport", 36.7762, -119.7181)));
        // These LocationTracker fields are static and keep values from earlier tests in the same
        // JVM, so they are cleared and the time mode set to now.
        LocationTracker.startStop = LocationTracker.endStop = null;
        LocationTracker.lastLocation = null;
        LocationTracker.startChosen = LocationTracker.endChosen = false;
        LocationTracker.INSTANCE.setTimeMode(TimeMode.NOW);
        // Saved so requested() ignores requests from earlier tests.
        requestsBefore = StubServers.directions.requests().size();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        // peek leaves the intent queued, so getNextStartedActivity on the next line can still take
        // it.
        await(() -> shadowOf(splash).peekNextStartedActivity() != null);
        main = Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
        fragment = new TripPlannerFragment();
        // commitNow adds the fragment at once, so its view exists for showFragment and view().
        main.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        main.get().showFragment(fragment);
        layout(main.get());
    }

    private static Place place(String id, String name, double lat, double lng) {
        return Place.builder().setId(id).setName(name).setAddress(name + ", CA").setLatLng(new LatLng(lat, lng)).build();
    }

    private TripPlannerStartingSearchActivity search(int field) {
        // Clicking the field starts the search activity; its intent is taken from MainActivity's
        // started activities, and the activity is built to resumed.
        view(field).performClick();
        Intent intent = shadowOf(main.get()).getNextStartedActivity();
        return Robolectric.buildActivity(TripPlannerStartingSearchActivity.class, intent).setup().get();
    }

    /** Types query on the search screen, picks the first suggestion and waits for the trip. */
    private void choose(int field, String query) throws Exception {
        TripPlannerStartingSearchActivity search = search(field);
        ((EditText) search.findViewById(R.id.startAutoComplete)).setText(query);
        // Waits for suggestions, then lays out so the results list has children.
        await(() -> search.findViewById(R.id.search_result_container).getVisibility() == View.VISIBLE);
        layout(search);
        RecyclerView results = search.findViewById(R.id.search_result_recycler_view);
        // Clicks the first suggestion.
        results.getChildAt(0).findViewById(R.id.search_result_container).performClick();
        // Choosing a suggestion finishes the search activity.
        await(search::isFinishing);
        back(search);
    }

    private void back(Activity search) throws Exception {
        assertTrue(search.isFinishing());
        // Pausing and resuming MainActivity replays its return to the front after the search
        // activity finishes.
        main.pause().resume();
        layout(main.get());
        awaitTrip();
    }

    private void awaitTrip() throws Exception {
        // A hidden progress bar marks the plan as done.
        await(() -> main.get().findViewById(R.id.progressBar).getVisibility() == View.GONE);
        layout(main.get());
    }

    /** The last directions request of this test, which must contain part. */
    private String requested(String part) {
        List<String> requests = StubServers.directions.requests();
        // There must be more requests than at show() time, so the one checked belongs to this
        // test; a failed check prints the request.
        assertTrue("no directions request", requests.size() > requestsBefore);
        String last = requests.get(requests.size() - 1);
        assertTrue(last, last.contains(part));
        return last;
    }

    private View view(int id) {
        // Looks only inside the fragment's view.
        return fragment.getView().findViewById(id);
    }

    private List<String> steps() {
        RecyclerView list = (RecyclerView) view(R.id.tripsDetailRecyclerView);
        RecyclerView.Adapter adapter = list.getAdapter();
        List<String> steps = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            // Each item is bound to a new holder, so every step is read, even those not laid out.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            steps.add(texts(holder.itemView).toString());
        }
        return steps;
    }

    private static void layout(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // 720 × 1280 px is the 360 × 640 dp screen of @Config at xhdpi, 2 px per dp.
        decor.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1280, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 720, 1280);
        ShadowLooper.idleMainLooper();
    }

    /** Runs the main looper while background work answers, until done (fails after 15 s). */
    private static void await(BooleanSupplier done) throws InterruptedException {
        // Each pass runs due main looper tasks and sleeps 20 ms; after 15 s the final assertion
        // fails if done is still false.
        for (long end = System.currentTimeMillis() + 15000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static String text(View view) {
        return ((TextView) view).getText().toString();
    }
}
