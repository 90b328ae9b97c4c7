/*
 * Builds a horizontal row for one curtain component from its JSON and forwards button clicks to
 * the Runnables given in setCallbacks. The ComponentInfo made from the component stays available
 * through getCurtainConfig.
 */
package widgets;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvoza.base.DeviceBaseActivity;
import com.rrkabel.smart.R;

import org.json.JSONObject;

import z9.ComponentInfo;

/** A curtain component: its label and open, stop and close buttons. */
public class CurtainControl extends LinearLayout {

    private final ComponentInfo config;
    private final Button open, stop, close;

    public CurtainControl(DeviceBaseActivity context, JSONObject component, JSONObject status) {
        super(context);
        config = new ComponentInfo(component.optString("name"), component);
        TextView label = new TextView(context);
        // The label shows the component's "label" when present, and otherwise the name held in the
        // config.
        label.setText(component.optString("label", config.getName()));
        open = new Button(context);
        open.setText(R.string.dash_curtain_open);
        stop = new Button(context);
        stop.setText(R.string.dash_curtain_stop);
        close = new Button(context);
        close.setText(R.string.dash_curtain_close);
        // Zero width with weight 1 gives the label the leftover width, pushing the three buttons
        // to the right end.
        addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        addView(open);
        addView(stop);
        addView(close);
    }

    /**
     * Until this runs, the buttons ignore clicks; calling it again replaces all three handlers.
     */
    public void setCallbacks(Runnable onOpen, Runnable onStop, Runnable onClose) {
        open.setOnClickListener(v -> onOpen.run());
        stop.setOnClickListener(v -> onStop.run());
        close.setOnClickListener(v -> onClose.run());
    }

    public ComponentInfo getCurtainConfig() {
        return config;
    }
}
