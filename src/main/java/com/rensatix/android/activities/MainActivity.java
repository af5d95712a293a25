/*
 * Runs the transit app's main screen: a tab pager of map, stop list, schedule and trip planner
 * fragments, a left drawer that lists routes (all routes or starred only), and a toolbar menu that
 * opens agency pages. onCreate loads the cached agency, then builds the AgencyFetcher presenter,
 * the SavedStopsManager and the ServerNotificationManager. Each fragment reported through
 * onFragmentAttached is wired to these by initFragmentListeners once the created flag is set. A
 * RepeatingTask refreshes vehicles, arrivals and notifications every 5 seconds, and a
 * java.util.Timer restarts the app through SplashActivity after 15 minutes; both are paused while
 * the trip planner tab shows. Route choices from the drawer go through onRouteIdSelected and are
 * stored as lastSelectedRouteID for the next start. Stop and route ids from a launching intent are
 * held as pending ids until the presenter can select them.
 */
package com.rensatix.android.activities;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

import com.rensatix.android.AgencyFetcher;
import com.rensatix.android.AppConfig;
import com.rensatix.android.MainTabManager;
import com.rensatix.android.SavedStopsManager;
import com.rensatix.android.ServerNotificationManager;
import com.rensatix.android.adapter.RouteAdapter;
import com.rensatix.android.adapter.RouteViewHolder;
import com.rensatix.android.fcm.FcmService;
import com.rensatix.android.fragments.BusMapFragment;
import com.rensatix.android.fragments.ScheduleFragment;
import com.rensatix.android.fragments.StopListFragment;
import com.rensatix.android.fragments.TripPlannerFragment;
import com.rensatix.android.listeners.FragmentListener;
import com.rensatix.android.listeners.StopCallbacks;
import com.rensatix.android.listeners.StopUpdateListener;
import com.rensatix.android.model.Agency;
import com.rensatix.android.model.AgencyListTask;
import com.rensatix.android.model.BusStop;
import com.rensatix.android.model.Route;
import com.rensatix.android.model.StopNotification;
import com.rensatix.android.model.Vehicle;
import com.rensatix.android.routeprefs.LocationTracker;
import com.rensatix.android.util.AgencyCache;
import com.rensatix.android.util.AppUtils;
import com.rensatix.android.util.DialogHelper;
import com.rensatix.android.util.LicensesDialogFragment;
import com.rensatix.android.util.LocationHelper;
import com.rensatix.android.util.RepeatingTask;
import com.rensatix.android.util.UpdateChecker;
import com.rensatix.android.visalia.R;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One activity implements all these listener interfaces, so the presenter, data managers, tab
 * manager, route adapter and update checker all call back into it. Several of those callbacks have
 * empty bodies because the fragments do that work.
 */
public class MainActivity extends AppCompatActivity implements StopCallbacks, FragmentListener, StopUpdateListener, ServerNotificationManager.NotificationListener, SavedStopsManager.SavedStopsListener, RouteViewHolder.RouteSelectionListener, MainTabManager.TabFragmentListener, UpdateChecker.UpdateListener {
    private static final String TAG = "MainActivity";
    /**
     * Request code for the location permission request made in onCreate.
     * onRequestPermissionsResult matches it to pick out that answer.
     */
    private static final int PERMISSION_REQUEST_CODE = 22;
    /**
     * Key in tripPlannerState for the action bar subtitle that was showing before the trip planner
     * opened. setDrawerEnabled writes it when the planner opens and reads it back when the planner
     * closes.
     */
    private static final String ROUTE_NAME_BEFORE_TRIP_PLANNER = "routeNameBeforeTripPlanner";
    /**
     * 1000 ms × 60 × 15 = 900000 ms. It is the delay of the restart TimerTask in setRefreshActive
     * and the staleness limit in onWindowFocusChanged.
     */
    private static final long SCREEN_TIMEOUT = 1000 * 60 * 15;
    public AgencyFetcher presenter;
    public Agency agency;
    public MainTabManager tabPager;
    LinearLayout poweredByLogoView;
    Boolean starredOnly;
    SharedPreferences prefs;
    TextView emptyRouteView;
    /**
     * -1 means no stop is waiting. readIntentExtras sets it, and onCreate or onResume resets it to
     * -1 right after handing it to presenter.selectStop. restartToSplash also forwards it to the
     * splash screen.
     */
    private int pendingStopId = -1;
    /**
     * -1 means no route is waiting. It comes from intent extras or from the "routeId" saved in
     * onSaveInstanceState, and onCreate resets it once it has been used.
     */
    private int pendingRouteId = -1;
    private Toolbar toolbar;
    private RecyclerView routeList;
    /**
     * Holds UI state that belongs to the trip planner. onCreate makes sure it is non-null, and
     * onSaveInstanceState saves it under "stateChangeForTripPlanner" so the stored subtitle
     * survives recreation.
     */
    private Bundle tripPlannerState = null;
    private DrawerLayout drawerLayout;
    private RepeatingTask refreshTimer;
    private SavedStopsManager dataLoader;
    private ServerNotificationManager pageUpdater;
    private DrawerToggle drawerToggle;
    private LocationHelper locationHelper;
    private Dialog dialog = null;
    private RecyclerView.LayoutManager layoutManager;
    private View leftDrawer;
    /**
     * Its scheduled task calls restartToSplash. A cancelled java.util.Timer can't schedule again,
     * so every cancel in onPause and setRefreshActive is followed by a new Timer.
     */
    private Timer timer = new Timer();
    /**
     * Written only here and in onCreate, so onWindowFocusChanged measures staleness from the
     * moment the activity was created.
     */
    private long lastActiveTime = System.currentTimeMillis();
    /**
     * attachedFragments holds every fragment reported by the tab manager. resumedFragments holds
     * the ones initFragmentListeners has already wired, so each attachment is wired once.
     */
    private HashSet<Fragment> attachedFragments = new HashSet<>();
    private HashSet<Fragment> resumedFragments = new HashSet<>();
    /**
     * Stays false until onCreate has built the presenter, managers and location helper.
     * initFragmentListeners does nothing before then, and fragments attached earlier are wired by
     * the call at the end of onCreate.
     */
    private boolean created = false;
    private Button segmentedLeftButton, segmentedRightButton;
    /**
     * A fixed-size, one-element list from Arrays.asList that holds the "All Routes" placeholder.
     * Index 0 is read by onRouteIdSelected and by the restore step in onCreate.
     */
    List<Route> routes;
    /**
     * The drawer's RouteAdapter. onRouteSelected uses it to move the highlighted row.
     */
    RouteAdapter adapter;

    /**
     * Starts as the first configured agency id; restartToSplash rereads it from the "agencyID"
     * preference.
     */
    int agencyId = AppConfig.agencyIds[0];

    /**
     * Shows the tutorial as a sequence of highlighted targets. Step 2 opens
     * the route drawer, step 3 closes it and selects the first stop.
     */
    private void showTutorial() {
        // Show the first tab with the route drawer closed.
        tabPager.setCurrentTab(0);
        drawerLayout.closeDrawer(Gravity.START);

        // The sequence shows targets in the order buildTutorialTargets returns them. Only the
        // targets given ids 2 and 3 trigger actions below; every other id falls through the
        // switch.
        final TapTargetSequence tutorial = new TapTargetSequence(this);
        tutorial.targets(buildTutorialTargets());
        tutorial.listener(new TapTargetSequence.Listener() {
            @Override
            public void onSequenceFinish() {
            }

            @Override
            public void onSequenceStep(TapTarget target, boolean targetClicked) {
                // Runs as each target is finished. After the map step (id 2) the drawer opens, so
                // the route step is shown with the route list visible. After the route step (id 3)
                // the drawer closes and a stop is selected, so the stop info step has data to
                // point at.
                switch (target.id()) {
                    case 2:
                        drawerLayout.openDrawer(Gravity.START);
                        break;
                    case 3:
                        // Close the drawer and select the first stop of the selected route.
                        drawerLayout.closeDrawer(Gravity.START);
                        Route selectedRoute = presenter.getSelectedRoute();
                        if (selectedRoute != null) {
                            List<BusStop> stops = selectedRoute.getStops();
                            // The size check keeps get(0) from throwing on a route that has no
                            // stops.
                            if (stops.size() > 0) {
                                // Select the first stop in the list.
                                presenter.selectStop(stops.get(0));
                            }
                        }
                        break;
                }
            }

            @Override
            public void onSequenceCanceled(TapTarget target) {

            }
        });

        tutorial.start();
    }

    /**
     * Returns the subtitle stored by setRouteNameBeforeTripPlanner, or null if none was stored
     * yet. It relies on onCreate having made tripPlannerState non-null.
     */
    private String getRouteNameBeforeTripPlanner() {
        return tripPlannerState.getString(ROUTE_NAME_BEFORE_TRIP_PLANNER);
    }

    /**
     * Builds the tutorial steps.
     *
     * @return a list of tutorial steps.
     */
    private List<TapTarget> buildTutorialTargets() {
        List<TapTarget> targets = new LinkedList<>();
        // The agency's secondary color fills the outer circle of every target; the loop at the end
        // uses its lightness to choose black or white text.
        int targetColor = presenter.getSecondaryColor();

        // The pager view anchors three of the steps; the map and stop info steps differ from this
        // one only in radius and transparency.
        targets.add(TapTarget.forView(findViewById(R.id.pager), getString(R.string.welcome_home_title), getString(R.string.welcome_home_description)));

        TapTarget mapTarget = TapTarget.forView(findViewById(R.id.pager), getString(R.string.welcome_map_title), getString(R.string.welcome_map_description));
        mapTarget.targetRadius(120);
        mapTarget.transparentTarget(true);
        // Ids 2 and 3 are the values matched in showTutorial's onSequenceStep; the other targets
        // keep their default id.
        mapTarget.id(2);
        targets.add(mapTarget);

        TapTarget routeTarget = TapTarget.forView(toolbar, getString(R.string.welcome_route_title), getString(R.string.welcome_route_description));
        routeTarget.transparentTarget(true);
        routeTarget.id(3);
        targets.add(routeTarget);

        TapTarget stopInfoTarget = TapTarget.forView(findViewById(R.id.pager), getString(R.string.welcome_stop_info_title), getString(R.string.welcome_stop_info_description));
        stopInfoTarget.targetRadius(200);
        stopInfoTarget.transparentTarget(true);
        targets.add(stopInfoTarget);


        TapTarget tabsTarget = TapTarget.forView(findViewById(R.id.tab_layout), getString(R.string.welcome_tabs_title), getString(R.string.welcome_tabs_description));
        tabsTarget.transparentTarget(true);
        tabsTarget.targetRadius(200);
        targets.add(tabsTarget);

        // The overflow menu step is only added when the menu item is present in the toolbar.
        if (toolbar != null) {
            View aboutButton = toolbar.findViewById(R.id.action_about_menu);
            if (aboutButton != null) {
                TapTarget aboutMenuTarget = TapTarget.forToolbarMenuItem(toolbar, R.id.action_about_menu, getString(R.string.welcome_about_menu_title), getString(R.string.welcome_about_menu_description));
                aboutMenuTarget.transparentTarget(true);
                targets.add(aboutMenuTarget);
            }
        }

        // Settings applied to every step: outer circle color, text color chosen for contrast, and
        // cancelable(false) so a tap outside a target does not end the sequence.
        for (TapTarget target : targets) {
            target.outerCircleColorInt(targetColor);
            if (AppUtils.isLightColor(targetColor)) {
                target.textColor(R.color.black);
            } else {
                target.textColor(R.color.white);
            }
            target.cancelable(false);
        }

        return targets;
    }

    /**
     * When fragments start up, set up listeners and connect them to the active
     * location helper.
     */
    private void initFragmentListeners() {
        // The presenter, managers and locationHelper are null before onCreate finishes, so wiring
        // has to wait for the flag.
        if (!created) {
            return;
        }
        // Each fragment type gets what it needs. The map gets the presenter and both managers and
        // joins the location listeners. The stop list gets those plus this activity. The schedule
        // registers for presenter callbacks and draws the current route at once. The trip planner
        // is set up only on API 23 and up and is also stored in LocationTracker's static field.
        for (Fragment fragment : attachedFragments) {
            if (!resumedFragments.contains(fragment)) {
                if (fragment instanceof BusMapFragment) {
                    BusMapFragment mBusMapFragment = (BusMapFragment) fragment;
                    mBusMapFragment.attachControllers(presenter, dataLoader, pageUpdater);
                    locationHelper.addListener(mBusMapFragment);
                } else if (fragment instanceof StopListFragment) {
                    StopListFragment mStopListFragment = (StopListFragment) fragment;
                    mStopListFragment.initialize(this, presenter, dataLoader, pageUpdater);
                } else if (fragment instanceof ScheduleFragment) {
                    ScheduleFragment mScheduleFragment = (ScheduleFragment) fragment;
                    presenter.registerCallbacks(mScheduleFragment);
                    mScheduleFragment.showSchedule(presenter.getSelectedRoute());
                } else if (fragment instanceof TripPlannerFragment) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        TripPlannerFragment tripPlannerFragment = (TripPlannerFragment) fragment;
                        tripPlannerFragment.initFromContext();
                        LocationTracker.tripPlannerFragment = tripPlannerFragment;
                    }
                }
                // The fragment is marked after the type checks, so a fragment of any other type is
                // marked too and skipped on later calls.
                resumedFragments.add(fragment);
            }
        }
    }

    @Override
    public void onRouteIdSelected(int routeId) {
        // Choosing a route from the trip planner first moves the pager to the first tab, where the
        // route is shown.
        if (isTripPlannerShowing()) {
            tabPager.setCurrentTab(0);
        }
        ImageButton favoriteButton = (ImageButton) findViewById(R.id.favorite_toggle_button);
        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.favoriteButtonContainer);

        // An AppUtils bound to the application context reads the set of favorite routes for the
        // star button.
        AppUtils appUtils = new AppUtils();
        appUtils.setContext(getApplicationContext());

        SharedPreferences.Editor editor = prefs.edit();
        // Read back by the restore step in onCreate and by both segmented buttons to highlight
        // this route again.
        editor.putInt("lastSelectedRouteID", routeId).apply();

        // Take this branch when "All Routes" (-2) was picked, or no route (0). routes.get(0) is the
        // placeholder built in onCreate, and that route has no favorite toggle.
        if (routeId == SpecialRouteId.ALLROUTES_ID.getValue() || routeId == SpecialRouteId.NOTFOUND.getValue()) {
            // "All Routes" was just selected
            Route selectedRoute = routes.get(0);
            // The placeholder is passed along with index 0, the placeholder's position at the top
            // of the drawer list.
            presenter.selectAllRoutes(selectedRoute, 0);

            if (frameLayout != null) {
                frameLayout.setVisibility(View.INVISIBLE);
            }
        } else { // real number routes
            if (frameLayout != null) {
                frameLayout.setVisibility(View.VISIBLE);
                // The star button's selected state mirrors whether this route id is in the
                // favorites. favoriteButton is only touched when its container was found.
                if (appUtils.isFavoriteRoute(routeId)) {
                    favoriteButton.setSelected(true);
                } else {
                    favoriteButton.setSelected(false);
                }
            }
            presenter.selectRoute(routeId);

        }
    }

    /**
     * Returns whether or not the trip planner view is currently showing.
     *
     * @return true if trip planner is showing, false otherwise.
     */
    public Boolean isTripPlannerShowing() {
        // Looks up the fragment of the current tab by its tag. A null tabPager, as after onCreate
        // redirects to the splash screen, lands in the catch and gives false.
        try {
            int index = tabPager.getCurrentTab();
            Fragment f = getSupportFragmentManager()
                    .findFragmentByTag(tabPager.getTabTag(index));
            if (f == null) {
                return false;
            }
            return f instanceof TripPlannerFragment;
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Restart the application, resolving routes and a new agency, then display the main page.
     */
    public void restartToSplash() {
        Bundle bundle = new Bundle();
        // Reread so that an agency just written by the agency switcher is the one the splash
        // screen starts.
        agencyId = prefs.getInt("agencyID", AppConfig.agencyIds[0]);
        // With window focus, the pending stop and route travel with the intent, the transition has
        // no animation, and this activity finishes. Without focus, as during onCreate, only the
        // agency id is sent and this activity is not finished.
        if (this.hasWindowFocus()) {
            Intent splashIntent = new Intent(MainActivity.this, SplashActivity.class);
            if (pendingStopId != -1) {
                Log.d(TAG, "Stop selected from notification. StopId: " + pendingStopId + "routeID: " + pendingRouteId);
                splashIntent.putExtra("stopID", pendingStopId);
                splashIntent.putExtra("routeId", pendingRouteId);
            }
            bundle.putInt("agencyID", agencyId);
            splashIntent.putExtras(bundle);
            startActivity(splashIntent);
            overridePendingTransition(0, 0);
            this.finish();
        } else {
            Intent splashIntent = new Intent(MainActivity.this, SplashActivity.class);
            bundle.putInt("agencyID", agencyId);
            splashIntent.putExtras(bundle);
            startActivity(splashIntent);
        }

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The drawer toggle is told of every configuration change so its indicator matches the new
        // configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Restore the route id and the trip planner state.
        if (savedInstanceState != null) {
            // Saved state comes first; readIntentExtras runs next and replaces pendingRouteId
            // whenever the intent has extras, so intent values win.
            pendingRouteId = savedInstanceState.getInt("routeId", -1);
            tripPlannerState = savedInstanceState.getBundle("stateChangeForTripPlanner");
        }

        if (tripPlannerState == null) {
            tripPlannerState = new Bundle();
        }

        readIntentExtras(getIntent());

        // prefs must exist before the early restartToSplash below, which reads "agencyID" from it.
        prefs = PreferenceManager.getDefaultSharedPreferences(getBaseContext());

        FcmService.initServices(getApplicationContext());

        // The token arrives asynchronously. The listener is tied to this activity, and a non-null
        // token is handed to a new FcmService.
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnSuccessListener(this, new OnSuccessListener<InstanceIdResult>() {
                    @Override
                    public void onSuccess(InstanceIdResult instanceIdResult) {
                        String token = instanceIdResult.getToken();

                        Log.e(TAG, "FCM Token received");

                        if (token != null) {

                            FcmService fcmService = new FcmService(getBaseContext());
                            fcmService.onNewToken(token);

                        }
                    }


                });

        // This activity is the listener, so a required update reaches onUpdateRequired.
        UpdateChecker.UpdateCheckerBuilder builder = UpdateChecker.builder(this);
        builder.setListener(this);
        builder.buildAndCheck();

        agency = AppUtils.getAgency();

        // On this early return, presenter, tabPager, drawerToggle and the other views stay null.
        // onCreateOptionsMenu, onPostCreate, onSaveInstanceState and onWindowFocusChanged check
        // for that.
        if (agency == null) {
            Log.d(TAG, "No agency data cached. Running SplashActivity.");
            this.restartToSplash();
            return;
        }

        this.agency.attachActivity(this);

        lastActiveTime = System.currentTimeMillis();

        // init the presenter
        presenter = new AgencyFetcher(agency, this);

        // init the data loader
        AgencyCache cache = new AgencyCache(this, agency.getAgencyId());
        // Saved stops are loaded through the agency cache and resolved by the presenter. This
        // activity listens so it can show the saved and removed toasts.
        dataLoader = new SavedStopsManager(cache, presenter);
        dataLoader.addListener(this);

        // Server stop notifications report their results to this activity's toast and dialog
        // callbacks.
        pageUpdater = new ServerNotificationManager(this);
        pageUpdater.addListener(this);

        // The theme is set before the second setContentView, so the views found from here on are
        // inflated with it.
        setTheme(AppUtils.getTheme());
        setContentView(R.layout.activity_main);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setSelectedTabIndicatorColor(presenter.getThemeColor());
        AppUtils.setPrimaryColor(this, presenter.getThemeColor());
        // The tab indicator is 8 dp tall, converted to pixels by density. For example, density 2.0
        // gives 16 px, and the cast drops any fraction.
        float scale = getResources().getDisplayMetrics().density;
        int dpAsPixels = (int) (scale * 8.0f);
        tabLayout.setSelectedTabIndicatorHeight(dpAsPixels);
        // The tab manager reports fragment attach, show and hide events back to this activity.
        tabPager = new MainTabManager(tabLayout, findViewById(R.id.pager), getSupportFragmentManager(), this);
        tabPager.setFragmentListener(this);

        drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        leftDrawer = findViewById(R.id.left_drawer);

        drawerToggle = new DrawerToggle(drawerLayout);
        drawerLayout.addDrawerListener(drawerToggle);
        emptyRouteView = (TextView) findViewById(R.id.empty_route_view);
        routeList = (RecyclerView) findViewById(R.id.route_list);
        routeList.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        routeList.setLayoutManager(layoutManager);

        // Id -2 equals SpecialRouteId.ALLROUTES_ID, the value that onRouteIdSelected and the
        // restore step test for.
        Route allRoutesPlaceholder = new Route(MainActivity.this, -2, "All Routes",
                "All Routes", -2, null, Color.parseColor("#d4d4d4"), null, null, -2);

        routes = Arrays.asList(allRoutesPlaceholder);

        // The placeholder comes first, so position 0 of the drawer is always "All Routes" in this
        // mode. concatLists builds a new ArrayList, so the fixed-size routes list is not what the
        // adapter receives.
        List<Route> combinedAllRoutes = concatLists(routes, agency.getRoutes());

        adapter = new RouteAdapter(MainActivity.this, presenter,
                R.layout.route_list_item, combinedAllRoutes, false, MainActivity.this);


        routeList.setAdapter(adapter);


        // The list starts in all-routes mode, so the right (starred) button starts in the gray,
        // unselected shade.
        tintButton(R.id.segmentedRightButton, "#eaeaea");
        starredOnly = false;

        segmentedLeftButton = findViewById(R.id.segmentedLeftButton);
        // Switches back to all routes. The list is rebuilt from a fresh placeholder plus every
        // agency route, and the stored route is highlighted again; with nothing stored the id is
        // 0.
        segmentedLeftButton.setOnClickListener((View view) -> {
            starredOnly = false;
            tintSegmentedButtons(R.id.segmentedLeftButton, R.id.segmentedRightButton, "#ffffff", "#eaeaea");
            Route placeholder = new Route(MainActivity.this, -2, "All Routes",
                    "All Routes", -2, null, Color.parseColor("#d4d4d4"), null, null, -2);

            List<Route> combinedRoutes = concatLists(Arrays.asList(placeholder), agency.getRoutes());

            RouteAdapter routeAdapter = (RouteAdapter) routeList.getAdapter();
            int selectedRouteId = prefs.getInt("lastSelectedRouteID", 0);
            routeAdapter.setSelectionEnabled(starredOnly);
            updateRouteList(routeAdapter, combinedRoutes);
            routeAdapter.setPositionSelected(routeAdapter.findPositionOfId(selectedRouteId));
        });
        segmentedRightButton = findViewById(R.id.segmentedRightButton);
        // Switches to starred routes. With no favorites the list is hidden behind a message.
        // Otherwise the list holds only favorites, and the stored route is highlighted only if
        // findPositionOfId found it, meaning the result is not -1.
        segmentedRightButton.setOnClickListener((View view) -> {
            starredOnly = true;
            tintSegmentedButtons(R.id.segmentedLeftButton, R.id.segmentedRightButton, "#eaeaea", "#ffffff");

            RouteAdapter adapter = (RouteAdapter) routeList.getAdapter();
            adapter.setSelectionEnabled(starredOnly);

            AppUtils appUtils = new AppUtils();
            appUtils.setContext(MainActivity.this);
            // Favorite route ids kept by AppUtils are turned into Route objects by the presenter.
            List<Route> favoriteRoutes = presenter.findRoutes(appUtils.getFavoriteRoutes());
            int selectedRouteId = prefs.getInt("lastSelectedRouteID", 0);

            if (favoriteRoutes.size() == 0) {
                routeList.setVisibility(View.GONE);
                emptyRouteView.setVisibility(View.VISIBLE);
                emptyRouteView.setText(getString(R.string.no_starred_routes_message));
            } else {
                updateRouteList(adapter, favoriteRoutes);
                int position = adapter.findPositionOfId(selectedRouteId);
                if (position != -1) {
                    adapter.setPositionSelected(position);
                }
            }

        });

        // Registering this activity lets the presenter call showRoute and the other AgencyFetcher
        // callbacks.
        presenter.registerCallbacks(this);

        // Setup location helper
        locationHelper = new LocationHelper(this);
        locationHelper.addListener(presenter);
        if (AppUtils.hasPermission(this, android.Manifest.permission.ACCESS_FINE_LOCATION) &&
                AppUtils.hasPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION)) {
            locationHelper.connect();
        }

        // Request permission to access location services
        AppUtils.requestPermissions(this,
                new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION,
                        android.Manifest.permission.ACCESS_FINE_LOCATION},
                PERMISSION_REQUEST_CODE);

        toolbar = (Toolbar) findViewById(R.id.main_toolbar);
        // The toolbar must become the support action bar before getSupportActionBar returns it.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(agency.getName());
        actionBar.setBackgroundDrawable(new ColorDrawable(presenter.getThemeColor()));

        final Runnable timedUpdater = new Runnable() {
            @Override
            public void run() {
                // Every tick refreshes vehicle positions, arrivals of the selected stop (if any)
                // and the user's notifications.
                presenter.refreshVehicles();
                BusStop stop = presenter.getSelectedStop();
                if (stop != null) {
                    stop.loadArrivals();
                }
                pageUpdater.refreshNotifications();
            }
        };
        // The period is 5000 ms. onPause stops the task, and setRefreshActive starts or stops it
        // around the trip planner.
        refreshTimer = new RepeatingTask(5000);
        refreshTimer.addCallback(timedUpdater);
        refreshTimer.start();

        // Precedence is pending stop, then pending route, then the stored route. For example,
        // stopID 12 with routeId 3 selects stop 12 on route 3, and both are cleared so onResume
        // won't select it again.
        if (pendingStopId > -1) {
            presenter.selectStop(pendingStopId, pendingRouteId);
            pendingStopId = -1;
            pendingRouteId = -1;
        } else if (pendingRouteId > -1) {
            presenter.selectRoute(pendingRouteId);
            pendingRouteId = -1;
        } else {
            RouteAdapter routeAdapter = (RouteAdapter) routeList.getAdapter();
            int lastRouteId = prefs.getInt("lastSelectedRouteID", 0);
            // NOTFOUND is the getInt default, returned when no route has been stored yet. In both
            // cases the "All Routes" placeholder at position 0 is used.
            if (lastRouteId != SpecialRouteId.ALLROUTES_ID.getValue() && lastRouteId != SpecialRouteId.NOTFOUND.getValue()) {
                presenter.selectRoute(lastRouteId);
                routeAdapter.setPositionSelected(routeAdapter.findPositionOfId(lastRouteId));
            } else {
                Route allroutes = routes.get(0);
                presenter.selectAllRoutes(allroutes, 0);
                routeAdapter.setPositionSelected(0);
            }
        }

        Log.d(TAG, "Created");
        // Only now can the fragments that attached during setup be wired, so the flag is set just
        // before the call.
        created = true;
        initFragmentListeners();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // A missing presenter means onCreate redirected to the splash screen, so the menu is
        // skipped and the restart is repeated.
        if (presenter == null || menu == null || getMenuInflater() == null) {
            Log.d(TAG, "Data lost, restarting app");
            restartToSplash();
            return false;
        }
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);

        // Modify the items present based on the agency data
        menu.findItem(R.id.action_news).setVisible(!presenter.getTwitter().equals(""));
        menu.findItem(R.id.action_website).setVisible(!presenter.getWebsite().equals(""));
        menu.findItem(R.id.action_faq).setVisible(!presenter.getFaqUrl().equals(""));
        menu.findItem(R.id.action_riding).setVisible(!presenter.getRidingUrl().equals(""));
        menu.findItem(R.id.action_code).setVisible(!presenter.getCodeUrl().equals(""));
        menu.findItem(R.id.action_fares).setVisible(presenter.getFareCategory().length() > 5 || presenter.getFareText().length() > 5);
        // Always show this item
        menu.findItem(R.id.action_notification_feed);
        menu.findItem(R.id.action_hours).setVisible(presenter.getHours() != null && presenter.getHours().length() > 5);
        menu.findItem(R.id.action_settings);
        menu.findItem(R.id.action_notification_settings);
        MenuItem item_agencyswitcher = menu.findItem(R.id.action_agencyswitcher);
        menu.findItem(R.id.action_digital_payment).setVisible(!presenter.getDigitalPaymentUrl().equals(""));
        // The agency switcher is hidden only when exactly one agency id is configured.
        item_agencyswitcher.setVisible(AppConfig.agencyIds.length != 1);
        // The flag is cleared before the tutorial starts, so it runs on the first menu creation
        // only. Running it after inflation lets buildTutorialTargets look for the about item in
        // the toolbar.
        if (prefs.getBoolean("firstRunMain", true)) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("firstRunMain", false);
            editor.apply();

            showTutorial();
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Log.d(TAG, "Destroying");
        // The restart timer's thread and the location updates end with the activity.
        timer.cancel();
        if (locationHelper != null) {
            locationHelper.disconnect();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // onResume runs after this and acts on a new pending stop id; a route id that comes
        // without a stop is only used when onCreate runs.
        readIntentExtras(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Pass the event to ActionBarDrawerToggle, if it returns
        // true, then it has handled the app icon touch event
        if (drawerToggle.onOptionsItemSelected(item)) {
            if (drawerLayout.isDrawerOpen(Gravity.START)) {
                drawerLayout.closeDrawer(Gravity.START);
            } else {
                drawerLayout.openDrawer(Gravity.START);
            }
            return true;
        }
        // Handle your other action bar items...
        Intent intent;
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_feedback:
                DialogHelper.showFeedbackDialog(this, presenter);
                break;
            case R.id.action_about:
                DialogHelper.showAboutDialog(this);
                break;
            case R.id.action_settings:
                intent = new Intent(this, SettingsActivity.class);
                startActivity(intent);
                break;
            case R.id.action_notification_feed:
                intent = new Intent(this, NotificationFeedActivity.class);
                intent.putExtra("primaryColor", presenter.getThemeColor());
                startActivity(intent);
                break;
            case R.id.action_notification_settings:
                // This will take the user to the App notification settings directly
                startActivity(new Intent("android.settings.APP_NOTIFICATION_SETTINGS")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("android.provider.extra.APP_PACKAGE", getPackageName()));
                break;
            case R.id.action_riding:
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", presenter.getRidingUrl());
                intent.putExtra("primaryColor", presenter.getThemeColor());
                startActivity(intent);
                break;
            case R.id.action_website:
                try {
                    // Be sure we have a valid URL including the scheme prefix.
                    if (!URLUtil.isValidUrl(presenter.getWebsite())) {
                        Toast.makeText(this, "Website is not valid.", Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(presenter.getWebsite()));
                        startActivity(intent);
                    }
                } catch (ActivityNotFoundException exception) {
                    Toast.makeText(this, " You don't have any browser to open web page", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.action_news:
                intent = new Intent(this, NewsActivity.class);
                intent.putExtra("user", presenter.getTwitter());
                intent.putExtra("primaryColor", presenter.getThemeColor());
                startActivity(intent);
                break;
            case R.id.action_fares:
                intent = new Intent(this, FaresActivity.class);
                // The fare category string goes under "faresJson", next to the fare text that
                // onCreateOptionsMenu also checked.
                intent.putExtra("faresJson", presenter.getFareCategory());
                intent.putExtra("fareText", presenter.getFareText());
                intent.putExtra("primaryColor", presenter.getThemeColor());
                startActivity(intent);
                break;
            case R.id.action_digital_payment:
                try {
                    // Be sure we have a valid URL including the scheme prefix.
                    if (!URLUtil.isValidUrl(presenter.getDigitalPaymentUrl())) {

                        Toast.makeText(this, " This is not a valid link", Toast.LENGTH_LONG).show();
                    } else {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(presenter.getDigitalPaymentUrl()));
                        startActivity(intent);
                    }
                } catch (ActivityNotFoundException exception) {
                    Toast.makeText(this, " You don't have any browser to open web page", Toast.LENGTH_LONG).show();
                }
                break;
            case R.id.action_faq:
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", presenter.getFaqUrl());
                intent.putExtra("primaryColor", presenter.getThemeColor());
                startActivity(intent);
                break;
            case R.id.action_code:
                intent = new Intent(this, WebViewActivity.class);
                intent.putExtra("url", presenter.getCodeUrl());
                intent.putExtra("primaryColor", presenter.getThemeColor());
                startActivity(intent);
                break;
            case R.id.action_open_source_licenses:
                LicensesDialogFragment.showLicenses(this);
                break;
            case R.id.action_tutorial:
                showTutorial();
                break;
            case R.id.action_changelog:
                DialogHelper.showChangeLogDialog(this);
                break;
            case R.id.action_agencyswitcher:
                // The chosen agency id is written to "agencyID", and restartToSplash reads it back
                // to start that agency.
                AgencyListTask listTask = new AgencyListTask(this, -1, null, new AgencyListTask.AgencySelectionListener() {
                    @Override
                    public void onAgencySelected(int agencyId) {
                        Context context = getBaseContext();
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
                        SharedPreferences.Editor preferenceEditor = preferences.edit();

                        preferenceEditor.putInt("agencyID", agencyId);
                        preferenceEditor.apply();
                        restartToSplash();
                    }
                });
                listTask.execute();
                break;
            case R.id.action_hours:
                intent = new Intent(this, HoursActivity.class);
                intent.putExtra("primaryColor", presenter.getThemeColor());
                intent.putExtra("hours", presenter.getHours());
                startActivity(intent);
                break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "Pausing");

        // We pause the 15 minute screen timeout when the user leaves the app.
        timer.cancel();
        timer = new Timer();

        // Refresh stops while the activity is hidden. onResume starts it again through
        // setRefreshActive(false) when the trip planner is not showing.
        if (refreshTimer != null) {
            refreshTimer.stop();
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The toggle is null when onCreate went to the splash screen. Otherwise syncState makes
        // its indicator match the restored drawer state.
        if (drawerToggle != null) {
            drawerToggle.syncState();
        }
        poweredByLogoView = (LinearLayout) findViewById(R.id.powered_by_logo_view);
        // The powered-by logo is shown only for agency id 132. showFragment and hideFragment
        // toggle it for that agency too. agency is null when onCreate redirected to the splash
        // screen.
        if (agency != null && agency.getAgencyId() == 132) {
            poweredByLogoView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == PERMISSION_REQUEST_CODE) {
            // The fragment under the first tab's tag is cast to BusMapFragment. It gets the
            // my-location layer, and the location helper connects, whenever this request code
            // returns.
            BusMapFragment frag = (BusMapFragment) getSupportFragmentManager()
                    .findFragmentByTag(tabPager.getTabTag(0));
            if (frag != null) {
                frag.enableMyLocation();
            }

            if (locationHelper != null) {
                locationHelper.connect();

            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        Log.d(TAG, "Resuming");
        // Go to the map tab and show the stop from the notification
        if (this.pendingStopId > -1) {
            tabPager.setCurrentTab(0);

            presenter.selectStop(this.pendingStopId, this.pendingRouteId);
            this.pendingStopId = -1;
            this.pendingRouteId = -1;
        }
        // This pairs with onPause: outside the trip planner the restart timer is scheduled again
        // and refreshing resumes.
        if (!isTripPlannerShowing()) {
            setRefreshActive(false);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        if (presenter != null) {
            // This is restored as pendingRouteId in onCreate and then handed to presenter.selectRoute.
            // presenter is null when onCreate redirected to the splash screen.
            outState.putInt("routeId", presenter.getSelectedRoute().getRouteId());
        }
        // The trip planner bundle is saved so the subtitle from before the planner can still be
        // restored after recreation.
        outState.putBundle("stateChangeForTripPlanner", tripPlannerState);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Restart if the data is older than 15 minutes, unless the trip planner is showing. tabPager
        // is null when onCreate redirected to the splash screen.
        if (hasFocus && tabPager != null) {
            int currentTab = tabPager.getCurrentTab();
            // For example, if 16 minutes (960000 ms) have passed since onCreate, 960000 > 900000
            // and the app restarts through the splash screen.
            boolean stale = System.currentTimeMillis() - lastActiveTime > SCREEN_TIMEOUT;
            if (stale && !isTripPlannerShowing()) {
                restartToSplash();
            }
        }
    }

    @Override
    public void onCreateResult(AgencyFetcher.Listener listener) {

    }

    @Override
    public void hideStatus(AgencyFetcher.Listener listener) {

    }

    @Override
    public void showRoute(Route route, int color) {
        ActionBar actionBar = getSupportActionBar();
        // The long name goes in the action bar unless presenter.isMultiRouteSelected() is true. Then the subtitle
        // resource is shown instead.
        if (!presenter.isMultiRouteSelected()) {

            actionBar.setSubtitle(route.getLongName());
        } else {

            actionBar.setSubtitle(R.string.selecting_multiple_routes_subtitle);
        }
        // Closing the drawer after a route is shown returns the user to the content.
        drawerLayout.closeDrawer(leftDrawer);
    }

    @Override
    public void hideRoute(Route route, int color) {

    }

    @Override
    public void onRouteSelected(int position) {
        // Only one row stays highlighted: all selections are cleared before the new position is
        // set.
        adapter.clearSelections();
        adapter.setPositionSelected(position);
    }

    @Override
    public void onFragmentAttached(Fragment f) {
        attachedFragments.add(f);
        // A fragment comes again when its view is rebuilt: wire it (only it) again.
        resumedFragments.remove(f);
        initFragmentListeners();
    }

    @Override
    public void showFragment(Fragment f) {

        // Opening the trip planner locks the drawer, swaps the subtitle, and pauses both the
        // refresh task and the restart timer.
        if (f instanceof TripPlannerFragment) {
            setDrawerEnabled(false);
            setRefreshActive(true);
        }
        if (agency.getAgencyId() == 132) {
            poweredByLogoView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void showStop(BusStop stop, boolean multipleSelect) {
        // Do nothing
    }

    @Override
    public void onStopAdded(BusStop stop) {
        // Confirms a saved stop with its name followed by the "saved" string.
        Toast.makeText(this, (stop.getStopName() + " " + this.getString(R.string.saved)), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void hideFragment(Fragment f) {

        // Leaving the trip planner undoes showFragment: the drawer is unlocked, the earlier
        // subtitle returns, and the restart timer and refresh run again.
        if (f instanceof TripPlannerFragment) {
            setDrawerEnabled(true);
            setRefreshActive(false);
        }
        if (agency.getAgencyId() == 132) {
            poweredByLogoView.setVisibility(View.GONE);
        }
    }

    @Override
    public void onStopRemoved(BusStop stop) {
        Toast.makeText(this, (stop.getStopName() + " " + this.getString(R.string.removed)), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void showVehicles(List<Vehicle> vehicles) {
        // do nothing
    }

    @Override
    public void onStopUpdated(BusStop stop) {
        // Moves to the first tab before selecting the stop on its own route.
        tabPager.setCurrentTab(0);
        presenter.selectStop(stop.getStopId(), stop.routeId);
    }

    @Override
    public void onSavedStopsLoaded() {
    }

    @Override
    public void onDistancesChanged() {
    }

    @Override
    public void clear() {
    }

    @Override
    public void refresh() {
    }

    @Override
    public void onUpdateRequired() {
        // One update dialog is created lazily and reused. It is dismissed before show so that
        // repeated calls show it once instead of stacking.
        if (dialog == null) {
            dialog = DialogHelper.createUpdateDialog(this, this);
        }
        dialog.dismiss();
        dialog.show();
    }

    private void updateRouteList(RouteAdapter adapter, List<Route> routes) {
        emptyRouteView.setVisibility(View.GONE);
        routeList.setVisibility(View.VISIBLE);
        // The adapter's list is replaced in place and redrawn. Selections are cleared last, so
        // callers set the highlighted row afterwards.
        adapter.routes.clear();
        adapter.routes.addAll(routes);
        adapter.notifyDataSetChanged();
        adapter.clearSelections();
    }

    @Override
    public void onNotificationsChanged() {
        Toast.makeText(this, R.string.notification_created, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNotificationsLoaded(List<StopNotification> notifications) {
        // do nothing
    }

    @Override
    public void onCreateResult(ServerNotificationManager.CreateResult result) {
        // Shows the outcome of scheduling a stop notification in a dialog.
        DialogHelper.showScheduleResultDialog(this, result);
    }

    @Override
    public void onDeleteResult(boolean result) {
        // A successful delete shows a toast, and a failed one shows the error dialog.
        if (result) {
            Toast.makeText(this, R.string.notification_canceled, Toast.LENGTH_SHORT).show();
        } else {
            DialogHelper.showErrorDialog(this);
        }
    }

    private void tintButton(int buttonId, String buttonColor) {
        Drawable background;
        Button button = (Button) findViewById(buttonId);
        // The shape_rounded layer inside the rounded layer list is filled with the color.
        // Color.parseColor throws IllegalArgumentException for a malformed string.
        background = getResources().getDrawable(R.drawable.rounded);
        LayerDrawable layerDrawable = (LayerDrawable) background;
        GradientDrawable gradientDrawable = (GradientDrawable) layerDrawable.findDrawableByLayerId(R.id.shape_rounded);
        gradientDrawable.setColor(Color.parseColor(buttonColor));
        button.setBackground(background);
    }

    private void setDrawerEnabled(boolean enabled) {
        DrawerLayout dLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        DrawerToggle dtoggle = drawerToggle;
        Toolbar mToolbar = (Toolbar) findViewById(R.id.main_toolbar);
        ActionBar abar = getSupportActionBar();

        // Nothing changes unless the action bar, toggle and toolbar all exist.
        if (abar == null || dtoggle == null || mToolbar == null) {
            // do nothing
        } else {
            // Enabling unlocks the drawer, shows the hamburger indicator and puts back the
            // subtitle saved when the planner opened. Disabling locks the drawer closed and hides
            // the indicator and up arrow.
            if (enabled) {
                dLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                dtoggle.setDrawerIndicatorEnabled(true);
                dtoggle.syncState();
                abar.setHomeButtonEnabled(true);
                abar.setDisplayHomeAsUpEnabled(true);
                abar.setSubtitle(getRouteNameBeforeTripPlanner());
            } else {
                dLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                dtoggle.setDrawerIndicatorEnabled(false);
                dtoggle.syncState();
                abar.setDisplayHomeAsUpEnabled(false);
                // Save the current title so it can be restored later.
                CharSequence title = abar.getSubtitle();
                setRouteNameBeforeTripPlanner(title.toString());
                abar.setSubtitle(getString(R.string.trip_planner_title));
            }
        }
    }

    /**
     * Style for a segmented button.
     *
     * @param leftButtonId    The ID of the button on the left.
     * @param rightButtonId   the ID of the button on the right.
     * @param leftButtonColor the color of the first button, as a hex string.
     * @param rightButtonColor the color of the second button, as a hex string.
     */
    private void tintSegmentedButtons(int leftButtonId, int rightButtonId, String leftButtonColor, String rightButtonColor) {
        Drawable leftBackground;
        Drawable rightBackground;
        Button leftButton = (Button) findViewById(leftButtonId);
        Button rightButton = (Button) findViewById(rightButtonId);

        // Each button loads its own drawable from the resource, and each one is tinted before it
        // is set as that button's background.
        leftBackground = getResources().getDrawable(R.drawable.rounded);
        LayerDrawable leftLD = (LayerDrawable) leftBackground;
        GradientDrawable leftGD = (GradientDrawable) leftLD.findDrawableByLayerId(R.id.shape_rounded);
        rightBackground = getResources().getDrawable(R.drawable.rounded);
        LayerDrawable rightLD = (LayerDrawable) rightBackground;
        GradientDrawable rightGD = (GradientDrawable) rightLD.findDrawableByLayerId(R.id.shape_rounded);

        leftGD.setColor(Color.parseColor(leftButtonColor));
        leftButton.setBackground(leftBackground);
        rightGD.setColor(Color.parseColor(rightButtonColor));
        rightButton.setBackground(rightBackground);

    }

    /**
     * Combines multiple lists into one.
     *
     * @param lists one or more lists.
     * @param <T>   element type of the lists.
     * @return an aggregate of all lists, in order, as a single list.
     */
    public static <T> List<T> concatLists(List<T>... lists) {
        // Elements keep their order, list by list. With no arguments the result is an empty list,
        // and a null list throws from addAll.
        List<T> result = new ArrayList<>();
        for (List<T> list : lists) {
            result.addAll(list);
        }
        return result;
    }

    /**
     * Read extras from the intent, such as a stopId and routeId.
     *
     * @param intent the intent that started the activity.
     */
    private void readIntentExtras(Intent intent) {
        Bundle extras = intent.getExtras();
        // When extras exist, a missing key reads as -1. So an intent with a routeId but no stopID
        // also clears any pending stop.
        if (extras != null) {
            pendingStopId = extras.getInt("stopID", -1);
            pendingRouteId = extras.getInt("routeId", -1);
        }
    }

    /**
     * Set the route name we had before trip planner was initially called.
     *
     * @param routeName a string containing the current route's name.
     */
    private void setRouteNameBeforeTripPlanner(String routeName) {
        // A null name is stored as an empty string, so the restored subtitle is blank rather than
        // null.
        if (routeName == null) {
            routeName = "";
        }
        if (tripPlannerState == null) {
            tripPlannerState = new Bundle();
        }
        tripPlannerState.putCharSequence(ROUTE_NAME_BEFORE_TRIP_PLANNER, routeName);
    }

    /**
     * When active, cancels the 15 minute restart timer and stops the periodic refresh.
     * Otherwise schedules the restart and resumes refreshing and location updates.
     *
     * @param active whether the restart timer and refresh should be paused.
     */
    public void setRefreshActive(Boolean active) {
        if (active) {
            timer.cancel();
            timer = new Timer();
            if (refreshTimer != null) {
                refreshTimer.stop();
            }
        } else {
            // The task runs on the Timer's own thread after SCREEN_TIMEOUT, unless onPause or
            // setRefreshActive(true) cancels the timer first.
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    restartToSplash();
                }
            };
            timer.schedule(task, SCREEN_TIMEOUT);
            if (refreshTimer != null || locationHelper != null) {
                refreshTimer.start();
                locationHelper.connect();
            }

        }
    }



    /**
     * Special route ids. -2 marks the "All Routes" placeholder, and 0 is the getInt default, read
     * when no route has been stored.
     */
    public enum SpecialRouteId {
        ALLROUTES_ID (-2),
        NOTFOUND (0);

        private int value;
        /**
         * Filled once in the static block, mapping each constant's numeric value to the constant.
         */
        private static Map routesById = new HashMap();
        SpecialRouteId(int value) {
            this.value = value;
        }
        static {
            for (SpecialRouteId srId : SpecialRouteId.values()) {
                routesById.put(srId.value, srId);
            }
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Class that handles the drawer toggle button.
     */
    public class DrawerToggle extends ActionBarDrawerToggle {
        /**
         * The two string resources are the content descriptions ActionBarDrawerToggle uses for
         * opening and closing the drawer.
         */
        public DrawerToggle(DrawerLayout drawerLayout) {
            super(MainActivity.this, drawerLayout, R.string.drawer_open,
                    R.string.drawer_close);
        }

        /**
         * Reloads the starred route list when the drawer is opened.
         *
         * @param drawerView the drawer that was opened.
         */
        @Override
        public void onDrawerOpened(View drawerView) {
            RouteAdapter adapter = (RouteAdapter) routeList.getAdapter();
            // Only starred mode reloads, so routes starred since the last opening appear.
            // All-routes mode keeps its list, and unlike updateRouteList this reload leaves the
            // selections in place.
            if (starredOnly) {
                AppUtils appUtils = new AppUtils();
                appUtils.setContext(MainActivity.this.getApplicationContext());
                List<Route> favoriteRoutes = presenter.findRoutes(appUtils.getFavoriteRoutes());

                if (favoriteRoutes.size() == 0) {
                    routeList.setVisibility(View.GONE);
                    emptyRouteView.setVisibility(View.VISIBLE);
                    emptyRouteView.setText(getString(R.string.no_starred_routes_message));
                } else {
                    emptyRouteView.setVisibility(View.GONE);
                    routeList.setVisibility(View.VISIBLE);
                    adapter.routes.clear();
                    adapter.routes.addAll(favoriteRoutes);
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        public void onDrawerClosed(View drawerView) {
            // Do nothing currently.
            Log.d(TAG, "drawer closed");
        }
    }
}
