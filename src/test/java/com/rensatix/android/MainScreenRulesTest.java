/*
 * Tests the rules beneath the main screen: comparing versions for a required update, favourite
 * routes and the All Routes placeholder, plus falling back to the splash when agency data is
 * missing. The launch, settle, rows and ids helpers come from MainScreenTest, so these tests drive
 * MainActivity the same way from the splash.
 */
package com.rensatix.android;

import static com.rensatix.android.MainScreenTest.ids;
import static com.rensatix.android.MainScreenTest.launch;
import static com.rensatix.android.MainScreenTest.rows;
import static com.rensatix.android.MainScreenTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;

import com.rensatix.android.activities.MainActivity;
import com.rensatix.android.activities.SplashActivity;
import com.rensatix.android.stubs.StubServers;
import com.rensatix.android.testing.AppTestRunner;
import com.rensatix.android.util.AppUtils;
import com.rensatix.android.util.UpdateChecker;
import com.rensatix.android.visalia.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The rules the main screen rests on: version comparison, favourites, the All Routes placeholder. */
@RunWith(AppTestRunner.class)
public class MainScreenRulesTest {
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @Test
    public void updateIsRequiredOnlyBelowTheMinimumVersionNumber() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The installed version is set to a pre-release name with a build number, which the
        // comparison has to read past.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "2.10.1-beta (45)";
        List<String> required = new ArrayList<>();
        try {
            // Equal ("2.10.1") and lower ("2.9.12") minimums are not required. The fields compare
            // as numbers, so "10.0.0" outranks "2.10.1". A trailing build number in the minimum is
            // ignored, and the two-part "9.1" is expected not to trigger the listener.
            for (String min : new String[]{"2.10.1", "2.9.12", "2.10.2", "10.0.0", "3.0.0 (7)", "9.1"}) {
                // Serves an apps list naming this package with the minimum under test.
                StubServers.agency.update(1, "{\"apps\":[{\"package\":\"com.rensatix.android.visalia\",\"minVersion\":\"" + min + "\"}]}");
                UpdateChecker.builder(app).setListener(() -> required.add(min)).buildAndCheck();
                // The check runs on AsyncTask's serial executor: once a later task is done, so is it.
                AsyncTask<Void, Void, Void> after = new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... nothing) {
                        return null;
                    }
                }.execute();
                // Running the looper each pass lets the marker task's completion be posted, which
                // also flushes the check's own listener call.
                while (after.getStatus() != AsyncTask.Status.FINISHED)
                    settle(20);
            }
        } finally {
            // The modified apps entry must not leak into other tests.
            StubServers.agency.reset();
        }
        assertEquals(List.of("2.10.2", "10.0.0", "3.0.0 (7)"), required);
    }

    @Test
    public void starredListHoldsTheAgencysFavouritesInTheOrderStarred() throws Exception {
        MainActivity main = launch(LAUNCHER).get();
        AppUtils favourites = new AppUtils();
        favourites.setContext(main);
        // 13 is added twice and 99 is not a route the agency runs.
        for (int id : new int[]{13, 99, 11, 13}) // 99: a route the agency no longer runs
            favourites.addFavoriteRoute(id);
        PreferenceManager.getDefaultSharedPreferences(main).edit().putInt("lastSelectedRouteID", 12).apply();
        main.findViewById(R.id.segmentedRightButton).performClick();
        settle(100);
        // Starred order is kept, 13 before 11. 99 has no route to show, and the repeated 13 gives
        // no second row.
        assertEquals(List.of("3 Court / Houston", "1 Mooney"), rows(main));
        // The shown route (12) is not starred, so no starred row is marked selected.
        ViewGroup list = main.findViewById(R.id.route_list);
        for (int i = 0; i < list.getChildCount(); i++)
            assertEquals(View.INVISIBLE, list.getChildAt(i).findViewById(R.id.selected_overlay).getVisibility());
        favourites.removeFavoriteRoute(13);
        // Removing 13 leaves none of it behind, so it was stored only once; 99 stays stored though
        // it is never shown.
        assertEquals(List.of(99, 11), favourites.getFavoriteRoutes());
        assertFalse(favourites.isFavoriteRoute(13));
    }

    @Test
    public void allRoutesShowsEveryRouteYetSelectsARealOne() throws Exception {
        AgencyFetcher presenter = launch(LAUNCHER).get().presenter;
        // -2 is the id of the All Routes placeholder that a fresh launch shows.
        assertEquals(-2, presenter.getCurrentRoute().getRouteId());
        assertTrue(presenter.isMultiRouteSelected());
        assertEquals(List.of(11, 12, 13), ids(presenter.getDisplayedRoutes()));
        // The schedule and the tutorial need a route with stops: the first real one.
        assertEquals(11, presenter.getSelectedRoute().getRouteId());

        // Opening a stop on route 12 leaves the multi-route view and narrows the display to that
        // route.
        presenter.selectStop(1007, 12); // a stop opened from an alert or the stop list
        assertFalse(presenter.isMultiRouteSelected());
        assertEquals(List.of(12), ids(presenter.getDisplayedRoutes()));
        assertEquals(1007, presenter.getSelectedStop().getStopId());
        // Stop 1007 belongs to route 12 only, so it is not found on route 11.
        assertNull(presenter.findStop(1007, 11));
    }

    @Test
    public void withoutLoadedAgencyDataTheMainScreenGoesBackToTheSplash() {
        AppUtils.setAgency(null);
        // Focus is given because the check that sends the screen back to the splash runs when the
        // window gets focus.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup().windowFocusChanged(true);
        assertEquals(SplashActivity.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
    }
}
