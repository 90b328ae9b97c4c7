package z9;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One entry of a thing's config: its key, its "type" and its "value" (e.g. power "master"). */
public class ComponentInfo extends Entry {

    public ComponentInfo(String name, JSONObject json) {
        super(name, json);
    }

    public String getName() {
        return key;
    }

    public String getType() throws JSONException {
        return json.getString("type");
    }

    public String getValue() {
        return json.optString("value", "");
    }

    /** "labels": {k: {label, value}}; empty when absent. */
    public JSONObject getLabels() {
        JSONObject labels = json.optJSONObject("labels");
        return labels != null ? labels : new JSONObject();
    }

    /** The "values" list; null when absent. */
    public List<Integer> getValues() {
        JSONArray array = json.optJSONArray("values");
        if (array == null) {
            return null;
        }
        List<Integer> values = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            values.add(array.optInt(i));
        }
        return values;
    }
}
