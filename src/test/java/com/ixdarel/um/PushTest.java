/*
 * Drives the push path end to end against the server from ServerTestBase. Each test has the server
 * create a message, feeds its push data to FirebaseMessageService as a RemoteMessage, and then
 * checks what the app did through Robolectric shadows: the posted notification, started
 * activities, broadcasts, sound, vibration and rows in MessageDatabase. deliver only hands the
 * data over, while push also waits for a new notification and returns it, so tests that expect no
 * notification use deliver. Most tests call login() first, since the fetch that follows a push
 * uses the stored token.
 */
package com.ixdarel.um;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.os.Vibrator;
import android.webkit.WebView;

import app.message.api.Message;
import app.message.db.MessageDatabase;
import app.prefs.AppPreferences;

import com.google.firebase.messaging.RemoteMessage;
import com.ixdarel.um.activities.MessageDetailViewActivity;
import com.ixdarel.um.activities.NotificationActivity;
import com.ixdarel.um.application.NBCApplication;
import com.ixdarel.um.fcm.FirebaseMessageService;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.List;
import java.util.Map;

public class PushTest extends ServerTestBase {
    private FirebaseMessageService service;
    private NotificationManager notifications;

    @Before
    public void setUpPush() {
        // Building the service through Robolectric runs its onCreate before any message reaches
        // it; a fresh service is made for every test.
        service = Robolectric.buildService(FirebaseMessageService.class).create().get();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Hands the push data to the app as the push network does. */
    private void deliver(Map<String, String> data) {
        Bundle bundle = new Bundle();
        bundle.putString("from", "push-network");
        // Every data entry becomes a string extra beside "from", which is the form RemoteMessage
        // reads its data from.
        data.forEach(bundle::putString);
        service.onMessageReceived(new RemoteMessage(bundle));
    }

    /** Delivers the push and waits for its notification. */
    private Notification push(Map<String, String> data) {
        // The count is taken before delivery so the wait only ends on a notification this push
        // posted; the newest one is the last in the list.
        int before = shadowOf(notifications).size();
        deliver(data);
        waitFor("the notification", () -> shadowOf(notifications).size() > before);
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        return all.get(all.size() - 1);
    }

    /**
     * Each call takes the returned intent off the shadow's queue and gives null once none is left.
     */
    private Intent nextStartedActivity() {
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void pushIsStoredNotifiedWithPopupSoundAndVibrationThenFetchedAndOpensWithItsBody() {
        login();
        // Drops the activity that login started, so the next intent read is the one started by the
        // push.
        nextStartedActivity();
        // With vibration set to 1, the vibrator is expected to run for 1000 ms below.
        AppPreferences.setNotificationVibrate(1, app);
        Map<String, String> data = server.sendMessage("Gas leak", "<p>Leave building B</p>", "nbc", false);
        Notification notification = push(data);

        Message stored = MessageDatabase.messageDao.findByMessageId(data.get("messageId"));
        assertEquals("Gas leak", stored.getSubject());
        // The table in typeAndScreenStateDecidePopupSoundAndChannel shows NBCUM only for type 0
        // and NBCUMS for every type above it.
        assertEquals("NBCUMS", notification.getChannelId());
        // One new message gives the count 1 in the info text, and the subject becomes the
        // notification text.
        assertEquals("New Messages: 1", notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        assertEquals("Gas leak", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // All broadcasts sent so far are searched, so other broadcasts sent after refresh_msgs do
        // not hide it.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "refresh_msgs".equals(i.getAction())));
        Intent popup = nextStartedActivity();
        assertEquals(NotificationActivity.class.getName(), popup.getComponent().getClassName());
        // The popup carries the stored Message as the "data" parcelable, matched here by its id.
        assertEquals(data.get("messageId"), ((Message) popup.getParcelableExtra("data")).getMessageId());
        // mediaPlayer is a static field, so it must be playing, not just set, to count as this
        // push's sound.
        waitFor("the sound", () -> NBCApplication.mediaPlayer != null && NBCApplication.mediaPlayer.isPlaying());
        waitFor("the vibration", () -> shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds() == 1000);
        // Then its server is fetched with the stored token, which fills in the pushed message.
        waitFor("the fetch", () -> AppPreferences.getLastMsgId(app).isEmpty()
                && MessageDatabase.messageDao.findByMessageId(data.get("messageId")).isMsgRetrieved());

        // View on the popup opens the message, whose screen hands the pushed body to its WebView.
        NotificationActivity popupScreen = Robolectric.buildActivity(NotificationActivity.class, popup).setup().get();
        popupScreen.findViewById(R.id.view).performClick();
        Intent detail = shadowOf(popupScreen).getNextStartedActivity();
        WebView web = Robolectric.buildActivity(MessageDetailViewActivity.class, detail).setup().get().findViewById(R.id.msgBody);
        // Robolectric's WebView loads no page, so the page-finished callback is called by hand;
        // the body the client then loads shows up in the last loaded URL.
        shadowOf(web).getWebViewClient().onPageFinished(web, "file:///android_asset/index.html");
        assertTrue(shadowOf(web).getLastLoadedUrl().contains("Leave building B"));
    }

    @Test
    public void pushesOneRightAfterAnotherKeepTheirBodies() {
        login();
        Map<String, String> first = server.sendMessage("Gas leak", "<p>Leave building B</p>", "nbc", false);
        Map<String, String> second = server.sendMessage("All clear", "<p>Return to building B</p>", "nbc", false);
        // Both pushes are handed over before any fetch is waited on, so the second arrives while
        // the first is still being handled; each body must still end up on its own message.
        deliver(first);
        deliver(second);
        // Waiting for the second message and an empty last message id means the fetches are done
        // before either body is read.
        waitFor("the fetch", () -> AppPreferences.getLastMsgId(app).isEmpty()
                && MessageDatabase.messageDao.findByMessageId(second.get("messageId")) != null);
        assertEquals("<p>Leave building B</p>", MessageDatabase.messageDao.findByMessageId(first.get("messageId")).getBody());
        assertEquals("<p>Return to building B</p>", MessageDatabase.messageDao.findByMessageId(second.get("messageId")).getBody());
    }

    @Test
    public void pushFromServerWithoutTokenLogsInThereAgain() {
        login();
        // With every credential removed there is no token for this server, so the wait below ends
        // only once a new login has stored one for server.getAddress().
        MessageDatabase.credentialDao.deleteAll();
        push(server.sendMessage("Road closed", "<p>Main St</p>", "nbc", false));
        waitFor("the new login", () -> MessageDatabase.credentialDao.getToken(server.getAddress()) != null);
    }

    @Test
    public void typeAndScreenStateDecidePopupSoundAndChannel() {
        login();
        nextStartedActivity();
        PowerManager power = (PowerManager) app.getSystemService(Context.POWER_SERVICE);
        // type, screen on, popup expected, channel
        Object[][] cases = {
                {0, true, false, "NBCUM"}, {1, true, true, "NBCUMS"}, {1, false, false, "NBCUMS"},
                {2, true, false, "NBCUMS"}, {2, false, true, "NBCUMS"}, {3, false, true, "NBCUMS"},
        };
        // Per the table, type 0 uses NBCUM with no popup and no sound; type 1 pops up only with
        // the screen on, type 2 only with it off, type 3 with it off; every type above 0 plays a
        // sound on NBCUMS.
        for (Object[] c : cases) {
            AppPreferences.setNotificationType((Integer) c[0], app);
            shadowOf(power).setIsInteractive((Boolean) c[1]);
            // Clearing the static player per case keeps a player from an earlier case from passing
            // the sound wait or failing the null check for type 0.
            NBCApplication.mediaPlayer = null;
            // The subject differs per case, for example "Case 1true", so each push is a new
            // message.
            Notification notification = push(server.sendMessage("Case " + c[0] + c[1], "<p>x</p>", "nbc", false));
            String name = "type " + c[0] + " screen " + c[1];
            assertEquals(name, c[3], notification.getChannelId());
            Intent started = nextStartedActivity();
            // No started activity counts as no popup, so a null intent compares as false.
            assertEquals(name, c[2], started != null && started.getComponent().getClassName().equals(NotificationActivity.class.getName()));
            if ((Integer) c[0] > 0) {
                waitFor("the sound of " + name, () -> NBCApplication.mediaPlayer != null);
            } else {
                assertNull(name, NBCApplication.mediaPlayer);
            }
        }
    }

    @Test
    public void testMessagesAreShownOnlyWhenSetAndGetASubject() throws Exception {
        login();
        Map<String, String> other = server.sendMessage("Drill", "<p>At noon</p>", "nbc", false);
        // The last argument marks a test message, sent here with an empty subject.
        Map<String, String> hidden = server.sendMessage("", "<p>check</p>", "nbc", true);
        int before = shadowOf(notifications).size();
        deliver(hidden);
        // Not stored and not announced; its server is still fetched, and the list leaves it out.
        waitFor("the fetch", () -> MessageDatabase.messageDao.findByMessageId(other.get("messageId")) != null);
        // These checks run only after the other message is stored, so the fetch started by the
        // hidden push has already finished.
        assertNull(MessageDatabase.messageDao.findByMessageId(hidden.get("messageId")));
        assertEquals(before, shadowOf(notifications).size());

        // Once test messages are shown, the empty subject is replaced by a text naming the server
        // address, both in the notification and in the stored row.
        AppPreferences.setShowTestMsg(app, true);
        Map<String, String> shown = server.sendMessage("", "<p>check</p>", "nbc", true);
        assertEquals("System " + server.getAddress() + " test message",
                push(shown).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals("System " + server.getAddress() + " test message",
                MessageDatabase.messageDao.findByMessageId(shown.get("messageId")).getSubject());
    }

    @Test
    public void foregroundAppGetsABroadcastInsteadOfTheCount() {
        login();
        nextStartedActivity();
        // With the UI in the foreground the count stays 0, a received_new_um_message broadcast
        // carries the subject, and no popup is started.
        AppPreferences.setUiForeground(app, true);
        Notification notification = push(server.sendMessage("Snow day", "<p>Stay home</p>", "nbc", false));
        assertEquals("New Messages: 0", notification.extras.getCharSequence(Notification.EXTRA_INFO_TEXT).toString());
        assertTrue(shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(i -> "received_new_um_message".equals(i.getAction()) && "Snow day".equals(i.getStringExtra("subject"))));
        assertNull(nextStartedActivity());
    }

    @Test
    public void deletedMessagesAndSendErrorsRefreshTheMessages() {
        Intent tabs = login();
        assertNotNull(tabs);
        // Type 0 keeps sound and popup out, yet each refresh below must still post a new
        // notification.
        AppPreferences.setNotificationType(0, app);
        // No push is delivered for this message, so only the refresh from onDeletedMessages can
        // store it; getMessageCount returns text, hence the comparison with "1".
        server.sendMessage("First", "<p>1</p>", "nbc", false);
        int before = shadowOf(notifications).size();
        service.onDeletedMessages();
        waitFor("the refreshed message", () -> "1".equals(MessageDatabase.messageDao.getMessageCount())
                && shadowOf(notifications).size() > before);
        server.sendMessage("Second", "<p>2</p>", "nbc", false);
        // onSendError must bring the same kind of refresh: a second message and a notification
        // count above before + 1.
        service.onSendError("id", new Exception("send failed"));
        waitFor("the second refresh", () -> "2".equals(MessageDatabase.messageDao.getMessageCount())
                && shadowOf(notifications).size() > before + 1);
        assertFalse(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
