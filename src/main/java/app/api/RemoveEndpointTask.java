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
    final String token;
    final String server;
    final String endpoint;
    final Dispatcher callback;

    RemoveEndpointTask(AsyncApi asyncApi, String name, Dispatcher callback, Context context, String token,
                       String server, String endpoint, Dispatcher dispatcher) {
        asyncApi.super(name, callback);
        this.asyncApi = asyncApi;
        this.context = context;
        this.token = token;
        this.server = server;
        this.endpoint = endpoint;
        this.callback = dispatcher;
    }

    @Override
    public void execute() throws Exception {
        if (!DeviceInfo.isNetworkConnected(context)) {
            throw new IOException("No network available");
        }
        SendMessageResponse result = asyncApi.client.removeEndpoint(token, server, endpoint, asyncApi.config);
        if (callback != null) {
            asyncApi.callbacks.send("Remove endpoint", callback, result);
        }
    }
}
