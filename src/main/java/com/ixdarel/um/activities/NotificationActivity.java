/*
 * A popup for a pushed message that shows over the lock screen and wakes the display. It shows the
 * subject, a header for the channel and the sent time. View and Close are the only ways out,
 * because the first Back press is consumed. Both buttons cancel notification 102, stop the shared
 * media player if it is playing and, once, silence the notification volume if play-on-mute is on.
 * View also resets the new-message count, starts a fetch and opens either the login screen or the
 * detail view with markRead.
 */
package com.ixdarel.um.activities;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import app.events.Dispatcher;
import app.events.Event;
import app.message.api.Message;
import app.prefs.AppPreferences;
import app.util.LogUtils;
import app.util.MessageUtils;

import com.ixdarel.um.R;
import com.ixdarel.um.application.NBCApplication;
import com.ixdarel.um.widget.BadgeView;

public class NotificationActivity extends Activity implements View.OnClickListener {
    private TextView popupMessage;
    private TextView headerView;
    private TextView timeSentView;
    private Button viewButton;
    private Button closeButton;
    private BadgeView badgeView;
    private ImageView iconView;
    /**
     * The "data" extra, passed on unchanged to the detail view.
     */
    private Message message;

    private void bindViews() {
        viewButton = findViewById(R.id.view);
        closeButton = findViewById(R.id.close);
        iconView = findViewById(R.id.icon);
        popupMessage = findViewById(R.id.popup_message);
        headerView = findViewById(R.id.header);
        timeSentView = findViewById(R.id.timeSent);
        badgeView = findViewById(R.id.msg_counter);
        // The message counter badge is always hidden in this popup.
        badgeView.setVisibility(View.GONE);

        viewButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // The same id that MessageDetailViewActivity cancels.
        nm.cancel(102);
        if (v.getId() == R.id.view) {
            MediaPlayer mp = NBCApplication.mediaPlayer;
            if (mp != null) {
                // isPlaying and stop throw IllegalStateException when the player is in an invalid
                // state; any exception is ignored so the popup still closes.
                try {
                    if (mp.isPlaying()) {
                        NBCApplication.mediaPlayer.stop();
                    }
                } catch (Exception e) {
                }

                // The restored-stream flag makes this volume change happen at most once, and only
                // while a player exists.
                if (!AppPreferences.isRestoredStream(this)) {
                    if (AppPreferences.isPlayAlertOnMute(this)) {
                        AppPreferences.silenceNotificationVolume(this);
                        AppPreferences.setRestoredStream(this, true);
                    }
                }
            }

            AppPreferences.resetGcmNewMessageCount(this);
            // The result is ignored; the fetch only brings the stored messages up to date.
            NBCApplication.getCoreManager().fetchMessagesWithAccessKey(this, new Dispatcher() {
                @Override
                public void onEvent(Event event, Object message) {
                }
            });

            // finish() only schedules teardown, so this context can still start the next activity
            // below.
            finish();

            Intent detailViewIntent = null;
            if (TextUtils.isEmpty(AppPreferences.getAccessKey(this))) {
                detailViewIntent = new Intent(this, LoginActivity.class);
                // NEW_TASK with CLEAR_TASK opens the target in a task cleared of its existing
                // activities, and EXCLUDE_FROM_RECENTS keeps that task out of the recents list.
                detailViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            } else {
                detailViewIntent = new Intent(this, MessageDetailViewActivity.class);
                detailViewIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                detailViewIntent.putExtra("data", message);
                // Makes the detail view save the message and update the badge, since this path
                // skips the list, which does that itself.
                detailViewIntent.putExtra("markRead", true);
            }
            startActivity(detailViewIntent);
        } else if (v.getId() == R.id.close) {
            // Close does the same player and volume handling as View, without fetching or opening
            // anything.
            MediaPlayer mp = NBCApplication.mediaPlayer;
            if (mp != null) {
                try {
                    if (mp.isPlaying()) {
                        NBCApplication.mediaPlayer.stop();
                    }
                } catch (Exception e) {
                }

                if (!AppPreferences.isRestoredStream(this)) {
                    if (AppPreferences.isPlayAlertOnMute(this)) {
                        AppPreferences.silenceNotificationVolume(this);
                        AppPreferences.setRestoredStream(this, true);
                    }
                }
            }

            finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window wind = this.getWindow();
        // show the popup over the lock screen and wake the display
        wind.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        wind.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        wind.addFlags(WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        setContentView(R.layout.notification_pupop_layout);
        bindViews();
        // The launcher must supply the Message under "data".
        message = (Message) getIntent().getExtras().get("data");
        LogUtils.info("NotificationActivity", ": launched Push msg popup for msgID:" + message.getMessageId());
        popupMessage.setText(message.getSubject());
        // The "telemundo" channel, matched without regard to case, gets its own icon and a header
        // built from the upper-cased channel name.
        if (message.getMessageChannel().equalsIgnoreCase("telemundo")) {
            iconView.setImageResource(R.drawable.mtele);
            headerView.setText(message.getMessageChannel().toUpperCase() + " Urgent Messaging");
        }
        timeSentView.setText("Time Sent: " + MessageUtils.reformatDate(message.getTimeSent(), "MMM dd, hh:mm aa"));
        // Clears notifications through the core manager after the popup is filled.
        NBCApplication.getCoreManager().clearNotifications(this);
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onDestroy() {
        // Removes the keyguard-dismiss flag added in onCreate before the window is torn down.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // the back key is swallowed so the popup is closed only by its buttons
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
            return true;
        }
        // Repeated back events and all other keys go to the default handling.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

}
