/*
 * Base for JSON handlers: parse hands the object to handle, which subclasses must override since
 * this one throws NullPointerException.
 */
package app.version;

import app.util.JsonUtils;

import org.json.JSONObject;

public class JsonHandler {
	
	protected String toText(Object value) {
		return(JsonUtils.optString(value));
	}
		
	public void parse(JSONObject json) {
		handle(json);
	}
	
	protected void handle(JSONObject json) {
		throw new NullPointerException();
	}
}
