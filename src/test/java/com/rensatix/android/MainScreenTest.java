/*
 * Main screen tests reached through the splash against the agency stub: the route drawer and
 * favourites, the map, the refresh timer, the menu and its dialogs, the agency switcher and a
 * forced update. launch goes from the splash into a set-up MainActivity. settle moves the emulated
 * clock and lets background replies arrive. The other helpers read rows, preferences, the toolbar
 * menu, the map and the tutorial overlays. Several helpers are static so MainScreenRulesTest can
 * reuse them.
 */
package com.rensatix.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.material.tabs.TabLayout;
import com.rensatix.android.activities.MainActivity;
import com.rensatix.android.activities.SplashActivity;
import com.rensatix.android.fcm.FcmService;
import com.rensatix.android.stubs.StubServers;
import com.rensatix.android.testing.AppTestRunner;
import com.rensatix.android.util.AppUtils;
import com.rensatix.android.visalia.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The main screen, driven from the splash against the agency stub. The
 * runner also instruments MainActivity, so its System.currentTimeMillis() follows the emulated clock.
 */
@RunWith(MainScreenTest.Runner.class)
public class MainScreenTest {
    private static final Intent LAUNCHER = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);

    @Test
    public void routeDrawerShowsAndRemembersThePickedRoute() throws Exception {
        MainActivity main = launch(LAUNCHER).get();
        // A fresh launch lists the All Routes placeholder first, then the agency's three routes.
        assertEquals(List.of("All Routes", "1 Mooney", "2 Ben Maddox", "3 Court / Houston"), rows(main));
        // Row 2 is route 12, counting the placeholder as row 0.
        pick(main, 2); // the first pick of a fresh install
        assertEquals("2 Ben Maddox", main.getSupportActionBar().getSubtitle());
        // The picked route is saved under lastSelectedRouteID, which the next launch reads.
        assertEquals(12, prefs(main).getInt("lastSelectedRouteID", 0));
        List<Polyline> lines = map(main).getPolylines();
        assertFalse(lines.isEmpty());
        for (Polyline line : lines)
            assertEquals(0xff388e3c, line.getColor());
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).select();
        settle(500);
        assertEquals("https://transit.example.org/visalia/schedules/route-2",
                shadowOf((WebView) main.findViewById(R.id.scheduleWebView)).getLastLoadedUrl());

        // The right segment is the starred list; with no favourites the list hides and the empty
        // message shows instead.
        main.findViewById(R.id.segmentedRightButton).performClick();
        TextView empty = main.findViewById(R.id.empty_route_view);
        assertEquals(View.GONE, main.findViewById(R.id.route_list).getVisibility());
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(main.getString(R.string.no_starred_routes_message), empty.getText().toString());
        main.findViewById(R.id.segmentedLeftButton).performClick();
        settle(100);
        assertEquals(4, rows(main).size());

        // A second launch in the same test sees the saved preference and restores route 12 instead
        // of All Routes.
        MainActivity again = launch(LAUNCHER).get();
        assertEquals("2 Ben Maddox", again.getSupportActionBar().getSubtitle());
        assertEquals(List.of(12), ids(again.presenter.getDisplayedRoutes()));
    }

    @Test
    public void starOnTheMapTabFavouritesTheRoute() throws Exception {
        MainActivity main = launch(LAUNCHER).get();
        pick(main, 2);
        main.findViewById(R.id.segmentedRightButton).performClick();
        View star = main.findViewById(R.id.favorite_toggle_button);
        assertEquals(View.VISIBLE, main.findViewById(R.id.favoriteButtonContainer).getVisibility());
        // The star starts unselected because route 12 has not been starred yet.
        assertFalse(star.isSelected());

        star.performClick();
        assertTrue(star.isSelected());
        assertEquals(List.of(12), favourites(main));
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START, false); // reloads the starred list
        settle(500);
        assertEquals(View.GONE, main.findViewById(R.id.empty_route_view).getVisibility());
        assertEquals(List.of("2 Ben Maddox"), rows(main));

        // Unstarring updates the preference and the shown list at once, with no drawer reopen.
        star.performClick();
        settle(100);
        assertFalse(star.isSelected());
        assertEquals(List.of(), favourites(main));
        assertEquals(List.of(), rows(main));
    }

    @Test
    public void refreshesEveryFiveSecondsAndRestartsAfterFifteenMinutesAway() throws Exception {
        ActivityController<MainActivity> controller = launch(LAUNCHER);
        MainActivity main = controller.get();
        // Registering a push token makes the periodic refresh include the notification list
        // request for that token.
        Robolectric.setupService(FcmService.class).onNewToken("refresh-test-token");
        GoogleMap map = map(main);
        for (Marker marker : map.getMarkers())
            if ("Main & Mooney - 1 Mooney".equals(marker.getTitle()))
                map.clickMarker(marker);
        settle(500);
        // Counting requests first means only calls made by the refresh are checked.
        int before = StubServers.agency.requests().size();
        // Moving the clock 5 s fires one refresh; settle then waits for the replies.
        ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
        settle(2000);
        String calls = StubServers.agency.requests().subList(before, StubServers.agency.requests().size()).toString();
        // Vehicle requests cover all three routes because All Routes is still shown.
        assertTrue(calls, calls.contains("GET /vehicle/list?agencyID=1&routeIDs=11%2C12%2C13&"));
        assertTrue(calls, calls.contains("GET /eta/arrivaltimes?agencyID=1&stopID=1003&routeID=11&"));
        assertTrue(calls, calls.contains("GET /notification/list?regID=refresh-test-token&"));

        shadowOf(main).clearNextStartedActivities();
        // A focus change right after use must not restart anything.
        controller.windowFocusChanged(true);
        assertNull(shadowOf(main).getNextStartedActivity());
        controller.pause().stop();
        // 16 emulated minutes away is past the 15-minute limit, so regaining focus restarts at the
        // splash for the same agency.
        ShadowLooper.idleMainLooper(16, TimeUnit.MINUTES);
        controller.restart().resume().windowFocusChanged(true);
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(SplashActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(1, restart.getIntExtra("agencyID", 0));
        assertTrue(main.isFinishing());
    }

    @Test
    public void menuOpensTheAgencysPages() throws Exception {
        MainActivity main = launch(LAUNCHER).get();
        shadowOf(main).clearNextStartedActivities();
        int[] items = {R.id.action_news, R.id.action_website, R.id.action_faq, R.id.action_riding, R.id.action_code,
                R.id.action_fares, R.id.action_hours, R.id.action_notification_feed, R.id.action_settings,
                R.id.action_notification_settings, R.id.action_digital_payment};
        // Each entry is what the matching item in items must start: the target class's simple name
        // or the intent's action, then a space and its data.
        String[] expected = {"NewsActivity VisaliaTransit", "android.intent.action.VIEW https://transit.example.org/visalia",
                "WebViewActivity https://transit.example.org/visalia/faq",
                "WebViewActivity https://transit.example.org/visalia/how-to-ride",
                "WebViewActivity https://transit.example.org/visalia/code-of-conduct",
                "FaresActivity Transfers are free", "HoursActivity {", "NotificationFeedActivity null",
                "SettingsActivity null", "android.settings.APP_NOTIFICATION_SETTINGS com.rensatix.android.visalia",
                "android.intent.action.VIEW https://transit.example.org/visalia/pay"};
        for (int i = 0; i < items.length; i++) {
            assertTrue(menu(main).findItem(items[i]).isVisible());
            menu(main).performIdentifierAction(items[i], 0);
            Intent intent = shadowOf(main).getNextStartedActivity();
            // Implicit intents have no component, so their action stands in for the class name.
            String target = intent.getComponent() == null ? intent.getAction()
                    : intent.getComponent().getShortClassName().replaceAll(".*\\.", "");
            String data = intent.getData() != null ? intent.getData().toString() : null;
            // The URI is used when present; otherwise the first non-null of these extras is taken.
            for (String key : new String[]{"url", "user", "fareText", "hours", "android.provider.extra.APP_PACKAGE"})
                if (data == null)
                    data = intent.getStringExtra(key);
            // Compared with startsWith, so longer text such as full fares or hours JSON still
            // matches its prefix.
            assertTrue(target + " " + data, (target + " " + data).startsWith(expected[i]));
        }
    }

    @Test
    public void menuDialogsFeedbackAboutChangeLogLicencesTutorial() throws Exception {
        MainActivity main = launch(LAUNCHER).get();
        shadowOf(main).clearNextStartedActivities();
        String[][] mails = {{"dispatch@transit.example.org", "Rider concern"}, {"support@feedback.example", "App feature request"}};
        // Option 0 and option 1 of the feedback dialog each lead to a chooser that wraps a send
        // intent with its own address and subject.
        for (int option = 0; option < 2; option++) {
            menu(main).performIdentifierAction(R.id.action_feedback, 0);
            AlertDialog feedback = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(feedback).clickOnItem(option);
            feedback.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle(100);
            // The started intent is a chooser, and the mail intent is inside it under
            // EXTRA_INTENT.
            Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals(Intent.ACTION_SEND, mail.getAction());
            assertEquals(mails[option][0], mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
            assertEquals(mails[option][1], mail.getStringExtra(Intent.EXTRA_SUBJECT));
        }
        menu(main).performIdentifierAction(R.id.action_about, 0);
        assertEquals("Version 1.0.0", ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.versionTextView)).getText().toString());
        menu(main).performIdentifierAction(R.id.action_changelog, 0);
        assertTrue(((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.changeLogView)).getText().toString().contains("First release."));
        menu(main).performIdentifierAction(R.id.action_open_source_licenses, 0);
        // The licences dialog is shown through a fragment transaction, which only runs once the
        // looper is pumped.
        settle(100);
        assertEquals(main.getString(R.string.open_source_licenses), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        // One TapTargetView is already on the decor from the first-run tutorial; the menu item
        // adds a second.
        assertEquals(1, tutorialViews(main)); // the first run shows it by itself
        menu(main).performIdentifierAction(R.id.action_tutorial, 0);
        settle(100);
        assertEquals(2, tutorialViews(main));
    }

    @Test
    public void agencySwitcherRestartsWithThePickedAgency() throws Exception {
        MainActivity main = launch(LAUNCHER).get();
        shadowOf(main).clearNextStartedActivities();
        menu(main).performIdentifierAction(R.id.action_agencyswitcher, 0);
        settle(1000);
        AlertDialog choice = ShadowAlertDialog.getLatestAlertDialog();
        // Item 1 of the switcher is agency 2.
        assertEquals("Tulare Area Shuttle", shadowOf(choice).getItems()[1].toString());
        shadowOf(choice).clickOnItem(1);
        choice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle(100);
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(2, restart.getIntExtra("agencyID", 0));
        String asked = StubServers.agency.requests().stream().filter(r -> r.contains("/agency2/list?")).reduce((a, b) -> b).get();
        // The ids sent to the agency list request end with the last one, with no separator after
        // it.
        assertTrue(asked, asked.matches(".*agencyID=1%5E_2(&.*)?")); // no separator left at the end

        // The restart intent carries agencyID 2 into a new splash, which opens that agency.
        MainActivity tulare = launch(restart).get();
        assertEquals("Tulare Area Shuttle", tulare.getSupportActionBar().getTitle());
        // The next start from the launcher keeps the chosen agency.
        assertEquals("Tulare Area Shuttle", launch(LAUNCHER).get().getSupportActionBar().getTitle());
        Menu menu = menu(tulare);
        // Agency 2 lacks the data behind these items, so they are hidden, while the items it does
        // have stay visible.
        for (int hidden : new int[]{R.id.action_news, R.id.action_faq, R.id.action_riding, R.id.action_code,
                R.id.action_hours, R.id.action_digital_payment})
            assertFalse(menu.findItem(hidden).isVisible());
        for (int shown : new int[]{R.id.action_website, R.id.action_fares, R.id.action_agencyswitcher})
            assertTrue(menu.findItem(shown).isVisible());

        // None of the configured agencies left on the server: Ok switches to nothing.
        AppConfig.agencyIds = new int[]{98, 99};
        try {
            menu.performIdentifierAction(R.id.action_agencyswitcher, 0);
            settle(1000);
            AlertDialog empty = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(0, shadowOf(empty).getItems().length);
            shadowOf(tulare).clearNextStartedActivities();
            empty.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle(100);
            // Ok with nothing chosen starts no activity.
            assertNull(shadowOf(tulare).getNextStartedActivity());
        } finally {
            // Restored in finally so a failed assertion cannot leave the other tests with the
            // wrong agencies.
            AppConfig.agencyIds = new int[]{1, 2};
        }
    }

    @Test
    public void forcedUpdateDialogOpensTheStoreOrFinishes() throws Exception {
        // A minimum of 9.0.0 is above the installed 1.0.0, so the update dialog appears on launch.
        StubServers.agency.update(1, "{\"apps\":[{\"package\":\"com.rensatix.android.visalia\",\"minVersion\":\"9.0.0\"}]}");
        try {
            MainActivity main = launch(LAUNCHER).get();
            AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("New version available", shadowOf(update).getTitle());
            shadowOf(main).clearNextStartedActivities();
            update.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            settle(100);
            Intent store = shadowOf(main).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, store.getAction());
            assertEquals("https://play.google.com/store/apps/details?id=com.rensatix.android.visalia", store.getDataString());
            // Opening the store does not finish the screen; only the negative button does.
            assertFalse(main.isFinishing());
            update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
            settle(100);
            assertTrue(main.isFinishing());
        } finally {
            StubServers.agency.reset();
        }
    }

    /**
     * Adds MainActivity to Robolectric's instrumented classes, so its clock calls use the emulated
     * time that ShadowLooper moves. Without this the 15-minute restart could not be reached by
     * advancing the looper.
     */
    public static class Runner extends AppTestRunner {
        public Runner(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
            return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                    .addInstrumentedClass(MainActivity.class.getName()).build();
        }
    }

    /** Starts the splash with intent, as the launcher (or a restart) does, and the MainActivity it opens. */
    static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        // Up to 300 passes of 50 ms each give the splash about 15 s to start its next activity.
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, intent).setup().get();
        Intent next = null;
        for (int i = 0; i < 300 && next == null; i++) {
            settle(50);
            next = shadowOf(splash).getNextStartedActivity();
        }
        // setup creates and resumes MainActivity; the 1.5 s settle after it lets the first loads
        // and map callbacks finish.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        settle(1500);
        return main;
    }

    /** Runs what is due on the main thread, the clock moving along, while background work answers. */
    static void settle(long millis) throws InterruptedException {
        // Each pass moves the emulated clock 20 ms and sleeps 20 ms of real time, so background
        // threads can reply while due timers fire. The closing idle runs whatever those replies
        // posted.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        ShadowLooper.idleMainLooper();
    }

    static void pick(MainActivity main, int row) throws InterruptedException {
        ((RecyclerView) main.findViewById(R.id.route_list)).getChildAt(row).performClick();
        settle(300);
    }

    /** The route names the drawer shows. */
    static List<String> rows(MainActivity main) {
        RecyclerView list = main.findViewById(R.id.route_list);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++)
            rows.add(((TextView) list.getChildAt(i).findViewById(R.id.route_text)).getText().toString());
        return rows;
    }

    static List<Integer> ids(List<com.rensatix.android.model.Route> routes) {
        List<Integer> ids = new ArrayList<>();
        routes.forEach(route -> ids.add(route.getRouteId()));
        return ids;
    }

    static List<Integer> favourites(MainActivity main) {
        // A fresh AppUtils reads favourites through the activity's context, so it sees what the
        // screen stored.
        AppUtils favourites = new AppUtils();
        favourites.setContext(main);
        return favourites.getFavoriteRoutes();
    }

    static SharedPreferences prefs(MainActivity main) {
        return PreferenceManager.getDefaultSharedPreferences(main);
    }

    static Menu menu(MainActivity main) {
        // The items live on the toolbar's own menu, not an options menu.
        return ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu();
    }

    static int tutorialViews(MainActivity main) {
        ViewGroup decor = (ViewGroup) main.getWindow().getDecorView();
        int count = 0;
        // The tutorial overlays are found by class simple name among the decor's direct children.
        for (int i = 0; i < decor.getChildCount(); i++)
            if (decor.getChildAt(i).getClass().getSimpleName().equals("TapTargetView"))
                count++;
        return count;
    }

    static GoogleMap map(MainActivity main) throws InterruptedException {
        // The map page is the tab-0 fragment, found by the tag the pager gives it.
        Fragment page = main.getSupportFragmentManager().findFragmentByTag(main.tabPager.getTabTag(0));
        GoogleMap[] map = {null};
        ((SupportMapFragment) page.getChildFragmentManager().findFragmentByTag("googleMap")).getMapAsync(m -> map[0] = m);
        settle(100);
        return map[0];
    }
}
