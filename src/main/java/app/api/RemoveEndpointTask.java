/*
 * Removes an endpoint from the server in the background once the network is up. The server and
 * token come from the caller rather than from AppPreferences as in AddEndpointTask. The response
 * goes to the callback dispatcher when there is one.
 */
package app.api;

import android.content.Context;

import app.events.Dispatcher;
import app.message.api.SendMessageResponse;
import app.util.DeviceInfo;

import java.io.IOException;

/*
 Removes an endpoint from the server.
  */
class RemoveEndpointTask extends AsyncApi.Task {
    final AsyncApi asyncApi;
    final Context context;
    final String server;
    final String token;
    final String endpoint;
    final Dispatcher callback;

    RemoveEndpointTask(AsyncApi asyncApi, String name, Dispatcher callback, Context context, String server,
                       String token, String endpoint, Dispatcher dispatcher) {
        asyncApi.super(name, callback);
        this.asyncApi = asyncApi;
        this.context = context;
        this.server = server;
        this.token = token;
        this.endpoint = endpoint;
        this.callback = dispatcher;
    }

    @Override
    public void execute() throws Exception {
        if (!DeviceInfo.isNetworkConnected(context)) {
            throw new IOException("No network available");
        }
        // No user id is sent, only the given server, token and endpoint plus the shared config.
        SendMessageResponse result = asyncApi.client.removeEndpoint(server, token, endpoint, asyncApi.config);
        if (callback != null) {
            asyncApi.callbacks.send("Remove endpoint", callback, result);
        }
    }
}
