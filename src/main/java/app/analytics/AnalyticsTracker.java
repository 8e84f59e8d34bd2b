/*
 * Keeps one process-wide tracker that holds the application context and a lazily created
 * FirebaseAnalytics, and sends each event or user property to both Crashlytics and that
 * FirebaseAnalytics. initialize creates the instance and throws on a second call. getInstance
 * throws until initialize has run.
 */
package app.analytics;

import android.annotation.SuppressLint;
import android.content.Context;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * Process-wide singleton. initialize must be called exactly once, before getInstance.
 */
public final class AnalyticsTracker {

    @SuppressLint("StaticFieldLeak")
    private static AnalyticsTracker instance;
    private final Context appContext;
    /**
     * Assigned only in getFirebaseAnalytics, while logEvent and setUserProperty read it directly.
     */
    private FirebaseAnalytics firebaseAnalytics = null;

    private AnalyticsTracker(Context context) {
        // Keeping the application context rather than the given one lets the static instance
        // outlive any activity passed in.
        this.appContext = context.getApplicationContext();
    }

    public static synchronized void initialize(Context context) {
        if (instance != null) {
            throw new IllegalStateException("Extra call to initialize analytics trackers");
        }

        instance = new AnalyticsTracker(context);
    }

    public static synchronized AnalyticsTracker getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Call initialize() before getInstance()");
        }

        return instance;
    }

    public synchronized FirebaseAnalytics getFirebaseAnalytics() {
        if (firebaseAnalytics == null) {
            firebaseAnalytics = FirebaseAnalytics.getInstance(this.appContext);
        }

        return firebaseAnalytics;
    }

    public void logEvent(String eventName) {
        com.crashlytics.android.Crashlytics.log(eventName);
        firebaseAnalytics.setUserId(eventName);
    }

    public void setUserProperty(String key, String value) {
        firebaseAnalytics.setUserProperty(key, value);
        com.crashlytics.android.Crashlytics.setString(key, value);
    }

}
