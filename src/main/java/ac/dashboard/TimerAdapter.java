/*
 * Shows an AC's timers as buttons, each labelled from its config and marked on while its cached
 * value is not 0. Values are copied from the state once, in the constructor, into a key-to-value
 * map. After that they change only through updateIndicator, resetIndicators and disableAll, each
 * of which rebinds every row. A tap reports the timer key and the shown label to the Listener.
 */
package ac.dashboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.base.DeviceBaseActivity;
import com.rrkabel.smart.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

import z9.TimerItem;

/**
 * One button per AC timer; a tap opens the timer dialog for it. A running timer (value not 0)
 * carries the on indicator.
 */
public class TimerAdapter extends RecyclerView.Adapter<TimerAdapter.TimerViewHolder> {

    public interface Listener {
        void onTimerClicked(String name, String label);
    }

    private final List<TimerItem> timers;
    /**
     * Timer values by key; a key missing from the map shows as off, the same as 0.
     */
    private final Map<String, Integer> values = new HashMap<>();
    private final Listener listener;
    private boolean enabled = true;

    public TimerAdapter(DeviceBaseActivity context, List<TimerItem> timers, JSONObject state, Listener listener) {
        this.timers = timers;
        this.listener = listener;
        for (TimerItem timer : timers) {
            // A timer absent from the state starts at 0, so it starts off.
            values.put(timer.getKey(), state.optInt(timer.getKey(), 0));
        }
    }

    @Override
    public TimerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TimerViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_thing_dash_toggle_functions_rv, parent, false));
    }

    @Override
    public void onBindViewHolder(TimerViewHolder holder, int position) {
        TimerItem timer = timers.get(position);
        // Falls back to the key when the config has no "label"; the listener receives the same
        // text the button shows.
        String label = timer.getConfig().optString("label", timer.getKey());
        Integer value = values.get(timer.getKey());
        holder.button.setText(label);
        // The null check runs first so the Integer is unboxed only when present; 30 shows on,
        // while 0 or no entry shows off.
        holder.button.setCompoundDrawablesWithIntrinsicBounds(value != null && value != 0 ? R.drawable.ic_state_button_indicator_on : R.drawable.ic_state_button_indicator_off, 0, 0, 0);
        holder.button.setEnabled(enabled);
        holder.button.setOnClickListener(v -> listener.onTimerClicked(timer.getKey(), label));
    }

    @Override
    public int getItemCount() {
        return timers.size();
    }

    /**
     * Accepts any name; a name that matches no timer is stored but changes no row.
     */
    public void updateIndicator(String name, int value) {
        values.put(name, value);
        notifyDataSetChanged();
    }

    public void resetIndicators() {
        values.clear();
        notifyDataSetChanged();
    }

    /** Disables the buttons; the indicators stay only when keepIndicators is set. */
    public void disableAll(boolean keepIndicators) {
        enabled = false;
        // Clearing the map turns every indicator off until updateIndicator sets them again.
        if (!keepIndicators) values.clear();
        notifyDataSetChanged();
    }

    public void enableAll() {
        enabled = true;
        notifyDataSetChanged();
    }

    public static class TimerViewHolder extends RecyclerView.ViewHolder {
        final Button button;

        TimerViewHolder(View view) {
            super(view);
            button = view.findViewById(R.id.fragment_switchBoard_dashboard_thingToggle_button);
        }
    }
}
