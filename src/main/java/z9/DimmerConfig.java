package z9;

import org.json.JSONObject;

/** A dimmable output: its state is "<name>.pow" and "<name>.dim" (or {pow, dim} under its name). */
public class DimmerConfig extends Entry {
    public DimmerConfig(String name, JSONObject json) {
        super(name, json);
    }

    public String getName() {
        return key;
    }
}
