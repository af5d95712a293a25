/*
 * Checks the app's push handling under Robolectric by building Firebase RemoteMessage bundles,
 * passing them to FcmService.onMessageReceived, and reading back both the pending list FcmService
 * stores and the notifications posted to the shadow NotificationManager. Other tests register a
 * token and a stop alert with the agency stub server, page, dismiss and undo rows in the
 * notification feed, and check that resuming an activity asks the server for messages created
 * since the stored "TS_SinceActive" second. The stub server and the app's preferences are shared
 * state, and the stub is reset after each test. Background work is awaited by waitFor, which pumps
 * the main looper between polls.
 */
package com.rensatix.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.RemoteMessage;
import com.rensatix.android.activities.MainActivity;
import com.rensatix.android.activities.NotificationFeedActivity;
import com.rensatix.android.activities.NotificationFeedDetailActivity;
import com.rensatix.android.activities.SplashActivity;
import com.rensatix.android.fcm.FcmService;
import com.rensatix.android.fcm.tasks.SinceNotificationsTask;
import com.rensatix.android.model.Message;
import com.rensatix.android.model.StopNotification;
import com.rensatix.android.stubs.StubServers;
import com.rensatix.android.testing.AppTestRunner;
import com.rensatix.android.visalia.R;

import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** Pushes, token registration, the notification feed, the catch-up on return. */
@RunWith(AppTestRunner.class)
@Config(qualifiers = "w360dp-h1200dp")
public class NotificationsTest {
    /**
     * Fixed sent time in milliseconds; tests add small offsets so each push gets its own time, and
     * for news pushes the message id is that time as text (SENT gives id "1700000000000").
     */
    private static final long SENT = 1_700_000_000_000L;
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void restore() throws Exception {
        // Clears the tokens, requests and messages the stub server collected, so one test's
        // traffic cannot satisfy another test's checks.
        StubServers.agency.reset();
    }

    @Test
    public void pushesBecomeNotifications() {
        FcmService service = firebaseService();
        service.onMessageReceived(news(SENT, "Holiday service"));
        // The pending list is what the service saved, so the stored title, topic and created time
        // are checked apart from what was shown.
        List<Message> pending = FcmService.loadNotifications(FcmService.PREFS_PENDING_LIST, app);
        assertEquals(1, pending.size());
        assertEquals("Holiday service", pending.get(0).getTitle());
        assertEquals("news", pending.get(0).getTopic());
        assertEquals(SENT, pending.get(0).getCreated());
        Notification shown = shown("Holiday service");
        // The saved intent of the notification's PendingIntent is what a tap would start.
        Intent open = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(String.valueOf(SENT), open.getStringExtra("message_id"));
        assertEquals("Body of Holiday service", open.getStringExtra("body"));
        assertEquals(SENT, open.getLongExtra("google.sent_time", 0));

        // A data-only push carrying stopID, routeID and message is shown as an "Alert" and opens
        // MainActivity, with the data key "routeID" arriving as the int extra "routeId".
        service.onMessageReceived(push(SENT, "stopID", "1002", "routeID", "11", "message", "Bus 7 arrives in 5 minutes"));
        Notification alert = shown("Alert");
        assertEquals("Bus 7 arrives in 5 minutes", alert.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        Intent main = shadowOf(alert.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(1002, main.getIntExtra("stopID", -1));
        assertEquals(11, main.getIntExtra("routeId", -1));
        // From Android 8 the channel's sound and vibration apply; the settings only reach older systems.
        NotificationChannel channel = app.getSystemService(NotificationManager.class).getNotificationChannel(alert.getChannelId());
        // The expected sound is a resource URI built from the package name and the raw resource
        // id.
        assertEquals("android.resource://" + app.getPackageName() + "/" + R.raw.notif_alert3, channel.getSound().toString());
        assertArrayEquals(new long[]{1000, 1000, 1000}, channel.getVibrationPattern());
    }

    /** A repeated message id is kept once; a typed message without a notification part takes its data's title and body. */
    @Test
    public void pushRules() {
        FcmService service = firebaseService();
        // The same sent time twice gives the same message id, so the second push must not add a
        // row.
        service.onMessageReceived(news(SENT, "Once"));
        service.onMessageReceived(news(SENT, "Once"));
        service.onMessageReceived(push(SENT + 1, "type", "news", "from", "/topics/news", "title", "Data only", "body", "No notification part"));
        List<Message> pending = FcmService.loadNotifications(FcmService.PREFS_PENDING_LIST, app);
        // Two rows: "Once" kept once, then the data-only message, in arrival order.
        assertEquals(2, pending.size());
        assertEquals("Data only", pending.get(1).getTitle());
        assertEquals("No notification part", pending.get(1).getBody());
    }

    @Test
    public void newTokenIsRegisteredAndListsItsAlerts() throws Exception {
        // nanoTime makes the token unique, so the contains check can only match this registration.
        String token = "token-" + System.nanoTime();
        firebaseService().onNewToken(token);
        // onNewToken registers without blocking, so the test polls the stub until the token
        // arrives.
        waitFor(() -> StubServers.agency.tokens().contains(token));
        // Creates a stop alert for that token straight through the stub's HTTP endpoint;
        // fetchNotifications must then return exactly that one alert.
        new URL(StubServers.agency.baseUrl() + "notification/create?stopID=1002&routeID=11&timediff=0&warning=5&audible=1&regID="
                + token).openStream().close();
        List<StopNotification> alerts = new ServerNotificationManager(Robolectric.buildActivity(Activity.class).get()).fetchNotifications();
        assertEquals(1, alerts.size());
        assertEquals(1002, alerts.get(0).stopId);
        assertEquals(11, alerts.get(0).routeId);
    }

    @Test
    public void feedPagesDismissesUndoesAndKeepsItsState() {
        FcmService service = firebaseService();
        service.onMessageReceived(news(SENT + 1, "One"));
        service.onMessageReceived(news(SENT + 2, "Two"));
        ActivityController<NotificationFeedActivity> visit = openFeed();
        // The feed lists newest first: SENT + 2 before SENT + 1.
        assertEquals(List.of("Two", "One"), rows(visit.get()));
        // The first visit is destroyed so that the next one reads the stored list again.
        visit.pause().stop().destroy();
        String[] more = {"Three", "Four", "Five"};
        for (int i = 0; i < more.length; i++)
            service.onMessageReceived(news(SENT + 3 + i, more[i]));

        visit = openFeed();
        NotificationFeedActivity feed = visit.get();
        // With five messages only three show, followed by a "Load more" row; rows reads that row's
        // own text because it has no title view.
        assertEquals(List.of("Five", "Four", "Three", "Load more"), rows(feed));
        // Position 3 is the Load more row; tapping it appends the two older messages.
        row(feed, 3).findViewById(R.id.loadmore).performClick();
        assertEquals(List.of("Five", "Four", "Three", "Two", "One"), rows(feed));
        row(feed, 0).findViewById(R.id.delete_layout).performClick();
        assertEquals(List.of("Four", "Three", "Two", "One"), rows(feed));
        // Undo puts the dismissed "Five" back at its former place.
        feed.findViewById(R.id.undoButton).performClick();
        assertEquals(List.of("Five", "Four", "Three", "Two", "One"), rows(feed));
        // After the undo, position 2 is "Three".
        View delete = row(feed, 2).findViewById(R.id.delete_layout);
        delete.performClick();
        delete.performClick(); // tapped again while the row goes
        row(feed, 0).findViewById(R.id.delete_layout).performClick();
        // Three and Five are gone, while Two is still present, so the second tap on the
        // disappearing row removed nothing more.
        assertEquals(List.of("Four", "Two", "One"), rows(feed));

        // Row 0 is now "Four"; tapping its front opens the detail screen, whose intent is taken
        // from the shadow activity.
        row(feed, 0).findViewById(R.id.front_layout).performClick();
        NotificationFeedDetailActivity detail = Robolectric.buildActivity(NotificationFeedDetailActivity.class,
                shadowOf(feed).getNextStartedActivity()).setup().get();
        assertEquals("Four", text(detail, R.id.notificationDetailTitle));
        assertEquals("Body of Four", text(detail, R.id.notificationDetail));
        // "Four" was sent at SENT + 3 + 1, shown in this format followed by " -".
        assertEquals(new SimpleDateFormat("h:mm aa M/dd/yy").format(new Date(SENT + 4)) + " -", text(detail, R.id.notificationDetailTime));
        // The stored topic "news" is shown as "News".
        assertEquals("News", text(detail, R.id.notificationDetailTopic));

        visit.pause().stop().destroy();
        // The dismissals survive closing and reopening the feed.
        assertEquals(List.of("Four", "Two", "One"), rows(openFeed().get()));
    }

    @Test
    public void returnFromBackgroundFetchesMissedMessages() throws Exception {
        // Pausing, waiting a second, then resuming and pausing again makes the app record the time
        // it was last active.
        ActivityController<Activity> screen = Robolectric.buildActivity(Activity.class).setup();
        screen.pause();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        screen.resume();
        screen.pause();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        long lastActive = PreferenceManager.getDefaultSharedPreferences(app).getLong("TS_SinceActive", 0);
        // The stored time is in seconds, as the comparison with currentTimeMillis / 1000 below
        // shows.
        assertTrue(lastActive > 0);
        // Posting only after the clock has moved past lastActive keeps the new message later than
        // the since-time the request carries.
        waitFor(() -> System.currentTimeMillis() / 1000 > lastActive);
        long id = StubServers.agency.postMessage(1, "Detour", "Stop moved", "alerts");
        screen.resume();
        waitFor(() -> !FcmService.loadNotifications(FcmService.PREFS_PENDING_LIST, app).isEmpty());
        // The catch-up request must name agency 1 and use lastActive, in seconds, as its created
        // bound.
        assertTrue(StubServers.agency.requests().stream().anyMatch(r -> r.contains("since?agency_id=1&created=" + lastActive + "&")));
        List<Message> pending = FcmService.loadNotifications(FcmService.PREFS_PENDING_LIST, app);
        assertEquals(1, pending.size());
        // The stored message id is the stub's numeric id as text.
        assertEquals(String.valueOf(id), pending.get(0).getMessageId());
        assertEquals("Detour", pending.get(0).getTitle());
    }

    /** Entries without a field are skipped, a message already pending is not added twice. */
    @Test
    public void missedMessageRules() {
        long now = System.currentTimeMillis() / 1000;
        // Three entries: id 7 complete, id 8 without a title, and id 7 again as a duplicate.
        StubServers.agency.update(1, "{'messages':[{'message_id':7,'title':'A','body':'B','topic':'t','created':" + now
                + "},{'message_id':8,'body':'B','topic':'t','created':" + now + "},{'message_id':7,'title':'A','body':'B','topic':'t','created':" + now + "}]}");
        // Asks for messages created in the last ten seconds, which covers all three entries.
        new SinceNotificationsTask(app, now - 10).execute();
        waitFor(() -> !FcmService.loadNotifications(FcmService.PREFS_PENDING_LIST, app).isEmpty());
        List<Message> pending = FcmService.loadNotifications(FcmService.PREFS_PENDING_LIST, app);
        assertEquals(1, pending.size());
        // The server's created seconds are stored as milliseconds (now * 1000).
        assertEquals(new Message("7", "A", "B", "t", false, now * 1000), pending.get(0));
    }

    /** Firebase starts the service; MainActivity has set up its helpers before any message arrives. */
    private FcmService firebaseService() {
        // initServices must run before the service is created, as MainActivity would have done.
        FcmService.initServices(app);
        return Robolectric.setupService(FcmService.class);
    }

    /** A data message as Firebase delivers it: keys and values, sent at sentTime. */
    private static RemoteMessage push(long sentTime, String... data) {
        // data holds key, value pairs, so its length must be even; an odd count would index past
        // the end.
        Bundle bundle = new Bundle();
        for (int i = 0; i < data.length; i += 2)
            bundle.putString(data[i], data[i + 1]);
        // Always added as a long, the type the tests read back through getLongExtra.
        bundle.putLong("google.sent_time", sentTime);
        return new RemoteMessage(bundle);
    }

    /** An agency message to the "news" topic, with a notification part. */
    private static RemoteMessage news(long sentTime, String title) {
        return push(sentTime, "type", "news", "from", "/topics/news", "gcm.n.e", "1", "gcm.notification.title", title,
                "gcm.notification.body", "Body of " + title);
    }

    /** The notification shown last with this title, checked to be on a channel that exists. */
    private Notification shown(String title) {
        // Each match replaces the previous one, so the last notification posted with this title
        // wins.
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        Notification found = null;
        for (Notification n : shadowOf(manager).getAllNotifications())
            if (title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                found = n;
        assertNotNull("no notification " + title, found);
        // Also asserts that the notification's channel exists in the manager.
        assertNotNull(manager.getNotificationChannel(found.getChannelId()));
        return found;
    }

    /** Opens the feed as the main screen's menu does. */
    private ActivityController<NotificationFeedActivity> openFeed() {
        // The colour extra is needed: the feed opened without extras finishes at once, as
        // SideScreensTest shows.
        Intent intent = new Intent(app, NotificationFeedActivity.class).putExtra("primaryColor", 0xff0061a8);
        ActivityController<NotificationFeedActivity> visit = Robolectric.buildActivity(NotificationFeedActivity.class, intent).setup();
        // Lets the feed's list load and bind before rows are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return visit;
    }

    private static View row(NotificationFeedActivity feed, int position) {
        // findViewHolderForAdapterPosition gives null for rows that are not laid out; the tall
        // screen set in @Config keeps every row on screen.
        return feed.recyclerView.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The titles of the feed's rows, and the Load more button's text. */
    private static List<String> rows(NotificationFeedActivity feed) {
        // Lets pending adapter changes and removals finish first.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        RecyclerView list = feed.recyclerView;
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View row = row(feed, i);
            TextView title = row.findViewById(R.id.notificationTitle);
            // The Load more row has no title view, so the row itself is read as a TextView.
            rows.add(String.valueOf((title != null ? title : (TextView) row).getText()));
        }
        return rows;
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Runs the main looper while background tasks and the stub server answer, until done holds. */
    private static void waitFor(BooleanSupplier done) {
        // At most 500 rounds of 20 ms, about ten seconds, before the final assert fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(done.getAsBoolean());
    }
}
