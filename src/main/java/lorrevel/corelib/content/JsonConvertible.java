/*
 * Contract for objects that write themselves to, and fill themselves from, a JSONObject.
 */
package lorrevel.corelib.content;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonConvertible {
	
	public JSONObject toJson() throws JSONException;
	public void fromJson(JSONObject o) throws JSONException;

}
