/*
 * Stores messages in the SQLite messages table and answers the app's queries over it: insertion
 * with duplicate detection, syncing a downloaded list, read marking, counts, per-server latest
 * times and deletion. Rows become Message objects in cursorToMessage and column values in
 * messageToValues, which writes the shared values field that getContentValues returns, so the two
 * must run back to back for the same message before an insert or update. Most public methods are
 * synchronized on the DAO, and the flag columns hold text read as true when it contains 1.
 */
package app.message.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.ixdarel.um.application.NBCApplication;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import app.logdb.DbAccess;
import app.logdb.LogStore;
import app.message.api.Message;
import app.prefs.AppPreferences;
import app.util.LogUtils;
import app.util.MessageUtils;

public class MessageDao extends DbAccess implements LogStore, MessageColumns {

    /**
     * Scratch column values filled by messageToValues and read back through getContentValues;
     * shared across calls, so they only describe the message passed to the most recent
     * messageToValues.
     */
    private ContentValues values;
    /**
     * Replaced with a fresh list on every getAllMessages call and returned to the caller.
     */
    private List<Message> cachedMessages;

    public MessageDao(SQLiteDatabase db) {
        super(db);
    }

    /**
     * Each column is copied only if the cursor has it, so a narrower query still yields a Message
     * with the other fields at defaults; a null cursor gives an empty Message with only its
     * construction-time receive stamp.
     */
    private Message cursorToMessage(Cursor cursor) {
        Message message = new Message();
        if (cursor != null) {
            if (cursor.getColumnIndex("messageId") != -1) {
                message.setMessageId(cursor.getString(cursor.getColumnIndexOrThrow("messageId")));
            }
            if (cursor.getColumnIndex("subject") != -1) {
                message.setSubject(cursor.getString(cursor.getColumnIndexOrThrow("subject")));
            }
            if (cursor.getColumnIndex("timeSent") != -1) {
                message.setTimeSent(cursor.getString(cursor.getColumnIndexOrThrow("timeSent")));
            }
            if (cursor.getColumnIndex("timeRecieved") != -1) {
                message.setTimeReceived(cursor.getString(cursor.getColumnIndexOrThrow("timeRecieved")));
            }
            if (cursor.getColumnIndex("timeRead") != -1) {
                message.setTimeRead(cursor.getString(cursor.getColumnIndexOrThrow("timeRead")));
            }
            if (cursor.getColumnIndex("body") != -1) {
                message.setBody(cursor.getString(cursor.getColumnIndexOrThrow("body")));
            }
            if (cursor.getColumnIndex("bodyFormat") != -1) {
                message.setBodyFormat(cursor.getString(cursor.getColumnIndexOrThrow("bodyFormat")));
            }
            if (cursor.getColumnIndex("messageChannel") != -1) {
                message.setMessageChannel(cursor.getString(cursor.getColumnIndexOrThrow("messageChannel")));
            }
            if (cursor.getColumnIndex("isTest") != -1) {
                message.setTest(cursor.getString(cursor.getColumnIndexOrThrow("isTest")));
            }
            if (cursor.getColumnIndex("fromPush") != -1) {
                // The flag column holds text, so a value such as 1 reads as true, 0 as false, and
                // a NULL as false.
                if (cursor.getString(cursor.getColumnIndexOrThrow("fromPush")) != null) {
                    message.setFromPush(cursor.getString(cursor.getColumnIndexOrThrow("fromPush")).contains("1"));
                } else {
                    message.setFromPush(false);
                }
            }
            if (cursor.getColumnIndex("server") != -1) {
                message.setServer(cursor.getString(cursor.getColumnIndexOrThrow("server")));
            }

            if (cursor.getColumnIndex("isMsgRetrieved") != -1) {
                if (cursor.getString(cursor.getColumnIndexOrThrow("isMsgRetrieved")) != null) {
                    message.setMsgRetrieved(cursor.getString(cursor.getColumnIndexOrThrow("isMsgRetrieved")).contains("1"));
                } else {
                    message.setMsgRetrieved(false);
                }
            }

            if (cursor.getColumnIndex("timeGCMMsgReceived") != -1) {
                message.setGcmReceivedTime(cursor.getString(cursor.getColumnIndexOrThrow("timeGCMMsgReceived")));
            }
        }
        return message;
    }

    /**
     * Column names here must match MessageColumns and the table created in MessageDatabase,
     * including the spelling timeRecieved; booleans go in as Boolean objects and come back as text
     * through cursorToMessage.
     */
    private void messageToValues(Message message) {
        values = new ContentValues();
        values.put("messageId", message.getMessageId());
        values.put("subject", message.getSubject());
        values.put("timeSent", message.getTimeSent());
        values.put("timeRecieved", message.getTimeReceived());
        values.put("timeRead", message.getTimeRead());
        values.put("body", message.getBody());
        values.put("bodyFormat", message.getBodyFormat());
        values.put("messageChannel", message.getMessageChannel());
        values.put("fromPush", message.isFromPush());
        values.put("isTest", message.getTest());
        values.put("server", message.getServer());
        values.put("isMsgRetrieved", message.isMsgRetrieved());
        values.put("timeGCMMsgReceived", message.getGcmReceivedTime());
    }

    //search the latest retrieved message of a server, by time sent
    private synchronized Message findLatestRetrievedByServer(String server) {
        // The flag is compared with the text 1, matching how a set flag reads back; LIMIT 1 means
        // the loop runs at most once, and the result is null when the server has no retrieved
        // message.
        Cursor cursor = super.rawQuery("SELECT DISTINCT * FROM messages WHERE server=? AND " +
                "isMsgRetrieved=? ORDER BY timeSent DESC LIMIT 1", new String[]{String.valueOf(server), String.valueOf('1')});
        Message message = null;
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                message = cursorToMessage(cursor);
            }
            cursor.close();
        }
        return message;
    }

    /**
     * Reports whether a row with this id already exists and, if its retrieved flag was unset,
     * rewrites the whole row with the flag set; addMessage relies on the boolean to skip
     * duplicates.
     */
    private synchronized boolean markRetrieved(String messageId) {
        Message message;
        boolean messageRetrieved;
        boolean existsAlready;

        message = findByMessageId(messageId);

        existsAlready = message != null;
        messageRetrieved = (existsAlready) ? message.isMsgRetrieved() : false;

        if (existsAlready && !messageRetrieved) {
            message.setMsgRetrieved(true);
            // Builds values from the stored copy so the update keeps its existing columns and
            // changes only the flag.
            messageToValues(message);
            String[] tableArgs = new String[]{String.valueOf(messageId)};

            super.update("messages", getContentValues(), "messageId = ? ", tableArgs);
        }
        return existsAlready;
    }

    /**
     * Unread means timeRead is NULL; an empty string does not count.
     */
    private synchronized List<Message> findUnreadMessages() {
        List<Message> results = new ArrayList<>();
        String sql = "SELECT * FROM messages WHERE timeRead is null";
        Cursor cursor = super.rawQuery(sql, null);

        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                Message message = cursorToMessage(cursor);
                results.add(message);
            }
            cursor.close();
        }
        return results;
    }

    private ContentValues getContentValues() {
        return values;
    }

    /**
     * Rows with a NULL server yield a null entry in the list.
     */
    private synchronized List<String> getDistinctServers() {
        //get distinct servers from the db
        String sql = "SELECT DISTINCT server FROM messages";
        Cursor cursor = super.rawQuery(sql, null);
        List<String> distinctServerList = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                if (cursor.getColumnIndex("server") != -1) {
                    distinctServerList.add(cursor.getString(cursor.getColumnIndexOrThrow("server")));
                }
            }
            cursor.close();
        }
        return distinctServerList;
    }


    /**
     * Counts the same rows findUnreadMessages returns; a null cursor gives zero.
     */
    public synchronized int countUnread() {
        String sql = "SELECT count(*) FROM messages WHERE timeRead is null";
        Cursor cursor = super.rawQuery(sql, null);
        int count = 0;
        if (cursor != null) {
            cursor.moveToFirst();
            count = cursor.getInt(0);
            cursor.close();
        }
        return count;
    }

    /**
     * messageId is UNIQUE in the table, so at most one row comes back; null when none matches.
     */
    public synchronized Message findByMessageId(String messageId) {
        Cursor cursor = super.rawQuery("SELECT DISTINCT * FROM messages WHERE messageId=?", new String[]{String.valueOf(messageId)});
        Message message = null;
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                message = cursorToMessage(cursor);
            }
            cursor.close();
        }
        return message;
    }


    /**
     * Returns false without inserting when the id is already stored, after marking that row
     * retrieved. A message that MessageUtils.isStale accepts is stored with timeRead set to now,
     * so it never counts as unread. True only when the insert result is above zero.
     */
    public synchronized boolean addMessage(Message message) {
        boolean isServerMessageId = markRetrieved(message.getMessageId());
        if (isServerMessageId) {
            LogUtils.info("MessageDao.addMessage", "Duplicate MsgID not adding duplicate message with id " + message.getMessageId());
            return false;
        }

        if (MessageUtils.isStale(message.getTimeSent())) {
            message.setTimeRead(String.valueOf(System.currentTimeMillis()));
        }
        messageToValues(message);
        return super.insert("messages", getContentValues()) > 0;
    }

    // updates the stored message with the given id from the received list and adds all other received messages
    public synchronized boolean syncMessages(List<Message> messages, String messageId) {
        try {
            // All updates and inserts share one transaction; if anything throws, it is never
            // marked successful, so endTransaction rolls every change back and the exception
            // propagates.
            this.database.beginTransaction();

            for (Message receivedMessage : messages) {
                // Matching is by substring, so any received id that contains messageId takes this
                // path; with an empty messageId every message is only added.
                if (!TextUtils.isEmpty(messageId) && receivedMessage.getMessageId().contains(messageId)) {
                    //find and modify
                    Message message = findByMessageId(messageId);

                    if (message != null) {
                        message.setBody(receivedMessage.getBody());
                        message.setBodyFormat(receivedMessage.getBodyFormat());
                        message.setTimeReceived(receivedMessage.getTimeReceived());
                        message.setMsgRetrieved(true);
                        messageToValues(message);
                        String[] tableArgs = new String[]{String.valueOf(messageId)};


                        // The stored last message id preference is cleared once its message has
                        // been filled in.
                        AppPreferences.setLastMsgId(NBCApplication.getAppContext(), "");
                        super.update("messages", getContentValues(), "messageId = ? ", tableArgs);
                    } else {
                        // Unknown id: falls back to a normal add, which also applies the duplicate
                        // and stale rules.
                        addMessage(receivedMessage);
                    }
                } else {
                    //add only
                    addMessage(receivedMessage);
                }
            }
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return true;
    }

    public synchronized void deleteAll() {
        super.delete("messages", null, null);
    }

    /**
     * Writes only timeRead and leaves the other columns untouched; when no row has the id nothing
     * changes, yet the method still returns true.
     */
    public synchronized boolean markAsRead(Message message) {
        try {
            this.database.beginTransaction();
            String[] tableArgs = new String[]{String.valueOf(message.getMessageId())};

            ContentValues values = new ContentValues();
            values.put("timeRead", message.getTimeRead());
            super.update("messages", values, "messageId = ? ", tableArgs);
            this.database.setTransactionSuccessful();
        } finally {
            this.database.endTransaction();
        }
        return true;
    }

    /**
     * Not synchronized itself, but the lookup it calls is; read means the stored timeRead is
     * non-empty.
     */
    public boolean isMessageRead(String messageId) {
        Message message = findByMessageId(messageId);
        return (message != null && !TextUtils.isEmpty(message.getTimeRead()));
    }

    public synchronized List<Message> getAllMessages() {
        cachedMessages = new ArrayList<>();
        // Newest first by receive time, with send time breaking ties; both columns are TEXT and
        // compare as strings.
        String orderBy = "timeRecieved" + " DESC" + ", " + "timeSent" + " DESC";
        Cursor cursor = super.query("messages", null, null, null, orderBy);

        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                Message message = cursorToMessage(cursor);
                cachedMessages.add(message);
            }
            cursor.close();
        }
        return cachedMessages;
    }

    /**
     * Compares timeSent as text against cutoffTime, so the cutoff must use the same string form as
     * the stored times.
     */
    public synchronized void deleteOlderThan(String cutoffTime) {
        super.delete("messages",
                "timeSent < ? ", new String[]
                        {cutoffTime});
    }

    /**
     * Maps each server to the timeSent of its latest retrieved message; servers with no retrieved
     * message are left out.
     */
    public synchronized Hashtable<String, String> getLatestMessagePerServer() {
        Hashtable<String, String> latestMessageTimePerServer = new Hashtable<>();
        List<String> distinctServers = getDistinctServers();
        int serverListSize = distinctServers.size();

        for (int i = 0; i < serverListSize; i++) {
            Message latestMessagePerServer = findLatestRetrievedByServer(distinctServers.get(i));
            if (latestMessagePerServer != null) {
                latestMessageTimePerServer.put(distinctServers.get(i), latestMessagePerServer.getTimeSent());
            }
        }
        return latestMessageTimePerServer;
    }

    /**
     * Returns the total row count as decimal text, or null if the query gave no cursor.
     */
    public synchronized String getMessageCount() {
        String sql = "SELECT count(*) FROM messages";
        Cursor cursor = super.rawQuery(sql, null);
        String count = null;
        if (cursor != null) {
            cursor.moveToFirst();
            count = Integer.toString(cursor.getInt(0));
            cursor.close();
        }
        return count;
    }

    /**
     * Null when the table is empty.
     */
    public synchronized Message getLatestMessage() {
        String sql = "SELECT * FROM messages ORDER BY timeRecieved DESC LIMIT 1";
        Cursor cursor = super.rawQuery(sql, null);
        Message message = null;
        if (cursor != null) {
            for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
                message = cursorToMessage(cursor);
            }
            cursor.close();
        }
        return message;
    }

    /**
     * Marks every unread message that MessageUtils.isStale accepts as read now, one markAsRead
     * transaction per message.
     */
    public void backfillTimeRead() {
        List<Message> messages = findUnreadMessages();
        for (Message message : messages) {
            if (MessageUtils.isStale(message.getTimeSent())) {
                message.setTimeRead(String.valueOf(System.currentTimeMillis()));
                markAsRead(message);
            }
        }
    }

}
