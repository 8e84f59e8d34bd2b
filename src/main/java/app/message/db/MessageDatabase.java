/*
 * Opens the app's SQLite database, creating or upgrading its messages, settings and um_log tables,
 * and publishes one DAO per table in static fields for the rest of the app. open builds the helper
 * and fetches a writable database, which runs onCreate or onUpgrade as needed, then creates the
 * DAOs over that database and logs any upgrade that just happened. close must follow open, since
 * the helper exists only after it.
 */
package app.message.db;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import app.logdb.LogRepository;
import app.util.LogUtils;

public class MessageDatabase {
    /**
     * Static and replaced on every open, so all callers share the DAOs of the most recent open.
     */
    public static LogRepository logDao;
    public static SettingsStore credentialDao;

    public static MessageDao messageDao;

    private SQLiteDatabase database;
    private OpenHelper openHelper;
    private final Context context;
    /**
     * Set by onUpgrade and read by logUpgrade; they stay zero when no upgrade ran, which keeps the
     * log silent.
     */
    private static int oldVersion;
    private static int newVersion;

    private static class OpenHelper extends SQLiteOpenHelper {
        OpenHelper(Context context) {
            // Schema version 11: a database stored with a lower version runs onUpgrade when it is
            // first opened for writing.
            super(context, "nbcMessage_database", null, 11);
        }

        /**
         * Used for ALTER statements that throw when the column already exists; swallowing that
         * error lets each one run against any older schema.
         */
        private void executeIgnoringErrors(SQLiteDatabase db, String sql) {
            try {
                db.execSQL(sql);
            } catch (Exception e) {
                //ignore
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // messageId is UNIQUE, and every column, flags included, is TEXT; the column names
            // must match MessageColumns and the DAO.
            db.execSQL("CREATE TABLE IF NOT EXISTS messages("
                            + "messageId TEXT UNIQUE, "
                            + "subject TEXT, "
                            + "timeSent TEXT, "
                            + "timeRecieved TEXT, "
                            + "timeRead TEXT, "
                            + "body TEXT, "
                            + "bodyFormat TEXT, "
                            + "messageChannel TEXT, "
                            + "isTest TEXT, "
                            + "fromPush TEXT, "
                            + "server TEXT, "
                            + "isMsgRetrieved TEXT, "
                            + "timeGCMMsgReceived TEXT "
                            + ")"
            );

            db.execSQL("CREATE TABLE IF NOT EXISTS settings("
                            + "server TEXT UNIQUE, "
                            + "token TEXT "

                            + ")"
            );

            db.execSQL("CREATE TABLE IF NOT EXISTS um_log("
                            + " id INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + "log_message TEXT, "
                            + "field_extra TEXT "
                            + " )"
            );
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            MessageDatabase.oldVersion = oldVersion;
            MessageDatabase.newVersion = newVersion;
            try {
                // Each ADD COLUMN either adds a column an older table lacks or fails on one that
                // exists, and that failure is ignored, so the same list works from any older
                // version.
                executeIgnoringErrors(db, "ALTER TABLE messages ADD COLUMN fromPush TEXT ");
                executeIgnoringErrors(db, "ALTER TABLE messages ADD COLUMN isTest TEXT ");
                executeIgnoringErrors(db, "ALTER TABLE messages ADD COLUMN server TEXT ");
                executeIgnoringErrors(db, "ALTER TABLE messages ADD COLUMN isMsgRetrieved TEXT ");
                executeIgnoringErrors(db, "ALTER TABLE messages ADD COLUMN timeGCMMsgReceived TEXT ");
                // Databases at version 9 or below get the settings table here; onCreate below adds
                // any other table an older version lacks.
                if (oldVersion <= 9) {
                    db.execSQL("CREATE TABLE IF NOT EXISTS settings("
                                    + "server TEXT UNIQUE, "
                                    + "token TEXT "
                                    + ")"
                    );
                }
                // Its CREATE TABLE IF NOT EXISTS statements add the missing ones, such as um_log.
                onCreate(db);
            } catch (SQLException se) {
                // A failure here is printed rather than thrown, so opening still proceeds.
                se.printStackTrace();
            }
        }
    }

    public MessageDatabase(Context context) {
        this.context = context;
    }

    private void logUpgrade() {
        if (oldVersion > 0 && newVersion > 0) {
            LogUtils.info("NBCDatabase", " Upgrading database from version " + oldVersion + " to " + newVersion);
        }
    }

    public void close() {
        openHelper.close();
    }

    public MessageDatabase open() {
        openHelper = new OpenHelper(context);
        database = openHelper.getWritableDatabase();
        messageDao = new MessageDao(database);
        logDao = new LogRepository(database);
        credentialDao = new SettingsStore(database);
        // Log the upgrade
        logUpgrade();
        return this;
    }
}
