/*
 * Shows a device's LED scenes in a four-column grid and mirrors the device's reported power and
 * active scene in a header. onCreate builds scenesMap and sceneStatesJson from the activity's
 * device status, taking components of type "scenes", then overlays scenes saved in the device's
 * user config under "scene". onCreateView hands those same two objects to a SceneAdapter, whose
 * click callback sends a {"scene": ...} status through applyStatus. updateDevice redraws the
 * header and grid selection from a DeviceState and needs the views bound in onCreateView. The edit
 * control opens CyleBexEditFragment, passing the selected scene id.
 */
package app.cylebex;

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

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.rrkabel.smart.R;

import z9.ComponentInfo;
import z9.LedScene;
import z9.SceneControllerInfo;
import z9.SceneState;

import app.dashboard.DashboardFragment;

import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CyleBexFragment extends DashboardFragment {

    private static final String TAG = CyleBexFragment.class.getSimpleName();
    /**
     * Scene id to LedScene in insertion order; device-status scenes go in first, and saved
     * user-config scenes with the same id replace them, so there is one entry per id.
     */
    private LinkedHashMap<String, LedScene> scenesMap;
    private ThingDashboardActivity dashboardActivity;
    private SceneAdapter adapter;
    // maps scene id to scene name
    private JSONObject sceneStatesJson;
    private ImageView sceneImageView;
    private TextView sceneNameText;
    private ImageView editIcon;
    private TextView editLabel;
    private TextView titleText;
    private TextView powerOffText;
    private RelativeLayout feedbackLayout;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a ThingDashboardActivity or the cast throws; when there is no activity,
        // the maps stay null.
        dashboardActivity = (ThingDashboardActivity) getActivity();
        if (dashboardActivity == null) return;
        scenesMap = new LinkedHashMap<>();
        sceneStatesJson = new JSONObject();
        // Each key of the status object is one component; a malformed component is logged and
        // skipped without stopping the loop.
        JSONObject settingsObject = dashboardActivity.readDeviceStatus();
        if (settingsObject != null) {
            Iterator<String> fragments = settingsObject.keys();
            while (fragments.hasNext()) {
                String fragKey = fragments.next();
                try {
                    ComponentInfo fragmentInfo = new ComponentInfo(fragKey,settingsObject.getJSONObject(fragKey));
                    if (fragmentInfo.getType().equalsIgnoreCase("scenes")) {
                        SceneControllerInfo compInfo = new SceneControllerInfo(fragKey, settingsObject.getJSONObject(fragKey));
                        JSONArray scenesAndIds = compInfo.getScenes();
                        // The whole names object is replaced here, so with several scene
                        // components only the last one's names remain.
                        sceneStatesJson = compInfo.getSceneNames();
                        for (int i=0; i < scenesAndIds.length(); i++) {
                            JSONObject sceneObject = scenesAndIds.getJSONObject(i);
                            // Each array element is a one-key object whose key is the scene id,
                            // e.g. {"3": {...}} gives id "3" and its settings object.
                            String currSceneId = sceneObject.keys().next();
                            // getString throws when the id has no name, which ends this
                            // component's loop through the outer catch.
                            LedScene currScene = new LedScene(
                                    currSceneId,
                                    sceneStatesJson.getString(currSceneId),
                                    sceneObject.getJSONObject(currSceneId)
                            );
                            scenesMap.put(currSceneId,currScene);
                        }
                    } // end of if scenes
                } catch (JSONException jEx) {
                    Log.e(TAG,jEx.toString());
                }
            }// end of while for fragment keys
        } // end of null check for settings json
        Device device = dashboardActivity.getDevice();
        // With no device there is nothing to show, so the fragment backs out before reading the
        // user config.
        if (device == null) {
            dashboardActivity.onBackPressed();
            return;
        }
        JSONObject savedScenesObject = (device.getUserConfigJson()!=null) ? device.getUserConfigJson(): new JSONObject();
        try {
            // Throws when the config has no "scene" object; that is logged and only the
            // device-status scenes remain.
            JSONObject savedScenesJson = savedScenesObject.getJSONObject("scene");
            Iterator<String> keys = savedScenesJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    JSONObject tempScene = savedScenesJson.getJSONObject(key);
                    // A saved scene needs a name already in sceneStatesJson, otherwise getString
                    // throws and only that scene is skipped.
                    LedScene currScene = new LedScene(key,sceneStatesJson.getString(key),tempScene);
                    scenesMap.put(key,currScene);
                    // Writes the name back from the built LedScene so the adapter's name map
                    // matches scenesMap.
                    sceneStatesJson.put(key,currScene.getName());
                } catch (JSONException jEx) {
                    Log.e(TAG,jEx.toString());
                }
            }
        } catch (JSONException jEx) {
            Log.e(TAG,jEx.toString());
        }
    } // end of onCreate


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View fragView = inflater.inflate(R.layout.fragment_led_scenes,container,false);

        sceneImageView = fragView.findViewById(R.id.fragment_led_scene_imageView);
        sceneNameText = fragView.findViewById(R.id.fragment_led_scenes_name_tv);
        editIcon = fragView.findViewById(R.id.fragment_led_scenes_edit_iv);
        editLabel = fragView.findViewById(R.id.fragment_led_scenes_edit_label);
        titleText = fragView.findViewById(R.id.fragment_led_scenes_title);
        powerOffText = fragView.findViewById(R.id.fragment_LED_scene_powerOff_textView);
        feedbackLayout = fragView.findViewById(R.id.fragment_led_scene_dashboard_feedbackLayout);

        RecyclerView recyclerView = fragView.findViewById(R.id.fragment_led_scene_recycler);
        recyclerView.setLayoutManager(new GridLayoutManager(dashboardActivity,4));

        // The adapter gets the same map and JSON instances that onCreate filled, not copies made
        // here.
        adapter = new SceneAdapter(dashboardActivity, sceneStatesJson, scenesMap, dashboardActivity.getDeviceStatus(), new SceneAdapter.OnSceneClickListener() {
            @Override
            public void onSceneClick(LedScene led) {
                // The outgoing status is {"scene": {...}}; a null scene sends an empty scene
                // object.
                JSONObject tempState = new JSONObject();
                JSONObject scenePackage = new JSONObject();
                try {
                    if (led!=null) {
                        scenePackage.put("value",led.getKey());
                        scenePackage.put("flash",led.getFlash());
                        scenePackage.put("speed",led.getSpeed());
                        JSONArray tempArr = new JSONArray();
                        for (SceneState sc: led.getStates()) {
                            // States whose JSON form is "{}" carry nothing and are left out; the
                            // length check on tempArr limits how many states go out.
                            if (!sc.getState().toString().equalsIgnoreCase("{}")) {
                                if (tempArr.length()<=8) {
                                    tempArr.put(sc.toJson());
                                }
                            }
                        }
                        scenePackage.put("states",tempArr);
                    }
                    tempState.put("scene",scenePackage);
                    dashboardActivity.applyStatus(tempState);
                } catch (JSONException jEx) { Log.w(TAG, jEx.toString());}
            }
        });

        recyclerView.setAdapter(adapter);

        // Restricted mode hides editing; updateEditVisibility also requires the device to be
        // powered on.
        updateEditVisibility(!dashboardActivity.isRestrictedMode());

        return fragView;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }


    @Override
    public void showOfflineMessage(boolean isOnline, String message) {
        super.showOfflineMessage(isOnline, message);
        // dashboardActivity stays null when onCreate found no activity.
        if (dashboardActivity == null) return;
        // Restricted mode always hides editing; otherwise editing follows connectivity.
        if (dashboardActivity.isRestrictedMode()) {
            updateEditVisibility(false);
        } else {
            updateEditVisibility(isOnline);
        }
    }

    @Override
    public void onResume() {
        // Connectivity and the displayed scene are refreshed before the framework's resume, so the
        // view reflects the current device state.
        showOfflineMessage(dashboardActivity.isOnline(), dashboardActivity.getDeviceName());
        updateDevice(dashboardActivity.getThingModel());
        super.onResume();
    }


    @Override
    public void updateDevice(DeviceState ds) {
        if (dashboardActivity == null) return;
        if (ds==null) return;
        JSONObject devState;
        // A NullPointerException from getState is treated as no state, leaving the views as they
        // were.
        try { devState = ds.getState(); }
        catch (NullPointerException ex) { Log.w(TAG,ex.toString()); return; }
        Resources r = null;
        Context context = getContext();
        if (context!=null) {
            r = context.getResources();
        } else {Log.w(TAG,"Context lost"); }
        // Without a context there are no resources for the colors, so nothing is redrawn.
        if (r==null) return;

        // A missing "pow" counts as off.
        int powerState = devState.optInt("pow",0);

        if (powerState==0) {
            feedbackLayout.setBackgroundColor(getResources().getColor(R.color.feedbackViewOff));
            titleText.setTextColor(getResources().getColor(R.color.white));
            sceneNameText.setVisibility(View.GONE);
            sceneImageView.setVisibility(View.GONE);
            updateEditVisibility(false);
            powerOffText.setVisibility(View.VISIBLE);
            // Selecting "0" means no scene, which clears the grid highlight while the device is
            // off.
            String tempSceneId = "0";
            adapter.setSelectedScene(tempSceneId);
            adapter.refresh();
            return;
        } else { // device is on
            powerOffText.setVisibility(View.GONE);
            feedbackLayout.setBackgroundColor(getResources().getColor(R.color.white));
            sceneNameText.setVisibility(View.VISIBLE);
            sceneImageView.setVisibility(View.VISIBLE);
            titleText.setTextColor(getResources().getColor(R.color.colorAccent));
        }

        String tempSceneId;
        try {
            JSONObject tempSceneObj = devState.getJSONObject("scene");
            // A missing "value" falls back to "0"; a missing "scene" object is logged and returns,
            // keeping the previous selection.
            tempSceneId = tempSceneObj.optString("value","0");
        } catch (JSONException | NullPointerException ex) { Log.w(TAG,ex.toString()); return; }

        // "0" shows the no-scene icon and text and hides editing, since there is nothing to edit.
        if (tempSceneId.equalsIgnoreCase("0")) {
            sceneImageView.setImageDrawable(ContextCompat.getDrawable(dashboardActivity, R.drawable.ic_no_scene));
            sceneNameText.setText(R.string.fragment_led_scene_no_scene_txt);
            updateEditVisibility(false);
        } else {
            LedScene tempScene = scenesMap.get(tempSceneId);
            // An id not in scenesMap leaves the header text and grid selection unchanged.
            if (tempScene == null) return;
            sceneNameText.setText(tempScene.getName());
            // The icon is looked up by name, e.g. id "3" resolves to ic_led_scene_3; getIdentifier
            // returns 0 when there is no such drawable.
            int resId = dashboardActivity.getResources().
                    getIdentifier("ic_led_scene_"+tempSceneId,
                            "drawable",
                            dashboardActivity.getApplicationContext().getPackageName()
                    );
            if(resId != 0){
                sceneImageView.setImageDrawable(ContextCompat.getDrawable(dashboardActivity.getApplicationContext(), resId));
            }else {
                // not found then use no scene icon
                sceneImageView.setImageDrawable(ContextCompat.getDrawable(dashboardActivity.getApplicationContext(), R.drawable.ic_no_scene));
            }
            // Restricted mode blocks editing; otherwise editing follows ds.isAvailable().
            boolean isPaired = dashboardActivity.isRestrictedMode();
            boolean isOnline = ds.isAvailable();
            if (isPaired) updateEditVisibility(false);
            else updateEditVisibility(isOnline);
        }

        // Reached only when power is on and a scene value was read.
        adapter.setSelectedScene(tempSceneId);
        adapter.refresh();
    }

    private void updateEditVisibility(boolean isAllowed) {
        // Power is read from the activity's device status, not from a DeviceState argument;
        // editing shows only when that status is on and the caller allows it.
        boolean isPowerOn = (dashboardActivity.getDeviceStatus().optInt("pow",0)!=0);
        if (isPowerOn && isAllowed) {
            editIcon.setVisibility(View.VISIBLE);
            editLabel.setVisibility(View.VISIBLE);
            // setOnClickListener replaces any earlier listener, so repeated calls leave a single
            // one.
            editIcon.setOnClickListener(v -> onEditClicked(v));
        } else {
            editIcon.setVisibility(View.GONE);
            editLabel.setVisibility(View.GONE);
        }
    }

    private void openFragment(DashboardFragment nextFragment) {
        FragmentTransaction fragManager = dashboardActivity.getSupportFragmentManager().beginTransaction();
        // now add the arguments for the traget fragment
        Bundle fragBundle = new Bundle();
        // The edit fragment receives the scene id under the "selected_scene" key.
        fragBundle.putString("selected_scene",adapter.getSelectedScene());
        nextFragment.setArguments(fragBundle);
        // Replaces whatever occupies the activity's fragment container and reuses this class's TAG
        // for the new fragment.
        fragManager.replace(R.id.activity_dashboard_fragment_container,nextFragment,TAG);
        fragManager.commit();
        // Tells the activity which fragment is now active.
        dashboardActivity.setActiveFragment(nextFragment);
    }

    private void onEditClicked(View v) {
        // Editing opens only for a real scene; the null check comes first so the string calls
        // after it cannot fail, and empty or "0" (no scene) is ignored.
        if (!(adapter.getSelectedScene()==null || adapter.getSelectedScene().equalsIgnoreCase("0") || adapter.getSelectedScene().isEmpty())) {
            DashboardFragment nextFrag = new CyleBexEditFragment();
            openFragment(nextFrag);
        }
    }


}
