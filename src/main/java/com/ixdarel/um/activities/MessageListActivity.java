/*
 * Shows messages in a list with pinned section headers. MessageListAdapter supplies the rows;
 * SectionedListAdapter wraps it to add section headers and is the adapter attached to the list
 * view. On create, the list is first filled from whatever the adapter already holds. A fetch with
 * the access key then runs while a progress indicator is shown, and the adapter is refreshed again
 * if the response contains messages. Tapping a message marks it read, saves it, updates the badge
 * and opens MessageDetailViewActivity with the message under "data".
 */
package com.ixdarel.um.activities;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import app.events.Dispatcher;
import app.events.Event;
import app.ui.adapters.MessageListAdapter;
import app.ui.adapters.SectionedListAdapter;
import app.message.api.Message;
import app.message.api.MessageListResponse;
import app.util.LogUtils;

import com.ixdarel.um.R;
import com.ixdarel.um.application.NBCApplication;
import com.ixdarel.util.view.PinnedSectionListView;

public class MessageListActivity extends ListActivity implements AdapterView.OnItemClickListener{
    private MessageListAdapter adapter;
    private SectionedListAdapter listAdapter;
    private Handler handler;
    private PinnedSectionListView listView;
    private View progressView;

    private View rootView = null;
    /**
     * Reloads the underlying adapter and then notifies the wrapper, because the wrapper is what
     * the list view observes; any exception is ignored, so a failed refresh leaves the current
     * rows.
     */
    private final Runnable refreshTask = new Runnable() {
        @Override
        public void run() {
            try {
                adapter.refresh();
                listAdapter.notifyDataSetChanged();
            } catch (Exception e) {

            }
        }
    };

    /**
     * The progress indicator is hidden on every event, failures included; the list is refreshed
     * only when the response holds at least one message, so an empty result keeps the rows already
     * shown.
     */
    private void loadMessages() {
        showProgress(true);
        NBCApplication.getCoreManager().fetchMessagesWithAccessKey(this, new Dispatcher() {
            @Override
            public void onEvent(Event event, Object message) {
                if (message instanceof MessageListResponse) {
                    showProgress(false);
                    MessageListResponse msgs = (MessageListResponse) message;

                    if (msgs.getMessages().size() > 0)
                        handler.post(refreshTask);
                } else {
                    showProgress(false);
                }
            }
        });
    }

    /**
     * Shows or hides the progress UI
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR2)
    private void showProgress(final boolean show) {
        // The view is made visible before the fade so that a fade-in can be seen, and it is set to
        // GONE only once the fade-out has ended.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            int shortAnimTime = getResources().getInteger(android.R.integer.config_shortAnimTime);
            progressView.setVisibility(View.VISIBLE);
            progressView.animate().setDuration(shortAnimTime).alpha(show ? 1 : 0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                        }
                    });
        } else {
            // Older platforms get no animation; the switch goes through runOnUiThread and then the
            // content root is redrawn.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    progressView.setVisibility(show ? View.VISIBLE : View.GONE);
                    rootView.invalidate();
                    rootView.postInvalidate();
                }
            });
        }

    }

    private void openSettings() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_list_layout);
        getActionBar().setTitle("");
        // Kept only so the fallback path in showProgress can redraw the content.
        rootView = getWindow().getDecorView().findViewById(android.R.id.content);

        progressView = findViewById(R.id.progress_status);
        listView = findViewById(android.R.id.list);
        adapter = new MessageListAdapter(MessageListActivity.this);
        listAdapter = new SectionedListAdapter(getLayoutInflater(), adapter);
        // The sectioned adapter is given the list view's own click listener.
        listAdapter.setOnItemClickListener(listView.getOnItemClickListener());
        listView.setAdapter(listAdapter);
        handler = new Handler();
        // The first refresh shows the adapter's current data before the network fetch runs.
        handler.post(refreshTask);
        loadMessages();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {

        // Header rows send their title to onSectionClick; other positions are converted to an
        // index in the underlying adapter, which skips the header rows.
        if (listAdapter.isSectionPosition(position)) {
            listAdapter.onSectionClick(listAdapter.getSectionTitle(position));
        } else {
            position = listAdapter.getUnderlyingPosition(position);

            final Message msg = adapter.getItem(position);

            LogUtils.debug("==========data ========", "Item Clicked subject : " + msg.getSubject() + " and time " + msg.getTimeSent());
            // Gets the row view for this item so that markAsRead can change how it looks.
            View temp = adapter.getView(position, v, l);
            adapter.markAsRead(temp);
            NBCApplication.getCoreManager().saveMessageAndUpdateBadge(msg);
            Intent detailListViewIntent = new Intent(MessageListActivity.this, MessageDetailViewActivity.class);
            // No "from_list_fragment" extra is added, so the detail view reads it as false.
            detailListViewIntent.putExtra("data", msg);
            startActivity(detailListViewIntent);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        if (item.getItemId() == R.id.action_settings) {
            openSettings();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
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
