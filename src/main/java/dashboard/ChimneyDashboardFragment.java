/*
 * Drives a chimney-hood dashboard screen from a device's JSON component description and live
 * status. onCreate reads the host activity's component map and sorts each entry by its "type" into
 * feature configs, then creates a metrics poller only for a single-device host that reports
 * metrics. onCreateView binds the views, hides sections whose feature is absent, and routes
 * adapter taps to setMode, setTimer and toggleFunction. updateDevice redraws everything from a
 * DeviceState, either greying out and disabling controls when "pow" is 0 or enabling them and
 * filling speed, mode, timer, toggle and metric readings. Every button handler builds a small JSON
 * patch from the host's current status and sends it through applyStatus.
 */
package dashboard;

import android.widget.Toast;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.DashboardFragment;
import app.dashboard.FanTimerAdapter;
import app.dashboard.ThingFunctionAdapter;
import app.dashboard.ThingToggleAdapter;

import com.galvoza.base.DeviceBaseActivity;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.smartthings.things.ui.GroupDashboardActivity;
import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.rrkabel.smart.R;

import androidx.core.content.res.ResourcesCompat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

import device.route.MetricsPoller;

import z9.ComponentInfo;
import z9.FanSpeedConfig;
import z9.MetricItem;
import z9.ModeConfig;
import z9.PowerItem;
import z9.TimerItem;
import z9.ToggleConfig;

/**
 * Android calls onCreate before onCreateView, so the feature fields and dashboardHost are already
 * set when views are bound, and views exist before updateDevice runs from onResume.
 */
public class ChimneyDashboardFragment extends DashboardFragment {
    private ImageButton powerButton;
    private TextView powerOffText;
    private ImageView powerIcon;

    private RelativeLayout feedbackLayout;
    private RelativeLayout temperatureLayout, humidityLayout;
    private TextView temperatureValue, humidityValue;

    private TextView speedValue;
    private Button speedIncreaseButton, speedDecreaseButton;

    private LinearLayout timerLayout;
    private TextView timerText;

    private LinearLayout speedLayout;

    /**
     * When several components share a type, each single feature field keeps only the last one
     * iterated in onCreate, while toggleFeatures and metricFeatures collect every toggle and
     * metric component.
     */
    private PowerItem powerFeature;
    private ModeConfig modeFeature;
    private TimerItem timerFeature;
    private ToggleConfig toggleFeature;
    private FanSpeedConfig fanSpeedFeature;
    private MetricItem metricFeature;

    private FanTimerAdapter timerAdapter;
    private ThingFunctionAdapter modeAdapter;
    private ThingToggleAdapter functionAdapter;

    /**
     * Cast from getActivity in onCreate, so the hosting activity must be a DeviceBaseActivity;
     * onResume further expects it to be either a GroupDashboardActivity or a
     * ThingDashboardActivity.
     */
    private DeviceBaseActivity dashboardHost;

    /**
     * Both lists are created in onCreate before any parsing, so they are empty rather than null;
     * resetViews, disableControls, enableControls and updateDevice test toggleFeatures.isEmpty()
     * instead of a null check.
     */
    private List<ToggleConfig> toggleFeatures;
    private List<MetricItem> metricFeatures;

    // Refresh timers
    private MetricsPoller pollTimer;

    /**
     * Relies on the feature fields and dashboardHost set in onCreate; a null feature hides its section.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_chimney, container, false);


        // Clicks are attached to this enclosing layout, not to powerButton, which only shows the
        // on/off colour.
        final LinearLayout btnPower = view.findViewById(R.id.fragment_chimney_btnPower_linearLayout);
        powerButton = view.findViewById(R.id.fragment_chimney_powerOnOff);

        /*
           FeedBack Layout
         */

        feedbackLayout = view.findViewById(R.id.fragment_chimney_dashFeedbackLayout);
        powerIcon = view.findViewById(R.id.fragment_chimney_imageView);

        temperatureLayout = view.findViewById(R.id.fragment_chimney_tempratureLayout);
        temperatureValue = view.findViewById(R.id.fragment_chimney_tempValue);

        humidityLayout = view.findViewById(R.id.fragment_chimney_humidityLayout);
        humidityValue = view.findViewById(R.id.fragment_chimney_humidityValue);

        speedDecreaseButton = view.findViewById(R.id.fragment_chimney_speedDecrease);
        speedIncreaseButton = view.findViewById(R.id.fragment_chimney_dashboard_SpeedIncrease);

        powerOffText = view.findViewById(R.id.fragment_chimney_dashPowerOffTV);

        timerLayout = view.findViewById(R.id.fragment_chimney_timer_linearLayout);

        speedLayout = view.findViewById(R.id.fragment_chimney_dashSpeed_linearLayout);

        speedValue = view.findViewById(R.id.fragment_chimney_showSpeed_textView);

        timerText = view.findViewById(R.id.fragment_chimney_showTime_textView);

        /*
           Modes, Timer and Functions
         */
        final LinearLayout modesLayout = view.findViewById(R.id.fragment_chimney_dashboard_modes_linearLayout);
        final LinearLayout functionsLayout = view.findViewById(R.id.fragment_chimney_dashboard_functions_linearLayout);
        RecyclerView modesRecyclerView = view.findViewById(R.id.fragment_chimney_dashboard_modes_recyclerView);
        // This local timerLayout is the timer options section holding the timer grid, and it
        // shadows the timerLayout field, which is the remaining-time row that updateDevice shows
        // and hides.
        LinearLayout timerLayout = view.findViewById(R.id.fragment_chimney_dashboard_timer_linearLayout);
        RecyclerView functionsRecyclerView = view.findViewById(R.id.fragment_chimney_dashboard_functions_recyclerView);
        RecyclerView timerRecyclerView = view.findViewById(R.id.fragment_chimney_dashboard_timer_recyclerView);

        // A feature that onCreate did not find leaves its adapter null, and later calls on that
        // adapter are guarded by the same null or empty check.
        if (modeFeature == null) {
            modesLayout.setVisibility(View.GONE);
        } else {
            modesRecyclerView.setNestedScrollingEnabled(false);
            // The adapter starts from an empty state object; updateDevice later passes the live
            // status through setState, and a tapped mode number goes to setMode.
            modeAdapter = new ThingFunctionAdapter(dashboardHost, modeFeature, new JSONObject(), mode -> setMode(mode));

            GridLayoutManager manager = new GridLayoutManager(getActivity(), 2, RecyclerView.VERTICAL, false);
            modesRecyclerView.setLayoutManager(manager);
            modesRecyclerView.setAdapter(modeAdapter);
        }

        //Get Time Adaptor
        if (timerFeature == null) {
            timerLayout.setVisibility(View.GONE);
        } else {
            timerRecyclerView.setNestedScrollingEnabled(false);
            timerAdapter = new FanTimerAdapter(dashboardHost, timerFeature, new JSONObject(), timer -> setTimer(timer));

            GridLayoutManager manager = new GridLayoutManager(getActivity(), 2, RecyclerView.VERTICAL, false);
            timerRecyclerView.setLayoutManager(manager);
            timerRecyclerView.setAdapter(timerAdapter);
        }

        //Get Toggle Adaptor
        if (toggleFeature == null) {
            functionsLayout.setVisibility(View.GONE);
        } else {
            functionsRecyclerView.setNestedScrollingEnabled(false);
            // The adapter receives the whole toggleFeatures list, not only the last toggleFeature,
            // and it decides the grid's column count through getSpanCount.
            functionAdapter = new ThingToggleAdapter(dashboardHost, toggleFeatures, new JSONObject(), dashboardHost.getConfigVersion(), function -> toggleFunction(function), 1);

            GridLayoutManager manager = new GridLayoutManager(getActivity(), functionAdapter.getSpanCount(), RecyclerView.VERTICAL, false);
            functionsRecyclerView.setLayoutManager(manager);
            functionsRecyclerView.setAdapter(functionAdapter);
        }

        // Metric views
        if (metricFeature == null) {
            temperatureLayout.setVisibility(View.INVISIBLE);
            humidityLayout.setVisibility(View.INVISIBLE);
        } else {
            temperatureLayout.setVisibility(View.VISIBLE);
            humidityLayout.setVisibility(View.VISIBLE);
        }

        btnPower.setOnClickListener(this::togglePower);
        speedIncreaseButton.setOnClickListener(this::increaseSpeed);
        speedDecreaseButton.setOnClickListener(this::decreaseSpeed);
        return view;
    }

    /**
     * Redraws from scratch on every call: it resets indicators first, so nothing from the previous
     * state survives a branch that skips a view.
     */
    @Override
    public void updateDevice(DeviceState device) {
        Context context;
        Resources resources;
        JSONObject jsonObject, metricObject;

        // Returns before touching any view when there is no host or no device, and only then
        // clears the previous indicators.
        if (dashboardHost == null || device == null) {
            return;
        } else {
            resetViews();
        }

        // If serialisation fails, the empty fallback makes every later read take its default, so
        // "pow" reads as 0 and the screen shows the powered-off state.
        try {
            jsonObject = device.toJson();
        } catch (JSONException | NullPointerException e) {
            Logger2.logError(e);
            jsonObject = new JSONObject();
        }

        // getContext is null once the fragment is detached, and then nothing past this point is
        // drawn.
        context = getContext();

        if (context != null) {
            resources = context.getResources();
        } else {
            resources = null;
            Logger2.logWarning("Context lost");
        }

        if (resources == null) {
            return;
        }

        // A missing or non-numeric "pow" leaves powerOn at 0 and is treated the same as a device
        // that reports power off.
        int powerOn = 0;
        try {
            powerOn = jsonObject.getInt("pow");
        } catch (JSONException e) {
            Logger2.logWarning(e.toString());
        }

        // This branch returns early, so speed, mode, timer, toggles and metrics are neither
        // refreshed nor shown while power is off.
        if (powerOn == 0) {
            powerButton.setColorFilter(resources.getColor(R.color.powerOffColor));
            powerOffText.setVisibility(View.VISIBLE);
            powerIcon.setVisibility(View.INVISIBLE);
            humidityLayout.setVisibility(View.INVISIBLE);
            speedLayout.setVisibility(View.INVISIBLE);
            timerLayout.setVisibility(View.INVISIBLE);
            temperatureLayout.setVisibility(View.INVISIBLE);
            feedbackLayout.setBackgroundColor(resources.getColor(R.color.feedbackViewOff));
            disableControls();
            return;
        } else {
            powerIcon.setVisibility(View.VISIBLE);
            powerButton.setColorFilter(resources.getColor(R.color.powerOnColor));
            powerOffText.setVisibility(View.GONE);

            feedbackLayout.setBackground(ResourcesCompat.getDrawable(resources, R.drawable.thing_feedback_view_background, null));
            enableControls();

            if (fanSpeedFeature != null) {

                // A missing speed key is logged and displayed as speed 0, with the speed row still
                // visible.
                int speed = 0;
                try {
                    speed = jsonObject.getInt(fanSpeedFeature.getKey());
                } catch (JSONException e) {
                    Logger2.logWarning(e.toString());
                }
                speedLayout.setVisibility(View.VISIBLE);
                speedValue.setText(getResources().getString(R.string.fragment_dashboard_tv_feedbackView_speed, speed));

            } else {
                speedLayout.setVisibility(View.INVISIBLE);
            }

            // A non-zero "mode" hides the speed row that was just shown; if "mode" is absent,
            // getInt throws after setState has already run, and the speed row stays visible.
            if (modeFeature != null) {
                try {
                    modeAdapter.setState(jsonObject);
                    if (jsonObject.getInt("mode") != 0) {
                        speedLayout.setVisibility(View.INVISIBLE);
                    }
                } catch (JSONException e) {
                    Logger2.logWarning(e.toString());
                }
            }

            if (timerFeature != null) {
                timerAdapter.updateState(jsonObject);
            }

            // toggleFeatures is non-empty exactly when toggleFeature is non-null, because onCreate
            // sets both together, so functionAdapter was created in onCreateView whenever this
            // runs.
            if (!toggleFeatures.isEmpty()) {
                functionAdapter.updateState(jsonObject);
            }
        }

        // The device is serialised again for the metric readings; a JSONException here returns
        // before any metric row is updated.
        try {
            metricObject = device.toJson();
        } catch (JSONException e) {
            metricObject = new JSONObject();
            Logger2.logWarning("Metric information missing");
            return;
        }

        if (metricFeature != null) {
            // Temperature and humidity are matched by the whole key ignoring case, while the
            // remaining-time metric only needs "rtimer" somewhere in its key.
            for (MetricItem item : metricFeatures) {
                if (item.getKey().equalsIgnoreCase("temperature")) {
                    temperatureLayout.setVisibility(View.VISIBLE);
                    try {
                        String temperature = metricObject.getString(item.getKey());
                        // The accepted range comes from the metric's config "values" min and max,
                        // each defaulting to 0. For example, with min 0 and max 50, "23" shows "23
                        // ℃" and "60" shows "- ℃"; "23.5" throws NumberFormatException, and a
                        // config without "values" throws JSONException, and both show "- ℃".
                        int upperLimit = item.getConfig().getJSONObject("values").optInt("max", 0);
                        int lowerLimit = item.getConfig().getJSONObject("values").optInt("min", 0);
                        if (Integer.parseInt(temperature) < lowerLimit || Integer.parseInt(temperature) > upperLimit) {
                            temperature = "-";
                        }
                        temperatureValue.setText(temperature + " ℃");
                    } catch (JSONException | NumberFormatException e) {
                        Logger2.logWarning("Temperature value not reported");
                        temperatureValue.setText("- ℃");
                    }

                } else if (item.getKey().equalsIgnoreCase("humidity")) {
                    humidityLayout.setVisibility(View.VISIBLE);
                    try {
                        String humidity = metricObject.getString(item.getKey());
                        // Humidity uses the same min/max check and fallbacks as temperature, with
                        // "%" as the unit.
                        int upperLimit = item.getConfig().getJSONObject("values").optInt("max", 0);
                        int lowerLimit = item.getConfig().getJSONObject("values").optInt("min", 0);
                        if (Integer.parseInt(humidity) < lowerLimit || Integer.parseInt(humidity) > upperLimit) {
                            humidity = "-";
                        }
                        humidityValue.setText(humidity + " %");
                    } catch (JSONException | NumberFormatException e) {
                        Logger2.logWarning("Humidity value not reported");
                        humidityValue.setText("- %");
                    }

                } else if (item.getKey().contains("rtimer")) {
                    // optInt yields 0 for a missing or unparseable value, which hides the
                    // remaining-time row just as an expired timer does.
                    int seconds = metricObject.optInt(item.getKey());              //seconds
                    if (seconds == 0) {
                        timerLayout.setVisibility(View.INVISIBLE);
                    } else {
                        timerLayout.setVisibility(View.VISIBLE);

                        // Leftover seconds are dropped. For example, 5400 gives hour 1 and minute
                        // 30 and uses the hours-and-minutes string; 7200 gives hour 2 and minute 0
                        // and uses the hours-left string; 45 gives hour 0 and minute 0 and shows
                        // "0 minutes left".
                        int hour = seconds / 3600;
                        int minute = (seconds / 60) % 60;
                        if (hour == 0) {
                            timerText.setText(getString(R.string.fan_dash_timer_minutes_left, minute));
                        } else {
                            if (minute == 0) {
                                timerText.setText(getString(R.string.fan_dash_timer_hours_left, hour));
                            } else {
                                timerText.setText(getString(R.string.fan_dash_timer, hour, minute));
                            }
                        }
                    }

                }
            }
        } else {
            humidityLayout.setVisibility(View.INVISIBLE);
            temperatureLayout.setVisibility(View.INVISIBLE);
            timerLayout.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * A group host is always shown as online; any other host is cast to ThingDashboardActivity for
     * its online flag. The screen is then redrawn from the host's current model before polling
     * resumes.
     */
    @Override
    public void onResume() {
        super.onResume();
        boolean isOnline;
        if (dashboardHost instanceof GroupDashboardActivity) {
            isOnline = true;
            showOfflineMessage(isOnline, dashboardHost.getDeviceName());
        } else {
            isOnline = ((ThingDashboardActivity) dashboardHost).isOnline();
            showOfflineMessage(isOnline, dashboardHost.getDeviceName());
        }
        updateDevice(dashboardHost.getThingModel());
        if (this.pollTimer != null) this.pollTimer.start();
    }

    @Override
    public void onPause() {
        // Polling stops before the base class pauses, so no metric requests run while the screen
        // is hidden.
        if (this.pollTimer != null) this.pollTimer.stop();
        super.onPause();
    }

    /**
     * Flips power by sending the opposite of the host's stored value for the power key, where a
     * missing value counts as off and so sends 1. powerFeature is read without a null check, so
     * onCreate must have found a "power" component.
     */
    private void togglePower(View view) {
        JSONObject jsonObject = new JSONObject();
        try {
            if (dashboardHost.getDeviceStatus().optInt(powerFeature.getKey(), 0) == 0) {
                jsonObject.put(powerFeature.getKey(), 1);
            } else {
                jsonObject.put(powerFeature.getKey(), 0);
            }
            dashboardHost.applyStatus(jsonObject);
        } catch (JSONException e) {
            Logger2.logWarning(e.toString());
        }
    }

    /**
     * A missing current speed counts as 1, so the first press requests 2. For example, with max 5
     * and a current speed of 5, the candidate 6 exceeds max and a toast is shown instead of
     * sending. A range without "max" throws, is logged, and sends nothing.
     */
    private void increaseSpeed(View view) {
        JSONObject jsonObject = new JSONObject();

        try {
            if (fanSpeedFeature == null) {
                return;
            }

            JSONObject deviceStatus = dashboardHost.getDeviceStatus();
            int maxCount = fanSpeedFeature.getRange().getInt("max");
            int speed = deviceStatus.optInt(fanSpeedFeature.getKey(), 1) + 1;
            if (speed <= maxCount) {
                jsonObject.put(fanSpeedFeature.getKey(), speed);
                // Speed and mode 0 go out together in one patch, so with a mode feature the speed
                // change never travels alone.
                if (modeFeature != null) {
                    jsonObject.put(modeFeature.getKey(), 0);                   //Change it to manual mode
                }
                dashboardHost.applyStatus(jsonObject);
            } else {
                dashboardHost.showToast(R.string.fragment_fan_dashboard_Max_Speed, Toast.LENGTH_SHORT);
            }
        } catch (JSONException e) {
            Logger2.logWarning(e.toString());
        }
    }

    /**
     * Mirrors increaseSpeed, but going below min is ignored silently with no toast. For example,
     * with min 1 and a current speed of 1, the candidate 0 sends nothing.
     */
    private void decreaseSpeed(View view) {
        JSONObject jsonObject = new JSONObject();

        try {
            if (fanSpeedFeature == null) {
                return;
            }
            JSONObject deviceStatus = dashboardHost.getDeviceStatus();
            int minCount = fanSpeedFeature.getRange().getInt("min");
            int speed = deviceStatus.optInt(fanSpeedFeature.getKey(), 1) - 1;
            if (speed >= minCount) {
                jsonObject.put(fanSpeedFeature.getKey(), speed);
                if (modeFeature != null) {
                    jsonObject.put(modeFeature.getKey(), 0);       //Change it to manual mode
                }
                dashboardHost.applyStatus(jsonObject);
            }
        } catch (JSONException e) {
            Logger2.logWarning(e.toString());
        }
    }

    /**
     * Receives a toggle key from ThingToggleAdapter and sends 1 when the stored value is 0 or
     * missing, and 0 otherwise.
     */
    private void toggleFunction(final String key) {
        JSONObject jsonObject = new JSONObject();

        try {
            if (dashboardHost.getDeviceStatus().optInt(key, 0) == 0) {
                jsonObject.put(key, 1);
            } else {
                jsonObject.put(key, 0);
            }
            dashboardHost.applyStatus(jsonObject);
        } catch (JSONException e) {
            Logger2.logInfo(e.toString());
        }
    }

    /**
     * The power button stays black and the icon hidden until updateDevice applies the on or off
     * colour; metric rows are hidden so that only keys present in the new state reappear.
     */
    private void resetViews() {
        powerButton.setColorFilter((Color.BLACK));
        powerIcon.setVisibility(View.INVISIBLE);
        temperatureLayout.setVisibility(View.INVISIBLE);
        humidityLayout.setVisibility(View.INVISIBLE);

        if (modeFeature != null) {
            modeAdapter.resetIndicators();
        }

        if (timerFeature != null) {
            timerAdapter.resetIndicators();
        }

        if (!toggleFeatures.isEmpty()) {
            functionAdapter.resetIndicators();
        }
    }

    /**
     * Called only from the powered-off branch of updateDevice, and enableControls is its exact
     * counterpart in the powered-on branch.
     */
    private void disableControls() {
        speedDecreaseButton.setEnabled(false);
        speedIncreaseButton.setEnabled(false);

        if (modeFeature != null) {
            modeAdapter.disableAll();
        }
        if (timerFeature != null) {
            timerAdapter.disableButtons();
        }
        if (!toggleFeatures.isEmpty()) {
            functionAdapter.disableButtons();
        }
    }

    private void enableControls() {
        speedDecreaseButton.setEnabled(true);
        speedIncreaseButton.setEnabled(true);
        if (modeFeature != null) {
            modeAdapter.enableAll();
        }
        if (timerFeature != null) {
            timerAdapter.enableButtons();
        }
        if (!toggleFeatures.isEmpty()) {
            functionAdapter.enableButtons();
        }
    }

    /**
     * The status key is the literal "mode" rather than modeFeature.getKey(). A missing current
     * mode reads as -1, so any tapped mode is sent, while tapping the mode already active sends
     * nothing.
     */
    private void setMode(int mode) {
        JSONObject jsonObject = new JSONObject();

        try {
            if (dashboardHost.getDeviceStatus().optInt("mode", -1) != mode) {
                jsonObject.put("mode", mode);
                dashboardHost.applyStatus(jsonObject);
            }
        } catch (JSONException e) {
            Logger2.logInfo(e.toString());
        }
    }

    /**
     * Tapping the active timer position clears it by sending 0. For example, with a stored timer
     * of 2, tapping 2 sends 0 and tapping 3 sends 3.
     */
    private void setTimer(final int position) {
        JSONObject deviceStatus = dashboardHost.getDeviceStatus();
        JSONObject jsonObject = new JSONObject();

        try {
            if (deviceStatus.optInt("timer", 0) == position) {
                jsonObject.put("timer", 0);
            } else {
                jsonObject.put("timer", position);
            }
            dashboardHost.applyStatus(jsonObject);
        } catch (JSONException e) {
            Logger2.logInfo(e.toString());
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host must already be attached here, because its component map is read immediately
        // below.
        dashboardHost = (DeviceBaseActivity) getActivity();

        toggleFeatures = new ArrayList<>();
        metricFeatures = new ArrayList<>();

        JSONObject deviceComponents = dashboardHost.readDeviceStatus();

        if (deviceComponents != null) {
            // Each key names one component; the value's "type" decides which feature it fills, and
            // an entry whose value is not a JSON object throws, is logged, and is skipped.
            for (Iterator<String> it = deviceComponents.keys(); it.hasNext(); ) {
                String key = it.next();

                try {
                    ComponentInfo component = new ComponentInfo(key, deviceComponents.getJSONObject(key));

                    if (component.getType().equalsIgnoreCase("mode")) {
                        modeFeature = new ModeConfig(key, deviceComponents.getJSONObject(key));
                    } else if (component.getType().equalsIgnoreCase("toggle")) {
                        toggleFeature = new ToggleConfig(key, deviceComponents.getJSONObject(key));
                        toggleFeatures.add(toggleFeature);
                    } else if (component.getType().equalsIgnoreCase("timer")) {
                        timerFeature = new TimerItem(key, deviceComponents.getJSONObject(key));
                    } else if (component.getType().equalsIgnoreCase("power")) {
                        powerFeature = new PowerItem(key, deviceComponents.getJSONObject(key));
                    }
                    // This second chain is checked separately from the first, so "fanSpeed" and
                    // "metric" types are recognised whatever the first chain matched.
                    if (component.getType().equalsIgnoreCase("fanSpeed")) {
                        fanSpeedFeature = new FanSpeedConfig(key, deviceComponents.getJSONObject(key));
                    } else if (component.getType().equalsIgnoreCase("metric")) {
                        metricFeature = new MetricItem(key, deviceComponents.getJSONObject(key));
                        metricFeatures.add(metricFeature);
                    }

                } catch (JSONException e) {
                    Logger2.logException(e);
                }
            }

            // Group hosts never poll, and a single-device host polls only when at least one metric
            // component was found.
            if (this.dashboardHost instanceof ThingDashboardActivity && metricFeatures.size() > 0) {
                // Polls the device metrics periodically
                this.pollTimer = new MetricsPoller(((ThingDashboardActivity) dashboardHost).getDevice().getUdid(), 30000);
            }
        }
    }
}
