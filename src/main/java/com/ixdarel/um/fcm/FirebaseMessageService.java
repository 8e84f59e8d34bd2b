/*
 * Receives Firebase Cloud Messaging callbacks and routes them to the shared message controller
 * obtained from NBCApplication. Deleted messages and send errors trigger a message refresh, and a
 * new token triggers push registration. Each incoming message is converted to a Bundle and handed
 * to the controller together with the message's Intent, after the screen state is recorded. Every
 * callback depends on NBCApplication.initialize having created the controller.
 */
package com.ixdarel.um.fcm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;

import app.prefs.AppPreferences;
import app.util.LogUtils;
import app.util.MessageUtils;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.ixdarel.um.application.NBCApplication;

import java.util.Map;

public class FirebaseMessageService extends FirebaseMessagingService {


    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
        // FCM dropped pending messages, so the controller refreshes to recover what was missed.
        NBCApplication.getCoreManager().refreshMessages();
    }

    @Override
    public void onSendError(String s, Exception e) {
        super.onSendError( s, e );
        NBCApplication.getCoreManager().refreshMessages();
    }

    @SuppressLint("LongLogTag")
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived( remoteMessage );
        LogUtils.debug( "FirebaseMessageService","onMessageReceived: >>>>"+remoteMessage.getFrom() );
        // Check if message contains a data payload.
       Map<String, String> data = remoteMessage.getData();
        LogUtils.debug( "FirebaseMessageService","onMessageReceived: data >>>> "+data);
        // Only logging depends on the payload size; the message is handed on below even when data
        // is empty.
        if (data.size() > 0) {

            LogUtils.debug( "FirebaseMessageService", "Message data payload:>>>>>> " + remoteMessage.getData() );

        }

        // Missing keys make get return null, which is logged as "null".
        LogUtils.debug( "FirebaseMessageService", "test>>> "+data.get( "test" ) );
        LogUtils.debug( "FirebaseMessageService", "Time Sent >>>> " + data.get( "timeSent" ) );
        sendNotification(this, MessageUtils.toBundle(data), remoteMessage.toIntent() );


    }

    @Override
    public void onNewToken(String s) {
        LogUtils.debug( "FirebaseMessageService", "New token received" );
        // Registration is delegated to the controller with this service as its context; the token
        // string itself is not passed on.
        NBCApplication.getCoreManager().doPushRegistration( this );
    }

    private void sendNotification(Context context, Bundle bundle, Intent intent) {
        LogUtils.info( "FirebaseMessageService", ": Send Notification on push msg received." );

        PowerManager powerManager = (PowerManager) context.getSystemService( Context.POWER_SERVICE );

        // isScreenOn reports whether the device is interactive at the moment the push arrived.
        boolean isScreenOn = powerManager.isScreenOn();

        // The screen state is stored before the controller handles the message.
        AppPreferences.setScreenOnOffState( NBCApplication.getAppContext(), isScreenOn );

        NBCApplication.getCoreManager().handleGcmMessage( context, bundle, intent );
    }
}
