/*
 * Shows one fan device's dashboard and sends the user's commands back as JSON through the hosting
 * activity's applyStatus. onCreate reads the stored device description to work out which features
 * exist. It picks the legacy parsing for config version "0" and the typed parsing otherwise, and
 * also collects fan, dimmer and light entries from a "components" array. onCreateView builds
 * either the classic speed, mode, timer and function widgets, or component views when a fan
 * component exists. updateDevice repaints those views from each new state, so the view fields must
 * exist before it runs. Every command is written either with flat "name.key" keys when
 * prefixedKeys is set (bridge devices) or as nested {"name": {"key": v}} objects.
 */
package fan.dashboard;

import android.widget.Toast;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.DashboardFragment;
import app.dashboard.FanTimerAdapter;
import app.dashboard.FeatureDescAdapter;
import app.dashboard.FeatureDescItem;
import app.dashboard.ThingFunctionAdapter;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.github.anastr.speedviewlib.SpeedView;
import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.base.CustomView;
import com.galvoza.base.DeviceBaseActivity;
import com.galvoza.db.AppDatabase;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.smartthings.things.ui.GroupDashboardActivity;
import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.rrkabel.smart.R;

import device.route.MetricsPoller;

import widgets.DimmerComponentView;
import widgets.FanComponentView;
import widgets.LightComponentView;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import logging.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;
import w9.PendingRequest;

import z9.ComponentInfo;
import z9.DimmerConfig;
import z9.FanSpeedConfig;
import z9.LightConfig;
import z9.MetricItem;
import z9.ModeConfig;
import z9.PowerItem;
import z9.TimerItem;
import z9.ToggleConfig;

/**
 * Extends DashboardFragment and overrides updateDevice. The fields below are filled in onCreate
 * and onCreateView and are then read by updateDevice and by every command method.
 */
public  class FanDashboardFragment extends DashboardFragment {
    private ImageButton powerIcon;
    private RelativeLayout humidityLayout, temperatureLayout ;
    private LinearLayout powerButton;
    private DeviceBaseActivity activity;
    private RecyclerView modesRecyclerView,functionsRecyclerView;
    private TextView timerText,speedText,wattageText;
    /**
     * Set only for configs whose version is not "0" and whose entry has type "mode". The legacy
     * type "mode" entry goes to legacyModeConfig instead. Either one being non-null decides
     * whether modeAdapter is built.
     */
    private ModeConfig modeConfig;
    private ComponentInfo legacyModeConfig;
    /**
     * Holds the last toggle entry parsed. setupFunctionList only checks it for null, which means
     * "at least one toggle exists". The full set is in toggleConfigs.
     */
    private ToggleConfig toggleConfig;
    /**
     * Legacy speed entry, taken from the top-level key "fspd". Its getValues list is the set of
     * speeds the step buttons may reach.
     */
    private ComponentInfo speedConfig;
    /**
     * Created empty in onCreate before any early return, so the isEmpty checks in updateDevice and
     * the enable/disable methods meet an empty list rather than null.
     */
    private List<ToggleConfig> toggleConfigs;
    private ToggleAdapter functionsAdapter;

    private ThingFunctionAdapter modeAdapter;
    /**
     * Typed "fanSpeed" entry. Its range "max" and "min" bound the slider, the dial and the step
     * buttons.
     */
    private FanSpeedConfig fanSpeedConfig;
    private Button speedUpButton,speedDownButton;
    private RecyclerView timerRecyclerView;
    private TimerItem timerConfig;
    private FanTimerAdapter timerAdapter;
    /**
     * Last metric entry parsed. A non-null value means at least one metric exists; all of them are
     * kept in metricConfigs.
     */
    private MetricItem metricConfig;
    /**
     * Legacy "metrics" entry. It only sets the first visibility of the temperature and humidity
     * rows in onCreateView.
     */
    private ComponentInfo metricsConfig;
    /**
     * Created in onCreate only for a single thing with metrics. onResume starts it and onPause
     * stops it.
     */
    private MetricsPoller metricsTracker;
    private TextView temperatureText,humidityText;
    private List<MetricItem> metricConfigs;
    private LinearLayout timerLayout;
    private RelativeLayout feedbackLayout;
    private SpeedView speedView;
    private CustomView speedControl;
    /**
     * One field shared by the feature-info, timer and rename dialogs. Each show method overwrites
     * it, so the dismiss handlers always close the dialog opened most recently.
     */
    private Dialog shownDialog;
    private PowerItem powerConfig;
    /**
     * True when the typed "power" entry has the value "master". Power is then read through
     * getPowerStatus, and togglePower uses that device-resolved value instead of "pow".
     */
    private boolean masterPower;
    private FanComponentView fanComponent;
    private DimmerComponentView dimmerComponent;
    /**
     * The "fan" element of the "components" array. A non-null value switches the whole fragment to
     * component mode: component views are built and applyFanState drives them.
     */
    private JSONObject fanComponentJson;
    private DimmerConfig dimmerConfig;
    private String fanLabel;
    /**
     * Copied from the device's isBridge flag in onCreate. true selects flat "name.key" keys; false
     * selects nested objects.
     */
    private boolean prefixedKeys;
    /**
     * Legacy fixed timer choices of 1, 2, 4 and 6 hours, stored as seconds (3600, 7200, 14400,
     * 21600).
     */
    private List<Map<String, String>> timerOptions;
private LightConfig lightConfig;
    private LightComponentView lightComponent;

    @Override
    public void onPause() {
        // Stops metric polling while the fragment is off screen. onResume restarts it.
        if(metricsTracker != null) {
            metricsTracker.stop();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Group dashboards are always shown as online. Any other activity is cast to
        // ThingDashboardActivity to read its online flag.
        if (activity instanceof GroupDashboardActivity) {
            showOfflineMessage(true,activity.getDeviceName());
        } else {
            showOfflineMessage(((ThingDashboardActivity) activity).isOnline(), activity.getDeviceName());
        }

        // Repaints from the activity's cached model first, so the screen is current before polling
        // or a state request returns.
        updateDevice(activity.getThingModel());

        // With metrics the poller handles refreshing. Otherwise a single thing gets one state
        // request through the connection manager.
        if(metricsTracker != null) {
            metricsTracker.start();
        } else if (activity instanceof ThingDashboardActivity) {
            IACEApp.getInstance().getConnectionManager().requestState(((ThingDashboardActivity) activity).getDevice().getUdid());
        }
    }

    @Override
    public void updateDevice(DeviceState deviceMode) {
        // Called from onResume and from outside; a detached fragment or a missing model just
        // returns.
        if (activity == null || deviceMode == null) {
            return;
        }
        JSONObject setting;
        JSONObject model;

        try {
            // setting and model both come from the same toJson call. A failure in either leaves an
            // empty object, so every later read falls back to its default.
            setting = deviceMode.toJson();
            Logger2.info("setting is the : %s", setting);
        } catch (JSONException | NullPointerException e) {
            setting = new JSONObject();
            Logger2.info(e.toString());
        }
        try {
            model = deviceMode.toJson();
            Logger2.info("data is the : %s", model);
        } catch (JSONException | NullPointerException e) {
            model = new JSONObject();
            Logger2.info(e.toString());
        }

        // Clears the icon, readings, speed and indicators first, so any early return below leaves
        // a neutral screen. It needs the views from onCreateView.
        resetFeatureViews();
        Resources resources = null;

        Context context = getContext();
        if (context != null) {
            resources = context.getResources();
        } else {
            Logger2.info("Context lost");
        }
        if (resources == null) {
            return;
        }
        // Legacy version "0" devices stop here after the reset. The state-driven code below only
        // serves typed configs.
        if (activity.getConfigVersion().equalsIgnoreCase("0")) {
            return;
        }
        // A missing "pow" leaves power at 0, which the classic branch below treats as off.
        int power = 0;
        try {
            power = setting.getInt("pow");
        } catch (JSONException e) {
            Logger2.info(e.toString());
        }

        // Component mode: fan, dimmer and light each read their own part of the state, then the
        // power icon is set from getPowerStatus and the method returns before the classic branch.
        if (fanComponentJson != null) {
            applyFanState(setting, model);
            applyDimmerState(setting);
            applyLightState(setting);
            if (masterPower) {

                // -1 means the activity is gone or finishing. Controls are then left visible and
                // the icon is not touched. setControlsVisible(true) changes nothing; only the
                // false case hides views.
                int status = getPowerStatus(setting);
                if (status == -1) {
                    setControlsVisible(true);
                } else if (status == 0) {
                    updatePowerIcon(false);
                    setControlsVisible(false);
                } else {
                    updatePowerIcon(true);
                    setControlsVisible(true);
                }
            }else {
                // Without master power only 0 counts as off, so -1 falls into the on branch.
                int status = getPowerStatus(setting);
                if (status == 0) {
                    updatePowerIcon(false);
                    setControlsVisible(false);
                } else {
                    updatePowerIcon(true);
                    setControlsVisible(true);
                }
            }
            return;
        }

        // Classic branch. When power is off, the readings are hidden and the speed, mode, timer
        // and function controls are disabled together.
        if (power == 0) {
            updatePowerIcon(false);
            setControlsVisible(false);
            disableControls();
        } else {
            updatePowerIcon(true);
            setControlsVisible(true);
            enableControls();
            if (fanSpeedConfig != null) {
                // A missing speed key shows speed 0, which hides the speed text.
                int speed = 0;
                try {
                    speed = setting.getInt(fanSpeedConfig.getKey());
                } catch (JSONException e) {
                    Logger2.info(e.toString());
                }
                updateFanSpeedDisplay(speed);
            } else {
                updateFanSpeedDisplay(0);
            }
            if (modeConfig != null) {
                modeAdapter.setState(setting);
            }
            if (timerConfig != null) {
                try {
                    // Remaining time comes from "rtimer" in a fresh toJson; 0 hides the timer row.
                    updateTimerDisplay(deviceMode.toJson().optInt("rtimer", 0));
                } catch (JSONException e) {
                    Logger2.logException(e);
                }
                // Marks which timer option matches the current state.
                timerAdapter.updateState(setting);
            }
            if (metricConfig != null) {
                temperatureLayout.setVisibility(View.VISIBLE);
                humidityLayout.setVisibility(View.VISIBLE);
                try {
                    // Readings come from the activity's current model. Any missing key or
                    // non-numeric value ends the whole loop in the catch below, so later metrics
                    // keep their reset text.
                    JSONObject data = activity.getThingModel().toJson();
                    for (MetricItem metric : metricConfigs) {
                        if (metric.getKey().contains("temperature")) {
                            String temp = data.getString(metric.getKey());
                            // Bounds come from the metric's config, else from its range, else stay
                            // 0. With neither max set, max is 0 and every reading above min fails,
                            // so "-" is shown.
                            int max = 0;
                            int min = 0;
                            if (metric.getConfig().has("max")) {
                                max = metric.getConfig().optInt("max", 0);
                            } else if (metric.getRange().has("max")) {
                                max = metric.getRange().optInt("max", 0);
                            }
                            if (metric.getConfig().has("min")) {
                                min = metric.getConfig().optInt("min", 0);
                            } else if (metric.getRange().has("min")) {
                                min = metric.getRange().optInt("min", 0);
                            }
                            // The lower bound is exclusive and the upper inclusive. With min 0 and
                            // max 50, "0" shows "-" and "50" shows "50 °C". A reading that is not a
                            // number ends the loop in the catch below, like a missing key.
                            if (Double.parseDouble(temp) > min && Double.parseDouble(temp) <= max) {
                                temperatureText.setText(temp + " °" + "C");
                            } else {
                                temperatureText.setText("-");
                            }
                        } else if (metric.getKey().contains("humidity")) {
                            // Same bounds rule as temperature. With min 0 and max 100, "45" shows
                            // "45 %" and "0" shows "-".
                            String humidity = data.getString(metric.getKey());
                            int max = 0;
                            int min = 0;
                            if (metric.getConfig().has("max")) {
                                max = metric.getConfig().optInt("max", 0);
                            } else if (metric.getRange().has("max")) {
                                max = metric.getRange().optInt("max", 0);
                            }
                            if (metric.getConfig().has("min")) {
                                min = metric.getConfig().optInt("min", 0);
                            } else if (metric.getRange().has("min")) {
                                min = metric.getRange().optInt("min", 0);
                            }
                            if (Double.parseDouble(humidity) > min && Double.parseDouble(humidity) <= max) {
                                humidityText.setText(humidity + " " + "%");
                            } else {
                                humidityText.setText("-");
                            }
                        }
                    }
                } catch (JSONException | NumberFormatException e) {
                    Logger2.info(e.toString());
                }
            } else {
                humidityLayout.setVisibility(View.INVISIBLE);
                temperatureLayout.setVisibility(View.INVISIBLE);
            }
            // functionsAdapter exists whenever toggleConfigs is non-empty, because both come from
            // the same toggle entries.
            if (!toggleConfigs.isEmpty()) {
                functionsAdapter.setState(setting);
            }
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The hosting activity must be a DeviceBaseActivity; it is cast once and kept for all
        // later calls.
        activity = (DeviceBaseActivity) getActivity();
        toggleConfigs = new ArrayList<>();
        metricConfigs = new ArrayList<>();
        // Each top-level key describes one feature. A "components" value is an array, so
        // getJSONObject throws for it and the catch skips it; the array is read separately
        // afterwards.
        JSONObject data = activity.readDeviceStatus();
        // An empty description leaves every config null, prefixedKeys false and no poller, so the
        // fragment shows only the always-present views.
        if (data == null || data.length() == 0) {
            return;
        }
        Logger2.debug(String.valueOf(data));

        Iterator<String> iterator = data.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            try {
                ComponentInfo componentInfo = new ComponentInfo(key, data.getJSONObject(key));
                // Legacy version "0": entries are sorted by type, except speed and metrics, which
                // are found by key name. Later entries of the same kind overwrite earlier ones,
                // except toggles, which accumulate.
                if (activity.getConfigVersion().equalsIgnoreCase("0")) {

                    if (componentInfo.getType().equalsIgnoreCase("mode")) {
                        legacyModeConfig = componentInfo;
                    } else if (componentInfo.getType().equalsIgnoreCase("toggle")) {
                        toggleConfig = new ToggleConfig(key, data.getJSONObject(key));
                        toggleConfigs.add(toggleConfig);
                    } else if (componentInfo.getType().equalsIgnoreCase("timer")) {
                        // A legacy timer entry carries no options of its own, so the fixed 1/2/4/6
                        // hour list in seconds is built here.
                        timerOptions = new ArrayList<>();
                        Map<String, String> timeOption1 = new HashMap<>();
                        timeOption1.put("name", "1hr");
                        timeOption1.put("value", String.valueOf(3600));
                        Map<String, String> timeOption2 = new HashMap<>();
                        timeOption2.put("name", "2hr");
                        timeOption2.put("value", String.valueOf(7200));
                        Map<String, String> timeOption3 = new HashMap<>();
                        timeOption3.put("name", "4hr");
                        timeOption3.put("value", String.valueOf(14400));
                        Map<String, String> timeOption4 = new HashMap<>();
                        timeOption4.put("name", "6hr");
                        timeOption4.put("value", String.valueOf(21600));
                        timerOptions.add(timeOption1);
                        timerOptions.add(timeOption2);
                        timerOptions.add(timeOption3);
                        timerOptions.add(timeOption4);
                    } else if (key.equalsIgnoreCase("fspd")) {
                        speedConfig = componentInfo;
                    } else {
                        if (key.equalsIgnoreCase("metrics")) {
                            metricsConfig = componentInfo;
                        }
                    }
                } else {

                    // Typed configs: each type string selects a model class. Toggles and metrics
                    // accumulate in their lists; every other kind keeps the last entry seen.
                    if (componentInfo.getType().equalsIgnoreCase("mode")) {
                        modeConfig = new ModeConfig(key, data.getJSONObject(key));
                    } else if (componentInfo.getType().equalsIgnoreCase("toggle")) {
                        toggleConfig = new ToggleConfig(key, data.getJSONObject(key));
                        toggleConfigs.add(toggleConfig);
                    } else if (componentInfo.getType().equalsIgnoreCase("timer")) {
                        timerConfig = new TimerItem(key, data.getJSONObject(key));
                    } else if (componentInfo.getType().equalsIgnoreCase("power")) {
                        powerConfig = new PowerItem(key, data.getJSONObject(key));
                        // The power entry's value decides masterPower; any value other than
                        // "master" (case-insensitive) leaves it false.
                        masterPower = (componentInfo.getValue().equalsIgnoreCase("master"));
                    }
                    if (componentInfo.getType().equalsIgnoreCase("fanSpeed")) {
                        fanSpeedConfig = new FanSpeedConfig(key, data.getJSONObject(key));
                    } else if (componentInfo.getType().equalsIgnoreCase("metric")) {
                        metricConfig = new MetricItem(key, data.getJSONObject(key));
                        metricConfigs.add(metricConfig);
                    }

                }
            } catch (JSONException e) {
                Logger2.logException(e);
            }
        }
        // Reads the component array. A missing or non-array value is treated as empty.
        if(data.has("components")) {
            JSONArray componentsArray = data.optJSONArray("components");
            if (componentsArray == null) {
                componentsArray = new JSONArray();
            }

            for (int i = 0; i < componentsArray.length(); i++) {
                try {
                    JSONObject component = componentsArray.getJSONObject(i);
                    String componentType = component.optString("type", "");

                    // The last "fan" element wins. Dimmer and light elements need a "name",
                    // otherwise getString throws and that element is skipped after logging.
                    if (componentType.equalsIgnoreCase("fan")) {
                        fanComponentJson = component;
                    } else if (componentType.equalsIgnoreCase("dimmer")) {
                        dimmerConfig = new DimmerConfig(
                                component.getString("name"),
                                component
                        );
                    } else if (componentType.equalsIgnoreCase("light")) {
                        lightConfig = new LightConfig(
                                component.getString("name"),
                                component
                        );
                    }
                } catch (JSONException e) {
                    Logger2.logException(e);
                }
            }
        }
        // Bridges get flat keys. Group dashboards always get nested keys.
        prefixedKeys = false;
        if (activity instanceof ThingDashboardActivity) {
            prefixedKeys = ((ThingDashboardActivity) activity).getDevice().isBridge();
        }
        // Polling is set up only for a single thing that has typed metrics.
        if (activity instanceof ThingDashboardActivity && metricConfigs != null && !metricConfigs.isEmpty()) {
            metricsTracker = new MetricsPoller(((ThingDashboardActivity) activity).getDevice().getUdid());
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_fan_dashboard, container, false);
        powerButton = view.findViewById(R.id.fragment_fan_dashboard_btnPower_linearLayout);
        timerText = view.findViewById(R.id.fragment_fan_dashboard_showTime_textView);
        powerIcon = view.findViewById(R.id.fragment_fan_dashboard_powerOnOff);
        // The power row flips power through togglePower. performClick on it is also used by the
        // slider and the step-down button.
        powerButton.setOnClickListener(view1 -> togglePower(view1));
        feedbackLayout= view.findViewById(R.id.fragment_fan_dashboard_feedbackLayout);

        humidityLayout = view.findViewById(R.id.fragment_fan_dashboard_humidityLayout);
        temperatureLayout = view.findViewById(R.id.fragment_fan_dashboard_tempratureLayout);
        temperatureText = view.findViewById(R.id.fragment_fan_dashboard_tempValue);
        humidityText = view.findViewById(R.id.fragment_fan_dashboard_humidityValue_textView);
        // Starts from the legacy metrics entry only. updateDevice later shows or hides the rows
        // from typed metrics.
        if (metricsConfig == null) {
            temperatureLayout.setVisibility(View.INVISIBLE);
            humidityLayout.setVisibility(View.INVISIBLE);
        } else {
            temperatureLayout.setVisibility(View.VISIBLE);
            humidityLayout.setVisibility(View.VISIBLE);
        }
        speedText = view.findViewById(R.id.fragment_fan_dashboard_speed_textView);
        timerText = view.findViewById(R.id.fragment_fan_dashboard_showTime_textView);
        wattageText=view.findViewById(R.id.fragment_fan_speed_wattage_tv);
        timerLayout = view.findViewById(R.id.fragment_fan_dashboard_timer_linearLayout);
        speedView = view.findViewById(R.id.fan_speed_view);
        speedControl = view.findViewById(R.id.fan_speed_control_with_seekbar);
        // Configures the dial as a bare needle gauge: no tremble, no unit text, no coloured
        // sections and zero arc width.
        speedView.setWithTremble(false);
        speedView.setUnit("");
        speedView.clearSections();
        speedView.setSpeedometerWidth(0);
        // Skipped without a fanSpeed entry (a fan of components only). A
        // missing "max" is rethrown as RuntimeException. The tick count is max + 1 so ticks cover
        // 0 to max: max 5 gives 6 ticks.
        int maxValue = 0;
        if (fanSpeedConfig != null) try {
            maxValue = fanSpeedConfig.getRange().getInt("max");
            speedView.setMinMaxSpeed(0, maxValue);
            speedControl.setMax(maxValue);
            speedView.setTickNumber(maxValue+1);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // Only onStopTrackingTouch sends a command, so dragging the slider produces one speed
        // change when it is released, not one per step.
        speedControl.setOnSeekBarChangeListener(new CustomView.SeekBarListener() {
            @Override
            public void onStopTrackingTouch(CustomView customView) {
                int progress = customView.getProgress();
                setFanSpeedFromSlider(progress);

            }

            @Override
            public void onStartTrackingTouch(CustomView customView) {

            }

            @Override
            public void onProgressChanged(CustomView customView, int i, boolean b) {

            }
        });

        // Labels are the user's names keyed by component name. Group dashboards use an empty
        // object, so every component falls back to its configured label.
        JSONObject labels;
        if (activity instanceof ThingDashboardActivity) {
            labels = ((ThingDashboardActivity) activity).getDevice().getUserConfigJson();
        } else {
            labels = new JSONObject();
        }

        // Without a fan component the classic widgets are set up. These setup calls assign
        // modeAdapter, timerAdapter, functionsAdapter and the speed buttons, which the update and
        // enable methods use later.
        if (fanComponentJson == null) {
            setupSpeedControls(view);
            setupModeList(view);
            setupTimerList(view);
            setupFunctionList(view);
        } else {
            String fanName = fanComponentJson.optString("name");
            // A user-saved name for the fan takes precedence over the component's own "label".
            if (labels.has(fanName)) {
                fanLabel = labels.optString(fanName);
            } else {
                fanLabel = fanComponentJson.optString("label");
            }

            LinearLayout fanContainer = view.findViewById(R.id.fragment_fan_dashboard_fan_component_ll);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            params.addRule(RelativeLayout.BELOW, R.id.fragment_switchboard_components_ll);

            fanComponent = new FanComponentView(activity, fanComponentJson, activity.getDeviceStatus(), fanLabel);
            fanContainer.addView(fanComponent, params);
            fanContainer.setVisibility(View.VISIBLE);
            // Wires each fan view event to the matching sender: speed, power, named power, timer,
            // mode, timer dialog and rename dialog.
            fanComponent.setListeners(speed -> sendFanSpeed(speed), isOn -> sendFanPower(isOn), (key, isOn) -> sendNamedPower(key, isOn), timer -> setTimerValue(timer), mode -> sendFanMode(mode),() -> showFanTimerDialog(), () -> showFanNameDialog());
        }

        // Dimmer and light views are added on top of either layout, whenever their config exists.
        if (dimmerConfig != null) {
            LinearLayout dimmerContainer = view.findViewById(R.id.fragment_fan_dashboard_dimmer_component_ll);
            RelativeLayout.LayoutParams dimmerParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT
            );
            dimmerComponent = new DimmerComponentView(activity, dimmerConfig, labels);
            dimmerContainer.addView(dimmerComponent, dimmerParams);
            dimmerContainer.setVisibility(View.VISIBLE);
            dimmerComponent.setListeners((level, cfg) -> sendDimmerLevel(level, cfg), (isOn, cfg) -> sendDimmerPower(isOn, cfg), () -> showDimmerNameDialog());
        }
        if (lightConfig != null) {
            LinearLayout lightContainer = view.findViewById(R.id.fragment_fan_dashboard_light_component_ll);

            // Uses the user's label when one is saved under the light's name, else the config
            // label.
            String lightLabel = labels.has(lightConfig.getName()) ? labels.optString(lightConfig.getName(), "Light") :  lightConfig.getLabel();

            lightComponent = new LightComponentView(activity, lightConfig, lightLabel);
            lightContainer.addView(lightComponent);
            lightContainer.setVisibility(View.VISIBLE);
            lightComponent.setListeners(isOn -> sendLightPower(isOn), () -> showLightNameDialog());
        }
        ImageView info = view.findViewById(R.id.fragment_fan_dashboard_mode_info_icon);
        info.setOnClickListener((viewInfo) -> showFeatureInfo(viewInfo));

        return view;
    }

    /**
     * Writes one key of the fan object. isOn true gives {"fan.k": 1} when prefixed, or {"fan":
     * {"k": 1}} nested. The object name is always the literal "fan", not the component's name.
     */
    private void sendNamedPower(String key, boolean isOn) {
        JSONObject obj = new JSONObject();
        try {
            if (prefixedKeys) {
                obj.put("fan." + key, isOn ? 1 : 0);
            } else {
                JSONObject nested = new JSONObject();
                nested.put(key, isOn ? 1 : 0);
                obj.put("fan", nested);
            }
            activity.applyStatus(obj);
        } catch (JSONException e) {
            Logger2.error(e.toString());
        }
    }

    private void updateDimmerLabel(String label) {
        dimmerComponent.setDimerLabel(label);
    }

    /**
     * Precondition: dimmerComponent exists whenever dimmerConfig does, since onCreateView creates
     * both together.
     */
    private void applyDimmerState(JSONObject status) {
        if (dimmerConfig == null) {
            return;
        }

        int power = 0;
        int dimmer = 0;

        try {
            // Flat keys use the name from the view's dimmer feature config; nested keys use
            // dimmerConfig's name.
            if (prefixedKeys) {
                power = status.optInt(dimmerComponent.getFeatureConfigDimmer().getName() + ".pow", 0);
                dimmer = status.optInt(dimmerComponent.getFeatureConfigDimmer().getName() + ".dim", 0);
            } else {
                // A missing nested object throws before either value is read, so power and level
                // both stay 0.
                power = status.getJSONObject(dimmerConfig.getName()).optInt("pow", 0);
                dimmer = status.getJSONObject(dimmerConfig.getName()).optInt("dim", 0);
            }

        } catch (JSONException e) {
            Logger2.logException(e);
        }


        // With a power feature, power 0 shows off and locks the slider. Without one the slider
        // stays usable regardless of power.
        if (dimmerComponent.getFeatureConfigPower() != null) {
            dimmerComponent.setDimerPower(power != 0);
            if (power == 0) {
                dimmerComponent.disableSlider();
            } else {
                dimmerComponent.enableSlider();
            }
        } else {
            dimmerComponent.enableSlider();
        }
        dimmerComponent.setDimerProgress(dimmer);
    }

    private void updateFanLabel(String label) {
        // Keeps fanLabel in step with the view, so later dialogs and labels use the new name.
        fanComponent.setFanLabel(label);
        fanLabel = label;
    }

    // -----------------------------
    // Light Component
    // -----------------------------
    private void updateLightLabel(String label) {
        lightComponent.setLabel(label);
    }

    /**
     * A missing key or nested object leaves power 0, so the light shows off.
     */
    private void applyLightState(JSONObject setting) {
        if (lightConfig == null) return;

        int power = 0;
        try {
            if (prefixedKeys) {
                power = setting.optInt(lightConfig.getName() + ".pow", 0);
            } else {
                power = setting.getJSONObject(lightConfig.getName()).optInt("pow", 0);
            }
        } catch (JSONException e) {
            Logger2.logException(e);
        }

        lightComponent.setPower(power != 0);
    }

    /**
     * isOn true with name "l1" sends {"l1.pow": 1} when prefixed, or {"l1": {"pow": 1}} nested.
     */
    private void sendLightPower(boolean isOn) {
        JSONObject obj = new JSONObject();
        try {
            if (prefixedKeys) {
                obj.put(lightConfig.getName() + ".pow", isOn ? 1 : 0);
            } else {
                JSONObject nested = new JSONObject();
                nested.put("pow", isOn ? 1 : 0);
                obj.put(lightConfig.getName(), nested);
            }
            activity.applyStatus(obj);
        } catch (JSONException e) {
            Logger2.error(e.toString());
        }
    }


    /** Sends the dimmer level: {"d1.dim": n} or {"d1": {"dim": n}}. */
    private void sendDimmerLevel(int level, DimmerConfig config) {
        sendDimmerValue(config, "dim", level);
    }

    private void sendDimmerPower(boolean isOn, DimmerConfig config) {
        sendDimmerValue(config, "pow", isOn ? 1 : 0);
    }

    /**
     * Shared builder for dimmer commands: key is "dim" or "pow" and value is the level or 1/0.
     */
    private void sendDimmerValue(DimmerConfig config, String key, int value) {
        JSONObject obj = new JSONObject();
        try {
            if (prefixedKeys) {
                obj.put(config.getName() + "." + key, value);
            } else {
                obj.put(config.getName(), new JSONObject().put(key, value));
            }
            activity.applyStatus(obj);
        } catch (JSONException e) {
            Logger2.error(e.toString());
        }
    }

    /**
     * Steps run in order: power, timer, toggles, mode, speed. When power reads 0 the method clears
     * speed and timer, hides the controls and returns, so the later steps are skipped while the
     * fan is off.
     */
    private void applyFanState(JSONObject status, JSONObject model) {
        if (fanComponentJson == null) {
            return;
        }

        int value;
        int rtimer;

        // Without a fan power feature, power is not checked and every later step always runs.
        if (fanComponent.getFeatureConfigFanPower() != null) {
            if (prefixedKeys) {
                value = status.optInt("fan." + fanComponent.getFeatureConfigFanPower().getKey());
            } else {
                try {
                    // A missing nested "fan" object counts as power 0.
                    value = status.getJSONObject("fan").optInt(fanComponent.getFeatureConfigFanPower().getKey());
                } catch (JSONException e) {
                    value = 0;
                }
            }
            if (value == 0) {
                fanComponent.setFanPower(false);
                updateFanSpeedDisplay(0);
                updateTimerDisplay(0);
                fanComponent.hideControls();
                return;
            }
            fanComponent.setFanPower(true);
            fanComponent.showControls();
        }

        // value is the set timer and rtimer the remaining seconds. rtimer is read only in the
        // nested form, from model's "fan" object, so with flat keys the display shows the set
        // value.
        if (fanComponent.getTimerFeatureConfig() != null) {
            value = 0;
            rtimer = 0;
            if (prefixedKeys) {
                value = status.optInt("fan." + fanComponent.getTimerFeatureConfig().getKey(), 0);
            } else {
                try {
                    value = status.getJSONObject("fan").optInt(fanComponent.getTimerFeatureConfig().getKey(), 0);
                    rtimer = model.getJSONObject("fan").optInt("rtimer", 0);
                } catch (JSONException e) {
                    // ignore
                }
            }
            fanComponent.setTimer(value);
            // The remaining time is preferred when present. Set 7200 with 5400 remaining shows 1 h
            // 30 min; with remaining 0 the set 7200 shows 2 h.
            if (rtimer == 0) {
                updateTimerDisplay(value);
            } else {
                updateTimerDisplay(rtimer);
            }
        }

        if (fanComponent.getToggleConfig().size() > 0) {
            if (prefixedKeys) {
                // Flat keys are turned back into the fan's own keys: "fan.osc" becomes "osc" and
                // other keys are skipped. Only the part after the first dot is kept.
                JSONObject filteredStatus = new JSONObject();
                Iterator<String> iterator = status.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (!key.startsWith("fan.")) {
                        continue;
                    }
                    String[] components = key.split("\\.");
                    String keyToFilter = components[1];
                    try {
                        filteredStatus.put(keyToFilter, status.get(key));
                    } catch (JSONException e) {
                        // ignore
                    }
                }
                fanComponent.setToggleFunctionsState(filteredStatus);
            } else {
                try {
                    fanComponent.setToggleFunctionsState(status.getJSONObject("fan"));
                } catch (JSONException e) {
                    Logger2.warn(e);
                }
            }
        }

        // Mode state uses the same flat-to-nested filtering as the toggles above.
        if (fanComponent.getFeatureConfigMode() != null) {
            if (prefixedKeys) {
                JSONObject filteredStatus = new JSONObject();
                Iterator<String> iterator = status.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (!key.startsWith("fan.")) {
                        continue;
                    }
                    String[] components = key.split("\\.");
                    String keyToFilter = components[1];
                    try {
                        filteredStatus.put(keyToFilter, status.get(key));
                    } catch (JSONException e) {
                        // ignore
                    }
                }
                fanComponent.setMode(filteredStatus);
            } else {
                try {
                    fanComponent.setMode(status.getJSONObject("fan"));
                } catch (JSONException e) {
                    Logger2.logException(e);
                }
            }
        }

        // A missing speed key defaults to 1, not 0. A fan that is on therefore never shows speed 0
        // here.
        int speed = 1;
        if (fanComponent.getFeatureConfigFanSpeed() != null) {
            if (prefixedKeys) {
                speed = status.optInt("fan." + fanComponent.getFeatureConfigFanSpeed().getKey(), 1);
            } else {
                try {
                    speed = status.getJSONObject("fan").optInt(fanComponent.getFeatureConfigFanSpeed().getKey(), 1);
                } catch (JSONException e) {
                    // ignore
                }
            }
            fanComponent.setSpeed(speed);
        }
    }

    /**
     * Power uses the fan power feature's key. isOn false gives {"fan.k": 0} or {"fan": {"k": 0}}.
     */
    private void sendFanPower(boolean isOn) {
        JSONObject obj = new JSONObject();
        try {
            if (prefixedKeys) {
                obj.put("fan." + fanComponent.getFeatureConfigFanPower().getKey(), isOn ? 1 : 0);
            } else {
                JSONObject nested = new JSONObject();
                nested.put(fanComponent.getFeatureConfigFanPower().getKey(), isOn ? 1 : 0);
                obj.put("fan", nested);
            }
            activity.applyStatus(obj);
        } catch (JSONException e) {
            Logger2.error(e.toString());
        }
    }

    /**
     * Same key shapes as sendFanPower. applyStatus is outside the try, so it runs even if building
     * the object threw.
     */
    private void sendFanSpeed(int speed) {
        JSONObject obj = new JSONObject();
        try {
            if (prefixedKeys) {
                obj.put("fan." + fanComponent.getFeatureConfigFanSpeed().getKey(), speed);
            } else {
                JSONObject nested = new JSONObject();
                nested.put(fanComponent.getFeatureConfigFanSpeed().getKey(), speed);
                obj.put("fan", nested);
            }
        } catch (JSONException e) {
            Logger2.info(e.toString());
        }
        activity.applyStatus(obj);
    }

    /**
     * Routes through toggleValue, so choosing the timer already set sends 0 and cancels it. The
     * object name falls back to "fan" when the component has no name.
     */
    private void setTimerValue(int timer) {
        toggleValue(fanComponentJson.optString("name", "fan"), fanComponent.getTimerFeatureConfig().getKey(), timer);
    }

    private void showFanTimerDialog() {
        // The fan's key is used as the object name under which the dialog reads and writes
        // "timer".
        showTimerDialog(fanComponent.getFanKey(), fanComponent.getFanLabel());
    }

    private void showFanNameDialog() {
        showRenameDialog(fanComponent.getFanKey(), fanComponent.getFanLabel());
    }

    private void showDimmerNameDialog() {
        showRenameDialog(dimmerConfig.getName(), dimmerComponent.getDimerLabel());
    }

    private void showLightNameDialog() {
        showRenameDialog(lightConfig.getName(), lightComponent.getLabel());
    }

    private void showFeatureInfo(View view) {
        showFeatureDescriptions();
    }

    /**
     * Sends only when the chosen mode differs from the current one. A missing current value reads
     * as -1, so any non-negative mode is sent.
     */
    private void sendFanMode(int mode) {
        JSONObject obj = new JSONObject();
        try {
            JSONObject status = activity.getDeviceStatus();
            String modeKey = fanComponent.getFeatureConfigMode().getKey();
            int current;
            if (prefixedKeys) {
                current = status.optInt("fan." + modeKey, -1);
            } else {
                JSONObject fan = status.optJSONObject("fan");
                current = fan != null ? fan.optInt(modeKey, -1) : -1;
            }
            if (current != mode) {
                if (prefixedKeys) {
                    obj.put("fan." + fanComponent.getFeatureConfigMode().getKey(), mode);
                } else {
                    JSONObject nested = new JSONObject();
                    nested.put(fanComponent.getFeatureConfigMode().getKey(), mode);
                    obj.put("fan", nested);
                }
                activity.applyStatus(obj);
            }
        } catch (JSONException e) {
            Logger2.error(e.toString());
        }
    }

    /**
     * Builds modeAdapter from the legacy or typed mode entry and hides the section when neither
     * exists.
     */
    private void setupModeList(View view) {
        LinearLayout linearLayout = view.findViewById(R.id.fragment_fan_dashboard_fanModes_linearLayout);
        modesRecyclerView = view.findViewById(R.id.fragment_fan_dashboard_modes_recyclerView);
        modesRecyclerView.setNestedScrollingEnabled(false);
        boolean found = false;
        if (activity.getConfigVersion().equalsIgnoreCase("0") && legacyModeConfig != null) {
            found = true;
            modeAdapter = new ThingFunctionAdapter(activity, legacyModeConfig, new JSONObject(), (mode) -> selectLegacyMode(mode));
        } else if (modeConfig != null) {
            found = true;
            modeAdapter = new ThingFunctionAdapter(activity, modeConfig, new JSONObject(), (mode) -> selectModeValue(mode));
        }
        if (!found) {
            linearLayout.setVisibility(View.GONE);
        } else {
            linearLayout.setVisibility(View.VISIBLE);
            int span = 2;
            // Three columns when the mode count divides by 3, else two: 3 or 6 modes give 3
            // columns, 4 or 5 give 2.
            if (modeAdapter.getItemCount() % 3 == 0) {
                span = 3;
            }
            modesRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), span, GridLayoutManager.VERTICAL, false));
            modesRecyclerView.setAdapter(modeAdapter);
        }

    }

    /**
     * Writes the flat key "mode" and skips sending when it already equals the chosen value.
     */
    private void selectModeValue(int mode) {
        JSONObject obj = new JSONObject();
        try {
            if (activity.getDeviceStatus().optInt("mode", -1) != mode) {
                obj.put("mode", mode);
                activity.applyStatus(obj);
            }
        } catch (JSONException e) {
            Logger2.info(e.toString());
        }

    }

    /**
     * Legacy mode selection, with the same skip-if-equal rule on the flat "mode" key.
     */
    private void selectLegacyMode(int mode) {
        JSONObject obj = new JSONObject();
        try {
            if (activity.getDeviceStatus().optInt("mode", -1) != mode) {
                obj.put("mode", mode);
                activity.applyStatus(obj);
            }
        } catch (JSONException e) {
            Logger2.info(e.toString());
        }
    }

    /**
     * Each tap of a step button changes speed by exactly one.
     */
    private void onSpeedUpClicked(View v) {
        increaseSpeed(1);
    }

    private void onSpeedDownClicked(View v) {
        decreaseSpeed(1);
    }

    private void setupSpeedControls(View view) {
        LinearLayout linearLayout = view.findViewById(R.id.fragment_fan_dashboard_speed_linearLayout);
        RelativeLayout relativeLayout = view.findViewById(R.id.fragment_fan_dashboard_speed_control_rl);
        // Legacy shows the buttons when an "fspd" entry exists, typed configs when a fanSpeed
        // entry exists. Otherwise the method returns before binding the buttons, leaving them
        // null. disableControls and enableControls guard with the same speed-config check.
        if (activity.getConfigVersion().equalsIgnoreCase("0") && speedConfig != null) {
            relativeLayout.setVisibility(View.VISIBLE);
            linearLayout.setVisibility(View.VISIBLE);
        } else {
            if (fanSpeedConfig == null) {
                relativeLayout.setVisibility(View.GONE);
                linearLayout.setVisibility(View.GONE);
                return;
            } else {
                relativeLayout.setVisibility(View.VISIBLE);
                linearLayout.setVisibility(View.VISIBLE);
            }
        }
        speedUpButton = view.findViewById(R.id.fragment_fan_dashboard_SpeedIncrease_button);
        speedUpButton.setOnClickListener(View -> {
            onSpeedUpClicked(View);
        });
        speedDownButton = view.findViewById(R.id.fragment_fan_dashboard_SpeedDecrease_button);
        speedDownButton.setOnClickListener(this::onSpeedDownClicked);
    }

    private void setupTimerList(View view) {
        LinearLayout linearLayout = view.findViewById(R.id.fragment_fan_dashboard_thingSchedule_layout);
        // The timer section appears when a typed timer or the legacy fixed list exists.
        if (timerConfig == null && timerOptions == null) {
            linearLayout.setVisibility(View.GONE);
            timerLayout.setVisibility(View.GONE);
        } else {
            linearLayout.setVisibility(View.VISIBLE);
            timerLayout.setVisibility(View.VISIBLE);

            timerRecyclerView = view.findViewById(R.id.fan_widget_Timer_recyclerView);
            timerRecyclerView.setNestedScrollingEnabled(false);

            // The legacy adapter gets the fixed hour list; typed configs get the timer entry's own
            // options.
            if (activity.getConfigVersion().equalsIgnoreCase("0")) {
                timerAdapter = new FanTimerAdapter(activity, timerOptions, new JSONObject(), (timerValue) -> toggleTimer(timerValue));
            } else {
                timerAdapter = new FanTimerAdapter(activity, timerConfig, new JSONObject(), (timerValue) -> toggleTimer(timerValue));
            }
            timerRecyclerView.setLayoutManager(new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false));
            timerRecyclerView.setAdapter(timerAdapter);
        }
    }

    /**
     * Tapping the active timer cancels it: with "timer" 3600 set, tapping 3600 sends 0; any other
     * choice is sent as is.
     */
    private void toggleTimer(int timer) {
        JSONObject currentStatus = activity.getDeviceStatus();
        JSONObject obj = new JSONObject();
        try {
            if (currentStatus.optInt("timer", 0) == timer) {
                obj.put("timer", 0);
            } else {
                obj.put("timer", timer);
            }
            activity.applyStatus(obj);
        } catch (JSONException e) {
            Logger2.info(e.toString());
        }

    }

    private void setupFunctionList(View view) {
        LinearLayout linearLayout = view.findViewById(R.id.fragment_fan_dashboard_functions_linearLayout);
        // A non-null toggleConfig means at least one toggle was parsed; the adapter shows all of
        // toggleConfigs.
        if (toggleConfig == null) {
            linearLayout.setVisibility(View.GONE);
        } else {
            linearLayout.setVisibility(View.VISIBLE);
            functionsRecyclerView = view.findViewById(R.id.fragment_fan_dashboard_functions_recyclerView);
            functionsRecyclerView.setNestedScrollingEnabled(false);
            functionsAdapter = new ToggleAdapter(activity, toggleConfigs, new JSONObject(), (function, mStatus) -> sendToggle(function, mStatus));
            functionsRecyclerView.setLayoutManager(new LinearLayoutManager(activity));
            functionsRecyclerView.setAdapter(functionsAdapter);
        }
    }

    /**
     * Writes a flat key whatever the value of prefixedKeys: true sends 1, false sends 0.
     */
    private void sendToggle(String property, boolean value) {
        JSONObject obj = new JSONObject();
        try {
            if (value) {
                obj.put(property, 1);
            } else {
                obj.put(property, 0);
            }
            activity.applyStatus(obj);
        } catch (JSONException e) {
            Logger2.info(e.toString());
        }
    }

    /**
     * Always sends the flat "pow" key with the opposite of the current power. With master power
     * the device-resolved status replaces "pow", unless it is -1.
     */
    private void togglePower(View view) {
        JSONObject obj = new JSONObject();
        JSONObject data = activity.getDeviceStatus();
        int power = data.optInt("pow", 0);
        if (masterPower) {
            int status = getPowerStatus(data);
            if (status != -1) {
                power = status;
            }
        }
        try {
            if (power == 0) {
                obj.put("pow", 1);
            } else {
                obj.put("pow", 0);
            }
            activity.applyStatus(obj);
        } catch (JSONException e) {
            Logger2.info(e.toString());
        }
    }

    /**
     * Only the typed mode entry has descriptions. Its "labels" object maps mode keys to label
     * names, and each pair needs two string resources to appear.
     */
    private void showFeatureDescriptions() {
        if (modeConfig == null) {
            return;
        }
        List<FeatureDescItem> data = new ArrayList<>();
        try {
            JSONObject details = modeConfig.getConfig().getJSONObject("labels");
            Iterator<String> iterator = details.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                String value = details.getString(key);
                // A key k with value v needs both feature_mode_desc_k and app_thing_config_v.
                // getIdentifier returns 0 when one is missing, and that entry is skipped.
                int descResourceId = getResources().getIdentifier("feature_mode_desc_" + key, "string", getContext().getPackageName());
                int labelResourceId = getResources().getIdentifier("app_thing_config_" + value, "string", getContext().getPackageName());
                if (descResourceId == 0 || labelResourceId == 0) {
                    continue;
                }
                FeatureDescItem item = new FeatureDescItem(getString(labelResourceId), getString(descResourceId));
                data.add(item);

            }
        } catch (JSONException e) {
            return;
        }

        // No dialog opens when no entry had both resources or the labels object is missing.
        if (data.isEmpty()) {
            return;
        }
        shownDialog = new Dialog(activity);
        shownDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shownDialog.setCancelable(true);
        shownDialog.setContentView(R.layout.dialog_feature_desc);

        Window window = shownDialog.getWindow();
        if (window == null) {
            return;
        }
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        RecyclerView featureRecyclerView = shownDialog.findViewById(R.id.dialog_feature_desc_rv);
        featureRecyclerView.setLayoutManager(new LinearLayoutManager(shownDialog.getContext(), RecyclerView.VERTICAL, false));
        RecyclerView.Adapter<FeatureDescAdapter.FeatureDescViewHolder> featureDescAdapter = new FeatureDescAdapter(data);

        featureRecyclerView.setAdapter(featureDescAdapter);
        featureDescAdapter.notifyDataSetChanged();

        Button button = shownDialog.findViewById(R.id.dialog_feature_desc_btn);
        button.setOnClickListener(v -> dismissFeatureDialog(v));


        shownDialog.show();
    }

    /**
     * Converts the pickers to seconds: 2 h 15 min gives 2*3600 + 15*60 = 8100. 0 shows a toast and
     * keeps the dialog open.
     */
    private void setTimerFromPickers(NumberPicker hour, NumberPicker min, String deviceName, View v) {
        int hr = hour.getValue();
        int mins = min.getValue();
        hour.clearFocus();
        min.clearFocus();
        int totalSeconds = hr * 3600 + mins * 60;
        if (totalSeconds == 0) {
            activity.showToastText(activity.getString(R.string.dialog_time_select_time_txt), Toast.LENGTH_SHORT);
            return;
        }
        JSONObject obj = new JSONObject();
        try {
            // The timer is written under the given object name, either as "name.timer" or as
            // {"name": {"timer": s}}.
            if(prefixedKeys) {
                obj.put(deviceName + ".timer", totalSeconds);
            } else {
                JSONObject nested = new JSONObject();
                nested.put("timer", totalSeconds);
                obj.put(deviceName, nested);
            }
            activity.applyStatus(obj);
        } catch (JSONException e) {
            Logger2.error(e.toString());
        }

        if (shownDialog != null && shownDialog.isShowing()) {
            shownDialog.dismiss();
        }

    }

    /**
     * Opens the hour/minute picker for one component, seeded from its current "timer" value.
     */
    private void showTimerDialog(String deviceName, String title) {
        shownDialog = new Dialog(activity);
        shownDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shownDialog.setCancelable(true);
        shownDialog.setContentView(R.layout.dialog_switch_timer);

        Window window = shownDialog.getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        NumberPicker hour = shownDialog.findViewById(R.id.dialog_switch_timer_number_picker_hour);
        NumberPicker minute = shownDialog.findViewById(R.id.dialog_switch_timer_number_picker_min);
        TextView textViewTitle = shownDialog.findViewById(R.id.dialog_switch_timer_textView);
        RelativeLayout set = shownDialog.findViewById(R.id.dialog_switch_timer_set_relativeLayout);
        RelativeLayout reset = shownDialog.findViewById(R.id.dialog_switch_timer_reset_relativeLayout);
        textViewTitle.setText(title);

        // Hours go from 0 to 8 and minutes from 0 to 59. The change listeners below cap the total
        // at exactly 8 hours.
        hour.setMaxValue(8);
        hour.setMinValue(0);
        minute.setMaxValue(59);
        minute.setMinValue(0);

        JSONObject status = activity.getDeviceStatus();
        int seconds = 0;
        if (prefixedKeys) {
            // The flat value is read as a string and parsed as a whole number; a missing key gives
            // "0".
            seconds = Integer.parseInt(status.optString(deviceName + ".timer", "0"));
        } else {
            JSONObject obj = status.optJSONObject(deviceName);
            if (obj != null) {
                seconds = obj.optInt("timer", 0);
            }
        }
        // A running timer splits into pickers: 5400 gives 1 h 30 min and makes Reset visible. 0
        // hides Reset.
        if (seconds != 0) {
            int hr = seconds/3600;
            int min = (seconds%3600)/60;
            hour.setValue(hr);
            minute.setValue(min);
            reset.setVisibility(View.VISIBLE);
        } else {
            hour.setValue(0);
            minute.setValue(0);
            reset.setVisibility(View.GONE);
        }

        hour.setOnValueChangedListener((numberPicker, i, i1) -> onHourPickerChanged(minute,numberPicker, i, i1));
        minute.setOnValueChangedListener((numberPicker, i, i1) -> onMinutePickerChanged(hour, minute,numberPicker, i, i1));

        set.setOnClickListener(v -> setTimerFromPickers(hour, minute, deviceName, v));
        reset.setOnClickListener(v -> clearTimer(minute, hour, deviceName, v));

        shownDialog.show();
    }

    /**
     * When the hour picker is at 8, any minute change snaps back to 0, so 8:00 is the largest
     * time.
     */
    private static void onMinutePickerChanged(NumberPicker hour, NumberPicker minute,NumberPicker numberPicker, int i, int i1) {
        if (hour.getValue() == 8)
            minute.setValue(0);
    }

    /**
     * Moving the hour picker to 8 resets minutes to 0 for the same 8-hour cap.
     */
    private static void onHourPickerChanged(NumberPicker minute,NumberPicker numberPicker, int i, int i1) {
        if (i1 == 8) {
            minute.setValue(0);
        }
    }

    /**
     * Resets the pickers and sends timer 0 in the same key shape as setTimerFromPickers, then
     * closes the dialog.
     */
    private void clearTimer(NumberPicker minute, NumberPicker hour, String deviceName, View v) {
        minute.setValue(0);
        hour.setValue(0);
        JSONObject obj = new JSONObject();
        try {
            if(prefixedKeys) {
                obj.put(deviceName + ".timer", 0);
            } else {
                JSONObject nested = new JSONObject();
                nested.put("timer", 0);
                obj.put(deviceName, nested);
            }
            activity.applyStatus(obj);
        } catch (JSONException e) {
            Logger2.error(e.toString());
        }

        if (shownDialog != null && shownDialog.isShowing()) {
            shownDialog.dismiss();
        }
    }

    private void showRenameDialog(String componentName, String componentTitle) {
        // Renaming works only on a single thing: the field is cast to ThingDashboardActivity, and
        // this local hides the field for the rest of the method.
        ThingDashboardActivity activity = (ThingDashboardActivity)this.activity;
        shownDialog = new Dialog(activity);
        shownDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Not cancelable, so the dialog closes only through its buttons or after an update
        // attempt.
        shownDialog.setCancelable(false);
        shownDialog.setContentView(R.layout.dialog_update_component_name);
        Window window = shownDialog.getWindow();
        if (window == null) {
            return;
        }
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        Button dialog_http_update_button = shownDialog.findViewById(R.id.dialog_component_name_update_action_btn);

        Button dialog_name_change_cancel_btn = shownDialog.findViewById(R.id.dialog_component_name_cancel_action_btn);
        EditText editTextName = shownDialog.findViewById(R.id.dialog_component_name_et);
        editTextName.setText(componentTitle);

        dialog_http_update_button.setOnClickListener(v -> clickUpdateName(editTextName, dialog_http_update_button, dialog_name_change_cancel_btn, activity, componentName,v));
        dialog_name_change_cancel_btn.setOnClickListener(v -> dismissRenameDialog(v));
        shownDialog.show();
    }

    private void dismissFeatureDialog(View v) {
        shownDialog.dismiss();
    }

    /**
     * Runs before each repaint. Adapters are touched only when their config exists, matching the
     * conditions under which setup created them.
     */
    private void resetFeatureViews() {
        powerIcon.setColorFilter(Color.BLACK);
        temperatureLayout.setVisibility(View.INVISIBLE);
        humidityLayout.setVisibility(View.INVISIBLE);
        updateFanSpeedDisplay(0);
        if (legacyModeConfig != null || modeConfig != null) {
            modeAdapter.resetIndicators();
        }
        if (timerConfig != null || timerOptions != null) {
            timerAdapter.resetIndicators();
            updateTimerDisplay(0);
        }
    }

    /**
     * Takes seconds and drops leftover seconds: 5400 becomes 90 minutes, shown as 1 h 30 min; 7200
     * shows 2 h; 1800 shows 30 min. 0 hides the row.
     */
    private void updateTimerDisplay(int remainingTime) {
        if (remainingTime == 0) {
            timerLayout.setVisibility(View.INVISIBLE);
        } else {
            timerLayout.setVisibility(View.VISIBLE);
            int totalMinutes = remainingTime / 60;
            int hours = totalMinutes / 60;
            int minutes = totalMinutes - (hours * 60);
            if (hours == 0) {
                timerText.setText(getString(R.string.fan_dash_timer_minutes_left, minutes));
            } else if (minutes == 0) {
                timerText.setText(getString(R.string.fan_dash_timer_hours_left, hours));
            } else {
                timerText.setText(getString(R.string.fan_dash_timer, hours, minutes));
            }
        }
    }

    /**
     * Each group is disabled only when its config exists, because its buttons or adapter are
     * created under the same condition.
     */
    private void disableControls() {
        if (speedConfig != null || fanSpeedConfig != null) {
            speedDownButton.setEnabled(false);
            speedUpButton.setEnabled(false);
            speedControl.setIsTouchEnabled(false);
            wattageText.setVisibility(View.GONE);

        }
        if (legacyModeConfig != null || modeConfig != null) {
            modeAdapter.disableAll();
        }
        if (timerConfig != null || timerOptions != null) {
            timerAdapter.disableButtons();
        }
        if (!toggleConfigs.isEmpty()) {
            functionsAdapter.disableAll();
        }
    }

    /**
     * Mirrors disableControls and also shows the wattage text again.
     */
    private void enableControls() {
        if (speedConfig != null || fanSpeedConfig != null) {
            speedDownButton.setEnabled(true);
            speedUpButton.setEnabled(true);
            speedControl.setIsTouchEnabled(true);
            wattageText.setVisibility(View.VISIBLE);
        }
        if (legacyModeConfig != null || modeConfig != null) {
            modeAdapter.enableAll();
        }
        if (timerConfig != null || timerOptions != null) {
            timerAdapter.enableButtons();
        }
        if (!toggleConfigs.isEmpty()) {
            functionsAdapter.enableAll();
        }
    }

    /**
     * Returns -1 when the activity is gone or finishing. Groups read "pow" with 0 as default; a
     * thing resolves power through its device object.
     */
    private int getPowerStatus(JSONObject status) {
        DeviceBaseActivity activity = (DeviceBaseActivity) getActivity();
        if (activity == null || activity.isFinishing()) {
            return -1;
        }
        if (activity instanceof GroupDashboardActivity)
            return status.optInt("pow", 0);
        else
            return ((ThingDashboardActivity) activity).getDevice().resolvePowerState(status);

    }

    /**
     * Tints the power icon with the on or off colour resource.
     */
    private void updatePowerIcon(boolean status) {
        if (status) {
            powerIcon.setColorFilter(getResources().getColor(R.color.powerOnColor));
        } else {
            powerIcon.setColorFilter(getResources().getColor(R.color.powerOffColor));
        }
    }

    /**
     * A slider at 0 presses the power button, which flips power. Values outside the range's min
     * and max are ignored.
     */
    private void setFanSpeedFromSlider(int newSpeed) {
        JSONObject sendStatus = new JSONObject();
        try {
            if (fanSpeedConfig == null) {
                return;
            }
            if (newSpeed == 0) {
                powerButton.performClick();
                return;
            }
            int max, min;
            JSONObject dimensions = fanSpeedConfig.getRange();
            max = dimensions.getInt("max");
            min = dimensions.getInt("min");
            if (newSpeed > max || newSpeed < min) {
                return;
            }
            // A manual speed also writes 0 to the mode key when a mode exists. With max 5 and min
            // 1, releasing at 3 sends {speedKey: 3, modeKey: 0}.
            sendStatus.put(fanSpeedConfig.getKey(), newSpeed);
            if (modeConfig != null) {
                sendStatus.put(modeConfig.getKey(), 0);
            }
            activity.applyStatus(sendStatus);
        } catch (JSONException e) {
            Logger2.info(e.toString());
        }

    }

    /**
     * Legacy configs only accept speeds found in the "fspd" value list. Typed configs accept
     * anything up to the range max. Going past either limit shows the max-speed toast instead of
     * sending.
     */
    private void increaseSpeed(int value) {
        JSONObject sendStatus = new JSONObject();
        try {
            if (activity.getConfigVersion().equalsIgnoreCase("0")) {
                if (speedConfig == null) {
                    return;
                }
                List<Integer> speeds = speedConfig.getValues();
                if (speeds == null || speeds.isEmpty()) {
                    return;
                }
                int status = activity.getDeviceStatus().optInt("fspd", 0);
                int newSpeed = status + value;
                if (speeds.contains(newSpeed)) {
                    sendStatus.put("fspd", newSpeed);
                    sendStatus.put("mode", 0);
                    activity.applyStatus(sendStatus);
                } else {
                    activity.showToast(R.string.fragment_fan_dashboard_Max_Speed, Toast.LENGTH_SHORT);
                }

            } else {
                if (fanSpeedConfig == null) {
                    return;
                }
                int maxSpeed = fanSpeedConfig.getRange().getInt("max");
                int status = activity.getDeviceStatus().optInt(fanSpeedConfig.getKey(), 0);
                int newSpeed = status + value;
                // With max 5 and current 5, the new speed 6 fails this check and nothing is sent.
                if (newSpeed <= maxSpeed) {
                    sendStatus.put(fanSpeedConfig.getKey(), newSpeed);
                    if (modeConfig != null) {
                        sendStatus.put(modeConfig.getKey(), 0);
                    }
                    activity.applyStatus(sendStatus);
                } else {
                    activity.showToast(R.string.fragment_fan_dashboard_Max_Speed, Toast.LENGTH_SHORT);
                }
            }

        } catch (JSONException e) {
            Logger2.info(e.toString());
        }

    }

    /**
     * Stepping below the lowest allowed speed presses the power button instead. With min 1 and
     * current 1, the new speed 0 turns the fan off through togglePower.
     */
    private void decreaseSpeed(int value) {
        JSONObject sendStatus = new JSONObject();
        try {
            if (activity.getConfigVersion().equalsIgnoreCase("0")) {
                if (speedConfig == null) {
                    return;
                }
                List<Integer> speeds = speedConfig.getValues();
                if (speeds == null || speeds.isEmpty()) {
                    return;
                }
                int status = activity.getDeviceStatus().optInt("fspd", 0);
                int newSpeed = status - value;
                if (speeds.contains(newSpeed)) {
                    sendStatus.put("fspd", newSpeed);
                    sendStatus.put("mode", 0);
                    activity.applyStatus(sendStatus);
                } else {
                    powerButton.performClick();
                }
            } else {
                if (fanSpeedConfig == null) {
                    return;
                }
                int minSpeed = fanSpeedConfig.getRange().getInt("min");
                int status = activity.getDeviceStatus().optInt(fanSpeedConfig.getKey(), 0);
                int newSpeed = status - value;
                if (newSpeed >= minSpeed) {
                    sendStatus.put(fanSpeedConfig.getKey(), newSpeed);
                    if (modeConfig != null) {
                        sendStatus.put(modeConfig.getKey(), 0);
                    }
                    activity.applyStatus(sendStatus);
                } else {
                    powerButton.performClick();
                }

            }
        } catch (JSONException e) {
            Logger2.info(e.toString());
        }

    }

    /**
     * Speed above 0 moves the needle with no animation and sets the slider. Speed 0 resets only
     * the slider and hides the speed and wattage text, leaving the needle where it was.
     */
    private void updateFanSpeedDisplay(int speed) {
        String wattage = lookupWattage(speed);
        if (wattage == null) {
            wattageText.setVisibility(View.INVISIBLE);
        }
        if (speed > 0) {
            speedText.setVisibility(View.VISIBLE);
            speedText.setText(getResources().getString(R.string.fragment_dashboard_tv_feedbackView_speed, speed));
            wattageText.setText(getResources().getString(R.string.fragment_dashboard_tv_fan_voltage_value, wattage));
            speedView.speedTo(speed, 0L);
            speedControl.setProgress(speed);
        } else {
            speedControl.setProgress(0);
            wattageText.setVisibility(View.INVISIBLE);
            speedText.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Only hiding does work here: it clears readings, speed and timer. Passing true leaves the
     * views as they are.
     */
    private void setControlsVisible(boolean show) {

        if (!show) {
            humidityLayout.setVisibility(View.INVISIBLE);
            temperatureLayout.setVisibility(View.INVISIBLE);
            updateFanSpeedDisplay(0);
            updateTimerDisplay(0);

        }

    }

    /**
     * Reads wattages from the stored description under fspd.data.wattages, keyed by the speed as
     * text: speed 3 reads "3". Returns null when any part of that path or the key is missing.
     */
    private String lookupWattage(int fanSpeed) {
        JSONObject data = activity.readDeviceStatus();
        JSONObject wattages;
        try {
            wattages = data.getJSONObject("fspd").getJSONObject("data").getJSONObject("wattages");
        } catch (JSONException e) {
            return null;
        }
        return wattages.optString(String.valueOf(fanSpeed), null);
    }

    /**
     * Matches case-insensitively in the order fan, dimmer, light and relabels only the first
     * match; an unknown name changes nothing.
     */
    public void updateComponentLabel(String component, String name) {
        if (fanComponentJson != null && fanComponentJson.optString("name", "").equalsIgnoreCase(component)) {
            updateFanLabel(name);
            return;
        } else if (dimmerConfig != null && dimmerConfig.getName().equalsIgnoreCase(component)) {
            updateDimmerLabel(name);
            return;
        } else if (lightConfig != null && lightConfig.getName().equalsIgnoreCase(component)) {
            updateLightLabel(name);
            return;
        }
    }

    /**
     * Toggle semantics: if the current value already equals value, 0 is sent instead. Example:
     * current 3600 with value 3600 sends 0. A null or empty objName uses a flat key.
     */
    public void toggleValue(String objName, String key, int value) {
        JSONObject deviceMode = activity.getDeviceStatus();
        JSONObject updateObj = new JSONObject();
        int svalue = 0;

        if (objName != null && !objName.isEmpty()) {
            if (prefixedKeys) {
                svalue = deviceMode.optInt(objName + "." + key, 0);
            } else {
                JSONObject obj = deviceMode.optJSONObject(objName);
                try {
                    // A missing nested object gives null here; the NullPointerException is
                    // swallowed and the current value counts as 0.
                    svalue = obj.optInt(key, 0);
                } catch (NullPointerException e) {
                }
            }
        } else {
            svalue = deviceMode.optInt(key, 0);
        }

        if (svalue == value) {
            value = 0;
        }

        try {
            if (objName != null && !objName.isEmpty()) {
                if (prefixedKeys) {
                    updateObj.put(objName + "." + key, value);
                } else {
                    JSONObject nested = new JSONObject();
                    nested.put(key, value);
                    updateObj.put(objName, nested);
                }
            } else {
                updateObj.put(key, value);
            }

            activity.applyStatus(updateObj);
        } catch (JSONException e) {
            Logger2.error(e.toString());
        }
    }

    /**
     * Names must be 2 to 15 characters. Both buttons are disabled while the update runs, and every
     * outcome below ends by dismissing shownDialog.
     */
    public void clickUpdateName(EditText editTextName, Button dialog_http_update_button, Button dialog_name_change_cancel_btn, ThingDashboardActivity activity,String component,View view) {
        if (editTextName.getText() == null) {
            editTextName.setError(this.activity.getText(R.string.dilaog_name_change_warning_txt));
            return;
        }
        String name = editTextName.getText().toString();
        if (name.isEmpty()) {
            editTextName.setError(this.activity.getText(R.string.dilaog_name_change_warning_txt));
            return;
        }
        if (name.length() < 2 || name.length() > 15) {
            editTextName.requestFocus();
            editTextName.setError(this.activity.getString(R.string.fragment_user_profile_minimum_chars_for_name_txt));
            return;
        }
        editTextName.clearFocus();
        dialog_http_update_button.setText(this.activity.getString(R.string.app_updating_action_txt));
        dialog_http_update_button.setEnabled(false);
        dialog_name_change_cancel_btn.setEnabled(false);
        // Without internet the rename is queued as a pending "update_component_name" request. The
        // label is also applied and saved locally at once, and a sync is scheduled if none is
        // pending.
        if (!activity.isInternetMode()) {
            // add to the pending api call
            JSONObject obj = new JSONObject();
            try {
                obj.put("sessionId", activity.getSessionToken());
                obj.put("udid", activity.getDevice().getUdid());
                obj.put("name", name);
                obj.put("component", component);
                AppDatabase appDatabase = AppDatabase.getInstance(this.activity);
                PendingRequest pendingRequest = new PendingRequest("update_component_name", obj.toString(), "thing");
                appDatabase.getPendingRequestDao().insert(pendingRequest);
                updateComponentLabel(component, name);
                JSONObject labels = ((ThingDashboardActivity)this.activity).getDevice().getUserConfigJson();
                try {
                    labels.put(component, name);
                } catch (JSONException e) {
                    Logger2.info(e.toString());
                }
                activity.getDevice().setUserConfigFromJson(labels);
                AppStorage.saveThing(this.activity, activity.getDevice());
                if (!IACEApp.getInstance().isPendingSyncScheduled(this.activity)) {
                    IACEApp.getInstance().schedulePendingSync();
                }
            } catch (JSONException e) {
                Logger2.info(e.toString());
            }

            shownDialog.dismiss();
        } else {

            // On success the new name is shown, stored in the device's user config under the
            // component name, and the thing is saved.
            ApiClient.updateComponentName(activity.getSessionToken(), activity.getDevice().getUdid(), component, name, response -> {
                        updateComponentLabel(component, name);
                        JSONObject labels = ((ThingDashboardActivity)this.activity).getDevice().getUserConfigJson();
                        try {
                            labels.put(component, name);
                        } catch (JSONException e) {
                            Logger2.info(e.toString());
                        }
                        activity.getDevice().setUserConfigFromJson(labels);
                        AppStorage.saveThing(this.activity, activity.getDevice());
                        shownDialog.dismiss();
                    }, (error) ->

                    {
                        // On failure the buttons are restored first. A lost connection falls back
                        // to the same queue-and-save path as offline mode. Timeouts and client
                        // errors only change the logged message, which uses the response body when
                        // there is one.
                        dialog_http_update_button.setText(this.activity.getString(R.string.activity_thing_update_txt));
                        dialog_http_update_button.setEnabled(true);
                        dialog_name_change_cancel_btn.setEnabled(true);
                        CharSequence errormsg = this.activity.getText(R.string.app_server_error);
                        if (error instanceof NoConnectionError) {
                            JSONObject obj = new JSONObject();
                            try {
                                obj.put("sessionId", activity.getSessionToken());
                                obj.put("udid", activity.getDevice().getUdid());
                                obj.put("name", name);
                                obj.put("component", component);
                                AppDatabase appDatabase = AppDatabase.getInstance(this.activity);
                                PendingRequest pendingRequest = new PendingRequest("update_component_name", obj.toString(), "thing");
                                appDatabase.getPendingRequestDao().insert(pendingRequest);
                                updateComponentLabel(component, name);
                                JSONObject labels = ((ThingDashboardActivity)this.activity).getDevice().getUserConfigJson();
                                try {
                                    labels.put(component, name);
                                } catch (JSONException e) {
                                    Logger2.info(e.toString());
                                }
                                activity.getDevice().setUserConfigFromJson(labels);
                                AppStorage.saveThing(this.activity, activity.getDevice());
                                if (!IACEApp.getInstance().isPendingSyncScheduled(this.activity)) {
                                    IACEApp.getInstance().schedulePendingSync();
                                }
                            } catch (JSONException e) {
                                Logger2.info(e.toString());
                            }

                        } else if (error instanceof TimeoutError) {
                            errormsg = this.activity.getText(R.string.app_timeout_error);
                        } else if (error instanceof ClientError) {
                            if (error.networkResponse.data != null) {
                                errormsg = new String(error.networkResponse.data, StandardCharsets.UTF_8);
                                Logger2.info(errormsg.toString());
                            }
                        }
                        Logger2.error(errormsg.toString());
                        shownDialog.dismiss();

                    }
            );
        }
    }

    /**
     * Closes whichever dialog shownDialog currently refers to.
     */
    public void dismissRenameDialog(View v) {
        this.shownDialog.dismiss();
    }
}
