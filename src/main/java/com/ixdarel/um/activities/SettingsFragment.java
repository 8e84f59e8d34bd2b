/*
 * Backs the settings tab: shows app version, server and user, message count and the current
 * display, link and purge options, and lets the user change them, log out, send feedback, open
 * notification settings or check for a new version. Changes are written to AppPreferences and
 * announced by broadcasts ("refresh_msgs", "get_msgs") that the message list reacts to. Version
 * checks go to the core manager with a Dispatcher callback whose UI work is posted to the UI
 * thread. A receiver built in the constructor, registered in onCreate and unregistered in
 * onDestroy listens for "update_msgCount" and "refresh_settings_version" to refresh the count and
 * the upgrade banner.
 */
package com.ixdarel.um.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import app.events.Dispatcher;
import app.events.Event;
import app.util.DeviceInfo;
import app.util.VersionUtils;
import app.version.VersionInfo;
import app.dialog.LogoutDialog;
import app.dialog.UpgradeDialog;
import app.message.api.VersionCheckResponse;
import app.prefs.AppPreferences;
import app.util.LogUtils;
import app.util.MessageUtils;

import com.ixdarel.um.R;
import com.ixdarel.um.application.NBCApplication;

import java.io.IOException;

public class SettingsFragment extends Fragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {
    private TextView versionView;


    private TextView connectedView;

    /**
     * Static, so the receiver's updateMessageCount writes to the view of whichever instance ran
     * onCreateView last.
     */
    @SuppressLint("StaticFieldLeak")
    private static TextView msgCountView;

    private Button getMessagesButton;

    private Button logoutButton;

    private Button feedbackButton;

    private Button notificationButton;

    /**
     * Static like the other version views; refreshUpgradeView hides it while a newer version is
     * stored, and checkVersion disables it while a request runs.
     */
    @SuppressLint("StaticFieldLeak")
    private static Button versionCheckButton;

    @SuppressLint("StaticFieldLeak")
    private static TextView versionInfoView;

    /**
     * Shown only while AppPreferences holds a non-empty new version string.
     */
    @SuppressLint("StaticFieldLeak")
    private static RelativeLayout versionContainer;

    private Button updateButton;

    private CheckBox secDisplayBox;

    private CheckBox linkifyBox;

    /**
     * Matched by substring against spinner labels and the stored purge value; positions 0, 1 and 2
     * are taken to line up with the spinner's entries.
     */
    private final String[] purgeDaysValues = {"30", "60", "90"};

    private Spinner purgeSpinner;

    /**
     * Built in the constructor, so it exists before onCreate registers it.
     */
    public BroadcastReceiver receiver;

    Context context;

    /**
     * The host activity's ViewPager, looked up in onCreateView; the get-messages button moves it
     * to page 0.
     */
    ViewPager pager;
    public SettingsFragment() {
        TabActivity tabActivity = new TabActivity();
        // Context-registered receivers without a handler run onReceive on the main thread, so
        // refreshUpgradeView can touch views directly here. "update_msgCount" is matched ignoring
        // case, "refresh_settings_version" exactly.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    return;
                }
                String action = intent.getAction();
                if (action != null
                        && action.equalsIgnoreCase("update_msgCount")) {
                    updateMessageCount();
                } else if (intent.getAction().equals(
                        "refresh_settings_version")) {
                    refreshUpgradeView();
                }
            }
        };
    }

    /**
     * Disables the update button with the checking text until the callback restores it, for any
     * result while the fragment is attached. Action type "0" clears the stored new version and
     * URL, refreshes the banner and shows UpgradeDialog. Any other type opens the stored URL when
     * the response version equals the stored one, or else shows the dialog, then applies the
     * response settings. Unlike checkVersion, settings are applied only on that non-"0" path.
     */
    private void checkForUpdate() {
        updateButton.setEnabled(false);
        updateButton.setText(R.string.version_checking);
        NBCApplication.getCoreManager().checkVersion(
                new Dispatcher() {
                    @Override
                    public void onEvent(Event event, final Object data) {
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                updateButton.setText(R.string.upgrade_now);
                                updateButton.setEnabled(true);
                            }
                        });
                        if (data instanceof VersionCheckResponse) {
                            // The check time is stored for every VersionCheckResponse, including
                            // one whose null action type ends handling just after.
                            AppPreferences.setLastVersionCheckTime(NBCApplication.getAppContext(), System.currentTimeMillis());
                            final VersionCheckResponse response = (VersionCheckResponse) data;
                            if (response.getActionType() == null) {
                                return;
                            }
                            getActivity().runOnUiThread(
                                    new Runnable() {
                                        public void run() {
                                            // With both preferences cleared, refreshUpgradeView
                                            // hides the banner and shows the version-check button
                                            // again.
                                            if (response.getActionType().equalsIgnoreCase("0")) {
                                                AppPreferences.setNewVersion(getActivity(), "");
                                                AppPreferences.setVersionUpdateUrl(getActivity(), "");
                                                refreshUpgradeView();
                                                new UpgradeDialog(getActivity(), response.getVersion(), response.getUrl(), response.getActionType()).show();
                                            } else {
                                                String oldVersion = AppPreferences.getNewVersion(getActivity());
                                                String newVersion = response.getVersion();
                                                VersionInfo oldVersionInfo = null;
                                                VersionInfo newVersionInfo = null;
                                                // Both strings must be non-empty and parse.
                                                // Otherwise an info stays null and the dialog
                                                // branch is taken.
                                                if (!TextUtils.isEmpty(oldVersion) && !TextUtils.isEmpty(newVersion)) {
                                                    try {
                                                        oldVersionInfo = new VersionInfo(oldVersion);
                                                        newVersionInfo = new VersionInfo(newVersion);
                                                    } catch (RuntimeException e) {
                                                        LogUtils.warnWithException("SettingsFragment", "Could not parse version " + oldVersion + " or " + newVersion, e);
                                                    }
                                                }

                                                // Example: a stored version that is empty or fails
                                                // to parse leaves an info null, so the dialog is
                                                // shown; only an equal, parsed pair opens the
                                                // browser, and then only when a URL is stored.
                                                if (newVersionInfo != null && oldVersionInfo != null && VersionUtils.compare(newVersionInfo, oldVersionInfo) == 0) {
                                                    String url = AppPreferences.getVersionUpdateUrl(getActivity());
                                                    if (!TextUtils.isEmpty(url)) {
                                                        Intent intent = new Intent(
                                                                Intent.ACTION_VIEW, Uri.parse(url));
                                                        startActivity(intent);
                                                    }
                                                } else {
                                                    new UpgradeDialog(getActivity(), response.getVersion(), response.getUrl(), response.getActionType()).show();
                                                }

                                                MessageUtils.applySettings(response);
                                            }
                                        }
                                    });

                        } else if (data instanceof IOException) {
                            final IOException exception = (IOException) data;
                            getActivity().runOnUiThread(
                                    new Runnable() {
                                        public void run() {
                                            // The no-network text is used only when the message
                                            // equals "No network available", ignoring case; every
                                            // other IOException gets the cannot-connect text.
                                            MessageUtils.showToast(
                                                    getActivity(),
                                                    "No network available".equalsIgnoreCase(exception.getMessage()) ? getString(R.string.no_network) : getString(R.string.cannot_connect),
                                                    Toast.LENGTH_LONG, false, true);
                                        }
                                    });
                        }
                    }
                });
    }

    private void showLogoutDialog() {
        new LogoutDialog(getActivity()).show();
    }

    private void openNotificationSettings() {
        Intent intent = new Intent(getActivity(), NotificationSettingsActivity.class);
        startActivity(intent);
    }

    private void registerReceivers() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("update_msgCount");
        filter.addAction("refresh_settings_version");
        // Registered on the activity's context with RECEIVER_NOT_EXPORTED, so other apps cannot
        // deliver these two actions; onDestroy unregisters through the same activity.
        ContextCompat.registerReceiver(getActivity(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        if (receiver == null){
            LocalBroadcastManager.getInstance(context).registerReceiver(receiver,new IntentFilter(filter));
        }
    }

    private void sendFeedback() {
        // The feedback intent carries the logs returned by LogUtils.getLogs().
        Intent intent = MessageUtils.createFeedbackIntent(getActivity(), LogUtils.getLogs());
        startActivity(intent);
    }

    /**
     * Fills the views from preferences and the core manager, then ends with the upgrade banner.
     * Because setupListeners has already run, a setChecked that changes a box calls
     * onCheckedChanged, which writes the same value back and, for the seconds box, broadcasts
     * "refresh_msgs".
     */
    private void refreshInfo() {
        versionView.setText(getString(R.string.version, DeviceInfo.getAppVersion(getActivity())));
        connectedView.setText(getString(R.string.connected_to,
                        AppPreferences.getServerUrl(getActivity()), AppPreferences.getUserId(getActivity())));
        msgCountView.setText(getString(R.string.msg_count, NBCApplication
                .getCoreManager().getMessageCount()));

        secDisplayBox.setChecked(AppPreferences.isDisplaySec(getActivity()));
        linkifyBox.setChecked(AppPreferences.isLinkifyUrl(getActivity()));
        int purgePos = 0;
        String purgeDays = AppPreferences.getPurgeDays(getActivity());
        // The stored value is matched by substring: one containing "60" selects position 1, one
        // containing "90" position 2, and anything else, "30" included, position 0. For example
        // "90" fails the first test and gives position 2.
        if (purgeDays.contains(purgeDaysValues[1])) {
            purgePos = 1;
        } else if (purgeDays.contains(purgeDaysValues[2])) {
            purgePos = 2;
        }
        purgeSpinner.setSelection(purgePos);

        refreshUpgradeView();
    }

    /**
     * Disables the check button until the callback restores it. Unlike checkForUpdate, a response
     * with a non-null action type always applies its settings and then shows UpgradeDialog,
     * whatever the type; a null action type only records the check time.
     */
    private void checkVersion() {
        versionCheckButton.setEnabled(false);
        versionCheckButton.setText(R.string.version_checking);
        NBCApplication.getCoreManager().checkVersion(
                new Dispatcher() {
                    @Override
                    public void onEvent(Event event, final Object data) {
                        if (getActivity() == null) {
                            return;
                        }
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                versionCheckButton.setText(R.string.version_check);
                                versionCheckButton.setEnabled(true);
                            }
                        });
                        if (data instanceof VersionCheckResponse) {
                            AppPreferences.setLastVersionCheckTime(NBCApplication.getAppContext(), System.currentTimeMillis());
                            final VersionCheckResponse response = (VersionCheckResponse) data;
                            if (response.getActionType() == null) {
                                return;
                            }
                            // Applied on the callback's thread, before the dialog is posted to the
                            // UI thread.
                            MessageUtils.applySettings(response);
                            getActivity().runOnUiThread(
                                    new Runnable() {
                                        public void run() {
                                            new UpgradeDialog(getActivity(), response.getVersion(), response.getUrl(), response.getActionType()).show();
                                        }
                                    });

                        } else if (data instanceof IOException) {
                            final IOException exception = (IOException) data;
                            getActivity().runOnUiThread(
                                    new Runnable() {
                                        public void run() {
                                            MessageUtils.showToast(
                                                    getActivity(),
                                                    "No network available".equalsIgnoreCase(exception.getMessage()) ? getString(R.string.no_network) :  getString(R.string.cannot_connect),
                                                    Toast.LENGTH_LONG, false, true);
                                        }
                                    });
                        }
                    }
                });
    }

    @Override
    public void onDestroy() {
        // Unregisters from the same activity it was registered on in onCreate.
        getActivity().unregisterReceiver(receiver);
        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * setupListeners runs before refreshInfo so the spinner has its adapter when refreshInfo
     * selects a position.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_setting, container, false);

        versionView = rootView.findViewById(R.id.version);
        connectedView = rootView.findViewById(R.id.connected);
        msgCountView = rootView.findViewById(R.id.msgCount);
        getMessagesButton = rootView.findViewById(R.id.get_messages);
        logoutButton = rootView.findViewById(R.id.logout);
        feedbackButton = rootView.findViewById(R.id.sendFeedback);
        notificationButton = rootView.findViewById(R.id.notification);
        versionCheckButton = rootView.findViewById(R.id.versionCheck);
        secDisplayBox = rootView.findViewById(R.id.secDisplay);
        linkifyBox = rootView.findViewById(R.id.linkifyUrl);
        purgeSpinner = rootView.findViewById(R.id.purgeDays);
        versionContainer = rootView.findViewById(R.id.versionContainer);
        versionInfoView = rootView.findViewById(R.id.versionInfo);
        updateButton = rootView.findViewById(R.id.updateVersion);
        // Looked up on the host activity rather than rootView, because the pager sits in the
        // activity's view hierarchy.
        pager = (ViewPager) getActivity().findViewById(R.id.pager);

        setupListeners();
        refreshInfo();

        // Without this call onCreateOptionsMenu is not invoked for this fragment.
        setHasOptionsMenu(true);

        getMessagesButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                pager.setCurrentItem(0);
                // 17 is View.FOCUS_LEFT; after selecting page 0 it scrolls left once more, then
                // the "get_msgs" broadcast asks the list fragment to fetch.
                pager.arrowScroll(17);
                requestMessages();
            }
        });

        return rootView;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_setting, menu);
        super.onCreateOptionsMenu(menu, inflater);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // action_settings opens AdvanceSettingActivity and consumes the event; other items go to
        // the superclass.
        switch (item.getItemId()) {
            case R.id.action_settings:
                Intent intent = new Intent(getActivity(),
                        AdvanceSettingActivity.class);
                startActivity(intent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registration happens once per fragment instance and is matched by the unregister in
        // onDestroy.
        registerReceivers();
    }

    /**
     * MessageListFragment's receiver turns "get_msgs" into a fetch started 300 ms later.
     */
    public void requestMessages() {
        Intent intent = new Intent("get_msgs");
        getActivity().sendBroadcast(intent);
    }

    /**
     * This fragment handles clicks for five buttons, check changes for two boxes and spinner
     * selection; the spinner's labels come from the purge_days_arrays resource.
     */
    public void setupListeners() {
        logoutButton.setOnClickListener(this);
        feedbackButton.setOnClickListener(this);
        notificationButton.setOnClickListener(this);
        versionCheckButton.setOnClickListener(this);
        updateButton.setOnClickListener(this);

        secDisplayBox.setOnCheckedChangeListener(this);
        linkifyBox.setOnCheckedChangeListener(this);
        purgeSpinner.setOnItemSelectedListener(this);
        ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(getActivity(),
                R.layout.spinner_item, getActivity().getResources()
                .getStringArray(R.array.purge_days_arrays));
        purgeSpinner.setAdapter(adapter);
    }

    /**
     * A non-empty stored new version shows the banner with that version and hides the check
     * button; an empty one does the reverse. It touches views on the calling thread, so callers
     * must be on the UI thread.
     */
    public void refreshUpgradeView() {
        String version = AppPreferences.getNewVersion(getActivity());
        if (!TextUtils.isEmpty(version)) {
            versionContainer.setVisibility(View.VISIBLE);
            versionCheckButton.setVisibility(View.GONE);
            versionInfoView.setText(getString(R.string.new_version_available, version));
        } else {
            versionContainer.setVisibility(View.GONE);
            versionCheckButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Posts to the UI thread so any caller's thread works; the count is read from the core manager
     * when the post runs.
     */
    public void updateMessageCount() {
        getActivity().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                msgCountView.setText(getString(
                        R.string.msg_count, NBCApplication
                                .getCoreManager().getMessageCount()));
            }
        });

    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // The two checks are independent ifs; the seconds box also broadcasts "refresh_msgs" so
        // the list fragment re-arms its refresh, while the link box only saves.
        if (buttonView.getId() == R.id.secDisplay) {
            AppPreferences.setDisplaySec(getActivity(), isChecked);
            getActivity().sendBroadcast(new Intent("refresh_msgs"));
        }
        if (buttonView.getId() == R.id.linkifyUrl) {
            AppPreferences.setLinkifyUrl(getActivity(), isChecked);
        }
    }

    @Override
    public void onClick(View view) {
        // Dispatches by view id; an id matching none does nothing.
        if (view.getId() == R.id.get_messages) {
            requestMessages();
        } else if (view.getId() == R.id.logout) {
            showLogoutDialog();
        } else if (view.getId() == R.id.sendFeedback) {
            sendFeedback();
        } else if (view.getId() == R.id.notification) {
            openNotificationSettings();
        } else if (view.getId() == R.id.versionCheck) {
            checkVersion();
        } else if (view.getId() == R.id.updateVersion) {
            checkForUpdate();
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
        if (parent.getId() == R.id.purgeDays) {
            // The label is matched by substring against "30", "60" and "90" in that order, and the
            // first hit is stored. For example a label containing "60" stores "60". A label
            // matching none stores nothing, yet the purge and broadcast below still run.
            String item = parent.getItemAtPosition(pos).toString();
            if (item.contains(purgeDaysValues[0])) {
                AppPreferences.setPurgeDays(getActivity(),
                        purgeDaysValues[0]);
            } else if (item.contains(purgeDaysValues[1])) {
                AppPreferences.setPurgeDays(getActivity(),
                        purgeDaysValues[1]);
            } else if (item.contains(purgeDaysValues[2])) {
                AppPreferences.setPurgeDays(getActivity(),
                        purgeDaysValues[2]);
            }

            // Purges old messages after the new period is stored, then broadcasts "refresh_msgs"
            // so the list re-arms its refresh.
            NBCApplication.getCoreManager().purgeOldMessages();
            getActivity().sendBroadcast(new Intent("refresh_msgs"));
        }
    }

    /**
     * An empty selection changes no preference.
     */
    @Override
    public void onNothingSelected(AdapterView<?> parent) {
    }
}
