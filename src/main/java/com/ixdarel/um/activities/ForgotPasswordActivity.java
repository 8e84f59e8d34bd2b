/*
 * Small help screen for a forgotten password. It shows two underlined links and an okay button,
 * all routed through one click handler. The reset link opens a web address taken from a string
 * resource. The help-desk link opens the phone dialer with that number filled in, and the okay
 * button closes the screen.
 */
package com.ixdarel.um.activities;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.ixdarel.um.R;

public class ForgotPasswordActivity extends Activity implements View.OnClickListener
{
    private TextView resetPasswordLink;
    private TextView helpDeskLink;

    private void dialHelpDesk() {
        // Dashes are stripped before the number goes into the tel: URI, e.g. "555-0100" becomes
        // "5550100".
        final String s = this.getString(R.string.help_desk_number).replace("-", "");
        // ACTION_DIAL only fills in the dialer, and the user still has to place the call.
        final Intent intent = new Intent("android.intent.action.DIAL");
        intent.addFlags(268435456);
        intent.setData(Uri.parse("tel:" + s));
        this.startActivity(intent);
    }

    @Override
    public void onClick(final View view) {
        if (view.getId() == R.id.fg_reset_password_link) {
            // The reset address comes from resources, so it can be changed without touching this
            // code.
            final Uri uri = Uri.parse(this.getString(R.string.reset_password_url));
            this.startActivity(new Intent("android.intent.action.VIEW", uri));
        }
        else if (view.getId() == R.id.fg_help_desk) {
            this.dialHelpDesk();
        }
        else if (view.getId() == R.id.id_btn_okay) {
            this.finish();
        }
    }

    @Override
    protected void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.forgot_password_dialog_layout);
        (this.resetPasswordLink = this.findViewById(R.id.fg_reset_password_link)).setText(Html.fromHtml("<font color='#3333FF'><u>" + this.getString(R.string.reset_password) + "</u></font>"));
        (this.helpDeskLink = this.findViewById(R.id.fg_help_desk)).setText(Html.fromHtml("<u>" + this.getString(R.string.help_desk_number) + "</u>"));
        this.resetPasswordLink.setOnClickListener(this);
        this.helpDeskLink.setOnClickListener(this);
        final Button button = this.findViewById(R.id.id_btn_okay);
        button.setOnClickListener(this);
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
