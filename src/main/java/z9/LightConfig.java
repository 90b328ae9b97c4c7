package z9;

import org.json.JSONObject;

/** A light output of the device (state "<name>.pow"). */
public class LightConfig extends Entry {
    public LightConfig(String name, JSONObject json) {
        super(name, json);
    }

    public String getName() {
        return key;
    }

    public String getLabel() {
        return json.optString("label", "Light");
    }
}
