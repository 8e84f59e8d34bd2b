/*
 * Runs server API calls as tasks on a TaskWorker and turns their outcomes into dispatcher events
 * through MessageController. The public methods each post one task subclass; the worker runs the
 * task's execute and reports back through the inner Task's callbacks, which route to the private
 * handlers here. IO failures of the getMessages task are re-run up to five times by runWithRetry.
 * Each attempt's index is stored in the shared retryCount field, and GetMessagesTask reads it to
 * choose a server. Login results also update AppPreferences and the core manager's push
 * registration and saved credentials.
 */
package app.api;

import android.content.Context;

import app.controller.MessageController;
import app.events.Dispatcher;
import app.events.StaticInit;
import app.message.api.LoginResponse;
import app.prefs.AppPreferences;
import app.taskqueue.TaskException;
import app.taskqueue.TaskWorker;
import app.util.LogUtils;

import com.ixdarel.um.application.NBCApplication;

import java.io.IOException;
import java.util.Hashtable;

public class AsyncApi {
    final ApiClient client;
    final MessageController callbacks;
    final StaticInit config;
    private final TaskWorker executor;

    /**
     * Attempt index of the getMessages retry loop, shared with GetMessagesTask through
     * getRetryCount and setRetryCount; it is reset to 0 once the loop ends or a fetch finishes.
     */
    private int retryCount = 0;

    final  int getRetryCount() {
        return retryCount;
    }

    public AsyncApi(ApiClient client, TaskWorker executor, MessageController callbacks, StaticInit config) {
        this.client = client;
        this.executor = executor;
        this.callbacks = callbacks;
        this.config = config;
    }

    // Only "getMessages" is retried. Returns the last error, a "taskSucess" marker when a
    // retried getMessages run succeeded, or null when nothing was retried.
    private Throwable runWithRetry(Task task) {
        Throwable returnedException = null;
        // Local counter for this loop; the field of the same name is only set through
        // setRetryCount.
        int retryCount = 0;
        int taskRetryCount = 0;
        boolean isSucess = false;
        // The task name decides retrying: any other name leaves taskRetryCount at 0, so the loop
        // never runs and null is returned.
        if (task.getName().equalsIgnoreCase("getMessages")) {
            taskRetryCount = 5;
            isSucess = true;
        }
        while (retryCount < taskRetryCount) {
            try {
                LogUtils.info("UMAsyncApi", " Retrying task: " + task.getName() + " ,retry count: " + retryCount);
                // Published before each run so GetMessagesTask can switch servers: attempts 0 and
                // 1 use the normal server, and attempts 2, 3 and 4 use the fallback server.
                setRetryCount(retryCount);
                task.execute();
                returnedException = null;
                break;
            } catch (IOException e) {
                returnedException = e;
            } catch (TaskException ex) {
                returnedException = ex;
                if (!(returnedException.getCause() instanceof IOException)) {
                    return returnedException;
                }
            } catch (Throwable ex) {
                return ex;
            }
            retryCount++;
        }
        // Reached after a success or after all five attempts failed with IO errors; in the second
        // case the last error is returned below.
        setRetryCount(0);
        if (returnedException != null) {
            return returnedException;
        }
        // A getMessages run that finished without throwing is reported as a Throwable whose
        // message is the marker, so the caller can tell success apart from "not retried".
        if (isSucess) {
            return new Throwable("taskSucess");
        }
        return null;
    }

    void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    /**
     * Non-static inner class, so each subclass is built with asyncApi.super(...) and its callbacks
     * reach this AsyncApi's handlers and MessageController.
     */
    public abstract class Task extends ApiTask {
        Task(String name, Dispatcher callback) {
            super(name, callback);
        }

        @Override
        public void onApiError(ApiException e, Dispatcher callback) {
            handleApiException(Task.this, e, callback);
        }

        @Override
        public void onSuccess(Dispatcher callback) {
            acknowledge(callback);
        }

        /**
         * Overload for app.http.ApiException, which goes to the auth handler, unlike
         * app.api.ApiException in the first onApiError.
         */
        @Override
        public void onApiError(app.http.ApiException e, Dispatcher callback) {
            handleAuthException(Task.this, e, callback);
        }

        @Override
        public void onIoError(IOException e, Dispatcher callback) {
            handleIoException(Task.this, e, callback);
        }

        @Override
        public void onFailure(Throwable e, Dispatcher callback) {
            handleOtherError(Task.this, e, callback);
        }
    }

    /**
     * With no dispatcher the error is dropped; otherwise it is sent under the task's name and as
     * "apiException" to the dispatcher's root.
     */
    private void handleApiException(Task task, ApiException e, Dispatcher callback) {
        if (callback == null) {
            return;
        }
        callbacks.send(task.getName(), callback, e);
        callbacks.send("apiException", callback.getRoot(), e);
    }

    /**
     * Without a dispatcher the auth error goes to MessageController.handleAuthException instead of
     * being dropped.
     */
    private void handleAuthException(Task task, app.http.ApiException e, Dispatcher callback) {
        if (callback != null) {
            callbacks.send("authException", callback.getRoot(), e);
            callbacks.send(task.getName(), callback, e);
        } else {
            callbacks.handleAuthException(e);
        }
    }

    private void handleIoException(Task task, IOException e, Dispatcher callback) {
        // The task runs again here; only getMessages is retried, and every other task gets null
        // back.
        Throwable throwable = runWithRetry(task);
        if (throwable != null) {
            // A retried fetch that succeeded has already sent its own result, so nothing more is
            // reported.
            if ("taskSucess".equalsIgnoreCase(throwable.getMessage()))
                return;
            callbacks.send(task.getName(), callback, throwable);
            throwable.printStackTrace();
            if (callback == null) {
                return;
            }
            // The last retry error is sent to the root by its type: IOException as "ioException",
            // ApiException through handleApiException, anything else as "otherError".
            if (throwable instanceof IOException) {
                callbacks.send("ioException", callback.getRoot(), throwable);
            } else if (throwable instanceof ApiException) {
                handleApiException(task, (ApiException) throwable, callback);
            } else {
                handleOtherError(task, throwable, callback);
            }
        } else {
            // Not retried: the original IO error goes to the task's name, and to the root as
            // "ioException" only when a dispatcher exists.
            callbacks.send(task.getName(), callback, e);
            if (callback != null) {
                callbacks.send("ioException", callback.getRoot(), e);
            }
        }
    }

    private void handleOtherError(Task task, Throwable e, Dispatcher callback) {
        if (callback == null) {
            return;
        }
        callbacks.send(task.getName(), callback, e);
        callbacks.send("otherError", callback.getRoot(), e);
    }

    private void acknowledge(Dispatcher callback) {
        // Nothing to do on success.
    }

    /**
     * ApiException is thrown here with no throws clause, so it is unchecked and passes out of the
     * calling task's execute.
     */
    final boolean login(Task task, final boolean isPushMsgServer, String username, String password, String server, Context context, Dispatcher callback) {
        if (username == null || password == null) {
            throw new ApiException("Username and/or password can not be null");
        }
        return fetchNewAccessToken(task, isPushMsgServer, username, password, server, context, callback);
    }

    private boolean fetchNewAccessToken(Task task, final boolean isPushMsgServer, String username, String password, String server, Context context, Dispatcher callback) {
        try {
            LoginResponse result = client.loginToServer(username, password, server, config);
            // A null result or missing token skips all stored-state changes, but the callback
            // below still gets the result and true is returned.
            if (result != null && result.getToken() != null) {
                String newAccessToken = result.getToken();
                // For a push message server, the stored access key is replaced and push
                // registration restarted only when this server equals the stored server URL; the
                // server and token pair is saved either way.
                if (isPushMsgServer) {
                    String loggedInServer = AppPreferences.getServerUrl(context);
                    LogUtils.info("UMAsyncApi", ": fetchNewAccessToken() [isPushMsgServer]:" + isPushMsgServer + "[loggedInServer]: " + loggedInServer + "[server]: " + server + "[loggedInServer.equalsIgnoreCase(server)]: " + loggedInServer.equalsIgnoreCase(server));
                    if (loggedInServer.equalsIgnoreCase(server)) {
                        AppPreferences.setAccessKey(context, newAccessToken);
                        NBCApplication.getCoreManager().startPushRegistration();
                    }
                    NBCApplication.getCoreManager().saveLoginCredentials(server, newAccessToken);
                } else {
                    AppPreferences.setAccessKey(context, newAccessToken);
                    AppPreferences.setServerUrl(context, server);
                    // Must run before setUserId: it gets the new username and the previously
                    // stored user id, and afterwards the stored id is overwritten with a suffix
                    // added to the username.
                    NBCApplication.getCoreManager().clearMessagesOnUserChange(username, AppPreferences.getUserId(context));
                    AppPreferences.setUserId(context, username + "@corp.example");
                    AppPreferences.setPassword(context, password);
                    NBCApplication.getCoreManager().startPushRegistration();
                    try {
                        NBCApplication.getCoreManager().saveLoginCredentials(server, newAccessToken);
                    } catch (Exception e) {
                        LogUtils.warnWithException("UMAsyncApi", ": fetchNewAccessToken, exception in addServerTokenPair() ", e);
                    }
                }
            }
            if (callback != null) {
                callbacks.send("login received", callback, result);
            }
            // Returns false only when the client throws ApiException, which has already been
            // reported through handleApiException.
            return true;
        } catch (ApiException e) {
            handleApiException(task, e, callback);
            return false;
        }
    }

    public void checkVersion(Context context, final Dispatcher callback) {
        // Each public method posts a new task and passes the same dispatcher twice, once for the
        // Task superclass and once for the task's own callback field.
        executor.post(new VersionCheckTask(this, "version check", callback, context, callback));
    }

    public void addEndPoint(Context context, String count, String endpoint, final Dispatcher callback) {
        executor.post(new AddEndpointTask(this, "addEndPoint", callback, context, count, endpoint, callback));
    }

    public void removeEndPoint(Context context, String server, String token, String endpoint, final Dispatcher callback) {
        executor.post(new RemoveEndpointTask(this, "removeEndPoint", callback, context, server, token, endpoint, callback));
    }

    public void getMessages(String token, String server, String count, Hashtable<String, String> query, Context context, final Dispatcher callback) {
        executor.post(new GetMessagesTask(this, "getMessages", callback, context, token, server, count, query, callback));
    }

    public void loginAsync(boolean isPushMsgServer, String username, String password, String server, Context context, final Dispatcher callback) {
        executor.post(new LoginTask(this, "login", callback, context, isPushMsgServer, username, password, server, callback));
    }
}
