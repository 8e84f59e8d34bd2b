/*
 * Checks application start-up and the splash screen's routing without any message server: the
 * database and core manager the application opens, whether a stored new version survives another
 * start, and whether the splash opens login, the tabs or nothing. launch() builds the splash from
 * a launcher intent and returns the intent it started, which tests inspect or use to build the
 * next screen. Permissions are granted before each test so screens built during setup already have
 * them.
 */
package com.ixdarel.um;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import app.message.db.MessageDatabase;
import app.prefs.AppPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.material.tabs.TabLayout;
import com.ixdarel.um.activities.LoginActivity;
import com.ixdarel.um.activities.SplashScreenActivity;
import com.ixdarel.um.activities.TabActivity;
import com.ixdarel.um.application.NBCApplication;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class StartTest extends AppTestBase {

    @Before
    public void grantPermissions() {
        // The same grants as ServerTestBase, since this class starts no server.
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private Intent launch() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
        // setup() runs the splash through resume; nextStarted then gives the intent it started.
        return nextStarted(Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get());
    }

    @Test
    public void applicationOpensTheDatabaseAndReadiesTheCoreManager() {
        assertNotNull(MessageDatabase.messageDao);
        assertNotNull(NBCApplication.getCoreManager());
        // A fresh test database has no messages, so both counts are zero; the message count comes
        // back as a string.
        assertEquals(0, NBCApplication.getCoreManager().getUnreadCount());
        assertEquals("0", NBCApplication.getCoreManager().getMessageCount());
    }

    @Test
    public void startWithAStoredNewVersionThatDoesNotParseKeepsIt() throws Exception {
        // Stored before the second start so start-up finds it.
        AppPreferences.setNewVersion(RuntimeEnvironment.getApplication(), "2.6-beta");
        resetProcessStatics();
        // onCreate is run again after resetProcessStatics, to repeat application start-up with the
        // stored value in place.
        RuntimeEnvironment.getApplication().onCreate();
        // Start-up leaves a version that does not parse as it was rather than clearing it.
        assertEquals("2.6-beta", AppPreferences.getNewVersion(RuntimeEnvironment.getApplication()));
    }

    @Test
    public void splashOpensLoginWithoutAccessKey() {
        // No access key is stored, so the splash routes to login.
        assertEquals(LoginActivity.class.getName(), launch().getComponent().getClassName());
    }

    @Test
    public void splashWithoutPlayServicesShowsTheErrorAndStays() throws Exception {
        // Setting availability to SERVICE_MISSING makes the splash report Play services as missing
        // and show the error dialog.
        GooglePlayServicesUtil.availability = ConnectionResult.SERVICE_MISSING;
        // Only the action and class are set here, with no launcher category.
        Intent launcher = new Intent(Intent.ACTION_MAIN).setClass(RuntimeEnvironment.getApplication(), SplashScreenActivity.class);
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        assertTrue(NBCApplication.errorDialog.isShowing());
        // Real time passes and the looper is idled, so any delayed start would already have run by
        // the assertion.
        Thread.sleep(1500);
        shadowOf(splash.getMainLooper()).idle();
        assertNull(shadowOf(splash).getNextStartedActivity());
    }

    @Test
    public void splashOpensTabsWithAccessKey() {
        // A stored access key sends the splash to the tabs.
        AppPreferences.setAccessKey(RuntimeEnvironment.getApplication(), "key");
        Intent next = launch();
        assertEquals(TabActivity.class.getName(), next.getComponent().getClassName());
        // No push token is stored yet, so the splash registers the device.
        waitFor("the push registration", () -> AppPreferences.isGcmRegistered(RuntimeEnvironment.getApplication()));
        // The tabs are built from the splash's intent to check their two titles.
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, next).setup().get();
        TabLayout tabLayout = tabs.findViewById(R.id.tab);
        assertEquals(2, tabLayout.getTabCount());
        assertEquals("Messages", ((TextView) tabLayout.getTabAt(0).getCustomView().findViewById(R.id.tabText)).getText().toString());
        assertEquals("Settings", ((TextView) tabLayout.getTabAt(1).getCustomView().findViewById(R.id.tabText)).getText().toString());
    }
}
