/*
 * Shows one dimmer output and turns user actions into LevelListener, PowerListener and rename
 * callbacks, each carrying the DimmerConfig the view was built with. setListeners must run before
 * the user can touch the view. The setDimer methods let callers show device state without that
 * state being reported back as a user change. The power item is separate from the dimmer config
 * and uses the fixed key "pow" with an empty config.
 */
package widgets;

import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.galvoza.base.DeviceBaseActivity;

import org.json.JSONObject;

import z9.DimmerConfig;
import z9.PowerItem;

/**
 * A dimmer output: its name (tap to rename), a power switch and a level slider (0-100). Its state
 * keys are "pow" and "dim".
 */
public class DimmerComponentView extends LinearLayout {

    public interface LevelListener {
        void onLevel(int level, DimmerConfig config);
    }

    public interface PowerListener {
        void onPower(boolean on, DimmerConfig config);
    }

    private final DimmerConfig config;
    private final PowerItem powerConfig = new PowerItem("pow", new JSONObject());
    private final TextView labelView;
    private final Switch powerSwitch;
    private final SeekBar slider;
    /**
     * Kept so that setDimerPower can re-attach the same power handler after changing the switch.
     */
    private PowerListener powerListener;

    public DimmerComponentView(DeviceBaseActivity context, DimmerConfig config, JSONObject labels) {
        super(context);
        this.config = config;
        setOrientation(VERTICAL);
        LinearLayout header = new LinearLayout(context);
        labelView = new TextView(context);
        // labels maps a config name to a user-chosen label; the config name itself shows when
        // there is none.
        labelView.setText(labels.optString(config.getName(), config.getName()));
        powerSwitch = new Switch(context);
        slider = new SeekBar(context);
        // Progress runs from 0 to 100, so a level is a percentage.
        slider.setMax(100);
        header.addView(labelView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(powerSwitch);
        addView(header);
        addView(slider);
    }

    public void setListeners(LevelListener levelListener, PowerListener powerListener, Runnable renameListener) {
        this.powerListener = powerListener;
        powerSwitch.setOnCheckedChangeListener((button, checked) -> powerListener.onPower(checked, config));
        labelView.setOnClickListener(v -> renameListener.run());
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The level is sent only when the finger lifts, so a drag reports one value rather
            // than every step, and setDimerProgress never reports.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                levelListener.onLevel(seekBar.getProgress(), config);
            }
        });
    }

    public DimmerConfig getFeatureConfigDimmer() {
        return config;
    }

    public PowerItem getFeatureConfigPower() {
        return powerConfig;
    }

    /** Shows the power without reporting it back. */
    public void setDimerPower(boolean on) {
        // Removing the handler before setChecked keeps the change from calling onPower.
        // setListeners must have run first, because the re-attached handler calls the stored
        // powerListener.
        powerSwitch.setOnCheckedChangeListener(null);
        powerSwitch.setChecked(on);
        powerSwitch.setOnCheckedChangeListener((button, checked) -> powerListener.onPower(checked, config));
    }

    public void setDimerProgress(int level) {
        slider.setProgress(level);
    }

    public String getDimerLabel() {
        return labelView.getText().toString();
    }

    public void setDimerLabel(String label) {
        labelView.setText(label);
    }

    /**
     * Only the slider changes here; the power switch keeps its enabled state.
     */
    public void enableSlider() {
        slider.setEnabled(true);
    }

    public void disableSlider() {
        slider.setEnabled(false);
    }

    public void enableControls() {
        powerSwitch.setEnabled(true);
        slider.setEnabled(true);
    }

    public void disableControls() {
        powerSwitch.setEnabled(false);
        slider.setEnabled(false);
    }
}
