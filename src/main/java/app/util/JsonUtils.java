/*
 * Turns a JSON value into a string, mapping null, JSONObject.NULL and the empty string to null.
 */
package app.util;

import org.json.JSONObject;

public class JsonUtils {
  public static String optString(Object value) {
    if ((value == null) || JSONObject.NULL.equals(value) || value.equals("")) return null;
    return value.toString();
  }
}
