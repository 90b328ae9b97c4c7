/*
 * Shows one light output, reports switch flips and label taps to the handlers from setListeners,
 * and lets setPower mirror device state without reporting it.
 */
package widgets;

import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.galvoza.base.DeviceBaseActivity;

import java.util.function.Consumer;

import z9.LightConfig;

/** A light output: its name (tap to rename) and a power switch. */
public class LightComponentView extends LinearLayout {

    private final TextView labelView;
    private final Switch powerSwitch;
    /**
     * Kept so that setPower can re-attach the same handler after changing the switch.
     */
    private Consumer<Boolean> powerListener;

    public LightComponentView(DeviceBaseActivity context, LightConfig config, String label) {
        super(context);
        labelView = new TextView(context);
        labelView.setText(label);
        powerSwitch = new Switch(context);
        // Zero width with weight 1 gives the label the leftover width, keeping the switch at the
        // right.
        addView(labelView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(powerSwitch);
    }

    public void setListeners(Consumer<Boolean> powerListener, Runnable renameListener) {
        this.powerListener = powerListener;
        powerSwitch.setOnCheckedChangeListener((button, checked) -> powerListener.accept(checked));
        labelView.setOnClickListener(v -> renameListener.run());
    }

    /** Shows the power without reporting it back. */
    public void setPower(boolean on) {
        powerSwitch.setOnCheckedChangeListener(null);
        powerSwitch.setChecked(on);
        powerSwitch.setOnCheckedChangeListener((button, checked) -> powerListener.accept(checked));
    }

    public String getLabel() {
        return labelView.getText().toString();
    }

    public void setLabel(String label) {
        labelView.setText(label);
    }
}
