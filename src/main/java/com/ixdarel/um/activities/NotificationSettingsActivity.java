/*
 * A settings screen for alerts: notification type, tone, vibrate, LED, play-on-mute and a ringtone
 * picker, loaded from R.layout.alert_layout. The stored values are integers in AppPreferences.
 * initPreferences copies them into the list preferences and the checkbox. getDelegate reads the
 * widget values back into AppPreferences and rebuilds each title as "Label: value", with the value
 * in small text. The ringtone picker exists only while the tone type is 3: choosing 3 adds it back
 * and opens it, and any other choice removes it. A picked ringtone is written both to the default
 * shared preferences under "ringtone" and to AppPreferences.
 */
package com.ixdarel.um.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

import app.prefs.AppPreferences;

import com.ixdarel.um.R;

public class NotificationSettingsActivity extends AppCompatPreferenceActivity
        implements SharedPreferences.OnSharedPreferenceChangeListener, Preference.OnPreferenceChangeListener {

    private ListPreference toneList;
    private ListPreference vibrateList;
    private ListPreference typeList;
    private ListPreference ledList;
    private RingtonePreference ringtonePref;
    private CheckBoxPreference muteCheck;
    private PreferenceScreen screen;
    private PreferenceCategory alertCategory;
    /**
     * Saved in onCreate before the ringtone preference may be removed, so that adding it back
     * returns it to the same place.
     */
    private int ringtoneOrder;

    /**
     * An identity map from stored value to list index, so stored value 2 selects index 2; stored
     * values must lie in 0–3.
     */
    private final int[] typeValues = new int[]{0, 1, 2, 3};
    /**
     * Stored vibrate values must lie in 0–2.
     */
    private final int[] vibrateValues = new int[]{0, 1, 2};
    /**
     * Stored LED values must be 0 or 1.
     */
    private final int[] ledValues = new int[]{0, 1};


    @SuppressLint("ApplySharedPref")
    private void saveRingtone(String ringtoneUrl) {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(getBaseContext()).edit();
        editor.putString("ringtone", ringtoneUrl);
        editor.commit();
    }

    private void initPreferences() {
        typeList.setValueIndex(typeValues[AppPreferences.getNotificationType(this)]);
        typeList.setTitle(typeTitle(this));
        // The tone list is also indexed through typeValues, which gives tone types 0–3.
        toneList.setValueIndex(typeValues[AppPreferences.getNotificationToneType(this)]);
        toneList.setTitle(toneTitle(this));
        // The picker offers "default" but not "silent", and every pick goes to onPreferenceChange.
        ringtonePref.setShowDefault(true);
        ringtonePref.setShowSilent(false);
        ringtonePref.setOnPreferenceChangeListener(this);
        ringtonePref.setTitle(ringtoneTitle(this));
        vibrateList.setValueIndex(vibrateValues[AppPreferences.getNotificationVibrate(this)]);
        vibrateList.setTitle(vibrateTitle(this));
        ledList.setValueIndex(ledValues[AppPreferences.getNotificationLed(this)]);
        ledList.setTitle(ledTitle(this));
        muteCheck.setChecked(AppPreferences.isPlayAlertOnMute(this));
        // The picker stays greyed out unless the tone type is 3.
        if (AppPreferences.getNotificationToneType(this) != 3) {
            ringtonePref.setEnabled(false);
        }
    }

    private void setupToolbar() {
        LayoutInflater inflater = getLayoutInflater();
        // The toolbar is inflated into the content root, so the list padding below moves the list
        // clear of it.
        inflater.inflate(R.layout.app_toolbar, (ViewGroup) findViewById(android.R.id.content));

        Toolbar bar = findViewById(R.id.toolbar);
        setSupportActionBar(bar);
        bar.setLogo(R.drawable.header1);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        float padding = 2;

        // Android pixel conversion
        int sidePaddingDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, getResources().getDisplayMetrics());
        int bottomPaddingDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, getResources().getDisplayMetrics());

        // getDimension already returns pixels, and that number plus 30 is converted again as dp;
        // for example, a 16px margin at density 2.0 gives (16 + 30) × 2 = 92px of top padding.
        int actionBarHeight = (int) getResources().getDimension(R.dimen.activity_vertical_margin) + 30;
        int actionBarHeightDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, actionBarHeight, getResources().getDisplayMetrics());

        getListView().setPadding(sidePaddingDp, actionBarHeightDp, sidePaddingDp, bottomPaddingDp);

    }

    /**
     * The span starts after the last colon, so " On" or " Off " is drawn in small text; stored 0
     * means Off and any other value means On.
     */
    public SpannableString ledTitle(Context context) {
        String text = context.getString(R.string.notification_led) + ": " + ((AppPreferences.getNotificationLed(context) == 0) ? "Off " : "On");
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new TextAppearanceSpan(context, android.R.style.TextAppearance_Small),
                text.lastIndexOf(":") + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Looks up the entry label in notificationToneEntries using the stored tone type.
     */
    public SpannableString toneTitle(Context context) {
        int index = typeValues[AppPreferences.getNotificationToneType(context)];
        String value = context.getResources().getStringArray(R.array.notificationToneEntries)[index];
        String text = context.getString(R.string.notification_tone) + ": " + value;
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new TextAppearanceSpan(context, android.R.style.TextAppearance_Small), text.lastIndexOf(":") + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    /**
     * Parses each list value as an int and stores it, then rebuilds every title, so all list
     * values must be numeric strings; it runs at the end of onCreate, on every resume and on every
     * preference change except the tone.
     */
    protected void getDelegate() {
        AppPreferences.setNotificationLed(this, Integer.parseInt(ledList.getValue()));
        AppPreferences.setNotificationType(Integer.parseInt(typeList.getValue()), this);
        AppPreferences.setNotificationToneType(Integer.parseInt(toneList.getValue()), this);
        AppPreferences.setNotificationVibrate(Integer.parseInt(vibrateList.getValue()), this);
        ledList.setTitle(ledTitle(this));
        typeList.setTitle(typeTitle(this));
        toneList.setTitle(toneTitle(this));
        vibrateList.setTitle(vibrateTitle(this));
        ringtonePref.setTitle(ringtoneTitle(this));

        AppPreferences.setPlayAlertOnMute(this, muteCheck.isChecked());
    }

    public SpannableString vibrateTitle(Context context) {
        int index = vibrateValues[AppPreferences.getNotificationVibrate(context)];
        String value = context.getResources().getStringArray(R.array.notificationVibrateEntries)[index];
        // A trailing space is appended after the vibrate value and falls inside the small-text
        // span.
        String text = context.getString(R.string.notification_vibrate) + ": " + value + " ";
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new TextAppearanceSpan(context, android.R.style.TextAppearance_Small),
                text.lastIndexOf(":") + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    public SpannableString typeTitle(Context context) {
        // The stored type is read through this activity rather than the context argument.
        int index = typeValues[AppPreferences.getNotificationType(this)];
        String value = context.getResources().getStringArray(R.array.notificationTypeEntries)[index];
        String text = context.getString(R.string.notification_type) + ": " + value;
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new TextAppearanceSpan(context, android.R.style.TextAppearance_Small),
                text.lastIndexOf(":") + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    public SpannableString ringtoneTitle(Context context) {

        // The stored tone is parsed as a URI; when RingtoneManager returns null, the title shows
        // just the label and colon.
        Ringtone ringtone = RingtoneManager.getRingtone(context, Uri.parse(AppPreferences.getNotificationTone(context)));
        String text = context.getString(R.string.ringtone) + ": " + (ringtone == null ? "" : ringtone.getTitle(context));
        SpannableString spannableString = new SpannableString(text);
        spannableString.setSpan(new TextAppearanceSpan(context, android.R.style.TextAppearance_Small),
                text.lastIndexOf(":") + 1, text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        return spannableString;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setupToolbar();

        // Runs before the preferences are loaded, so the RingtonePreference reads the current
        // tone.
        saveRingtone(AppPreferences.getNotificationTone(this));

        // Load the preferences from an XML resource
        addPreferencesFromResource( R.layout.alert_layout );

        Handler mHandler = new Handler();

        screen = getPreferenceScreen();

        alertCategory = (PreferenceCategory) findPreference("alert_settings_pref_cat");
        toneList = (ListPreference) findPreference("tone_preference");
        ringtonePref = (RingtonePreference) findPreference("ringtone");

        vibrateList = (ListPreference) findPreference("vibrate_pref");
        typeList = (ListPreference) findPreference("notification_type_pref");
        ledList = (ListPreference) findPreference("led_pref");
        muteCheck = (CheckBoxPreference)findPreference("mute_Pref");

        // Read before the preference can be removed below.
        ringtoneOrder = ringtonePref.getOrder();

        // Without tone type 3, the picker is taken off the screen entirely, not just disabled.
        if (AppPreferences.getNotificationToneType(this) != 3) {
            alertCategory.removePreference( ringtonePref );
        }

        initPreferences();

        // Writes the widget values back right away, so the stored values and the titles agree from
        // the start.
        getDelegate();
    }

    /**
     * Simulates a click on the root screen's list at the ringtone preference's order plus one, so
     * that its picker opens without a tap.
     */
    private Runnable select1st = new Runnable() {
        @Override
        public void run() {
            int order = ringtonePref.getOrder();

            // Now trigger a click event.
            screen.onItemClick(null, null, order + 1, 0);
        }
    };

    @Override
    protected void onDestroy() {
        if ( screen != null )
        {
            // Clears the screen's preferences and drops the reference when the activity is
            // destroyed.
            screen.removeAll();
            screen = null;
        }
        super.onDestroy();
    }


    @Override
    protected void onPause() {
        super.onPause();
        AppPreferences.setUiForeground(this, false);
        // Paired with the registration in onResume, so changes made while paused are not handled
        // here.
        getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Stores only ringtone picks, under both keys; returning false means the preference does
        // not save the value itself, and the title is refreshed by getDelegate when the activity
        // resumes after the picker closes.
        if (preference.getKey().equalsIgnoreCase("ringtone")) {
            String ringtoneString = String.valueOf(newValue);
            saveRingtone(ringtoneString);
            AppPreferences.setNotificationTone(this, ringtoneString);
        }

        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        AppPreferences.setUiForeground(this, true);
        getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        // Refreshes the stored values and titles whenever the screen returns, including after the
        // ringtone picker.
        getDelegate();

    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the tone key gets special handling; any other changed key sends all values back
        // through getDelegate.
        if (key.equals("tone_preference")) {
            AppPreferences.setNotificationToneType(Integer.parseInt(toneList.getValue()), this);
            toneList.setTitle(toneTitle(this));

            if (Integer.parseInt(toneList.getValue()) == 3) {

                // Added back at the order saved in onCreate and enabled, so it reappears in the
                // same place.
                alertCategory.addPreference( ringtonePref );
                ringtonePref.setOrder(ringtoneOrder);
                ringtonePref.setEnabled( true );

                // opens the ringtone picker shortly after the preference is shown again
                new AsyncTask<Void, Void, Void>() {
                    @Override
                    protected Void doInBackground(Void... params) {
                        try {

                            // Waits 100 ms off the UI thread so that the preference just added is
                            // on screen before select1st clicks it.
                            Thread.sleep(100);
                            runOnUiThread(select1st);

                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        return null;
                    }
                }.execute();


            } else {
                // Any tone other than 3 disables the picker and removes it again.
                ringtonePref.setEnabled( false );
                alertCategory.removePreference( ringtonePref );
            }
        } else
            getDelegate();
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
