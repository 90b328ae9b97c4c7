/*
 * Shows a scene-controller dashboard: a two-column grid of scene cards, the current scene's name,
 * and edit controls. onCreate reads the device status. It collects scenes from each
 * "scene-controller" component, notes whether a "power" component is "master", and then merges
 * scenes from the device's user config. onCreateView builds the adapter over those scenes, and
 * picking a card sends the scene key and state through applyStatus. onResume and updateDevice then
 * follow the device state. Power off greys the view and sets the selection to "0"; power on names
 * and highlights the current scene. onCreate must run before onCreateView, because the adapter
 * reads dashboard, scenes and sceneJson.
 */
package app.scenes.switches;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.DashboardFragment;

import com.galvoza.base.DeviceBaseActivity;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.smartthings.things.ui.GroupDashboardActivity;
import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.rrkabel.smart.R;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import z9.ComponentInfo;
import z9.SceneControllerInfo;
import z9.SceneEntry;

public class SwitchScenesFragment extends DashboardFragment {
    private static final String TAG = SwitchScenesFragment.class.getSimpleName();
    /**
     * Set in onCreate from the host activity; the view-update methods return early while it is
     * null.
     */
    private ThingDashboardActivity dashboard;
    private TextView sceneNameText;
    private ImageView editIcon;
    private TextView editLabel;
    /**
     * Scene key to SceneEntry, filled first from capability components and then from user config;
     * the adapter sorts its own copy.
     */
    private LinkedHashMap<String, SceneEntry> scenes;
    /**
     * Scene key to display name. It stays null when no scene-controller component exists and the
     * user config has no "scene" object.
     */
    private JSONObject sceneJson;
    private SceneAdapter sceneAdapter;
    private TextView titleText;
    private TextView powerOffText;
    private RelativeLayout feedbackLayout;
    /**
     * True when a "power" component has value "master". It then makes power come from
     * getPowerState instead of the raw "pow" value.
     */
    private boolean masterPower;


    // Show edit UI with condition.
    private void updateEditVisibility(boolean visible) {
        // With a master power component the device decides the power state; otherwise a missing
        // "pow" counts as on.
        JSONObject status = dashboard.getDeviceStatus();
        int pow = masterPower ? getPowerState(status) : status.optInt("pow",1);
        if (pow != 0 && visible) {
            editLabel.setVisibility(View.VISIBLE);
            editIcon.setVisibility(View.VISIBLE);
            editIcon.setOnClickListener((view) -> onEditClick(view));
        } else {
            editIcon.setVisibility(View.GONE);
            editLabel.setVisibility(View.GONE);
        }
    }

    // Replace the dashboard content with the given fragment.
    private void openFragment(DashboardFragment fragment) {
        FragmentTransaction transaction = dashboard.getSupportFragmentManager().beginTransaction();
        Bundle fragmentParams = new Bundle();

        // The editor receives the selected key under "selected_scene".
        fragmentParams.putString("selected_scene", sceneAdapter.getSelectedScene());
        fragment.setArguments(fragmentParams);

        // Replaces whatever is in the dashboard container, tagged with this class's TAG, and tells
        // the dashboard which fragment is now active.
        transaction.replace(R.id.activity_dashboard_fragment_container, fragment, TAG);
        transaction.commit();
        dashboard.setActiveFragment(fragment);
    }

    // Open the scene editor for the selected scene.
    private void onEditClick(View view) {
        // "0" stands for no scene here, as it does in updateDevice, so editing is refused along
        // with null and empty keys.
        if (sceneAdapter.getSelectedScene() == null ||
            sceneAdapter.getSelectedScene().equalsIgnoreCase("0") ||
            sceneAdapter.getSelectedScene().isEmpty()) {
            return;
        }

        openFragment(new EditSwitchSceneFragment());
    }

    private String capitalize(String word) {
        word = word.replaceAll("_", " ");
        // Example: "warm_WHITE" becomes "Warm white"; an empty name throws, so the caller checks
        // for that first.
        String capWord = word.substring(0, 1).toUpperCase() + word.substring(1).toLowerCase();
        return capWord;
    }

    /**
     * Group dashboards read "pow" with a default of 0, so a missing value counts as off. Thing
     * dashboards let the Device resolve the state from the settings. Returns -1 when the activity
     * is gone or finishing, and callers treat -1 as on, since they test only for 0.
     */
    private int getPowerState(JSONObject settings) {
        DeviceBaseActivity deviceActivity = (DeviceBaseActivity) getActivity();

        if (deviceActivity != null && !deviceActivity.isFinishing()) {
            int powerState = 0;

            if (deviceActivity instanceof GroupDashboardActivity) {
                powerState = settings.optInt("pow", 0);
            } else {
                ThingDashboardActivity thingDeviceActivity = (ThingDashboardActivity) deviceActivity;
                Device thingDevice = thingDeviceActivity.getDevice();
                powerState = thingDevice.resolvePowerState(settings);
            }

            return powerState;
        }

        return -1;
    }

    // Refresh the dashboard views.
    @Override
    public void onResume() {
        // Runs first so edit visibility reflects online state and restricted mode; updateDevice
        // may then hide editing again for power off or no scene.
        showOfflineMessage(this.dashboard.isOnline(), this.dashboard.getDeviceName());
        updateDevice(dashboard.getThingModel());
        super.onResume();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void showOfflineMessage(boolean online, String gmtOffset) {
        super.showOfflineMessage(online, gmtOffset);

        // Restricted mode always hides editing; otherwise editing follows the online flag.
        if (this.dashboard == null) {
            return;
        } else if (this.dashboard.isRestrictedMode()) {
            updateEditVisibility(false);
        } else {
            updateEditVisibility(online);
        }
    }

    // Refresh UI on new dashboard state.
    @Override
    public void updateDevice(DeviceState deviceState) {
        if (dashboard == null) {
            return;
        } else if (deviceState == null) {
            return;
        }

        JSONObject settings = null;
        try {
            // A null state throws on toString below, and the NullPointerException is caught so
            // nothing is updated.
            settings = deviceState.getState();
            Log.d(TAG,"settings json" + settings.toString());
        } catch (NullPointerException e) {
            Log.w(TAG, e.toString());
            return;
        }

        // Without a context the fragment is detached, so resources below cannot be read and the
        // update stops.
        Context ctx = getContext();
        Resources resources = null;
        if (ctx != null) {
            resources = ctx.getResources();
        } else {
            Log.w(TAG, "Context lost");
        }

        if (resources == null) {
            return;
        }

        boolean showEdit = true;
        // As in updateEditVisibility, a missing "pow" counts as on here.
        int pow = settings.optInt("pow",1);

        // Both branches apply the same power-off view and differ only in how power is derived.
        if(masterPower){
            if( getPowerState(settings) == 0 ){
                feedbackLayout.setBackgroundColor(getResources().getColor(R.color.feedbackViewOff));
                titleText.setTextColor(getResources().getColor(R.color.white));

                // Hide the scene name while power is off.
                sceneNameText.setVisibility(View.GONE);
                // Hide editing while power is off.
                updateEditVisibility(false);
                powerOffText.setVisibility(View.VISIBLE);

                // Moves the adapter's selection to "0" and redraws the grid so the previous scene
                // is no longer shown as selected.
                sceneAdapter.setSelectedScene("0");
                sceneAdapter.notifyDataSetChanged();

                // Returning here leaves the scene name text as it was, hidden.
                return;
            }
        }else{
            if (pow == 0) {
                feedbackLayout.setBackgroundColor(getResources().getColor(R.color.feedbackViewOff));
                titleText.setTextColor(getResources().getColor(R.color.white));

                // Hide the scene name while power is off.
                sceneNameText.setVisibility(View.GONE);
                // Hide editing while power is off.
                updateEditVisibility(false);
                powerOffText.setVisibility(View.VISIBLE);

                sceneAdapter.setSelectedScene("0");
                sceneAdapter.notifyDataSetChanged();

                return;
            }
        }



        // Power on: undoes every change made by the power-off branches.
        powerOffText.setVisibility(View.GONE);

        feedbackLayout.setBackgroundColor(getResources().getColor(R.color.white));
        sceneNameText.setVisibility(View.VISIBLE);
        titleText.setTextColor(getResources().getColor(R.color.colorAccent));

        String selectedScene = "0";
        try {
            // The scene is read from dotted keys or from a nested object, depending on the device.
            if(dashboard.getDevice().isBridge()) {
                selectedScene = settings.optString("scene.value","0");
            } else {
                selectedScene = settings.getJSONObject("scene").optString("value","0");
            }
        } catch (JSONException|NullPointerException e) {
            Log.w(TAG, e.toString());
            // Without a readable scene the view keeps its earlier scene text and grid highlight.
            return;
        }


        // Show message if no scene is selected in the power-on state.
        if (selectedScene.equalsIgnoreCase("0")) {
            sceneNameText.setText(R.string.fragment_led_scene_no_scene_txt);
            updateEditVisibility(false);
        } else {
            SceneEntry info = scenes.get(selectedScene);
            if (info == null) {
                // An unknown key returns before the adapter update, so the grid keeps its previous
                // highlight.
                return;
            }

            sceneNameText.setText(info.getName().isEmpty() ? "" : capitalize(info.getName()));
            dashboard.getResources().getIdentifier("ic_led_scene_" + selectedScene, "drawable", dashboard.getApplicationContext().getPackageName());
            // Suppress editing for read-only views or inactive states.
            showEdit = !dashboard.isRestrictedMode() && deviceState.isAvailable();
            updateEditVisibility(showEdit);
        }

        sceneAdapter.setSelectedScene(selectedScene);
        sceneAdapter.notifyDataSetChanged();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host is assumed to be a ThingDashboardActivity; a detached fragment gets null and
        // skips all parsing.
        this.dashboard = (ThingDashboardActivity) getActivity();
        // Not attached to an activity.
        if(this.dashboard == null) {
            return;
        }

        scenes = new LinkedHashMap<>();

        JSONObject status = this.dashboard.readDeviceStatus();
        if (status != null) {
            Log.d(TAG, status.toString());
            // Parse components information from status.
            for (Iterator iterator = status.keys(); iterator.hasNext();) {
                String component = (String) iterator.next();
                try {
                    ComponentInfo componentInfo = new ComponentInfo(component, status.getJSONObject(component));
                    if (componentInfo.getType().equalsIgnoreCase("scene-controller")) {
                        SceneControllerInfo sceneInfo = new SceneControllerInfo(component, status.getJSONObject(component));

                        JSONArray scenes = sceneInfo.getScenes();
                        sceneJson = sceneInfo.getSceneNames();

                        // Create scene entries.
                        for (int j = 0; j < scenes.length(); j++) {
                            JSONObject currStateJson = scenes.getJSONObject(j);
                            Iterator<String> currState = currStateJson.keys();
                            // Each array element holds one key, the scene key, mapped to that
                            // scene's state object.
                            String stateKey = currState.next();

                            // A scene with no entry in sceneJson throws here, which skips the rest
                            // of that component; scenes already put stay.
                            SceneEntry scene = new SceneEntry(stateKey, sceneJson.getString(stateKey), currStateJson.getJSONObject(stateKey));
                            this.scenes.put(stateKey, scene);
                        }
                    } else if(componentInfo.getType().equalsIgnoreCase("power")) {
                        // If several power components exist, the last one read decides.
                        masterPower = componentInfo.getValue().equalsIgnoreCase("master") ;
                    }
                } catch (JSONException e) {
                    Log.e(TAG, e.toString());
                }
            }
        }

        // Get thing configuration if exists.
        JSONObject thingJsonConfig;
        if (this.dashboard instanceof ThingDashboardActivity) {
            Device thing = ((ThingDashboardActivity) this.dashboard).getDevice();
            // With no device the fragment backs out, and scenes stays as parsed from status.
            if (thing == null) {
                this.dashboard.onBackPressed();
                return;
            } else {
                thingJsonConfig = thing.getUserConfigJson();
            }
        } else {
            thingJsonConfig = new JSONObject();
        }

        try {
            // User-config scenes add to or replace capability scenes with the same key. A name
            // missing from sceneJson falls back to the key. A missing "scene" object is only logged.
            JSONObject jsonScenes = thingJsonConfig.getJSONObject("scene");
            if (sceneJson == null) {
                sceneJson = new JSONObject();
            }
            Iterator iterator = jsonScenes.keys();
            Log.d(TAG,"user config =" + jsonScenes.toString());

            // Append user scene information.
            while (iterator.hasNext()) {
                String scene = (String) iterator.next();

                // A non-object value throws and stops the merge, keeping user scenes added before
                // it.
                JSONObject jsonState = jsonScenes.getJSONObject(scene);
                SceneEntry info = new SceneEntry(scene, sceneJson.optString(scene, scene), jsonState);
                this.scenes.put(scene, info);
                // Recording the name here lets the adapter find a name for every merged scene.
                sceneJson.put(scene, info.getName());
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString() );
        }


    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_switch_scenes, container, false);

        sceneNameText = rootView.findViewById(R.id.fragment_switch_scenes_name_tv);

        editIcon = rootView.findViewById(R.id.fragment_switch_scenes_edit_iv);
        editLabel = rootView.findViewById(R.id.fragment_switch_scenes_edit_label);
        this.titleText = rootView.findViewById(R.id.fragment_switch_scenes_title);

        this.powerOffText = rootView.findViewById(R.id.fragment_switch_scene_powerOff_textView);
        this.feedbackLayout = rootView.findViewById(R.id.fragment_switch_scene_dashboard_feedbackLayout);

        RecyclerView sceneRecycler = rootView.findViewById(R.id.fragment_switch_scene_recycler);
        sceneRecycler.setLayoutManager(new GridLayoutManager(this.dashboard, 2));
        // The adapter gets the live device status as its config, so the starting highlight comes
        // from the status "scene" value.
        this.sceneAdapter = new SceneAdapter(this.dashboard, this.sceneJson, this.scenes, this.dashboard.getDeviceStatus(), new SceneAdapter.OnSceneSelectedListener() {
            @Override
            public void onSceneSelected(SceneEntry sceneInfo) {
                JSONObject state = new JSONObject();
                JSONObject scene = new JSONObject();

                try {
                    // Example for scene "3": bridges get {"scene.value":"3","scene.state":…},
                    // other devices get {"scene":{"value":"3","state":…}}.
                    if( dashboard.getDevice().isBridge() ) {
                        state.put("scene.value", sceneInfo.getKey());
                        state.put("scene.state", sceneInfo.getState());
                    } else {
                        scene.put("value",sceneInfo.getKey());
                        scene.put("state", sceneInfo.getState());
                        state.put("scene",scene);
                    }
                } catch (JSONException e) {
                    Log.d(TAG, e.toString());
                }


                // Sent even if a put failed, with whatever fields were added before the failure.
                dashboard.applyStatus(state);
            }
        });

        sceneRecycler.setAdapter(sceneAdapter);

        // Starting edit visibility, before the first updateDevice; it also checks the power state
        // from the device status.
        updateEditVisibility(!this.dashboard.isRestrictedMode());

        return rootView;
    }
}
