package z9;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** The scenes of a device: "values" [{sceneKey: state}], their names "labels" {sceneKey: name}, title "label". */
public class SceneControllerInfo extends Entry {
    public SceneControllerInfo(String key, JSONObject json) {
        super(key, json);
    }

    public JSONArray getScenes() throws JSONException {
        return json.getJSONArray("values");
    }

    public JSONObject getSceneNames() throws JSONException {
        return json.getJSONObject("labels");
    }

    public String getTitle() throws JSONException {
        return json.getString("label");
    }
}
