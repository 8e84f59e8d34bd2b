/*
 * Decides where the app goes at launch. onCreate records whether Google Play Services are
 * available, then on Android 6.0 and later requests any missing phone and storage permissions.
 * Once all are held, either at once or through onRequestPermissionsResult, it resets the push
 * message count and starts a one-second wait on a worker thread. After that wait, or after a Play
 * Services result in onActivityResult, checkDeployment opens the login screen when no access key
 * is stored; otherwise it refreshes push registration and opens the tabs, and it may then start an
 * app version check. The static AppPreferences.googlePlayAvailable flag gates both routes into
 * checkDeployment.
 */
package com.ixdarel.um.activities;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.prefs.AppPreferences;
import app.util.LogUtils;
import app.events.Dispatcher;
import app.events.Event;

import com.ixdarel.um.R;
import com.ixdarel.um.application.NBCApplication;
import com.ixdarel.um.fcm.PushRegistrar;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Launch screen: checks Google Play Services and runtime permissions, then opens
 * the login screen when no access key is stored, otherwise the main tabs.
 */
public class SplashScreenActivity extends Activity {


    /**
     * Set in onCreate before any path that reads it, so checkDeployment finds it non-null.
     * checkDeployment is reached only from the splash thread or onActivityResult, both after
     * onCreate.
     */
    private PushRegistrar gcmHelper = null;

    /**
     * checkAndRequestPermissions checks each entry, and only those not yet granted are requested.
     */
    protected final String[] requiredPermissions =
            new String[]{
                    Manifest.permission.READ_PHONE_STATE,
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
            };
    private String logTag = "tag";



    /**
     * Shows a dialog with OK and Cancel buttons; Cancel exits the app.
     *
     * @param message
     *            the text shown in the dialog
     * @param onPositiveListener
     *            <code>OnClickListener</code> for the OK button.
     */
    private void showConfirmDialog(String message, OnClickListener onPositiveListener) {
        // Cancel calls System.exit(0), which ends the whole process rather than just this
        // activity.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.header_nbc);
        builder.setMessage(message);
        builder.setPositiveButton("OK", onPositiveListener);
        builder.setNegativeButton("Cancel", new OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                // Exit on cancel
                System.exit(0);
            }
        });
        builder.create().show();
    }

    private void navigateToHome(boolean registerScreen) {
        // registerScreen true opens LoginActivity and false opens TabActivity. finish removes the
        // splash from the back stack in either case.
        Intent i  = null;
        if (registerScreen) {
            i = new Intent(SplashScreenActivity.this, LoginActivity.class);
        } else {
            i = new Intent(SplashScreenActivity.this, TabActivity.class);
        }
        startActivity(i);
        finish();
    }




    /**
     * Holds the splash for about 1000 ms in 100 ms steps (10 sleeps). The finally block runs
     * checkDeployment even after an interrupt, but only when Play Services are available.
     * Otherwise, only onActivityResult with code 9000 moves on.
     */
    private void startAfterSplashDelay() {
        new Thread() {
            public void run() {
                // seconds holds a total in milliseconds. Ten sleeps of 100 ms bring slept to 1000
                // and end the loop.
                int seconds = 1000;
                int step = 100;
                int slept = 0;
                try {
                    while (slept < seconds) {
                        Thread.sleep(step);
                        slept = slept + step;
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                } finally {
                    // checkDeployment runs here on the worker thread, not the UI thread. When the
                    // flag is false, nothing continues from this thread.
                    if (AppPreferences.googlePlayAvailable) {
                        checkDeployment();
                    }
                }
            }
        }.start();
    }

    /**
     * Check  and request permissions at runtime.
     */
    private boolean checkAndRequestPermissions() {
        // Sized for the case where none of the permissions is granted yet.
        List<String> listPermissionsNeeded = new ArrayList<String>(this.requiredPermissions.length);

        for (String perm : this.requiredPermissions) {
            addIfNotGranted(listPermissionsNeeded, perm);
        }
        if (!listPermissionsNeeded.isEmpty()) {
            // Request code 1 is the value onRequestPermissionsResult matches as
            // REQUEST_ID_MULTIPLE_PERMISSIONS. Returning false tells onCreate to wait for that
            // callback instead of starting the splash delay.
            ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), 1);
            return false;
        } else {
            LogUtils.debug(logTag + ".checkAndRequestPermissions", "All permissions granted, not requesting.");
            return true;
        }
    }

    /**
     * Opens the login screen or the main tabs depending on the stored access key,
     * then starts a version check when the last one is older than 12 hours.
     */
    private void checkDeployment() {

        String accessKey = AppPreferences.getAccessKey(SplashScreenActivity.this);
        LogUtils.info("SplashScreenActivity", " checkDeployment() accessKey:" + accessKey);

        // Both branches open LoginActivity, because navigateToHome(true) performs the same
        // start-and-finish as the inline code.
        if (TextUtils.isEmpty(accessKey)) {
            if (!AppPreferences.googlePlayAvailable) {
                navigateToHome(true);
            } else {
                Intent i = new Intent(SplashScreenActivity.this, LoginActivity.class);
                startActivity(i);
                finish();
            }
        } else {
            if (!AppPreferences.googlePlayAvailable) {
                LogUtils.info("SplashScreenActivity", "No valid Google Play Services APK found.");
                // Navigate to home with login screen false if access key is present.
                navigateToHome(false);
            } else {
                // A null or blank id means no push registration is stored, so registration runs
                // again. Otherwise only the endpoint request is sent.
                String regid = gcmHelper.getStoredRegistrationId();

                // Without a stored registration id the device registers again.
                if (regid == null || regid.trim().length() == 0) {
                    NBCApplication.getCoreManager().doPushRegistration(this);
                } else {
                    LogUtils.info("SplashScreenActivity", ": endpoint request on app entry");
                    // The empty Dispatcher ignores the outcome of the endpoint request.
                    NBCApplication.getCoreManager().addEndPoint(new Dispatcher() {

                        @Override
                        public void onEvent(Event event, Object result) {
                        }
                    });
                }
                // finish does not end this method, so the version check below still runs after
                // navigating away.
                Intent i = new Intent(SplashScreenActivity.this, TabActivity.class);
                startActivity(i);
                finish();
            }
        }

        // For example, a check stored 5 hours ago gives diff 18,000,000 ms, which is below
        // 43,200,000 ms (12 × 60 × 60 × 1000), so the method returns. At 13 hours diff is
        // 46,800,000 and checkAppVersion runs. A stored value of 0 or less skips the comparison
        // and always checks. Math.abs makes a stored time in the future count by its distance too.
        long checkVersiontime = AppPreferences.getLastVersionCheckTime(NBCApplication.getAppContext());
        if (checkVersiontime > 0) {
            long currentTime = System.currentTimeMillis();
            long diff = Math.abs(currentTime - checkVersiontime);
            // 12 hours
            if (diff < 43200000L) {
                return;
            }
            LogUtils.info("SplashScreenActivity", " Version Check on app Entry after 12 hr of last version check."
                    + " Last time: " + checkVersiontime);
        } else {
            LogUtils.info("SplashScreenActivity", " Version Check on app Entry.");
        }
        NBCApplication.getCoreManager().checkAppVersion();
    }

    /**
     * Any permission not granted is appended, so the list keeps the order of requiredPermissions.
     */
    protected void addIfNotGranted(List<String> listPermissionsNeeded, String perm) {
        int result;
        result = ContextCompat.checkSelfPermission(this, perm);
        if (result != PackageManager.PERMISSION_GRANTED) {
            listPermissionsNeeded.add(perm);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        LogUtils.info("Test ", "requestCode: " + requestCode);
        // Result of the Play Services resolution request
        if (requestCode == 9000) {
            // Re-checks Play Services and stores the result before the availability flag is read
            // below.
            if (gcmHelper != null) {
                AppPreferences.setGooglePlayServiceAvailable(this, gcmHelper.checkPlayServices(this));
            }
            if (AppPreferences.googlePlayAvailable) {
                // Dismisses the application-wide error dialog if it is still showing, and clears
                // the shared reference so it is not dismissed twice.
                if (NBCApplication.errorDialog != null && NBCApplication.errorDialog.isShowing()) {
                    NBCApplication.errorDialog.dismiss();
                    NBCApplication.errorDialog = null;
                }
                checkDeployment();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.splash);

        // Check Google play service available or not
        gcmHelper = new PushRegistrar(SplashScreenActivity.this);
        // Availability is stored here, before any path reads googlePlayAvailable.
        if (gcmHelper.checkPlayServices(SplashScreenActivity.this)) {
            AppPreferences.setGooglePlayServiceAvailable(SplashScreenActivity.this, true);
        } else {
            AppPreferences.setGooglePlayServiceAvailable(SplashScreenActivity.this, false);
        }

        // Perform permission checking on android 6.0 and above
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            // With an empty permission list, onCreate returns before resetting the count or
            // starting the splash delay.
            if (this.requiredPermissions.length == 0) {
                return;
            }

            // Missing permissions are requested inside the call. The splash then continues only
            // from onRequestPermissionsResult.
            if (checkAndRequestPermissions()) {
                AppPreferences.resetGcmNewMessageCount(SplashScreenActivity.this);

                startAfterSplashDelay();
            }
        } else {

            // Below Android 6.0 permissions are granted at install time, so the splash starts
            // without asking.
            AppPreferences.resetGcmNewMessageCount(SplashScreenActivity.this);

            startAfterSplashDelay();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        final int REQUEST_ID_MULTIPLE_PERMISSIONS = 1;
        LogUtils.debug(logTag, "Permission callback called-------");
        switch (requestCode) {
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {

                // Every returned permission starts as granted and is then overwritten with its
                // actual result. If grantResults is empty, nothing further happens and the splash
                // does not continue.
                Map<String, Integer> perms = new HashMap<String, Integer>();
                boolean allPermissionsGranted = false;
                for (String perm : permissions
                        ) {
                    perms.put(perm, PackageManager.PERMISSION_GRANTED);
                }
                if (grantResults.length > 0) {
                    for (int i = 0; i < permissions.length; i++)
                        perms.put(permissions[i], grantResults[i]);
                    // Stops at the first permission not granted, so allPermissionsGranted ends
                    // true only when every entry is granted. Example: results GRANTED, DENIED,
                    // GRANTED for the three permissions make the DENIED entry set false and break,
                    // whatever order the HashMap yields.
                    for (String perm : perms.keySet()
                            ) {
                        if (perms.get(perm) != PackageManager.PERMISSION_GRANTED) {
                            allPermissionsGranted = false;
                            LogUtils.warn(logTag + ".onRequestPermissionsResult", "Permission " + perm + " not granted: " + perms.get(perm));
                            break;
                        } else
                            allPermissionsGranted = true;
                    }
                    if (allPermissionsGranted) {
                        LogUtils.debug(logTag, "all permissions granted");
                        AppPreferences.resetGcmNewMessageCount(SplashScreenActivity.this);

                        startAfterSplashDelay();
                    } else {
                        // The rationale is checked only for READ_EXTERNAL_STORAGE and
                        // READ_PHONE_STATE. When it is true, OK re-requests through
                        // checkAndRequestPermissions and this callback runs again, while Cancel
                        // exits the process.
                        LogUtils.debug(logTag, "Some permissions are not granted ask again ");
                        // Permission denied but may still be asked again: explain the usage and ask again
                        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE) || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_PHONE_STATE)) {
                            showConfirmDialog("Example Alerts  will not work without these permissions", new OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    switch (which) {
                                        case DialogInterface.BUTTON_POSITIVE:
                                            checkAndRequestPermissions();
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            });
                        } else {
                            // Permission denied and "never ask again" checked
                            Toast.makeText(this, "Go to settings and enable permissions", Toast.LENGTH_LONG).show();
                            // The rationale is false for both permissions checked, so the activity
                            // finishes after the toast and nothing further starts.
                            finish();
                        }
                    }
                }
            }
            break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();

    }
}
