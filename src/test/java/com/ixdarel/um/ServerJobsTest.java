/*
 * Runs the controller's server jobs (fetch, login, endpoint registration, logout and version
 * check) against the HTTPS server from ServerTestBase, and checks stored rows, the request
 * parameters the server recorded, the tab screens and their dialogs. Replies come back on other
 * threads through a Dispatcher, so tests collect them into a thread-safe list and poll it with
 * waitFor. The later tests cover failures: an expired access key, a reply that is not JSON, no
 * network, and a version check answered after its screen has closed.
 */
package com.ixdarel.um;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.controller.MessageController;
import app.events.Dispatcher;
import app.events.Event;
import app.message.db.MessageDatabase;
import app.prefs.AppPreferences;
import app.util.MessageUtils;

import com.google.android.material.tabs.TabLayout;
import com.ixdarel.um.activities.TabActivity;
import com.ixdarel.um.application.NBCApplication;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import messageserver.MessageServer;

import org.json.JSONException;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServerJobsTest extends ServerTestBase {

    /**
     * Every event's data is added whatever the event is, so tests tell success from failure by the
     * type of the first reply.
     */
    private static Dispatcher collect(List<Object> replies) {
        return new Dispatcher() {
            @Override
            public void onEvent(Event event, Object data) {
                replies.add(data);
            }
        };
    }

    private MessageController controller() {
        return NBCApplication.getCoreManager();
    }

    private void fetch() {
        // CopyOnWriteArrayList, because the dispatcher adds from a worker thread while the test
        // thread reads.
        List<Object> replies = new CopyOnWriteArrayList<>();
        controller().fetchMessagesWithAccessKey(app, collect(replies));
        waitFor("a fetch", () -> !replies.isEmpty());
    }

    /**
     * Example: times 1,199,400 ms apart give 19.99 minutes, which rounds to 20; which time is
     * later does not matter.
     */
    private static long minutesBetween(String utc, long millis) {
        // parseDate keeps the current milliseconds, so the difference is rounded to whole minutes.
        return Math.round(Math.abs(MessageUtils.parseDate(utc).getTime() - millis) / 60000.0);
    }

    @Test
    public void fetchedMessagesAreStoredWithTheWindowAndListed() throws Exception {
        server.sendMessage("Water main break", "<p>Avoid the lobby</p>", "nbc", false);
        // Three-byte characters that cross the reader's chunk boundaries.
        String drill = "<p>" + "€".repeat(3000) + "</p>";
        String drillId = server.sendMessage("Fire drill", drill, "nbc", false).get("messageId");
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, login()).setup().get();
        // getMessageCount returns text, hence the comparison with "2".
        waitFor("the stored messages", () -> "2".equals(MessageDatabase.messageDao.getMessageCount()));
        assertTrue("the body came back whole", drill.equals(MessageDatabase.messageDao.findByMessageId(drillId).getBody()));
        Map<String, String> first = server.getLastMessageRequest();
        // The first request asks from 30 days back (30 * 86400000 ms), within a minute, and has no
        // per-server date_ keys.
        assertTrue(minutesBetween(first.get("date"), System.currentTimeMillis() - 30 * 86400000L) <= 1);
        assertFalse(first.keySet().stream().anyMatch(key -> key.startsWith("date_")));

        fireRefreshAlarm();
        ListView list = tabs.findViewById(android.R.id.list);
        // The adapter holds three rows; the two messages sit at positions 1 and 2 in the order
        // they were sent.
        waitFor("the list", () -> list.getAdapter().getCount() == 3);
        assertEquals("Water main break", ((TextView) list.getAdapter().getView(1, null, list).findViewById(R.id.msg_subject)).getText().toString());
        assertEquals("Fire drill", ((TextView) list.getAdapter().getView(2, null, list).findViewById(R.id.msg_subject)).getText().toString());

        // A second fetch marks the stored messages retrieved; the third asks from 20 minutes
        // before the latest of them, and for one day.
        fetch();
        fetch();
        Map<String, String> third = server.getLastMessageRequest();
        // getLatestMessagePerServer maps each server address to its latest time as text, which
        // parseDate turns into milliseconds.
        String latest = MessageDatabase.messageDao.getLatestMessagePerServer().get(server.getAddress());
        assertEquals(20, minutesBetween(third.get("date_" + server.getAddress()), MessageUtils.parseDate(latest).getTime()));
        assertTrue(minutesBetween(third.get("date"), System.currentTimeMillis() - 86400000L) <= 1);
    }

    @Test
    public void endpointIsRegisteredOnLoginAndRemovedOnLogoutWhenSet() {
        login();
        // The registration id the app keeps in its own preferences is what the server must hold as
        // the endpoint.
        String token = app.getSharedPreferences("um_android_gcm_pref", Context.MODE_PRIVATE).getString("registration_id", "");
        waitFor("the endpoint", () -> server.getEndpoints().containsValue(token));
        assertFalse(token.isEmpty());
        // With push messages disabled, logout removes the endpoint and clears the access key to an
        // empty string.
        AppPreferences.setDisablePushMsg(app, true);
        controller().logout();
        waitFor("the endpoint removed", () -> server.getEndpoints().isEmpty());
        assertEquals("", AppPreferences.getAccessKey(app));
    }

    @Test
    public void newerVersionIsStoredAndShownOnTheSettingsTab() {
        // The server offers 2.6.0 while the app runs 2.5.0, as the dialog text in the next test
        // shows.
        server.setLatestVersion("2.6.0", "https://apps.corp.example/um/2.6.0");
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, login()).setup().get();
        controller().checkAppVersion();
        waitFor("the new version", () -> "2.6.0".equals(AppPreferences.getNewVersion(app)));
        assertEquals("https://apps.corp.example/um/2.6.0", AppPreferences.getVersionUpdateUrl(app));
        // Tab 1 is the settings tab; its badge becomes visible once the newer version is stored.
        View badge = ((TabLayout) tabs.findViewById(R.id.tab)).getTabAt(1).getCustomView().findViewById(R.id.message_badge_id);
        waitFor("the settings badge", () -> badge.getVisibility() == View.VISIBLE);
    }

    @Test
    public void checkButtonShowsUpgradeOrLatestVersion() {
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, login()).setup().get();
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(1);
        // Switching to page 1 and idling the main looper lets the settings page build its views
        // before its button is clicked.
        shadowOf(tabs.getMainLooper()).idle();
        server.setLatestVersion("2.6.0", "https://apps.corp.example/um/2.6.0");
        tabs.findViewById(R.id.versionCheck).performClick();
        waitFor("the upgrade dialog", () -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Version 2.6.0 is available; you are running 2.5.0. Upgrade now?", dialogText());
        ShadowDialog.getLatestDialog().dismiss();

        server.setLatestVersion("2.5.0", "https://apps.corp.example/um/2.5.0");
        tabs.findViewById(R.id.versionCheck).performClick();
        // getLatestDialog still returns the dismissed dialog, so the wait is on isShowing rather
        // than on non-null.
        waitFor("the latest version dialog", () -> ShadowDialog.getLatestDialog().isShowing());
        assertEquals("You are running the latest version 2.5.0", dialogText());
    }

    @Test
    public void checkAnsweredAfterTheTabsCloseIsDropped() {
        ActivityController<TabActivity> tabs = Robolectric.buildActivity(TabActivity.class, login()).setup();
        ((ViewPager) tabs.get().findViewById(R.id.pager)).setCurrentItem(1);
        shadowOf(tabs.get().getMainLooper()).idle();
        // Whatever a worker thread prints to System.err, such as a stack trace, is captured here
        // until stderr is restored in finally.
        ByteArrayOutputStream errors = new ByteArrayOutputStream();
        PrintStream stderr = System.err;
        System.setErr(new PrintStream(errors, true));
        try {
            // The server answers only once the tabs have closed.
            synchronized (server) {
                tabs.get().findViewById(R.id.versionCheck).performClick();
                tabs.get().findViewById(R.id.updateVersion).performClick();
                tabs.pause().stop().destroy();
            }
            List<Object> replies = new CopyOnWriteArrayList<>();
            // Waiting for a later check's reply leaves the earlier replies time to arrive after
            // the tabs were destroyed; this reply goes to a collector, not to the tabs.
            controller().checkVersion(collect(replies));
            waitFor("a later check", () -> !replies.isEmpty());
        } finally {
            System.setErr(stderr);
        }
        // The captured text is the assertion message, so any trace shows in the failure.
        assertFalse(errors.toString(), errors.toString().contains("NullPointerException"));
    }

    private static String dialogText() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.id_for_message_body)).getText().toString();
    }

    @Test
    public void notLoggedInFetchLogsInAgainAndFetches() {
        login();
        server.sendMessage("Power outage", "<p>Floor 3</p>", "nbc", false);
        // An access key the server does not know makes the fetch log in again and fetch, ending
        // with a new key and the message stored.
        AppPreferences.setAccessKey(app, "expired");
        controller().fetchMessagesWithAccessKey(app, collect(new CopyOnWriteArrayList<>()));
        waitFor("the message after login", () -> "1".equals(MessageDatabase.messageDao.getMessageCount()));
        assertFalse("expired".equals(AppPreferences.getAccessKey(app)));

        // A task without a callback goes through handleAuthException.
        server.sendMessage("Power back", "<p>Floor 3</p>", "nbc", false);
        AppPreferences.setAccessKey(app, "expired");
        // With a null dispatcher no callback gets the failure, and the login and fetch still
        // happen.
        controller().fetchMessagesWithAccessKey(app, null);
        waitFor("the message after the second login", () -> "2".equals(MessageDatabase.messageDao.getMessageCount()));
    }

    @Test
    public void replyThatIsNotJsonEndsInTheFailurePath() throws Exception {
        // Port 0 lets the system pick a free port, read back through getAddress; the server's SSL
        // context is reused so the app accepts the connection.
        HttpsServer other = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
        other.setHttpsConfigurator(new HttpsConfigurator(MessageServer.sslContext()));
        other.createContext("/", exchange -> {
            byte[] page = "<html>maintenance</html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        other.start();
        try {
            List<Object> replies = new CopyOnWriteArrayList<>();
            // The reply is a 200 carrying HTML, so parsing fails and the first reply is the
            // JSONException itself.
            controller().login(false, "jdoe", "urgent123", "localhost:" + other.getAddress().getPort(), app, collect(replies));
            waitFor("the failure", () -> !replies.isEmpty());
            assertTrue(replies.get(0) instanceof JSONException);
        } finally {
            // stop(0) shuts the server down without waiting for open exchanges.
            other.stop(0);
        }
    }

    @Test
    public void ioExceptionInGetMessagesIsRetriedAndReportedOnce() throws Exception {
        login();
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        List<Object> replies = new CopyOnWriteArrayList<>();
        controller().fetchMessagesWithAccessKey(app, collect(replies));
        waitFor("the report", () -> !replies.isEmpty());
        // The pause leaves room for a second report, which must not come: the IOException is
        // retried, reported once, and the log shows the retry count reaching 4.
        Thread.sleep(300);
        assertEquals(1, replies.size());
        assertTrue(replies.get(0) instanceof IOException);
        assertTrue(MessageDatabase.logDao.readAllMessages().contains("Retrying task: getMessages ,retry count: 4"));
    }
}
