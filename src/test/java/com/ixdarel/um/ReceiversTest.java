/*
 * Checks the boot and connectivity receivers and UtilityService, which they start, against the
 * server and the log kept in MessageDatabase. Boot starts the service only after a login, and each
 * start of that service registers a new push token as the endpoint. Shutdown and a run of offline
 * connectivity changes trim the log. A connectivity change also returns its receiver to the
 * default state and runs a version check left pending, the state the last test shows being set up
 * while offline.
 */
package com.ixdarel.um;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Looper;

import app.message.db.MessageDatabase;
import app.model.LogEntry;
import app.prefs.AppPreferences;
import app.service.UtilityService;

import com.ixdarel.um.application.NBCApplication;
import com.ixdarel.um.receivers.BootReceiver;
import com.ixdarel.um.receivers.ConnectivityChangedReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

import java.time.Duration;

public class ReceiversTest extends ServerTestBase {

    private void fillLog() {
        // 1000 entries give the trims below a known starting size.
        for (int i = 0; i < 1000; i++) {
            LogEntry entry = new LogEntry();
            entry.setMessage("entry " + i);
            MessageDatabase.logDao.save(entry);
        }
    }

    private void goOffline() {
        // A null active network makes the app see the device as offline.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static int count(String text, String part) {
        // Counts the matches of part: "a-x-b-x" split on "x" with limit -1 gives three pieces, so
        // 2; without -1 the trailing empty piece is dropped and the count is 1. part is read as a
        // regular expression.
        return text.split(part, -1).length - 1;
    }

    @Test
    public void bootWithAccessKeyStartsTheServiceThatRegistersOnEachStart() {
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        // Before login nothing is started on boot.
        assertNull(shadowOf(app).getNextStartedService());
        login();
        waitFor("the login's endpoint", () -> !server.getEndpoints().isEmpty());
        // Services started by login are cleared so the next one read is the one boot started.
        shadowOf(app).clearStartedServices();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(UtilityService.class.getName(), started.getComponent().getClassName());
        // The start id moves from 1 to 2, and each start must replace the endpoint the server
        // holds.
        for (int start = 1; start <= 2; start++) {
            String old = server.getEndpoints().values().iterator().next();
            // The push token changes; the push token stand-in keeps it in these preferences.
            app.getSharedPreferences("firebase_instance_id", Context.MODE_PRIVATE).edit().clear().commit();
            // As the system does: it creates the service for the start and destroys it once stopped.
            ServiceController<UtilityService> service = Robolectric.buildService(UtilityService.class, started).create().startCommand(0, start);
            waitFor("the endpoint of start " + start, () -> !server.getEndpoints().containsValue(old));
            waitFor("the service stopping itself", () -> shadowOf(service.get()).isStoppedBySelf());
            service.destroy();
        }
    }

    @Test
    public void shutdownTrimsTheLog() {
        fillLog();
        new BootReceiver().onReceive(app, new Intent(Intent.ACTION_SHUTDOWN));
        // The 1000 entries come down to 751, and the purge note is one of the entries read back.
        assertEquals(751, MessageDatabase.logDao.getAll().size());
        assertTrue(MessageDatabase.logDao.readAllMessages().contains("Log purged on device shutdown: true"));
    }

    @Test
    public void connectivityChangeResetsItselfRegistersAndRunsThePendingVersionCheck() {
        login();
        waitFor("the login's registration", () -> AppPreferences.isGcmRegistered(app));
        // Marking the app unregistered with a version check pending gives the receiver both jobs
        // to do.
        AppPreferences.setGcmRegistered(app, false);
        AppPreferences.setToCheckNewAppVersion(app, true);
        ComponentName receiver = new ComponentName(app, ConnectivityChangedReceiver.class);
        PackageManager pm = app.getPackageManager();
        pm.setComponentEnabledSetting(receiver, PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
        shadowOf(app).clearStartedServices();

        new ConnectivityChangedReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The receiver returns itself to the default state, starts UtilityService and clears the
        // pending flag; the version check then records its time.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT, pm.getComponentEnabledSetting(receiver));
        assertEquals(UtilityService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertFalse(AppPreferences.isToCheckNewAppVersion(app));
        waitFor("the version check", () -> AppPreferences.getLastVersionCheckTime(app) > 0);
    }

    @Test
    public void offlineChangesTrimTheLogOnceASecondAfterTheLast() {
        fillLog();
        goOffline();
        // Three changes half a second apart, each pushing the trim back: after 1.5 s, only 0.5 s
        // after the last change, nothing is trimmed yet.
        for (int i = 0; i < 3; i++) {
            new ConnectivityChangedReceiver().onReceive(app, new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        }
        assertTrue(MessageDatabase.logDao.getAll().size() >= 1000);
        // Another 0.5 s makes one full second since the last change, and the log is trimmed
        // exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(1, count(MessageDatabase.logDao.readAllMessages(), "Log purged on network change: true"));
        assertTrue(MessageDatabase.logDao.getAll().size() < 760);
    }

    @Test
    public void offlineVersionCheckEnablesTheReceiverAndSetsThePendingFlag() {
        goOffline();
        // Offline, the version check enables the connectivity receiver and marks the check
        // pending.
        NBCApplication.getCoreManager().checkAppVersion();
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, ConnectivityChangedReceiver.class)));
        assertTrue(AppPreferences.isToCheckNewAppVersion(app));
    }
}
