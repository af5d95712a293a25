/*
 * Opens each side screen as a user would: fromMenu launches SplashActivity, follows the intent it
 * starts into MainActivity, taps a toolbar item and returns the intent that tap started, which
 * Robolectric then builds. The screen's views are read back as strings joined by " | " and
 * compared with the agency stub's data. Other tests build intents by hand with JSON extras to
 * check the fare and hours parsing rules, the accordion keeping one group open, and the settings
 * toggles read through alertChoices, and that screens opened without extras finish. settle and tap
 * idle the looper so that asynchronous loads and header animations finish before anything is read.
 */
package com.rensatix.android;

import static com.rensatix.android.testing.AppRun.nextStarted;
import static com.rensatix.android.testing.AppRun.settle;
import static com.rensatix.android.testing.AppRun.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.rensatix.android.activities.FaresActivity;
import com.rensatix.android.activities.HoursActivity;
import com.rensatix.android.activities.MainActivity;
import com.rensatix.android.activities.NewsActivity;
import com.rensatix.android.activities.NotificationFeedActivity;
import com.rensatix.android.activities.NotificationFeedDetailActivity;
import com.rensatix.android.activities.SettingsActivity;
import com.rensatix.android.activities.SplashActivity;
import com.rensatix.android.activities.WebViewActivity;
import com.rensatix.android.testing.AppTestRunner;
import com.rensatix.android.visalia.R;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The side screens MainActivity's menu opens, against the stub servers. */
@RunWith(AppTestRunner.class)
public class SideScreensTest {

    @Test
    public void faresShowEachFareCategoryWithItsPricesAndTheFareText() throws Exception {
        // The accordion alternates header views at even child indexes with ListViews at odd ones.
        Activity fares = Robolectric.buildActivity(FaresActivity.class, fromMenu(R.id.action_fares)).setup().get();
        ViewGroup accordion = fares.findViewById(R.id.accordion);
        assertEquals(List.of("Fixed route", "Passes", "More info"), headers(accordion));
        // The first row of a group is its untitled description; priced rows read "Title ($price) |
        // description".
        assertEquals(List.of("Exact fare only;\ndrivers carry no change.", "Adult ($1.50) | Ages 18 to 64",
                "Senior / Disabled ($0.75) | With a reduced fare card", "Child under 5 (Free) | With a paying adult"),
                rows((ListView) accordion.getChildAt(1)));
        assertEquals(List.of("Day pass ($3.50) | Unlimited rides until the end of service",
                "31-day pass ($45.00) | Unlimited rides for 31 days from first use"), rows((ListView) accordion.getChildAt(3)));
        assertEquals(List.of("Transfers are free for 60 minutes.\nAsk the driver for a transfer slip when you pay."),
                rows((ListView) accordion.getChildAt(5)));
        // A row view that showed the untitled description, recycled for a priced row.
        ListView fixed = (ListView) accordion.getChildAt(1);
        // Row 0's view is passed back as the recycled view for row 1, which must then show only
        // row 1's title and description.
        View recycled = fixed.getAdapter().getView(0, null, fixed);
        assertEquals(List.of("Adult ($1.50)", "Ages 18 to 64"), texts(fixed.getAdapter().getView(1, recycled, fixed)));

        // Groups start collapsed at zero height until their header is tapped.
        assertEquals(0, accordion.getChildAt(1).getHeight());
        tap(accordion.getChildAt(0));
        assertTrue(texts(accordion.getChildAt(1)).contains("Adult ($1.50)"));
    }

    @Test
    public void hoursListTheSevenWeekdaysWithOpeningHoursOrClosed() throws Exception {
        Activity hours = Robolectric.buildActivity(HoursActivity.class, fromMenu(R.id.action_hours)).setup().get();
        String weekday = "06:00 AM - 09:00 PM";
        // Sunday has no opening hours in the stub data and shows Closed.
        assertEquals(List.of("Sunday | Closed", "Monday | " + weekday, "Tuesday | " + weekday, "Wednesday | " + weekday,
                "Thursday | " + weekday, "Friday | " + weekday, "Saturday | 08:30 AM - 06:00 PM"),
                rows(hours.findViewById(R.id.hours_list_view)));
    }

    @Test
    public void newsListsTheAccountsRecentPostsWithoutRepliesWithTheirDates() throws Exception {
        Intent intent = fromMenu(R.id.action_news);
        // before and after bracket the load; the stub's posts are given minutes ago, and either
        // end is accepted in case a minute boundary falls between them.
        long before = System.currentTimeMillis() - 1000;
        Activity news = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
        ListView list = news.findViewById(R.id.tweetListView);
        // The posts load in the background, so this polls up to about ten seconds for the adapter.
        for (int i = 0; i < 500 && list.getAdapter() == null; i++)
            settle(20);
        long after = System.currentTimeMillis();
        List<String> rows = rows(list);
        String[] texts = {"Route 3 buses board at Court & Houston while Court & Murray is closed for street work.",
                "Day passes are now $3.50 and are sold on every bus.", "Buses run a Sunday schedule on Monday for the holiday."};
        long[] minutesAgo = {35, 600, 2900};
        assertEquals(texts.length, rows.size());
        for (int i = 0; i < texts.length; i++) {
            long ago = TimeUnit.MINUTES.toMillis(minutesAgo[i]);
            assertTrue(rows.get(i), rows.get(i).equals(texts[i] + " | " + date(news, before - ago))
                    || rows.get(i).equals(texts[i] + " | " + date(news, after - ago)));
        }

        // An account the server does not know: told, not shown as an empty list.
        intent.putExtra("user", "NoSuchAccount");
        news = Robolectric.buildActivity(NewsActivity.class, intent).setup().get();
        for (int i = 0; i < 500 && ShadowToast.getLatestToast() == null; i++)
            settle(20);
        // An unknown account shows the connection error toast and leaves the list without an
        // adapter.
        assertEquals(news.getString(R.string.connection_error), ShadowToast.getTextOfLatestToast());
        assertNull(((ListView) news.findViewById(R.id.tweetListView)).getAdapter());
    }

    @Test
    public void webPagesShowTheAgencyPageInTheAgencyColour() throws Exception {
        Activity web = Robolectric.buildActivity(WebViewActivity.class, fromMenu(R.id.action_faq)).setup().get();
        WebView page = (WebView) ((ViewGroup) web.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("https://transit.example.org/visalia/faq", shadowOf(page).getLastLoadedUrl());
        // The action bar container keeps its colour in the private field mBackground, read here by
        // reflection.
        ColorDrawable bar = ReflectionHelpers.getField(web.findViewById(R.id.action_bar_container), "mBackground");
        assertEquals(0xFF1565C0, bar.getColor());
        // The home button closes the page.
        shadowOf(web).clickMenuItem(android.R.id.home);
        assertTrue(web.isFinishing());
    }

    @Test
    public void settingsChangeTheSoundAndVibrationThatStopAlertsRead() throws Exception {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class, fromMenu(R.id.action_settings)).setup().get();
        // Lets the preference list lay out before rows are clicked.
        settle(100);
        ListView list = settings.findViewById(android.R.id.list);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        // Defaults before any change: sounds on, default sound off, vibrate on.
        assertEquals("sounds true, default false, vibrate true", alertChoices(prefs));
        clickPreference(list, "useDefaultSound");
        clickPreference(list, "vibrate");
        assertEquals("sounds true, default true, vibrate false", alertChoices(prefs));
        clickPreference(list, "soundsOn");
        assertEquals("sounds false, default true, vibrate false", alertChoices(prefs));
    }

    @Test
    public void fareRulesAndTheAccordionKeepingOneGroupOpen() throws Exception {
        // The JSON uses single quotes; the screen is given its fare data, text and colour directly
        // rather than through the menu.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FaresActivity.class)
                .putExtra("faresJson", "[{'title':'Cash','description':'Exact','fare':[{'title':'Adult','price':2,"
                        + "'description':'Any age'},{'title':'Broken','description':'no price'},{'title':'Late',"
                        + "'price':1,'description':'never listed'}]},{'title':'Passes','description':'','fare':[]}]")
                .putExtra("fareText", "Note").putExtra("primaryColor", 0xFFFFB300);
        Activity fares = Robolectric.buildActivity(FaresActivity.class, intent).setup().get();
        ViewGroup accordion = fares.findViewById(R.id.accordion);
        // fareText under 5 characters adds no group; a description of 5 characters is dropped;
        // a fare without a price ends its group's rows.
        assertEquals(List.of("Cash", "Passes"), headers(accordion));
        // The price 2 is shown with two decimals as "$2.00"; Broken has no price, so Late after it
        // never appears.
        assertEquals(List.of("Adult ($2.00) | Any age"), rows((ListView) accordion.getChildAt(1)));

        // Indexes 1 and 3 are the ListViews under the Cash and Passes headers.
        View cash = accordion.getChildAt(1), passes = accordion.getChildAt(3);
        tap(accordion.getChildAt(0));
        assertTrue(cash.getHeight() > 0);
        // Opening Passes collapses Cash, so at most one group is open.
        tap(accordion.getChildAt(2));
        assertEquals(0, cash.getHeight());
        assertTrue(passes.getHeight() > 0);
        // Tapping the open group's header again closes it.
        tap(accordion.getChildAt(2));
        assertEquals(0, passes.getHeight());

        // Without fare data, only the fare text.
        intent.removeExtra("faresJson");
        intent.putExtra("fareText", "Transfers are free.");
        accordion = Robolectric.buildActivity(FaresActivity.class, intent).setup().get().findViewById(R.id.accordion);
        // "Transfers are free." is long enough to form the More info group, and with no faresJson
        // it is the only group.
        assertEquals(List.of("More info"), headers(accordion));
    }

    /** Each calls through to super.onCreate (else Android throws SuperNotCalledException) and finishes. */
    @Test
    public void sideScreensOpenedWithoutExtrasCloseQuietly() {
        for (Class<? extends Activity> screen : List.of(HoursActivity.class, NewsActivity.class,
                NotificationFeedActivity.class, NotificationFeedDetailActivity.class)) {
            // Only create is run; with no extras each screen must finish during onCreate.
            Activity activity = Robolectric.buildActivity(screen).create().get();
            // Activity sets mCalled when super.onCreate runs.
            assertTrue(screen.getSimpleName(), ReflectionHelpers.<Boolean>getField(activity, "mCalled"));
            assertTrue(screen.getSimpleName(), activity.isFinishing());
        }
    }

    @Test
    public void hoursRulesForHalfGivenAndUnreadableTimes() {
        // Monday has no closing time, Tuesday's closing time cannot be read, and Wednesday has
        // both times.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HoursActivity.class).putExtra("primaryColor", 0xFF1565C0)
                .putExtra("hours", "{'monOpen':'06:00:00','tueOpen':'06:00:00','tueClose':'late','wedOpen':'07:15:00','wedClose':'19:45:00'}");
        Activity hours = Robolectric.buildActivity(HoursActivity.class, intent).setup().get();
        ListView list = hours.findViewById(R.id.hours_list_view);
        // An opening time alone is not enough: Monday shows Closed, Tuesday shows its opening
        // followed by an empty end, and Wednesday shows 12-hour times.
        assertEquals(List.of("Sunday | Closed", "Monday | Closed", "Tuesday | 06:00 AM - ", "Wednesday | 07:15 AM - 07:45 PM",
                "Thursday | Closed", "Friday | Closed", "Saturday | Closed"), rows(list));
        int darkBlue = hours.getColor(R.color.dark_blue);
        // Row 3, Wednesday, has hours and uses dark blue; row 1, Monday, is Closed and does not.
        assertEquals(darkBlue, hourLabel(list, 3).getCurrentTextColor());
        assertNotEquals(darkBlue, hourLabel(list, 1).getCurrentTextColor());
    }

    @Test
    public void defaultSoundCannotBeChosenWhileSoundsAreOff() {
        Activity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        ListView list = settings.findViewById(android.R.id.list);
        clickPreference(list, "soundsOn");
        // With sounds off, the tap on useDefaultSound leaves it false.
        clickPreference(list, "useDefaultSound");
        assertEquals("sounds false, default false, vibrate true",
                alertChoices(PreferenceManager.getDefaultSharedPreferences(settings)));
    }

    /**
     * Launches the app from SplashActivity against the agency stub, picks the menu item in
     * MainActivity's toolbar (which the agency's data must show) and returns the Intent it started.
     */
    private static Intent fromMenu(int itemId) throws InterruptedException {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launcher).setup().get();
        Intent next = nextStarted(splash);
        assertNotNull("SplashActivity started nothing", next);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // Gives MainActivity time to load the agency data that decides which menu items are
        // visible.
        settle(300);
        // Drops activities started during setup, so the next started activity is the one the menu
        // item started.
        shadowOf(main).clearNextStartedActivities();
        MenuItem item = ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().findItem(itemId);
        assertTrue(item.isVisible());
        ((Toolbar) main.findViewById(R.id.main_toolbar)).getMenu().performIdentifierAction(itemId, 0);
        Intent started = shadowOf(main).getNextStartedActivity();
        assertNotNull("the menu item started nothing", started);
        return started;
    }

    /** The helper's reads: prefs.getBoolean("soundsOn", true), ("useDefaultSound", false), ("vibrate", true). */
    private static String alertChoices(SharedPreferences prefs) {
        // Uses the same defaults as the helper reads, so an unset key prints as its default.
        return "sounds " + prefs.getBoolean("soundsOn", true) + ", default " + prefs.getBoolean("useDefaultSound", false)
                + ", vibrate " + prefs.getBoolean("vibrate", true);
    }

    /** A tap on the settings row of the preference with that key. */
    private static void clickPreference(ListView list, String key) {
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++)
            if (key.equals(((Preference) adapter.getItem(i)).getKey())) {
                // A fresh row view is built for the click, with the adapter's position and id.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
                ShadowLooper.idleMainLooper();
                return;
            }
        throw new AssertionError("no preference " + key);
    }

    private static String date(Context context, long millis) {
        Date date = new Date(millis);
        // Long date plus time in the device's format, the form the news rows use.
        return DateFormat.getLongDateFormat(context).format(date) + ", " + DateFormat.getTimeFormat(context).format(date);
    }

    /** Taps an accordion header and lets the 300 ms change run and lay out. */
    private static void tap(View header) {
        header.performClick();
        // Idling 500 ms covers the header animation; the second idle runs whatever it queued, such
        // as the layout pass.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        ShadowLooper.idleMainLooper();
    }

    private static TextView hourLabel(ListView list, int position) {
        // A freshly built row view, so the label colour comes from binding that position alone.
        return list.getAdapter().getView(position, null, list).findViewById(R.id.hours_hour_label);
    }

    private static List<String> headers(ViewGroup accordion) {
        List<String> headers = new ArrayList<>();
        // Only even children are headers; each header's texts are joined like rows.
        for (int i = 0; i < accordion.getChildCount(); i += 2)
            headers.add(String.join(" | ", texts(accordion.getChildAt(i))));
        return headers;
    }

    /** Each row the list's adapter gives, as its shown texts joined by " | ". */
    private static List<String> rows(ListView list) {
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            rows.add(String.join(" | ", texts(list.getAdapter().getView(i, null, list))));
        return rows;
    }
}
