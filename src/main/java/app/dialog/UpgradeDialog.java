/*
 * Shows the result of a version check. When upgradeRequired is "1" it offers an upgrade with both
 * buttons, and OK opens the given url. Otherwise it says the app is current and shows only OK,
 * which just closes the dialog. Cancel first reports true to an optional DismissListener, then
 * closes.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import app.util.DeviceInfo;

import com.ixdarel.um.R;

public class UpgradeDialog extends Dialog implements android.view.View.OnClickListener
{
	private String version;
	private String url;
	private String upgradeRequired;

	private TextView messageView;
	private Button okButton;
	private Button cancelButton;

	private DismissListener listener;


	public UpgradeDialog(Context context, String version, String url,
			String upgradeRequired)
	{
		super(context);

		this.version = version;
		this.url = url;
		this.upgradeRequired = upgradeRequired;
	}

	private void setupViews()
	{
		messageView = findViewById(R.id.id_for_message_body);

		okButton = findViewById(R.id.id_btn_okay);
		cancelButton = findViewById(R.id.id_btn_cancel);

		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}

	private void bindText()
	{
		// Compared to "1" ignoring case; any other value, such as "0", takes the up-to-date
		// branch, and the field must not be null.
		if (upgradeRequired.equalsIgnoreCase("1"))
		{
			// The offered version and the installed app version fill the string resource's format
			// arguments, in that order.
			messageView.setText( getContext().getString( 
					R.string.new_version_available_upgrade_now, version, 
					 DeviceInfo.getAppVersion(getContext()) ) );

			okButton.setText(getContext().getString(R.string.upgrade));
		}
		else
		{
			messageView.setText(getContext().getString(R.string.running_latest_version) + " "
					+ DeviceInfo.getAppVersion(getContext()));

			// Hides Cancel so OK is the only choice.
			cancelButton.setVisibility(View.GONE);

			okButton.setText(getContext().getString(R.string.ok));

		}
	}

	@Override
	public void onClick(View v)
	{
		if (v.getId() == cancelButton.getId())
		{
			// Only Cancel notifies the listener, and only when one is set.
			if (listener != null)
			{
				listener.onDismiss(true);
			}
		}
		else if (v.getId() == okButton.getId())
		{
			if (upgradeRequired.equalsIgnoreCase("1"))
			{

				// Opens the url with ACTION_VIEW from the dialog's context, then falls through to
				// dismiss.
				Intent intent = new Intent(Intent.ACTION_VIEW,
						Uri.parse(url));
				getContext().startActivity(intent);
			}

		}
		else
		{
			// Clicks from any other view leave the dialog open.
			return;
		}

		dismiss();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable(
				new ColorDrawable(Color.TRANSPARENT));

		setContentView(R.layout.custom_dialog_layout);

		setupViews();
		bindText();
	}

	public interface DismissListener
	{
		public void onDismiss(boolean flag);
	}
}
