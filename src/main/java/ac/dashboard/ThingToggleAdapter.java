/*
 * Shows a grid of toggle buttons, one for each toggle config followed by the extra and optional
 * functions when given, and reports taps by function name to an OnToggleListener. Each bind
 * registers its holder under the function name, so that updateIndicator, enableAll, disableAll and
 * resetIndicators can reach the bound buttons. setState swaps in new status JSON and rebinds every
 * row, which is how power and per-function values reach the buttons.
 */
package ac.dashboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.rrkabel.smart.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import z9.ExtraFunction;
import z9.OptionalFunction;
import z9.ToggleConfig;

public class ThingToggleAdapter extends RecyclerView.Adapter<ThingToggleAdapter.ToggleViewHolder> {

    private static final String TAG = "o";

    /**
     * Function name to bound holder; if a name appears twice, only its last-bound holder is kept.
     */
    private final Map<String, ToggleViewHolder> holders;
    private final Context context;
    private final List<JSONObject> items;
    private final List<ToggleConfig> sources;
    private Drawable onIndicator;
    private Drawable offIndicator;
    private JSONObject state;
    private OnToggleListener listener;

    /**
     * Items keep insertion order: toggle sources, then the extra function, then the optional
     * function, each as {name, label}; an entry whose JSON fails is skipped.
     */
    public ThingToggleAdapter(Context context, List<ToggleConfig> sources, JSONObject state, OnToggleListener listener, ExtraFunction extraFunction, OptionalFunction optionalFunction) {
        this.items = new ArrayList<>();
        this.sources = sources;
        this.context = context;
        this.state = state;
        this.listener = listener;
        this.holders = new HashMap<>();
        for (ToggleConfig c : sources) {
            try {
                JSONObject o = new JSONObject();
                o.put("name", c.getName());
                o.put("label", c.getLabel());
                this.items.add(o);
            } catch (JSONException e) {
                Log.d(TAG, e.toString());
            }
        }

        if (extraFunction != null) {
            try {
                JSONObject o = new JSONObject();
                o.put("name", extraFunction.getName());
                o.put("label", extraFunction.getLabel());
                this.items.add(o);
            } catch (JSONException e) {
                Log.d(TAG, e.toString());
            }
        }

        if (optionalFunction != null) {
            try {
                JSONObject o = new JSONObject();
                o.put("name", optionalFunction.getName());
                o.put("label", optionalFunction.getLabel());
                this.items.add(o);
            } catch (JSONException e) {
                Log.d(TAG, e.toString());
            }
        }
    }

    private void dispatchClick(String sourceName, View v) {
        if (listener != null) {
            listener.onToggle(sourceName);
        }
    }

    @Override
    public void onBindViewHolder(ToggleViewHolder holder, int position) {
        JSONObject item = this.items.get(position);

        holder.setIsRecyclable(true);
        String label;
        String name;
        try {
            label = item.getString("label");
            name = item.getString("name");
        } catch (JSONException e) {
            Log.w(TAG, e.toString());
            return;
        }
        // Removing the holder's old entry keeps a recycled holder from answering under two names.
        holders.values().remove(holder);
        holders.put(name, holder);
        // A label that matches a string resource named app_thing_config_<label> is shown
        // localized; otherwise the raw label text is used.
        int labelId = context.getResources().getIdentifier("app_thing_config_" + label, "string", context.getApplicationContext().getPackageName());
        if (labelId != 0) {
            holder.toggleButton.setText(labelId);
        } else {
            holder.toggleButton.setText(label);
        }
        holder.toggleButton.setOnClickListener(v -> dispatchClick(name, v));

        // The indicator drawables are fetched here on each bind and kept in fields for
        // updateIndicator and resetIndicators.
        onIndicator = context.getApplicationContext().getResources().getDrawable(R.drawable.ic_state_button_indicator_on);
        offIndicator = context.getApplicationContext().getResources().getDrawable(R.drawable.ic_state_button_indicator_off);
        // With power on ("pow" nonzero), all bound buttons are enabled and this button's indicator
        // follows its own value, but "clean" equal to 1 disables them all. With power off or no
        // state, every bound button is reset and disabled. These calls affect all bound holders,
        // not only this one.
        if (state != null && state.optInt("pow", 0) != 0) {
            enableAll();
            updateIndicator(name, state.optInt(name, 0));
            if (state.optInt("clean", 0) == 1) {
                disableAll();
            }
        } else {
            resetIndicators();
            disableAll();
        }
    }

    @Override
    public ToggleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.fragment_thing_dash_toggle_functions_rv, parent, false);
        return new ToggleViewHolder(v);
    }

    public void resetIndicators() {
        for (ToggleViewHolder viewHolder : holders.values()) {
            viewHolder.toggleButton.setCompoundDrawablesWithIntrinsicBounds(offIndicator, null, null, null);
        }
    }

    /**
     * Any nonzero value shows the on indicator; names with no bound holder are ignored.
     */
    public void updateIndicator(String service, int state) {
        ToggleViewHolder holder = holders.get(service);
        if (holder != null) {
            if (state == 0) {
                holder.toggleButton.setCompoundDrawablesWithIntrinsicBounds(offIndicator, null, null, null);
            } else {
                holder.toggleButton.setCompoundDrawablesWithIntrinsicBounds(onIndicator, null, null, null);
            }
        }
    }

    /**
     * Replaces the status and rebinds every row, applying the rules in onBindViewHolder again.
     */
    public void setState(JSONObject state) {
        this.state = state;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public void disableAll() {
        for (ToggleViewHolder viewHolder : holders.values()) {
            viewHolder.toggleButton.setEnabled(false);
        }
    }

    public void enableAll() {
        for (ToggleViewHolder viewHolder : holders.values()) {
            viewHolder.toggleButton.setEnabled(true);
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Returning the position gives every row its own view type, so a holder is not reused for a
     * different position.
     */
    @Override
    public int getItemViewType(int position) {
        return position;
    }

    public interface OnToggleListener {
        void onToggle(String sourceName);
    }

    public static class ToggleViewHolder extends RecyclerView.ViewHolder {
        final Button toggleButton;

        public ToggleViewHolder(View itemView) {
            super(itemView);
            toggleButton = itemView.findViewById(R.id.fragment_switchBoard_dashboard_thingToggle_button);
        }
    }
}
