package z9;

import org.json.JSONException;
import org.json.JSONObject;

/** The fan speed: a range "values" {min, max}, with "labels" per speed. */
public class FanSpeedConfig extends Entry {
    public FanSpeedConfig(String key, JSONObject json) {
        super(key, json);
    }

    public String getKey() {
        return key;
    }

    public JSONObject getRange() throws JSONException {
        return json.getJSONObject("values");
    }

    public JSONObject getConfig() {
        return json;
    }
}
