/*
 * Checks how ApiTask.run routes the outcome of execute to its handlers. route builds a task whose
 * execute throws the given exception, or returns normally for null. It then returns a tag for the
 * handler that fired, plus the detail that handler received. The two onApiError overloads are told
 * apart by parameter type: the app.http one records a code, and the package's own one records a
 * message.
 */
package app.api;

import static org.junit.Assert.assertEquals;

import app.events.Dispatcher;
import app.taskqueue.TaskException;

import org.junit.Test;

import java.io.IOException;

public class ApiTaskTest {

    /** Runs a task whose execute() throws the given exception; returns the handler it reached. */
    private static String route(Exception thrown) {
        // A builder rather than a String, because the anonymous class can only append to an
        // effectively final local.
        StringBuilder reached = new StringBuilder();
        ApiTask task = new ApiTask("t", null) {
            @Override
            public void execute() throws Exception {
                if (thrown != null) {
                    throw thrown;
                }
            }

            @Override
            protected void onSuccess(Dispatcher callback) {
                reached.append("success");
            }

            @Override
            protected void onIoError(IOException ex, Dispatcher callback) {
                reached.append("io:").append(ex.getMessage());
            }

            @Override
            protected void onApiError(app.http.ApiException ex, Dispatcher callback) {
                reached.append("http:").append(ex.getCode());
            }

            @Override
            protected void onFailure(Throwable cause, Dispatcher callbak) {
                reached.append("failure:").append(cause == null ? null : cause.getMessage());
            }

            @Override
            protected void onApiError(ApiException ex, Dispatcher callback) {
                reached.append("api:").append(ex.getMessage());
            }
        };
        // route reads the builder straight after this call, so the assertions rely on run calling
        // the handler before it returns.
        task.run();
        return reached.toString();
    }

    @Test
    public void exceptionsReachTheirHandlers() {
        // Each direct exception type reaches its own handler. An IllegalStateException, which has
        // none, falls to onFailure with its own message.
        assertEquals("success", route(null));
        assertEquals("io:down", route(new IOException("down")));
        assertEquals("http:401", route(new app.http.ApiException("no", 401, "s")));
        assertEquals("api:bad", route(new ApiException("bad")));
        assertEquals("failure:odd", route(new IllegalStateException("odd")));
    }

    @Test
    public void wrappedCausesWinOverTheWrapper() {
        // A TaskException is unwrapped, and its cause is routed by type. A cause with no handler
        // of its own goes to onFailure with the cause's message. With no cause, onFailure gets the
        // wrapper itself, hence "no cause".
        assertEquals("io:down", route(new TaskException("w", new IOException("down"))));
        assertEquals("http:500", route(new TaskException(new app.http.ApiException("no", 500, "s"))));
        assertEquals("api:inner", route(new TaskException("w", new ApiException("inner"))));
        assertEquals("failure:json", route(new TaskException("w", new IllegalArgumentException("json"))));
        assertEquals("failure:no cause", route(new TaskException("no cause")));
    }
}
