package z9;

import org.json.JSONObject;

/** The modes of the device: "values" [int] and their "labels" {"v": label}. */
public class ModeConfig extends Entry {
    public ModeConfig(String key, JSONObject json) {
        super(key, json);
    }

    public String getKey() {
        return key;
    }

    public JSONObject getConfig() {
        return json;
    }
}
