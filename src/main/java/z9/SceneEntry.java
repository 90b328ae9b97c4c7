/*
 * Keeps a scene's key, its display name and a private copy of its JSON state. toJson writes the
 * state back out with the current name merged in.
 */
package z9;

import org.json.JSONException;
import org.json.JSONObject;

/** A scene: its key, name and the state it sets; saved as the state with its "name". */
public class SceneEntry {
    private final String key;
    private String name;
    private JSONObject state;

    public SceneEntry(String key, String name, JSONObject json) throws JSONException {
        this.key = key;
        // Parsing the toString output gives an independent copy, so removing "name" below leaves
        // the caller's object untouched.
        state = new JSONObject(json.toString());
        Object saved = state.remove("name");
        this.name = saved != null ? saved.toString() : name;
    }

    public String getKey() {
        return key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public JSONObject getState() {
        return state;
    }

    public void setState(JSONObject state) {
        this.state = state;
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject(state.toString()).put("name", name);
    }
}
