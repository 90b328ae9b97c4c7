/*
 * Builds a fan card from a component's JSON. The constructor sorts the features by their "type"
 * into power, speed, timer, mode and toggle configs and adds a control only for each feature it
 * finds. It seeds the timer, mode and toggle controls from the fan's entry in the device status.
 * User actions flow out through the listeners stored by setListeners; the mode, toggle and timer
 * callbacks read those listeners at click time, so setListeners must come before any interaction.
 * The set methods push device state back in without reporting it, and the enable, disable, hide
 * and show methods act on the controls container and its children.
 */
package widgets;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.ThingFunctionAdapter;

import com.galvoza.base.DeviceBaseActivity;

import fan.dashboard.ToggleAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

import org.json.JSONObject;

import z9.FanSpeedConfig;
import z9.ModeConfig;
import z9.PowerItem;
import z9.TimerItem;
import z9.ToggleConfig;

/**
 * A fan component ({"type":"fan","name","label", <key>: {"type": power|fanSpeed|timer|mode|toggle}}):
 * its name (tap to rename), power, speed slider, timer, modes and toggles.
 */
public class FanComponentView extends LinearLayout {

    /**
     * The key of this fan's status inside the device status; "fan" when the component has no
     * "name".
     */
    private final String fanKey;
    private final TextView labelView;
    private final Switch powerSwitch;
    private final SeekBar speedBar;
    private final LinearLayout controls;
    /**
     * Every toggle feature is kept, while the other types keep only one config each.
     */
    private final List<ToggleConfig> toggles = new ArrayList<>();
    private PowerItem powerConfig;
    private FanSpeedConfig speedConfig;
    private TimerItem timerConfig;
    private ModeConfig modeConfig;
    private TimerControl timerControl;
    private ThingFunctionAdapter modeAdapter;
    private ToggleAdapter toggleAdapter;
    private Consumer<Boolean> powerListener;
    private IntConsumer speedListener, timerListener, modeListener;
    private BiConsumer<String, Boolean> namedPowerListener;

    public FanComponentView(DeviceBaseActivity context, JSONObject fanComponent, JSONObject deviceStatus, String label) {
        super(context);
        setOrientation(VERTICAL);
        fanKey = fanComponent.optString("name", "fan");
        // its features: the component's "config" (as Device.resolvePowerState reads it), else its own keys
        JSONObject features = fanComponent.optJSONObject("config") != null ? fanComponent.optJSONObject("config") : fanComponent;
        // Keys whose value is not an object, such as "name", are skipped, as are unknown types. If
        // two keys share a type other than toggle, the later one replaces the earlier. For
        // example, {"name":"f1","p":{"type":"power"},"s":{"type":"fanSpeed"}} gives powerConfig
        // "p" and speedConfig "s".
        Iterator<String> keys = features.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            JSONObject feature = features.optJSONObject(key);
            if (feature == null) continue;
            switch (feature.optString("type")) {
                case "power": powerConfig = new PowerItem(key, feature); break;
                case "fanSpeed": speedConfig = new FanSpeedConfig(key, feature); break;
                case "timer": timerConfig = new TimerItem(key, feature); break;
                case "mode": modeConfig = new ModeConfig(key, feature); break;
                case "toggle": toggles.add(new ToggleConfig(key, feature)); break;
            }
        }
        LinearLayout header = new LinearLayout(context);
        labelView = new TextView(context);
        labelView.setText(label);
        powerSwitch = new Switch(context);
        header.addView(labelView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        // The switch always exists, so setFanPower and enable or disable still work on it, but it
        // is shown only when a power feature exists.
        if (powerConfig != null) header.addView(powerSwitch);
        addView(header);
        // Everything under controls is what hideControls and showControls act on; the header stays
        // visible.
        controls = new LinearLayout(context);
        controls.setOrientation(VERTICAL);
        addView(controls);
        speedBar = new SeekBar(context);
        if (speedConfig != null) {
            // The bar's maximum is the speed config's "values"."max", or 5 when either is missing;
            // {"values":{"max":3}} gives speeds 0 to 3.
            JSONObject range = speedConfig.getConfig().optJSONObject("values");
            speedBar.setMax(range == null ? 5 : range.optInt("max", 5));
            controls.addView(speedBar);
        }
        // With no entry for this fan in the status, the sub-controls start from an empty object
        // and so from their defaults.
        JSONObject fanStatus = deviceStatus.optJSONObject(fanKey);
        if (fanStatus == null) fanStatus = new JSONObject();
        if (timerConfig != null) {
            timerControl = new TimerControl(context, timerConfig, fanStatus);
            controls.addView(timerControl);
        }
        if (modeConfig != null) {
            // The lambda reads modeListener only when a mode is picked, so the listener may be set
            // after construction but must be set before the first pick.
            modeAdapter = new ThingFunctionAdapter(context, modeConfig, fanStatus, mode -> modeListener.accept(mode));
            controls.addView(grid(context, modeAdapter));
        }
        if (!toggles.isEmpty()) {
            toggleAdapter = new ToggleAdapter(context, toggles, fanStatus, (key, on) -> namedPowerListener.accept(key, on));
            controls.addView(grid(context, toggleAdapter));
        }
    }

    /**
     * Lays out an adapter's items in two columns.
     */
    private static RecyclerView grid(DeviceBaseActivity context, RecyclerView.Adapter<?> adapter) {
        RecyclerView view = new RecyclerView(context);
        view.setLayoutManager(new GridLayoutManager(context, 2));
        view.setAdapter(adapter);
        return view;
    }

    public void setListeners(IntConsumer speedListener, Consumer<Boolean> powerListener, BiConsumer<String, Boolean> namedPowerListener,
                             IntConsumer timerListener, IntConsumer modeListener, Runnable timerDialogListener, Runnable renameListener) {
        this.speedListener = speedListener;
        this.powerListener = powerListener;
        this.namedPowerListener = namedPowerListener;
        this.timerListener = timerListener;
        this.modeListener = modeListener;
        labelView.setOnClickListener(v -> renameListener.run());
        powerSwitch.setOnCheckedChangeListener((button, checked) -> powerListener.accept(checked));
        // The timer callbacks are set only when a timer feature exists; each timer value goes
        // through the timerListener field.
        if (timerControl != null) timerControl.setCallbacks(timerDialogListener, seconds -> this.timerListener.accept(seconds));
        speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // Speed is reported once, when the finger lifts, and setSpeed never reports.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                FanComponentView.this.speedListener.accept(seekBar.getProgress());
            }
        });
    }

    public PowerItem getFeatureConfigFanPower() {
        return powerConfig;
    }

    public FanSpeedConfig getFeatureConfigFanSpeed() {
        return speedConfig;
    }

    public TimerItem getTimerFeatureConfig() {
        return timerConfig;
    }

    public ModeConfig getFeatureConfigMode() {
        return modeConfig;
    }

    public List<ToggleConfig> getToggleConfig() {
        return toggles;
    }

    /** Shows the power without reporting it back. */
    public void setFanPower(boolean on) {
        powerSwitch.setOnCheckedChangeListener(null);
        powerSwitch.setChecked(on);
        powerSwitch.setOnCheckedChangeListener((button, checked) -> powerListener.accept(checked));
    }

    public void setSpeed(int speed) {
        speedBar.setProgress(speed);
    }

    public void setTimer(int seconds) {
        if (timerControl != null) timerControl.setTimer(seconds);
    }

    /**
     * The whole status object goes to the adapter; nothing happens when there is no mode feature.
     */
    public void setMode(JSONObject status) {
        if (modeAdapter != null) modeAdapter.setState(status);
    }

    public void setToggleFunctionsState(JSONObject status) {
        if (toggleAdapter != null) toggleAdapter.setState(status);
    }

    /** Hides speed, timer, modes and toggles while the fan is off. */
    public void hideControls() {
        controls.setVisibility(View.GONE);
    }

    public void showControls() {
        controls.setVisibility(View.VISIBLE);
    }

    /**
     * Disables without hiding; sub-controls that were never built are skipped.
     */
    public void disableControls() {
        powerSwitch.setEnabled(false);
        speedBar.setEnabled(false);
        if (timerControl != null) timerControl.disableControls();
        if (modeAdapter != null) modeAdapter.disableAll();
        if (toggleAdapter != null) toggleAdapter.disableAll();
    }

    public void enableControls() {
        powerSwitch.setEnabled(true);
        speedBar.setEnabled(true);
        if (timerControl != null) timerControl.enableControls();
        if (modeAdapter != null) modeAdapter.enableAll();
        if (toggleAdapter != null) toggleAdapter.enableAll();
    }

    public String getFanKey() {
        return fanKey;
    }

    public String getFanLabel() {
        return labelView.getText().toString();
    }

    public void setFanLabel(String label) {
        labelView.setText(label);
    }
}
