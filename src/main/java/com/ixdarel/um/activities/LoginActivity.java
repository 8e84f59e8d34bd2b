/*
 * Login screen that checks the form, sends credentials through the core manager and reacts to the
 * asynchronous result. onCreate fills the server field with the saved or default address and the
 * user field with the saved id cut before '@'. A valid click starts the login and locks the form.
 * The Dispatcher callback either opens the tab screen on a token, or shows a toast and unlocks the
 * form through resetLoginForm. UI updates in the callback are posted with runOnUiThread so they
 * run on the main thread whichever thread delivers the event.
 */
package com.ixdarel.um.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;

import app.events.Event;
import app.events.Dispatcher;
import app.message.api.LoginResponse;
import app.prefs.AppPreferences;
import app.util.LogUtils;
import app.util.MessageUtils;
import app.util.DeviceInfo;

import com.ixdarel.um.R;
import com.ixdarel.um.application.NBCApplication;

import java.io.IOException;

public class LoginActivity extends ForegroundAwareActivity
{
    private EditText serverText;
    private EditText userIdText;
    private EditText passwordText;
    private Button loginButton;
    private Button emailSupportButton;
    private TextView forgotPasswordText;
    private TextView versionText;

    public LoginActivity() {
        super(0);
    }

    private void openForgotPassword() {
        final Intent intent = new Intent(this, ForgotPasswordActivity.class);
        this.startActivity(intent);
    }

    private void attemptLogin() {
        // Whitespace is removed from server and user id, e.g. " ann smith " becomes "annsmith".
        // The password is sent exactly as typed, because spaces may be part of it.
        final String server = this.serverText.getText().toString().replaceAll("\\s", "");
        final String userId = this.userIdText.getText().toString().replaceAll("\\s", "");
        final String password = this.passwordText.getText().toString();
        NBCApplication.getCoreManager().login(false, userId, password, server, this, new Dispatcher()
        {
            @Override
            public void onEvent(final Event event, final Object data) {
                if (data instanceof LoginResponse) {
                    // Only a non-empty token counts as success. The screen then opens TabActivity
                    // and finishes, so Back does not come back to login.
                    if (!TextUtils.isEmpty(((LoginResponse) data).getToken())) {
                        final Intent intent = new Intent(LoginActivity.this, TabActivity.class);
                        LoginActivity.this.startActivity(intent);
                        LoginActivity.this.finish();
                        return;
                    }
                    else {
                        LoginActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                MessageUtils.showToast(LoginActivity.this, LoginActivity.this.getString(R.string.wrong_username_pass), Toast.LENGTH_LONG, false, true);
                            }
                        });
                    }
                }
                else if (data instanceof IOException) {
                    final IOException ex = (IOException) data;
                    LoginActivity.this.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            int messageId;
                            // Only this exact message, compared without regard to case, selects
                            // no_network. Any other IOException, including one whose message is
                            // null, falls to io_error_msg.
                            if ("No network available".equalsIgnoreCase(ex.getMessage())) {
                                messageId = R.string.no_network;
                            }
                            else {
                                messageId = R.string.io_error_msg;
                            }
                            MessageUtils.showToast(LoginActivity.this, LoginActivity.this.getString(messageId), Toast.LENGTH_LONG, false, true);
                            LoginActivity.this.resetLoginForm();
                        }
                    });
                    // Returning here keeps the reset from also running at the end, since the
                    // posted runnable already resets the form.
                    return;
                }
                // Reached for a response with an empty token, after its toast has been queued, and
                // for any data that is neither a LoginResponse nor an IOException. In both cases
                // the form is unlocked for another try.
                LoginActivity.this.resetLoginForm();
            }
        });
    }

    /**
     * Undoes the locking done in onClick: it restores the button label and re-enables every input.
     * It is posted to the UI thread because the login callback calls it.
     */
    private void resetLoginForm() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                LoginActivity.this.loginButton.setText(LoginActivity.this.getString(R.string.login));
                LoginActivity.this.loginButton.setClickable(true);
                LoginActivity.this.serverText.setEnabled(true);
                LoginActivity.this.userIdText.setEnabled(true);
                LoginActivity.this.passwordText.setEnabled(true);
            }
        });
    }

    private void openSupportEmail() {
        // The feedback intent carries the current logs from LogUtils, so support mail includes
        // recent activity.
        this.startActivity(MessageUtils.createFeedbackIntent(this, LogUtils.getLogs()));
    }

    @Override
    public void onClick(final View view) {
        super.onClick(view);
        if (view.getId() == R.id.login_button) {
            // TextUtils.isEmpty only checks for zero length. A server typed as just spaces
            // therefore passes here, and attemptLogin then strips it to an empty string.
            if (!TextUtils.isEmpty(this.serverText.getText()) && !TextUtils.isEmpty(this.userIdText.getText()) && !TextUtils.isEmpty(this.passwordText.getText())) {
                this.attemptLogin();
                // The button and fields stay locked while the request is pending, so a second tap
                // cannot start another login. resetLoginForm is the only path that unlocks them.
                this.loginButton.setText(this.getString(R.string.logging_in));
                this.loginButton.setClickable(false);
                this.serverText.setEnabled(false);
                this.userIdText.setEnabled(false);
                this.passwordText.setEnabled(false);
            }
            else {
                // The first empty field in the order server, user id, password decides which
                // prompt the toast shows.
                int messageId;
                if (TextUtils.isEmpty(this.serverText.getText())) {
                    messageId = R.string.please_enter_server_name;
                }
                else if (TextUtils.isEmpty(this.userIdText.getText())) {
                    messageId = R.string.please_enter_user_id;
                }
                else {
                    if (!TextUtils.isEmpty(this.passwordText.getText())) {
                        return;
                    }
                    messageId = R.string.please_enter_password;
                }
                MessageUtils.showToast(this, this.getString(messageId), Toast.LENGTH_LONG, false, true);
            }
        }
        else if (view.getId() == R.id.email_support) {
            this.openSupportEmail();
        }
        else if (view.getId() == R.id.forgot_password) {
            this.openForgotPassword();
        }
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.login_layout);
        final Toolbar toolbar = this.findViewById(R.id.toolbar2);
        this.setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.header1);
        this.serverText = this.findViewById(R.id.um_server_text);
        this.userIdText = this.findViewById(R.id.user_id_text);
        this.passwordText = this.findViewById(R.id.password);
        this.loginButton = this.findViewById(R.id.login_button);
        this.emailSupportButton = this.findViewById(R.id.email_support);
        this.forgotPasswordText = this.findViewById(R.id.forgot_password);
        this.versionText = this.findViewById(R.id.version);
        this.loginButton.setOnClickListener(this);
        this.emailSupportButton.setOnClickListener(this);
        this.forgotPasswordText.setOnClickListener(this);
        // The version label is filled from a format resource with the installed app version.
        final String version = this.getString(R.string.version, DeviceInfo.getAppVersion(this));
        this.versionText.setText(version);
        // A saved server address wins, and a null or empty one falls back to the default_server
        // resource.
        final String serverUrl = AppPreferences.getServerUrl(this);
        if (!TextUtils.isEmpty(serverUrl)) {
            this.serverText.setText(serverUrl);
        }
        else {
            this.serverText.setText(this.getString(R.string.default_server));
        }
        final String userId = AppPreferences.getUserId(this);
        // The saved id is expected to contain '@', e.g. "ann@host" shows "ann".
        // Without it indexOf returns -1 and substring throws.
        if (!TextUtils.isEmpty(userId)) {
            // Only the part before '@' is shown in the user id field.
            final String userName = userId.substring(0, userId.indexOf('@'));
            this.userIdText.setText(userName);
        }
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
