package com.ixdarel.um.activities;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.ViewPager;

import app.ui.adapters.MainPagerAdapter;
import app.prefs.AppPreferences;
import app.util.LogUtils;

import com.google.android.material.tabs.TabLayout;
import com.ixdarel.um.R;
import com.ixdarel.um.application.NBCApplication;
import com.ixdarel.um.widget.BadgeView;

public class TabActivity extends AppCompatActivity implements TabLayout.OnTabSelectedListener {

    Toolbar toolbar;
    TabLayout tabLayout;
    private ViewPager viewPager;
    private MainPagerAdapter pagerAdapter;
    private TextView notificationOffLabel;
    /**
     * Starts true. onCreate sets it false when returning from the details view, or when restoring
     * saved state because onSaveInstanceState always saves false.
     */
    private boolean toDoLoading = true;
    /**
     * Both badges are assigned in onCreate's tab loop, and the refresh methods rely on that having
     * run.
     */
    private BadgeView messageBadge = null;
    private BadgeView settingsBadge = null;
    private RefreshReceiver refreshReceiver;

    class RefreshReceiver extends BroadcastReceiver {

        /** Refreshes the tab badges. */
        @Override
        public void onReceive(Context context, Intent intent) {

            // The filter registers only these two actions. After the settings badge changes,
            // refresh_settings_version is rebroadcast for other listeners.
            if(intent.getAction().equals("refresh_badge_counter")){
                refreshMessageBadge();
            }
            else if(intent.getAction().equals("refresh_settings_badge")){
                refreshSettingsBadge();
                sendBroadcast(new Intent("refresh_settings_version"));
            }
        }
    }
    /**
     * Exceptions are swallowed, so a call made while the receiver is not registered has no effect.
     * unregisterReceiver throws IllegalArgumentException in that case.
     */
    private void unregisterRefreshReceiver() {
        try {
            LogUtils.debug(getClass().getSimpleName(),"=====  deRegisterReceiver  ...........");
            unregisterReceiver(this.refreshReceiver);
        } catch (Exception e) {
        }
    }
    private void refreshMessageBadge() {
        int unreadMessagesCount = NBCApplication.getCoreManager().getUnreadCount();

        // Zero hides the badge, while for example 3 unread shows "3". update_msgCount is broadcast
        // in both cases.
        if (unreadMessagesCount == 0) {
            messageBadge.setVisibility(View.GONE);
        } else {
            messageBadge.setText(String.valueOf(unreadMessagesCount));
            messageBadge.setVisibility(View.VISIBLE);
        }
        sendBroadcast(new Intent("update_msgCount"));
    }

    private void refreshSettingsBadge(){
        // The "!" badge shows whenever a non-empty new version string is stored.
        if(TextUtils.isEmpty(AppPreferences.getNewVersion(this))) {
            settingsBadge.setVisibility(View.GONE);
        }
        else {
            settingsBadge.setVisibility(View.VISIBLE);
        }
    }

    private void registerRefreshReceiver() {
        LogUtils.debug(TabActivity.class.getSimpleName(),"=====  registerReceiver  ...........");
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("refresh_badge_counter");
        intentFilter.addAction("refresh_settings_badge");
        registerReceiver(refreshReceiver, intentFilter);
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    /**
     * Tab taps move the pager here, and the page listener set in onCreate selects the tab on
     * swipes, keeping the two in step.
     */
    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        // on tab selected
        // show respected fragment view
        viewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    public boolean isToDoLoading() {
        return toDoLoading;
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called. The activity finishes itself after the core manager's
        // exit handling, then asks the runtime for a garbage collection.
        NBCApplication.getCoreManager().onAppExit();
        finish();
        Runtime rt = Runtime.getRuntime();
        rt.gc();
    }

    @SuppressLint({"NewApi", "CutPasteId"})
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Setting tool bar up
        setContentView(R.layout.activity_main);

        toolbar = findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);
        toolbar.setLogo(R.drawable.nbcheader);

        getSupportActionBar().setDisplayShowTitleEnabled(false);

        // Setting up tab
        tabLayout = findViewById(R.id.tab);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabGravity(tabLayout.GRAVITY_FILL);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayShowHomeEnabled(true);
        }

        // The tab strip's first child, when it is a LinearLayout, gets a 1×3 black drawable with
        // 10 px padding drawn between tabs.
        View viewGroup = tabLayout.getChildAt(0);
        if (viewGroup instanceof LinearLayout) {
            LinearLayout ll = (LinearLayout) viewGroup;

            ll.setShowDividers(LinearLayout.SHOW_DIVIDER_MIDDLE);

            GradientDrawable drawable = new GradientDrawable();
            drawable.setColor(getResources().getColor((R.color.black)));
            drawable.setSize(1, 3);
            ll.setDividerPadding(10);
            ll.setDividerDrawable(drawable);
        }

        refreshReceiver = new RefreshReceiver();

        Typeface.createFromAsset(getAssets(), "fonts/opensansbold.ttf");

        String[] navDrawerItems = new String[] {getString(R.string.messages), getString(R.string.action_settings)};

        viewPager = findViewById(R.id.pager);

        ActionBar actionBar = getSupportActionBar();

        notificationOffLabel = findViewById(R.id.notificationOff);
        pagerAdapter = new MainPagerAdapter(getSupportFragmentManager());

        // The details-view flag is consumed once: it is read, then reset so the next creation
        // loads again.
        if (AppPreferences.isBackFromDetailsView(getApplicationContext())) {
            toDoLoading = false;
            AppPreferences.setBackFromDetailsView(getApplicationContext(), false);
        }

        // Setting the pager adapter
        viewPager.setAdapter(pagerAdapter);

        tabLayout.setOnTabSelectedListener(this);

        actionBar.setDisplayHomeAsUpEnabled(false);

        // A saved state overrides the value from the details-view check above.
        if (savedInstanceState != null) {
            toDoLoading = savedInstanceState.getBoolean("to_do_loading");
        }

        // Adding custom tab views
        for (String tab_name : navDrawerItems) {
            View view = getLayoutInflater().inflate(R.layout.cutom_tab_layout, null);
            TextView textview = view.findViewById(R.id.tabText);
            textview.setText(tab_name);
            // The first name (messages) gets the unread-count badge and the other (settings) gets
            // the "!" badge. Both start hidden until onResume refreshes them.
            if (tab_name.equals(navDrawerItems[0])) {
                messageBadge = view.findViewById(R.id.message_badge_id);
                messageBadge.setVisibility(View.GONE);
            } else {
                settingsBadge = view.findViewById(R.id.message_badge_id);
                settingsBadge.setVisibility(View.GONE);
                settingsBadge.setText("!");
            }
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setCustomView(view);
            tabLayout.addTab(tab);
        }

        notificationOffLabel.setClickable(true);
        notificationOffLabel.setFocusable(true);
        notificationOffLabel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(TabActivity.this, NotificationSettingsActivity.class));
            }
        });

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener()  {

            @Override
            public void onPageScrollStateChanged(int arg0) {
            }

            @Override
            public void onPageScrolled(int arg0, float arg1, int arg2) {
            }

            @Override
            public void onPageSelected(int position) {
                // on changing the page
                // make respected tab selected
                TabLayout.Tab tab = tabLayout.getTabAt(position);
                // getTabAt returns null for a position that has no tab.
                if (null != tab)
                    tab.select();
            }
        });

    }


    @Override
    protected void onDestroy() {

        // Unregister receiver
        unregisterRefreshReceiver();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Note:: make app is not in foreground
        AppPreferences.setUiForeground(this, false);
        super.onPause();
    }

    @Override
    protected void onResume() {
        // Note:: make app is in foreground
        AppPreferences.setUiForeground(this, true);

        // Do refresh
        sendBroadcast(new Intent("refresh_msgs"));
        // Update badge counter
        refreshMessageBadge();

        // refreshSettingsBadge relies on settingsBadge having been set in onCreate. The receiver
        // registered next stays registered across pauses until onDestroy.
        refreshSettingsBadge();

        // Register receiver
        registerRefreshReceiver();

        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Always false, so a recreated activity skips the initial loading whatever the current
        // value is.
        outState.putBoolean("to_do_loading", false);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        NBCApplication.getCoreManager().setContext(this);
    }

    @Override
    protected void onStop() {
        super.onStop();

    }
}
