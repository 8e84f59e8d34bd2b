/*
 * Drives the message list inside TabActivity against the test server. store writes a message
 * straight into MessageDatabase with a given received time and push flag. openTabs starts
 * TabActivity with the intent returned by login and waits for the first load. The tests cover day
 * sections, highlighting of the pushed message, the badge count, item clicks, and the header kept
 * pinned while scrolling. They also cover broadcasts that reload, show a toast, fetch and log out,
 * and the sectioned adapter reporting changes.
 */
package com.ixdarel.um;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.message.api.Message;
import app.message.db.MessageDatabase;
import app.ui.adapters.MessageListAdapter;
import app.ui.adapters.SectionedListAdapter;
import app.util.MessageUtils;

import com.google.android.material.tabs.TabLayout;
import com.ixdarel.um.activities.LoginActivity;
import com.ixdarel.um.activities.MessageDetailViewActivity;
import com.ixdarel.um.activities.TabActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;
import java.util.Date;

/**
 * Native graphics make list.draw produce real pixels, which the pinned header test reads.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MessageListScreenTest extends ServerTestBase {
    /**
     * 24 × 60 × 60 × 1000 ms, so now - DAY falls on the day before.
     */
    private static final long DAY = 86400000L;

    private void store(String id, String subject, long received, boolean fromPush) {
        Message message = new Message(received);
        message.setMessageId(id);
        message.setSubject(subject);
        message.setBody("<p>" + subject + "</p>");
        message.setTimeSent(MessageUtils.formatUtcDate(new Date()));
        message.setMessageChannel("nbc");
        message.setServer(server.getAddress());
        message.setFromPush(fromPush);
        MessageDatabase.messageDao.addMessage(message);
    }

    private TabActivity tabs;
    private ListView list;

    /** Logging in as a new user empties the table, so messages are stored after it. */
    private void openTabs(Intent loggedIn) {
        tabs = Robolectric.buildActivity(TabActivity.class, loggedIn).setup().get();
        list = tabs.findViewById(android.R.id.list);
        waitFor("the first load", () -> list.getAdapter().getCount() > 0);
    }

    /**
     * Builds a fresh view from the adapter instead of reading list children, which may not be laid
     * out yet.
     */
    private View row(int position) {
        return list.getAdapter().getView(position, null, list);
    }

    @Test
    public void messagesAreGroupedByDayColoredAndOpened() {
        Intent loggedIn = login();
        long now = System.currentTimeMillis();
        store("old", "Yesterday's drill", now - DAY, false);
        store("new", "Shelter in place", now, true);
        openTabs(loggedIn);
        // Newest first: today's header, its message, yesterday's header, its message.
        assertEquals(4, list.getAdapter().getCount());
        assertEquals(MessageUtils.formatTime(now, "MMM dd, yyyy"), ((TextView) row(0).findViewById(R.id.listTextView)).getText().toString());
        View pushed = row(1);
        // The message stored with fromPush true has a red subject and the new-message background.
        assertEquals(Color.RED, ((TextView) pushed.findViewById(R.id.msg_subject)).getCurrentTextColor());
        assertEquals(app.getColor(R.color.new_msg_bg_color), ((android.graphics.drawable.ColorDrawable) pushed.getBackground()).getColor());
        assertEquals(MessageUtils.formatTime(now - DAY, "MMM dd, yyyy"), ((TextView) row(2).findViewById(R.id.listTextView)).getText().toString());
        TextView badge = ((TabLayout) tabs.findViewById(R.id.tab)).getTabAt(0).getCustomView().findViewById(R.id.message_badge_id);
        // Both messages are unread, so the first tab's badge shows 2.
        assertEquals("2", badge.getText().toString());

        // Clicking position 1 opens the detail with from_list_fragment true and marks the message
        // read at once. The badge only drops to 1 later, hence the waitFor.
        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent detail = shadowOf(tabs).getNextStartedActivity();
        assertEquals(MessageDetailViewActivity.class.getName(), detail.getComponent().getClassName());
        assertTrue(detail.getBooleanExtra("from_list_fragment", false));
        assertTrue(MessageDatabase.messageDao.isMessageRead("new"));
        waitFor("the badge", () -> "1".equals(badge.getText().toString()));
    }

    @Test
    public void headerOfTheTopSectionStaysPinnedWhileItsRowsScroll() {
        Intent loggedIn = login();
        long now = System.currentTimeMillis();
        // Times differ by only milliseconds, so all fifteen messages fall in one section: a header
        // at 0, then fifteen rows.
        for (int i = 0; i < 15; i++) {
            store("m" + i, "Message " + i, now - i, false);
        }
        openTabs(loggedIn);
        // With position 4 first, the header row itself has scrolled off. Section color at pixel
        // (1, 1) therefore comes from the pinned header, and the row below child 1's top must not
        // be covered by it.
        list.setSelectionFromTop(4, 0);
        waitFor("the scroll", () -> list.getFirstVisiblePosition() == 4);
        Bitmap shot = Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888);
        list.draw(new Canvas(shot));
        assertEquals(app.getColor(R.color.section_bg), shot.getPixel(1, 1));
        assertNotEquals(app.getColor(R.color.section_bg), shot.getPixel(1, list.getChildAt(1).getTop() + 1));
    }

    @Test
    public void broadcastsReloadLoadToastAndLogOut() throws Exception {
        Intent loggedIn = login();
        store("a", "First", System.currentTimeMillis(), false);
        openTabs(loggedIn);
        store("b", "Second", System.currentTimeMillis(), false);
        app.sendBroadcast(new Intent("refresh_msgs"));
        fireRefreshAlarm();
        // Count 3 is one header plus the two stored messages, so the second one was picked up.
        assertEquals(3, list.getAdapter().getCount());

        // The subject carried by the broadcast is shown as a toast.
        app.sendBroadcast(new Intent("received_new_um_message").putExtra("subject", "Flood warning"));
        waitFor("the toast", () -> "Flood warning".equals(toastText()));

        // The message exists only on the server until get_msgs fetches it. The looper is idled,
        // then advanced 300 ms to run delayed work, before waiting for the stored count to reach
        // 3.
        server.sendMessage("From the server", "<p>x</p>", "nbc", false);
        app.sendBroadcast(new Intent("get_msgs"));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        waitFor("the load", () -> "3".equals(MessageDatabase.messageDao.getMessageCount()));

        // Earlier starts are cleared, so the next started activity is the one caused by logout.
        shadowOf(tabs).clearNextStartedActivities();
        app.sendBroadcast(new Intent("logout"));
        waitFor("the login screen", () -> tabs.isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        assertEquals("You have been logged out", toastText());
    }

    @Test
    public void listHearsAChangeOnceTheSectionsAreRebuilt() {
        // Built outside any activity. After refresh, the ListView shows a header plus one row,
        // which proves SectionedListAdapter passed the change on to the view.
        MessageListAdapter messages = new MessageListAdapter(app);
        SectionedListAdapter sections = new SectionedListAdapter(LayoutInflater.from(app), messages);
        ListView view = new ListView(app);
        view.setAdapter(sections);
        store("n1", "Gas leak", System.currentTimeMillis(), false);
        messages.refresh();
        assertEquals(2, view.getCount());
    }
}
