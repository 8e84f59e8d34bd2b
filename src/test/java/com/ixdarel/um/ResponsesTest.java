/*
 * Parses JSON and XML server replies directly, with no network. JSON parse failures come out as
 * TaskException, and a server error object is carried as an ApiException cause that holds the
 * code, the text and the string the response object was built with. The XML version check keeps
 * what it read before a syntax error instead of throwing.
 */
package com.ixdarel.um;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.http.ApiException;
import app.message.api.LoginResponse;
import app.message.api.MessageListResponse;
import app.message.api.SendMessageResponse;
import app.message.api.VersionCheckResponse;
import app.taskqueue.TaskException;

import org.json.JSONObject;
import org.junit.Test;

public class ResponsesTest extends AppTestBase {

    /**
     * Returns the TaskException that parse throws; any other exception passes through, and no
     * exception fails the test. The return after fail is never reached but the compiler needs it.
     */
    private static TaskException failure(Runnable parse) {
        try {
            parse.run();
        } catch (TaskException e) {
            return e;
        }
        fail("no TaskException");
        return null;
    }

    @Test
    public void loginTokenNullTextIsNoTokenAndReturnCodeIsRequired() throws Exception {
        LoginResponse login = new LoginResponse();
        // The token text NULL is read as no token.
        login.parse(new JSONObject("{\"return_code\":\"1\",\"token\":\"NULL\",\"error\":{\"error_code\":\"401\",\"error_text\":\"bad\"}}"));
        assertNull(login.getToken());
        JSONObject noCode = new JSONObject("{\"token\":\"abc\"}");
        // Without return_code parsing fails, even with a token present.
        failure(() -> new LoginResponse().parse(noCode));
    }

    @Test
    public void messageListCarriesTheServerAndAnErrorBecomesApiException() throws Exception {
        MessageListResponse list = new MessageListResponse("tag");
        list.parse(new JSONObject("{\"return_code\":\"0\",\"server\":\"s1:443\",\"listData\":["
                + "{\"messageId\":\"1\",\"subject\":\"A\",\"timeSent\":\"20261215100000\",\"messageChannel\":\"nbc\"},"
                + "{\"messageId\":\"2\",\"subject\":\"B\"}]}"));
        assertEquals(2, list.getMessages().size());
        assertEquals("s1:443", list.getMessages().get(1).getServer());
        assertEquals("A", list.getMessages().get(0).getSubject());
        // Both messages get the same received time though only the first has a timeSent, and the
        // top-level server value is set on every message.
        assertEquals(list.getMessages().get(0).getTimeReceived(), list.getMessages().get(1).getTimeReceived());

        JSONObject error = new JSONObject("{\"return_code\":\"1\",\"error\":{\"error_code\":\"401\",\"error_text\":\"not logged\"}}");
        // The error code text "401" becomes the int 401, error_text becomes the message, and the
        // details are the "host:1" given to the constructor.
        ApiException cause = (ApiException) failure(() -> new MessageListResponse("host:1").parse(error)).getCause();
        assertEquals(401, cause.getCode());
        assertEquals("not logged", cause.getMessage());
        assertEquals("host:1", cause.getDetails());
    }

    @Test
    public void sendMessageResponseAcceptsOkAndTurnsErrorsIntoApiException() throws Exception {
        // A return_code of 0 parses without throwing.
        new SendMessageResponse("t").parse(new JSONObject("{\"return_code\":\"0\"}"));
        JSONObject error = new JSONObject("{\"return_code\":\"1\",\"error\":{\"error_code\":\"500\",\"error_text\":\"down\"}}");
        ApiException cause = (ApiException) failure(() -> new SendMessageResponse("t").parse(error)).getCause();
        assertEquals(500, cause.getCode());
        assertEquals("t", cause.getDetails());
    }

    @Test
    public void versionCheckReadsFieldsEmptyElementsAndLogsBadXml() throws Exception {
        VersionCheckResponse response = new VersionCheckResponse();
        response.parse("<versionCheck><version>2.6.0</version><description>new</description>"
                + "<actionType>1</actionType><url>https://u</url></versionCheck>");
        assertEquals("2.6.0", response.getVersion());
        assertEquals("1", response.getActionType());
        assertEquals("https://u", response.getUrl());

        VersionCheckResponse empty = new VersionCheckResponse();
        empty.parse("<versionCheck><version/><actionType>0</actionType><url></url></versionCheck>");
        // An empty element, written either way, reads as "" rather than null.
        assertEquals("", empty.getVersion());
        assertEquals("0", empty.getActionType());
        assertEquals("", empty.getUrl());

        VersionCheckResponse broken = new VersionCheckResponse();
        // The mismatched end tag does not throw: fields read before it are kept and later ones
        // stay null.
        broken.parse("<versionCheck><version>2.7.0</version><actionType>1</oops>");
        assertEquals("2.7.0", broken.getVersion());
        assertNull(broken.getUrl());
    }
}
