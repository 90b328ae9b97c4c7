/*
 * Wraps one config entry as an on/off function whose label falls back to the entry's key when
 * "label" is absent.
 */
package z9;

import org.json.JSONObject;

/** An optional on/off function (e.g. "clean"). */
public class OptionalFunction extends Entry {
    public OptionalFunction(String key, JSONObject json) {
        super(key, json);
    }

    public String getName() {
        return key;
    }

    public String getLabel() {
        return json.optString("label", key);
    }
}
