package z9;

import org.json.JSONObject;

/** A level setting with a range "values" {min, max}. */
public class LevelSetting extends Entry {
    public LevelSetting(String key, JSONObject json) {
        super(key, json);
    }

    public String getKey() {
        return key;
    }

    public JSONObject getRange() {
        return range();
    }
}
