/*
 * Sends each log message to Crashlytics and saves a timestamped copy in the message database's log
 * table, which getLogs reads back as one string. Each public level method prefixes the text with
 * appName and reports it under one fixed tag. error and warnWithException, when given an
 * exception, append its stack trace to the text and also report the exception object itself.
 * isLoggable ignores its level and always returns true, so no message is filtered out.
 */
package app.util;

import android.annotation.SuppressLint;
import android.util.Log;

import app.message.db.MessageDatabase;
import app.model.LogEntry;

import com.crashlytics.android.Crashlytics;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class LogUtils {

    /**
     * Returns the stored logs.
     */
    public static String getLogs() {
        // Returns whatever the log DAO's readAllMessages builds from all saved entries.
        return MessageDatabase.logDao.readAllMessages();
    }


    private static void logToCrashlytics(int priority, String appName, String text) {
        Crashlytics.log(priority, appName, text);
    }

    private static void logWithException(int priority, String appName, String text, Exception e) {
        // Unlike logToCrashlytics, this also writes the line to logcat, and it records the
        // exception separately so Crashlytics keeps it as a non-fatal event.
        Log.println(priority, appName, text);
        Crashlytics.log(appName + ": " + text);
        Crashlytics.logException(e);
    }

    @SuppressLint("SimpleDateFormat")
    private static void appendLogEntry(String Text) {
        // A new formatter is built on every call because SimpleDateFormat is not thread-safe. "SS"
        // prints milliseconds with at least two digits, so 7 ms shows as "07" and 123 ms as "123".
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SS");
        LogEntry logEntry = new LogEntry();
        logEntry.setMessage(sdf.format(new Date()) + ": " + Text);
        MessageDatabase.logDao.save(logEntry);
    }

    public static boolean isLoggable(int level) {
        return true;
    }

    public static void debug(String appName, String text) {
        if (!isLoggable(1)) {
            return;
        }
        // A null appName or text is turned into the literal "null" here rather than causing an
        // exception.
        text = appName + ":" + text;

        logToCrashlytics(Log.DEBUG, "com.example.um", text);
        if (text != null && !text.isEmpty()) {
            appendLogEntry("DEBUG:" + text);
        }
    }

    public static void error(String appName, String text, Exception e) {
        if (!isLoggable(4)) {
            return;
        }
        text = appName + ":" + text;
        if (text != null && !text.isEmpty()) {
            if (e != null) {
                // The stack trace is rendered into a string so that the same full text goes to
                // Crashlytics and into the database entry.
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                text = text + ": " + sw.toString();
                logWithException(Log.ERROR, "com.example.um", text, e);
            } else {
                logToCrashlytics(Log.ERROR, "com.example.um", text);
            }
            // The stored entry includes the stack trace when an exception was given.
            appendLogEntry("ERROR:" + text);
        }
    }

    public static void info(String appName, String text) {
        if (!isLoggable(1)) {
            return;
        }
        text = appName + ":" + text;
        logToCrashlytics(Log.INFO, "com.example.um", text);
        if (text != null && !text.isEmpty()) {
            appendLogEntry("INFO:" + text);
        }
    }


    public static void warnWithException(String appName, String text, Exception e) {
        if (!isLoggable(3)) {
            return;
        }
        text = appName + ":" + text;
        if (text != null && !text.isEmpty()) {
            if (e != null) {
                StringWriter sw = new StringWriter();
                PrintWriter pw = new PrintWriter(sw);
                e.printStackTrace(pw);
                text = text + ": " + sw.toString();
                logWithException(Log.WARN, "com.example.um", text, e);
            } else {
                logToCrashlytics(Log.WARN, "com.example.um", text);
            }
            appendLogEntry("WARN:" + text);
        }
    }


    public static void warn(String appName, String text) {
        if (!isLoggable(3)) {
            return;
        }
        text = appName + ":" + text;
        logToCrashlytics(Log.WARN, "com.example.um", text);
        if (text != null && !text.isEmpty()) {
            appendLogEntry("WARN:" + text);
        }

    }
}
