package z9;

import org.json.JSONObject;

/** The colour capability of a light (colorRGB or colorHSV). */
public class ColorAttribute extends Entry {
    public ColorAttribute(String key, JSONObject json) {
        super(key, json);
    }
}
