package z9;

import org.json.JSONObject;

/** The set temperature: range "values" {min, max} and its "default". */
public class TemperatureProperty extends Entry {
    public TemperatureProperty(String key, JSONObject json) {
        super(key, json);
    }

    public String getKey() {
        return key;
    }

    public JSONObject getDefaults() {
        return json;
    }

    public JSONObject getRange() {
        return range();
    }
}
