/*
 * Base activity that inflates an options menu from the resource id given to its constructor, with
 * an empty click handler for subclasses.
 */
package app.menu;

import android.annotation.SuppressLint;
import android.view.MenuInflater;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

@SuppressLint("Registered")
public class MenuActivity extends AppCompatActivity implements View.OnClickListener {
	protected int menuResId;
	
	public MenuActivity(int menuResId) {
		super();
		this.menuResId = menuResId;
	}
	
	@Override
	public void onClick(View v) {
	}
	
	@Override
	public boolean onCreateOptionsMenu(android.view.Menu menu) {
		MenuInflater inflater = getMenuInflater();
		// Zero means no menu resource; returning true still lets the menu show.
		if  ( this.menuResId != 0 ) {
			inflater.inflate(this.menuResId, menu);
		}
		return(true);
	}
}
