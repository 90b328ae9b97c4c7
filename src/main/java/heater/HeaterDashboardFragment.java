/*
 * Shows and controls a heater device. onCreate reads the device's component config from the host
 * activity and keeps the mode, toggle, timer, power, levels and metric entries it finds.
 * onCreateView builds views and adapters only for the components that are present, and wires their
 * clicks to helpers that send a JSONObject of changed keys through the host's applyStatus.
 * updateDevice redraws from a DeviceState: it resets first, then either dims and disables the
 * controls when power is off or shows level, mode, timer and toggle state. Because the config
 * fields set in onCreate decide which adapters exist, the null checks elsewhere must match those
 * in onCreateView.
 */
package heater;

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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.DashboardFragment;
import app.dashboard.FanTimerAdapter;
import app.dashboard.ThingFunctionAdapter;

import com.galvoza.base.DeviceBaseActivity;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.smartthings.things.ui.GroupDashboardActivity;
import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.rrkabel.smart.R;

import fan.dashboard.ToggleAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import z9.ComponentInfo;
import z9.LevelSetting;
import z9.MetricItem;
import z9.ModeConfig;
import z9.PowerItem;
import z9.TimerItem;
import z9.ToggleConfig;

public class HeaterDashboardFragment extends DashboardFragment {

    private final static String TAG = HeaterDashboardFragment.class.getSimpleName();

    private ImageButton powerButton;
    private Button increaseButton;
    private Button decreaseButton;
    private LinearLayout powerButtonLayout;
    private LinearLayout timerLayout;
    private TextView speedText;
    private TextView timeText;
    private ImageView speedImage;
    private ImageView heaterImage;

    private RelativeLayout feedbackLayout;
    private TextView powerOffText;

    private DeviceBaseActivity thingHost;
    private ThingFunctionAdapter modesAdapter;
    private FanTimerAdapter timerAdapter;
    private ToggleAdapter functionsAdapter;
    private ToggleConfig toggleConfig;
    private ModeConfig modeConfig;
    private TimerItem timerConfig;
    private LevelSetting levelsConfig;
    private PowerItem powerConfig;
    private MetricItem metricConfig;
    private List<ToggleConfig> toggleConfigs;
    private List<MetricItem> metricConfigs;

    /**
     * Each adapter call is guarded by the same config check that decided in onCreateView whether
     * that adapter was built, so an absent component's null adapter is never touched.
     * toggleConfigs is non-empty exactly when toggleConfig was set in onCreate.
     */
    private void disableControls() {
        decreaseButton.setEnabled(false);
        increaseButton.setEnabled(false);
        if (modeConfig != null) {
            modesAdapter.disableAll();
        }
        if (timerConfig != null) {
            timerAdapter.disableButtons();
        }
        if (!toggleConfigs.isEmpty()) {
            functionsAdapter.disableAll();
        }
    }

    /**
     * Mirror of disableControls. It uses the same guards so it can run safely when only some
     * components are configured.
     */
    private void enableControls() {
        decreaseButton.setEnabled(true);
        increaseButton.setEnabled(true);
        if (modeConfig != null) {
            modesAdapter.enableAll();
        }
        if (timerConfig != null) {
            timerAdapter.enableButtons();
        }
        if (!toggleConfigs.isEmpty()) {
            functionsAdapter.enableAll();
        }
    }

    /**
     * Sends only the mode key, and only when it differs from the reported mode. The -1 default
     * means a status without a mode key always sends. Example: reported mode 2, selecting 2 sends
     * nothing, while selecting 1 sends {"mode":1}.
     */
    private void setMode(int mode) {
        JSONObject state = new JSONObject();
        try {
            if (thingHost.getDeviceStatus().optInt("mode", -1) != mode) {
                state.put("mode", mode);
                thingHost.applyStatus(state);
            }
        }
        catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Maps the boolean to 1 or 0 under the given key and sends it even if the device already
     * reports that value.
     */
    private void setToggle(String key, boolean state) {
        JSONObject newState = new JSONObject();
        try {
            if (state) {
                newState.put(key, 1);
            }
            else {
                newState.put(key, 0);
            }
            thingHost.applyStatus(newState);
        }
        catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    private void setTimer(int time) {
        JSONObject status = thingHost.getDeviceStatus();
        JSONObject state = new JSONObject();

        // Selecting the active timer value acts as a cancel. Example: reported timer 7200, tapping
        // 7200 sends {"timer":0} and tapping 3600 sends {"timer":3600}. A missing timer key counts
        // as 0.
        try {
            // need to check old timer value
            // if same then clear it
            if (status.optInt("timer", 0) == time) {
                state.put("timer", 0);
            }
            else {
                state.put("timer", time);
            }
            thingHost.applyStatus(state);
        }
        catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    /**
     * Clears the per-state indicators before updateDevice redraws, so a value from an earlier
     * state does not linger when the new state lacks that key. The timer layout is shown again
     * only for a nonzero time.
     */
    private void resetUi () {
        powerButton.setColorFilter(Color.BLACK);
        speedImage.setVisibility(View.INVISIBLE);
        speedText.setText("");

        if (modeConfig != null) {
            modesAdapter.resetIndicators();
        }

        if (timerConfig != null) {
            timerAdapter.resetIndicators();
            timerLayout.setVisibility(View.INVISIBLE);
        }

    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Group dashboards are always shown as online. Any other host is cast to
        // ThingDashboardActivity to ask for its online flag, after which the screen is redrawn
        // from the current thing model.
        if (thingHost instanceof GroupDashboardActivity) {
            showOfflineMessage(true, thingHost.getDeviceName());
        }
        else {
            showOfflineMessage(((ThingDashboardActivity) thingHost).isOnline(), thingHost.getDeviceName());
        }
        updateDevice(thingHost.getThingModel());
    }

    @Override
    public void updateDevice(DeviceState ds) {
        Log.d(TAG, "update ui called");
        // Returns before touching any view when there is no host or no state, so resetUi runs only
        // for a real redraw.
        if (thingHost == null || ds == null)
            return;
        resetUi();

        JSONObject settings = null;
        try {
            settings = ds.toJson();
            Log.d(TAG, "Settings = " + settings.toString());
        } catch (JSONException | NullPointerException e) {
            Log.e(TAG, e.toString());
            settings = new JSONObject();
        }

        Resources r = null;
        Context mContext = getContext();
        if (mContext != null) {
            r = mContext.getResources();
        }
        else {
            Log.w(TAG, "Context lost");
        }

        // nothing can be shown without resources
        if (r == null) return;

        // power pw toggle item update
        int pw = 0;
        try {
            // A missing "pow" key leaves pw at 0 and takes the powered-off branch.
            pw = settings.getInt("pow");
        }
        catch (JSONException e) {
            Log.w(TAG, e.toString());
        }
        // The off branch returns early, so the mode, timer and toggle adapters keep the state
        // resetUi left and stay disabled until a state with power on arrives.
        if (pw == 0) {
            powerButton.setColorFilter(r.getColor(R.color.powerOffColor));
            powerOffText.setVisibility(View.VISIBLE);
            heaterImage.setVisibility(View.INVISIBLE);
            speedImage.setVisibility(View.INVISIBLE);
            speedText.setVisibility(View.INVISIBLE);
            feedbackLayout.setBackgroundColor(r.getColor(R.color.feedbackViewOff));
            disableControls();
            return;
        }

        heaterImage.setVisibility(View.VISIBLE);
        powerButton.setColorFilter(r.getColor(R.color.powerOnColor));
        powerOffText.setVisibility(View.GONE);

        // Replaces the flat off colour set in the off branch with the normal feedback drawable.
        feedbackLayout.setBackground(r.getDrawable(R.drawable.thing_feedback_view_background));
        enableControls();
        // heat level
        if (levelsConfig != null) {
            // A missing level key still shows a level, as 0.
            int speed = 0;
            try {
                speed = settings.getInt(levelsConfig.getKey());
            }
            catch (JSONException e) {
                Log.w(TAG, e.toString());
            }
            speedImage.setVisibility(View.VISIBLE);
            speedText.setVisibility(View.VISIBLE);
            speedText.setText(getResources().getString(R.string.fragment_heater_dashboard_heat_level_txt, speed));
        }
        else {
            speedImage.setVisibility(View.INVISIBLE);
            speedText.setVisibility(View.INVISIBLE);
        }

        // operation mode
        if (modeConfig != null) {
            try {
                // The adapter is updated before mode is read, so a state without a "mode" key
                // still refreshes the mode buttons. The thrown exception then leaves the level
                // display visible.
                modesAdapter.setState(settings);
                // any mode other than 0 hides the level display
                int mode = settings.getInt("mode");
                if (mode != 0) {
                    speedImage.setVisibility(View.INVISIBLE);
                    speedText.setVisibility(View.INVISIBLE);
                }
            }
            catch (JSONException e) {
                Log.w(TAG, e.toString());
            }
        }

        if (timerConfig != null) {
            int time = 0;
            try {
                time = settings.getInt(timerConfig.getKey());
            } catch (JSONException e) {
                Log.w(TAG, e.toString());
            }
            if (time == 0) {
                timerLayout.setVisibility(View.INVISIBLE);
            } else {
                timerLayout.setVisibility(View.VISIBLE);
                // The stored value is divided by 3600 and truncated. Example: 5400 shows 1, and
                // 1800 shows 0 even though the layout is visible because the value is nonzero.
                timeText.setText(getString(R.string.heater_dash_timer, time / 3600));
            }
            if (timerConfig != null) {
                timerAdapter.updateState(settings);
            }
        }

        // Toggles are refreshed last and only when the functions adapter was built.
        if (!toggleConfigs.isEmpty()) {
            functionsAdapter.setState(settings);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment must be hosted by a DeviceBaseActivity, which supplies config, state and
        // applyStatus for every control.
        thingHost = (DeviceBaseActivity) getActivity();

        // Created before parsing so the isEmpty checks elsewhere work even when no config exists.
        toggleConfigs = new ArrayList<>();
        metricConfigs = new ArrayList<>();
        // parse dashboard config
        JSONObject thingConfig = null;
        JSONObject thingConfig1 = thingHost.readDeviceStatus();
        // A null config leaves every component field null, so onCreateView hides the mode,
        // functions and timer sections.
        if (thingConfig1 != null) {
            thingConfig = thingConfig1;
            Log.d(TAG, "thing config =" + thingConfig.toString());
        }

        if (thingConfig != null) {
            // Each top-level key is one component, and its type is compared case-insensitively. If
            // several keys share the mode, timer, power or levels type, the later one in iteration
            // order overwrites the earlier; toggles and metrics accumulate in their lists.
            Iterator<String> iterator = thingConfig.keys();
            while (iterator.hasNext()) {
                String configKey = iterator.next();
                try {
                    ComponentInfo componentInfo = new ComponentInfo(configKey,
                            thingConfig.getJSONObject(configKey));
                    if (componentInfo.getType().equalsIgnoreCase("mode")) {
                        modeConfig = new ModeConfig(configKey, thingConfig.getJSONObject(configKey));
                    } else if (componentInfo.getType().equalsIgnoreCase("toggle")) {
                        toggleConfig = new ToggleConfig(configKey, thingConfig.getJSONObject(configKey));
                        toggleConfigs.add(toggleConfig);
                    } else if (componentInfo.getType().equalsIgnoreCase("timer")) {
                        timerConfig = new TimerItem(configKey, thingConfig.getJSONObject(configKey));
                    } else if (componentInfo.getType().equalsIgnoreCase("power")) {
                        powerConfig = new PowerItem(configKey, thingConfig.getJSONObject(configKey));
                    }
                    // This is a second if chain, but a type string can equal at most one of these
                    // names, so each key still fills at most one field.
                    if (componentInfo.getType().equalsIgnoreCase("levels")) {
                        levelsConfig = new LevelSetting(configKey, thingConfig.getJSONObject(configKey));
                    } else if (componentInfo.getType().equalsIgnoreCase("metric")) {
                        metricConfig = new MetricItem(configKey, thingConfig.getJSONObject(configKey));
                        metricConfigs.add(metricConfig);
                    }
                } catch (JSONException e) {
                    Log.w(TAG, e.toString());
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_heater_dashboard,container,false);

        powerButtonLayout = view.findViewById(R.id.fragment_heater_dashboard_btnPower_linearLayout);
        timeText = view.findViewById(R.id.fragment_heater_dashboard_showTime_textView);

        // modes setup
        LinearLayout modeView = view.findViewById(R.id.fragment_heater_dashboard_heaterModes_linearLayout);
        // Without a mode component the whole mode section is removed and modesAdapter stays null,
        // which the modeConfig checks elsewhere rely on.
        if (modeConfig == null) {
            // hide view
            modeView.setVisibility(View.GONE);
        }
        else {
            RecyclerView modeRecyclerView = view.findViewById(R.id.fragment_heater_dashboard_modes_recyclerView);
            modeRecyclerView.setNestedScrollingEnabled(false);
            // The adapter starts from an empty state; real state arrives through updateDevice.
            // Mode picks go to setMode.
            modesAdapter = new ThingFunctionAdapter(thingHost, modeConfig, new JSONObject(),
                    new ThingFunctionAdapter.OnModeSelectedListener() {
                        @Override
                        public void onModeSelected(int menu) {
                            setMode(menu);
                        }
                    });
            modeRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false));
            modeRecyclerView.setAdapter(modesAdapter);
        }

        // functions setup
        LinearLayout functionsView = view.findViewById(R.id.fragment_heater_dashboard_functions_linearLayout);
        // toggleConfig holds the last parsed toggle, so it is non-null exactly when toggleConfigs
        // has entries.
        if (toggleConfig == null) {
            // hide view
            functionsView.setVisibility(View.GONE);
        }
        else {
            RecyclerView functionsRecyclerView = view.findViewById(R.id.fragment_heater_dashboard_functions_recyclerView);
            functionsRecyclerView.setNestedScrollingEnabled(false);
            // One adapter covers every toggle config, and each switch change goes to setToggle
            // with that toggle's key.
            functionsAdapter = new ToggleAdapter(thingHost, toggleConfigs, new JSONObject(), new ToggleAdapter.ToggleAdapterListener() {
                @Override
                public void onToggleChange(String key, boolean checked) {
                    setToggle(key, checked);
                }
            });
            functionsRecyclerView.setLayoutManager(new LinearLayoutManager(thingHost));
            functionsRecyclerView.setAdapter(functionsAdapter);
        }

        // timers setup
        LinearLayout scheduleLayout = view.findViewById(R.id.fragment_heater_dashboard_thingSchedule_layout);
        timerLayout = view.findViewById(R.id.fragment_heater_dashboard_timer_linearLayout);
        // Both the timer choices and the running-timer display are removed. resetUi touches
        // timerLayout only when timerConfig is set, so the layout stays gone.
        if (timerConfig == null) {
            scheduleLayout.setVisibility(View.GONE);
            timerLayout.setVisibility(View.GONE);
        }
        else {
            RecyclerView timerRecyclerView = view.findViewById(R.id.fragment_heater_dashboard_Timer_recyclerView);
            timerRecyclerView.setNestedScrollingEnabled(false);
            // Timer picks go to setTimer, which treats a repeated pick as a cancel.
            timerAdapter = new FanTimerAdapter(thingHost, timerConfig, new JSONObject(),
                    new FanTimerAdapter.TimerListener() {
                        @Override
                        public void onTimerSelected(int menu) {
                            setTimer(menu);
                        }
                    });
            timerRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false));
            timerRecyclerView.setAdapter(timerAdapter);
        }


        powerButton = view.findViewById(R.id.fragment_heater_dashboard_powerOnOff);
        speedText = view.findViewById(R.id.fragment_heater_dashboard_speed_textView);
        timeText = view.findViewById(R.id.fragment_heater_dashboard_showTime_textView);
        heaterImage = view.findViewById(R.id.fragmentHeaterDashIv);
        speedImage = view.findViewById(R.id.fragment_heater_dashboard_Speed_imageView);
        feedbackLayout  = view.findViewById(R.id.fragment_heater_dashboard_feedbackLayout);
        powerOffText  = view.findViewById(R.id.fragment_heater_dashboard_powerOff_textView);
        // Flips the power key between 0 and 1 based on the thing model at click time, not on what
        // the screen shows.
        powerButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject state = new JSONObject();
                JSONObject thingState;
                try {
                    thingState = thingHost.getThingModel().toJson();
                }
                catch (JSONException | NullPointerException e) {
                    Log.w(TAG, e.toString());
                    // With no readable state the fallback is an empty object, so the click below
                    // sends power on.
                    thingState = new JSONObject();
                }
                try {
                    // A missing power key counts as off, so the first click sends 1.
                    if (thingState.optInt(powerConfig.getKey(), 0) == 0) {
                        state.put(powerConfig.getKey(), 1);
                    }
                    else {
                        state.put(powerConfig.getKey(), 0);
                    }
                    thingHost.applyStatus(state);
                } catch (JSONException e) {
                    Log.w(TAG, e.toString());
                }
            }
        });

        increaseButton = view.findViewById(R.id.fragment_heater_dashboard_SpeedIncrease_button);
        // Reads the max bound and the current level afresh on each click; a missing level counts
        // as 0. Example: max 3 and level 3 gives 4, which shows the toast and sends nothing, while
        // level 2 sends level 3.
        increaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject state = new JSONObject();

                try {
                    if (levelsConfig == null) return;
                    int range = levelsConfig.getRange().getInt("max");
                    int speed = thingHost.getDeviceStatus().optInt(levelsConfig.getKey(), 0) + 1;
                    if (speed > range) {
                        thingHost.showToast(R.string.fragment_heater_dashboard_Max_level, Toast.LENGTH_SHORT);
                    }
                    else {
                        state.put(levelsConfig.getKey(), speed);
                        // to get out of any mode
                        if (modeConfig != null) {
                            // Sent in the same payload as the level so the device leaves its mode
                            // in one update.
                            state.put(modeConfig.getKey(), 0);
                        }
                        thingHost.applyStatus(state);
                    }
                } catch (JSONException e) {
                    Log.w(TAG, e.toString());
                }
            }
        });

        decreaseButton = view.findViewById(R.id.fragment_heater_dashboard_SpeedDecrease_button);
        // Uses the min bound. A step below it is ignored silently, with no toast. Example: min 1
        // and level 1 gives 0, so nothing is sent, while level 2 sends level 1 and mode 0.
        decreaseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                JSONObject state = new JSONObject();

                try {
                    if (levelsConfig == null) return;
                    int range = levelsConfig.getRange().getInt("min");
                    int speed = thingHost.getDeviceStatus().optInt(levelsConfig.getKey(), 0) - 1;
                    if (speed >= range) {
                        state.put(levelsConfig.getKey(), speed);
                        // to get out of any mode
                        if (modeConfig != null) {
                            state.put(modeConfig.getKey(), 0);
                        }
                        thingHost.applyStatus(state);
                    }
                } catch (JSONException e) {
                    Log.w(TAG, e.toString());
                }
            }
        });

        return view;
    }
}
