/*
 * Builds a geyser control dashboard from the host's device metadata. onCreate sorts each metadata
 * component by type into timer, temperature, mode or metric properties, and the later view steps
 * show the timer, mode and temperature sections only when that property was found. Each user
 * action (power, timer, mode, temperature up or down) reads the host's current device status,
 * builds a small JSON action and passes it to host.applyStatus. New state arrives through
 * updateDevice, which clears adapter indicators, draws the power-off or power-on look, and then
 * feeds the state to the adapters and the readings panel. A metrics poller exists only for a
 * single-device host and runs from onResume until onPause.
 */
package app.geyser;

import android.annotation.SuppressLint;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.DashboardFragment;
import app.dashboard.FanTimerAdapter;
import app.dashboard.ThingFunctionAdapter;

import com.galvoza.base.DeviceBaseActivity;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.smartthings.things.ui.GroupDashboardActivity;
import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.rrkabel.smart.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

import device.route.MetricsPoller;

import z9.ComponentInfo;
import z9.MetricItem;
import z9.ModeConfig;
import z9.TemperatureProperty;
import z9.TimerItem;

public class GeyserDashboardFragment extends DashboardFragment {

    /**
     * Set in onCreate only when metadata has a component of type "timer". When it is null the
     * timer section is hidden and timerAdapter is never created, so every timerAdapter call is
     * guarded by a null check on this field.
     */
    private TimerItem timerProperty;
    /**
     * Null unless a "mode" component exists; when null, modeAdapter stays null and each
     * modeAdapter call is guarded by this field.
     */
    private ModeConfig modeProperty;
    /**
     * When null, the temperature layout is hidden and both temperature button handlers do nothing.
     */
    private TemperatureProperty temperatureProperty;
    private List<MetricItem> metrics;

    /**
     * Created only when the host is a ThingDashboardActivity, so it stays null for group hosts and
     * onResume and onPause check it before use.
     */
    private MetricsPoller thingMonitor;

    private RecyclerView timerRecycler;
    private FanTimerAdapter timerAdapter;
    private ThingFunctionAdapter modeAdapter;
    private DeviceBaseActivity host;
    private ImageView powerImage;
    private TextView powerOffText;
    private LinearLayout powerButtonLayout;
    private EditText temperatureEdit;
    private Button decreaseButton;
    private Button increaseButton;
    private TextView currentTemperatureText;
    private ImageView powerIcon;
    private ConstraintLayout feedbackLayout;
    private TextView voltageLabel;
    private TextView voltageValue;
    private TextView currentLabel;
    private TextView currentValue;
    private TextView powerLabel;
    private TextView powerValue;
    private TextView powerFactorLabel;
    private TextView powerFactorValue;
    private TextView faultText;

    /**
     * Switch visibility of Reading labels
     *
     * @param visibility visibility code of view to be switched, e.g. View.VISIBLE, View.INVISIBLE
     */
    private void setLabelsVisibility(int visibility) {
        // Applies one visibility to all four label/value pairs; updateReadings relies on this
        // running first and then hides the single pairs whose metric key is absent.
        voltageLabel.setVisibility(visibility);
        currentLabel.setVisibility(visibility);
        powerLabel.setVisibility(visibility);
        powerFactorLabel.setVisibility(visibility);
        voltageValue.setVisibility(visibility);
        currentValue.setVisibility(visibility);
        powerValue.setVisibility(visibility);
        powerFactorValue.setVisibility(visibility);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        //Retrieve host instance
        host = (DeviceBaseActivity) getActivity();
        //Initiating metric list
        metrics = new ArrayList<>();
        //Store device metadata in memory
        JSONObject metadata = host.readDeviceStatus();
        // Parse components from metadata
        if (metadata != null) {
            // Each top-level key of the metadata is one component. ComponentInfo is used only to
            // read its type, and the same JSON object is then parsed again into the matching
            // property. Types are compared without regard to case and unknown types are skipped. A
            // later timer, temperature or mode component replaces an earlier one, while metric
            // components add up in the list.
            for (Iterator<String> it = metadata.keys(); it.hasNext(); ) {
                String key = it.next();
                try {
                    ComponentInfo single = new ComponentInfo(key, metadata.getJSONObject(key));
                    if (single.getType().equalsIgnoreCase("timer")) {
                        timerProperty = new TimerItem(key, metadata.getJSONObject(key));
                    } else if (single.getType().equalsIgnoreCase("temperature")) {
                        temperatureProperty = new TemperatureProperty(key, metadata.getJSONObject(key));
                    } else if (single.getType().equalsIgnoreCase("metric")) {
                        MetricItem metricItem = new MetricItem(key, metadata.getJSONObject(key));
                        metrics.add(metricItem);
                    } else if (single.getType().equalsIgnoreCase("mode")) {
                        modeProperty = new ModeConfig(key, metadata.getJSONObject(key));
                    }
                } catch (JSONException e) {
                    // A malformed component is logged and parsing goes on with the next key.
                    Logger2.warn(e.toString());
                }
            }
        }

        if (host instanceof ThingDashboardActivity) {
            // The poller is bound to the device's udid, which only a single-device dashboard
            // supplies.
            thingMonitor = new MetricsPoller(((ThingDashboardActivity) host).getDevice().getUdid());
        }
    }


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // All views are looked up here, because onViewCreated and updateDevice use these fields.
        View view = inflater.inflate(R.layout.fragment_geyser_dashboard, container, false);
        powerImage = view.findViewById(R.id.fragment_geyser_dashboard_imageView);
        powerOffText = view.findViewById(R.id.fragment_geyser_dashboard_PowerOff_textView);
        powerButtonLayout = view.findViewById(R.id.fragment_geyser_dashboard_btnPower_linearLayout);
        temperatureEdit = view.findViewById(R.id.fragment_geyser_dashboard_temp_editText);
        decreaseButton = view.findViewById(R.id.fragment_geyser_dashboard_tempDecrease_button);
        increaseButton = view.findViewById(R.id.fragment_geyser_dashboard_tempIncrease_button);
        timerRecycler = view.findViewById(R.id.fragment_geyser_dashboard_TimerRv);
        currentTemperatureText = view.findViewById(R.id.fragment_geyser_dash_current_temperature_tv);
        powerIcon = view.findViewById(R.id.fragment_geyser_dashboard_powerOnOff);
        feedbackLayout = view.findViewById(R.id.fragment_geyser_dashboard_feedbackLayout);
        voltageLabel = view.findViewById(R.id.fragment_geyser_voltage);
        voltageValue = view.findViewById(R.id.fragment_geyser_voltage_value_tv);
        powerLabel = view.findViewById(R.id.fragment_geyser_power);
        powerValue = view.findViewById(R.id.fragment_geyser_power_value_tv);
        currentLabel = view.findViewById(R.id.fragment_geyser_current);
        currentValue = view.findViewById(R.id.fragment_geyser_current_value_tv);
        powerFactorLabel = view.findViewById(R.id.fragment_geyser_power_factor);
        powerFactorValue = view.findViewById(R.id.fragment_geyser_power_factor_value_tv);
        faultText = view.findViewById(R.id.fragment_geyser_dashboard_fault_tv);

        LinearLayout modeLayout = view.findViewById(R.id.fragment_geyser_dashboard_modes_linearLayout);
        // Without a mode component the whole mode section is removed and no adapter is created.
        if (modeProperty == null) {
            modeLayout.setVisibility(View.GONE);
        } else {
            RecyclerView modeRv = view.findViewById(R.id.fragment_geyser_dashboard_modes_recyclerView);
            modeRv.setNestedScrollingEnabled(false);
            // The adapter starts with an empty state; updateDevice supplies the real state through
            // setState. A tap passes the chosen mode code to setMode.
            modeAdapter = new ThingFunctionAdapter(host, modeProperty, new JSONObject(), mode -> GeyserDashboardFragment.this.setMode(mode));
            modeRv.setLayoutManager(new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false));
            modeRv.setAdapter(modeAdapter);
        }
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // This local view shadows the timerProperty field, so the field is reached through
        // this.timerProperty.
        LinearLayout timerProperty = view.findViewById(R.id.fragment_geyser_dashboard_TimerLL);
        if (this.timerProperty == null) {
            timerProperty.setVisibility(View.GONE);
        } else {
            timerRecycler.setNestedScrollingEnabled(false);
            // A tap on a timer passes its value to toggleTimer, which either sets that timer or
            // clears it.
            timerAdapter = new FanTimerAdapter(host, this.timerProperty, new JSONObject(), this::toggleTimer);
            timerRecycler.setLayoutManager(new GridLayoutManager(getActivity(), 2, GridLayoutManager.VERTICAL, false));
            timerRecycler.setAdapter(timerAdapter);
        }

        //Implement listener for power button click
        powerButtonLayout.setOnClickListener(GeyserDashboardFragment.this::togglePower);
        //inflate temperature Property
        RelativeLayout temperatureLayout = view.findViewById(R.id.geyser_fragment_tempreture_layout);
        // The buttons below get listeners either way; without a temperature property their
        // handlers return without sending anything.
        if (temperatureProperty == null) {
            temperatureLayout.setVisibility(View.GONE);
        } else {
            temperatureLayout.setVisibility(View.VISIBLE);
        }
        increaseButton.setOnClickListener(GeyserDashboardFragment.this::increaseTemperature);
        decreaseButton.setOnClickListener(GeyserDashboardFragment.this::decreaseTemperature);

    }

    @Override
    public void onResume() {
        super.onResume();
        // A group host is always shown as online. Any other host must be a ThingDashboardActivity
        // for the cast below to succeed.
        if (host instanceof GroupDashboardActivity) {
            showOfflineMessage(true, host.getDeviceName());
        } else {
            ThingDashboardActivity thingDashboardActivity = (ThingDashboardActivity) host;
            showOfflineMessage(thingDashboardActivity.isOnline(), host.getDeviceName());
        }
        // Draws the last known model at once, instead of waiting for the poller's first result.
        updateDevice(host.getThingModel());
        if (thingMonitor != null) {
            thingMonitor.start();
        }

    }

    @Override
    public void onPause() {
        if (thingMonitor != null) {
            // Stopping here keeps polling limited to the time the fragment is resumed.
            thingMonitor.stop();
        }
        super.onPause();
    }

    private void disableControls() {
        decreaseButton.setEnabled(false);
        increaseButton.setEnabled(false);
        // Adapters exist only when their property was parsed, hence the null checks on the
        // property fields.
        if (timerProperty != null) timerAdapter.disableButtons();
        if (modeProperty != null) modeAdapter.disableAll();
    }

    /**
     * This is responsible to execute actions on the UI when the device state is changing.
     *
     * @param deviceState A holder state of the device
     */
    @Override
    public void updateDevice(DeviceState deviceState) {
        // Called as state changes arrive, so it can run before onCreate has set host or with no
        // state at all.
        if (host == null || deviceState == null) {
            //The activity is still initializing or the data is corrupt.
            return;
        }

        // Extract JSONObject from DeviceState
        JSONObject state;
        try {
            // If conversion fails, an empty state is used so rendering still runs; with no "pow"
            // key the device is then drawn as off.
            state = deviceState.toJson();
        } catch (JSONException | NullPointerException e) {
            Logger2.warn(e);
            state = new JSONObject();
        }

        // Indicators are cleared first so that no stale highlight remains. This matters in the
        // power-off branch too, which returns before the adapters receive any new state.
        resetAdapters();
        // Obtain power status
        int power = 0;
        try {
            // A missing or non-integer "pow" leaves power at 0, so the device is drawn as off.
            power = state.getInt("pow");
        } catch (JSONException e) {
            Logger2.warn(e);
        }

        // The fragment may be detached when a state arrives; returning here avoids touching views
        // without a context.
        if (getContext() == null) return;
        Resources resources = getContext().getResources();
        if (resources == null) return;

        // Only 0 counts as off; any other value takes the on branch. The off branch hides readings
        // and faults, disables controls, and returns before the temperature, adapters and readings
        // are updated.
        if (power == 0) {
            //PowerIcon off==============================
            powerIcon.setColorFilter(resources.getColor(R.color.powerOffColor));
            //feedback layout
            feedbackLayout.setBackgroundColor(resources.getColor(R.color.feedbackViewOff));
            //Power Off message
            powerOffText.setVisibility(View.VISIBLE);
            //Power Image
            powerImage.setVisibility(View.INVISIBLE);
            //disable controls
            disableControls();
            // current temperature
            currentTemperatureText.setVisibility(View.INVISIBLE);
            // fault Message
            faultText.setVisibility(View.GONE);
            // hide metric readings
            setLabelsVisibility(View.GONE);
            return;
        } else {
            //PowerIcon ON===============================
            powerIcon.setColorFilter(resources.getColor(R.color.powerOnColor));
            //feedback layout
            feedbackLayout.setBackground(ResourcesCompat.getDrawable(resources,
                    R.drawable.thing_feedback_view_background, null));
            //Power Off message
            powerOffText.setVisibility(View.INVISIBLE);
            //Power Image
            powerImage.setVisibility(View.VISIBLE);
            //enable controls
            enableControls();
        }

        try {
            if (temperatureProperty != null) {
                // The default is read before optInt runs, so a defaults object without "default"
                // throws even when the state holds the key; the exception is logged and the text
                // stays as it was. For example, with no temperature key in the state and a default
                // of 45, the field shows "45 °C".
                int temp = state.optInt(temperatureProperty.getKey(), temperatureProperty.getDefaults().getInt("default"));
                String text = temp + " \u00B0C";
                temperatureEdit.setText(text);
            }
        } catch (JSONException e) {
            Logger2.warn(e);
        }

        // The adapters mark the active timer and mode from the same state object.
        if (timerProperty != null) timerAdapter.updateState(state);
        if (modeProperty != null) modeAdapter.setState(state);

        // Readings are refreshed last and only while power is on.
        updateReadings();

    }

    private void enableControls() {
        // Mirrors disableControls, with the same guards on adapters that may not exist.
        if (timerProperty != null) timerAdapter.enableButtons();
        decreaseButton.setEnabled(true);
        increaseButton.setEnabled(true);
        if (modeProperty != null) modeAdapter.enableAll();
    }

    /**
     * Sends the selected mode to the device if it differs from the current one.
     *
     * @param mode action code of the mode
     */
    private void setMode(int mode) {
        JSONObject action = new JSONObject();
        try {
            // A missing "mode" reads as -1, so any chosen mode is sent. Choosing the mode that is
            // already set sends nothing. The literal key "mode" is compared here, not
            // modeProperty's key.
            if (host.getDeviceStatus().optInt("mode", -1) != mode) {
                action.put("mode", mode);
                host.applyStatus(action);
            }
        } catch (JSONException e) {
            Logger2.error(e.toString());
        }

    }

    /**
     * Sets the timer, or clears it when the selected timer is already active.
     *
     * @param key timer value
     */
    private void toggleTimer(int key) {
        JSONObject thingState = host.getDeviceStatus();
        JSONObject action = new JSONObject();
        try {
            // Tapping the active timer clears it. For example, with timer 30 running, tapping 30
            // sends 0 and tapping 60 sends 60. A missing "timer" reads as 0.
            if (thingState.optInt("timer", 0) == key) {
                action.put("timer", 0);
            } else {
                action.put("timer", key);
            }
            host.applyStatus(action);
        } catch (JSONException e) {
            Logger2.error(e);
        }
    }

    private void togglePower(View light) {
        JSONObject power = new JSONObject();
        try {
            // A missing "pow" counts as off, so the first tap switches the device on.
            if (host.getDeviceStatus().optInt("pow", 0) == 0) {
                // switch power ON
                power.put("pow", 1);
            } else {
                // switch power OFF
                power.put("pow", 0);
            }
            host.applyStatus(power);
        } catch (JSONException e) {
            Logger2.error(e);
        }

    }

    private void increaseTemperature(View v) {
        try {
            JSONObject temperature = new JSONObject();
            if (temperatureProperty != null) {
                // getRange must hold "max", or a JSONException is logged and nothing is sent.
                int max = temperatureProperty.getRange().getInt("max");
                // The current value falls back to 1 when the status lacks the key, so the first
                // step sends 2. Example: with max 60, a current value of 59 sends 60, while 60
                // gives 61, which is over max, so only a toast is shown.
                int state = host.getDeviceStatus().optInt(temperatureProperty.getKey(), 1) + 1;
                if (state <= max) {
                    temperature.put(temperatureProperty.getKey(), state);
                    //disable mode
                    if (modeProperty != null) {
                        // The same action also sets the mode component to 0, so a manual
                        // temperature change turns off the active mode in one request.
                        temperature.put(modeProperty.getKey(), 0);
                    }
                    host.applyStatus(temperature);
                } else {
                    host.showToastText(getResources().getString(R.string.fragment_geyser_max_temp_txt), Toast.LENGTH_SHORT);
                }

            }
        } catch (JSONException e) {
            Logger2.error(e);
        }

    }

    private void decreaseTemperature(View v) {
        try {
            JSONObject temperature = new JSONObject();
            if (temperatureProperty != null) {
                // getRange must hold "min", or a JSONException is logged and nothing is sent.
                int min = temperatureProperty.getRange().getInt("min");
                // Works like increaseTemperature with the fallback 1 minus 1. Example: with min
                // 30, a current value of 31 sends 30, while 30 gives 29 and only shows the
                // min-temperature toast.
                int state = host.getDeviceStatus().optInt(temperatureProperty.getKey(), 1) - 1;
                if (state >= min) {
                    temperature.put(temperatureProperty.getKey(), state);
                    //disable mode
                    if (modeProperty != null) {
                        temperature.put(modeProperty.getKey(), 0);
                    }
                    host.applyStatus(temperature);
                } else {
                    host.showToastText(getResources().getString(R.string.fragment_geyser_min_temp_txt), Toast.LENGTH_SHORT);
                }
            }
        } catch (JSONException e) {
            Logger2.error(e);
        }
    }

    private void resetAdapters() {
        // Guarded for the same reason as disableControls: the adapters exist only with their
        // property.
        if (timerProperty != null) timerAdapter.resetIndicators();
        if (modeProperty != null) modeAdapter.resetIndicators();
    }


    @SuppressLint("SetTextI18n")
    private void updateReadings() {
        // A group dashboard shows no readings, current temperature or fault text.
        if (host instanceof GroupDashboardActivity) {
            setLabelsVisibility(View.GONE);
            currentTemperatureText.setVisibility(View.GONE);
            faultText.setVisibility(View.GONE);
        } else {
            //Obtain Metrics
            JSONObject metadata = host.readDeviceStatus();
            if (metadata == null) metadata = new JSONObject();
            JSONObject readings;
            try {
                // A failed conversion leaves an empty readings object, which gives fault code 0
                // and zero values below.
                readings = host.getThingModel().toJson();
            } catch (JSONException | NullPointerException e) {
                Logger2.error(e.toString());
                readings = new JSONObject();
            }
            int faultCode = readings.optInt("flt", 0);
            // Any non-zero fault hides all readings and the current temperature. Codes 1 to 5 each
            // show their own message.
            if (faultCode != 0) {
                setLabelsVisibility(View.GONE);
                currentTemperatureText.setVisibility(View.GONE);
                faultText.setVisibility(View.VISIBLE);
                //Show error
                switch (faultCode) {
                    case 1:
                        faultText.setText(R.string.fragment_geyser_dash_low_voltage_cutoff_fault);
                        break;
                    case 2:
                        faultText.setText(R.string.fragment_geyser_dash_high_voltage_cutoff_fault);
                        break;
                    case 3:
                        faultText.setText(R.string.fragment_geyser_dash_over_current_cutoff_fault);
                        break;
                    case 4:
                        faultText.setText(R.string.fragment_geyser_dash_open_sensor_fault);
                        break;
                    case 5:
                        faultText.setText(R.string.fragment_geyser_dash_short_sensor_fault);
                        break;
                    default:
                        // A non-zero code outside 1 to 5 also hides the fault text, so the panel
                        // then shows neither readings nor a message.
                        faultText.setVisibility(View.GONE);
                        break;
                }
            } else {
                faultText.setVisibility(View.GONE);
                /*Show default readings*/
                if (metadata.has("ctemp") && readings.has("ctemp")) {

                    String temperature = String.valueOf(readings.optInt("ctemp")) + " \u00B0C";
                    currentTemperatureText.setVisibility(View.VISIBLE);
                    currentTemperatureText.setText(temperature);
                } else {
                    currentTemperatureText.setVisibility(View.GONE);
                }
                //Metrics readings
                setLabelsVisibility(View.VISIBLE);

                if (metadata.has("mv")) {
                    // When the metadata lists the metric but the readings lack it, optDouble gives
                    // 0.0, so the label shows "0 V".
                    Double value = readings.optDouble("mv", 0.0);
                    // Locale.ENGLISH fixes the dot as the decimal separator. With no decimals,
                    // 229.6 is shown as "230 V".
                    String valueText = String.format(Locale.ENGLISH, "%.0f", value) + " V";
                    voltageValue.setText(valueText);
                } else {
                    voltageLabel.setVisibility(View.GONE);
                    voltageValue.setVisibility(View.GONE);
                }

                if (metadata.has("mi")) {
                    Double value = readings.optDouble("mi", 0.0);
                    // One decimal place: 4.35 is shown as "4.4 A" or "4.3 A", depending on how the
                    // double is stored.
                    String valueText = String.format(Locale.ENGLISH, "%.1f", value) + " A";
                    currentValue.setText(valueText);
                } else {
                    currentLabel.setVisibility(View.GONE);
                    currentValue.setVisibility(View.GONE);
                }

                if (metadata.has("mp")) {
                    Double value = readings.optDouble("mp", 0.0);
                    // Power is shown with one decimal place, for example 1000.04 as "1000.0 W".
                    String valueText = String.format(Locale.ENGLISH, "%.1f", value) + " W";
                    powerValue.setText(valueText);
                } else {
                    powerLabel.setVisibility(View.GONE);
                    powerValue.setVisibility(View.GONE);
                }

                if (metadata.has("mpf")) {
                    Double value = readings.optDouble("mpf", 0.0);
                    // Power factor has no unit and two decimals, for example 0.987 as "0.99".
                    String valueText = String.format(Locale.ENGLISH, "%.2f", value);
                    powerFactorValue.setText(valueText);
                } else {
                    powerFactorLabel.setVisibility(View.GONE);
                    powerFactorValue.setVisibility(View.GONE);
                }
            }
        }
    }
}
