/*
 * Builds the timer panel from a TimerItem and the status. After every change it feeds a shared
 * JSON state with the keys "pow" and "timer" to the preset adapter. Preset picks go to the
 * timerListener and the custom button to the dialog Runnable, both given in setCallbacks, which
 * must run before the user picks. setTimer and the enable and disable methods update the shared
 * state and the time text.
 */
package widgets;

import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.dashboard.FanTimerAdapter;

import com.galvoza.base.DeviceBaseActivity;
import com.rrkabel.smart.R;

import java.util.function.IntConsumer;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

import z9.TimerItem;

/**
 * The device's main timer: its preset buttons (config "labels" {seconds: label}), a button for a
 * custom time and the time left.
 */
public class TimerControl extends LinearLayout {

    private final TextView feedback;
    private final Button customButton;
    /**
     * A single object is shared with the adapter; show changes it and then hands it to the adapter
     * again.
     */
    private final JSONObject shown = new JSONObject();
    private IntConsumer timerListener;
    private final FanTimerAdapter adapter;

    public TimerControl(DeviceBaseActivity context, TimerItem timer, JSONObject status) {
        super(context);
        setOrientation(VERTICAL);
        LinearLayout header = new LinearLayout(context);
        TextView label = new TextView(context);
        label.setText(timer.getConfig().optString("label", timer.getKey()));
        feedback = new TextView(context);
        customButton = new Button(context);
        customButton.setText(R.string.timer);
        header.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(feedback);
        header.addView(customButton);
        RecyclerView presets = new RecyclerView(context);
        presets.setLayoutManager(new GridLayoutManager(context, 2));
        adapter = new FanTimerAdapter(context, timer, shown, seconds -> timerListener.accept(seconds));
        presets.setAdapter(adapter);
        addView(header);
        addView(presets);
        // "pow" starts at 1, the same value enableControls sets.
        show("pow", 1);
        // The starting time is read from the status under the timer's key; it is 0 when absent,
        // which hides the time text.
        setTimer(status.optInt(timer.getKey(), 0));
    }

    public void setCallbacks(Runnable dialogListener, IntConsumer timerListener) {
        this.timerListener = timerListener;
        customButton.setOnClickListener(v -> dialogListener.run());
    }

    private void show(String key, int value) {
        try {
            shown.put(key, value);
        } catch (JSONException e) {
            Logger2.logException(e);
        }
        adapter.updateState(shown);
    }

    /** Shows the time left (seconds) and marks the matching preset. */
    public void setTimer(int seconds) {
        feedback.setVisibility(seconds == 0 ? INVISIBLE : VISIBLE);
        // Shows hours and minutes: 5400 seconds shows 1 and 30. Leftover seconds are dropped, so
        // 59 shows 0 and 0 while the text stays visible.
        feedback.setText(getContext().getString(R.string.fan_dash_timer, seconds / 3600, seconds % 3600 / 60));
        show("timer", seconds);
    }

    public void hideFeedback() {
        feedback.setVisibility(INVISIBLE);
    }

    public void enableControls() {
        customButton.setEnabled(true);
        show("pow", 1);
    }

    /**
     * Only the custom button is disabled directly; the presets receive "pow" set to 0 through the
     * adapter's state.
     */
    public void disableControls() {
        customButton.setEnabled(false);
        show("pow", 0);
    }
}
