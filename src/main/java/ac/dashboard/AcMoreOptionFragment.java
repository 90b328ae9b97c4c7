/*
 * Shows a device's extra controls, a grid of toggles and, when configured, a grid of timers, and
 * turns taps on them into JSON status updates sent through the hosting DeviceBaseActivity.
 * onCreate builds the AcState config from the activity's stored status. onCreateView creates the
 * two adapters from that config, and updateDevice refreshes indicators and enabled state whenever
 * a new DeviceState arrives, including on each resume. A toggle tap either flips that function's
 * value or, for the extra function, opens a power-level dialog; a timer tap opens an hour/minute
 * dialog. The open dialog is held in one field so the done, set and reset handlers can dismiss it.
 */
package ac.dashboard;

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
import android.widget.Button;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.DashboardFragment;

import com.galvoza.base.DeviceBaseActivity;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.smartthings.things.ui.GroupDashboardActivity;
import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.rrkabel.smart.R;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

import z9.TimerItem;

public class AcMoreOptionFragment extends DashboardFragment {

    /**
     * Parsed device configuration, built in onCreate and read by most other methods; it stays null
     * if the activity was missing or finishing at creation.
     */
    private AcState config;

    /**
     * The dialog opened most recently by showAcPowerDialog or showTimerDialog; the done, set and
     * reset handlers dismiss it only while it is still showing, and opening a new dialog replaces
     * the reference.
     */
    private Dialog shownDialog;
    private DeviceBaseActivity activity;
    /**
     * Created in onCreateView only when the config has toggle configs, hence the null checks
     * before each use; timerAdapter is created only when hasTimers is true, so its uses are
     * guarded by that check instead.
     */
    private ThingToggleAdapter toggleAdapter;
    private TimerAdapter timerAdapter;

    /**
     * Builds a cancelable, borderless dialog that lists the extra function's power levels, using
     * the device status to preselect the current level; Done hands the chosen level to
     * onPowerLevelDone.
     */
    private void showAcPowerDialog() {
        shownDialog = new Dialog(activity);
        shownDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shownDialog.setCancelable(true);
        shownDialog.setContentView(R.layout.dialog_ac_power_adjusment);

        Window window = shownDialog.getWindow();
        // Without a window the dialog is never shown, although shownDialog still points at it.
        if (window == null) {
            return;
        }

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        RecyclerView rv = shownDialog.findViewById(R.id.dialog_ac_power_adj_rv);
        Button done = shownDialog.findViewById(R.id.dialog_ac_power_adj_done_btn);
        PowerAdjustAdapter adapter = new PowerAdjustAdapter(activity, config.getExtraFunction(), activity.getDeviceStatus());

        rv.setLayoutManager(new LinearLayoutManager(activity));
        rv.setAdapter(adapter);

        done.setOnClickListener(e -> onPowerLevelDone(adapter, e));

        // A dialog is not shown on an activity that is already finishing.
        if (!activity.isFinishing()) {
            shownDialog.show();
        }
    }

    /**
     * Disables every bound toggle whatever powerState is, while the timer adapter receives
     * powerState itself to decide how it disables.
     */
    private void applyPowerState(boolean powerState) {
        if (toggleAdapter != null) {
            toggleAdapter.disableAll();
        }
        if (config.hasTimers()) {
            timerAdapter.disableAll(powerState);
        }
    }

    private void enableControls() {
        if (toggleAdapter != null) {
            toggleAdapter.enableAll();
        }
        if (config.hasTimers()) {
            timerAdapter.enableAll();
        }
    }

    /**
     * Sends {extraFunctionName: selectedValue} as a single status update; the dialog is dismissed
     * even when building the JSON fails.
     */
    private void onPowerLevelDone(PowerAdjustAdapter adapter, View v) {
        JSONObject state = new JSONObject();
        try {
            state.put(config.getExtraFunction().getName(), adapter.getSelectedValue());
            activity.applyStatus(state);
        } catch (JSONException e) {
            Logger2.logError(e);
        }
        if (shownDialog != null && shownDialog.isShowing()) {
            shownDialog.dismiss();
        }
    }

    /**
     * For any name other than the extra function, reads the current value from the device status
     * (a missing key counts as 0) and sends the opposite: 0 becomes 1, while 1 or any other
     * nonzero value, such as 2, becomes 0.
     */
    private void onToggleClicked(String name) {
        // in-case the clicked item is ac-power, trigger dialog
        if (config.getExtraFunction() != null && config.getExtraFunction().getName().equalsIgnoreCase(name)) {
            showAcPowerDialog();
            return;
        }

        JSONObject state = new JSONObject();
        try {
            if (activity.getDeviceStatus().optInt(name, 0) == 0) {
                state.put(name, 1);
            } else {
                state.put(name, 0);
            }
            activity.applyStatus(state);
        } catch (JSONException e) {
            Logger2.logWarning(e);
        }
    }

    private static void onHourChanged(NumberPicker hourVal, NumberPicker minVal, int oldVal, int newVal) {
        if (newVal == 23) {
            hourVal.setValue(0);
        }
    }

    private static void onMinuteChanged(NumberPicker minVal, NumberPicker hourVal, int oldVal, int newVal) {
        if (minVal.getValue() <= 30) {
            minVal.setValue(30);
        } else {
            minVal.setValue(0);
        }
    }

    /**
     * Converts the picked time to seconds and sends it under the timer's function name; for
     * example, 2 h 15 min gives 2*3600 + 15*60 = 8100. A total of 0 only shows a hint toast and
     * leaves the dialog open, because sending 0 is done by onTimerReset.
     */
    private void onTimerSet(NumberPicker hourVal, NumberPicker minVal, String fnName, View v) {
        long hour = hourVal.getValue();
        long min = minVal.getValue();

        hourVal.clearFocus();
        minVal.clearFocus();

        int seconds = (int) (hour * 3600 + min * 60);
        if (seconds == 0) {
            activity.showToastText(activity.getString(R.string.dialog_time_select_time_txt), Toast.LENGTH_SHORT);
            return;
        }

        JSONObject status = new JSONObject();
        try {
            status.put(fnName, seconds);
            activity.applyStatus(status);
        } catch (JSONException e) {
            Logger2.logError(e);
        }

        if (shownDialog != null && shownDialog.isShowing()) {
            shownDialog.dismiss();
        }
    }

    /**
     * Zeroes both pickers, sends 0 for the timer's function and then closes the dialog.
     */
    private void onTimerReset(NumberPicker hourVal, NumberPicker minVal, String fnName, View v) {
        hourVal.setValue(0);
        minVal.setValue(0);

        JSONObject status = new JSONObject();
        try {
            status.put(fnName, 0);
            activity.applyStatus(status);
        } catch (JSONException e) {
            Logger2.logError(e);
        }

        if (shownDialog != null && shownDialog.isShowing()) {
            shownDialog.dismiss();
        }
    }

    /**
     * Only resets indicators to off; enabled state is changed afterwards by enableControls or
     * applyPowerState.
     */
    private void disableControls() {
        if (toggleAdapter != null) {
            toggleAdapter.resetIndicators();
        }
        if (config.hasTimers()) {
            timerAdapter.resetIndicators();
        }
    }

    /**
     * Group dashboards always report as online; any other host is cast to ThingDashboardActivity
     * for its online flag. The view is then refreshed from the activity's current thing model
     * before the superclass resume runs.
     */
    @Override
    public void onResume() {
        if (activity instanceof GroupDashboardActivity) {
            showOfflineMessage(true, activity.getDeviceName());
        } else {
            showOfflineMessage(((ThingDashboardActivity) activity).isOnline(), activity.getDeviceName());
        }
        updateDevice(activity.getThingModel());
        super.onResume();
    }

    /**
     * Indicators are first reset to off and timer indicators set from the parsed values; then the
     * power flag decides whether controls are enabled with the live status or disabled.
     */
    @Override
    public void updateDevice(DeviceState state) {
        if (activity == null || state == null) {
            return;
        }
        disableControls();
        Context context = getContext();
        Resources resources = context != null ? context.getResources() : null;
        // Without a context the fragment is not attached, so the update stops after the indicator
        // reset.
        if (resources == null) {
            return;
        }
        AcState.ConfigState configState = config.parseState(state);
        if (config.hasTimers()) {
            for (TimerItem timerItem : config.getTimers()) {
                timerAdapter.updateIndicator(timerItem.getKey(), configState.getValue(timerItem.getKey()));
            }
        }
        if (configState.isPowerOn()) {
            enableControls();
            if (toggleAdapter != null) {
                toggleAdapter.setState(activity.getDeviceStatus());
            }
            // When an optional function exists and its value is 1, the controls are disabled again
            // even though power is on.
            if (config.getOptionalFunction() != null && configState.getOptionalFunctionValue() == 1) {
                applyPowerState(true);
            }
        } else {
            applyPowerState(false);
        }
    }

    /**
     * Caches the host activity and builds config from its stored status and thing model, both of
     * which onCreateView later relies on.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activity = (DeviceBaseActivity) getActivity();
        if (activity != null && !activity.isFinishing()) {
            JSONObject state = activity.readDeviceStatus();
            config = new AcState(state, activity.getThingModel());
        }
    }

    /**
     * Opens the timer dialog for function fn with fnDesc as its title. The pickers start at the
     * remaining time from the device status, and the reset button is shown only while a timer is
     * running.
     */
    public void showTimerDialog(String fn, String fnDesc) {
        shownDialog = new Dialog(activity);
        shownDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        shownDialog.setCancelable(true);
        shownDialog.setContentView(R.layout.dialog_switch_timer);

        Window window = shownDialog.getWindow();
        if (window == null) {
            return;
        }

        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        NumberPicker np_hour = shownDialog.findViewById(R.id.dialog_switch_timer_number_picker_hour); //time window
        NumberPicker np_min = shownDialog.findViewById(R.id.dialog_switch_timer_number_picker_min); //time window
        TextView title = shownDialog.findViewById(R.id.dialog_switch_timer_textView);
        RelativeLayout setBtn = shownDialog.findViewById(R.id.dialog_switch_timer_set_relativeLayout);
        RelativeLayout resetBtn = shownDialog.findViewById(R.id.dialog_switch_timer_reset_relativeLayout);

        title.setText(fnDesc);

        // Hours run 0..23 and minutes 0..59, so at most 23*3600 + 59*60 = 86340 seconds can be
        // sent.
        np_hour.setMaxValue(23);
        np_hour.setMinValue(0); //setting minimum value
        np_min.setMaxValue(59);
        np_min.setMinValue(0);

        int secondsRemaining = activity.getDeviceStatus().optInt(fn);
        if (secondsRemaining != 0) {
            // Splits the remaining seconds into whole hours and minutes, dropping leftover
            // seconds: 5430 gives 1 h and (5430 % 3600) / 60 = 30 min.
            long hours = secondsRemaining / 3600;
            long minutes = (secondsRemaining % 3600) / 60;
            np_hour.setValue((int) hours);
            np_min.setValue((int) minutes);
            resetBtn.setVisibility(View.VISIBLE);
        } else {
            np_hour.setValue(0);
            np_min.setValue(0);
            resetBtn.setVisibility(View.GONE);
        }

        np_hour.setOnValueChangedListener((numberPicker, oldVal, newVal) -> onHourChanged(np_min, numberPicker, oldVal, newVal));

        np_min.setOnValueChangedListener((numberPicker, oldVal, newVal) -> onMinuteChanged(np_min, numberPicker, oldVal, newVal));

        setBtn.setOnClickListener(b -> onTimerSet(np_hour, np_min, fn, b));

        resetBtn.setOnClickListener(b -> onTimerReset(np_min, np_hour, fn, b));

        shownDialog.show();
    }

    /**
     * The timer section is hidden unless the config has timers, and the toggle grid is filled only
     * when toggle configs exist.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View root = inflater.inflate(R.layout.fragment_ac_more_option, container, false);

        RelativeLayout timerLayout = root.findViewById(R.id.fragment_ac_dashboard_timer_relativeLayout);
        RecyclerView timerRecyclerView = root.findViewById(R.id.fragment_ac_dashboard_timer_recyclerView);
        if (!config.hasTimers()) {
            timerLayout.setVisibility(View.GONE);
        } else {
            timerLayout.setVisibility(View.VISIBLE);
            timerAdapter = new TimerAdapter(activity, config.getTimers(), activity.getDeviceStatus(), this::showTimerDialog);
            timerRecyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
            timerRecyclerView.setAdapter(timerAdapter);
        }

        RecyclerView rv = root.findViewById(R.id.fragment_ac_dashboard_recyclerView);
        if (config.getToggleConfigs() != null) {
            rv.setNestedScrollingEnabled(false);
            rv.setLayoutManager(new GridLayoutManager(activity, 2, GridLayoutManager.VERTICAL, false));
            // The toggle adapter starts with an empty state, so every toggle binds as powered off
            // and disabled until updateDevice passes the live status through setState.
            toggleAdapter = new ThingToggleAdapter(activity, config.getToggleConfigs(), new JSONObject(), this::onToggleClicked, config.getExtraFunction(), config.getOptionalFunction());
            rv.setAdapter(toggleAdapter);
        }

        return root;
    }
}
