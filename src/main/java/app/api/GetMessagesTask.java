/*
 * Fetches the message list and syncs it into the message database. Normally it uses the given
 * token and server, or the stored server URL when none is given. From the third attempt of
 * AsyncApi's retry loop on, it switches to a fixed fallback server with a token from the core
 * manager. The response goes to the callback, and the shared retry count is reset after a full
 * run.
 */
package app.api;

import android.content.Context;
import android.text.TextUtils;

import app.events.Dispatcher;
import app.message.api.Message;
import app.message.api.MessageListResponse;
import app.message.db.MessageDatabase;
import app.prefs.AppPreferences;
import app.util.DeviceInfo;

import com.ixdarel.um.application.NBCApplication;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;

/*
 Fetches the messages from the server and stores them into the db.
  */
class GetMessagesTask extends AsyncApi.Task {
    final AsyncApi asyncApi;
    final Context context;
    final String token;
    final String server;
    final String count;
    final Hashtable params;
    final Dispatcher callback;

    GetMessagesTask(AsyncApi asyncApi, String name, Dispatcher callback, Context context,
                    String token, String server, String count, Hashtable params,
                    Dispatcher dispatcher) {
        asyncApi.super(name, callback);
        this.asyncApi = asyncApi;
        this.context = context;
        this.token = token;
        this.server = server;
        this.count = count;
        this.params = params;
        this.callback = dispatcher;
    }

    @Override
    public void execute() throws Exception {
        if (!DeviceInfo.isNetworkConnected(context)) {
            throw new IOException("No network available");
        }
        // The passed token is kept when only the server falls back to the stored URL; it is
        // replaced only by the fallback branch below.
        String scopedToken = token;
        String umServer = server;
        if (TextUtils.isEmpty(umServer)) {
            // No server given: use the stored one.
            umServer = AppPreferences.getServerUrl(context);
        }

        // Example: the first two IO failures give attempts 0 and 1 on the normal server; attempt 2
        // reads a count of 2 and uses the fallback server.
        if (asyncApi.getRetryCount() >= 2) {
            // From retry count 2 on, fetch from the fixed fallback server.
            umServer = "fallback.corp.example";
            scopedToken = NBCApplication.getCoreManager().getToken(umServer);
            if (TextUtils.isEmpty(scopedToken)) {
                // With no saved token for the fallback server, the count is reset and re-login is
                // handed off; returning normally makes runWithRetry report success, so no error is
                // sent.
                asyncApi.setRetryCount(0);
                NBCApplication.getCoreManager().reLoginAndGetMessages(umServer);
                return;
            }
        }
        // Recorded before the fetch, so it keeps the server last tried even when getMessageList
        // throws.
        AppPreferences.setLastFetchMsgServer(context, umServer);
        // Initiate messages fetch from the server.
        MessageListResponse result = asyncApi.client.getMessageList(umServer, scopedToken, count, params);
        if (result != null) {
            // store message into the db
            List<Message> messageList = result.getMessages();
            // A null response skips the sync, but the callback below still gets the null result.
            MessageDatabase.messageDao.syncMessages(messageList, AppPreferences.getLastMsgId(context));
        }
        if (callback != null) {
            asyncApi.callbacks.send("Messages received", callback, result);
        }
        asyncApi.setRetryCount(0);
    }
}
