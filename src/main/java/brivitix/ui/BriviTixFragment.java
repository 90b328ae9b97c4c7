package brivitix.ui;

import android.widget.Toast;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.DashboardFragment;
import app.plug.dashboard.InputAdapter;

import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.db.AppDatabase;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.smartthings.things.ui.GroupDashboardActivity;
import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.rrkabel.smart.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import device.route.MetricsPoller;
import switchboard.SwitchAdapter;

import z9.AdvanceSetting;
import z9.ComponentInfo;
import z9.MetricItem;

import w9.PendingRequest;

/**
 * Dashboard UI for the BriviTix thing type.
 *
 * <p>This fragment shows a summary card for the powered-on/off state,
 * the measurement values, a list of input components ({@link AdvanceSetting})
 * and a list of plugs.
 *
 * <p>When the thing config has a {@link MetricItem} component,
 * a {@link MetricsPoller} is started while the fragment is resumed.
 * The UI reflects the current device state (power on/off, detected fault types).
 *
 * <p>Plug items are editable: users can rename or set a timer per plug.
 * Renames are either sent directly or queued in the local database for later sync.
 */
public class BriviTixFragment extends DashboardFragment {
    /**
     * Public so the rename listener classes in this package can log under the same tag.
     */
    public final String logTag = BriviTixFragment.class.getSimpleName();

    private ConstraintLayout feedbackLayout;
    private ImageButton powerButton;
    /**
     * Shared by the rename and timer dialogs. Each show call replaces the reference. onStop,
     * saveSwitchTimer and the name-update listeners dismiss whichever dialog it points to at that
     * moment.
     */
    Dialog shownDialog;
    private MetricItem metricComponent;
    private List<AdvanceSetting> inputComponents;
    private ImageView powerImageView;
    private TextView powerOffTextView;
    private MetricsPoller poller;
    private TextView voltageTextView;
    private TextView currentTextView;
    private TextView powerTextView;
    private TextView powerFactorTextView;
    private TextView voltageLabelTextview;
    private TextView currentLabelTextview;
    private TextView powerLabelTextView;
    private TextView powerFactorLabelTextView;
    private Map<String, SwitchAdapter.SwitchItem> plugItems; // component name → item
    private SwitchAdapter plugAdapter;
    private TextView faultStateTextView;
    /**
     * Set once in onCreate from getActivity(). Most methods use it without a null check, so they
     * rely on the fragment being attached.
     */
    com.galvoza.base.DeviceBaseActivity host;
    private boolean showPlugList;
    /**
     * Decided once in onCreate. It is only true for a ThingDashboardActivity host, so groups
     * always use nested per-component keys.
     */
    private boolean useDottedKeys;
    private Dialog valueDialog;
    private boolean isValueDialogShowing = false;
    /**
     * Created in onCreateView only when inputComponents is non-empty, so every use is guarded by
     * an isEmpty check.
     */
    private InputAdapter metricAdapter; // RecyclerView adapter for the input components

    /**
     * Hides the power image. {@link #updateDevice} shows it again when the device is on.
     */
    private void hidePowerIcon() {
        powerImageView.setVisibility(View.INVISIBLE);
    }

    /**
     * Toggles the power state for a specific plug/outlet.
     *
     * <p>The payload format depends on the device's status format:
     * <ul>
     *   <li>Dotted keys: {@code {"compName.pow": 1}}</li>
     *   <li>Nested JSON: {@code {"compName": {"pow": 1}}}</li>
     * </ul>
     *
     * @param componentName plug identifier
     * @param isOn          true to turn on, false to turn off
     */
    private void setComponentPower(String componentName, boolean isOn) {
        // build the power payload for the component
        JSONObject powerInfo = new JSONObject();
        try {
            if (useDottedKeys) {
                // For example, "plug_1" with isOn true gives {"plug_1.pow":1}, and with isOn false
                // gives {"plug_1.pow":0}.
                powerInfo.put(componentName + ".pow",
                        (isOn) ? 1 : 0);
            } else {
                JSONObject componentStatus = new JSONObject();
                componentStatus.put("pow",
                        (isOn) ? 1 : 0);
                powerInfo.put(componentName, componentStatus);
            }
        } catch (JSONException je) {
            Log.e(logTag, je.toString());
        }
        host.applyStatus(powerInfo);
    }

    /**
     * Shows or hides all measurement labels and values simultaneously.
     */
    private void setMeasurementVisibility(int visibility) {
        voltageTextView.setVisibility(visibility);
        currentTextView.setVisibility(visibility);
        powerTextView.setVisibility(visibility);
        powerFactorTextView.setVisibility(visibility);
        voltageLabelTextview.setVisibility(visibility);
        currentLabelTextview.setVisibility(visibility);
        powerLabelTextView.setVisibility(visibility);
        powerFactorLabelTextView.setVisibility(visibility);
    }

    /**
     * Called when the device is powered off. Disables the input and plug items.
     */
    private void resetPlugState() {
        // The isEmpty guard matches onCreateView, which only builds metricAdapter when there are
        // input components.
        if (!inputComponents.isEmpty()) {
            metricAdapter.disableInputs();
        }

        // plugAdapter stays null when the config lists no plugs, because onCreateView skips
        // creating it.
        if (plugAdapter != null) {
            plugAdapter.pause();
        }
        faultStateTextView.setVisibility(View.GONE); // hide anyway
    }

    /**
     * Toggles the global power state of the power strip.
     * Reads the current {@code pow} field and sends the opposite value.
     */
    private void togglePower(View v) {
        JSONObject powerJsonObject = new JSONObject();
        try {
            // A missing pow field counts as off, so tapping while the state is unknown sends
            // pow=1.
            if (host.getDeviceStatus().optInt("pow", 0) == 0) { // if it is off, turn it on
                powerJsonObject.put("pow", 1);
            } else {
                powerJsonObject.put("pow", 0);
            }
            host.applyStatus(powerJsonObject);
        } catch (JSONException je) {
            Log.w(logTag, je.toString());
        }
    }

    /**
     * Validates and submits the component rename.
     *
     * <p>Validation rules:
     * <ul>
     *   <li>Name must not be empty</li>
     *   <li>Name must be 2–15 characters long</li>
     * </ul>
     *
     * <p>If online, sends the rename command to the backend.
     * If offline, stores it in the local database for later sync
     * and updates the UI immediately so the list reflects the change.
     *
     * @param nameEditText     text field containing the new name
     * @param saveButton       button the user pressed (disabled during the request)
     * @param cancelButton     cancel button (disabled during the request)
     * @param dashboardActivity activity instance for accessing the device and session
     * @param componentName    internal component identifier being renamed
     */
    private void saveComponentName(EditText nameEditText, final Button saveButton, final Button cancelButton,
                                   final ThingDashboardActivity dashboardActivity, final String componentName, View view) {
        // validate user input name text
        if (nameEditText.getText() == null) {
            // A null text and an empty text both get the same warning.
            nameEditText.setError(host.getText(R.string.dilaog_name_change_warning_txt));
            return;
        }
        final String componentNewName = nameEditText.getText().toString();
        if (componentNewName.isEmpty()) {
            nameEditText.setError(host.getText(R.string.dilaog_name_change_warning_txt));
            return;
        }
        // name must be 2 to 15 characters long
        if (componentNewName.length() < 2 || componentNewName.length() > 15) {
            nameEditText.requestFocus();
            nameEditText.setError(host.getString(R.string.fragment_user_profile_minimum_chars_for_name_txt));
            return;
        }

        // disable the update and cancel button till the request is under process
        nameEditText.clearFocus();
        // Both buttons stay disabled until the request ends. On the online path only
        // NameUpdateErrorListener re-enables them.
        saveButton.setText(host.getString(R.string.app_updating_action_txt));
        saveButton.setEnabled(false);
        cancelButton.setEnabled(false);

        // update the server with the component name
        if (dashboardActivity.isInternetMode()) {
            api.ApiClient.updateComponentName(
                    dashboardActivity.getSessionToken(),
                    dashboardActivity.getDevice().getUdid(),
                    componentName, componentNewName,
                    new NameUpdateSuccessListener(this, componentName, componentNewName, dashboardActivity),
                    new NameUpdateErrorListener(this, saveButton, cancelButton, dashboardActivity, componentNewName, componentName));
        } else {
            // The offline rename is queued with the same four fields and request type that
            // NameUpdateErrorListener uses, so the sync service sees a single format.
            JSONObject pendingJsonData = new JSONObject();
            try {
                pendingJsonData.put("sessionId", dashboardActivity.getSessionToken());
                pendingJsonData.put("udid", dashboardActivity.getDevice().getUdid());
                pendingJsonData.put("name", componentNewName);
                pendingJsonData.put("component", componentName);
            AppDatabase db = AppDatabase.getInstance(host);
            PendingRequest tr = new PendingRequest("update_component_name",
                    pendingJsonData.toString(), "thing");
            db.getPendingRequestDao().insert(tr);
                // The name is applied to the list and stored at once, before the server has it, so
                // the UI shows the queued name.
                applyComponentName(componentName, componentNewName);
                JSONObject names = dashboardActivity.getDevice().getUserConfigJson();
                names.put(componentName, componentNewName);
                AppStorage.saveThing(host, dashboardActivity.getDevice());
            // check if sync service is running or not
            // if not just call to service and start the service
            if (!IACEApp.getInstance().isPendingSyncScheduled(host)) {
                IACEApp.getInstance().schedulePendingSync();
            }
            } catch (JSONException je) {
                Log.e(logTag, je.toString());
            }
            // Only the offline path closes the dialog here. On the online path the success or
            // error listener closes it.
            shownDialog.dismiss();
        }
    }

    /**
     * Called when the hour picker value changes.
     * If the hour was changed to its maximum value, resets minutes to 0.
     */
    private static void resetMinuteForMaxHour(NumberPicker minutePicker, NumberPicker hourPicker,
                                              int oldVal, int newVal) {
        // 8 is the hour picker's maximum set in showTimerDialog. Reaching 8 hours snaps minutes to
        // 0, which caps a selection at 8:00, or 28800 s.
        if (newVal == 8) { // hour == 8 hrs
            minutePicker.setValue(0);
        }
    }
    /**
     * Called when the minute picker value changes.
     * If the hour is at its maximum value, resets minutes to 0.
     */
    private static void resetMinuteWhenHourMax(NumberPicker hourPicker, NumberPicker minutePicker,
                                               NumberPicker picker, int oldVal, int newVal) {
        // This is the other direction: scrolling minutes while the hour is 8 snaps them back to 0.
        if (hourPicker.getValue() == 8) { // hrs == 8
            minutePicker.setValue(0); // mins == 0
        }
    }
    /**
     * Reads the selected hour and minute values from the timer dialog's
     * {@link NumberPicker} views, converts to total seconds, and sends
     * the timer payload to the device.
     *
     * <p>The payload format depends on the device's status format:
     * <ul>
     *   <li><strong>Dotted keys:</strong> {@code {"component.timer": "3600"}}</li>
     *   <li><strong>Nested JSON:</strong> {@code {"component": {"timer": "3600"}}}</li>
     * </ul>
     *
     * <p>If the timer value is {@code 0}, no command is sent and a message
     * asks the user to select a time.
     *
     * @param hourPicker    {@link NumberPicker} selecting hours (0–8)
     * @param minutePicker  {@link NumberPicker} selecting minutes (0–59)
     * @param componentName internal identifier of the plug/component to set the timer on
     * @param v             the view that triggered the call (set button)
     */
    private void saveSwitchTimer(final NumberPicker hourPicker, final NumberPicker minutePicker, final String componentName, View v) {
        // get number picker new values
        int hoursVal = hourPicker.getValue();
        int minVal = minutePicker.getValue();
        hourPicker.clearFocus(); // clear focus after getting pickers value
        minutePicker.clearFocus();

        // if timer val is 0, user needs to select a time first
        int timerVal = (hoursVal * 3600) + (minVal * 60); // timer val will always in seconds
        if (timerVal == 0) {
            host.showToastText(host.getString(R.string.dialog_time_select_time_txt), Toast.LENGTH_SHORT);
            return;
        }

        // devices use different status json formats:
        // single level status json -> {"switch_1.timer":"2345"}
        // multi level status json ->
        // switch_1:{
        //      timer = 2345
        //}
        JSONObject pendingJsonData = new JSONObject();
        try {
            // Group hosts always get the nested form, whatever key style their devices use.
            if (host instanceof ThingDashboardActivity) {
                if (((ThingDashboardActivity) host).getDevice().isBridge())
                    pendingJsonData.put(componentName + ".timer", String.valueOf(timerVal));
                else {
                    JSONObject timerInfo = new JSONObject();
                    timerInfo.put("timer", String.valueOf(timerVal));
                    pendingJsonData.put(componentName, timerInfo);
                }
            } else if (host instanceof GroupDashboardActivity) {
                JSONObject timerInfo = new JSONObject();
                timerInfo.put("timer", String.valueOf(timerVal));
                pendingJsonData.put(componentName, timerInfo);
            }
            host.applyStatus(pendingJsonData);
        } catch (JSONException je) {
            Log.e(logTag, je.toString());
        }

        // dismiss the dialog
        if (shownDialog != null && shownDialog.isShowing()) shownDialog.dismiss();
    }

    /**
     * Validates and applies the numeric value entered in {@link #valueDialog}
     * for the given component key, then sends it to the device.
     */
    private void applyValueInput(final EditText valueEditText, final int max, final int min,
                                 final Button button, final String componentKey, View v) {
        // A null text returns silently and sets no error.
        if (valueEditText.getText() == null) return;
        String enteredText = valueEditText.getText().toString();
        if (enteredText.isEmpty()) {
            valueEditText.setError(" Range is between " + min + " to " + max);
            return;
        }
        // showValueDialog limits typing to digits and three characters, so "250" parses to 250.
        int enteredVal = Integer.parseInt(enteredText);
        // Both bounds are inclusive: with min 10 and max 100, both 10 and 100 are accepted.
        if (enteredVal > max || enteredVal < min) {
            valueEditText.setError(" Range is between " + min + " to " + max);
        } else {
            // clear focus and set text
            valueEditText.clearFocus();
            button.setText(host.getString(R.string.app_updating_action_txt));
            // create pending data json object for the value update
            JSONObject pendingJsonData = new JSONObject();
            try {
                // The flag is cleared before the put, so it is false even when the put throws.
                isValueDialogShowing = false;
                // The value is sent as an integer under componentKey exactly as given, with no
                // dotted or nested conversion.
                pendingJsonData.put(componentKey, Integer.parseInt(valueEditText.getText().toString()));
                host.applyStatus(pendingJsonData);
                valueDialog.dismiss();
            } catch (JSONException je) {
                Log.e(logTag, je.toString());
                isValueDialogShowing = false;
                valueDialog.dismiss();
            }
        }
    }
    /**
     * Dismisses {@link #valueDialog} without making any changes.
     */
    private void cancelValueInput(View v) {
        // is value dialog showing is false
        isValueDialogShowing = false;
        valueDialog.dismiss();
    }


    /**
     * Reads the latest measurement fields from the device settings and
     * updates each {@link TextView}
     */
    public void updateMeasurements() {
        // measurement follows the fault status
        // if device is in fault hide the measurements and show the fault
        // show measurement layout according to the pm fields
        // don't show measurement for group
        if (host instanceof GroupDashboardActivity) { // no measurement for group
            setMeasurementVisibility(View.GONE);
            return;
        }

        JSONObject currentDeviceStatus = host.readDeviceStatus();
        JSONObject currentDeviceSettings;
        try {
            currentDeviceSettings =
                    host.getThingModel().toJson();
        } catch (JSONException | NullPointerException e) {
            Log.e(logTag, e.toString());
            // With empty settings, flt reads 0, and each shown value falls back to 0.0.
            currentDeviceSettings = new JSONObject(); // default empty settings json
        }
        int fault = currentDeviceSettings.optInt("flt", 0);
        // A flt value other than 0, 1 or 2 matches no case and leaves every view as it was.
        switch (fault) {
            case 0: { // fault is not occured
                faultStateTextView.setVisibility(View.GONE);
                // do continue with adding the values for pm fields
                // and setting them into textfield
                setMeasurementVisibility(View.GONE); // hide all first
                if (currentDeviceStatus.has("mv")) {
                    voltageLabelTextview.setVisibility(View.VISIBLE);
                    voltageTextView.setVisibility(View.VISIBLE);
                    Double voltage = currentDeviceSettings.optDouble("mv", 0.0d);
                    // Locale.ENGLISH keeps a dot as the decimal separator in any device locale.
                    // For example, 229.6 shows as "230 V", and a current of 0.46 shows as "0.5 A".
                    voltageTextView.setText(String.format(Locale.ENGLISH, "%.0f", voltage) + " V");
                }
                if (currentDeviceStatus.has("mi")) {
                    currentLabelTextview.setVisibility(View.VISIBLE);
                    currentTextView.setVisibility(View.VISIBLE);
                    Double current = currentDeviceSettings.optDouble("mi", 0.0d);
                    currentTextView.setText(String.format(Locale.ENGLISH, "%.1f", current) + " A");
                }
                if (currentDeviceStatus.has("mp")) {
                    powerLabelTextView.setVisibility(View.VISIBLE);
                    powerTextView.setVisibility(View.VISIBLE);
                    Double power = currentDeviceSettings.optDouble("mp", 0.0d);
                    powerTextView.setText(String.format(Locale.ENGLISH, "%.1f", power) + " W");

                }
                if (currentDeviceStatus.has("mpf")) {
                    powerFactorLabelTextView.setVisibility(View.VISIBLE);
                    powerFactorTextView.setVisibility(View.VISIBLE);
                    Double powerFactor = currentDeviceSettings.optDouble("mpf", 0.0d);
                    // Shown with two decimals and no unit, so 0.987 shows as "0.99".
                    powerFactorTextView.setText(String.format(Locale.ENGLISH, "%.2f", powerFactor));
                }
                break;
            }
            case 1: { // low voltage cut off
                setMeasurementVisibility(View.GONE);
                faultStateTextView.setVisibility(View.VISIBLE);
                faultStateTextView.setText(R.string.fragment_plug_dashboard_low_voltage_cut_off);
                break;
            }
            case 2: { // high voltage cut off
                setMeasurementVisibility(View.GONE);
                faultStateTextView.setVisibility(View.VISIBLE);
                faultStateTextView.setText(R.string.fragment_plug_dashboard_high_voltage_cut_off);
                break;
            }
        }
    }

    /**
     * Shows the rename dialog for a specific power strip component.
     * Pre-populates the edit text with {@code name} and wires up
     * save/cancel buttons.
     *
     * @param componentName internal component identifier
     * @param name          current display name of the component
     */
    public void showRenameDialog(final String componentName, String name) {
        // This needs a ThingDashboardActivity host. With any other host no dialog is shown.
        if (!(host instanceof ThingDashboardActivity))
            return;
        final ThingDashboardActivity dashboardActivity = (ThingDashboardActivity) host;
        // initialize dialog box
        shownDialog = new Dialog(dashboardActivity);
        // request a window less title dialog
        shownDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // control dialog dismiss when touching outside
        // create dialog box via layout inflater
        shownDialog.setCancelable(false);
        shownDialog.setContentView(R.layout.dialog_update_component_name);
        Window window = shownDialog.getWindow();
        // Without a window the method returns before show, so the dialog never appears.
        if (window == null)
            return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // The dialog is full width and its height wraps the content.
        window.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);

        final Button componentNameUpdateaButton =
                (Button) shownDialog.findViewById(R.id.dialog_component_name_update_action_btn);
        Button componentNameCancelButton =
                (Button) shownDialog.findViewById(R.id.dialog_component_name_cancel_action_btn);
        final EditText componentNameEditText = (EditText) shownDialog.findViewById(R.id.dialog_component_name_et);
        componentNameEditText.setText(name);

        // save the new component name
        componentNameUpdateaButton.setOnClickListener(
                view -> saveComponentName(componentNameEditText, componentNameUpdateaButton,
                        componentNameCancelButton, dashboardActivity, componentName, view));
        componentNameCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                shownDialog.dismiss(); // dismiss the custom dialog
            }
        });
        // show dialog
        shownDialog.show();
    }

    /**
     * Shows a modal dialog with NumberPickers for hours and minutes.
     *
     * <p>Reads the current timer value from {@link #host} status and pre-fills the
     * pickers. The set button sends the selected timer; the reset button, shown only
     * when a timer is set, sends a timer of zero.
     *
     * @param title         display title shown in the dialog
     * @param componentName internal component key
     */
    public void showTimerDialog(String title, final String componentName) {
        // initialize dialog box
        shownDialog = new Dialog(host);
        // request a window less title dialog
        shownDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        // control dialog dismiss when touching outside
        shownDialog.setCancelable(true);
        shownDialog.setContentView(R.layout.dialog_switch_timer);
        Window window = shownDialog.getWindow();
        if (window == null)
            return;
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        // view binding
        final NumberPicker hourNumberPicker =
                shownDialog.findViewById(R.id.dialog_switch_timer_number_picker_hour);
        final NumberPicker minutesNumberPicker =
                shownDialog.findViewById(R.id.dialog_switch_timer_number_picker_min);
        TextView switchMsgTV = (TextView) shownDialog.findViewById(R.id.dialog_switch_timer_textView);
        RelativeLayout setRelativeLayout = shownDialog.findViewById(R.id.dialog_switch_timer_set_relativeLayout);
        RelativeLayout resetRelativeLayout = shownDialog.findViewById(R.id.dialog_switch_timer_reset_relativeLayout);
        switchMsgTV.setText(title);
        // number picker initialization
        hourNumberPicker.setMaxValue(8);
        hourNumberPicker.setMinValue(0);
        minutesNumberPicker.setMaxValue(59);
        minutesNumberPicker.setMinValue(0);
        // get all plugs status
        JSONObject status = host.getDeviceStatus();
        int relayTimer = 0;
        if (host instanceof ThingDashboardActivity) {
            if (((ThingDashboardActivity) host).getDevice().isBridge()) {
                // In dotted form the timer is read as a string and parsed. A non-numeric value
                // throws NumberFormatException.
                relayTimer = Integer.parseInt(status.optString(componentName + ".timer", "0"));
            } else {
                JSONObject timerInfo = status.optJSONObject(componentName);
                if (timerInfo != null)
                    relayTimer = timerInfo.optInt("timer", 0);
            }
        } else if (host instanceof GroupDashboardActivity) {
            JSONObject timerInfo = status.optJSONObject(componentName);
            if (timerInfo != null)
                relayTimer = timerInfo.optInt("timer", 0);
        }

        // set the number picker start values
        if (relayTimer != 0) { // relay timer is set to some values
            // convert into hh mm
            int hours = relayTimer / 3600;
            int minutes = ((relayTimer % 3600) / 60);
            hourNumberPicker.setValue(hours);
            minutesNumberPicker.setValue(minutes);
            // The reset button is only offered while a timer is set.
            resetRelativeLayout.setVisibility(View.VISIBLE);
        } else {
            hourNumberPicker.setValue(0);
            minutesNumberPicker.setValue(0);
            resetRelativeLayout.setVisibility(View.GONE);
        }

        // the minutes are reset to 0 when the hour is at its maximum
        hourNumberPicker.setOnValueChangedListener(
                (picker, oldVal, newVal) -> resetMinuteForMaxHour(minutesNumberPicker, picker, oldVal, newVal));
        minutesNumberPicker.setOnValueChangedListener(
                (picker, oldVal, newVal) -> resetMinuteWhenHourMax(hourNumberPicker, minutesNumberPicker, picker, oldVal, newVal));
        setRelativeLayout.setOnClickListener(
                v -> saveSwitchTimer(hourNumberPicker, minutesNumberPicker, componentName, v));
        resetRelativeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The pickers are zeroed before the reset is sent, so the dialog matches the
                // cleared timer.
                minutesNumberPicker.setValue(0);
                hourNumberPicker.setValue(0);
                JSONObject pendingJsonData = new JSONObject();
                try {
                    if (host instanceof ThingDashboardActivity) {
                        if (((ThingDashboardActivity) host).getDevice().isBridge())
                            pendingJsonData.put(componentName + ".timer", "0");
                        else {
                            JSONObject timerInfo = new JSONObject();
                            timerInfo.put("timer", "0");
                            pendingJsonData.put(componentName, timerInfo);
                        }
                    } else if (host instanceof GroupDashboardActivity) {
                        JSONObject timerInfo = new JSONObject();
                        timerInfo.put("timer", "0");
                        pendingJsonData.put(componentName, timerInfo);
                    }
                    host.applyStatus(pendingJsonData);
                } catch (JSONException je) {
                    Log.e(logTag, je.toString());
                }

                if (shownDialog != null && shownDialog.isShowing())
                    shownDialog.dismiss();
            }
        });
        shownDialog.show(); // show dialog
    }

    /**
     * Shows the new name on the plug's view holder, stores it in the device's
     * component names and saves the device.
     *
     * @param componentKey internal component identifier of the plug
     * @param newName      new display name
     */
    public void applyComponentName(String componentKey, String newName) {
        if (host instanceof ThingDashboardActivity) {
            // The view holder is looked up by component name. If there is none, only the model and
            // the stored names change.
            SwitchAdapter.SwitchViewHolder holder =
                    (SwitchAdapter.SwitchViewHolder) plugAdapter.getViewHolders().get(componentKey);
            if (holder != null) {
                holder.nameTextView.setText(newName);
            }
            JSONObject names = ((ThingDashboardActivity) host).getDevice().getUserConfigJson();
            try {
                // Both branches do the same put: an existing key is overwritten and a new key is
                // added.
                if (names.has(componentKey)) {
                    names.put(componentKey, newName);
                } else {
                    names.put(componentKey, newName);
                }
            } catch (JSONException je) {
                Log.w(logTag, je.toString());
            }
            // Keeps plugItems and the adapter in step, so a rebind shows the new name.
            updatePlugName(componentKey, newName);
            Device device = ((ThingDashboardActivity) host).getDevice();
            device.setUserConfigFromJson(names);
            AppStorage.saveThing(host, device);
        }
    }

    /**
     * Updates the display name of one plug in both the RecyclerView adapter
     * and the local {@link #plugItems} state map.
     *
     * @param componentKey internal component identifier of the plug
     * @param newName      new display name
     */
    public void updatePlugName(String componentKey, String newName) {
        // componentKey must be a key of plugItems, because the item is used without a null check.
        SwitchAdapter.SwitchItem item = plugItems.get(componentKey);
        item.setLabel(newName);
        // Re-putting an existing key into a LinkedHashMap keeps its original position, so the plug
        // order does not change.
        plugItems.put(componentKey, item);
        plugAdapter.refreshItem(item);
    }

    /**
     * Shows a dialog for entering a numeric value for an input component.
     * The cancel button dismisses the dialog; the update button sends
     * the new value to the device.
     */
    public void showValueDialog(final int max, final int min, final String componentKey,
                                final String title, final String value) {
        // initialize dialog box
        valueDialog = new Dialog(host);
        // set is dialog shown to true
        isValueDialogShowing = true;

        // request a window less title dialog
        valueDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        Window window = valueDialog.getWindow();
        if (window == null)
            return;
        window.setLayout(ConstraintLayout.LayoutParams.MATCH_PARENT,
                ConstraintLayout.LayoutParams.WRAP_CONTENT);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // control dialog dismiss when touching outside
        // create dialog box via layout inflater
        valueDialog.setCancelable(false);
        // Reuses the rename layout; the field is switched to digits below.
        valueDialog.setContentView(R.layout.dialog_update_component_name);

        // binding views
        TextView tv = valueDialog.findViewById(R.id.dialog_component_name_tv);
        tv.setText("Enter " + title + " value");
        final Button button =
                (Button) valueDialog.findViewById(R.id.dialog_component_name_update_action_btn);
        Button cancel =
                (Button) valueDialog.findViewById(R.id.dialog_component_name_cancel_action_btn);
        final EditText et = valueDialog.findViewById(R.id.dialog_component_name_et);
        et.setHint(host.getString(R.string.dialog_title_enter_value));
        et.setInputType(InputType.TYPE_CLASS_NUMBER);
        button.setText(host.getString(R.string.activity_thing_update_txt));
        // At most three characters: a max of 100 fits, but 1000 cannot be typed.
        et.setFilters(new InputFilter[]{new InputFilter.LengthFilter(3)});
        et.setText(value);

        // apply or cancel the entered value
        button.setOnClickListener(
                vw -> applyValueInput(et, max, min, button, componentKey, vw));
        cancel.setOnClickListener(vw -> cancelValueInput(vw));
        // show dialog
        valueDialog.show();
    }

    /**
     * Updates a plug's power and timer state in the adapter.
     *
     * <p>Handles both status formats:
     * <ul>
     *   <li>Dotted keys: {@code status.optInt("plug_1.pow")}</li>
     *   <li>Nested JSON: {@code status.optJSONObject("plug_1").optInt("pow")}</li>
     * </ul>
     *
     * @param currentPlugStatus plug item whose state should be refreshed
     * @param status            full device status payload
     */
    public void bindPlugState(SwitchAdapter.SwitchItem currentPlugStatus, JSONObject status) {
        int power = 0, timer = 0;
        // A missing key counts as 0, meaning the plug is off and has no timer.
        if (useDottedKeys) {
            // dotted keys, e.g. "plug_1.pow"
            power = status.optInt(currentPlugStatus.getKey() + ".pow", 0);
            timer = status.optInt(currentPlugStatus.getKey() + ".timer", 0);
        } else {
            // nested json per component
            JSONObject componentStatus = status.optJSONObject(currentPlugStatus.getKey());
            // A plug with no entry in the status keeps power 0 and timer 0.
            if (componentStatus != null) {
                power = componentStatus.optInt("pow", 0);
                timer = componentStatus.optInt("timer", 0);
            }
        }
        currentPlugStatus.setPower(power);
        currentPlugStatus.setTimer(timer);
        plugAdapter.refreshItem(currentPlugStatus);
    }

    /**
     * Stops the metrics polling while the fragment is paused.
     */
    @Override
    public void onPause() {
        // stop polling
        if (poller != null) poller.stop();
        super.onPause();
    }

    /**
     * Updates the power state and the device view, and starts the metrics polling.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (host instanceof GroupDashboardActivity) {
            // Groups are always treated as online.
            showOfflineMessage(true, host.getDeviceName());
        } else {
            showOfflineMessage(((ThingDashboardActivity) host).isOnline(), host.getDeviceName());
        }
        // Redraws from the current model on every resume, so changes made while the fragment was
        // paused are shown.
        updateDevice(host.getThingModel());
        // start polling
        if (poller != null) poller.start();
    }

    /**
     * Dismisses any open rename or timer dialog when the fragment stops to prevent
     * window-leak exceptions.
     */
    @Override
    public void onStop() {
        super.onStop();
        // dismiss the dialog box if it is shown
        if (shownDialog != null && shownDialog.isShowing()) {
            // Only shownDialog is dismissed here; valueDialog is not touched.
            shownDialog.dismiss();
        }
    }

    /**
     * Dismisses the value entry dialog when the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        if (valueDialog != null && valueDialog.isShowing()) {
            isValueDialogShowing = false;
            valueDialog.dismiss();
        }
        super.onDestroy();
    }

    /**
     * Redraws the strip from a new DeviceState. Does nothing when host or newData is null, and
     * stops before touching any view when the fragment has no context.
     */
    @Override
    public void updateDevice(DeviceState newData) {
        if (host != null && newData != null) {
            JSONObject status;
            try {
                status = newData.toJson();
            } catch (JSONException | NullPointerException e) {
                Log.e(logTag, e.toString());
                status = new JSONObject();
            }
            // The icon is hidden first and is only made visible again in the powered-on branch.
            hidePowerIcon(); // hide power imageView until the power state is known
            Resources res = null;
            int power = 0;
            try {
                // pow tells the power state of the strip
                power = status.getInt("pow");
                Log.d(logTag, "settings power " + power);
            } catch (JSONException je) {
                Log.w(logTag, je.toString());
            }
            // change color when relay state is on or off
            Context context = getContext();
            if (context != null) {
                res = context.getResources();
            } else {
                Log.w(logTag, "Context lost");
            }
            // Returning here also skips the input adapter update below.
            if (res == null)
                return;
            if (power == 0) { // if off
                powerButton.setColorFilter(res.getColor(R.color.powerOffColor));
                powerOffTextView.setVisibility(View.VISIBLE);
                powerImageView.setVisibility(View.INVISIBLE);
                // hide these layout if they were previously visible
                setMeasurementVisibility(View.GONE);
                feedbackLayout.setBackgroundColor(res.getColor(R.color.feedbackViewOff));
                // In the off state the input and plug items are disabled, and any fault text is
                // hidden.
                resetPlugState();
            } else {
                powerImageView.setVisibility(View.VISIBLE);
                powerButton.setColorFilter(res.getColor(R.color.powerOnColor));
                powerOffTextView.setVisibility(View.INVISIBLE);
                feedbackLayout.setBackground(res.getDrawable(R.drawable.thing_feedback_view_background));
                updateMeasurements();
                // Items are re-enabled before each plug's power and timer state is bound.
                refreshPlugs();
                if (plugItems.size() != 0) { // plugs exists or not
                    for (SwitchAdapter.SwitchItem plg : plugItems.values()) { // traverse through all plugs
                        bindPlugState(plg, status);
                    }
                }
            }
            // The input adapter gets the status whether the strip is on or off.
            if (!inputComponents.isEmpty()) {
                metricAdapter.updateInputs(status);
            }
        }
    }

    /**
     * Enables the input and plug items. Called when the device is powered on.
     */
    public void refreshPlugs() {
        // This is the counterpart of resetPlugState, with the same null guards.
        if (!inputComponents.isEmpty()) {
            metricAdapter.enableInputs();
        }

        if (plugAdapter != null) {
            plugAdapter.resume();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = (com.galvoza.base.DeviceBaseActivity) getActivity();
        // plugItems is created before the null-host return, so size checks on it do not hit null.
        plugItems = new LinkedHashMap<>();
        if (host == null)
            return;
        inputComponents = new ArrayList<>();
        showPlugList = false;
        // get the thing config to read its components
        JSONObject config = host.readDeviceStatus();

        Log.d(logTag,"thing config is ="+config);

        if (config != null) {
            Log.d(logTag,"thing config is ="+config.toString());
            Iterator<String> keys = config.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                try {
                    ComponentInfo componentInfo = new ComponentInfo(key, config.getJSONObject(key));
                    // Only one metric component is kept; a later one overwrites an earlier one.
                    if (componentInfo.getType().equalsIgnoreCase("metric")) {
                        metricComponent = new MetricItem(key, config.getJSONObject(key));
                    } else if (componentInfo.getType().equalsIgnoreCase("input")) {
                        inputComponents.add(new AdvanceSetting(key, config.getJSONObject(key)));
                    }
                } catch (JSONException je) {
                    Log.d(logTag,je.toString());
                }
            }
            JSONArray plugsJsonArray = new JSONArray();
            if (config.has("components")) {
                // Each entry must be an object with a "name". Entries without one are skipped by
                // the catch below.
                plugsJsonArray = config.optJSONArray("components");
                // if plugsJsonArray is null then it will be new JSONArray()
                if (plugsJsonArray == null) {
                    plugsJsonArray = new JSONArray();
                }
            }
            // initialize names of the components with componentNames
            JSONObject componentNames = new JSONObject();
            if (host instanceof ThingDashboardActivity) {
                Device device = ((ThingDashboardActivity) host).getDevice();
                // check device
                if (device == null) { // close when device is null
                    host.onBackPressed();
                    return;
                }
                componentNames = device.getUserConfigJson();
            }
            // initialize plug data class and container to store plug obj
            for (int i = 0; i < plugsJsonArray.length(); i++) {
                try {
                    JSONObject plugJsonObj = plugsJsonArray.getJSONObject(i);
                    SwitchAdapter.SwitchItem plugItem =
                            new SwitchAdapter.SwitchItem(plugJsonObj, componentNames.optString(plugJsonObj.getString("name")),
                                    0, 0);
                    // Items are keyed by name. A duplicate name replaces the earlier item but
                    // keeps its position in the list.
                    plugItems.put(plugJsonObj.getString("name"), plugItem);
                } catch (JSONException je) {
                    Log.w(logTag, je.toString());
                }
            }
        }

        // whether status keys are dotted (plug.pow) or nested per component
        useDottedKeys = false;
        if (host instanceof ThingDashboardActivity) {
            useDottedKeys = (((ThingDashboardActivity) host).getDevice().isBridge()) ? true : false;
        }

        // poll metrics only for things with a metric component
        if (host instanceof ThingDashboardActivity) {
            // A poller exists only for a thing host with a metric component. Otherwise poller
            // stays null and onResume and onPause skip it.
            if (metricComponent != null) { // else no metrics component
                poller = new MetricsPoller(((ThingDashboardActivity) host).getDevice().getUdid());
            }
        }
    }

    /**
     * Inflates the layout with the following components:
     * <ul>
     *   <li>The power toggle and power state views</li>
     *   <li>Voltage, Current, Power, and Power Factor values</li>
     *   <li>A {@link RecyclerView} for the {@link AdvanceSetting} input components</li>
     *   <li>A {@link RecyclerView} for plug/outlet control</li>
     * </ul>
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View fragmentView = inflater.inflate(R.layout.fragment_power_strip, container, false);
        LinearLayout powerToggleButtonLayout =
                fragmentView.findViewById(R.id.fragment_briviTix_dashboard_btnPowerLayout);
        powerButton = 
                fragmentView.findViewById(R.id.fragment_briviTix_dashboard_powerOnOff_imageButton);
        feedbackLayout =
                fragmentView.findViewById(R.id.fragment_briviTix_dashboard_feedbackLayout);
        powerOffTextView =
                fragmentView.findViewById(R.id.fragment_briviTix_dashboard_powerOff_textView);
        powerImageView =
                fragmentView.findViewById(R.id.fragment_briviTix_dashboard_imageView);
        RecyclerView metricRecyclerView =
                fragmentView.findViewById(R.id.fragment_briviTix_dashboard_voltage_recycler);
        LinearLayout voltInfoLayout =
                fragmentView.findViewById(R.id.fragment_briviTix_dashboard_voltageInfo);
        // The input components are laid out in a two-column grid.
        metricRecyclerView.setLayoutManager(new GridLayoutManager(fragmentView.getContext(), 2));
        voltageTextView =
                fragmentView.findViewById(R.id.fragment_briviTix_dashboard_voltage_textView);
        currentTextView =
                fragmentView.findViewById(R.id.fragment_briviTix_dashboard_current_textView);

        powerTextView =
                fragmentView.findViewById(R.id.fragment_briviTix_dashboard_power_textView);
        powerFactorTextView =
                fragmentView.findViewById(R.id.fragment_briviTix_dashboard_power_factor_textview);
        voltageLabelTextview =
                fragmentView.findViewById(R.id.fragment_briviTix_dashboard_voltage_label_textView);
        currentLabelTextview =
                fragmentView.findViewById(R.id.fragment_briviTix_dashboard_current_label_textView);
        powerLabelTextView =
                fragmentView.findViewById(R.id.fragment_briviTix_dashboard_power_label_textView);
        powerFactorLabelTextView =
                fragmentView.findViewById(R.id.fragment_briviTix_dashboard_power_factor_label_textView);
        faultStateTextView =
                fragmentView.findViewById(R.id.fragment_briviTix_dashboard_fault_tv);

        // The input section is only shown when there are input components. showValueDialog is
        // passed to the adapter as the callback for editing a value.
        if (inputComponents.size() > 0) {
            voltInfoLayout.setVisibility(View.VISIBLE);
            metricAdapter = new InputAdapter(host, inputComponents, host.getDeviceStatus(), this::showValueDialog);
            metricRecyclerView.setAdapter(metricAdapter);
        } else {
            voltInfoLayout.setVisibility(View.GONE);
        }
        // toggle the power of the whole strip
        powerToggleButtonLayout.setOnClickListener(v -> togglePower(v));

        // for plug holder
        LinearLayout plugsHolder =
                fragmentView.findViewById(R.id.fragment_brivitix_plugs_layout);
        // With no plugs the section is hidden and plugAdapter stays null, which the null checks
        // elsewhere rely on.
        if (plugItems.size() == 0) {
            plugsHolder.setVisibility(View.GONE);
        } else {
            plugsHolder.setVisibility(View.VISIBLE);
            RecyclerView plugsRecyclerView =
                    fragmentView.findViewById(R.id.fragment_briviTix_dashboard_recyclerView);
            plugsRecyclerView.setLayoutManager(new GridLayoutManager(fragmentView.getContext(), 2));
            // plug adapter
            if (host instanceof ThingDashboardActivity) {
                // showPlugList is true for shared or guest-access devices and is handed to
                // SwitchAdapter as is.
                showPlugList = (!((ThingDashboardActivity) host).getDevice().isPrimaryUser() ||
                        !((ThingDashboardActivity) host).getDevice().isAdmin()) ? true : false;
            }
            // The list copy follows plugItems order, which is the order of the config's components
            // array.
            ArrayList<SwitchAdapter.SwitchItem> plugItemArrayList = new ArrayList<>(plugItems.values());
            // SwitchAdapter's flag lets the names be renamed: the owner's, not a shared or guest user's
            plugAdapter = new SwitchAdapter(host, plugItemArrayList, !showPlugList);
            // attach listener
            plugAdapter.setListener(new SwitchAdapter.SwitchAdapterListener() {
                @Override
                public void onTimerRequested(SwitchAdapter.SwitchItem plugItem) {
                    showTimerDialog(plugItem.getLabel(), plugItem.getKey());
                }

                @Override
                public void onRenameRequested(SwitchAdapter.SwitchItem plugItem) {
                    showRenameDialog(plugItem.getKey(), plugItem.getLabel());
                }

                @Override
                public void onPowerChanged(SwitchAdapter.SwitchItem plugItem, boolean state) {
                    // send the component power setting of the plug item
                    setComponentPower(plugItem.getKey(), state);
                }
            });
            plugsRecyclerView.setAdapter(plugAdapter);
        }
        return fragmentView;
    }

}
