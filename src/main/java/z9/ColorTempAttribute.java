package z9;

import org.json.JSONObject;

/** The colour temperature capability of a light, with its range "values" {min, max}. */
public class ColorTempAttribute extends Entry {
    public ColorTempAttribute(String key, JSONObject json) {
        super(key, json);
    }

    public JSONObject getRange() {
        return range();
    }
}
