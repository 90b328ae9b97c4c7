/*
 * Binds one platform Switch per toggle config, checked from a shared state object and enabled by
 * one flag for all rows. User changes go straight to the listener with the toggle's name. The
 * adapter's state changes only through setState.
 */
package fan.dashboard;

import android.view.ViewGroup;
import android.widget.Switch;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.base.DeviceBaseActivity;

import java.util.List;

import org.json.JSONObject;

import z9.ToggleConfig;

/**
 * One switch per toggle function; a switch shows state key == 1 and reports each user change.
 */
public class ToggleAdapter extends RecyclerView.Adapter<ToggleAdapter.ToggleViewHolder> {

    public interface ToggleAdapterListener {
        void onToggleChange(String key, boolean checked);
    }

    private final List<ToggleConfig> toggles;
    private final ToggleAdapterListener listener;
    /**
     * setState replaces the whole object, and rows read it on each bind.
     */
    private JSONObject state;
    private boolean enabled = true;

    public ToggleAdapter(DeviceBaseActivity context, List<ToggleConfig> toggles, JSONObject state, ToggleAdapterListener listener) {
        this.toggles = toggles;
        this.state = state;
        this.listener = listener;
    }

    @Override
    public ToggleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        Switch view = new Switch(parent.getContext());
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new ToggleViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ToggleViewHolder holder, int position) {
        ToggleConfig toggle = toggles.get(position);
        // The listener is cleared first, so setChecked during binding does not report a change the
        // user never made.
        holder.toggle.setOnCheckedChangeListener(null);
        holder.toggle.setText(toggle.getLabel());
        // Only 1 counts as on; 0, 2 or a missing key all show as off.
        holder.toggle.setChecked(state.optInt(toggle.getName(), 0) == 1);
        // The shared flag is applied on every bind, which is why disableAll and enableAll rebind
        // all rows.
        holder.toggle.setEnabled(enabled);
        holder.toggle.setOnCheckedChangeListener((button, checked) -> listener.onToggleChange(toggle.getName(), checked));
    }

    @Override
    public int getItemCount() {
        return toggles.size();
    }

    public void setState(JSONObject state) {
        this.state = state;
        notifyDataSetChanged();
    }

    public void disableAll() {
        enabled = false;
        notifyDataSetChanged();
    }

    public void enableAll() {
        enabled = true;
        notifyDataSetChanged();
    }

    public static class ToggleViewHolder extends RecyclerView.ViewHolder {
        final Switch toggle;

        ToggleViewHolder(Switch view) {
            super(view);
            toggle = view;
        }
    }
}
