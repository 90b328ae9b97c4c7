package z9;

import org.json.JSONObject;

/** One entry of a thing's config: its key, its "type" and its "value" (e.g. power "master"). */
public class ComponentInfo {
    private final String name;
    private final String type;
    private final String value;

    public ComponentInfo(String name, JSONObject json) {
        this.name = name;
        type = json.optString("type", "");
        value = json.optString("value", "");
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public String getValue() {
        return value;
    }
}
