/*
 * Sets up process-wide state when the app starts. attachBaseContext installs multidex first.
 * onCreate then initializes Firebase, runs initialize, and starts analytics. initialize stores the
 * instance, creates the main-thread handler, starts the message controller, opens the message
 * database, and records the running app version. Receivers and services reach this state through
 * the static fields and accessors, so getAppContext, getCoreManager and startPushService only work
 * after initialize has run. connectivityRunnable is posted on mainHandler after connectivity
 * broadcasts.
 */
package com.ixdarel.um.application;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;

import androidx.multidex.MultiDex;

import app.analytics.AnalyticsTracker;
import app.controller.MessageController;
import app.message.db.MessageDatabase;
import app.prefs.AppPreferences;
import app.service.UtilityService;
import app.util.LogUtils;
import app.core.common.base.BaseApplication;
import app.util.DeviceInfo;
import app.util.VersionUtils;
import app.version.VersionInfo;

import com.google.firebase.FirebaseApp;

public class NBCApplication extends BaseApplication {


    /**
     * Created in initialize with the looper of the calling thread, which is the main thread when
     * reached from onCreate; ConnectivityChangedReceiver posts connectivityRunnable on it.
     */
    public static Handler mainHandler;

    /**
     * Set in initialize; getAppContext and startPushService dereference it, so calling them before
     * initialize throws NullPointerException.
     */
    private static NBCApplication instance;


    /**
     * Holds the last Play services error dialog shown by PushRegistrar.checkPlayServices.
     */
    public static Dialog errorDialog;

    @SuppressLint("StaticFieldLeak")
    private static MessageController coreManager;

    public static MediaPlayer mediaPlayer;

    public static final String TAG = NBCApplication.class.getSimpleName();

    @SuppressLint("StaticFieldLeak")
    private static MessageDatabase database;

    /**
     * Clears the stored new-version value and update URL once the running version equals that
     * stored version. An empty stored value means nothing is pending, so nothing is cleared, and
     * one that cannot be parsed is only logged.
     */
    private void clearPendingUpdate(VersionInfo version) {
        String last = AppPreferences.getNewVersion( getAppContext() );
        if (TextUtils.isEmpty( last )) return;
        try {
            VersionInfo lastVersion = new VersionInfo( last );
            // Clears only on an exact match: for example, stored "2.1" and running "2.1" compare
            // to 0 and both values are emptied, while running "2.0" leaves them in place.
            if (VersionUtils.compare( version, lastVersion ) == 0) {
                AppPreferences.setNewVersion( getAppContext(), "" );
                AppPreferences.setVersionUpdateUrl( getAppContext(), "" );
            }
        } catch (Exception exception) {
            LogUtils.warnWithException( TAG, "Could not parse stored new version " + last, exception );
        }
    }

    /**
     * Logs when the running version differs from the one saved on a previous start, then saves the
     * running version. A pending-update entry is cleared first, independent of whether the saved
     * value parses.
     */
    private void checkAppVersionUpgrade() {
        VersionInfo version = new VersionInfo( DeviceInfo.getAppVersion( getAppContext() ) );
        String savedVersion = AppPreferences.getAppVersion( getAppContext() );
        clearPendingUpdate( version );
        try {
            if (!TextUtils.isEmpty( savedVersion )) {
                VersionInfo ver = new VersionInfo( savedVersion );
                // Any non-zero comparison is logged. For example, saved "1.2" and running "1.3"
                // log a change.
                if (0 != VersionUtils.compare( version, ver ))
                    LogUtils.info( TAG, "Application version was upgraded from " + ver + " to " + version );
            }
            // Also runs on the first start, when nothing was saved, so later starts have a version
            // to compare against.
            AppPreferences.setAppVersion( getAppContext(), version.toString() );
        } catch (Exception exception) {
            LogUtils.warnWithException( TAG, "Could not parse saved client version " + savedVersion, exception );
        }
    }


    public static Context getAppContext() {
        return instance.getApplicationContext();
    }


    public static MessageController getCoreManager() {
        return coreManager;
    }

    private MessageController createCoreManager() {
        return new MessageController();
    }


    public static void startPushService() {
        instance.getApplicationContext().startService(new Intent( instance.getApplicationContext(), UtilityService.class ) );
    }

    /**
     * Order matters: the instance must exist before anything calls getAppContext. The controller
     * gets its context before init and onStart. The database is opened before the controller
     * starts. The version check runs last.
     */
    @Override
    public void initialize() {
        super.initialize();
        instance = this;
        mainHandler = new Handler();
        coreManager = createCoreManager();
        coreManager.setContext( getApplicationContext() );

        database = new MessageDatabase( this );
        database.open();

        coreManager.init();
        coreManager.onStart();

        checkAppVersionUpgrade();
    }

    // Posted after connectivity changes: purges stored logs while offline.
    public static final Runnable connectivityRunnable = new Runnable() {

        @Override
        public void run() {
            // The log table is trimmed only when the device reports no network, and the trim
            // result is logged.
            boolean connected = DeviceInfo.isNetworkConnected( getAppContext() );
            if (!connected) {
                boolean done = MessageDatabase.logDao.trimLog( 750, 1000 );
                LogUtils.info( TAG, "Log purged on network change: " + done );
            }
            // Connectivity state is logged only when the network-activity preference is enabled.
            if (AppPreferences.isNetworkActivity( NBCApplication.getAppContext() ))
                LogUtils.info( TAG, "ConnectivityChangedReceiver onReceive(): is connected to network: " + connected );
        }
    };

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext( base );
        // Installed in attachBaseContext, before onCreate, so classes in secondary dex files can
        // load during startup.
        MultiDex.install( this );
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // FirebaseApp is initialized before initialize() and before analytics fetch their Firebase
        // instance.
        FirebaseApp.initializeApp( this );
        this.initialize();
        AnalyticsTracker.initialize( this );
        AnalyticsTracker.getInstance().getFirebaseAnalytics();
    }

    @Override
    public void onTerminate() {
        database.close();
        super.onTerminate();
    }

}
