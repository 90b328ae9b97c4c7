package z9;

import org.json.JSONObject;

/** An extra function with a choice of "values" and their "labels" (e.g. the AC power adjust). */
public class ExtraFunction extends Entry {
    public ExtraFunction(String key, JSONObject json) {
        super(key, json);
    }

    public String getName() {
        return key;
    }

    public String getLabel() {
        return json.optString("label", key);
    }

    public JSONObject getConfig() {
        return json;
    }
}
