/*
 * Drives LoginActivity against the test server from ServerTestBase. It checks that empty fields
 * are reported one at a time, and that good credentials store the access key, server, user and
 * token and open TabActivity. It also checks that a refused password restores the form and that a
 * missing network is reported.
 */
package com.ixdarel.um;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.Button;

import app.message.db.MessageDatabase;
import app.prefs.AppPreferences;

import com.ixdarel.um.activities.LoginActivity;
import com.ixdarel.um.activities.TabActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LoginTest extends ServerTestBase {

    @Test
    public void emptyFieldShowsToastForTheFirstOneAndSendsNothing() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        // With every field empty, only the server name toast appears, because the fields are
        // checked in the order server, user id, password.
        typeAndLogin(login, "", "", "");
        assertEquals("Please enter the server name", toastText());
        typeAndLogin(login, server.getAddress(), "", "urgent123");
        assertEquals("Please enter your user id", toastText());
        typeAndLogin(login, server.getAddress(), "jdoe", "");
        assertEquals("Please enter your password", toastText());
        // A failed check leaves the button clickable and stores no last login server.
        assertTrue(login.findViewById(R.id.login_button).isClickable());
        assertEquals("", AppPreferences.getLastLoginServer(login));
    }

    @Test
    public void goodCredentialsStoreTheKeyAndOpenTheTabs() {
        Intent next = login();
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        String accessKey = AppPreferences.getAccessKey(app);
        assertFalse(accessKey.isEmpty());
        assertEquals(server.getAddress(), AppPreferences.getServerUrl(app));
        assertEquals("jdoe@corp.example", AppPreferences.getUserId(app));
        // The credential table holds the same token, keyed by the server address.
        assertEquals(accessKey, MessageDatabase.credentialDao.getToken(server.getAddress()));
        // Push registration finishes after the tabs open, so it is polled for.
        waitFor("push registration", () -> AppPreferences.isGcmRegistered(app));
    }

    @Test
    public void wrongPasswordShowsToastAndEnablesTheForm() {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        typeAndLogin(login, server.getAddress(), "jdoe", "wrong");
        Button button = login.findViewById(R.id.login_button);
        // The button is disabled while the request runs. It becomes clickable again, with its "Log
        // in" text, once the refusal arrives, and no key is kept.
        assertFalse(button.isClickable());
        waitFor("the form back", button::isClickable);
        assertEquals("Wrong user id or password", toastText());
        assertEquals("Log in", button.getText().toString());
        assertTrue(AppPreferences.getAccessKey(app).isEmpty());
    }

    @Test
    public void noNetworkShowsToast() {
        // A null active network means no connection. The toast may come after a posted step, hence
        // waitFor.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        typeAndLogin(login, server.getAddress(), "jdoe", "urgent123");
        waitFor("the toast", () -> "No network available".equals(toastText()));
        assertTrue(login.findViewById(R.id.login_button).isClickable());
    }
}
