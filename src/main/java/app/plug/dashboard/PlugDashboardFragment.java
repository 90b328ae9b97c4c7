/*
 * Builds a plug control screen whose sections depend on the components found in the stored device
 * status and on the activity's config version ("0", "2" or another). onCreate sorts each status
 * key into a timer, a metric, a "metrics" entry or an input setting. onCreateView binds the views
 * and creates the input and timer adapters only when those items exist. updateDevice then redraws
 * the on/off state, metrics and adapter state from the thing model's JSON, and user actions (power
 * toggle, timer buttons, numeric input dialog) send small JSON commands through
 * activity.applyStatus. onResume and onPause start and stop the metrics poller, which exists only
 * for a ThingDashboardActivity that has a metric component.
 */
package app.plug.dashboard;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.DashboardFragment;
import app.dashboard.FanTimerAdapter;

import com.google.android.material.textfield.TextInputEditText;
import com.galvoza.base.DeviceBaseActivity;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.smartthings.things.ui.GroupDashboardActivity;
import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.rrkabel.smart.R;

import z9.AdvanceSetting;
import z9.ComponentInfo;
import z9.MetricItem;
import z9.TimerItem;

import device.route.MetricsPoller;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Plug dashboard with a power toggle, timer presets, numeric inputs and metrics. Which views
 * appear depends on the device id ("0", "2" or another) and on the components read in onCreate.
 */
public class PlugDashboardFragment extends DashboardFragment {
    /**
     * True while an input dialog is open, so showInputDialogIfIdle ignores further taps; each path
     * in this class that dismisses the dialog resets it to false.
     */
    private boolean inputUpdating = false;
    private ConstraintLayout feedbackLayout;
    private InputAdapter inputAdapter;
    private FanTimerAdapter timerAdapter;
    /**
     * Filled in onCreate before onCreateView runs; inputAdapter is created only when this list is
     * non-empty, so checking for emptiness also guards every use of inputAdapter.
     */
    private final List<AdvanceSetting> inputItems = new ArrayList<>();
    /**
     * Read only for config version "0"; when it is null, updateDevice hides the metric views
     * instead of filling them.
     */
    private ComponentInfo metricsItem;
    /**
     * Null unless onCreate found a metric component on a ThingDashboardActivity, which is why
     * every start and stop call checks it first.
     */
    private MetricsPoller pollingTask;
    private TextView voltageText, currentText, powerText, powerFactorText,
            voltageLabel, currentLabel, powerLabel, powerFactorLabel, powerOffText, faultText;
    private ImageButton powerButton;
    private ImageView powerIcon;
    /**
     * Only used in onCreate to decide whether a poller is created.
     */
    private MetricItem metricItem;
    private DeviceBaseActivity activity;
    /**
     * A non-null value means onCreateView created timerAdapter, so each timerAdapter call is
     * guarded by this check.
     */
    private TimerItem timerItem;
    /**
     * Holds the most recently built dialog; each showInputDialog call replaces it.
     */
    private Dialog inputDialog;

    /**
     * Shows or hides the four metric values and their labels together; the fault text is handled
     * separately.
     */
    private void setMetricsVisibility(int visibility) {
        voltageText.setVisibility(visibility);
        currentText.setVisibility(visibility);
        powerText.setVisibility(visibility);
        powerFactorText.setVisibility(visibility);
        voltageLabel.setVisibility(visibility);
        currentLabel.setVisibility(visibility);
        powerLabel.setVisibility(visibility);
        powerFactorLabel.setVisibility(visibility);
    }

    /**
     * Used for the off state: disables timer and input controls where they exist and hides any
     * fault message, because updateMetricValues does not run while the plug is off.
     */
    private void hideTimerAndInputs() {
        if (timerItem != null) {
            timerAdapter.disableButtons();
        }
        if (!inputItems.isEmpty()) {
            inputAdapter.disableInputs();
        }
        faultText.setVisibility(View.GONE);
    }

    /**
     * Re-enables the controls only; whether the fault text shows is decided later by
     * updateMetricValues.
     */
    private void showTimerAndInputs() {
        if (timerItem != null) {
            timerAdapter.enableButtons();
        }
        if (!inputItems.isEmpty()) {
            inputAdapter.enableInputs();
        }
    }

    /**
     * Callback handed to the input adapter; it drops requests while a dialog is active so repeated
     * taps do not stack dialogs.
     */
    private void showInputDialogIfIdle(int max, int min, String tag, String name, String value) {
        if (!inputUpdating) {
            showInputDialog(max, min, tag, name, value);
        }
    }

    /**
     * Timer buttons act as toggles: tapping the preset that is already reported cancels it by
     * sending 0. With "timer" reported as 3600, tapping 3600 sends {"timer":0}, while tapping 7200
     * sends {"timer":7200}. A missing "timer" key counts as 0.
     */
    private void setTimer(int value) {
        JSONObject deviceStatus = activity.getDeviceStatus();
        JSONObject command = new JSONObject();
        try {
            if (deviceStatus.optInt("timer", 0) == value) {
                command.put("timer", 0);
            } else {
                command.put("timer", value);
            }
            activity.applyStatus(command);
        } catch (JSONException e) {
            Logger2.recordException(e);
        }
    }

    /**
     * Flips "pow" based on the last known device status: 0 or a missing key sends 1, and any other
     * value sends 0. The screen changes later through updateDevice, not here.
     */
    private void togglePower(View v) {
        JSONObject command = new JSONObject();
        try {
            int oldStatus = activity.getDeviceStatus().optInt("pow", 0);
            if (oldStatus == 0) {
                command.put("pow", 1);
            } else {
                command.put("pow", 0);
            }
            activity.applyStatus(command);
        } catch (JSONException e) {
            Logger2.logException(e);
        }
    }

    /**
     * Checks the typed number and sends it under the component's tag. Text that is not an integer,
     * including empty text, becomes 0 and passes only when min <= 0 <= max. For example, with min
     * 10 and max 100, an empty field shows the range error and the dialog stays open.
     */
    private void submitInputValue(TextInputEditText editText, int max, int min,
                                  Button button, String tag, View v) {
        if (null != editText.getText()) {
            String newNodeName = editText.getText().toString();
            int inputValue = 0;
            try {
                inputValue = Integer.parseInt(newNodeName);
            } catch (NumberFormatException ignored) {
            }
            // An out-of-range value keeps the dialog open with an error so the user can correct
            // it.
            if (inputValue > max || inputValue < min) {
                editText.setError(" Range is between " + min + " to " + max);
                return;
            }
            editText.clearFocus();
            button.setText(activity.getString(R.string.app_updating_action_txt));
            JSONObject command = new JSONObject();
            // Whether the send succeeds or JSON fails, the flag is cleared and the dialog is
            // closed, so a later tap can open a new dialog.
            try {
                inputUpdating = false;
                command.put(tag, inputValue);
                activity.applyStatus(command);
                inputDialog.dismiss();
            } catch (JSONException e) {
                Logger2.recordException(e);
                inputUpdating = false;
                inputDialog.dismiss();
            }
        }
    }

    /**
     * Cancel button: clears the flag and closes the dialog without sending anything.
     */
    private void dismissInputDialog(View v) {
        inputUpdating = false;
        inputDialog.dismiss();
    }

    /**
     * Clears the timer indicators before updateDevice applies the newly reported state.
     */
    private void refreshTimerAdapter() {
        if (timerItem != null) {
            timerAdapter.resetIndicators();
        }
    }

    @Override
    public void onPause() {
        // An open input dialog is closed and polling is halted before delegating. onResume restarts
        // polling but does not reopen the dialog.
        if (inputDialog != null && inputDialog.isShowing()) {
            inputUpdating = false;
            inputDialog.dismiss();
        }
        if (pollingTask != null) {
            pollingTask.stop();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Group dashboards are always shown as online with the device name; any other activity is
        // cast to ThingDashboardActivity to get its real online flag.
        if (activity instanceof GroupDashboardActivity) {
            showOfflineMessage(true, activity.getDeviceName());
        } else {
            showOfflineMessage(((ThingDashboardActivity) activity)
                    .isOnline(), activity.getDeviceName());
        }
        // Redraws from the current model on every resume, then restarts polling if a poller
        // exists.
        updateDevice(activity.getThingModel());
        if (pollingTask != null) {
            pollingTask.start();
        }
    }

    /**
     * A model that fails to serialize is treated as an empty JSON object, and a missing or
     * non-integer "pow" reads as 0. A bad update therefore shows the off state instead of
     * throwing.
     */
    @Override
    public void updateDevice(DeviceState thingModel) {
        if (activity == null || thingModel == null) {
            return;
        }
        JSONObject reported;
        try {
            reported = thingModel.toJson();
        } catch (JSONException | NullPointerException e) {
            Logger2.recordException(e);
            reported = new JSONObject();
        }
        // Indicators are reset before the on/off branch, so in the off state they stay cleared.
        refreshTimerAdapter();
        int status;
        try {
            status = reported.getInt("pow");
        } catch (JSONException e) {
            Logger2.logException(e);
            status = 0;
        }
        // getContext is null once the fragment is detached; returning here avoids touching
        // resources.
        if (getContext() == null) {
            return;
        }
        Resources resources = getContext().getResources();
        if (resources == null) {
            return;
        }
        // Off state: power-off colour and text, controls disabled, metrics hidden. It returns
        // before the adapters receive the reported state.
        if (status == 0) {
            powerButton.setColorFilter(resources.getColor(R.color.powerOffColor));
            feedbackLayout.setBackgroundColor(resources.getColor(R.color.feedbackViewOff));
            powerOffText.setVisibility(View.VISIBLE);
            powerIcon.setVisibility(View.GONE);
            hideTimerAndInputs();
            setMetricsVisibility(View.GONE);
            return;
        }

        powerIcon.setVisibility(View.VISIBLE);
        powerButton.setColorFilter(resources.getColor(R.color.powerOnColor));
        powerOffText.setVisibility(View.INVISIBLE);
        feedbackLayout.setBackground(ContextCompat.getDrawable(activity.getApplicationContext(),
                R.drawable.thing_feedback_view_background));
        showTimerAndInputs();
        // For version "0", metrics show only if onCreate found a "metrics" key. Every other
        // version goes through updateMetricValues, which decides by version itself.
        if (activity.getConfigVersion().equalsIgnoreCase("0")) {
            if (metricsItem == null) {
                setMetricsVisibility(View.GONE);
            } else {
                updateMetricValues();
            }
        } else {
            updateMetricValues();
        }
        // The adapters receive the full reported JSON and pick out their own keys.
        if (timerItem != null) {
            timerAdapter.updateState(reported);
        }
        if (!inputItems.isEmpty()) {
            inputAdapter.updateInputs(reported);
        }
    }

    /**
     * Components must be sorted here, before onCreateView, because that method sizes its sections
     * from these fields. A key whose value is not a JSON object makes getJSONObject throw; that
     * key is logged and skipped.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (DeviceBaseActivity) getActivity();
        // getActivity is null when the fragment is not attached; in that case every component
        // field keeps its default.
        if (activity == null) {
            return;
        }
        JSONObject sensorStatus = activity.readDeviceStatus();
        ComponentInfo componentInfo;
        if (sensorStatus != null) {
            Iterator<String> keys = sensorStatus.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    componentInfo = new ComponentInfo(key,
                            sensorStatus.getJSONObject(key));
                    // Extract values from the JSON object for dashboard metrics item
                    if (activity.getConfigVersion().equalsIgnoreCase("0")) {
                        if (componentInfo.getType().equalsIgnoreCase("timer")) {
                            // Timer presets are built here but not used
                            Map.Entry<String, String> timerValue1 = new HashMap<String, String>() {
                                {
                                    put("name", "1hr");
                                    put("value", String.valueOf(3600));
                                }
                            }.entrySet().iterator().next();

                            Map.Entry<String, String> timerValue2 = new HashMap<String, String>() {
                                {
                                    put("name", "2hr");
                                    put("value", String.valueOf(7200));
                                }
                            }.entrySet().iterator().next();

                            Map.Entry<String, String> timerValue3 = new HashMap<String, String>() {
                                {
                                    put("name", "4hr");
                                    put("value", String.valueOf(14400));
                                }
                            }.entrySet().iterator().next();

                            Map.Entry<String, String> timerValue4 = new HashMap<String, String>() {
                                {
                                    put("name", "6hr");
                                    put("value", String.valueOf(21600));
                                }
                            }.entrySet().iterator().next();
                        } else if (key.equalsIgnoreCase("metrics")) {
                            metricsItem = componentInfo;
                        }
                    } else {
                        // For other versions, a timer or metric component overwrites the previous
                        // one if several appear; inputs accumulate in the order the keys are
                        // iterated.
                        if (componentInfo.getType().equalsIgnoreCase("timer")) {
                            timerItem = new TimerItem(key, sensorStatus.getJSONObject(key));
                        } else if (componentInfo.getType().equalsIgnoreCase("metric")) {
                            metricItem = new MetricItem(key, sensorStatus.getJSONObject(key));
                        } else if (componentInfo.getType().equalsIgnoreCase("input")) {
                            inputItems.add(new AdvanceSetting(key, sensorStatus.getJSONObject(key)));
                        }
                    }
                } catch (JSONException e) {
                    Logger2.logException(e);
                }
            }
        }
        // The poller is keyed by the device's udid.
        if (activity instanceof ThingDashboardActivity) {
            if (metricItem != null) {
                pollingTask = new MetricsPoller(((ThingDashboardActivity) activity).getDevice().getUdid());
            }
        }
    }

    /**
     * Group dashboards never show metrics. Values come from the thing model, while which metric
     * keys exist comes from the stored device status. A missing numeric value shows as 0. Versions
     * other than "0" and "2" change nothing here.
     */
    public void updateMetricValues() {
        if (activity instanceof GroupDashboardActivity) {
            setMetricsVisibility(View.GONE);
            return;
        }
        JSONObject sensorStatus = activity.readDeviceStatus();
        JSONObject reported;
        try {
            reported = activity.getThingModel().toJson();
        } catch (JSONException | NullPointerException e) {
            Logger2.recordException(e);
            reported = new JSONObject();
        }
        // Voltage is shown with no decimals, power and current with one, and power factor with
        // two: mv 229.6 shows "230 V", mp 15.04 shows "15.0 W", mpf 0.987 shows "0.99".
        // Locale.ENGLISH keeps a dot as the decimal separator.
        if (activity.getConfigVersion().equalsIgnoreCase("0")) {
            setMetricsVisibility(View.VISIBLE);
            Double mv = reported.optDouble("mv", 0.0);
            voltageText.setText(String.format(Locale.ENGLISH, "%.0f", mv) + " V");
            Double mp = reported.optDouble("mp", 0.0);
            powerText.setText(String.format(Locale.ENGLISH, "%.1f", mp) + " W");
            Double mpf = reported.optDouble("mpf", 0.0);
            powerFactorText.setText(String.format(Locale.ENGLISH, "%.2f", mpf));
            Double mi = reported.optDouble("mi", 0.0);
            currentText.setText(String.format(Locale.ENGLISH, "%.1f", mi) + " A");
        } else if (activity.getConfigVersion().equalsIgnoreCase("2")) {
            // "flt" codes 1, 2 and 3 each hide the metrics and show a matching fault message. 0,
            // or a missing key, shows the metrics, and any other code hides both metrics and
            // fault.
            int selectedFault = reported.optInt("flt", 0);
            switch (selectedFault) {
                case 1:
                    setMetricsVisibility(View.GONE);
                    faultText.setVisibility(View.VISIBLE);
                    faultText.setText(R.string.fragment_plug_dashboard_low_voltage_cut_off);
                    break;

                case 2:
                    setMetricsVisibility(View.GONE);
                    faultText.setVisibility(View.VISIBLE);
                    faultText.setText(R.string.fragment_plug_dashboard_high_voltage_cut_off);
                    break;

                case 3:
                    setMetricsVisibility(View.GONE);
                    faultText.setVisibility(View.VISIBLE);
                    faultText.setText(R.string.fragment_plug_dashboard_over_current_fault);
                    break;

                case 0:
                    // Every metric view is hidden first, then each is shown only if its key exists
                    // in the stored status, so a plug without "mpf" never shows a power factor
                    // row.
                    faultText.setVisibility(View.GONE);
                    setMetricsVisibility(View.GONE);
                    if (sensorStatus.has("mv")) {
                        voltageLabel.setVisibility(View.VISIBLE);
                        voltageText.setVisibility(View.VISIBLE);
                        Double mv = reported.optDouble("mv", 0.0);
                        voltageText.setText(String.format(Locale.ENGLISH, "%.0f", mv) + " V");
                    }

                    if (sensorStatus.has("mi")) {
                        currentLabel.setVisibility(View.VISIBLE);
                        currentText.setVisibility(View.VISIBLE);
                        Double mi = reported.optDouble("mi", 0.0);
                        currentText.setText(String.format(Locale.ENGLISH, "%.1f", mi) + " A");
                    }

                    if (sensorStatus.has("mp")) {
                        powerLabel.setVisibility(View.VISIBLE);
                        powerText.setVisibility(View.VISIBLE);
                        Double mp = reported.optDouble("mp", 0.0);
                        powerText.setText(String.format(Locale.ENGLISH, "%.1f", mp) + " W");
                    }

                    if (sensorStatus.has("mpf")) {
                        powerFactorLabel.setVisibility(View.VISIBLE);
                        powerFactorText.setVisibility(View.VISIBLE);
                        Double mpf = reported.optDouble("mpf", 0.0);
                        powerFactorText.setText(String.format(Locale.ENGLISH, "%.2f", mpf));
                    }
                    break;

                default:
                    setMetricsVisibility(View.GONE);
                    faultText.setVisibility(View.GONE);
                    break;
            }
        }
    }

    /**
     * Sets inputUpdating before anything else. Each call builds a new dialog that the back key and
     * outside touches cannot close, so only Update or Cancel end it. If the window is null it
     * returns before adding content, and the dialog is not shown while the activity is finishing.
     */
    public void showInputDialog(final int max, final int min, final String tag,
                                final String name, String value) {
        inputUpdating = true;
        inputDialog = new Dialog(activity);
        inputDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = inputDialog.getWindow();
        if (window == null) {
            return;
        }
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        inputDialog.setCancelable(false);
        inputDialog.setContentView(R.layout.dialog_update_component_name);

        TextView titleTextView = (TextView)
                inputDialog.findViewById(R.id.dialog_component_name_tv);
        titleTextView.setText("Enter " + name + " value");

        // initializing text field for the new value
        final TextInputEditText updateComponentNameEditText = (TextInputEditText)
                inputDialog.findViewById(R.id.dialog_component_name_et);
        updateComponentNameEditText.setHint((String) activity.getString(R.string.dialog_title_enter_value));
        // A numeric keyboard plus a three-character limit means the largest value that can be
        // typed is 999.
        updateComponentNameEditText.setInputType(InputType.TYPE_CLASS_NUMBER);
        updateComponentNameEditText.setLines(1);
        InputFilter[] fArray = new InputFilter[1];
        fArray[0] = new InputFilter.LengthFilter(3);
        updateComponentNameEditText.setFilters(fArray);
        // Pre-filled with the current value passed in by the input adapter.
        updateComponentNameEditText.setText(value);
        final Button updateButton = (Button)
                inputDialog.findViewById(R.id.dialog_component_name_update_action_btn);
        updateButton.setText(activity.getString(R.string.activity_thing_update_txt));

        Button cancelButton = (Button)
                inputDialog.findViewById(R.id.dialog_component_name_cancel_action_btn);
        updateButton.setOnClickListener(v -> submitInputValue(updateComponentNameEditText,
                max, min, updateButton, tag, v));
        cancelButton.setOnClickListener(this::dismissInputDialog);
        if (!activity.isFinishing()) {
            inputDialog.show();
        }
    }

    /**
     * Runs after onCreate has sorted the components. Both lists use two-column grids, and the
     * adapters start with an empty JSON object; reported values arrive later through updateDevice.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_plug_dashboard, container, false);
        LinearLayout powerButtonLayout, voltageInfo;
        RecyclerView voltageRecycler, timerRecycleView;
        powerButtonLayout = view.findViewById(R.id.fragment_plug_dashboard_BtnPowerLayout);
        voltageText = view.findViewById(R.id.fragment_plug_dashboard_voltage_textView);
        currentText = view.findViewById(R.id.fragment_plug_dashboard_current_textView);
        powerText = view.findViewById(R.id.fragment_plug_dashboard_power_textView);
        powerFactorText = view.findViewById(R.id.fragment_plug_dashboard_power_factor_textview);
        voltageLabel = view.findViewById(R.id.fragment_plug_dashboard_voltage_label_textView);
        currentLabel = view.findViewById(R.id.fragment_plug_dashboard_current_label_textView);
        powerLabel = view.findViewById(R.id.fragment_plug_dashboard_power_label_textView);
        powerFactorLabel = view.findViewById(R.id.fragment_plug_dashboard_power_factor_label_textView);
        feedbackLayout = view.findViewById(R.id.fragment_plug_dashboard_feedbackLayout);
        powerButton = view.findViewById(R.id.fragment_plug_dashboard_powerOnOff);
        powerOffText = view.findViewById(R.id.fragment_plug_dashboard_powerOff_textView);
        powerIcon = view.findViewById(R.id.fragment_plug_dashboard_ImageView);
        faultText = view.findViewById(R.id.fragment_plug_dashboard_fault_tv);
        voltageRecycler = view.findViewById(R.id.fragment_plug_dashboard_voltage_recycler);
        voltageInfo = view.findViewById(R.id.fragment_plug_dashboard_voltageInfo);
        voltageRecycler.setLayoutManager(new GridLayoutManager(view.getContext(), 2));

        // The input section and its adapter exist only when onCreate found input components;
        // otherwise the section is hidden and inputAdapter stays null.
        if (inputItems.size() > 0) {
            voltageInfo.setVisibility(View.VISIBLE);
            inputAdapter = new InputAdapter(activity, inputItems, new JSONObject(),
                    this::showInputDialogIfIdle);
            voltageRecycler.setAdapter(inputAdapter);
        } else {
            voltageInfo.setVisibility(View.GONE);
        }

        // Timer layout
        LinearLayout timerButtonLayout = view.findViewById(
                R.id.fragment_briviTix_dashboard_Timer_linearLayout);
        // Without a timer component the timer row is hidden and timerAdapter stays null.
        if (timerItem == null) {
            timerButtonLayout.setVisibility(View.GONE);
        } else {
            timerRecycleView = view.findViewById(R.id.fragment_plug_dashboard_timer_recyclerView);
            timerRecycleView.setNestedScrollingEnabled(false);
            // Each preset tap is routed to setTimer, which toggles the chosen value.
            timerAdapter = new FanTimerAdapter(activity, timerItem, new JSONObject(),
                    this::setTimer);
            timerRecycleView.setLayoutManager(new GridLayoutManager(getActivity(), 2, RecyclerView.VERTICAL, false));
            timerRecycleView.setAdapter(timerAdapter);
        }

        //on ON/OFF button Click Listener
        powerButtonLayout.setOnClickListener(this::togglePower);

        return view;
    }
}
