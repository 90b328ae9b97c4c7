package z9;

import org.json.JSONObject;

/**
 * One entry {key: {...}} of a thing's config, as the component models read it: "type", "label",
 * "labels" {value: label}, "values" (a list, or a range {min, max}), "unit", "default".
 */
abstract class Entry {
    final String key;
    final JSONObject json;

    Entry(String key, JSONObject json) {
        this.key = key;
        this.json = json != null ? json : new JSONObject();
    }

    /** The "values" range {min, max}; empty when absent. */
    JSONObject range() {
        JSONObject range = json.optJSONObject("values");
        return range != null ? range : new JSONObject();
    }
}
