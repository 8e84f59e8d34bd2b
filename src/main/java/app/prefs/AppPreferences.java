/*
 * Wraps one private SharedPreferences file in static getters and setters, plus two calls that set
 * the system notification volume. Each method that touches the file looks it up again from the
 * Context passed in, reads or writes a single key, and saves with apply(). apply() updates the
 * in-memory copy at once and writes to disk in the background. Several values are also copied into
 * public static fields, refreshed by both their getter and their setter. Some setters report the
 * new value to AnalyticsTracker, setNewVersion sends a broadcast, and the password goes through
 * EncryptionHelper instead of this file.
 */
package app.prefs;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;

import app.analytics.AnalyticsTracker;
import app.util.EncryptionHelper;

public class AppPreferences {

	/**
	 * Both are overwritten by each method that uses them, so they carry nothing useful from one
	 * call to the next; every such method first reassigns prefs from its own Context.
	 */
	private static SharedPreferences prefs;
	private static SharedPreferences.Editor editor;

	/**
	 * In-process copies of the last value read or written by the matching getter or setter. They
	 * start as empty strings, and code reading them directly sees that until one of those methods
	 * has run.
	 */
	public static String userId = "";
	public static String password = "";
	public static String serverUrl = "";
	public static String accessKey = "";

	/**
	 * Flags copied by their setters and, for most, by their getters too. The initial values here
	 * hold only until the first such call; after that, the stored preference wins.
	 */
	public static boolean backFromDetailsView = false;
	public static boolean googlePlayAvailable = false;
	public static boolean gcmRegistered = false;
	public static boolean uiForeground = false;
	public static boolean displaySec = true;
	public static boolean linkifyUrl = true;
	public static String appVersion = "";

	/**
	 * Returns true when the key has never been written, so a fresh install counts as restored
	 * until setRestoredStream(false) is called.
	 */
	public static boolean isRestoredStream(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		return prefs.getBoolean("is_restored_stream", true);
	}

	/**
	 * Reading also refreshes the static backFromDetailsView field, so code that checks the field
	 * afterwards sees the stored value.
	 */
	public static boolean isBackFromDetailsView(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		backFromDetailsView = prefs.getBoolean("isBackFromDetailsView", false);
		return backFromDetailsView;
	}

	public static boolean isShowTestMsg(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		return prefs.getBoolean("isShowTestMsg", false);
	}

	public static boolean isToCheckNewAppVersion(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		return prefs.getBoolean("isToCheckNewAppVersion", false);
	}

	public static boolean isPlayAlertOnMute(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		return prefs.getBoolean("play_alert_on_mute", false);
	}

	public static boolean isUiForeground(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		uiForeground = prefs.getBoolean("isUiForeground", false);
		return uiForeground;
	}

	/**
	 * Puts the counter back to 0; incrementGcmNewMessageCount then counts up from here.
	 */
	public static void resetGcmNewMessageCount(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putInt("gcm_new_message_count", 0);
		editor.apply();
	}

	/**
	 * Sets the notification stream to volume 0; flag 0 means no volume panel is shown and no
	 * feedback sound is played.
	 */
	public static void silenceNotificationVolume(Context ctx) {
		AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, 0, 0);
	}

	/**
	 * Returns an empty string when no key has been saved, and copies the result into the static
	 * accessKey field.
	 */
	public static String getAccessKey(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		accessKey = prefs.getString("accessKey", "");
		return accessKey;
	}

	/**
	 * Saves first, then sends the same number to analytics as text, so 2 is reported as "2".
	 */
	public static void setNotificationToneType(int notificationTone, Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putInt("notification_tone_type", notificationTone);
		editor.apply();

		AnalyticsTracker.getInstance().setUserProperty("notification_tone_type", String.valueOf(notificationTone));
	}

	/**
	 * Goes straight to AudioManager without touching the preferences file; flag 0 again means no
	 * UI or sound. AudioManager expects a value between 0 and the notification stream's maximum.
	 */
	public static void setNotificationVolume(Context ctx, int value) {
		AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamVolume(AudioManager.STREAM_NOTIFICATION, value, 0);
	}

	public static void setLastVersionCheckTime(Context ctx, long timeStampVersionCheck) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putLong("lastTimeStampVersionCheck", timeStampVersionCheck);
		editor.apply();
	}

	/**
	 * The static field is set before the write, so code reading accessKey in this process sees the
	 * new key even before apply() reaches disk.
	 */
	public static void setAccessKey(Context ctx, String value) {
		accessKey = value;

		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putString("accessKey", accessKey);
		editor.apply();
	}

	public static void setDisablePushMsg(Context ctx, boolean disablePushMsg) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putBoolean("isDisablePushMsg", disablePushMsg);
		editor.apply();
	}

	/**
	 * Reads the last id, adds one, saves it and returns it. With nothing stored the default 102
	 * gives 103 on the first call, then 104, 105 and so on, which gives each notification its own
	 * id.
	 */
	public static int nextNotificationId(Context ctx) {

		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);

		int notificationId;
		notificationId = prefs.getInt("notificationId", 102);

		notificationId++;
		editor = prefs.edit();
		editor.putInt("notificationId", notificationId);
		editor.apply();

		return notificationId;
	}

	/**
	 * Stored as an int and sent to analytics as text; getNotificationType returns 3 until this is
	 * first called.
	 */
	public static void setNotificationType(int notificationType, Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putInt("notification_type", notificationType);
		editor.apply();

		AnalyticsTracker.getInstance().setUserProperty("notification_type", String.valueOf(notificationType));
	}

	/**
	 * The LED choice is saved as an int and reported the same way; getNotificationLed returns 0
	 * until this has been called.
	 */
	public static void setNotificationLed(Context ctx, int notificationLed) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putInt("notification_led", notificationLed);
		editor.apply();

		AnalyticsTracker.getInstance().setUserProperty("notification_led", String.valueOf(notificationLed));
	}

	public static void setAppVersion(Context ctx, String value) {
		appVersion = value;

		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putString("appVersion", appVersion);
		editor.apply();
	}

	/**
	 * Updates the static displaySec field as well as the stored "isDisplaySec" key.
	 */
	public static void setDisplaySec(Context ctx, boolean value) {
		displaySec = value;

		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putBoolean("isDisplaySec", displaySec);
		editor.apply();
	}

	public static String getAppVersion(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		appVersion = prefs.getString("appVersion", "");
		return appVersion;
	}

	public static void setNotificationVibrate(int notificationVibrate, Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putInt("notification_vibrate", notificationVibrate);
		editor.apply();

		AnalyticsTracker.getInstance().setUserProperty("notification_vibrate", String.valueOf(notificationVibrate));
	}

	/**
	 * Only written here; the key has no getter in this class.
	 */
	public static void setLastFetchMsgServer(Context ctx, String s) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putString("lastFetchMsgServer", s);
		editor.apply();
	}

	/**
	 * Keeps the static gcmRegistered field in step with the stored flag.
	 */
	public static void setGcmRegistered(Context ctx, boolean value) {
		gcmRegistered = value;

		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putBoolean("isGCMRegistered", gcmRegistered);
		editor.apply();
	}

	public static String getLastLoginServer(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		return prefs.getString("lastLoginServer", "");
	}

	public static void setLastLoginServer(Context ctx, String s) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putString("lastLoginServer", s);
		editor.apply();
	}

	/**
	 * Only records the flag; it does not itself turn AnalyticsTracker on or off, and the other
	 * setters here report to analytics whatever its value.
	 */
	public static void setGoogleAnalytics(Context ctx, boolean status) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putBoolean("googleAnalytics", status);
		editor.apply();
	}

	public static String getLastMsgId(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		return prefs.getString("lastMsgId", "");
	}

	public static void setLastMsgId(Context ctx, String s) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putString("lastMsgId", s);
		editor.apply();
	}

	/**
	 * googlePlayAvailable changes only here; there is no getter that reloads it from the file.
	 */
	public static void setGooglePlayServiceAvailable(Context ctx, boolean value) {
		googlePlayAvailable = value;

		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putBoolean("isGooglePlayServiceAvailable", googlePlayAvailable);
		editor.apply();
	}

	/**
	 * Returns 0 until setLastVersionCheckTime has stored a value.
	 */
	public static long getLastVersionCheckTime(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		return prefs.getLong("lastTimeStampVersionCheck", 0);
	}

	/**
	 * The login password is not kept in the preferences file. It goes through EncryptionHelper. The
	 * static field keeps whatever was passed, including null.
	 */
	public static void setPassword(Context ctx, String value) {
		password = value;

		// A blank value clears the stored credentials instead of saving them
		if (password != null && password.trim().length() > 0) {
			EncryptionHelper.saveEncryptedPassword(ctx, password);
		} else {
			// Null lands here too, as does a string of only spaces such as "   ", because trim()
			// leaves it with length 0.
			EncryptionHelper.clearCredentials(ctx);
		}
	}

	public static void setLinkifyUrl(Context ctx, boolean value) {
		linkifyUrl = value;

		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putBoolean("isLinkifyUrl", linkifyUrl);
		editor.apply();
	}

	/**
	 * Replaces the static password field with whatever EncryptionHelper loads, so a cleared
	 * credential overwrites any value set earlier.
	 */
	public static String getPassword(Context ctx) {
		password = EncryptionHelper.loadPassword(ctx);
		return password;
	}

	/**
	 * Saves the version text, then announces the change.
	 */
	public static void setNewVersion(Context ctx, String value) {

		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();

		editor.putString("newVersion", value);
		editor.apply();

		// The broadcast is sent after apply(); because apply() updates memory at once, a receiver
		// that calls getNewVersion sees the new value. The intent carries no extras.
		Intent i = new Intent("refresh_settings_badge");
		ctx.sendBroadcast(i);

	}

	public static void setNetworkActivity(Context ctx, boolean status) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putBoolean("networkActivity", status);
		editor.apply();
	}

	/**
	 * Returns 0 when no count has been stored.
	 */
	public static int getGcmNewMessageCount(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		return prefs.getInt("gcm_new_message_count", 0);
	}

	/**
	 * Kept as a string, and the same string goes to analytics unchanged.
	 */
	public static void setPurgeDays(Context ctx, String purgeDays) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putString("purgeDays", purgeDays);
		editor.apply();

		AnalyticsTracker.getInstance().setUserProperty("purgeDays", purgeDays);
	}

	public static void setRestoredStream(Context ctx, boolean status) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putBoolean("is_restored_stream", status);
		editor.apply();
	}

	public static String getNewVersion(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		return prefs.getString("newVersion", "");
	}

	public static void setServerUrl(Context ctx, String value) {
		serverUrl = value;

		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putString("serverUrl", serverUrl);
		editor.apply();
	}

	public static void setBackFromDetailsView(Context ctx, boolean value) {
		backFromDetailsView = value;

		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putBoolean("isBackFromDetailsView", backFromDetailsView);
		editor.apply();
	}

	public static int getNotificationLed(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		return prefs.getInt("notification_led", 0);
	}

	/**
	 * Saves the id, then calls logEvent with the id itself as the argument.
	 */
	public static void setUserId(Context ctx, String value) {
		userId = value;

		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putString("userID", userId);
		editor.apply();

		AnalyticsTracker.getInstance().logEvent(userId);
	}

	public static void setScreenOnOffState(Context ctx, boolean state) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putBoolean("screenOnOffState", state);
		editor.apply();
	}

	/**
	 * Defaults to 1 when no tone type has been chosen.
	 */
	public static int getNotificationToneType(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		return prefs.getInt("notification_tone_type", 1); // default
	}

	/**
	 * The tone is stored as a string, and the same string goes to analytics.
	 */
	public static void setNotificationTone(Context ctx, String notificationTone) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putString("notification_tone", notificationTone);
		editor.apply();

		AnalyticsTracker.getInstance().setUserProperty("notification_tone", notificationTone);
	}

	public static void setShowTestMsg(Context ctx, boolean isShowTestMsg) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putBoolean("isShowTestMsg", isShowTestMsg);
		editor.apply();

		AnalyticsTracker.getInstance().setUserProperty("isShowTestMsg", String.valueOf(isShowTestMsg));
	}

	/**
	 * Defaults to 3 when no notification type has been chosen.
	 */
	public static int getNotificationType(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		return prefs.getInt("notification_type", 3); // default
	}

	public static void setVersionUpdateUrl(Context ctx, String value) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putString("versionUpdateUrl", value);
		editor.apply();
	}

	public static void setToCheckNewAppVersion(Context ctx, boolean isToCheckNewAppVersion) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putBoolean("isToCheckNewAppVersion", isToCheckNewAppVersion);
		editor.apply();
	}

	public static int getNotificationVibrate(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		return prefs.getInt("notification_vibrate", 0);
	}

	public static void setPlayAlertOnMute(Context ctx, boolean playAlertOnMute) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putBoolean("play_alert_on_mute", playAlertOnMute);
		editor.apply();

		AnalyticsTracker.getInstance().setUserProperty("play_alert_on_mute", String.valueOf(playAlertOnMute));
	}

	/**
	 * Defaults to the string "60", so callers that need a number must parse it.
	 */
	public static String getPurgeDays(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		return prefs.getString("purgeDays", "60");
	}

	public static void setUiForeground(Context ctx, boolean value) {
		uiForeground = value;

		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		editor.putBoolean("isUiForeground", uiForeground);
		editor.apply();
	}

	/**
	 * Defaults to true when the state has never been stored.
	 */
	public static boolean isScreenOnOffState(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		return prefs.getBoolean("screenOnOffState", true);
	}

	public static String getServerUrl(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		serverUrl = prefs.getString("serverUrl", "");
		return serverUrl;
	}

	public static String getUserId(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		userId = prefs.getString("userID", "");
		return userId;
	}

	/**
	 * The default is the system ringtone setting URI, so an unset tone follows the device
	 * ringtone.
	 */
	public static String getNotificationTone(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		return prefs.getString("notification_tone", "content://settings/system/ringtone");
	}

	public static String getVersionUpdateUrl(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		return prefs.getString("versionUpdateUrl", "");
	}

	/**
	 * Adds one to the stored count, so 0 becomes 1 and 4 becomes 5.
	 */
	public static void incrementGcmNewMessageCount(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		editor = prefs.edit();
		// getGcmNewMessageCount looks up the same file again and reads its current in-memory
		// value; the editor opened above then writes count + 1.
		int count = getGcmNewMessageCount(ctx);
		editor.putInt("gcm_new_message_count", (count + 1));
		editor.apply();
	}

	public static boolean isDisablePushMsg(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		return prefs.getBoolean("isDisablePushMsg", false);
	}

	/**
	 * Reads the stored flag, which is false when the key is absent, and copies it into the static
	 * displaySec field.
	 */
	public static boolean isDisplaySec(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		displaySec = prefs.getBoolean("isDisplaySec", false);
		return displaySec;
	}

	public static boolean isGoogleAnalytics(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		return prefs.getBoolean("googleAnalytics", false);
	}

	/**
	 * Refreshes the static gcmRegistered field from the file on each call.
	 */
	public static boolean isGcmRegistered(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		gcmRegistered = prefs.getBoolean("isGCMRegistered", false);
		return gcmRegistered;
	}

	/**
	 * Defaults to true and refreshes the static linkifyUrl field with the result.
	 */
	public static boolean isLinkifyUrl(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		linkifyUrl = prefs.getBoolean("isLinkifyUrl", true);
		return linkifyUrl;
	}

	/**
	 * Returns false until setNetworkActivity has stored a value.
	 */
	public static boolean isNetworkActivity(Context ctx) {
		prefs = ctx.getSharedPreferences("Ixdarel_UM_Service", Context.MODE_PRIVATE);
		return prefs.getBoolean("networkActivity", false);
	}

}
