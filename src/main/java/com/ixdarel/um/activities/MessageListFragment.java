/*
 * Lists stored messages under pinned section headers and reloads them on request, with broadcasts
 * tying the pieces together. A receiver registered in onCreate maps actions to work: "get_msgs"
 * starts a server fetch after 300 ms, "refresh_msgs" and a non-empty fetch arm an alarm that
 * broadcasts "ResetAdapter" two seconds later, and "ResetAdapter" posts a refresh that reloads the
 * adapter from the database and asks for a badge update. onCreateView builds the adapters and the
 * handler the receiver posts to, and onDestroy unregisters the receiver and cancels the pending
 * alarm. Tapping a message opens its detail screen and marks it read.
 */
package com.ixdarel.um.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.ListFragment;

import app.events.Dispatcher;
import app.events.Event;
import app.ui.adapters.MessageListAdapter;
import app.ui.adapters.SectionedListAdapter;
import app.message.api.Message;
import app.message.api.MessageListResponse;
import app.message.db.MessageDatabase;
import app.util.LogUtils;
import app.util.MessageUtils;

import com.ixdarel.um.R;
import com.ixdarel.um.application.NBCApplication;
import com.ixdarel.util.view.PinnedSectionListView;

import java.io.IOException;

public class MessageListFragment extends ListFragment {

    private PinnedSectionListView listView;
    private MessageListAdapter messageAdapter;
    /**
     * Wraps messageAdapter and inserts section header rows, so list positions include headers and
     * must be mapped back before indexing messageAdapter.
     */
    private SectionedListAdapter pinnedAdapter;
    /**
     * Created in onCreateView; every refresh and delayed load is posted through it, so they run on
     * the thread that created it.
     */
    private Handler handler;
    /**
     * Created on first registration and kept, so the same instance is later unregistered.
     */
    private MessageReceiver receiver;
    private View progressLayout;

    /**
     * Set in onCreate; scheduleRefresh uses it without a null check, while onDestroy checks it
     * before cancelling.
     */
    private AlarmManager alarmManager = null;

    /**
     * Visibility changes are posted to the UI thread so the fetch callback can call this whatever
     * thread it runs on; getActivity() must still be non-null when this is called.
     */
    private void setProgressVisible(final boolean visible) {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressLayout.setVisibility(visible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Backfills read times before the adapter reloads so the rows show them, then redraws the list
     * and broadcasts "refresh_badge_counter" so the badge follows the new data. Any exception,
     * such as one from getActivity() returning null after the fragment detaches, is caught and
     * dropped.
     */
    private final Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                MessageDatabase.messageDao.backfillTimeRead();
                messageAdapter.refresh();
                messageAdapter.notifyDataSetChanged();

                getActivity().sendBroadcast(new Intent("refresh_badge_counter"));
            } catch (Exception e) {
            }
        }
    };

    /**
     * Lets loadMessages run through handler.postDelayed; an exception it throws is caught and
     * dropped.
     */
    private final Runnable loadRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                loadMessages();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Request code 21 with FLAG_UPDATE_CURRENT yields the same PendingIntent each call, and cancel
     * before set leaves a single alarm due two seconds after the latest call. For example, calls
     * at 0 ms and 1500 ms produce one "ResetAdapter" broadcast at about 3500 ms, not two.
     */
    private void scheduleRefresh() {
        // Kept in a field so onDestroy can cancel the alarm that is still pending.
        alarmIntent = PendingIntent.getBroadcast(getActivity(), 21,
                resetIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmManager.cancel(alarmIntent);
        // RTC_WAKEUP uses wall-clock time and can wake the device when the alarm fires.
        alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()
                + 2000L, alarmIntent);
    }

    /**
     * A callback that arrives once the fragment has left its activity does nothing. Otherwise the
     * progress view is hidden on every callback, whatever the result. A non-empty response
     * arms the refresh alarm, and an empty one arms nothing. An IOException shows a toast that
     * uses the no-network text only when its message equals "No network available", ignoring case.
     * Any other result only hides the progress view.
     */
    private void loadMessages() {
        // Shown before the request; the callback hides it again if the fragment is still attached.
        setProgressVisible(true);
        NBCApplication.getCoreManager().fetchMessagesWithAccessKey(getActivity().getApplicationContext(),
                new Dispatcher() {
                    @Override
                    public void onEvent(Event event, final Object data) {
                        if (getActivity() == null) {
                            return;
                        }
                        setProgressVisible(false);
                        if (data instanceof MessageListResponse) {
                            if (((MessageListResponse) data).getMessages().size() > 0) {
                                scheduleRefresh();
                            }
                        } else {
                            if ((data instanceof IOException)) {
                                final IOException exception = (IOException) data;
                                // The toast is posted to the UI thread because the callback's
                                // thread is not fixed here.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        MessageUtils.showToast(
                                                getActivity(),"No network available".equalsIgnoreCase(exception.getMessage()) ? getString(R.string.no_network) : getString(R.string.cannot_connect),
                                                Toast.LENGTH_LONG, false, true);
                                    }
                                });
                            }
                        }
                    }
                });
    }

    /**
     * Its action matches the "ResetAdapter" entry in the receiver's filter, which links the alarm
     * to refreshRunnable.
     */
    private Intent resetIntent = new Intent("ResetAdapter");
    /**
     * Null until the first scheduleRefresh call.
     */
    private PendingIntent alarmIntent = null;

    /**
     * Action matches are case-insensitive except "received_new_um_message", which uses an exact
     * equals. "ResetAdapter" is checked on its own, ahead of the else-if chain, and matches no
     * branch of that chain.
     */
    class MessageReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null) {
                return;
            }
            String action = intent.getAction();
            if (action != null
                    && action.equalsIgnoreCase("ResetAdapter")) {
                LogUtils.debug("ResetAdapter", "RefressDataReceiver called...............");
                // Posted rather than run directly so the database and adapter work happens on the
                // handler's thread.
                handler.post(refreshRunnable);
            }

            if (action != null
                    && action.equalsIgnoreCase("refresh_msgs")) {
                // Re-arms the alarm, so several "refresh_msgs" broadcasts close together end in
                // one refresh.
                scheduleRefresh();
            } else if (action != null
                    && action.equalsIgnoreCase("logout")) {
                // Finishes the host activity, starts LoginActivity and confirms the logout with a
                // toast, in that order.
                getActivity().finish();

                Intent loginIntent = new Intent(getActivity(), LoginActivity.class);
                startActivity(loginIntent);

                MessageUtils.showToast(getActivity(), getString(R.string.successfull_logout), Toast.LENGTH_LONG, false, true);
            } else if (intent.getAction().equals("received_new_um_message")) {
                // Shows the intent's "subject" extra as a long toast using the application
                // context.
                MessageUtils.showToast(getActivity().getApplicationContext(), intent.getStringExtra("subject"), Toast.LENGTH_LONG, true, false);
            } else if (action != null
                    && action.equalsIgnoreCase("get_msgs")) {
                // Waits 300 ms before fetching; a second "get_msgs" while one waits queues another
                // load rather than replacing the first.
                handler.postDelayed(loadRunnable, 300L);
            }
        }
    }

    /**
     * Registers on the activity's context with RECEIVER_NOT_EXPORTED, so other apps cannot deliver
     * these actions; unregisterReceivers must go through the same activity.
     */
    private void registerReceivers() {

        if (receiver == null) {
            receiver = new MessageReceiver();
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction("refresh_msgs");
        filter.addAction("logout");
        filter.addAction("get_msgs");
        filter.addAction("ResetAdapter");
        filter.addAction("received_new_um_message");
        ContextCompat.registerReceiver(getActivity(), receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);

    }

    /**
     * Needs handler, so it is only called after onCreateView creates it.
     */
    private void postRefresh() {
        handler.post(refreshRunnable);
    }

    /**
     * Does nothing if no receiver was ever created.
     */
    private void unregisterReceivers() {
        if (receiver != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    /**
     * Cancelling the alarm keeps a "ResetAdapter" broadcast from arriving after this fragment is
     * gone; any exception from the cancel is dropped.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        unregisterReceivers();
        try {
            if (alarmManager != null && alarmIntent != null) {
                alarmManager.cancel(alarmIntent);
            }
        } catch (Exception e) {
        }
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
     * Order matters here: the adapters exist before the list gets pinnedAdapter, and the handler
     * exists before postRefresh uses it. The host activity must be a TabActivity, and its
     * isToDoLoading result decides whether a fetch starts at once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                   Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.main_list_layout,
                container, false);
        progressLayout = rootView.findViewById(R.id.progress_status);

        listView = rootView.findViewById(android.R.id.list);
        messageAdapter = new MessageListAdapter(
                getActivity().getApplicationContext());
        pinnedAdapter = new SectionedListAdapter(inflater, messageAdapter);
        // Hands the list view's current click listener to pinnedAdapter.
        pinnedAdapter.setOnItemClickListener(listView.getOnItemClickListener());
        listView.setAdapter(pinnedAdapter);
        handler = new Handler();

        postRefresh();

        if (((TabActivity)getActivity()).isToDoLoading()) {
            loadMessages();
        }

        return rootView;
    }

    /**
     * position counts header rows: a header tap passes its title to onSectionClick, and any other
     * tap is mapped through getUnderlyingPosition before reading the message. The message goes to
     * MessageDetailViewActivity as the "data" extra with "from_list_fragment" set to true.
     */
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        if (pinnedAdapter.isSectionPosition(position)) {
            pinnedAdapter.onSectionClick(pinnedAdapter.getSectionTitle(position));
        } else {
            int listPosition = pinnedAdapter.getUnderlyingPosition(position);
            Message message = messageAdapter.getItem(listPosition);
            LogUtils.debug("==========data ========", "Item Clicked subject : " +message.getSubject()+ " and time "+message.getTimeSent());
            Intent intent = new Intent(getActivity(),
                    MessageDetailViewActivity.class);
            intent.putExtra("data", message);
            intent.putExtra("from_list_fragment", true);
            startActivity(intent);
            // Passing the clicked view as convertView rebinds that row, so markAsRead changes the
            // row on screen.
            final View itemView = messageAdapter.getView(listPosition, v, l);
            messageAdapter.markAsRead(itemView);
            // The message is saved and the badge updated after the row is marked read.
            NBCApplication.getCoreManager().saveMessageAndUpdateBadge(message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The receiver is registered before any view exists, and alarmManager comes from the
        // application context.
        registerReceivers();
        alarmManager = (AlarmManager) NBCApplication.getAppContext()
                .getSystemService(Context.ALARM_SERVICE);
    }

}
