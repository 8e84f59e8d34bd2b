/*
 * Checks a send-message reply: it requires a return_code and, when an error object is present,
 * raises an ApiException with its text, numeric code and this response's tag, which the catch
 * wraps in a TaskException.
 */
package app.message.api;

import org.json.JSONObject;

import app.http.ApiException;
import app.taskqueue.TaskException;
import app.version.JsonHandler;

public class SendMessageResponse extends JsonHandler {


    /**
     * Passed into any ApiException so the caller can tell which request failed; null with the
     * no-argument constructor.
     */
    private String tag;
    private String errorCode;
    private String errorText;

    public SendMessageResponse() {
    }

    public SendMessageResponse(String tag) {
        this.tag = tag;
    }

    @Override
    protected String toText(Object obj) {
        String result = super.toText(obj);
        return "null".equalsIgnoreCase(result) ? null : result;
    }


    @Override
    public void parse(JSONObject jsonObject) {
        super.parse(jsonObject);
    }

    @Override
    protected void handle(JSONObject jsonObject) {

        try {
            jsonObject.getString("return_code");
            JSONObject errorObj = (JSONObject) jsonObject.opt("error");
            if (errorObj != null) {
                errorCode = toText(errorObj.opt("error_code"));
                errorText = toText(errorObj.opt("error_text"));
                throw new ApiException(errorText, Integer.parseInt(errorCode), tag);
            }
        } catch (Exception e) {
            throw new TaskException(e);
        }
    }
}
