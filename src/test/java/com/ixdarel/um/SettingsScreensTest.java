/*
 * Drives the settings tab, the advanced and notification settings screens, the forgot-password
 * screen and the legacy message list against a running message server, checking what each shows
 * and what it stores. Most tests log in through login(), open the tabs on the returned intent and
 * move the pager to the settings page. store() writes messages straight into MessageDatabase under
 * the server's address, so counts and purges have data to act on. Changes are read back through
 * AppPreferences and the DAOs, and navigations through the activity shadow's next started intent,
 * which each getNextStartedActivity call consumes.
 */
package com.ixdarel.um;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import app.message.api.Message;
import app.message.db.MessageDatabase;
import app.prefs.AppPreferences;
import app.util.MessageUtils;

import com.ixdarel.um.activities.AdvanceSettingActivity;
import com.ixdarel.um.activities.ForgotPasswordActivity;
import com.ixdarel.um.activities.LoginActivity;
import com.ixdarel.um.activities.MessageDetailViewActivity;
import com.ixdarel.um.activities.MessageListActivity;
import com.ixdarel.um.activities.NotificationSettingsActivity;
import com.ixdarel.um.activities.TabActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Date;

public class SettingsScreensTest extends ServerTestBase {

    /**
     * Adds a minimal nbc message for the current server; timeSent alone decides whether a purge
     * removes it, e.g. formatDaysAgo(40) falls outside a 30-day purge.
     */
    private void store(String id, String timeSent) {
        Message message = new Message();
        message.setMessageId(id);
        message.setSubject("Subject " + id);
        message.setTimeSent(timeSent);
        message.setMessageChannel("nbc");
        message.setServer(server.getAddress());
        // Goes straight to the DAO with no network fetch; whether the row counts as read depends
        // on the DAO's own time rules.
        MessageDatabase.messageDao.addMessage(message);
    }

    private TabActivity settingsTab() {
        // login() returns the intent the login screen started, so the tabs open as they would
        // after a real login.
        TabActivity tabs = Robolectric.buildActivity(TabActivity.class, login()).setup().get();
        ((ViewPager) tabs.findViewById(R.id.pager)).setCurrentItem(1);
        // The page change settles through posted work, so the main looper is idled before the
        // settings page's views are looked up.
        shadowOf(tabs.getMainLooper()).idle();
        return tabs;
    }

    /**
     * Assumes the view with this id exists and is a TextView; otherwise the cast or the call
     * fails.
     */
    private static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void settingsTabShowsInfoAndStoresItsChoices() {
        TabActivity tabs = settingsTab();
        // The version view is looked up inside the pager, where the settings page lives.
        assertEquals("Version 2.5.0", ((TextView) tabs.findViewById(R.id.pager).findViewById(R.id.version)).getText().toString());
        // The line joins the server address typed at login with the account's email.
        assertEquals("Connected to " + server.getAddress() + " as jdoe@corp.example", text(tabs, R.id.connected));
        // Nothing has been stored yet in this test, so the count starts at zero.
        assertEquals("Messages stored: 0", text(tabs, R.id.msgCount));

        ((CheckBox) tabs.findViewById(R.id.secDisplay)).setChecked(true);
        ((CheckBox) tabs.findViewById(R.id.linkifyUrl)).setChecked(false);
        // Checking a box writes its preference at once, with no separate save step.
        assertTrue(AppPreferences.isDisplaySec(app));
        assertFalse(AppPreferences.isLinkifyUrl(app));

        // One message inside and one outside a 30-day window, so the purge can be seen keeping the
        // first and deleting the second.
        store("recent", MessageUtils.formatDaysAgo(10));
        store("old", MessageUtils.formatDaysAgo(40));
        Spinner purge = tabs.findViewById(R.id.purgeDays);
        // Position 0 maps to 30 days, as the stored preference confirms; selection callbacks come
        // on the main looper, hence the idle before the checks.
        purge.setSelection(0);
        shadowOf(tabs.getMainLooper()).idle();
        assertEquals("30", AppPreferences.getPurgeDays(app));
        // The purge runs as part of the selection: 40 days old is past 30 and deleted, while 10
        // days is kept.
        assertNull(MessageDatabase.messageDao.findByMessageId("old"));
        assertNotNull(MessageDatabase.messageDao.findByMessageId("recent"));

        // Get messages moves the pager back to the messages page and sends a get_msgs broadcast.
        tabs.findViewById(R.id.get_messages).performClick();
        assertEquals(0, ((ViewPager) tabs.findViewById(R.id.pager)).getCurrentItem());
        // The application shadow records every broadcast sent, so any get_msgs among them passes.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "get_msgs".equals(i.getAction())));
    }

    @Test
    public void settingsTabButtonsAndMenuOpenTheirScreens() {
        TabActivity tabs = settingsTab();
        tabs.findViewById(R.id.notification).performClick();
        // Each getNextStartedActivity call removes the intent it returns, so every check sees only
        // the screen opened by the step just before it.
        assertEquals(NotificationSettingsActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
        // clickMenuItem goes through the activity's options-menu handling, the same path a tap on
        // the item takes.
        shadowOf(tabs).clickMenuItem(R.id.action_settings);
        assertEquals(AdvanceSettingActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());

        tabs.findViewById(R.id.sendFeedback).performClick();
        // Feedback is a share intent whose text names the app version and whose stream is a
        // content Uri from the app's FileProvider authority.
        Intent mail = shadowOf(tabs).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("Version: 2.5.0"));
        Uri log = mail.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.ixdarel.um.fileprovider", log.getAuthority());

        tabs.findViewById(R.id.logout).performClick();
        // Cancel must close the dialog without touching the stored access key, which is checked
        // right after.
        ShadowDialog.getLatestDialog().findViewById(R.id.id_btn_cancel).performClick();
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(AppPreferences.getAccessKey(app).isEmpty());
        tabs.findViewById(R.id.logout).performClick();
        // Confirming clears the access key, the password and this server's token, then finishes
        // the tabs and opens login.
        ShadowDialog.getLatestDialog().findViewById(R.id.id_btn_okay).performClick();
        assertEquals("", AppPreferences.getAccessKey(app));
        assertEquals("", AppPreferences.getPassword(app));
        assertNull(MessageDatabase.credentialDao.getToken(server.getAddress()));
        // Finishing may come after the clear, so the test waits for it before reading the started
        // intent.
        waitFor("the login screen", tabs::isFinishing);
        assertEquals(LoginActivity.class.getName(), shadowOf(tabs).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void updateButtonOpensTheStoredUpdateOrClearsIt() {
        TabActivity tabs = settingsTab();
        // The server reports a newer release, and the same version and page are stored as if an
        // earlier check had found them.
        server.setLatestVersion("2.6.0", "https://apps.corp.example/um/2.6.0");
        AppPreferences.setNewVersion(app, "2.6.0");
        AppPreferences.setVersionUpdateUrl(app, "https://apps.corp.example/um/2.6.0");
        // Idling lets the tab pick up the stored version before its info line is read.
        shadowOf(tabs.getMainLooper()).idle();
        assertEquals("New version 2.6.0 is available", text(tabs, R.id.versionInfo));
        // With a version that parses, the button opens the stored update page in a view intent.
        tabs.findViewById(R.id.updateVersion).performClick();
        // Only a view intent for the stored page passes; any other started intent taken while
        // waiting is dropped.
        waitFor("the update page", () -> {
            Intent next = shadowOf(tabs).getNextStartedActivity();
            return next != null && Intent.ACTION_VIEW.equals(next.getAction())
                    && "https://apps.corp.example/um/2.6.0".equals(next.getDataString());
        });

        // A stored version that does not parse shows the dialog.
        AppPreferences.setNewVersion(app, "2.6-beta");
        // Pressed again with only the stored version changed; the server still reports the newer
        // release.
        tabs.findViewById(R.id.updateVersion).performClick();
        waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        ShadowDialog.getLatestDialog().dismiss();

        // Once the server reports the running version, the button clears the stored new version
        // and still shows a dialog.
        server.setLatestVersion("2.5.0", "https://apps.corp.example/um/2.5.0");
        tabs.findViewById(R.id.updateVersion).performClick();
        waitFor("the cleared version", () -> AppPreferences.getNewVersion(app).isEmpty());
        waitFor("the dialog", () -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void advancedSettingsStoreTheirBoxesAndDeleteMessages() {
        // Sent now, so nothing but the delete button can remove it.
        store("x", MessageUtils.formatUtcDate(new Date()));
        AdvanceSettingActivity activity = Robolectric.buildActivity(AdvanceSettingActivity.class).setup().get();
        // Every box is flipped from its stored state; the asserts below show linkifyUrl starts
        // checked and the other five start unchecked.
        int[] boxes = {R.id.secDisplay, R.id.linkifyUrl, R.id.showTestMsg, R.id.disablePushMsg, R.id.googleAnalytic, R.id.networkLog};
        for (int id : boxes) {
            CheckBox box = activity.findViewById(id);
            box.setChecked(!box.isChecked());
        }
        assertTrue(AppPreferences.isDisplaySec(app));
        assertFalse(AppPreferences.isLinkifyUrl(app));
        assertTrue(AppPreferences.isShowTestMsg(app));
        assertTrue(AppPreferences.isDisablePushMsg(app));
        assertTrue(AppPreferences.isGoogleAnalytics(app));
        assertTrue(AppPreferences.isNetworkActivity(app));
        // A second instance reads the stored value back, showing the box state comes from
        // preferences and not from the first activity's views.
        assertTrue(((CheckBox) Robolectric.buildActivity(AdvanceSettingActivity.class).setup().get().findViewById(R.id.showTestMsg)).isChecked());

        // Delete removes every stored message and shows a toast; the DAO reports the count as a
        // string.
        activity.findViewById(R.id.delMessage).performClick();
        assertEquals("0", MessageDatabase.messageDao.getMessageCount());
        assertEquals("All messages deleted", toastText());
    }

    @Test
    public void notificationSettingsShowAndStoreTheirValues() {
        // Tone type 1 is stored before the screen is built, and with it the ringtone preference is
        // absent; switching to type 3 later adds it.
        AppPreferences.setNotificationToneType(1, app);
        NotificationSettingsActivity activity = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        ListPreference type = (ListPreference) activity.findPreference("notification_type_pref");
        // The title carries the label of the stored entry.
        assertEquals("Notification type: Always popup", type.getTitle().toString());
        assertNull(activity.findPreference("ringtone"));

        // Values set in code are persisted to the preferences; the screen's reaction shows in the
        // titles and the logged analytics event checked below.
        type.setValue("2");
        ((ListPreference) activity.findPreference("vibrate_pref")).setValue("1");
        ((ListPreference) activity.findPreference("led_pref")).setValue("1");
        ((CheckBoxPreference) activity.findPreference("mute_Pref")).setChecked(true);
        assertEquals(2, AppPreferences.getNotificationType(app));
        assertEquals(1, AppPreferences.getNotificationVibrate(app));
        assertEquals(1, AppPreferences.getNotificationLed(app));
        assertTrue(AppPreferences.isPlayAlertOnMute(app));
        // The vibrate title ends with a space after the label, and the assert matches it exactly.
        assertEquals("Vibrate: Short ", activity.findPreference("vibrate_pref").getTitle().toString());
        // The analytics event is read back from the log under the FirebaseAnalytics tag.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.equals("notification_type=2")));

        ((ListPreference) activity.findPreference("tone_preference")).setValue("3");
        // With type 3 the ringtone preference appears and the system ringtone picker is started.
        assertEquals(3, AppPreferences.getNotificationToneType(app));
        assertNotNull(activity.findPreference("ringtone"));
        waitFor("the ringtone picker", () -> {
            Intent next = shadowOf(activity).getNextStartedActivity();
            return next != null && RingtoneManager.ACTION_RINGTONE_PICKER.equals(next.getAction());
        });

        // A stored tone that no longer resolves leaves the title without a name.
        AppPreferences.setNotificationTone(app, "content://media/internal/audio/media/404");
        // A fresh screen reads the stored tone while it is built, so the title is checked on it.
        NotificationSettingsActivity again = Robolectric.buildActivity(NotificationSettingsActivity.class).setup().get();
        assertEquals("Ringtone: ", again.findPreference("ringtone").getTitle().toString());
    }

    @Test
    public void forgotPasswordLinksAndTheLoginScreensHelp() {
        // No login is needed here; these links only start intents.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgot_password).performClick();
        assertEquals(ForgotPasswordActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        login.findViewById(R.id.email_support).performClick();
        // Email support is checked only as a send intent.
        assertEquals(Intent.ACTION_SEND, shadowOf(login).getNextStartedActivity().getAction());

        ForgotPasswordActivity forgot = Robolectric.buildActivity(ForgotPasswordActivity.class).setup().get();
        forgot.findViewById(R.id.fg_reset_password_link).performClick();
        // The reset link opens a fixed page as a view intent.
        assertEquals("https://password.corp.example/reset", shadowOf(forgot).getNextStartedActivity().getDataString());
        forgot.findViewById(R.id.fg_help_desk).performClick();
        // Help desk opens the dialer with the number filled in rather than placing a call.
        Intent dial = shadowOf(forgot).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:18005550199", dial.getDataString());
        // OK finishes the forgot-password screen.
        forgot.findViewById(R.id.id_btn_okay).performClick();
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void legacyListShowsStoredMessagesLoadsAndOpensOne() {
        // Only the stored login matters here; the returned intent is not used.
        login();
        store("stored", MessageUtils.formatUtcDate(new Date()));
        // A message sent through the server gives the list's load something to fetch beside the
        // stored one.
        server.sendMessage("Loaded", "<p>x</p>", "nbc", false);
        MessageListActivity activity = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        assertNotNull(activity.getActionBar());
        ListView list = activity.getListView();
        // A day header and the stored message at least; the load may already have added the other.
        assertTrue(list.getAdapter().getCount() >= 2);
        // Position 0 is a day header string, not a Message.
        assertTrue(list.getAdapter().getItem(0) instanceof String);
        // Two stored messages mean the load has finished.
        waitFor("the load", () -> "2".equals(MessageDatabase.messageDao.getMessageCount()));
        // Position 1 is the first message under the header; clicking it opens the detail screen.
        list.performItemClick(list.getChildAt(1), 1, 1);
        assertEquals(MessageDetailViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
