/*
 * Holds one light scene read from JSON. The SceneEntry base keeps a copy of the whole object as
 * the scene's state, and the constructor also lifts flash, speed, flashDelay and the "states"
 * array into fields. toJson builds its output from those fields and the name alone, so other keys
 * in the stored state are not written back.
 */
package z9;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** A light scene: "flash" mode, "speed", "flashDelay" and its colour "states". */
public class LedScene extends SceneEntry {
    private int flash;
    private final int speed;
    private int flashDelay;
    /**
     * Starts empty, so a scene without "states" is written with an empty array. setStates stores
     * the given list itself rather than a copy.
     */
    private List<SceneState> states = new ArrayList<>();

    public LedScene(String key, String name, JSONObject json) throws JSONException {
        super(key, name, json);
        // optInt returns 0 for a missing or non-numeric key, so each absent numeric field reads as
        // 0.
        flash = json.optInt("flash");
        speed = json.optInt("speed");
        flashDelay = json.optInt("flashDelay");
        JSONArray array = json.optJSONArray("states");
        // The null check in the loop condition skips a missing "states". getJSONObject throws
        // JSONException when an element is not an object.
        for (int i = 0; array != null && i < array.length(); i++) {
            states.add(new SceneState(array.getJSONObject(i)));
        }
    }

    public int getFlash() {
        return flash;
    }

    public void setFlash(int flash) {
        this.flash = flash;
    }

    public int getSpeed() {
        return speed;
    }

    public int getFlashDelay() {
        return flashDelay;
    }

    public void setFlashDelay(int flashDelay) {
        this.flashDelay = flashDelay;
    }

    public List<SceneState> getStates() {
        return states;
    }

    public void setStates(List<SceneState> states) {
        this.states = states;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONArray array = new JSONArray();
        for (SceneState state : states) {
            array.put(state.toJson());
        }
        return new JSONObject().put("name", getName()).put("flash", flash).put("speed", speed)
                .put("flashDelay", flashDelay).put("states", array);
    }
}
