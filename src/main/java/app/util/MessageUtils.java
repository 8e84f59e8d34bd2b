/*
 * Helpers for building share intents, for formatting and parsing fixed-width yyyyMMddHHmmss date
 * strings, for checking message age and timestamps, for showing a custom toast and for storing
 * version-update info. createFeedbackIntent gathers device info and user settings, then writes
 * them with the caller's error details to a file through writeLogFile. It attaches that file to a
 * send intent through a FileProvider URI. parseDate reads the fixed-width strings as GMT and is
 * shared by reformatDate and isStale.
 */
package app.util;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import app.message.api.VersionCheckResponse;
import app.message.db.MessageDatabase;
import app.prefs.AppPreferences;

import com.ixdarel.um.R;
import com.ixdarel.um.application.NBCApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;
import java.util.TimeZone;

/**
 * Formatters in this class use the device's default locale and, unless a zone is set, its default
 * time zone.
 */
@SuppressLint("SimpleDateFormat")
public class MessageUtils {

    /**
     * Builds a feedback mail intent. The subject, the short body and the attached file all come
     * from the same collected text. Example subject with an empty user id: "Feedback at <date> on
     * <app name> for Android".
     */
    public static Intent createFeedbackIntent(Context context, String errorDetails) {
        long timestamp = System.currentTimeMillis();
        String dateString = new SimpleDateFormat("EEE MMM dd, yyyy").format(timestamp);
        String email = AppPreferences.getUserId(context);
        String subject = (!TextUtils.isEmpty(email)) ? "Feedback from " + email + " " : "Feedback ";
        subject += "at " + dateString + " on " + context.getString(R.string.app_name) + " for Android";
        StringBuffer startupSettings = new StringBuffer();
        startupSettings.append("Device Info:-\n");
        startupSettings.append("AppName: " + context.getString(R.string.app_name) + "\n");
        startupSettings.append("Version: " + DeviceInfo.getAppVersion(context) + "\n");
        startupSettings.append("Build Date: " + getBuildDate() + "\n");
        startupSettings.append("DeviceModel: " + Build.MODEL + "\n");
        startupSettings.append("OSVersion: " + Build.VERSION.RELEASE + "\n");
        startupSettings.append("Server: " + AppPreferences.getServerUrl(context) + "\n");
        startupSettings.append("Is user logged in: " + !TextUtils.isEmpty(AppPreferences.getAccessKey(context)) + "\n");
        startupSettings.append("UserName: " + AppPreferences.getUserId(context) + "\n");
        startupSettings.append("Message Count: " + MessageDatabase.messageDao.getMessageCount() + "\n");
        // The mail body only carries the device info; the remaining details go into the attached file.
        String mailBody = startupSettings.toString()
                + "\n \n-------------------------\nEnter feedback below\n-------------------------\n\n";
        // The account name, time zone, settings summary and errorDetails are appended after
        // mailBody was taken, so they reach only the attached file.
        String accountName = DeviceInfo.getAccountName(context);
        if (!TextUtils.isEmpty(accountName)) {
            startupSettings.append("Google configured mail id: " + accountName + "\n");
        } else {
            startupSettings.append("No google id configured. \n");
        }
        if (!TextUtils.isEmpty(getTimeZoneInfo())) {
            startupSettings.append("TimeZone: " + getTimeZoneInfo() + "\n");
        } else {
            startupSettings.append("Unable to get device time zone." + "\n");
        }
        startupSettings.append("\n" + buildSettingsSummary(context) + "\n");
        startupSettings.append("\n" + errorDetails);

        // writeLogFile returns the path even when writing failed, so the attachment may be missing
        // or empty.
        String fileName = writeLogFile(context, startupSettings.toString());
        String authority = context.getApplicationContext().getPackageName() + ".fileprovider";
        File file = new File(fileName);
        // FileProvider throws IllegalArgumentException if the file lies outside the paths
        // configured for this authority.
        Uri uri = FileProvider.getUriForFile(context, authority, file);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/html");
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{NBCApplication.getAppContext().getString(R.string.feedback_mail_id)});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, mailBody);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        // Lets the receiving mail app read the attached content URI.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        return intent;
    }

    /**
     * Builds a send intent for forwarding a message. addressType must not be null, because it is
     * upper-cased, while a null body becomes empty. The header is HTML, and Html.fromHtml turns it
     * and the body into styled text, so EXTRA_TEXT holds a Spanned, not a String.
     */
    public static Intent createForwardIntent(Context context, String server, boolean pushMsg, String subject, String body, String sentTime, String receivedTime, String addressType) {
        //Forward email
        String forwardedMsg;
        if (body == null) { body = ""; }
        // For example, an addressType of "sms" gives "SMS Urgent Messaging".
        String from = addressType.toUpperCase() + " Urgent Messaging";
        String sub = "Fw: " + subject;
        String userId = AppPreferences.getUserId(context);
        forwardedMsg = "<br> ----Original Message----<br>"
                + " From: " + from + "<br>" + " To: " + userId + "<br>" + " Subject: " + subject
                + "<br>" + " Time Sent: " + sentTime
                + "<br>" + " Time Received: " + receivedTime
                + "<br>" + " Message Server: " + server
                + "<br>" + " IsPushMsg: " + pushMsg
                + "<br><br>"
                + "Message:" + "<br><br>";
        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("text/html");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, "");
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, sub);
        emailIntent.putExtra(Intent.EXTRA_TEXT, Html.fromHtml(forwardedMsg + body));
        return emailIntent;
    }

    /**
     * Converts Map to the Bundle.
     */
    public static Bundle toBundle(final Map<String, String> map) {
        final Bundle bundle = new Bundle();
        for (Map.Entry<String, String> entry : map.entrySet()) {
            // Every entry becomes a string extra; a null value is stored as a null string.
            bundle.putString(entry.getKey(), entry.getValue());
        }
        return bundle;
    }

    public static String getBuildDate() {
        // The fixed millisecond value is formatted in the device's default time zone, so the
        // printed time differs between zones.
        Date buildDate = new Date(1568912164764L);
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("MMM d, yyyy hh:mm:ss aa");
        return simpleDateFormat.format(buildDate);
    }

    /**
     * Subtracts daysAgo days from the current time in the default zone, then prints it in UTC. A
     * daysAgo of 0 gives the current instant, and a negative value gives a future time.
     */
    public static String formatDaysAgo(int daysAgo) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar cal = Calendar.getInstance();
        cal.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return dateFormat.format(cal.getTime());
    }

    public static String formatTime(long epoch, String format) {
        DateFormat dateFormat = new SimpleDateFormat(format);
        // DateFormat.format(Object) accepts the boxed long as epoch milliseconds, formatted in the
        // default time zone.
        return dateFormat.format(epoch);
    }

    private static String buildSettingsSummary(Context context) {
        StringBuilder settingsSummary = new StringBuilder();
        String[] values = context.getResources().getStringArray(R.array.notificationTypeEntries);
        // Each stored preference int is used as a direct index into its resource array, so it must
        // lie within that array's bounds.
        String type = values[AppPreferences.getNotificationType(context)];
        settingsSummary.append("User in app settings:-\n");
        settingsSummary.append(context.getString(R.string.notification_type) + ": " + type + "\n");
        String[] toneValues = context.getResources().getStringArray(R.array.notificationToneEntries);
        String chosenTone = toneValues[AppPreferences.getNotificationToneType(context)];
        settingsSummary.append(context.getString(R.string.notification_tone) + ": " + chosenTone + "\n");
        Uri uri = Uri.parse(AppPreferences.getNotificationTone(context));
        Ringtone ringtone = RingtoneManager.getRingtone(context, uri);
        settingsSummary.append(context.getString(R.string.ringtone) + ": " + ringtone.getTitle(context) + "\n");
        String[] vibrateArray = context.getResources().getStringArray(R.array.notificationVibrateEntries);
        String vibrate = vibrateArray[AppPreferences.getNotificationVibrate(context)];
        settingsSummary.append(context.getString(R.string.notification_vibrate) + ":" + vibrate + "\n");
        String ledOFF = "Off ";
        String ledON = "On";
        // A stored value of 0 means Off; any other value prints On.
        String led = (AppPreferences.getNotificationLed(context) == 0) ? ledOFF : ledON;
        settingsSummary.append(context.getString(R.string.notification_led) + ": " + led + "\n");
        settingsSummary.append("Play sound on mute: " + AppPreferences.isPlayAlertOnMute(context) + "\n");
        settingsSummary.append("Show test messages: " + AppPreferences.isShowTestMsg(context) + "\n");
        settingsSummary.append("Display time with seconds: " + AppPreferences.isDisplaySec(context) + "\n");
        settingsSummary.append("Don't receive Urgent Messages after logout: " + AppPreferences.isDisablePushMsg(context) + "\n");
        return settingsSummary.toString(); // convert to string here from stringbuilder.
    }


    public static String reformatDate(String umDateFormat, String required) {
        // parseDate reads the string as GMT, while this formatter uses the default zone, so the
        // output is shifted into local time.
        Date date = parseDate(umDateFormat);
        SimpleDateFormat dateFormat = new SimpleDateFormat(required);
        return dateFormat.format(date);
    }


    /**
     * @param epoch date to format.
     * @return the given date formatted in UTC as yyyyMMddHHmmss
     */
    public static String formatUtcDate(Date epoch) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        Calendar cal = Calendar.getInstance();
        cal.setTime(epoch);
        // The round trip through Calendar keeps the same instant; only the formatter's UTC zone
        // decides the printed fields.
        return dateFormat.format(cal.getTime());
    }


    /**
     * Mutates the given Date and returns that same object. Date normalizes the minutes field, so
     * 10:05 minus 30 becomes 9:35, and a negative min adds minutes.
     */
    public static Date subtractMinutes(Date date, int min) {
        int minutes = date.getMinutes();
        minutes = minutes - min;
        date.setMinutes(minutes);
        return date;
    }

    public static void showToast(Context context, String msg, int length, boolean center, boolean hideType) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(R.layout.toast_layout, null);
        TextView text = layout.findViewById(R.id.toast_text);
        // hideType hides the heading view, leaving only the message text.
        if (hideType) {
            TextView heading = layout.findViewById(R.id.toast_msg);
            heading.setVisibility(View.GONE);
        }
        text.setText(msg);
        Toast toast = new Toast(context);
        toast.setView(layout);
        if (center) {
            toast.setGravity(Gravity.CENTER, 0, 0);
        }
        // length is passed through unchanged as the toast duration.
        toast.setDuration(length);
        toast.show();
    }

    /**
     * save version check result if action type is 1 in {@link AppPreferences}
     *
     * @param result of update version check.
     */
    public static void applySettings(VersionCheckResponse result) {
        // The action type must not be null. Only a type of "1", in any case, stores anything, and
        // empty fields leave the previously stored version or URL unchanged.
        String updateType = result.getActionType();
        Context context = NBCApplication.getAppContext();
        if (updateType.equalsIgnoreCase("1")) {
            if (!TextUtils.isEmpty(result.getVersion())) {
                AppPreferences.setNewVersion(context, result.getVersion());
            }
            if (!TextUtils.isEmpty(result.getUrl())) {
                AppPreferences.setVersionUpdateUrl(context, result.getUrl());
            }
        }
    }

    /**
     * Deletes depth-first and stops at the first failure, leaving the remaining entries in place;
     * a directory is removed only after all its children are gone.
     */
    private static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            String[] children = fileOrDirectory.list();
            for (int i = 0; i < children.length; i++) {
                if (!deleteRecursive(new File(fileOrDirectory, children[i]))) {
                    return false;
                }
            }
        }
        return fileOrDirectory.delete();
    }


    /**
     * True when the parsed date is strictly more than 30 minutes before now. For example, at 10:00
     * the cutoff is 9:30, so 9:29:59 is stale and 9:30:00 is not.
     */
    public static boolean isStale(String umDate) {
        Date currentDate = new Date();
        Date lastMsgDate = parseDate(umDate);
        int minutes = currentDate.getMinutes() - 30;
        currentDate.setMinutes(minutes);
        return (lastMsgDate.compareTo(currentDate) < 0);
    }

    /**
     * Checks if the two dates are on the same day ignoring time.
     *
     * @return true if they represent the same day
     */
    public static boolean isSameDay(Date date1, Date date2) {
        // One calendar in the default time zone is reused, so both dates are compared by their
        // local calendar day.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        int year = cal1.get(Calendar.YEAR);
        int month = cal1.get(Calendar.MONTH);
        int day = cal1.get(Calendar.DAY_OF_MONTH);
        cal1.setTime(date2);
        int year2 = cal1.get(Calendar.YEAR);
        int month2 = cal1.get(Calendar.MONTH);
        int day2 = cal1.get(Calendar.DAY_OF_MONTH);
        return year == year2 && month == month2 && day == day2;
    }

    private static String getTimeZoneInfo() {
        TimeZone tz = TimeZone.getDefault();
        String timeZone, timeZoneOffset;
        timeZone = tz.getDisplayName();
        Date now = Calendar.getInstance().getTime();
        SimpleDateFormat format = new SimpleDateFormat("Z");
        timeZoneOffset = format.format(now);
        // Returns the zone's display name followed by its offset as "Z" prints it, such as
        // "+0530".
        return tz.getDisplayName() + " " + timeZoneOffset;
    }

    /**
     * The file name has minute resolution, so two calls within the same minute target the same
     * file.
     */
    private static String writeLogFile(Context context, String logBodyData) {
        File path;
        File file;
        long timeStamp = System.currentTimeMillis();
        String dateString = new SimpleDateFormat("yyyyMMdd-HHmm").format(timeStamp);
        String fileName = "ACMEUM-" + dateString + ".txt";
        path = new File(Environment.getExternalStorageDirectory() + "/ACMEUM");
        try {
            // An existing folder is deleted with all its contents and then recreated, so a call
            // normally leaves only its own file there. If deletion fails, mkdir is skipped and the
            // old folder is reused.
            if (!path.exists() || deleteRecursive(path)) {
                path.mkdir();
            }
        } catch(Exception e) {
            e.printStackTrace();
        }
        file = new File(path.getAbsolutePath(), fileName);
        try {
            // An existing file is deleted and recreated; FileOutputStream would truncate it in any
            // case.
            if (file.exists()) {
                if (file.delete()) {
                    file.createNewFile();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        try (FileOutputStream stream = new FileOutputStream(file)) {
            // getBytes uses the platform default charset.
            stream.write(logBodyData.getBytes());
        } catch (Exception e) {
            try {
                // A write failure is logged through LogUtils, with its stack trace, instead of
                // being thrown to the caller.
                LogUtils.error("writeLogsToFile", "Exception while writing logs to file " + file.getCanonicalPath(), e);
            } catch (IOException e1) {}
        }
        return file.getAbsolutePath();
    }

    /**
     * Returns {@code true} if audio is muted otherwise {@code false}.
     */
    public static boolean isMuted(final Context context) {
        final AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // Only the notification stream is checked; other streams may still be audible.
        return audioManager.getStreamVolume(AudioManager.STREAM_NOTIFICATION) == 0;
    }

    /**
     * @param timeMs timestamp in milliseconds.
     * @return Returns {@code true} if the given {@code timeMs} is expired otherwise {@code false}.
     */
    public static boolean isTimestampExpired(final String timeMs) {
        // Defaults to expired, so a null or non-numeric value counts as expired. A difference of
        // up to 5 minutes in either direction is valid: 300000 ms is not expired, 300001 ms is.
        boolean isTimeExpired = true;
        try {
            long timeStamp = Long.parseLong(timeMs);
            if(Math.abs(System.currentTimeMillis() - timeStamp) <= (5 * 60 * 1000)) {
                isTimeExpired = false;
            }
        } catch (Exception e) {
        }
        return isTimeExpired;
    }

    public static Date parseDate(String umDate) {
        // A null umDate throws here, before the try block.
        umDate = umDate.trim();
        // The GMT calendar starts at the current instant, so any field that is not set keeps its
        // current value, including milliseconds.
        Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
        try {
            // Fields are read by fixed offsets. If one fails, for example on a 12-character string
            // at the seconds substring, the fields already set are kept, the rest keep current
            // values, and a date is still returned.
            calendar.set(Calendar.YEAR, Integer.parseInt(umDate.substring(0, 4)));
            calendar.set(Calendar.MONTH, Integer.parseInt(umDate.substring(4, 6)) - 1); // Calendar month starts with 0
            calendar.set(Calendar.DAY_OF_MONTH, Integer.parseInt(umDate.substring(6, 8)));
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(umDate.substring(8, 10)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(umDate.substring(10, 12)));
            calendar.set(Calendar.SECOND, Integer.parseInt(umDate.substring(12, 14)));
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return calendar.getTime();
    }

}
