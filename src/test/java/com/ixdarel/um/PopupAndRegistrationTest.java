/*
 * Covers NotificationActivity, the popup for an incoming message, and push token registration.
 * popup starts the activity with a message built in memory for a given channel. pushPrefs opens
 * the preferences file that holds the registration id and version. The tests check the popup's
 * text, that it clears notifications and ignores Back, and that View syncs and opens the message,
 * or goes to login when no key is stored. They also check that a new token registers again and
 * adds its endpoint on the server.
 */
package com.ixdarel.um;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.KeyEvent;
import android.widget.TextView;

import app.message.api.Message;
import app.prefs.AppPreferences;

import com.ixdarel.um.activities.LoginActivity;
import com.ixdarel.um.activities.MessageDetailViewActivity;
import com.ixdarel.um.activities.NotificationActivity;
import com.ixdarel.um.application.NBCApplication;
import com.ixdarel.um.fcm.FirebaseMessageService;

import org.junit.Test;
import org.robolectric.Robolectric;

public class PopupAndRegistrationTest extends ServerTestBase {

    private NotificationActivity popup(String channel) {
        Message message = new Message();
        message.setMessageId("P1");
        message.setSubject("Evacuate now");
        message.setTimeSent("20261215103000");
        message.setMessageChannel(channel);
        Intent intent = new Intent(app, NotificationActivity.class).putExtra("data", message);
        return Robolectric.buildActivity(NotificationActivity.class, intent).setup().get();
    }

    private static String text(NotificationActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private SharedPreferences pushPrefs() {
        return app.getSharedPreferences("um_android_gcm_pref", Context.MODE_PRIVATE);
    }

    @Test
    public void popupShowsTheMessageClearsNotificationsAndKeepsBack() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // A notification is posted first, so the assertion of zero shows the popup cancelled it.
        manager.notify(7, new Notification());
        NotificationActivity activity = popup("telemundo");
        assertEquals("Evacuate now", text(activity, R.id.popup_message));
        // The header is the channel in upper case followed by a fixed suffix.
        assertEquals("TELEMUNDO Urgent Messaging", text(activity, R.id.header));
        assertTrue(text(activity, R.id.timeSent).startsWith("Time Sent: Dec 15, "));
        assertEquals(0, shadowOf(manager).size());
        // Back is consumed and leaves the popup open. Only the close button finishes it.
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
        activity.findViewById(R.id.close).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void viewSyncsAndOpensTheMessageMarkedRead() {
        login();
        // One pending push message is counted, and View must reset the count to 0.
        AppPreferences.incrementGcmNewMessageCount(app);
        NotificationActivity activity = popup("nbc");
        activity.findViewById(R.id.view).performClick();
        assertEquals(0, AppPreferences.getGcmNewMessageCount(app));
        assertTrue(activity.isFinishing());
        Intent detail = shadowOf(activity).getNextStartedActivity();
        assertEquals(MessageDetailViewActivity.class.getName(), detail.getComponent().getClassName());
        // The detail screen is told to mark the message read and receives the same message. The
        // sync request carrying the token reaches the server later.
        assertTrue(detail.getBooleanExtra("markRead", false));
        assertEquals("P1", ((Message) detail.getParcelableExtra("data")).getMessageId());
        waitFor("the sync", () -> server.getLastMessageRequest().containsKey("token"));
    }

    @Test
    public void viewWithoutAccessKeyOpensLogin() {
        // With no login, no access key is stored, so View opens LoginActivity instead of the
        // message.
        NotificationActivity activity = popup("nbc");
        activity.findViewById(R.id.view).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void newTokenRegistersAndAddsTheEndpoint() {
        login();
        waitFor("the first endpoint", () -> !server.getEndpoints().isEmpty());
        String accessKey = AppPreferences.getAccessKey(app);
        // Logging out with push disabled removes the endpoint. The key is then restored, and the
        // push preferences and registered flag are cleared, so onNewToken starts a registration
        // from nothing.
        AppPreferences.setDisablePushMsg(app, true);
        NBCApplication.getCoreManager().logout();
        waitFor("the endpoint removed", () -> server.getEndpoints().isEmpty());
        AppPreferences.setAccessKey(app, accessKey);
        pushPrefs().edit().clear().commit();
        AppPreferences.setGcmRegistered(app, false);

        // The service is created and its token callback called directly, without any push
        // delivery.
        Robolectric.buildService(FirebaseMessageService.class).create().get().onNewToken("renewed");
        waitFor("the registration", () -> AppPreferences.isGcmRegistered(app));
        String token = pushPrefs().getString("registration_id", "");
        assertFalse(token.isEmpty());
        assertEquals("2.5.0", pushPrefs().getString("version", ""));
        // The server must end up holding the registration id that was saved locally.
        waitFor("the endpoint", () -> server.getEndpoints().containsValue(token));
    }
}
