/*
 * Holds one function's name, its display label and a JSON array of states, read from a JSON config
 * object.
 */
package ac.dashboard;

import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FunctionItem {

    private static final String TAG = "y";
    private String name;
    private String label;
    private JSONArray states;

    /**
     * The label falls back to nickname when the object has no "label" key, and a missing or
     * non-array "states" becomes an empty array.
     */
    public FunctionItem(String name, String nickname, JSONObject object) {
        this.name = name;
        this.label = object.optString("label", nickname);
        this.states = object.optJSONArray("states");
        if (this.states == null) {
            this.states = new JSONArray();
        }
    }

    public String getLabel() {
        return label;
    }

    public JSONArray getStates() {
        return states;
    }

    public String getName() {
        return name;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setStates(JSONArray states) {
        this.states = states;
    }

    /**
     * Serializes only states and label, so the name has to be carried separately to rebuild an
     * item.
     */
    public JSONObject toJson() {
        JSONObject object = new JSONObject();
        try {
            object.put("states", states);
            object.put("label", label);
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }
        return object;
    }
}
