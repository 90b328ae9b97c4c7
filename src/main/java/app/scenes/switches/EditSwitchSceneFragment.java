/*
 * Edits one scene of a scene-controller device and saves it to the server. onCreate reads the
 * device schema and saved user config into an ordered map of scene entries, and records which
 * component types the device has (switches, fan, curtain, dimmer). onCreateView builds one editor
 * panel per type, preloads each from the selected scene's state, and shows one panel at a time
 * through a selector grid. The save button runs collectSceneChanges, which merges the editor
 * values into the switch adapter's state, checks the name and sends the whole "scene" map through
 * ApiClient. On success, onSceneUpdated publishes the scene state, stores the config locally and
 * returns to the scene list; onSaveError re-enables saving and shows a message.
 */
package app.scenes.switches;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.DashboardFragment;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.android.material.textfield.TextInputEditText;
import com.galvoza.base.AppStorage;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.galvoza.smartthings.things.ui.features.toggleswitch.GalvozaSwitch;
import com.joanzapata.iconify.widget.IconButton;
import com.rrkabel.smart.R;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import app.dashboard2.DimmerItemView;
import app.dashboard2.LayoutSelectorAdapter;
import app.dashboard2.SwitchSceneAdapter;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;

import z9.ComponentInfo;
import z9.DimmerConfig;
import z9.SceneControllerInfo;
import z9.SceneEntry;

import toggle.ToggleListener;
import toggle.ToggleView;

/**
 * The host must be a ThingDashboardActivity. onCreate must run before onCreateView, because the
 * view setup reads sceneMap, componentTypes, fanJson, curtainJson and dimmerComponents, which
 * onCreate fills.
 */
public class EditSwitchSceneFragment extends DashboardFragment {

    private static final String TAG = EditSwitchSceneFragment.class
            .getSimpleName();
    /**
     * Key taken from the "selected_scene" argument; onCreateView uses it to look up the scene to
     * edit in sceneMap.
     */
    private String selectedSceneKey;
    private ThingDashboardActivity activity;
    /**
     * Maps scene key to entry in insertion order. Schema defaults are added first, then saved
     * user-config scenes replace entries with the same key.
     */
    private LinkedHashMap<String, SceneEntry> sceneMap;
    /**
     * Maps scene key to display label, taken from the scene-controller component. It stays null
     * when the schema has none, and saved scenes then use their key as the label.
     */
    private JSONObject sceneControllerJson = null;
    /**
     * Entry being edited. It is null when selectedSceneKey is not in sceneMap, and sceneConfig is
     * then an empty object.
     */
    private SceneEntry selectedScene;
    /**
     * State JSON of the selected scene. The fan, curtain and dimmer editors read it to preload
     * their controls.
     */
    private JSONObject sceneConfig;
    /**
     * Disabled while an update request is pending. It is re-enabled by onSceneUpdated, by
     * onSaveError, or by the JSON error paths in collectSceneChanges.
     */
    private IconButton saveButton;
    /**
     * Overwritten for each schema key in onCreate, so only the last parsed component remains.
     */
    private ComponentInfo currentComponent;
    /**
     * Holds "switches" first, then one entry per fan or curtain component and at most one
     * "dimmer", in the order they appear in "components". Its size sets the selector grid's column
     * count.
     */
    private List<String> componentTypes;
    /**
     * Last component of type fan in "components". While it is null, all fan setup and fan saving
     * are skipped.
     */
    private JSONObject fanJson;
    /**
     * Last component of type curtain in "components". While it is null, the curtain editor is not
     * set up.
     */
    private JSONObject curtainJson;
    /**
     * One config per dimmer component, in array order. Each becomes a DimmerItemView in
     * onCreateView.
     */
    private List<DimmerConfig> dimmerComponents;

    /**
     * Live device updates are ignored; the editors show only the stored scene state.
     */
    @Override
    public void updateDevice(DeviceState device) {

    }

    /**
     * Delegates to the activity's back handling; edits that were not saved are not sent.
     */
    private void onBackClicked(View v) {
        activity.onBackPressed();
    }

    /**
     * Parses the current text and adds one only while it is below max. With max 5, "4" becomes "5"
     * and "5" stays "5".
     */
    private static void incrementValue(EditText editText, int max, View v) {
        if (editText.getText() == null) {
            return;
        }
        int value = Integer.parseInt(editText.getText().toString());
        if (value < max) {
            editText.setText(String.valueOf(++value));
        }
    }

    /**
     * Mirror of incrementValue. With min 1, "2" becomes "1" and "1" stays "1".
     */
    private static void decrementValue(EditText editText, int min, View v) {
        if (editText.getText() == null) {
            return;
        }
        int value = Integer.parseInt(editText.getText().toString());
        if (value > min) {
            editText.setText(String.valueOf(--value));
        }
    }

    /**
     * Shows the mode spinner while the mode switch is checked and removes it from the layout
     * (GONE) otherwise.
     */
    private static void toggleSpinnerVisibility(AppCompatSpinner spinner, CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            spinner.setVisibility(View.VISIBLE);
        } else {
            spinner.setVisibility(View.GONE);
        }
    }

    /**
     * Reads the stored power value under "<name>.pow" (for a dimmer named "d1", the key is
     * "d1.pow") and passes it to the item together with the on flag.
     */
    private static void setDimmerPower(Map powerValues, DimmerItemView dimmerItem, boolean on, DimmerConfig config) {
        String dimmerControlKey = config.getName() + ".pow";
        Integer value = (Integer) powerValues.get(dimmerControlKey);
        dimmerItem.setSwitchState(on, value);
    }

    /**
     * Lower-cases the type so "Fan" or "FAN" from the selector match. A known type leaves exactly
     * one of the four panels visible; an unknown type leaves visibility unchanged.
     */
    private static void showLayoutForType(RelativeLayout switchesLayout, LinearLayout fanStateLayout, RelativeLayout curtainLayout, LinearLayout dimmerLayout, String componentType) {
        componentType = componentType.toLowerCase();
        switch (componentType) {
            case "switches":
                switchesLayout.setVisibility(View.VISIBLE);
                fanStateLayout.setVisibility(View.GONE);
                curtainLayout.setVisibility(View.GONE);
                dimmerLayout.setVisibility(View.GONE);
                break;
            case "fan":
                switchesLayout.setVisibility(View.GONE);
                fanStateLayout.setVisibility(View.VISIBLE);
                curtainLayout.setVisibility(View.GONE);
                dimmerLayout.setVisibility(View.GONE);
                break;
            case "dimmer":
                switchesLayout.setVisibility(View.GONE);
                fanStateLayout.setVisibility(View.GONE);
                curtainLayout.setVisibility(View.GONE);
                dimmerLayout.setVisibility(View.VISIBLE);
                break;
            case "curtain":
                switchesLayout.setVisibility(View.GONE);
                fanStateLayout.setVisibility(View.GONE);
                curtainLayout.setVisibility(View.VISIBLE);
                dimmerLayout.setVisibility(View.GONE);
                break;
        }
    }

    /**
     * Builds the scene state on top of the switch adapter's state object by adding fan, dimmer and
     * curtain entries. It then checks the name, stores name and state on selectedScene, and sends
     * the full scene map. powerValues is the map onCreateView calls levels ("<name>.pow" keys),
     * and dimValues is the one it calls values ("<name>.dim" keys).
     */
    private void collectSceneChanges(SwitchSceneAdapter switchAdapter, JSONObject fanJson, SwitchCompat fanSwitch, String fanPowerKey, AtomicInteger fanPowerState, GalvozaSwitch fanPowerToggles, SwitchCompat fanModeSwitch, AppCompatSpinner fanModeSpinner, List modeLabels, JSONObject diLabelJsonObject, String fanModeKey, EditText fanSpeedEditText, String fanSpeedKey, Map dimmerItems, Map powerValues, Map dimValues, SwitchCompat curtainSwitch, AppCompatSpinner curtainSpinner, String curtainPowerKey, TextInputEditText sceneNameEditText, View view) {
        JSONObject scene = switchAdapter.getSceneState();
        try {
            // Fan entries are added only when the device has a fan and the fan include switch is
            // checked.
            if (fanJson != null) {
                if (fanSwitch.isChecked()) {
                    JSONObject fanConfig = new JSONObject();
                    // Power comes from fanPowerState, which the power toggle keeps at 1 or 0, and
                    // is always written at the top level.
                    scene.put(fanPowerKey, fanPowerState.get());
                    if (fanPowerToggles.isOn()) {
                        if (fanModeSwitch.isChecked()) {
                            // Reverse lookup from label to value. The labels object maps value
                            // strings to names, and the spinner shows them upper-cased, so the
                            // comparison ignores case. With labels {"2":"Auto"} and "AUTO"
                            // selected, the value is 2. If no label matches, 0 is used.
                            String mode = (String) modeLabels.get(fanModeSpinner.getSelectedItemPosition());
                            Iterator<String> diLabelJsonKeys = diLabelJsonObject.keys();
                            int diLabelValue = 0;
                            while (diLabelJsonKeys.hasNext()) {
                                String key = diLabelJsonKeys.next();
                                if (diLabelJsonObject.getString(key).equalsIgnoreCase(mode)) {
                                    diLabelValue = Integer.parseInt(key);
                                    break;
                                }
                            }
                            // Bridged devices store the mode at the top level; other devices store
                            // it in fanConfig, which is written as "fan" further down.
                            if (activity.getDevice().bridge) {
                                scene.put(fanModeKey, diLabelValue);
                            } else {
                                fanConfig.put(fanModeKey, diLabelValue);
                            }
                        } else {
                            // Only the top-level key is removed. For devices that are not bridged,
                            // omitting the mode from fanConfig is enough, because the nested
                            // object is rebuilt.
                            if (scene.has(fanModeKey)) {
                                scene.remove(fanModeKey);
                            }
                        }
                        // Speed is written only when the text is non-empty. The +/- buttons keep
                        // it within the schema's min..max.
                        if (fanSpeedEditText.getText() != null && fanSpeedEditText.getText().length() > 0) {
                            if (activity.getDevice().bridge) {
                                scene.put(fanSpeedKey, Integer.parseInt(fanSpeedEditText.getText().toString()));

                            } else {
                                fanConfig.put(fanSpeedKey, Integer.parseInt(fanSpeedEditText.getText().toString()));
                            }
                        }
                    } else {
                        // With the fan power off, any top-level speed key is dropped.
                        if (scene.has(fanSpeedKey)) {
                            scene.remove(fanSpeedKey);
                        }
                    }
                    // For devices that are not bridged, "fan" is replaced by the freshly built
                    // object, which is empty when the power is off.
                    if (!activity.getDevice().bridge) {
                        scene.put("fan", fanConfig);
                    }
                }
            }
            // Each dimmer whose include switch is checked adds its power. Its level is added only
            // when that power is 1, so a dimmer set off stores "<name>.pow": 0 and no level.
            Set dimmerItemSet = dimmerItems.keySet();
            for (Object item : dimmerItemSet) {
                DimmerItemView dimmerItem = (DimmerItemView) dimmerItems.get(item);
                if (dimmerItem != null) {
                    String dimmerControlKey = dimmerItem.getFeatureConfigDimmer().getName() + ".pow";
                    String dimmerLevelKey = dimmerItem.getFeatureConfigDimmer().getName() + ".dim";
                    if (dimmerItem.getDimmerSwitch().isChecked()) {
                        scene.put(dimmerControlKey, powerValues.get(dimmerControlKey));

                        if ((Integer) powerValues.get(dimmerControlKey) == 1) {
                            scene.put(dimmerLevelKey, dimValues.get(dimmerLevelKey));
                        }
                    }
                }
            }

            // Spinner position 0 ("Open") maps to 1 and position 1 ("Close") maps to 2. The key is
            // "curtain.action" on bridged devices and "action" otherwise.
            if (curtainSwitch.isChecked()) {
                scene.put(curtainPowerKey, curtainSpinner.getSelectedItemPosition() == 0 ? 1 : 2);
            }

            // The trimmed name must be 3 to 15 characters long. "  Hi " trims to "Hi" (2
            // characters), so the error is shown and nothing is sent. A null text skips the check
            // and keeps the old name.
            if (sceneNameEditText.getText() != null) {
                String sceneName = sceneNameEditText.getText().toString().trim();
                if (sceneName.length() < 3 || sceneName.length() > 15) {
                    sceneNameEditText.setError("Scene name must be of 3 to 15 letters");
                    return;
                }
                selectedScene.setName(sceneName);
            }
            // The button is disabled before the request so a second tap cannot send a duplicate. A
            // response callback re-enables it.
            selectedScene.setState(scene);
            saveButton.setText(getString(R.string.dialog_change_room_btn_txt));
            saveButton.setEnabled(false);
            // The request body copies every scene saved under the user config's "scene", then
            // overwrites the edited one by key. The server therefore receives the complete map as
            // {"udid", "key":"scene", "value":{...}}, not a single scene.
            JSONObject updatedSceneControllerJson = new JSONObject();
            JSONObject updatedScene = new JSONObject();
            try {
                if (activity.getDevice().getUserConfigJson().has("scene")) {
                    JSONObject sceneConfig = activity.getDevice().getUserConfigJson().getJSONObject("scene");
                    Iterator<String> sceneConfigKeys = sceneConfig.keys();
                    while (sceneConfigKeys.hasNext()) {
                        String key = sceneConfigKeys.next();
                        updatedScene.put(key, sceneConfig.getJSONObject(key));
                    }
                }
                updatedScene.put(selectedScene.getKey(), selectedScene.toJson());
                updatedSceneControllerJson.put("udid", activity.getDevice().getUdid());
                updatedSceneControllerJson.put("key", "scene");
                updatedSceneControllerJson.put("value", updatedScene);
                Log.d(TAG, updatedSceneControllerJson.toString());
                sendSceneUpdate(updatedSceneControllerJson);
                Log.d(TAG, updatedSceneControllerJson.toString());
            } catch (JSONException e) {
                saveButton.setText(getString(R.string.timer_btn_save));
                saveButton.setEnabled(true);
                activity.showSubtitleDialog(getString(R.string.fragment_edit_scene_unable_update_msg));
                Log.d(TAG, e.toString());
            }
        } catch (JSONException e) {
            saveButton.setText(getString(R.string.timer_btn_save));
            saveButton.setEnabled(true);
            Log.d(TAG, e.toString());
        }
    }

    /**
     * The response body is not read. The button is restored, the scene is published to the device,
     * and the view moves back to the scene list. The local user config is then updated in the same
     * way as the request body and saved through AppStorage.
     */
    private void onSceneUpdated(String response) {
        saveButton.setEnabled(true);
        saveButton.setText(getString(R.string.timer_btn_save));
        pushSceneState();
        replaceFragment(new SwitchScenesFragment());
        try {
            JSONObject thingConfig = activity.getDevice().getUserConfigJson();
            JSONObject scene = new JSONObject();
            Log.d(TAG, thingConfig.toString());
            if (thingConfig.has("scene")) {
                // Rebuilds the "scene" object: it copies each saved entry, then puts the edited
                // scene under its key, replacing any older copy. The locally stored config then
                // matches what was sent.
                Iterator catNode = thingConfig.getJSONObject("scene").keys();
                while (catNode.hasNext()) {
                    String catNodeKey = (String) catNode.next();
                    scene.put(catNodeKey, thingConfig.getJSONObject("scene").getJSONObject(catNodeKey));
                }
            }
            scene.put(selectedScene.getKey(), selectedScene.toJson());
            thingConfig.put("scene", scene);
            activity.getDevice().setUserConfig(thingConfig.toString());
            AppStorage.saveThing(activity, activity.getDevice());
        } catch (JSONException e) {
            activity.showSubtitleDialog(getString(R.string.fragment_edit_scene_unable_update_msg));
            Log.d(TAG, e.toString());
        }
    }

    /**
     * Picks the message text. The server-error string is the default; no-connection and timeout
     * errors get their own strings. A ClientError uses its response body decoded as UTF-8.
     */
    private void onSaveError(VolleyError error) {
        Log.e(TAG, error.toString());
        saveButton.setText(getString(R.string.timer_btn_save));
        saveButton.setEnabled(true);
        CharSequence errorTxt = getText(R.string.app_server_error);
        if (error instanceof NoConnectionError) {
            errorTxt = getText(R.string.app_no_internet);
        } else if (error instanceof TimeoutError) {
            errorTxt = getText(R.string.app_timeout_error);
        } else if (error instanceof ClientError) {
            if (error.networkResponse.data != null) {
                errorTxt = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                Log.e(TAG, errorTxt.toString());
            }
        }
        // If the text parses as a JSON object with "message", that field is shown. For example, a
        // body of {"message":"Invalid name"} shows "Invalid name". Anything else, including the
        // plain resource strings, is shown as it is.
        try {
            JSONObject errorJsonObject = new JSONObject(errorTxt.toString());
            Log.e(TAG, errorTxt.toString());
            activity.showSubtitleDialog(errorJsonObject.getString("message"));
        } catch (JSONException e) {
            activity.showSubtitleDialog(errorTxt.toString());
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Swaps the dashboard container's fragment and records the new one as active on the activity.
     * commit() is asynchronous, so the replacement happens later on the main thread.
     */
    private void replaceFragment(DashboardFragment fragment) {
        FragmentTransaction transaction = activity.getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.activity_dashboard_fragment_container, fragment);
        transaction.commit();
        activity.setActiveFragment(fragment);
    }

    /**
     * Sends the property update with the activity's session token. Success goes to onSceneUpdated
     * and failure to onSaveError.
     */
    public void sendSceneUpdate(JSONObject jsonObject) {
        ApiClient.updateThingProperty(activity.getSessionToken(), jsonObject, (String response) -> onSceneUpdated(response), (VolleyError error) -> onSaveError(error));
    }

    /**
     * Arguments are required and must carry "selected_scene". The lists and map are created before
     * the activity check so that they are never null.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        Bundle bundleData = getArguments();
        String selectedSceneName = bundleData.getString("selected_scene");
        selectedSceneKey = selectedSceneName;
        activity = (ThingDashboardActivity) getActivity();
        dimmerComponents = new ArrayList<>();
        sceneMap = new LinkedHashMap();
        componentTypes = new ArrayList<>();
        if (activity == null) {
            return;
        }
        // Each top-level schema key is parsed as a component. For a scene-controller, "scenes"
        // holds single-key objects {sceneKey: state}, and each scene's label comes from the
        // controller's scene-names map.
        final JSONObject schema = activity.getDevice().getConfigJson();
        if (schema != null) {
            Iterator iterator = schema.keys();
            while (iterator.hasNext()) {
                String key = (String) iterator.next();
                try {
                    currentComponent = new ComponentInfo(key, schema.getJSONObject(key));
                    if (currentComponent.getType().equalsIgnoreCase("scene-controller")) {
                        SceneControllerInfo sceneControllerInfo = new SceneControllerInfo(key, schema.getJSONObject(key));
                        JSONArray sceneNames = sceneControllerInfo.getScenes();
                        sceneControllerJson = sceneControllerInfo.getSceneNames();
                        for (int i = 0; i < sceneNames.length(); i++) {
                            JSONObject sceneJson = sceneNames.getJSONObject(i);
                            // Only the first key of each scene object is read.
                            String sceneName = (String) sceneJson.keys().next();
                            // getString throws when a scene has no label. The catch below then
                            // skips the remaining scenes of that controller, and the loop moves on
                            // to the next schema key.
                            SceneEntry scene = new SceneEntry(sceneName, sceneControllerJson.getString(sceneName), sceneJson.getJSONObject(sceneName));
                            sceneMap.put(sceneName, scene);
                        }
                    }
                } catch (JSONException error) {
                    Log.e(TAG, error.toString());
                }
            }
            // Scenes saved in the device config replace the schema defaults with the same key. A
            // LinkedHashMap keeps a replaced key in its first position. If "scene" is missing the
            // loop is skipped; a saved key with no label falls back to the key.
            try {
                JSONObject updatedSceneJson = activity.getDevice().getUserConfigJson().getJSONObject("scene");
                Iterator updatedSceneKeys = updatedSceneJson.keys();
                while (updatedSceneKeys.hasNext()) {
                    String sceneNameUpdated = (String) updatedSceneKeys.next();
                    JSONObject sceneJson = updatedSceneJson.getJSONObject(sceneNameUpdated);
                    SceneEntry scene = new SceneEntry(sceneNameUpdated, sceneControllerJson != null ? sceneControllerJson.optString(sceneNameUpdated, sceneNameUpdated) : sceneNameUpdated, sceneJson);
                    sceneMap.put(sceneNameUpdated, scene);
                }
            } catch (JSONException error) {
                Log.d(TAG, error.toString());
            }

            // A missing "components" array is treated as empty, which leaves only "switches" in
            // componentTypes.
            JSONArray switchComponentArray = schema.optJSONArray("components");
            if (switchComponentArray == null) {
                switchComponentArray = new JSONArray();
            }
            // "switches" is added first, so it is the first selector cell and matches the panel
            // shown initially.
            componentTypes.add("switches");
            for (int i = 0; i < switchComponentArray.length(); i++) {
                try {
                    JSONObject componentJson = switchComponentArray.getJSONObject(i);
                    String type = componentJson.getString("type");
                    // Types match without regard to case, but the string as written in the JSON is
                    // stored; showLayoutForType lower-cases it later.
                    if (type.equalsIgnoreCase("fan")) {
                        fanJson = componentJson;
                        componentTypes.add(type);
                    } else if (type.equalsIgnoreCase("curtain")) {
                        curtainJson = componentJson;
                        componentTypes.add(type);
                    } else if (type.equalsIgnoreCase("dimmer")) {
                        // Every dimmer is kept, but its type is added to componentTypes only once,
                        // so the selector shows one dimmer cell.
                        DimmerConfig dimmerConfig = new DimmerConfig(componentJson.getString("name"), componentJson);
                        dimmerComponents.add(dimmerConfig);
                        if (!componentTypes.contains(type)) {
                            componentTypes.add(type);
                        }
                    }
                } catch (JSONException e) {
                    Log.e(TAG, "Switch components JSON Error");
                }
            }
        }
    }

    /**
     * Builds the editors in this order: scene lookup, view lookups, fan, curtain, dimmers, then
     * the switch adapter, the selector and the save handler. Local maps and holders are captured
     * by listeners and by the save click.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle bundle) {
        View view = inflater.inflate(R.layout.fragment_edit_switch_scenes, container, false);
        // The scene label fills the name field. It is empty when the key is not in sceneMap.
        String selectedScene = sceneMap.get(selectedSceneKey) != null ? sceneMap.get(selectedSceneKey).getName() : "";
        this.selectedScene = sceneMap.get(selectedSceneKey);
        if (this.selectedScene != null) {
            this.sceneConfig = this.selectedScene.getState();
        } else {
            this.sceneConfig = new JSONObject();
        }
        TextInputEditText sceneNameEditText = view.findViewById(R.id.fragment_switch_scenes_edit_scene_name_textInputEditText);
        sceneNameEditText.setText(selectedScene);
        ImageView backImageView = view.findViewById(R.id.fragment_switch_scenes_edit_back_imageView);
        backImageView.setOnClickListener(v -> onBackClicked(v));
        saveButton = view.findViewById(R.id.fragment_switch_scenes_edit_save_changes_button);
        RecyclerView sceneLayoutSelector = view.findViewById(R.id.fragment_switch_scenes_component_rv);
        Context sceneLayoutSelectorContex = getContext();
        // One column per component type, so all selector cells fit in a single row.
        sceneLayoutSelector.setLayoutManager(new GridLayoutManager(sceneLayoutSelectorContex, componentTypes.size()));
        RelativeLayout curtainControllerRL = view.findViewById(R.id.fragment_switch_scenes_curtain_controller_RL);
        SwitchCompat curtainSwitch = view.findViewById(R.id.fragment_switch_scenes_curtain_switch);
        AppCompatSpinner curtainSpinner = view.findViewById(R.id.fragment_switch_scenes_curtain_spinner);
        LinearLayout dimmerConfigLL = view.findViewById(R.id.fragment_switch_scene_dimmer_component_ll);
        Map<String, DimmerItemView> dimmerItems = new HashMap<>();
        Map<String, Integer> values = new HashMap<>();
        Map<String, Integer> levels = new HashMap<>();
        RelativeLayout switchesConfigRL = view.findViewById(R.id.fragment_switch_scenes_switchboard_config_switches_layout);
        RecyclerView switches_rv = view.findViewById(R.id.fragment_switch_scenes_switchboard_config_switchRecycler);
        Context context = getContext();
        GridLayoutManager gridLayoutManager = new GridLayoutManager(context, 2);
        switches_rv.setLayoutManager(gridLayoutManager);
        LinearLayout fanStatesRL = view.findViewById(R.id.fragment_switch_scenes_switchboard_config_fan_state_ll);
        RelativeLayout fanControllerRL = view.findViewById(R.id.fan_on_off_RL);
        TextView fanName = view.findViewById(R.id.fan_widget_name_tv);
        SwitchCompat fanSwitch = view.findViewById(R.id.fragment_switch_scenes_fan_switch);
        GalvozaSwitch powerToggle = view.findViewById(R.id.fan_widget_power_toggle);
        RelativeLayout speedConfigRL = view.findViewById(R.id.fragment_switch_scenes_switchboard_config_fan_speed_config_rlayout);
        // Speed and mode rows and the fan state panel start hidden. They are shown only when the
        // scene or the fan schema supplies them.
        speedConfigRL.setVisibility(View.GONE);
        RelativeLayout modeConfigRL = view.findViewById(R.id.fragment_switch_scenes_switchboard_config_fan_mode_config_rlayout);
        modeConfigRL.setVisibility(View.GONE);
        SwitchCompat modeSwitch = view.findViewById(R.id.fragment_switch_scenes_switchboard_config_mode_switch);
        EditText speedEditText = view.findViewById(R.id.fragment_switch_scenes_switchboard_config_mode_speed_editText);
        Button speedMinusButton = view.findViewById(R.id.fragment_switch_scenes_switchboard_config_mode_speed_minus_button);
        Button speedPlusButton = view.findViewById(R.id.fragment_switch_scenes_switchboard_config_mode_speed_plus_button);
        AppCompatSpinner modeSpinner = view.findViewById(R.id.fragment_switch_scenese_switchboard_config_mode_spinner);
        LinearLayout fan_state_ll = view.findViewById(R.id.fragment_switch_scenes_fan_component_RL);
        fan_state_ll.setVisibility(View.GONE);
        // Bridged devices keep fan settings under prefixed keys instead of a nested "fan" object
        boolean isBridge = activity.getDevice().bridge;
        String fanModeKey = isBridge ? "fan.mode" : "mode";
        String fanSpeedKey = isBridge ? "fan.fspd" : "fspd";
        // On bridged devices, fan power and curtain action also get the "fan." and "curtain."
        // prefixes.
        String fanPowerKey = activity.getDevice().isBridge() ? "fan.pow" : "pow";
        // Mutable holder shared by the fan switch listener, the power toggle listener and the save
        // click; plain local ints cannot be changed inside lambdas. It defaults to 1 (on) when the
        // scene has no fan power.
        AtomicInteger fanPowerState = new AtomicInteger();
        fanPowerState.set(1);
        // Upper-cased mode labels, in the order of the schema's "values". Spinner positions index
        // into it when saving.
        List modeList = new ArrayList();
        // Value-to-label map for fan modes. It stays null when the fan schema has no mode config.
        JSONObject diLabelJsonObject = null;
        String curtainPowerKey = activity.getDevice().isBridge() ? "curtain.action" : "action";
        try {
            if (fanJson != null) {
                String fanName_ = fanJson.getString("label");
                String labelKey = fanJson.optString("name");
                // A name saved in the user config under the fan's "name" replaces the schema
                // "label". If the fan has no "label", getString throws and the catch at the end
                // skips the rest of the fan, curtain and dimmer setup.
                String fanNameFinal = activity.getDevice().getUserConfigJson().has(labelKey) ? activity.getDevice().getUserConfigJson().getString(labelKey) : fanName_;
                speedEditText.setClickable(false);
                fanName.setText(fanNameFinal);
                int fanPowerStateResult;
                // The fan counts as part of the scene only when the power key is present. A value
                // of 1 (also the default) shows the state panel with the toggle on; any other
                // value shows the toggle off.
                if (!sceneConfig.has(fanPowerKey)) {
                    fanSwitch.setChecked(false);
                    fanControllerRL.setVisibility(View.GONE);
                    fan_state_ll.setVisibility(View.GONE);
                } else {
                    fanSwitch.setChecked(true);
                    fanControllerRL.setVisibility(View.VISIBLE);
                    fanPowerStateResult = sceneConfig.optInt(fanPowerKey, 1);
                    if (fanPowerStateResult == 1) {
                        fan_state_ll.setVisibility(View.VISIBLE);
                        powerToggle.setOn(true);
                    } else {
                        fan_state_ll.setVisibility(View.GONE);
                        powerToggle.setOn(false);
                    }
                    fanPowerState.set(fanPowerStateResult);
                }
                // Re-checking the fan restores the panel from the remembered fanPowerState rather
                // than resetting it to on.
                fanSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            fanControllerRL.setVisibility(View.VISIBLE);
                            if (fanPowerState.get() == 1) {
                                fan_state_ll.setVisibility(View.VISIBLE);
                                powerToggle.setOn(true);
                            } else {
                                fan_state_ll.setVisibility(View.GONE);
                                powerToggle.setOn(false);
                            }
                        } else {
                            fanControllerRL.setVisibility(View.GONE);
                            fan_state_ll.setVisibility(View.GONE);
                        }
                    }
                });
                // The toggle keeps fanPowerState at 1 or 0 and shows the speed and mode panel only
                // while the fan is on.
                powerToggle.setOnToggledListener(new ToggleListener() {
                    @Override
                    public void onToggled(ToggleView toggleView, boolean on) {
                        if (on) {
                            fanPowerState.set(1);
                            fan_state_ll.setVisibility(View.VISIBLE);
                        } else {
                            fanPowerState.set(0);
                            fan_state_ll.setVisibility(View.GONE);
                        }
                    }
                });
                // Preloads speed and mode visibility from the saved scene. Bridged devices read
                // the top-level prefixed keys; other devices read the nested "fan" object. The
                // mode spinner's position is chosen further down.
                if (sceneConfig.has(fanPowerKey)) {
                    if (activity.getDevice().isBridge()) {
                        if (sceneConfig.has(fanModeKey)) {
                            modeSwitch.setChecked(true);
                            modeConfigRL.setVisibility(View.VISIBLE);
                            modeSpinner.setVisibility(View.VISIBLE);
                        }
                        if (sceneConfig.has(fanSpeedKey)) {
                            speedConfigRL.setVisibility(View.VISIBLE);
                            speedEditText.setVisibility(View.VISIBLE);
                            speedMinusButton.setVisibility(View.VISIBLE);
                            speedPlusButton.setVisibility(View.VISIBLE);
                            speedEditText.setText(String.valueOf(sceneConfig.getInt(fanSpeedKey)));
                        }
                    } else {
                        JSONObject fanJson = sceneConfig.has("fan") ? sceneConfig.getJSONObject("fan") : new JSONObject();
                        if (fanJson.has(fanSpeedKey)) {
                            speedConfigRL.setVisibility(View.VISIBLE);
                            speedEditText.setVisibility(View.VISIBLE);
                            speedMinusButton.setVisibility(View.VISIBLE);
                            speedPlusButton.setVisibility(View.VISIBLE);
                            speedEditText.setText(String.valueOf(fanJson.getInt(fanSpeedKey)));
                        }
                        if (fanJson.has(fanModeKey)) {
                            modeSwitch.setChecked(true);
                            modeConfigRL.setVisibility(View.VISIBLE);
                            modeSpinner.setVisibility(View.VISIBLE);
                        }
                    }
                }
                // A fan with no "config" throws here and ends the setup at the outer catch. Each
                // "fspd" or "mode" key, in any case, builds its controls.
                JSONObject config = fanJson.getJSONObject("config");
                Iterator configKeys = config.keys();
                while (configKeys.hasNext()) {
                    String ck = (String) configKeys.next();
                    if (ck.equalsIgnoreCase("fspd")) {
                        speedConfigRL.setVisibility(View.VISIBLE);
                        // The speed range comes from config.fspd.data.values. With min 1, max 5
                        // and no saved speed, the text shows "1" and the buttons step it within
                        // 1..5.
                        JSONObject speedObj = config.getJSONObject("fspd").getJSONObject("data").getJSONObject("values");
                        int sMax = speedObj.getInt("max");
                        int sMin = speedObj.getInt("min");
                        speedEditText.setVisibility(View.VISIBLE);
                        speedMinusButton.setVisibility(View.VISIBLE);
                        speedPlusButton.setVisibility(View.VISIBLE);
                        if (activity.getDevice().isBridge()) {
                            speedEditText.setText(String.valueOf(sceneConfig.optInt(fanSpeedKey, sMin)));
                        } else {
                            JSONObject fanJson = sceneConfig.optJSONObject("fan");
                            if (fanJson != null && fanJson.has(fanSpeedKey)) {
                                try {
                                    speedEditText.setText(String.valueOf(fanJson.getInt(fanSpeedKey)));
                                } catch (JSONException error) {
                                    Log.w(TAG, error.toString());
                                    speedEditText.setText(String.valueOf(sMin));
                                }
                            } else {
                                speedEditText.setText(String.valueOf(sMin));
                            }
                        }
                        // The lambdas capture this schema's sMin and sMax, so the clamping uses
                        // the range read here.
                        speedPlusButton.setOnClickListener(v -> incrementValue(speedEditText, sMax, v));
                        speedMinusButton.setOnClickListener(v -> decrementValue(speedEditText, sMin, v));
                    }
                    if (ck.equalsIgnoreCase("mode")) {
                        modeConfigRL.setVisibility(View.VISIBLE);
                        try {
                            // "labels" maps value strings to names, and "values" lists the allowed
                            // values. Only values that have a label enter the spinner. With values
                            // ["1","2"] and labels {"1":"Low"}, the list is ["LOW"].
                            JSONObject modeObject = config.getJSONObject("mode").getJSONObject("data");
                            diLabelJsonObject = modeObject.getJSONObject("labels");
                            JSONArray jSONArray = modeObject.getJSONArray("values");
                            for (int key = 0; key < jSONArray.length(); key++) {
                                String str = jSONArray.getString(key);
                                if (diLabelJsonObject.has(str)) {
                                    String mode = diLabelJsonObject.getString(str).toUpperCase();
                                    modeList.add(mode);
                                }
                            }

                            Context modeListContext = getContext();
                            AppCompatSpinner modeAppCompatSpinner = modeSpinner;
                            modeAppCompatSpinner.setAdapter(new ArrayAdapter(modeListContext, R.layout.support_simple_spinner_dropdown_item, modeList));
                            modeConfigRL.setVisibility(View.VISIBLE);
                            modeSwitch.setVisibility(View.VISIBLE);
                            modeSwitch.setOnCheckedChangeListener((buttonView, isChecked) -> toggleSpinnerVisibility(modeAppCompatSpinner, buttonView, isChecked));
                            // The saved mode value is mapped through the labels, upper-cased and
                            // looked up in modeList. If it is not found, the spinner stays at
                            // position 0. With no saved mode, the switch is unchecked and the
                            // spinner hidden.
                            if (activity.getDevice().isBridge()) {
                                String modeValue = sceneConfig.optString(fanModeKey, "");
                                if (!modeValue.equals("")) {
                                    modeSwitch.setChecked(true);
                                    int modeIndex = modeList.indexOf(diLabelJsonObject.getString(modeValue).toUpperCase());
                                    if (modeIndex != -1) {
                                        modeSpinner.setSelection(modeIndex);
                                    }
                                } else {
                                    modeSwitch.setChecked(false);
                                    modeSpinner.setVisibility(View.GONE);
                                }
                            } else {
                                JSONObject fanConfig = sceneConfig.optJSONObject("fan");
                                if (fanConfig != null && fanConfig.has(fanModeKey)) {
                                    modeSwitch.setChecked(true);
                                    int modeIndex = modeList.indexOf(diLabelJsonObject.getString(fanConfig.getString(fanModeKey)).toUpperCase());
                                    if (modeIndex != -1) {
                                        modeSpinner.setSelection(modeIndex);
                                    }
                                } else {
                                    modeSwitch.setChecked(false);
                                    modeSpinner.setVisibility(View.GONE);
                                }
                            }
                        } catch (JSONException | NullPointerException error) {
                            Log.e(TAG, error.toString());
                            modeConfigRL.setVisibility(View.GONE);
                        }
                    }
                }
            }
            // The curtain is included only when the scene has the action key. A saved 1, or no
            // value, selects "Open"; any other value selects "Close". This matches the 1/2 mapping
            // used when saving.
            if (curtainJson != null) {
                if (sceneConfig.has(curtainPowerKey)) {
                    curtainSwitch.setChecked(true);
                    curtainSpinner.setVisibility(View.VISIBLE);
                } else {
                    curtainSwitch.setChecked(false);
                    curtainSpinner.setVisibility(View.GONE);
                }
                List<String> conditions = new ArrayList<>();
                conditions.add("Open");
                conditions.add("Close");
                Context conditionsContext = getContext();
                AppCompatSpinner conditionsSpinner = curtainSpinner;
                conditionsSpinner.setAdapter(new ArrayAdapter(conditionsContext, R.layout.support_simple_spinner_dropdown_item, conditions));
                if (sceneConfig.optInt(curtainPowerKey, 1) == 1) {
                    conditionsSpinner.setSelection(0);
                } else {
                    conditionsSpinner.setSelection(1);
                }
                curtainSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            conditionsSpinner.setVisibility(View.VISIBLE);
                        } else {
                            conditionsSpinner.setVisibility(View.GONE);
                        }
                    }
                });
            }
            // Each dimmer gets a DimmerItemView. Its saved power and level (each defaulting to 1)
            // are seeded into the two maps that the listeners update and the save step reads.
            if (!dimmerComponents.isEmpty()) {
                for (DimmerConfig dimmerConfig : dimmerComponents) {
                    String dimmerControlKey = dimmerConfig.getName() + ".pow";
                    String dimmerLevelKey = dimmerConfig.getName() + ".dim";
                    int dimmerControlValue;
                    dimmerControlValue = sceneConfig.optInt(dimmerControlKey, 1);
                    int dimmerLevelValue = sceneConfig.optInt(dimmerLevelKey, 1);
                    // The names are crossed: levels holds the power under "<name>.pow", and values
                    // holds the level under "<name>.dim".
                    levels.put(dimmerControlKey, dimmerControlValue);
                    values.put(dimmerLevelKey, dimmerLevelValue);
                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                    DimmerItemView dimmerItemView = new DimmerItemView(getContext(), dimmerConfig, activity.getDevice().getUserConfigJson());
                    dimmerConfigLL.addView(dimmerItemView, layoutParams);
                    // The include switch is checked only when the scene has this dimmer's power
                    // key.
                    dimmerItemView.setSwitchState(sceneConfig.has(dimmerControlKey), dimmerControlValue);
                    dimmerItemView.setListeners(new DimmerItemView.DimmerLevelListener() {
                        @Override
                        public void onLevelChanged(int lvl, DimmerConfig config) {
                            String lk = config.getName() + ".dim";
                            values.put(lk, lvl);
                        }
                    }, new DimmerItemView.DimmerPowerListener() {
                        @Override
                        public void onPowerChanged(boolean on, DimmerConfig config) {
                            String lk = config.getName() + ".pow";
                            levels.put(lk, on ? 1 : 0);
                            dimmerItemView.setPower(on ? 1 : 0);
                        }
                    }, (on1, config) -> setDimmerPower(levels, dimmerItemView, on1, config));
                    String savedDimmerLevelKey = dimmerItemView.getFeatureConfigDimmer().getName();
                    // Keyed by the bare dimmer name, without a ".pow" or ".dim" suffix.
                    dimmerItems.put(savedDimmerLevelKey, dimmerItemView);
                }
                // Second pass: dimmers with a saved level are made visible and get their progress
                // set to that level.
                for (DimmerConfig dimmerConfig : dimmerComponents) {
                    DimmerItemView dimmerItem = dimmerItems.get(dimmerConfig.getName());
                    if (dimmerItem != null) {
                        String dimmerLevelKey = dimmerConfig.getName() + ".dim";
                        if (sceneConfig.has(dimmerLevelKey)) {
                            dimmerItem.setVisibility(View.VISIBLE);
                            dimmerItem.setDimerProgress(sceneConfig.optInt(dimmerLevelKey, 1));
                        }
                    }
                }
            }
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }
        // The adapter gets every component and the scene state. Its getSceneState() is the base
        // object that collectSceneChanges adds to.
        JSONArray allComponentJson = activity.getDevice().getConfigJson().optJSONArray("components");
        Context switchContext = getContext();
        SwitchSceneAdapter switchesAdapter = new SwitchSceneAdapter(switchContext, allComponentJson, sceneConfig, activity.getDevice());
        switches_rv.setAdapter(switchesAdapter);
        // The switches panel is shown first, matching the first selector cell.
        switchesConfigRL.setVisibility(View.VISIBLE);
        fanStatesRL.setVisibility(View.GONE);
        curtainControllerRL.setVisibility(View.GONE);
        dimmerConfigLL.setVisibility(View.GONE);
        Context contextSelector = getContext();
        LayoutSelectorAdapter layoutSelectorAdapter = new LayoutSelectorAdapter(contextSelector, componentTypes, (String selectedType) -> {
            showLayoutForType(switchesConfigRL, fanStatesRL, curtainControllerRL, dimmerConfigLL, selectedType);
        });
        sceneLayoutSelector.setAdapter(layoutSelectorAdapter);
        // diLabelJsonObject is assigned again after its declaration, so Java needs an effectively
        // final copy for the lambda. The other values are copied in the same way, and fanJson is a
        // snapshot of the field.
        AppCompatSpinner finalModeSpinner = modeSpinner;
        List finalModeList = modeList;
        JSONObject finalDiLabelJsonObject = diLabelJsonObject;
        String finalFanModeKey = fanModeKey;
        JSONObject finalFanJson = fanJson;
        String finalFanSpeedKey = fanSpeedKey;
        String finalCurtainPowerKey = curtainPowerKey;
        // Each tap collects the current state of every editor. Editors that are hidden but
        // included still contribute.
        saveButton.setOnClickListener(v -> collectSceneChanges(switchesAdapter, finalFanJson, fanSwitch, fanPowerKey, fanPowerState, powerToggle, modeSwitch, finalModeSpinner, finalModeList, finalDiLabelJsonObject, finalFanModeKey, speedEditText, finalFanSpeedKey, dimmerItems, levels, values, curtainSwitch, curtainSpinner, finalCurtainPowerKey, sceneNameEditText, v));
        return view;
    }

    /**
     * Publishes {"scene.value": key, "scene.state": state} through the activity after a successful
     * save. With no selected scene, an empty object is published.
     */
    public void pushSceneState() {
        JSONObject publishPayload = new JSONObject();
        try {
            if (this.selectedScene != null) {
                publishPayload.put("scene.value", this.selectedScene.getKey());
                publishPayload.put("scene.state", this.selectedScene.getState());
            }
            activity.applyStatus(publishPayload);
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
        }
    }
}
