/*
 * Dashboard screen that lists a device's scenes in a two-column grid and shows which scene is
 * running. onCreate builds the SceneModel from the host activity's device id and stored status.
 * onCreateView then builds the adapter on that model, so onCreate must run first. The adapter's
 * listener either runs a scene, showing a "Running" label and then a toast with the result, or
 * swaps in SceneEditFragment. updateDevice reads the running scene from the device JSON, refreshes
 * the model and redraws the grid, and it relies on views that onCreateView sets up.
 */
package app.scene;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.DashboardFragment;

import com.galvoza.IACEApp;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.rrkabel.smart.R;

import model.SceneModel;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public class SceneControlFragment extends DashboardFragment {

    private TextView runningSceneText;
    private SceneModel sceneModel;
    private SceneControlAdapter adapter;
    private ThingDashboardActivity activity;

    /**
     * Replaces underscores with spaces, upper-cases the first character and lower-cases the rest,
     * so "MOVIE_NIGHT" becomes "Movie night". An empty string is returned early because
     * substring(0, 1) would throw on it.
     */
    private String formatName(String name){
        if (name.isEmpty()) return name;
        name = name.replaceAll("_", " ");
        return name.substring(0, 1).toUpperCase() + name.substring(1).toLowerCase();
    }

    @Override
    public void onResume(){
        super.onResume();
        this.showOfflineMessage(this.activity.isOnline(), this.activity.getDeviceName());
        this.updateDevice(this.activity.getThingModel());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState){
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void updateDevice(DeviceState device){
        // The activity stays null when the fragment was not attached during onCreate, and in that
        // case the model was never built.
        if(this.activity == null){
            return;
        }
        if(device == null){
            return;
        }
        JSONObject state;
        try {
            // If conversion fails, an empty object is used instead. getJSONObject("scene") below
            // then throws, and the code falls back to "0".
            state = device.toJson();
        }
        catch(JSONException | NullPointerException e){
            state = new JSONObject();
        }
        String runningScene;
        try {
            JSONObject scene = state.getJSONObject("scene");
            // "0" is the default when "value" is missing, and it is treated as "no scene running".
            runningScene = scene.optString("value", "0");
        }
        catch(JSONException e){
            Logger2.logException(e);
            runningScene = "0";
        }
        if(runningScene.equalsIgnoreCase("0")){
            this.runningSceneText.setText("");
            // INVISIBLE hides the label but keeps its layout space, so the grid does not shift
            // when the label comes back.
            this.runningSceneText.setVisibility(View.INVISIBLE);
        }
        else {
            // The value is parsed as a numeric scene id used as the key into the name map; for
            // example, "2" shows the name of scene 2.
            String name = this.sceneModel.getSceneNames().get(Integer.parseInt(runningScene));
            this.runningSceneText.setVisibility(View.VISIBLE);
            this.runningSceneText.setText(String.format("Running %s", this.formatName(name)));
        }
        // The model is refreshed from the raw device state before the redraw, so rebound rows pick
        // up current names and the editable flag.
        this.sceneModel.setScenes(device.getState());
        this.adapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        this.activity = (ThingDashboardActivity) this.getActivity();
        if(this.activity == null){
            return;
        }
        // The model is seeded with the device id and the activity's stored status, and it also
        // serves the adapter created later.
        this.sceneModel = new SceneModel(IACEApp.getInstance(), this.activity.getDevice().getUdid(), this.activity.readDeviceStatus());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.fragment_scene_control, container, false);
        runningSceneText = view.findViewById(R.id.fragment_scene_control_running_scene_name_tv);
        RecyclerView recyclerView = view.findViewById(R.id.fragment_scene_control_scenes_rv);
        // A grid with two columns.
        recyclerView.setLayoutManager(new GridLayoutManager(this.activity, 2));
        this.adapter = new SceneControlAdapter(this.sceneModel, new SceneControlAdapter.SceneActionListener() {

            // Runs when the model reports the outcome. It hides the "Running" label that runScene
            // set and shows a success or failure toast naming the scene.
            private void showRunResult(final int sceneID, boolean success){
                SceneControlFragment.this.runningSceneText.setVisibility(View.GONE);
                final String name = SceneControlFragment.this.sceneModel.getSceneNames().get(sceneID);
                if(success){
                    SceneControlFragment.this.activity.showToastText(name + " ran successfully", Toast.LENGTH_SHORT);
                }
                else {
                    SceneControlFragment.this.activity.showToastText("Failed to run " + name, Toast.LENGTH_SHORT);
                }
            }

            @Override
            public void openEditor(int sceneId){
                Bundle args = new Bundle();
                // The scene id goes under the "scene" key. SceneEditFragment reads that key and
                // rejects 0.
                args.putInt("scene", sceneId);
                SceneEditFragment fragment = new SceneEditFragment();
                fragment.setArguments(args);
                // Replaces the dashboard container's content with the editor, then records the new
                // fragment with the activity.
                FragmentTransaction transaction = SceneControlFragment.this.getParentFragmentManager().beginTransaction();
                transaction.replace(R.id.activity_dashboard_fragment_container, fragment);
                transaction.commit();
                SceneControlFragment.this.activity.setActiveFragment(fragment);
            }

            @Override
            public void runScene(final int sceneID){
                final String name = SceneControlFragment.this.sceneModel.getSceneNames().get(sceneID);
                // The label is shown as soon as the scene is started, before the model reports any
                // result; showRunResult hides it again.
                SceneControlFragment.this.runningSceneText.setVisibility(View.VISIBLE);
                SceneControlFragment.this.runningSceneText.setText(String.format("Running %s", SceneControlFragment.this.formatName(name)));
                // The model calls back with a boolean success flag, which is forwarded along with
                // the scene id captured here.
                SceneControlFragment.this.sceneModel.runScene(sceneID, (success) -> this.showRunResult(sceneID, success));
            }
        });
        recyclerView.setAdapter(this.adapter);
        return view;
    }
}
