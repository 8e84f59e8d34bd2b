/*
 * Handles connectivity broadcasts. It resets this receiver to its manifest enabled state. When
 * online with a stored access key, it starts the push service if not yet registered and runs a
 * pending new-version check once. It then debounces NBCApplication's connectivityRunnable.
 */
package com.ixdarel.um.receivers;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import app.prefs.AppPreferences;
import app.util.LogUtils;
import app.util.DeviceInfo;

import com.ixdarel.um.application.NBCApplication;

public class ConnectivityChangedReceiver extends BroadcastReceiver {

    @SuppressLint("UnsafeProtectedBroadcastReceiver")
    @Override
    public void onReceive(Context context, Intent intent) {

        ComponentName receiver = new ComponentName( context, ConnectivityChangedReceiver.class );
        PackageManager pm = context.getPackageManager();
        // COMPONENT_ENABLED_STATE_DEFAULT restores the enabled state declared in the manifest, and
        // DONT_KILL_APP keeps the running process alive.
        pm.setComponentEnabledSetting( receiver,
                PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
                PackageManager.DONT_KILL_APP );

        if (DeviceInfo.isNetworkConnected( context ) && !AppPreferences.isGcmRegistered( context ) && !TextUtils.isEmpty( AppPreferences.getAccessKey( context ) )) {
            LogUtils.info( "ConnectivityChangedReceiver", " onReceive(): registering GCM service on network change and previously not registered." );
            NBCApplication.startPushService();
        }

        if (DeviceInfo.isNetworkConnected( context ) && AppPreferences.isToCheckNewAppVersion( context ) && !TextUtils.isEmpty( AppPreferences.getAccessKey( context ) )) {
            // The flag is cleared before the check starts, so each request triggers only one
            // check.
            AppPreferences.setToCheckNewAppVersion( context, false );
            NBCApplication.getCoreManager().checkAppVersion();
        }

        // Removing before posting collapses a burst of broadcasts into a single run, one second
        // after the last one.
        NBCApplication.mainHandler.removeCallbacks( NBCApplication.connectivityRunnable );
        NBCApplication.mainHandler.postDelayed( NBCApplication.connectivityRunnable, 1000 );

    }
}
