/*
 * Gives server-backed tests a running message server and a prepared application for each test.
 * Before each test it grants the phone-state and storage permissions, starts a MessageServer on a
 * free port from the stubs data file, and registers media info for the sounds the app may play;
 * after each test it stops the server. Subclasses then use login() to get past the login screen
 * against server.getAddress(), fireRefreshAlarm() to run the scheduled list refresh, and
 * toastText() to read the latest toast. The login and alarm helpers need startServer to have run
 * first, which JUnit's @Before ordering ensures.
 */
package com.ixdarel.um;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.ixdarel.um.activities.LoginActivity;

import messageserver.MessageServer;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.nio.file.Paths;

/**
 * Starts the message server stand-in on a free port of this machine for each test.
 */
public abstract class ServerTestBase extends AppTestBase {
    /**
     * A new instance is made in every startServer; its address is what login() types as the server
     * name.
     */
    protected MessageServer server;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Granted before any activity is built, so permission checks made during an activity's
        // setup already see them.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The server gets the app's own not-logged-in and wrong-credentials strings, so any error
        // text it sends with them matches the app's resources.
        server = new MessageServer(Paths.get("stubs/messageserver/data.properties"),
                app.getString(R.string.not_logged_in), app.getString(R.string.wrong_username_pass));
        // Port 0 lets the system pick a free port, so tests must read the real one from
        // server.getAddress() and never assume a number.
        server.start(0);
        // The device plays its default ringtone, which the settings name, and the app's sounds.
        for (String sound : new String[]{"content://settings/system/ringtone",
                "android.resource://" + app.getPackageName() + "/" + R.raw.nbcmsg,
                "android.resource://" + app.getPackageName() + "/" + R.raw.tlmdmsg}) {
            // Registering each source lets ShadowMediaPlayer accept it; each sound is declared
            // 3000 ms long with no preparation delay.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.parse(sound)), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
    }

    @After
    public void stopServer() {
        // Stops this test's server, so the next test's server starts on its own port.
        server.stop();
    }

    /** Fills the login form as a user types it and taps Log in. */
    protected static void typeAndLogin(LoginActivity login, String serverName, String user, String password) {
        ((EditText) login.findViewById(R.id.um_server_text)).setText(serverName);
        ((EditText) login.findViewById(R.id.user_id_text)).setText(user);
        ((EditText) login.findViewById(R.id.password)).setText(password);
        // The click runs the login with whatever the three fields hold; this helper does not wait
        // for the result.
        login.findViewById(R.id.login_button).performClick();
    }

    /** Logs in with the stand-in's sample account and returns the intent that opens the tabs. */
    protected Intent login() {
        // setup() takes the activity through create, start and resume, so the form's views exist
        // before typing.
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        typeAndLogin(controller.get(), server.getAddress(), "jdoe", "urgent123");
        // The captured intent is the one the login screen started after logging in; callers build
        // the tabs from it.
        Intent next = nextStarted(controller.get());
        // The login screen finishes once the tabs open.
        controller.pause().stop().destroy();
        // Example: Robolectric.buildActivity(TabActivity.class, login()) opens the tabs as a real
        // login would.
        return next;
    }

    /** Lets the message list's two-second refresh alarm go off. */
    protected void fireRefreshAlarm() throws Exception {
        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // An alarm may not be pending yet when this is called, so it waits for one first;
        // getNextScheduledAlarm then removes it from the queue.
        waitFor("the refresh alarm", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        // Sending the alarm's PendingIntent delivers it as the system would at its trigger time.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        // The condition is always true, so this returns once waitFor first checks it; the caller
        // verifies the refresh itself.
        waitFor("the refresh", () -> true);
    }

    /** The text of the newest toast, or null. */
    protected static String toastText() {
        // Reads the R.id.toast_text view inside the toast's own layout rather than a plain toast
        // text; returns null when no toast has been shown.
        return ShadowToast.getLatestToast() == null ? null
                : ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
    }
}
