/*
 * Registers an endpoint on the server in the background: AsyncApi.addEndPoint posts this task to
 * the task worker, and execute later calls the client with the user id, server URL and access key
 * read from AppPreferences at run time rather than when the task was posted. The server response
 * goes to the dispatcher kept in the callback field; with no dispatcher the response is dropped.
 */
package app.api;

import android.content.Context;

import app.events.Dispatcher;
import app.message.api.SendMessageResponse;
import app.prefs.AppPreferences;
import app.util.DeviceInfo;

import java.io.IOException;

/*
 Adds an endpoint on the server for the stored user, server and access key.
  */
class AddEndpointTask extends AsyncApi.Task {
    final AsyncApi asyncApi;
    final Context context;
    final String count;
    final String endpoint;
    final Dispatcher callback;

    /**
     * AsyncApi passes the same dispatcher as both callback and dispatcher; the first goes to the
     * Task superclass, the last becomes the callback field used for the response.
     */
    AddEndpointTask(AsyncApi asyncApi, String name, Dispatcher callback, Context context,
                    String count, String endpoint, Dispatcher dispatcher) {
        asyncApi.super(name, callback);
        this.asyncApi = asyncApi;
        this.context = context;
        this.count = count;
        this.endpoint = endpoint;
        this.callback = dispatcher;
    }

    @Override
    public void execute() throws Exception {
        // Checked first so an offline device fails with an IOException, the type Task.onIoError
        // takes, without calling the client; runWithRetry retries only getMessages, so this task
        // is not retried.
        if (!DeviceInfo.isNetworkConnected(context)) {
            throw new IOException("No network available");
        }

        SendMessageResponse result = asyncApi.client.addEndPoint(AppPreferences.getUserId(context),
                AppPreferences.getServerUrl(context), AppPreferences.getAccessKey(context),
                count, endpoint, asyncApi.config);
        if (callback != null) {
            asyncApi.callbacks.send("Add endpoint", callback, result);
        }
    }
}
