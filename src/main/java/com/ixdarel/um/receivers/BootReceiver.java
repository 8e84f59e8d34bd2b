/*
 * Reacts to boot and shutdown broadcasts. After a reboot it starts the push service, but only when
 * an access key is stored. On shutdown it trims the stored log table.
 */
package com.ixdarel.um.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.message.db.MessageDatabase;
import app.prefs.AppPreferences;
import app.util.LogUtils;

import com.ixdarel.um.application.NBCApplication;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean rebootFound = false;
        if (intent.getAction().equals( Intent.ACTION_BOOT_COMPLETED )) {
            rebootFound = true;
        }

        if (intent.getAction().equals( Intent.ACTION_SHUTDOWN )) {
            LogUtils.info( "BootReceiver", " onReceive: Device Shutdown." );
            // The log table is trimmed before the device powers off, and the result is logged.
            boolean done = MessageDatabase.logDao.trimLog( 750, 1000 );
            LogUtils.info( "BootReceiver", ": Log purged on device shutdown: " + done );

        }

        if (rebootFound) {
            LogUtils.info( "BootReceiver", " onReceive: Device Rebooted." );
            // A non-empty access key is treated as a logged-in user; without one, push
            // registration is skipped.
            if (!TextUtils.isEmpty( AppPreferences.getAccessKey( context ) )) {

                LogUtils.info( "BootReceiver", " onReceive: Device Rebooted and trying GCM registeration." );
                NBCApplication.startPushService();
            } else {

                LogUtils.info( "BootReceiver", " onReceive: Device Rebooted and not registering GCM service, user is not logged in." );
            }

        }

    }
}
