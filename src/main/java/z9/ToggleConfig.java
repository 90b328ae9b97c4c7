/*
 * Wraps a config entry as an on/off function. Its label defaults to the key, while getType throws
 * JSONException when "type" is missing.
 */
package z9;

import org.json.JSONException;
import org.json.JSONObject;

/** An on/off function of the device. */
public class ToggleConfig extends Entry {
    public ToggleConfig(String key, JSONObject json) {
        super(key, json);
    }

    public String getName() {
        return key;
    }

    public String getLabel() {
        return json.optString("label", key);
    }

    public String getType() throws JSONException {
        return json.getString("type");
    }
}
