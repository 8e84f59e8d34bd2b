/*
 * Logout confirmation dialog built on the shared custom dialog layout. onCreate removes the title,
 * makes the window background transparent and inflates the layout, then finds the buttons and sets
 * the text. OK logs out through the application's core manager and closes the dialog; Cancel only
 * closes it.
 */
package app.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.ixdarel.um.R;
import com.ixdarel.um.application.NBCApplication;

public class LogoutDialog extends Dialog implements android.view.View.OnClickListener
{
	private TextView messageView;
	private Button okButton;
	private Button cancelButton;
	
	public LogoutDialog(Context context)
	{
		super(context);
	}
	
	private void setupViews()
	{
		// findViewById returns these views only after setContentView, so this must run after it in
		// onCreate.
		messageView = findViewById(R.id.id_for_message_body);
		
		okButton = findViewById(R.id.id_btn_okay);
		cancelButton = findViewById(R.id.id_btn_cancel);
		
		okButton.setOnClickListener(this);
		cancelButton.setOnClickListener(this);
	}
	
	private void bindText()
	{
		messageView.setText( getContext().getString(R.string.logout_msg) );

		// Only the OK label is set; Cancel keeps the text from the layout.
		okButton.setText(getContext().getString(R.string.ok));
	}
	
	@Override
	public void onClick(View v)
	{
		// Buttons are told apart by view id; a click from any other view does nothing.
		if (v.getId() == cancelButton.getId() )
		{
			dismiss();
		}
		else if (v.getId() == okButton.getId())
		{
			NBCApplication.getCoreManager().logout();
			dismiss();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Must come before setContentView, as Android requires for window features.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setBackgroundDrawable( new ColorDrawable(Color.TRANSPARENT));

		setContentView(R.layout.custom_dialog_layout);

		setupViews();
		bindText();
	}
}
