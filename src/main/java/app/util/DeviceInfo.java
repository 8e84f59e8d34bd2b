/*
 * Static Android helpers that read device facts from system services: the first Google account and
 * its name, the app's version name, the telephony device ID, and network state. Each one falls
 * back to null or a fixed marker string when the value cannot be read. isNetworkConnected also
 * leaves its last lookup in a static field.
 */
package app.util;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class DeviceInfo {

  /**
   * Shared by all callers and overwritten on each isNetworkConnected call.
   */
  private static NetworkInfo activeNetworkInfo;

  /**
   * Get Google account information from logged in user from device.
   */
  public static Account getGoogleAccount(AccountManager accountManager) {
    Account[] accounts = accountManager.getAccountsByType("com.google");
    // Only the first account counts; an empty array gives null, which getAccountName passes on.
    if (accounts.length > 0) {
      Account account = accounts[0];
      return account;
    } else {
      return null;
    }
  }

  /**
   * Get Application Version Name from Android Application Manifest.
   * @param ctx context used to look up the package
   */
  public static String getAppVersion(Context ctx) {

    PackageManager manager = ctx.getPackageManager();
    PackageInfo info = null;
    // Returned as is when the package lookup throws; a found package with no versionName gives
    // null.
    String version = "No version found";

    try {
      info = manager.getPackageInfo(ctx.getPackageName(), 0);
      version = info.versionName;
    } catch (PackageManager.NameNotFoundException e) {

      e.printStackTrace();
    }

    return version;

  }

  /**
   * Get Device ID if available.
   * @param context context used to reach the telephony service
   */
  @SuppressLint("HardwareIds")
  public static String getDeviceId(Context context) {
    TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

    String deviceId = "<unable to determine>";

    try {
      deviceId = telephonyManager.getDeviceId();
    } catch (SecurityException e) {

    }
    if (deviceId == null) deviceId = "<none>";
    return deviceId;
  }

  /**
   * Get Google account name from logged in user in the device.
   * @param fragCtxt context used to reach the account manager
   */
  public static String getAccountName(Context fragCtxt) {
    AccountManager accountmanager = AccountManager.get(fragCtxt);

    Account googleAcccountFromDevice = DeviceInfo.getGoogleAccount(accountmanager);

    if (googleAcccountFromDevice == null) {
      return null;
    }

    String googleAcccountName = googleAcccountFromDevice.name;

    return googleAcccountName;
  }


  /**
   * Check to see if the device has an active, connected and available network.
   * @param context of calling Activity, FragmentActivity, etc.
   * @return true/false depending on connection status
   */
  public static boolean isNetworkConnected(Context context) {

    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
    activeNetworkInfo = cm.getActiveNetworkInfo();
    // No active network, or one that is not both connected and available, gives false.
    if (activeNetworkInfo != null && activeNetworkInfo.isConnected() && activeNetworkInfo.isAvailable()) {
      return true;
    }
    return false;
  }
}
