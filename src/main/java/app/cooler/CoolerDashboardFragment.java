/*
 * Builds a cooler control screen from a device's JSON configuration and keeps it in step with the
 * device's reported state. onCreate walks each key of the host activity's device status and,
 * depending on whether the host's config version is "0", stores either generic component entries
 * and a fixed timer list or typed configs for toggles, timer, fan speed and levels. onCreateView
 * builds the toggle and timer grids and wires the power, speed and level buttons. Each of those
 * buttons reads the current state, computes one new value and sends that single key through the
 * host's applyStatus. updateDevice redraws the feedback area and enables or disables controls from
 * the power value. onCreate must run before onCreateView, and onCreateView before updateDevice,
 * because each reads fields the previous one filled.
 */
package app.cooler;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.DashboardFragment;
import app.dashboard.FanTimerAdapter;
import app.dashboard.ThingToggleAdapter;

import com.galvoza.base.DeviceBaseActivity;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.smartthings.things.ui.GroupDashboardActivity;
import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.rrkabel.smart.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import z9.ComponentInfo;
import z9.FanSpeedConfig;
import z9.LevelSetting;
import z9.ModeConfig;
import z9.TimerItem;
import z9.ToggleConfig;

public class CoolerDashboardFragment extends DashboardFragment {

    private static final String TAG = CoolerDashboardFragment.class.getSimpleName();

    private ImageView swingImage;
    private ImageView coolerImage;
    private ImageView coolerSpeedImage;
    private TextView powerOffText;
    private ImageButton powerButton;
    private Button speedIncreaseButton;
    private Button speedDecreaseButton;
    private Button levelIncreaseButton;
    private Button levelDecreaseButton;
    /**
     * Its background switches between an off colour and a drawable with the power state on every
     * updateDevice.
     */
    RelativeLayout feedbackLayout;
    private RelativeLayout levelLayout;
    /**
     * Set only for config versions other than "0"; when non-null the level row is shown, its
     * buttons are enabled with the other controls, and its range bounds the level steps.
     */
    private LevelSetting levelSetting;
    private TextView speedText;
    private TextView levelText;
    private TextView waterTankEmptyText;
    /**
     * Stays null when no timer was parsed under either version; every use is guarded by the same
     * timerSetting/timerOptions check.
     */
    private FanTimerAdapter timerAdapter;
    /**
     * Always created in onCreateView, fed by whichever toggle list matches the config version.
     */
    private ThingToggleAdapter functionAdapter;
    /**
     * Toggle components for config version "0"; it stays empty for any other version, so testing
     * both lists in the helpers below amounts to testing the one list in use.
     */
    private List<ComponentInfo> toggleSettings;
    /**
     * Typed toggles for config versions other than "0", in the order the JSON keys were iterated.
     */
    private List<ToggleConfig> toggleList;
    private ToggleConfig lastToggle;
    private TimerItem timerSetting;
    /**
     * Fixed choices of 1, 2, 4 and 6 hours in seconds, built only for config version "0" when a
     * timer component exists; null otherwise, which the view code treats as no timer.
     */
    private List<Map<String, String>> timerOptions;
    private DeviceBaseActivity host;
    private ComponentInfo modeConfig;
    private ModeConfig modeSetting;
    /**
     * Reassigned for every key in onCreate, so after parsing it holds whichever entry the iterator
     * reached last.
     */
    private ComponentInfo currentConfig;
    /**
     * Component whose key is "fspd" under config version "0"; its values list decides which speeds
     * the speed buttons accept.
     */
    private ComponentInfo speedSetting;
    /**
     * Fan speed config for other versions; its key and the min and max of its range drive the
     * speed buttons and the speed readout.
     */
    private FanSpeedConfig fanSpeedSetting;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the hosting activity to be a DeviceBaseActivity; all later
        // configuration and state reads go through this reference.
        host = (DeviceBaseActivity) getActivity();

        //get toggle settings
        toggleSettings = new ArrayList<>();
        toggleList = new ArrayList<>();
        JSONObject config = host.readDeviceStatus();
        if (config != null) {
            Log.d(TAG, "config is ==" + config.toString());

            Iterator<String> iterator = config.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                try {
                    // Each key is first wrapped as a generic component so its type can be tested;
                    // a key whose value is not a JSON object throws, is logged and skipped, and
                    // the loop continues with the next key.
                    currentConfig = new ComponentInfo(key, config.getJSONObject(key));
                    // The version is checked per key: "0" keeps generic component entries, any
                    // other version builds the typed config classes.
                    if(host.getConfigVersion().equalsIgnoreCase("0")){
                        if (currentConfig.getType().equalsIgnoreCase("mode")) {
                            modeConfig = currentConfig;
                        } else if (currentConfig.getType().equalsIgnoreCase("toggle")) {
                            toggleSettings.add(currentConfig);
                        } else if (currentConfig.getType().equalsIgnoreCase("timer")) {
                            // The timer component's own JSON is not read here; a fixed list of
                            // four options is built instead, with values in seconds, e.g. 2hr is
                            // 60*60*2 = 7200. A second timer key would rebuild the same list.
                            timerOptions = new ArrayList<>();
                            Map<String, String> hr1 = new HashMap<>();
                            hr1.put("name", "1hr");
                            hr1.put("value", String.valueOf(60 * 60));
                            Map<String, String> hr2 = new HashMap<>();
                            hr2.put("name", "2hr");
                            hr2.put("value", String.valueOf(60 * 60 * 2));
                            Map<String, String> hr4 = new HashMap<>();
                            hr4.put("name", "4hr");
                            hr4.put("value", String.valueOf(60 * 60 * 4));
                            Map<String, String> hr6 = new HashMap<>();
                            hr6.put("name", "6hr");
                            hr6.put("value", String.valueOf(60 * 60 * 6));
                            timerOptions.add(hr1);
                            timerOptions.add(hr2);
                            timerOptions.add(hr4);
                            timerOptions.add(hr6);
                        } else if (key.equalsIgnoreCase("fspd")) {
                            speedSetting = currentConfig;
                        }
                    }else{
                        Log.d(TAG,"config ver " + host.getConfigVersion());
                        if (currentConfig.getType().equalsIgnoreCase("mode")) {
                            modeSetting = new ModeConfig(key, config.getJSONObject(key));
                        } else if (currentConfig.getType().equalsIgnoreCase("toggle")) {
                            // Every toggle is appended to toggleList; lastToggle keeps only the
                            // most recent one.
                            lastToggle = new ToggleConfig(key, config.getJSONObject(key));
                            toggleList.add(lastToggle);
                        } else if (currentConfig.getType().equalsIgnoreCase("timer")) {
                            timerSetting= new TimerItem(key,config.getJSONObject(key));
                        } else if(currentConfig.getType().equalsIgnoreCase("fanSpeed")){
                            fanSpeedSetting = new FanSpeedConfig(key,config.getJSONObject(key));
                        } else if (currentConfig.getType().equalsIgnoreCase("levels")){
                            levelSetting = new LevelSetting(key,config.getJSONObject(key));
                        }
                    }
                } catch (JSONException e) {
                    Log.w(TAG, e.toString());
                }
            }
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_cooler_dashboard, container, false);
        LinearLayout powerLinearLayout = rootView.findViewById(R.id.fragment_cooler_dashboard_powerLayout);
        swingImage = rootView.findViewById(R.id.fragment_cooler_dashboard_Swing_imageView);
        // Dashboard Feedback View
        speedText = rootView.findViewById(R.id.fragment_cooler_dashboard_Speed_textView);
        coolerImage = rootView.findViewById(R.id.cooler_iv);
        powerOffText = rootView.findViewById(R.id.fragment_cooler_dashboard_powerOff_textView);
        coolerSpeedImage = rootView.findViewById(R.id.fragment_cooler_dashboard_CoolerSpeed_imageView);

        powerButton = rootView.findViewById(R.id.fragment_cooler_dashboard_powerOnOff);
        feedbackLayout = rootView.findViewById(R.id.fragment_cooler_dashboard_feedbackLayout);

        speedIncreaseButton = rootView.findViewById(R.id.fragment_cooler_dashboard_SpeedIncrease);
        speedDecreaseButton = rootView.findViewById(R.id.fragment_cooler_dashboard_SpeedDecrease);

        speedDecreaseButton.setBackground(getActivity().getResources().getDrawable(R.drawable.power_button_gradient));
        speedIncreaseButton.setBackground(getActivity().getResources().getDrawable(R.drawable.power_button_gradient));

        RecyclerView functionRecyclerView = rootView.findViewById(R.id.fragment_cooler_dashboard_function_recyclerView);
        // Nested scrolling is off so the grid scrolls with the surrounding layout rather than on
        // its own.
        functionRecyclerView.setNestedScrollingEnabled(false);

        LinearLayout humidityWaterLinearLayout = rootView.findViewById(R.id.fragment_cooler_dash_humidity_LL);
        levelDecreaseButton = rootView.findViewById(R.id.fragment_cooler_dashboard_levelDecrease);
        levelIncreaseButton = rootView.findViewById(R.id.fragment_cooler_dashboard_levelIncrease);


        levelDecreaseButton.setBackground(getActivity().getResources().getDrawable(R.drawable.power_button_gradient));
        levelIncreaseButton.setBackground(getActivity().getResources().getDrawable(R.drawable.power_button_gradient));

        levelLayout = rootView.findViewById(R.id.cooler_dash_level_RL);

        levelText = rootView.findViewById(R.id.fragment_cooler_dashboard_level_textView);
        waterTankEmptyText = rootView.findViewById(R.id.cooler_dash_water_tank_empty_txt);

        // Version "0" gives the adapter the generic toggle components and flips values through
        // toggleBooleanSetting; other versions pass the typed toggles, an extra argument of 1, and
        // toggleIntSetting. Both handlers send 1 when the stored value is 0 and 0 otherwise.
        if (host.getConfigVersion().equalsIgnoreCase("0")) {
            functionAdapter = new ThingToggleAdapter(host, toggleSettings, new JSONObject(), host.getConfigVersion(),
                    new ThingToggleAdapter.ToggleListener() {
                        @Override
                        public void onToggleSelected(String componentKey) {
                            toggleBooleanSetting(componentKey);
                        }
                    });
        }else{
            functionAdapter = new ThingToggleAdapter(host, toggleList, new JSONObject(), host.getConfigVersion(),
                    new ThingToggleAdapter.ToggleListener() {
                        @Override
                        public void onToggleSelected(String componentKey) {
                            toggleIntSetting(componentKey);
                        }
                    },1);
        }
        functionRecyclerView.setLayoutManager(new GridLayoutManager(host, 2, GridLayoutManager.VERTICAL, false));
        functionRecyclerView.setAdapter(functionAdapter);

        LinearLayout timerLinearLayout = rootView.findViewById(R.id.fragment_cooler_dashboard_Timer_linearLayout);
        // With no timer parsed under either version the whole section is hidden and timerAdapter
        // stays null; disableControls, enableControls and resetFeedbackView test the same two
        // fields before touching it.
        if (timerSetting==null && timerOptions==null) {
            timerLinearLayout.setVisibility(View.GONE);
        } else {
            RecyclerView timerRecyclerView = rootView.findViewById(R.id.fragment_cooler_dashboard_timer_recyclerView);
            timerRecyclerView.setNestedScrollingEnabled(false);
            // Only id "0" gives the adapter the fixed timerOptions list. Every other id gives it
            // the parsed TimerItem.
            if(!host.getConfigVersion().equalsIgnoreCase("0")){
                timerAdapter = new FanTimerAdapter(host, timerSetting, new JSONObject(), new FanTimerAdapter.TimerListener() {
                    @Override
                    public void onTimerSelected(int newTimeInSecs) {
                        setTimer(newTimeInSecs);
                    }
                });
            }else{
                timerAdapter = new FanTimerAdapter(host, timerOptions, new JSONObject(), new FanTimerAdapter.TimerListener() {
                    @Override
                    public void onTimerSelected(int newTimeInSecs) {
                        setTimer(newTimeInSecs);
                    }
                });
            }
            timerRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false));
            timerRecyclerView.setAdapter(timerAdapter);
        }

        powerLinearLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject setting = new JSONObject();
                JSONObject lastStatus = new JSONObject();
                try{
                    // If the model cannot be read or serialised, lastStatus stays an empty object,
                    // optInt("pow") gives 0 and the click sends pow 1.
                    lastStatus =host.getThingModel().toJson();
                }catch (JSONException | NullPointerException e){
                    Log.w(TAG, e.toString());
                }
                try {
                    // Any non-zero power value, such as 1, sends 0; a value of 0 or a missing key
                    // sends 1.
                    if (lastStatus.optInt("pow") == 0) {
                        setting.put("pow", 1);
                    } else {
                        setting.put("pow", 0);
                    }
                    host.applyStatus(setting);
                } catch (JSONException e) {
                    Log.w(TAG, e.toString());
                }
            }
        });

        speedIncreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject newSettings = new JSONObject();
                JSONObject currStatus = new JSONObject();
                try {
                    currStatus = host.getThingModel().toJson();
                    if(host.getConfigVersion().equalsIgnoreCase("0")){
                        if(speedSetting ==null){
                            return;
                        }
                        List<Integer> speedList = speedSetting.getValues();
                        if (speedList == null || speedList.isEmpty()) {
                            return;
                        }
                        // A missing "fspd" reading counts as speed 1. The new speed is sent only
                        // if it appears in the component's value list, e.g. with values [1,2,3] a
                        // current 2 sends 3, while a current 3 gives 4 and sends nothing.
                        int currentSpeed = currStatus.optInt("fspd", 1);
                        int newSpeed = currentSpeed + 1;
                        if (speedList.contains(newSpeed)) {
                            newSettings.put("fspd", newSpeed);
                            host.applyStatus(newSettings);
                        }
                    }else{
                        if(fanSpeedSetting==null){
                            return;
                        }
                        // The upper bound comes from the range's "max"; a missing "max" throws
                        // JSONException, which is logged and the click does nothing. Stepping past
                        // the maximum shows a toast instead of sending, e.g. max 5 and current 5
                        // gives 6 and the toast.
                        int maxSpeedval= fanSpeedSetting.getRange().getInt("max");
                        int currentSpeed = currStatus.optInt(fanSpeedSetting.getKey(), 1);
                        int newSpeed = currentSpeed + 1;
                        if(newSpeed <= maxSpeedval){
                            newSettings.put(fanSpeedSetting.getKey(), newSpeed);
                            host.applyStatus(newSettings);
                        } else {
                            host.showToast(R.string.fragment_fan_dashboard_Max_Speed, Toast.LENGTH_SHORT);
                        }
                    }
                } catch (JSONException e) {
                    Log.w(TAG, e.toString());
                }
            }
        });

        speedDecreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                JSONObject newSettings = new JSONObject();
                JSONObject currStatus = new JSONObject();
                try {
                    currStatus = host.getThingModel().toJson();
                    if(host.getConfigVersion().equalsIgnoreCase("0")){
                        if(speedSetting ==null){
                            return;
                        }
                        List<Integer> speedList = speedSetting.getValues();
                        if (speedList == null || speedList.isEmpty()) {
                            return;
                        }
                        // Same list check as increasing: with values [1,2,3] and current 1, speed
                        // 0 is not in the list and nothing is sent.
                        int currentSpeed = currStatus.optInt("fspd", 1);
                        int newSpeed = currentSpeed - 1;
                        if (speedList.contains(newSpeed)) {
                            newSettings.put("fspd", newSpeed);
                            host.applyStatus(newSettings);
                        }
                    }else{
                        if(fanSpeedSetting==null){
                            return;
                        }
                        // The lower bound comes from the range's "min"; unlike the increase path,
                        // stepping below it is ignored without a toast, e.g. min 1 and current 1
                        // sends nothing.
                        int minSpeedval= fanSpeedSetting.getRange().getInt("min");
                        int currentSpeed = currStatus.optInt(fanSpeedSetting.getKey(), 1);
                        int newSpeed = currentSpeed - 1;
                        if(newSpeed >= minSpeedval){
                            newSettings.put(fanSpeedSetting.getKey(), newSpeed);
                            host.applyStatus(newSettings);
                        }
                    }
                } catch (JSONException e) {
                    Log.w(TAG, e.toString());
                }
            }
        });

        // The humidity/water row appears whenever a level config exists, but the inner level
        // layout starts hidden; updateDevice shows it only while the device is on.
        if(levelSetting!=null){
            humidityWaterLinearLayout.setVisibility(View.VISIBLE);
            levelLayout.setVisibility(View.GONE);
        }else{
            humidityWaterLinearLayout.setVisibility(View.GONE);
        }

        levelIncreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                increaseLevel(v);
            }
        });

        levelDecreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decreaseLevel(v);
            }
        });



        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // A group dashboard is always shown as online; any other host is cast to
        // ThingDashboardActivity to read its online flag, so the host must be one of these two
        // types. The screen is then redrawn from the host's current model.
        if (host instanceof GroupDashboardActivity) {
            showOfflineMessage(true, host.getDeviceName());
        } else {
            showOfflineMessage(((ThingDashboardActivity) host).isOnline(), host.getDeviceName());
        }
        updateDevice(host.getThingModel());
    }

    @Override
    public void updateDevice(final DeviceState deviceState) {
        if (host == null || deviceState == null) {
            // Device not yet loaded?
            return;
        }

        // Clean feedback view
        resetFeedbackView();

        JSONObject settingsMap = new JSONObject();
        int pow;
        try {
            // Values are read from the host's model rather than from the deviceState argument,
            // which is used below only for its health data; a failure leaves an empty object, so
            // every reading falls back to its default.
            settingsMap = host.getThingModel().toJson();
            Log.d(TAG, "Settings = " + settingsMap.toString());
        } catch (JSONException | NullPointerException e) {
            Log.e(TAG, e.toString());
            settingsMap = new JSONObject();
        }
        try {
            // A missing or non-integer power value is treated as 0, so the screen shows the device
            // as off.
            pow = settingsMap.getInt("pow");
        } catch (JSONException e) {
            Log.w(TAG, e.toString());
            pow = 0;
        }

        Resources resources = null;
        Context context = getContext();
        if (context != null) {
            resources = context.getResources();
        } else {
            Log.w(TAG, "Context lost");
        }
        // Without a context the method stops after the reset, leaving the feedback area cleared
        // but not redrawn.
        if (resources == null) {
            return;
        }
        int speed = 0;
        // The off state hides the cooler, speed, level and water-tank views, disables controls and
        // returns before any setting values are shown.
        if (pow == 0) {
            //Device is OFF
            powerButton.setColorFilter(resources.getColor(R.color.powerOffColor));
            feedbackLayout.setBackgroundColor(resources.getColor(R.color.feedbackViewOff));
            coolerImage.setVisibility(View.INVISIBLE);
            powerOffText.setVisibility(View.VISIBLE);
            levelLayout.setVisibility(View.GONE);
            coolerSpeedImage.setVisibility(View.INVISIBLE);
            speedText.setVisibility(View.INVISIBLE);
            waterTankEmptyText.setVisibility(View.GONE);

            disableControls();
            return;
        } else {
            //Device is ON
            coolerImage.setVisibility(View.VISIBLE);
            powerOffText.setVisibility(View.INVISIBLE);
            powerButton.setColorFilter(resources.getColor(R.color.powerOnColor));
            feedbackLayout.setBackground(resources.getDrawable(R.drawable.thing_feedback_view_background));

            enableControls();
            // Adapters are refreshed only when their section was built, matching the conditions
            // used in onCreateView.
            if(host.getConfigVersion().equalsIgnoreCase("0")){
                //Buttons
                if (!toggleSettings.isEmpty()) {
                    functionAdapter.updateState(settingsMap);
                }
                if (timerOptions != null) {
                    timerAdapter.updateState(settingsMap);
                }
                try {
                    // Speed stays 0 in the readout when "fspd" is missing or not an integer.
                    speed = settingsMap.getInt("fspd");
                } catch (JSONException e) {
                    //Ignore missing or invalid value
                    Log.w(TAG, e.toString());
                }

            }else{
                //Buttons
                if (!toggleList.isEmpty()) {
                    functionAdapter.updateState(settingsMap);
                }
                if (timerSetting != null) {
                    timerAdapter.updateState(settingsMap);
                }

                //Fan speed
                if(fanSpeedSetting!=null){
                    try {
                        speed = settingsMap.getInt(fanSpeedSetting.getKey());
                    } catch (JSONException e) {
                        //Ignore missing or invalid value
                        Log.w(TAG, e.toString());
                    }
                }

                if(levelSetting!=null){
                    levelLayout.setVisibility(View.VISIBLE);
                    // A missing level reads as 0 in the readout, while the level buttons treat a
                    // missing level as 1.
                    int level= settingsMap.optInt(levelSetting.getKey(),0);
                    levelText.setText(getString(R.string.cooler_dashboard_tv_feedbackView_level, level));
                }

                try {

                    // Health is stored as a JSON array string; only its first element is read, and
                    // a value of "1" shows the water-tank-empty message. An empty array or
                    // unparsable text throws and is logged, leaving the message with its previous
                    // visibility.
                    if(deviceState.getHealth()!=null && !deviceState.getHealth().isEmpty()){
                        JSONArray healthArray = new JSONArray(deviceState.getHealth());
                        String water = healthArray.getString(0);
                        if(water.equalsIgnoreCase("1")){
                            waterTankEmptyText.setVisibility(View.VISIBLE);
                        }else{
                            waterTankEmptyText.setVisibility(View.GONE);
                        }


                    }
                } catch (JSONException e) {
                    Log.d(TAG, e.toString());
                }


            }
            // Reached only while powered on; speed is 0 when no speed setting or value was found,
            // e.g. version "0" with no "fspd" in the model.
            speedText.setText(getString(R.string.fragment_dashboard_tv_feedbackView_speed, speed));
            speedText.setVisibility(View.VISIBLE);
            coolerSpeedImage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Speed buttons are always disabled, level buttons only when a level config exists, and the
     * adapters only when they were created, using the same null and empty checks as onCreateView.
     */
    private void disableControls() {

        speedDecreaseButton.setEnabled(false);
        speedIncreaseButton.setEnabled(false);
        if(levelSetting!=null){
            levelDecreaseButton.setEnabled(false);
            levelIncreaseButton.setEnabled(false);
        }
        if (timerSetting!=null || timerOptions != null) {
            timerAdapter.disableButtons();
        }
        if (!toggleSettings.isEmpty() || !toggleList.isEmpty()) {
            functionAdapter.disableButtons();
        }
    }

    /**
     * Mirrors disableControls under the same conditions, so the two calls always switch the same
     * set of controls.
     */
    private void enableControls() {

        speedIncreaseButton.setEnabled(true);
        speedDecreaseButton.setEnabled(true);


        if(levelSetting!=null){
            levelDecreaseButton.setEnabled(true);
            levelIncreaseButton.setEnabled(true);
        }
        if (timerSetting!=null || timerOptions != null) {
            timerAdapter.enableButtons();
        }
        if (!toggleSettings.isEmpty() || !toggleList.isEmpty()) {
            functionAdapter.enableButtons();
        }
    }


    /**
     * Reads the current value from getDeviceStatus, not the thing model used by the other buttons;
     * any non-zero value, e.g. 2, counts as on and sends 0, while 0 or a missing key sends 1.
     */
    private void toggleBooleanSetting(String componentKey) {
        JSONObject changeStateJson = new JSONObject();
        try {
            boolean curState = host.getDeviceStatus().optInt(componentKey, 0) != 0;
            if (!curState) {
                changeStateJson.put(componentKey, 1);
            } else {
                changeStateJson.put(componentKey, 0);
            }
            host.applyStatus(changeStateJson);
        } catch (JSONException e) {
            Log.w(TAG, e.toString());
        }
    }

    /**
     * Compares the stored integer with 0: 0 or a missing key sends 1, any other value such as 1 or
     * 3 sends 0. Only the one changed key is sent.
     */
    private void toggleIntSetting(String componentKey) {
        JSONObject changeStateJson = new JSONObject();
        try {
            int curState = host.getDeviceStatus().optInt(componentKey, 0);
            if (curState==0) {
                changeStateJson.put(componentKey, 1);
            } else {
                changeStateJson.put(componentKey, 0);
            }
            host.applyStatus(changeStateJson);
        } catch (JSONException e) {
            Log.w(TAG, e.toString());
        }
    }


    /**
     * A missing level reads as 1 and is capped by the range's "max"; e.g. with max 3, a current 2
     * sends 3 while a current 3 sends nothing and shows no message. The model is converted before
     * the null check, so it is read even when no level config exists.
     */
    private  void increaseLevel(View view){
        JSONObject newSettings = new JSONObject();
        JSONObject lastStatus = new JSONObject();

        try {
            lastStatus =host.getThingModel().toJson();
            if(levelSetting==null){
                return;
            }
            int maxLevel= levelSetting.getRange().getInt("max");
            int currentLevel = lastStatus.optInt(levelSetting.getKey(), 1);
            int newLevel = currentLevel + 1;
            if(newLevel <= maxLevel){
                newSettings.put(levelSetting.getKey(), newLevel);
                host.applyStatus(newSettings);
            }
        } catch (JSONException e) {
            Log.w(TAG, e.toString());
        }
    }

    /**
     * Mirror of increaseLevel bounded by the range's "min": with min 1, a missing level counts as
     * 1, gives 0 and sends nothing.
     */
    private  void decreaseLevel(View view){
        JSONObject newSettings = new JSONObject();
        JSONObject lastStatus = new JSONObject();

        try {
            lastStatus =host.getThingModel().toJson();
            if(levelSetting==null){
                return;
            }
            int minLevel= levelSetting.getRange().getInt("min");
            int currentLevel = lastStatus.optInt(levelSetting.getKey(), 1);
            int newLevel = currentLevel - 1;
            if(newLevel >= minLevel){
                newSettings.put(levelSetting.getKey(), newLevel);
                host.applyStatus(newSettings);
            }
        } catch (JSONException e) {
            Log.w(TAG, e.toString());
        }
    }

    /**
     * Called at the start of every updateDevice; it blanks the speed readout and the adapter
     * indicators but leaves the water-tank and level views to updateDevice's branches.
     */
    private void resetFeedbackView() {
        powerButton.setColorFilter(Color.BLACK);
        swingImage.setVisibility(View.INVISIBLE);
        speedText.setText("");
        coolerSpeedImage.setVisibility(View.INVISIBLE);

        if (timerSetting!=null || timerOptions != null) {
            timerAdapter.resetIndicators();
        }
        if (!toggleSettings.isEmpty() || !toggleList.isEmpty()) {
            functionAdapter.resetIndicators();
        }
    }

    /**
     * Choosing the duration already running cancels it: with timer 3600 in the device status,
     * choosing 1hr sends 0, while choosing 2hr sends 7200. Only the "timer" key is sent.
     */
    private void setTimer(int newTimeInSecs) {
        JSONObject lastStatus = host.getDeviceStatus();
        JSONObject newSettings = new JSONObject();
        int timerVal = lastStatus.optInt("timer", 0);
        try {
            if (timerVal == newTimeInSecs) {
                newSettings.put("timer", 0);
            } else {
                newSettings.put("timer", newTimeInSecs);
            }
            host.applyStatus(newSettings);
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }
}
