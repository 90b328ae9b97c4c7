/*
 * Reuses the switch-scene cards for light scenes: the LedScene map is copied into a new map typed
 * for the parent constructor, and the scene the parent passes back is cast to LedScene before it
 * reaches OnSceneClickListener.
 */
package app.cylebex;

import android.content.Context;

import java.util.LinkedHashMap;

import org.json.JSONObject;

import z9.LedScene;

/** The scene cards of app.scenes.switches.SceneAdapter for light scenes. */
public class SceneAdapter extends app.scenes.switches.SceneAdapter {

    public interface OnSceneClickListener {
        void onSceneClick(LedScene scene);
    }

    public SceneAdapter(Context context, JSONObject sceneNames, LinkedHashMap<String, LedScene> scenes,
                        JSONObject state, OnSceneClickListener listener) {
        super(context, sceneNames, new LinkedHashMap<>(scenes), state, scene -> listener.onSceneClick((LedScene) scene));
    }

    /**
     * Rebinds every card; the copied map holds the same LedScene objects, so edits made to them in
     * place show up.
     */
    public void refresh() {
        notifyDataSetChanged();
    }
}
