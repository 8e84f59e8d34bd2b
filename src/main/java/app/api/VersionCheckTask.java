/*
 * Asks the server whether a newer app version exists and sends the response to the callback
 * dispatcher. The server is the stored server URL, or the default_server string resource when none
 * is stored, so the check can run before any login.
 */
package app.api;

import android.content.Context;
import android.text.TextUtils;

import app.events.Dispatcher;
import app.message.api.VersionCheckResponse;
import app.prefs.AppPreferences;
import app.util.DeviceInfo;

import com.ixdarel.um.R;

import java.io.IOException;

/*
 class VersionCheckTask extends Task is to take care of the version check of the app.
  */
class VersionCheckTask extends AsyncApi.Task {
    final AsyncApi asyncApi;
    final Context context;
    final Dispatcher callback;

    VersionCheckTask(AsyncApi asyncApi, String name, Dispatcher callback, Context context, Dispatcher dispatcher) {
        asyncApi.super(name, callback);
        this.asyncApi = asyncApi;
        this.context = context;
        this.callback = dispatcher;
    }

    @Override
    public void execute() throws Exception {
        if (!DeviceInfo.isNetworkConnected(context)) {
            throw new IOException("No network available");
        }
        String server = AppPreferences.getServerUrl(context);
        // TextUtils.isEmpty covers both null and empty, so the resource default is used whenever
        // no server has been saved.
        if (TextUtils.isEmpty(server)) {
            server = context.getString(R.string.default_server);
        }
        // No access key or user id is sent, only the server and the shared config.
        VersionCheckResponse result = asyncApi.client.checkVersionUpdate(server, asyncApi.config);
        if (callback != null) {
            asyncApi.callbacks.send("version check received", callback, result);
        }
    }
}
