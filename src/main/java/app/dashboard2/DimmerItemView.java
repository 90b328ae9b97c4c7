/*
 * Builds one dimmer row entirely in code, stacking three views vertically: the inclusion switch,
 * the power switch and a seek bar with a maximum of 100. Callers push the displayed state in
 * through setSwitchState, setPower and setDimerProgress. User changes come back through the three
 * listener interfaces registered by setListeners. Each callback carries this row's DimmerConfig,
 * so one listener can serve many rows.
 */
package app.dashboard2;

import android.content.Context;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import androidx.appcompat.widget.SwitchCompat;

import org.json.JSONObject;

import z9.DimmerConfig;

/**
 * One dimmer in the scene editor: a switch that takes the dimmer into the scene, its power and,
 * while powered, its level (1..100).
 */
public class DimmerItemView extends LinearLayout {

    public interface DimmerLevelListener {
        void onLevelChanged(int level, DimmerConfig config);
    }

    public interface DimmerPowerListener {
        void onPowerChanged(boolean on, DimmerConfig config);
    }

    public interface DimmerSwitchListener {
        void onSwitchChanged(boolean included, DimmerConfig config);
    }

    private final DimmerConfig config;
    private final SwitchCompat dimmerSwitch;
    private final SwitchCompat powerSwitch;
    private final SeekBar levelBar;

    /** The label is the user's name for the dimmer in deviceConfig, else its config name. */
    public DimmerItemView(Context context, DimmerConfig config, JSONObject deviceConfig) {
        super(context);
        this.config = config;
        setOrientation(VERTICAL);
        dimmerSwitch = new SwitchCompat(context);
        // optString falls back to the config name when deviceConfig has no entry for this dimmer.
        dimmerSwitch.setText(deviceConfig == null ? config.getName() : deviceConfig.optString(config.getName(), config.getName()));
        powerSwitch = new SwitchCompat(context);
        levelBar = new SeekBar(context);
        levelBar.setMax(100);
        addView(dimmerSwitch);
        addView(powerSwitch);
        addView(levelBar);
    }

    /** Shows whether the dimmer is in the scene and, if so, its power (1 on). */
    public void setSwitchState(boolean included, Integer power) {
        dimmerSwitch.setChecked(included);
        powerSwitch.setVisibility(included ? VISIBLE : GONE);
        // An excluded dimmer or a null power counts as off. For example, setSwitchState(true,
        // null) shows the power switch unchecked and hides the level bar.
        setPower(included && power != null ? power : 0);
        levelBar.setVisibility(included && power != null && power == 1 ? VISIBLE : GONE);
    }

    public void setListeners(DimmerLevelListener levelListener, DimmerPowerListener powerListener,
                             DimmerSwitchListener switchListener) {
        levelBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Fires once when the drag ends, not on every progress step, so one level is sent
                // per gesture. A bar left at 0 is reported as level 1.
                levelListener.onLevelChanged(Math.max(1, seekBar.getProgress()), config);
            }
        });
        powerSwitch.setOnCheckedChangeListener((button, on) -> {
            // isPressed is false for the setChecked calls in setSwitchState and setPower, so
            // refreshing the row from state does not echo back to the listener.
            if (button.isPressed()) powerListener.onPowerChanged(on, config);
        });
        dimmerSwitch.setOnCheckedChangeListener((button, on) -> {
            if (button.isPressed()) switchListener.onSwitchChanged(on, config);
        });
    }

    public void setPower(int power) {
        powerSwitch.setChecked(power == 1);
        // The level bar shows only when the dimmer is both powered and included. The inclusion is
        // read from the dimmer switch's current checked state.
        levelBar.setVisibility(power == 1 && dimmerSwitch.isChecked() ? VISIBLE : GONE);
    }

    public DimmerConfig getFeatureConfigDimmer() {
        return config;
    }

    public CompoundButton getDimmerSwitch() {
        return dimmerSwitch;
    }

    public void setDimerProgress(int level) {
        // Only moves the bar; no listener fires, because the seek bar listener acts only when a
        // touch is released.
        levelBar.setProgress(level);
    }
}
