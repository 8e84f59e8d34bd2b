/*
 * Turns a login reply's JSON into a token, a return code and optional error fields; handle fills
 * them, and any parsing failure, such as a missing return_code, is rethrown as a TaskException.
 */
package app.message.api;

import org.json.JSONObject;

import app.taskqueue.TaskException;
import app.version.JsonHandler;

public class LoginResponse extends JsonHandler {

    // returns null or the token
    public String getToken() {
        return token;
    }

    @Override
    protected String toText(Object obj) {
        // The base conversion's text is checked for the literal word null in any letter case,
        // which becomes a Java null so absent values read as null rather than as that word.
        String result = super.toText(obj);
        return "null".equalsIgnoreCase(result) ? null : result;
    }

    private String token;
    private String returnCode;
    private String errorCode;
    private String errorText;

    @Override
    public void parse(JSONObject jsonObject) {
        super.parse(jsonObject);
    }

    @Override
    protected void handle(JSONObject jsonObject) {

        try {
            token = toText(jsonObject.opt("token"));
            returnCode = jsonObject.getString("return_code");

            // An error value that is not a JSON object fails this cast and also ends as a
            // TaskException.
            JSONObject errorObj = (JSONObject) jsonObject.opt("error");
            if (errorObj != null) {
                errorCode = toText(errorObj.opt("error_code"));
                errorText = toText(errorObj.opt("error_text"));
            }

        } catch (Exception e) {
            throw new TaskException(e);
        }
    }


    @Override
    public String toString() {
        return "Login Response: returnCode:" + returnCode + " token:" + token + " errorText:" + errorText + " errorCode:" + errorCode;
    }
}
