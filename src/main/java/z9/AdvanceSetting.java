package z9;

import org.json.JSONObject;

/**
 * A device setting of level "A": "type" field_toggle, field_slider or field_number, "label",
 * "code", range "values" {min, max}, "default".
 */
public class AdvanceSetting extends Entry {
    public AdvanceSetting(String key, JSONObject json) {
        super(key, json);
    }

    public String getKey() {
        return key;
    }

    public String getLabel() {
        return json.optString("label", key);
    }

    public String getType() {
        return json.optString("type");
    }

    public String getCode() {
        return json.optString("code");
    }

    public JSONObject getConfig() {
        return json;
    }

    public JSONObject getRange() {
        return range();
    }
}
