/*
 * Parses a message-list reply into Message objects that share one receive time and the reply's
 * server name, or raises the reply's error. handle reads listData when present, then checks for an
 * error object; every failure, including the ApiException built from that error, leaves handle
 * wrapped in a TaskException.
 */
package app.message.api;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.http.ApiException;
import app.taskqueue.TaskException;
import app.version.JsonHandler;

public class MessageListResponse extends JsonHandler {
    /**
     * Stays null when the reply has no listData array.
     */
    private List<Message> messages;
    private String tag;
    private String errorCode;
    private String errorText;
    private String server;

    public MessageListResponse() {
    }

    public MessageListResponse(String tag) {
        this.tag = tag;
    }

    @Override
    protected String toText(Object obj) {
        String result = super.toText(obj);
        return "null".equalsIgnoreCase(result) ? null : result;
    }

    public List<Message> getMessages() {
        return messages;
    }

    @Override
    public void parse(JSONObject jsonObject) {
        super.parse(jsonObject);
    }

    @Override
    protected void handle(JSONObject jsonObject) {
        try {
            // Read only to require the key: a missing return_code throws and ends as a
            // TaskException.
            jsonObject.getString("return_code");
            JSONArray jsonMessages = jsonObject.optJSONArray("listData");
            if (jsonMessages != null) {
                // Taken once so every message in this reply gets the same receive time.
                long timeReceived = System.currentTimeMillis();
                server = jsonObject.getString("server");
                messages = new ArrayList<>();
                for (int i = 0, t = jsonMessages.length(); i < t; i++) {
                    JSONObject jsonMessage = (JSONObject) jsonMessages.get(i);
                    Message message = new Message(timeReceived);
                    // optString yields an empty string, not null, for a missing key.
                    message.setTimeSent(jsonMessage.optString("timeSent"));
                    message.setMessageChannel(jsonMessage.optString( "messageChannel" ));
                    message.setMessageId(jsonMessage.optString("messageId"));
                    message.setSubject(jsonMessage.optString("subject"));
                    message.setBodyFormat(jsonMessage.optString("bodyFormat"));
                    message.setBody(jsonMessage.optString("body"));
                    message.setTest(jsonMessage.optString("test"));
                    message.setServer(server);
                    messages.add(message);
                }
            }

            JSONObject errorObj = (JSONObject) jsonObject.opt("error");
            if (errorObj != null) {
                errorCode = toText(errorObj.opt("error_code"));
                errorText = toText(errorObj.opt("error_text"));
                // An error code that is absent or not a number makes parseInt throw, which is
                // wrapped the same way as the ApiException.
                throw new ApiException(errorText, Integer.parseInt(errorCode), tag);
            }
        } catch (Exception e) {
            throw new TaskException(e);
        }
    }
}
