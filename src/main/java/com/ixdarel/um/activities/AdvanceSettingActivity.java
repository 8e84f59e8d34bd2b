/*
 * Settings screen that binds six checkboxes to stored preferences and offers a button that wipes
 * saved messages. onCreate reads each preference into its checkbox and only then registers this
 * activity as the checkbox listener. From then on, every toggle is written straight back through
 * AppPreferences, so the screen has no separate save step. A click on the delete button clears the
 * message store and confirms with a toast.
 */
package com.ixdarel.um.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.prefs.AppPreferences;
import app.util.MessageUtils;
import app.message.db.MessageDatabase;

import com.ixdarel.um.R;

public class AdvanceSettingActivity extends ForegroundAwareActivity implements CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
    private CheckBox secDisplayCheck;
    private CheckBox linkifyUrlCheck;
    private CheckBox showTestMsgCheck;
    private CheckBox disablePushMsgCheck;
    private CheckBox googleAnalyticCheck;
    private CheckBox networkLogCheck;
    private Button deleteMessageButton;

    public AdvanceSettingActivity() {
        super(0);
    }

    @Override
    public void onCheckedChanged(final CompoundButton compoundButton, final boolean isChecked) {
        // The id tests are separate ifs rather than else-if. Since each view has its own id, only
        // the matching setter runs, and it stores the new state the moment the box changes.
        if (compoundButton.getId() == R.id.secDisplay) {
            AppPreferences.setDisplaySec(this, isChecked);
        }
        if (compoundButton.getId() == R.id.linkifyUrl) {
            AppPreferences.setLinkifyUrl(this, isChecked);
        }
        if (compoundButton.getId() == R.id.showTestMsg) {
            AppPreferences.setShowTestMsg(this, isChecked);
        }
        if (compoundButton.getId() == R.id.disablePushMsg) {
            AppPreferences.setDisablePushMsg(this, isChecked);
        }
        if (compoundButton.getId() == R.id.googleAnalytic) {
            AppPreferences.setGoogleAnalytics(this, isChecked);
        }
        if (compoundButton.getId() == R.id.networkLog) {
            AppPreferences.setNetworkActivity(this, isChecked);
        }
    }

    @Override
    public void onClick(final View view) {
        // Every stored message is removed through the shared DAO with no confirmation step, and a
        // long toast then reports it.
        if (view.getId() == R.id.delMessage) {
            MessageDatabase.messageDao.deleteAll();
            MessageUtils.showToast(this, this.getString(R.string.msgs_deleted), Toast.LENGTH_LONG, true, true);
        }
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // The views looked up below must exist in this layout, otherwise findViewById returns null
        // and the setChecked calls throw.
        this.setContentView(R.layout.advance_setting_layout);
        final Toolbar toolbar = this.findViewById(R.id.toolbar1);
        this.setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.header1);
        (this.secDisplayCheck = this.findViewById(R.id.secDisplay)).setChecked(AppPreferences.isDisplaySec(this));
        (this.linkifyUrlCheck = this.findViewById(R.id.linkifyUrl)).setChecked(AppPreferences.isLinkifyUrl(this));
        (this.showTestMsgCheck = this.findViewById(R.id.showTestMsg)).setChecked(AppPreferences.isShowTestMsg(this));
        (this.disablePushMsgCheck = this.findViewById(R.id.disablePushMsg)).setChecked(AppPreferences.isDisablePushMsg(this));
        (this.googleAnalyticCheck = this.findViewById(R.id.googleAnalytic)).setChecked(AppPreferences.isGoogleAnalytics(this));
        (this.networkLogCheck = this.findViewById(R.id.networkLog)).setChecked(AppPreferences.isNetworkActivity(this));
        (this.deleteMessageButton = this.findViewById(R.id.delMessage)).setOnClickListener(this);
        // Listeners are attached only after every box has been set from preferences. Otherwise the
        // setChecked calls above would fire onCheckedChanged and write back the values they had
        // just read.
        this.secDisplayCheck.setOnCheckedChangeListener(this);
        this.linkifyUrlCheck.setOnCheckedChangeListener(this);
        this.showTestMsgCheck.setOnCheckedChangeListener(this);
        this.disablePushMsgCheck.setOnCheckedChangeListener(this);
        this.googleAnalyticCheck.setOnCheckedChangeListener(this);
        this.networkLogCheck.setOnCheckedChangeListener(this);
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
