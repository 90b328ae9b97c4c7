package model;

import api.ApiClient;

import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Scenes of a scene controller. Their default names are the "labels" {id: name} of the config's
 * scenes component; the device keeps the saved ones in its state under "scenes"
 * ({"<id>":{"name":..,"routine":..}}). Running one sends {"scene":{"value":id}}, saving one sends
 * the updated "scenes" object; both go to the device as commands through the cloud.
 */
public class SceneModel {

    public interface ResultCallback {
        void onResult(boolean success);
    }

    private final IACEApp app;
    private final String udid;
    private final Map<Integer, String> sceneNames = new HashMap<>();
    private final Map<Integer, String> sceneRoutines = new HashMap<>();
    private JSONObject scenes = new JSONObject();

    public SceneModel(IACEApp app, String udid, JSONObject config) {
        this.app = app;
        this.udid = udid;
        Iterator<String> keys = config != null ? config.keys() : null;
        while (keys != null && keys.hasNext()) {
            JSONObject component = config.optJSONObject(keys.next());
            JSONObject labels = component != null ? component.optJSONObject("labels") : null;
            String type = component != null ? component.optString("type") : "";
            if (labels != null && (type.equalsIgnoreCase("scenes") || type.equalsIgnoreCase("scene-controller"))) {
                Iterator<String> ids = labels.keys();
                while (ids.hasNext()) {
                    String id = ids.next();
                    putScene(id, labels.optString(id), null);
                }
            }
        }
        DeviceState state = AppStorage.getThingInfo(app, udid);
        if (state != null) {
            setScenes(state.getState());
        }
    }

    public Map<Integer, String> getSceneNames() {
        return sceneNames;
    }

    public Map<Integer, String> getSceneRoutines() {
        return sceneRoutines;
    }

    /** Only the device's admin may rename scenes or relink their routines. */
    public boolean isEditable() {
        Device device = AppStorage.getThing(app, udid);
        return device != null && device.isAdmin();
    }

    /** Applies the saved scenes of the device state over the defaults. */
    public void setScenes(JSONObject state) {
        JSONObject saved = state == null ? null : state.optJSONObject("scenes");
        if (saved == null) {
            return;
        }
        scenes = saved;
        Iterator<String> ids = saved.keys();
        while (ids.hasNext()) {
            String id = ids.next();
            JSONObject scene = saved.optJSONObject(id);
            if (scene != null) {
                putScene(id, scene.optString("name", null), scene.optString("routine", null));
            }
        }
    }

    private void putScene(String id, String name, String routine) {
        try {
            int sceneId = Integer.parseInt(id);
            if (name != null) sceneNames.put(sceneId, name);
            if (routine != null) sceneRoutines.put(sceneId, routine);
        } catch (NumberFormatException e) {
            Logger2.warn(e);
        }
    }

    public void runScene(int sceneId, ResultCallback callback) {
        try {
            send(new JSONObject().put("scene", new JSONObject().put("value", sceneId)), callback);
        } catch (JSONException e) {
            Logger2.warn(e);
            callback.onResult(false);
        }
    }

    public void saveScene(int sceneId, String name, String routineId, ResultCallback callback) {
        try {
            JSONObject updated = new JSONObject(scenes.toString());
            updated.put(String.valueOf(sceneId), new JSONObject().put("name", name).put("routine", routineId));
            send(new JSONObject().put("scenes", updated), success -> {
                if (success) {
                    putScene(String.valueOf(sceneId), name, routineId);
                    scenes = updated;
                }
                callback.onResult(success);
            });
        } catch (JSONException e) {
            Logger2.warn(e);
            callback.onResult(false);
        }
    }

    /** Through the cloud, which answers once it has the command (DeviceRouter's MQTT route gives no answer). */
    private void send(JSONObject command, ResultCallback callback) {
        ApiClient.sendCloudCommand(AppStorage.getSessionId(app), udid, command, response -> callback.onResult(true),
                error -> callback.onResult(false));
    }
}
