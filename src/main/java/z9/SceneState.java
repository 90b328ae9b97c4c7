package z9;

import org.json.JSONObject;

/** One colour state of a light scene: "colorRGB", intensity "i", "colorTemp" (0 = none). */
public class SceneState {
    private final JSONObject state;

    public SceneState(JSONObject state) {
        this.state = state;
    }

    public int getColor() {
        return state.optInt("colorRGB", -1);
    }

    public int getIntensity() {
        return state.optInt("i", 100);
    }

    public int getColorTemp() {
        return state.optInt("colorTemp", 0);
    }

    public JSONObject getState() {
        return state;
    }

    public JSONObject toJson() {
        return state;
    }
}
