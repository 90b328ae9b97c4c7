/*
 * Shows the switch items as rows built in code, each with a name, a switch and a timer button, and
 * reports taps to a SwitchAdapterListener. The row lambdas call the listener without a check, so
 * setListener must come before the user can tap. A map from component key to the bound holder lets
 * callers update a row directly. refreshItem, pause and resume rebind rows through notify calls.
 */
package switchboard;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.base.DeviceBaseActivity;
import com.rrkabel.smart.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * One row per switch (or plug) component: its name (a tap renames it when renaming is allowed), a
 * power switch and a timer button showing the time left.
 */
public class SwitchAdapter extends RecyclerView.Adapter<SwitchAdapter.SwitchViewHolder> {

    public interface SwitchAdapterListener {
        void onTimerRequested(SwitchItem item);

        void onPowerChanged(SwitchItem item, boolean powerOn);

        void onRenameRequested(SwitchItem item);
    }

    /** A component of the "components" array, with its user label, power and timer. */
    public static class SwitchItem {
        private final String key;
        private String label;
        private int power;
        private int timer;

        public SwitchItem(JSONObject component, String userLabel, int power, int timer) {
            key = component.optString("name");
            // A missing or empty user label falls back to the component's "label", and then to its
            // "name".
            label = userLabel == null || userLabel.isEmpty() ? component.optString("label", key) : userLabel;
            this.power = power;
            this.timer = timer;
        }

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        public void setPower(int power) {
            this.power = power;
        }

        public void setTimer(int timer) {
            this.timer = timer;
        }
    }

    private final List<SwitchItem> items;
    private final boolean renamable;
    /**
     * Holds only the currently bound holders, one per key.
     */
    private final Map<String, SwitchViewHolder> viewHolders = new HashMap<>();
    private SwitchAdapterListener listener;
    private boolean enabled = true;

    public SwitchAdapter(DeviceBaseActivity context, List<SwitchItem> items, boolean renamable) {
        this.items = items;
        this.renamable = renamable;
    }

    public void setListener(SwitchAdapterListener listener) {
        this.listener = listener;
    }

    @Override
    public SwitchViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LinearLayout row = new LinearLayout(parent.getContext());
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new SwitchViewHolder(row);
    }

    @Override
    public void onBindViewHolder(SwitchViewHolder holder, int position) {
        SwitchItem item = items.get(position);
        // A recycled holder is taken off the key it showed before, so two keys never share one
        // holder.
        viewHolders.values().remove(holder);
        viewHolders.put(item.getKey(), holder);
        holder.nameTextView.setText(item.getLabel());
        // Without renaming the click listener is set to null, so a recycled row drops any earlier
        // one.
        holder.nameTextView.setOnClickListener(renamable ? v -> listener.onRenameRequested(item) : null);
        // Clearing the listener first stops setChecked from reporting a change the user didn't
        // make.
        holder.powerSwitch.setOnCheckedChangeListener(null);
        holder.powerSwitch.setChecked(item.power != 0);
        holder.powerSwitch.setOnCheckedChangeListener((button, checked) -> listener.onPowerChanged(item, checked));
        // timer is treated as seconds and split into hours and minutes, so 5400 gives 1 and 30; 0
        // shows the plain timer label.
        holder.timerButton.setText(item.timer == 0 ? holder.itemView.getContext().getString(R.string.timer)
                : holder.itemView.getContext().getString(R.string.fan_dash_timer, item.timer / 3600, item.timer % 3600 / 60));
        holder.timerButton.setOnClickListener(v -> listener.onTimerRequested(item));
        // While paused the switch and timer are disabled, but the name stays clickable.
        holder.powerSwitch.setEnabled(enabled);
        holder.timerButton.setEnabled(enabled);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /** Bound holders by component key. */
    public Map<String, SwitchViewHolder> getViewHolders() {
        return viewHolders;
    }

    public void refreshItem(SwitchItem item) {
        int position = items.indexOf(item);
        // indexOf matches the same item instance, because SwitchItem doesn't override equals; an
        // unknown item changes nothing.
        if (position >= 0) notifyItemChanged(position);
    }

    /** Disables the rows while the device is off. */
    public void pause() {
        enabled = false;
        // Every row is rebound so the new enabled flag reaches all of them.
        notifyDataSetChanged();
    }

    public void resume() {
        enabled = true;
        notifyDataSetChanged();
    }

    public static class SwitchViewHolder extends RecyclerView.ViewHolder {
        public final TextView nameTextView;
        final Switch powerSwitch;
        final Button timerButton;

        SwitchViewHolder(LinearLayout row) {
            super(row);
            nameTextView = new TextView(row.getContext());
            powerSwitch = new Switch(row.getContext());
            timerButton = new Button(row.getContext());
            // Zero width with weight 1 lets the name fill the space the switch and button leave.
            row.addView(nameTextView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(powerSwitch);
            row.addView(timerButton);
        }
    }
}
