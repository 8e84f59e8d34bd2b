/*
 * Manages the FCM registration token in a private SharedPreferences file, tying each token to the
 * app version it was stored under. getStoredRegistrationId returns the saved token only when it
 * matches the running version and otherwise returns an empty string, so callers register again.
 * storeRegistrationId writes the token and version together. checkPlayServices verifies Google
 * Play services and reports problems to the user. registerForPushToken fetches a token, blocking
 * until it arrives, and stores it.
 */
package com.ixdarel.um.fcm;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.widget.Toast;

import app.util.LogUtils;
import app.util.MessageUtils;
import app.util.DeviceInfo;
import app.util.VersionUtils;
import app.version.VersionInfo;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.ixdarel.um.R;
import com.ixdarel.um.application.NBCApplication;

import java.util.concurrent.ExecutionException;

public class PushRegistrar {

    private Context context;

    private final String TAG = PushRegistrar.class.getSimpleName().toString();

    public PushRegistrar(Context context) {
        this.context = context;
    }

    private SharedPreferences getPreferences() {
        // storeRegistrationId and getStoredRegistrationId share this file and the keys
        // "registration_id" and "version".
        return context.getSharedPreferences( "um_android_gcm_pref", Context.MODE_PRIVATE );
    }


    public String getStoredRegistrationId() {
        final SharedPreferences prefs = getPreferences();
        String regId = prefs.getString( "registration_id", "" );
        // A missing or whitespace-only token counts as no registration.
        if (regId == null || regId.trim().length() == 0) {
            LogUtils.info( TAG, " Registration not found, will attempt FCM registration." );
            return "";
        }

        String oldVersion = prefs.getString( "version", "" );
        // A token saved without a version cannot be matched, so re-registration is forced.
        if (TextUtils.isEmpty( oldVersion ))
            return "";

        VersionInfo ov = new VersionInfo( oldVersion );
        // For example, a token stored under "2.0" is returned while the app runs "2.0", but after
        // an update to "2.1" the comparison is non-zero and "" is returned.
        if (0 == VersionUtils.compare( new VersionInfo( DeviceInfo.getAppVersion( context ) ), ov ))
            return regId;

        LogUtils.info( TAG, " App version changed, will attempt FCM registration." );

        return "";
    }

    public void storeRegistrationId(String regId) {
        final SharedPreferences prefs = getPreferences();
        String appVersion = DeviceInfo.getAppVersion( context );
        LogUtils.info( TAG, "Saving regId on app version " + appVersion );
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString( "registration_id", regId );
        editor.putString( "version", appVersion );
        // commit writes synchronously, so the token is on disk before registerForPushToken
        // returns.
        editor.commit();
    }

    public boolean checkPlayServices(final Activity activity) {
        // Any code other than SUCCESS makes the method return false, after either a dialog or a
        // toast is shown.
        final int errorCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable( context );
        if (errorCode != ConnectionResult.SUCCESS) {
            LogUtils.info( TAG, "Google Play Service Error Code: " + errorCode );
            if (GooglePlayServicesUtil.isUserRecoverableError( errorCode )) {
                // 9000 is passed as the request code for the dialog's activity result. The dialog
                // is kept in the application's static field.
                NBCApplication.errorDialog = GooglePlayServicesUtil.getErrorDialog( errorCode, activity, 9000 );
                NBCApplication.errorDialog.setOnDismissListener( new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Only SERVICE_INVALID closes the calling activity on dismissal; other
                        // recoverable errors leave it open.
                        if (errorCode == ConnectionResult.SERVICE_INVALID) {
                            activity.finish();
                        }
                    }
                } );
                NBCApplication.errorDialog.show();

            } else {
                // The toast is posted to the UI thread because this method may be called from a
                // background thread.
                activity.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        MessageUtils.showToast( context, activity.getString( R.string.google_play_service_not_available ), Toast.LENGTH_LONG, false, true );
                    }
                } );
            }
            return false;
        }
        return true;
    }

    /**
     * Blocks on Tasks.await, so it must run off the main thread. It returns the token, or null
     * when fetching fails or is interrupted.
     */
    public String registerForPushToken() {

        String token = null;

        try {
            Task<InstanceIdResult> task = FirebaseInstanceId.getInstance().getInstanceId();
            // The listener stores the token again when it runs on the main thread.
            task.addOnCompleteListener( new OnCompleteListener<InstanceIdResult>() {
                @Override
                public void onComplete(Task<InstanceIdResult> task) {
                    // A failure is logged here, and the same failure also surfaces separately as
                    // an ExecutionException from the await below.
                    if (!task.isSuccessful()) {
                        LogUtils.warnWithException( TAG, "registerInBackground failed", task.getException() );
                        return;
                    }
                    String token = task.getResult().getToken();

                    LogUtils.debug( "push token", ">>>>> received" );

                    storeRegistrationId( token );
                }
            } );
            // Tasks.await throws ExecutionException when the task fails; token then stays null and
            // nothing is stored.
            token = Tasks.await( task ).getToken();
            // Stored before returning, so the endpoint request that follows sends this token.
            storeRegistrationId( token );

        }
        catch (ExecutionException e) {
            LogUtils.warnWithException( TAG, "ExecutionException: registerInBackground failed", e );
        } catch (InterruptedException e) {
            LogUtils.warnWithException( TAG, "InterruptedException: registerInBackground failed", e );
        }

        return token;
    }

}
