/*
 * Logs in in the background once the network is up, delegating all work to AsyncApi.login. The
 * task and its dispatcher are passed along so that login errors are reported under this task's
 * name.
 */
package app.api;

import android.content.Context;

import app.events.Dispatcher;

import app.util.DeviceInfo;

import java.io.IOException;

class LoginTask extends AsyncApi.Task {
    final AsyncApi asyncApi;
    final Context context;
    final Dispatcher callback;
    final String username;
    final String password;
    final String server;
    final boolean isPushServer;

    LoginTask(AsyncApi asyncApi, String name, Dispatcher callback, Context context,
              boolean isPush, String username, String password, String server,
              Dispatcher dispatcher) {
        asyncApi.super(name, callback);
        this.asyncApi = asyncApi;
        this.context = context;
        this.isPushServer = isPush;
        this.username = username;
        this.password = password;
        this.server = server;
        this.callback = dispatcher;
    }

    @Override
    public void execute() throws Exception {
        if (!DeviceInfo.isNetworkConnected(context)) {
            throw new IOException("No network available");
        }
        // The boolean from login is ignored; an ApiException for null credentials is thrown out of
        // execute, while a failed server login has already been reported inside
        // fetchNewAccessToken.
        asyncApi.login(this, isPushServer, username, password, server, context, callback);
    }
}
