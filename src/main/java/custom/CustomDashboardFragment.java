/*
 * Builds a device dashboard at run time from the component description the host activity returns.
 * onCreate splits that description into the power key and the other components. onCreateView makes
 * one view per component and keeps them in maps keyed by component key, and updateDevice writes a
 * state object into those views. Every control sends a one-key object through send to the host's
 * applyStatus.
 */
package custom;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import app.dashboard.DashboardFragment;

import com.galvoza.base.DeviceBaseActivity;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.smartthings.things.ui.GroupDashboardActivity;
import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.rrkabel.smart.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Dashboard built from the thing's components: the "power" one is the power button, a "toggle" is
 * a switch, one with a "values" range {min, max} gets − and + buttons, and any other (metrics,
 * sensor readings) shows its value, through its "labels" and with its "unit".
 */
public class CustomDashboardFragment extends DashboardFragment {

    /**
     * The fragment must be attached to a DeviceBaseActivity, or the cast in onCreate fails.
     */
    protected DeviceBaseActivity host;
    /**
     * Null when the description has no power component; if there are several, the last one read
     * wins.
     */
    private String powerKey;
    /**
     * Holds the non-power components in the order the description's keys were read, and the rows
     * follow that order.
     */
    private final Map<String, JSONObject> components = new LinkedHashMap<>();
    private final Map<String, TextView> valueViews = new LinkedHashMap<>();
    private final Map<String, SwitchCompat> toggles = new LinkedHashMap<>();
    private final List<View> controls = new ArrayList<>();
    private ImageButton powerButton;
    private TextView powerOffText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        host = (DeviceBaseActivity) getActivity();
        JSONObject config = host.readDeviceStatus();
        // With no description, the dashboard shows no components and the power button is hidden.
        if (config == null) {
            return;
        }
        Iterator<String> keys = config.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject component = config.optJSONObject(key);
            if (component == null) {
                continue;
            }
            if (component.optString("type").equalsIgnoreCase("power")) {
                powerKey = key;
            } else {
                components.put(key, component);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_device_dashboard, container, false);
        powerButton = view.findViewById(R.id.device_dash_power_btn);
        powerOffText = view.findViewById(R.id.device_dash_powerOff_tv);
        if (powerKey == null) {
            powerButton.setVisibility(View.GONE);
        } else {
            // Sends the opposite of the current power value: 0 or a missing value sends 1, and any
            // other value, for example 2, sends 0.
            powerButton.setOnClickListener(v -> send(powerKey, host.getDeviceStatus().optInt(powerKey, 0) == 0 ? 1 : 0));
        }
        LinearLayout items = view.findViewById(R.id.device_dash_items_ll);
        // The view can be created again for the same fragment, so views from the previous view are
        // dropped before new ones are registered.
        valueViews.clear();
        toggles.clear();
        controls.clear();
        for (Map.Entry<String, JSONObject> entry : components.entrySet()) {
            String key = entry.getKey();
            JSONObject component = entry.getValue();
            String label = component.optString("label", key);
            if (component.optString("type").equalsIgnoreCase("toggle")) {
                SwitchCompat toggle = new SwitchCompat(view.getContext());
                toggle.setText(label);
                // A click listener is used rather than a checked-change one, so setChecked in
                // updateDevice does not send a command back.
                toggle.setOnClickListener(v -> send(key, toggle.isChecked() ? 1 : 0));
                toggles.put(key, toggle);
                controls.add(toggle);
                items.addView(toggle);
                continue;
            }
            LinearLayout row = new LinearLayout(view.getContext());
            TextView value = new TextView(view.getContext());
            // Width 0 with weight 1 lets the value text fill the row's free space, leaving the
            // step buttons at their own width.
            value.setLayoutParams(new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(value);
            valueViews.put(key, value);
            JSONObject range = component.optJSONObject("values");
            // Step buttons appear only when the range has both bounds; all other components stay
            // read-only.
            if (range != null && range.has("min") && range.has("max")) {
                row.addView(stepButton(key, "-", -1, range));
                row.addView(stepButton(key, "+", 1, range));
            }
            items.addView(row);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (host instanceof GroupDashboardActivity) {
            showOfflineMessage(true, host.getDeviceName());
        } else {
            // Group dashboards are always shown as online; any other host is treated as a thing
            // dashboard and asked whether it is online.
            showOfflineMessage(((ThingDashboardActivity) host).isOnline(), host.getDeviceName());
        }
        updateDevice(host.getThingModel());
    }

    /** Controls are disabled while a powered device is off; readings stay visible. */
    @Override
    public void updateDevice(DeviceState deviceState) {
        // Skips calls made with no host, no state or no context, as happens after the fragment is
        // detached.
        if (host == null || deviceState == null || getContext() == null) {
            return;
        }
        JSONObject state = deviceState.getState();
        // Without a power component the device counts as on. For example, with power key "pw", the
        // state {"pw":0} counts as off and disables every toggle and step button.
        boolean on = powerKey == null || state.optInt(powerKey, 0) != 0;
        powerButton.setColorFilter(ContextCompat.getColor(getContext(), on ? R.color.powerOnColor : R.color.powerOffColor));
        powerOffText.setVisibility(on ? View.GONE : View.VISIBLE);
        for (View control : controls) {
            control.setEnabled(on);
        }
        for (Map.Entry<String, SwitchCompat> entry : toggles.entrySet()) {
            entry.getValue().setChecked(state.optInt(entry.getKey(), 0) != 0);
        }
        for (Map.Entry<String, TextView> entry : valueViews.entrySet()) {
            JSONObject component = components.get(entry.getKey());
            // optString renders numbers as text, so 1 becomes "1" and can be looked up in labels;
            // a missing key shows "-".
            String value = state.optString(entry.getKey(), "-");
            JSONObject labels = component.optJSONObject("labels");
            if (labels != null) {
                value = labels.optString(value, value);
            }
            // Example: label "Mode", labels {"1":"Eco"}, no unit and a state value of 1 give
            // "Mode: Eco " with a trailing space.
            entry.getValue().setText(component.optString("label", entry.getKey()) + ": " + value + " " + component.optString("unit"));
        }
    }

    /**
     * A JSONException from put is logged, and nothing is sent.
     */
    protected void send(String key, int value) {
        try {
            host.applyStatus(new JSONObject().put(key, value));
        } catch (JSONException e) {
            Logger2.warn(e);
        }
    }

    /** Steps the value by delta, within the range; a missing value counts as the range's min. */
    private Button stepButton(String key, String text, int delta, JSONObject range) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setOnClickListener(v -> {
            // With range {min 16, max 30}, a value of 20 and "+" sends 21. A value of 30 and "+"
            // gives 31 and sends nothing, and a missing value with "-" gives 15 and sends nothing.
            int next = host.getDeviceStatus().optInt(key, range.optInt("min")) + delta;
            if (next >= range.optInt("min") && next <= range.optInt("max")) {
                send(key, next);
            }
        });
        // The button is registered as a control so that powering off disables it too.
        controls.add(button);
        return button;
    }
}
