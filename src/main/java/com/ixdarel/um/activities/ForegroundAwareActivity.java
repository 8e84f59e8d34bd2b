/*
 * Keeps a UI-foreground flag in AppPreferences in step with this activity's lifecycle, setting it
 * true in onResume and false in onPause, each time before the superclass method runs.
 */
package com.ixdarel.um.activities;

import android.annotation.SuppressLint;

import app.menu.MenuActivity;
import app.prefs.AppPreferences;

@SuppressLint("Registered")
public class ForegroundAwareActivity extends MenuActivity {

    public ForegroundAwareActivity(int menuResourceId) {
        super(menuResourceId);
    }

    @Override
    protected void onPause() {
        AppPreferences.setUiForeground(this, false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        AppPreferences.setUiForeground(this, true);
        super.onResume();
    }

}
