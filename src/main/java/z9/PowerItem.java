package z9;

import org.json.JSONObject;

/** The power switch of the device: its key holds 1 (on) or 0. */
public class PowerItem extends Entry {
    public PowerItem(String key, JSONObject json) {
        super(key, json);
    }

    public String getKey() {
        return key;
    }
}
