package z9;

import org.json.JSONException;
import org.json.JSONObject;

/** A value the device reports (temperature, humidity ...): "label", "unit", "labels", range "values". */
public class MetricItem extends Entry {
    public MetricItem(String key, JSONObject json) {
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

    public JSONObject getRange() {
        return range();
    }
}
