/*
 * Base for Robolectric screen tests. After each test it clears process-wide state: the
 * AnalyticsTracker instance, Play services availability and FileProvider's path cache. That way
 * the next test's application starts as fresh. waitFor and nextStarted let a test wait on work
 * that finishes on the main looper or on other threads.
 */
package com.ixdarel.um;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import app.analytics.AnalyticsTracker;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * Runs each test in a fresh application. Robolectric keeps static fields between tests, so the
 * process-wide ones the application sets up once are put back after each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @After
    public void resetProcessStatics() throws Exception {
        // Nulled through reflection so the next test's application builds a new tracker.
        Field tracker = AnalyticsTracker.class.getDeclaredField("instance");
        tracker.setAccessible(true);
        tracker.set(null, null);
        // Put back to SUCCESS in case a test changed it.
        GooglePlayServicesUtil.availability = ConnectionResult.SUCCESS;
        // FileProvider keeps the storage paths of the first test's device.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    protected static void waitFor(String what, BooleanSupplier condition) {
        // Each round checks the condition and fails after ten seconds. It runs the tasks queued on
        // the main looper, then sleeps 20 ms so other threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // Runs whatever the step that met the condition posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the activity to start another one, and returns that intent. */
    protected static Intent nextStarted(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so the one found inside the lambda
        // is kept in this array.
        Intent[] started = new Intent[1];
        waitFor("an activity start", () -> (started[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return started[0];
    }
}
