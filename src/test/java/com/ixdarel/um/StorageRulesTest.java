/*
 * Pins the storage rules of MessageDatabase's DAOs: duplicate and stale inserts, the sync that
 * completes a pushed message, upgrading a version-10 database, the latest time per server,
 * age-based deletes, one token per server, and log trimming. dao is read from the static
 * MessageDatabase.messageDao when the test instance is made, so it refers to the database opened
 * for the application; the upgrade test closes that database and opens a new MessageDatabase.
 * message() builds complete rows and minutesAgo() makes UTC timestamps relative to now.
 */
package com.ixdarel.um;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import app.message.api.Message;
import app.message.db.MessageDao;
import app.message.db.MessageDatabase;
import app.model.LogEntry;
import app.prefs.AppPreferences;
import app.util.MessageUtils;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Date;

public class StorageRulesTest extends AppTestBase {
    private final MessageDao dao = MessageDatabase.messageDao;

    /**
     * Every message gets a body, so only the sync test changes one.
     */
    private static Message message(String id, String server, String timeSent) {
        Message message = new Message();
        message.setMessageId(id);
        message.setSubject("S" + id);
        message.setBody("body " + id);
        message.setServer(server);
        message.setTimeSent(timeSent);
        message.setMessageChannel("nbc");
        return message;
    }

    private static String minutesAgo(int minutes) {
        // 60000L keeps the product in long arithmetic, e.g. 45 minutes is 2,700,000 ms before now.
        return MessageUtils.formatUtcDate(new Date(System.currentTimeMillis() - minutes * 60000L));
    }

    @Test
    public void duplicatesAreNotInsertedButMarkedRetrievedAndStaleOnesAreStoredRead() {
        // The first insert returns true and is not yet marked retrieved.
        assertTrue(dao.addMessage(message("1", "s", minutesAgo(1))));
        assertFalse(dao.findByMessageId("1").isMsgRetrieved());
        // A second insert with the same id returns false, stores nothing new and marks the
        // existing row retrieved.
        assertFalse(dao.addMessage(message("1", "s", minutesAgo(1))));
        assertTrue(dao.findByMessageId("1").isMsgRetrieved());
        assertEquals("1", dao.getMessageCount());

        // Stored 45 minutes old, it comes in already read, while the 1-minute message stays
        // unread, leaving one unread.
        dao.addMessage(message("old", "s", minutesAgo(45)));
        assertTrue(dao.isMessageRead("old"));
        assertFalse(dao.isMessageRead("1"));
        assertEquals(1, dao.countUnread());
    }

    @Test
    public void syncUpdatesTheNamedMessageClearsTheLastIdAndAddsTheRest() {
        dao.addMessage(message("push", "s", minutesAgo(1)));
        // The last message id names the pushed message the sync is to complete.
        AppPreferences.setLastMsgId(RuntimeEnvironment.getApplication(), "push");
        Message full = message("push", "s", minutesAgo(1));
        full.setBody("full body");
        // The named message is updated in place with the full body and marked retrieved, the other
        // is inserted, and the last id is cleared.
        dao.syncMessages(Arrays.asList(full, message("other", "s", minutesAgo(2))), "push");
        assertEquals("full body", dao.findByMessageId("push").getBody());
        assertTrue(dao.findByMessageId("push").isMsgRetrieved());
        assertNotNull(dao.findByMessageId("other"));
        assertEquals("", AppPreferences.getLastMsgId(RuntimeEnvironment.getApplication()));

        // The named message may not be stored yet: it is added.
        dao.syncMessages(Arrays.asList(message("gone", "s", minutesAgo(1))), "gone");
        assertNotNull(dao.findByMessageId("gone"));
    }

    @Test
    public void upgradeFromAnOlderVersionAddsTheLogTable() {
        Context app = RuntimeEnvironment.getApplication();
        // The open database is closed before its file is deleted and rebuilt in the older layout.
        MessageDatabase.messageDao.database.close();
        app.deleteDatabase("nbcMessage_database");
        SQLiteDatabase old = app.openOrCreateDatabase("nbcMessage_database", Context.MODE_PRIVATE, null);
        // The version-10 layout has messages and settings tables but no log table.
        old.execSQL("CREATE TABLE messages(messageId TEXT UNIQUE, subject TEXT, timeSent TEXT, timeRecieved TEXT, "
                + "timeRead TEXT, body TEXT, bodyFormat TEXT, messageChannel TEXT)");
        old.execSQL("CREATE TABLE settings(server TEXT UNIQUE, token TEXT)");
        // Version 10 makes MessageDatabase take its upgrade path when it opens the file.
        old.setVersion(10);
        old.close();

        // Opening runs the upgrade; saving and reading a log entry shows the log table now exists.
        new MessageDatabase(app).open();
        LogEntry entry = new LogEntry();
        entry.setMessage("after upgrade");
        assertTrue(MessageDatabase.logDao.save(entry));
        // readAllMessages ends each entry with a newline.
        assertTrue(MessageDatabase.logDao.readAllMessages().startsWith("after upgrade\n"));
    }

    @Test
    public void latestTimePerServerCountsRetrievedMessagesOnly() {
        String early = minutesAgo(10);
        String late = minutesAgo(5);
        // a is added twice, so the second insert marks it retrieved; b and c are added once and
        // stay unretrieved.
        dao.addMessage(message("a", "s1", early));
        dao.addMessage(message("a", "s1", early));
        dao.addMessage(message("b", "s1", late));
        dao.addMessage(message("c", "s2", late));
        // Only retrieved rows count, so s1's latest is a's earlier time rather than b's, and s2
        // has no entry at all.
        assertEquals(early, dao.getLatestMessagePerServer().get("s1"));
        assertFalse(dao.getLatestMessagePerServer().containsKey("s2"));
    }

    @Test
    public void deleteOlderThanKeepsNewerMessages() {
        dao.addMessage(message("old", "s", MessageUtils.formatDaysAgo(40)));
        dao.addMessage(message("new", "s", MessageUtils.formatDaysAgo(10)));
        // The cutoff is 30 days ago: 40 days old is removed and 10 days old is kept.
        dao.deleteOlderThan(MessageUtils.formatDaysAgo(30));
        assertNull(dao.findByMessageId("old"));
        assertNotNull(dao.findByMessageId("new"));
    }

    @Test
    public void settingsStoreKeepsOneTokenPerServer() {
        // Saving for the same server again still returns true and replaces the token, keeping one
        // row per server.
        assertTrue(MessageDatabase.credentialDao.saveToken("s1", "t1"));
        assertTrue(MessageDatabase.credentialDao.saveToken("s1", "t2"));
        MessageDatabase.credentialDao.saveToken("s2", "u1");
        assertEquals("t2", MessageDatabase.credentialDao.getToken("s1"));
        Cursor rows = MessageDatabase.credentialDao.rawQuery("SELECT * FROM settings", null);
        // Two servers give exactly two rows.
        assertEquals(2, rows.getCount());
        rows.close();
        // deleteAll clears every server's token.
        assertTrue(MessageDatabase.credentialDao.deleteAll());
        assertNull(MessageDatabase.credentialDao.getToken("s2"));
    }

    @Test
    public void logTrimKeepsTheNewestRowsOnceAtTheThreshold() {
        // Emptied first so the table holds exactly the three rows saved below.
        MessageDatabase.logDao.database.delete("um_log", null, null);
        for (int i = 1; i <= 3; i++) {
            LogEntry entry = new LogEntry();
            entry.setMessage("line " + i);
            MessageDatabase.logDao.save(entry);
        }
        // Three rows are below the threshold of 4, so nothing is trimmed and false is returned; at
        // threshold 3 the trim runs and keeps 2.
        assertFalse(MessageDatabase.logDao.trimLog(2, 4));
        assertTrue(MessageDatabase.logDao.trimLog(2, 3));
        // The two newest rows remain, newest first.
        assertEquals("line 3\nline 2\n", MessageDatabase.logDao.readAllMessages());
    }
}
