/*
 * Drives MessageDetailViewActivity against one stored message. Before each test, storeMessage
 * saves an access key and the message. open starts the activity with that message and two flags
 * that mirror each other: whether it came from the list, and whether to mark it read. The body is
 * shown in a WebView. bodyScript checks that the activity first loads the asset page, fires
 * onPageFinished as a real page would, and returns the URL loaded next, which holds the script
 * that fills in the body.
 */
package com.ixdarel.um;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.TextView;

import app.message.api.Message;
import app.message.db.MessageDatabase;
import app.prefs.AppPreferences;
import app.util.MessageUtils;

import com.ixdarel.um.activities.MessageDetailViewActivity;
import com.ixdarel.um.activities.TabActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowWebView;

public class DetailScreenTest extends AppTestBase {
    private Message message;
    /**
     * Both this value and the expected strings go through MessageUtils, so the assertions do not
     * depend on the clock or the time zone.
     */
    private final String sent = MessageUtils.formatUtcDate(new java.util.Date());

    @Before
    public void storeMessage() {
        AppPreferences.setAccessKey(RuntimeEnvironment.getApplication(), "key");
        // The constructor argument is the received time; the timeReceived field is later expected
        // to show it formatted.
        message = new Message(1765794600000L);
        message.setMessageId("D1");
        message.setSubject("Storm warning");
        message.setBody("See https://weather.corp.example now");
        message.setTimeSent(sent);
        message.setMessageChannel("nbc");
        message.setServer("localhost:1");
        MessageDatabase.messageDao.addMessage(message);
    }

    /**
     * markRead is the opposite of fromList. Opened from the list, the message must stay unread
     * here, and the second test checks that.
     */
    private MessageDetailViewActivity open(boolean fromList) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageDetailViewActivity.class)
                .putExtra("data", message).putExtra("markRead", !fromList).putExtra("from_list_fragment", fromList);
        return Robolectric.buildActivity(MessageDetailViewActivity.class, intent).setup().get();
    }

    private static String text(MessageDetailViewActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Lets the page load as the WebView would, and returns the script the activity then runs. */
    private static String bodyScript(MessageDetailViewActivity activity) {
        WebView web = activity.findViewById(R.id.msgBody);
        ShadowWebView shadow = shadowOf(web);
        assertEquals("file:///android_asset/index.html", shadow.getLastLoadedUrl());
        // The body script is only run once the page reports finished, so the test fires that
        // callback by hand.
        shadow.getWebViewClient().onPageFinished(web, shadow.getLastLoadedUrl());
        return shadow.getLastLoadedUrl();
    }

    @Test
    public void showsTheMessageStoresItReadAndForwards() {
        // With seconds turned on, both times use the hh:mm:ss pattern. The second test, without
        // it, expects hh:mm.
        AppPreferences.setDisplaySec(RuntimeEnvironment.getApplication(), true);
        MessageDetailViewActivity activity = open(false);
        assertEquals("Storm warning", text(activity, R.id.subject));
        assertEquals(MessageUtils.reformatDate(sent, "MM-dd-yyyy hh:mm:ss aa"), text(activity, R.id.timeSent));
        assertEquals(MessageUtils.formatTime(1765794600000L, "MM-dd-yyyy hh:mm:ss aa"), text(activity, R.id.timeReceived));
        // No linkify setting is changed here, and the body is passed to linkify.linkify. The
        // message is also stored as read, because markRead was true.
        assertTrue(bodyScript(activity).contains("linkify.linkify('See https://weather.corp.example now')"));
        assertTrue(MessageDatabase.messageDao.isMessageRead("D1"));

        // Forward starts a chooser that wraps a share intent. Its subject is "Fw: " plus the
        // subject, and its text includes a "Subject: " line.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.forward));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Fw: Storm warning", share.getStringExtra(Intent.EXTRA_SUBJECT));
        assertTrue(share.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains("Subject: Storm warning"));

        // Back when not opened from the list starts TabActivity. The second test shows that
        // nothing is started when it was opened from the list.
        activity.onBackPressed();
        assertEquals(TabActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void plainTimesAndBodyWithoutLinksAndANewerBody() {
        // With linkify off, the body is set through innerHTML as it stands.
        AppPreferences.setLinkifyUrl(RuntimeEnvironment.getApplication(), false);
        message.setTimeReceived("");
        MessageDetailViewActivity activity = open(true);
        assertEquals(MessageUtils.reformatDate(sent, "MM-dd-yyyy hh:mm aa"), text(activity, R.id.timeSent));
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.forward));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
        String script = bodyScript(activity);
        assertFalse(script.contains("linkify.linkify"));
        assertTrue(script.contains("innerHTML = 'See https://weather.corp.example now'"));
        assertFalse(MessageDatabase.messageDao.isMessageRead("D1"));

        // Markup stays; script handlers are dropped.
        message.setBody("<b>All clear</b><img src=\"x.png\" onerror=\"alert(1)\">");
        // Stores a newer body and broadcasts refresh_msg_content. waitFor is needed because the
        // open activity reloads the body after the broadcast rather than during it.
        message.setMsgRetrieved(true);
        MessageDatabase.messageDao.syncMessages(java.util.Collections.singletonList(message), "D1");
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("refresh_msg_content"));
        waitFor("the newer body", () -> shadowOf((WebView) activity.findViewById(R.id.msgBody)).getLastLoadedUrl().contains("<b>All clear"));
        // The onerror handler must not reach the loaded script.
        assertFalse(shadowOf((WebView) activity.findViewById(R.id.msgBody)).getLastLoadedUrl().contains("onerror"));
        activity.onBackPressed();
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
