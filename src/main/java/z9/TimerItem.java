package z9;

import org.json.JSONException;
import org.json.JSONObject;

/** A timer of the device: its "labels" map seconds to their text. */
public class TimerItem extends Entry {
    public TimerItem(String key, JSONObject json) {
        super(key, json);
    }

    public String getKey() {
        return key;
    }

    public String getLabel() throws JSONException {
        return json.getString("label");
    }

    public JSONObject getConfig() {
        return json;
    }
}
