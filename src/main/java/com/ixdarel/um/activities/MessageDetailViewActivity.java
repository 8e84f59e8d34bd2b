/*
 * Shows one message that arrives in the launching intent. The subject and the sent and received
 * times go into text views. The body goes into a WebView: it loads a bundled HTML page and, once
 * that page has finished, inserts the cleaned body by running a javascript: URL. A receiver that
 * is registered in onCreate and unregistered in onDestroy reloads the message by id and inserts
 * the body again whenever a "refresh_msg_content" broadcast arrives. When the activity is not
 * opened from the list, it resets the new-message count, cancels the notification, sends the user
 * to login if no access key is stored, and on Back also brings up TabActivity.
 */
package com.ixdarel.um.activities;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import app.message.api.Message;
import app.prefs.AppPreferences;
import app.util.MessageUtils;

import com.ixdarel.um.R;
import com.ixdarel.um.application.NBCApplication;

import org.jsoup.Jsoup;
import org.jsoup.safety.Safelist;

/**
 * JavaScript is turned on in bindMessage because the body can only be put into the page by running
 * script.
 */
@SuppressLint("SetJavaScriptEnabled")
public class MessageDetailViewActivity extends ForegroundAwareActivity {
    private TextView subjectView;
    private TextView timeSentView;
    private TextView timeReceivedView;

    private WebView bodyWebView;
    /**
     * Created lazily by registerRefreshReceiver and never cleared, so unregisterRefreshReceiver
     * has nothing to do if onCreate never got that far.
     */
    private RefreshReceiver refreshReceiver;
    private Message message;
    /**
     * Set in bindMessage and reused by shareMessage, so the forwarded times use the same format as
     * the times on screen.
     */
    private String dateFormat;
    Toolbar toolbar;

    /**
     * Refreshes only for the "refresh_msg_content" action, compared without regard to case; null
     * intents and null actions are ignored.
     */
    class RefreshReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if (action != null && action.equalsIgnoreCase("refresh_msg_content"))
                    refreshContent();
            }
        }
    }

    /**
     * Read from the "from_list_fragment" extra, which is false when missing; MessageListActivity
     * never sets it, so every launch is handled as a launch from outside the list.
     */
    private boolean fromListFragment;
    /**
     * Assigned at the end of onCreate and used by refreshContent to fetch the latest stored copy
     * of the message.
     */
    private String msgId;


    public MessageDetailViewActivity() {
        super(R.menu.msg_detail_menu);
    }

    private void bindMessage(final Message msg) {
        // Uses a 12-hour clock with an AM/PM marker; seconds are dropped only when the
        // display-seconds preference is off.
        dateFormat = "MM-dd-yyyy hh:mm:ss aa";
        if (!AppPreferences.isDisplaySec(this))
            dateFormat = "MM-dd-yyyy hh:mm aa";

        // The toolbar logo set in onCreate is replaced for the "telemundo" channel, matched
        // without regard to case.
        if (msg.getMessageChannel().equalsIgnoreCase("telemundo")) {
            toolbar.setLogo(R.drawable.tele_banner);
        }

        if (!TextUtils.isEmpty(msg.getSubject()))
            subjectView.setText(msg.getSubject());

        // The sent time is reformatted from a date string, while the received time below is parsed
        // as a long and then formatted.
        if (!TextUtils.isEmpty(msg.getTimeSent()))
            timeSentView.setText(MessageUtils.reformatDate(msg.getTimeSent(), dateFormat));

        if (!TextUtils.isEmpty(msg.getTimeReceived()))
            timeReceivedView.setText(MessageUtils.formatTime(Long.parseLong(msg.getTimeReceived()), dateFormat));

        // The WebView is set up only when there is a body, so a message without one leaves it
        // blank.
        if (!TextUtils.isEmpty(msg.getBody())) {
            bodyWebView.getSettings().setJavaScriptEnabled(true);

            // The bundled page must be loaded before the body can be inserted, which is why
            // insertion waits for onPageFinished.
            bodyWebView.loadUrl("file:///android_asset/index.html");

            bodyWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);

                    // The element with id 'source' exists only after the page has loaded, so the
                    // body is inserted here each time a load finishes.
                    showBody(escapeBody(msg.getBody()));
                }

                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
            });
        }
    }

    /**
     * Sets the innerHTML of element 'source' by running script, with the body placed inside single
     * quotes, so callers must pass it through escapeBody first; when the linkify preference is on,
     * the page's linkify.linkify is applied to it.
     */
    private void showBody(final String body) {

        if (AppPreferences.isLinkifyUrl(MessageDetailViewActivity.this)) {
            bodyWebView.loadUrl("javascript: var html = document.getElementById('source').innerHTML;"
                    + "document.getElementById('source').innerHTML = " + "linkify.linkify('" + body + "');");
        } else {
            bodyWebView.loadUrl("javascript: var html = document.getElementById('source').innerHTML;"
                    + "document.getElementById('source').innerHTML = " + "'" + body + "';");
        }
    }

    // Keeps only the body's safe markup, without scripts or handlers, and makes it safe to embed
    // in a single-quoted JavaScript string
    private String escapeBody(String str) {
        // Backslashes are doubled before quotes are escaped, because doing it the other way round
        // would turn the added \' into \\' and end the string; for cleaned text a'b\c the result
        // is a\'b\\c, and line breaks become spaces so the literal stays on one line.
        return Jsoup.clean(str, Safelist.relaxed()).replace("\\", "\\\\").replaceAll("\r\n", " ").replaceAll("\n", " ")
                .replaceAll("<", " <").replace("'", "\\'").replaceAll("\r", " ");
    }

    /**
     * Only the body is inserted again; the subject, the times and the message field stay as they
     * were, so forwarding still uses the original message.
     */
    private void refreshContent() {
        Message updatedMsg = NBCApplication.getCoreManager().getMessage(msgId);
        if (updatedMsg != null && !TextUtils.isEmpty(updatedMsg.getBody())) {
            showBody(escapeBody(updatedMsg.getBody()));
        }
    }

    /**
     * An empty received time is passed as "" instead of being parsed; the chooser is given an
     * empty title.
     */
    private void shareMessage() {
        Intent share = MessageUtils.createForwardIntent(this, message.getServer(),
                message.isFromPush(), message.getSubject(), message.getBody(),
                MessageUtils.reformatDate(message.getTimeSent(), dateFormat),
                TextUtils.isEmpty(message.getTimeReceived()) ? "" : MessageUtils.formatTime(Long.parseLong(message.getTimeReceived()), dateFormat),
                message.getMessageChannel());
        startActivity(Intent.createChooser(share, ""));

    }

    private void registerRefreshReceiver() {
        // The same receiver instance is reused if one already exists.
        if (refreshReceiver == null)
            refreshReceiver = new RefreshReceiver();
        IntentFilter refreshFilter = new IntentFilter();
        refreshFilter.addAction("refresh_msg_content");
        registerReceiver(refreshReceiver, refreshFilter);
    }

    private void unregisterRefreshReceiver() {
        if (refreshReceiver != null)
            unregisterReceiver(refreshReceiver);
    }

    @Override
    public void onBackPressed() {
        // For launches from outside the list, the preference flag is set and TabActivity is
        // started with SINGLE_TOP before super finishes this activity.
        if (!fromListFragment) {
            AppPreferences.setBackFromDetailsView(getApplicationContext(),true);
            Intent menuIntent = new Intent(MessageDetailViewActivity.this, TabActivity.class);
            menuIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(menuIntent);
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Lets the detail view appear over the lock screen, just like the popup that opens it.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        setContentView(R.layout.msg_detail_layout);
        toolbar = findViewById(R.id.toolbarMessage);
        toolbar.setLogo(R.drawable.header1);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Both NotificationActivity and MessageListActivity put the Message under the "data"
        // extra.
        message = (Message) getIntent().getExtras().get("data");
        fromListFragment = getIntent().getExtras().getBoolean("from_list_fragment");

        if (!fromListFragment) {
            AppPreferences.resetGcmNewMessageCount(this);
            // clears the new-message notification
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(102);
            if (TextUtils.isEmpty(AppPreferences.getAccessKey(this))) {
                Intent loginIntent = new Intent(MessageDetailViewActivity.this, LoginActivity.class);
                MessageDetailViewActivity.this.startActivity(loginIntent);
                // finish() does not end onCreate, so the code below still binds the message and
                // registers the receiver.
                MessageDetailViewActivity.this.finish();
            }
        }
        subjectView = findViewById(R.id.subject);
        timeSentView = findViewById(R.id.timeSent);
        timeReceivedView = findViewById(R.id.timeReceived);
        bodyWebView = findViewById(R.id.msgBody);
        TextView textViewMsgBody = findViewById(R.id.textViewMsgBody);

        // Needs the toolbar and the views found above.
        bindMessage(message);

        // NotificationActivity sets markRead; the list saves the message and updates the badge
        // before it launches this activity.
        if (getIntent().getExtras().getBoolean("markRead")) {
            NBCApplication.getCoreManager().saveMessageAndUpdateBadge(message);
        }

        msgId = message.getMessageId();
        // Registered after msgId is set, so a refresh can never run with a null id.
        registerRefreshReceiver();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterRefreshReceiver();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.forward) {
            shareMessage();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Hands this activity to the core manager as its context on every start.
        NBCApplication.getCoreManager().setContext(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
}
