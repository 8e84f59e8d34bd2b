package com.ixdarel.um;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import app.events.Dispatcher;
import app.events.Event;
import app.message.db.MessageDatabase;
import app.prefs.AppPreferences;
import app.util.MessageUtils;
import app.util.VersionUtils;
import app.version.VersionInfo;

import com.ixdarel.um.application.NBCApplication;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import android.net.ConnectivityManager;

import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class UtilsTest extends AppTestBase {

    @Test
    public void dates() {
        Date date = MessageUtils.parseDate("20261215103045");
        assertEquals("20261215103045", MessageUtils.formatUtcDate(date));
        assertEquals("20261215101045", MessageUtils.formatUtcDate(MessageUtils.subtractMinutes(date, 20)));
        long now = System.currentTimeMillis();
        assertFalse(MessageUtils.isStale(MessageUtils.formatUtcDate(new Date(now - 29 * 60000L))));
        assertTrue(MessageUtils.isStale(MessageUtils.formatUtcDate(new Date(now - 31 * 60000L))));
        assertTrue(MessageUtils.isSameDay(new Date(2026 - 1900, 11, 15, 0, 1), new Date(2026 - 1900, 11, 15, 23, 59)));
        assertFalse(MessageUtils.isSameDay(new Date(2026 - 1900, 11, 15, 23, 59), new Date(2026 - 1900, 11, 16, 0, 1)));
        assertFalse(MessageUtils.isTimestampExpired(String.valueOf(now - 4 * 60000L)));
        assertTrue(MessageUtils.isTimestampExpired(String.valueOf(now - 6 * 60000L)));
        assertTrue(MessageUtils.isTimestampExpired("soon"));
        long dayAgo = MessageUtils.parseDate(MessageUtils.formatDaysAgo(1)).getTime();
        assertTrue(Math.abs(now - 86400000L - dayAgo) < 2000);
    }

    @Test
    public void versionsParseCompareAndSplit() {
        VersionInfo version = new VersionInfo("2.5.1.7");
        assertEquals(2, version.getMajor());
        assertEquals(5, version.getMinor());
        assertEquals(1, version.getPatch());
        assertEquals(7, version.getBuild());
        assertEquals("2.5.1.7", version.toString());
        assertEquals("3.0.0.0", new VersionInfo("3").toString());
        assertTrue(VersionUtils.compare(new VersionInfo("2.6"), new VersionInfo("2.5.9")) > 0);
        assertTrue(VersionUtils.compare(new VersionInfo("2.5.0.1"), new VersionInfo("2.5.0.2")) < 0);
        assertEquals(0, VersionUtils.compare(new VersionInfo("2.5.0"), new VersionInfo("2.5.0.0")));
        assertArrayEquals(new String[]{"a", "b"}, VersionUtils.split("a..b.", -1, new char[]{'.'}));
        assertArrayEquals(new String[]{"a", "b.c"}, VersionUtils.split("a.b.c", 2, new char[]{'.'}));
    }

    @Test
    public void pushTokenIsKeptEncryptedAndNotificationIdsIncrease() {
        Context context = RuntimeEnvironment.getApplication();
        AppPreferences.setPassword(context, "s3cret");
        String stored = context.getSharedPreferences("Vayu_Encryption_Pref", Context.MODE_PRIVATE).getString("encrypted_password", "");
        assertFalse(stored.isEmpty() || stored.contains("s3cret"));
        assertEquals("s3cret", AppPreferences.getPassword(context));
        AppPreferences.setPassword(context, "  ");
        assertEquals("", AppPreferences.getPassword(context));
        assertEquals(103, AppPreferences.nextNotificationId(context));
        assertEquals(104, AppPreferences.nextNotificationId(context));
    }

    @Test
    public void onlyGetMessagesIsRetried() {
        Context context = RuntimeEnvironment.getApplication();
        Shadows.shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        List<Object> replies = new CopyOnWriteArrayList<>();
        NBCApplication.getCoreManager().checkVersion(new Dispatcher() {
            @Override
            public void onEvent(Event event, Object data) {
                replies.add(data);
            }
        });
        waitFor("the report", () -> !replies.isEmpty());
        assertFalse(MessageDatabase.logDao.readAllMessages().contains("Retrying task"));
    }
}
