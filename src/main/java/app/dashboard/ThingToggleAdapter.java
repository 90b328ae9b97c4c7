/*
 * Shows a grid of toggle buttons for device components and passes the tapped component's name to a
 * ToggleListener. Mode "0" reads ComponentInfo entries and any other mode reads ToggleConfig
 * entries; each constructor leaves the other list null, so the mode must match the constructor
 * used. Button labels come from a string resource derived from the component type. Each indicator
 * follows the state field named after the component, gated by "pow", and updateState swaps the
 * state and rebinds all rows.
 */
package app.dashboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.recyclerview.widget.RecyclerView;

import com.rrkabel.smart.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import z9.ComponentInfo;
import z9.ToggleConfig;

public class ThingToggleAdapter extends RecyclerView.Adapter<ThingToggleAdapter.ToggleViewHolder> {
    private static final String LOG_TAG = "h0";
    /**
     * Holders keyed by component name, filled during binding and walked by resetIndicators and the
     * enable and disable methods.
     */
    private final Map<String, ToggleViewHolder> holders;
    private List<ComponentInfo> things;
    private List<ToggleConfig> otherItems;

    public interface ToggleListener {
        void onToggleSelected(String name);
    }

    public static class ToggleViewHolder extends RecyclerView.ViewHolder {
        Button button;

        public ToggleViewHolder(View view) {
            super(view);
            button = view.findViewById(R.id.fragment_switchBoard_dashboard_thingToggle_button);
        }
    }

    private final Context context;
    private String mode;
    private Drawable onIndicator;
    private Drawable offIndicator;
    private ToggleListener listener;
    private JSONObject state;

    public ThingToggleAdapter(Context context, List<ComponentInfo> things, JSONObject state,
                              String mode, ToggleListener listener) {
        this.things = things;
        this.context = context;
        this.mode = mode;
        this.state = state;
        this.listener = listener;
        holders = new HashMap<>();
    }

    // The int parameter only distinguishes this overload from the ComponentInfo one.
    public ThingToggleAdapter(Context context, List<ToggleConfig> otherItems, JSONObject state,
                              String mode, ToggleListener listener, int variant) {
        this.otherItems = otherItems;
        this.context = context;
        this.mode = mode;
        this.state = state;
        this.listener = listener;
        holders = new HashMap<>();
    }

    @Override
    public ToggleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ToggleViewHolder(inflater.inflate(R.layout.fragment_thing_dash_toggle_functions_rv,
                parent, false));
    }

    public void resetIndicators() {
        for (ToggleViewHolder holder : holders.values()) {
            holder.button.setCompoundDrawablesWithIntrinsicBounds(offIndicator, null, null, null);
        }
    }

    public void updateState(JSONObject state) {
        this.state = state;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Mode is compared case-insensitively with "0"; any other mode reads otherItems.
        return mode.equalsIgnoreCase("0")? things.size() : otherItems.size();
    }

    /** Grid columns: one for a single toggle, else two. */
    public int getSpanCount() {
        // Three items give 2 columns, while one item or zero items give 1.
        return getItemCount() > 1 ? 2 : 1;
    }

    public void disableButtons() {
        for (ToggleViewHolder holder : holders.values()) {
            holder.button.setEnabled(false);
        }
    }

    public void enableButtons() {
        for (ToggleViewHolder holder : holders.values()) {
            holder.button.setEnabled(true);
        }
    }

    @Override
    public void onBindViewHolder(ToggleViewHolder holder, int position) {
        String thingName;
        String type;
        if (mode.equalsIgnoreCase("0")) {
            ComponentInfo info = things.get(position);
            thingName = info.getName();
            try {
                type = info.getType();
            } catch (JSONException e) {
                // An unreadable type falls back to an empty type instead of failing the bind.
                Log.w(LOG_TAG, e.toString());
                type = "";
            }
        } else {
            ToggleConfig info = otherItems.get(position);
            thingName = info.getName();
            try {
                type = info.getType();
            } catch (JSONException e) {
                // Same fallback as the ComponentInfo branch, so one bad entry does not stop the
                // grid from binding.
                Log.w(LOG_TAG, e.toString());
                type = "";
            }
        }

        // Spaces become underscores to form a resource name, so type "ceiling light" looks up
        // app_thing_config_ceiling_light. When no such string exists, the identifier is 0 and the
        // underscored type is shown as the text.
        String n = type.replaceAll(" ", "_");
        int ident = context.getResources().getIdentifier("app_thing_config_"+n,
                "string", context.getApplicationContext().getPackageName());
        if (ident != 0) {
            holder.button.setText(ident);
        } else {
            holder.button.setText(n);
        }

        // Copied into a final local so the click listener can capture it.
        final String name = thingName;
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onToggleSelected(name);
                }
            }
        });

        // The indicators are reloaded on each bind and are null before any bind, yet
        // resetIndicators reads them.
        onIndicator = context.getApplicationContext().getResources().getDrawable(R.drawable.ic_state_button_indicator_on);
        offIndicator = context.getApplicationContext().getResources().getDrawable(R.drawable.ic_state_button_indicator_off);

        // Registered by name so the bulk methods reach this row on later state changes.
        holders.put(thingName, holder);

        // With no state, or "pow" of 0, all registered buttons lose their indicator and are
        // disabled. Otherwise all are enabled and only this row's indicator is set: a nonzero
        // state value under the component's name means on.
        if (state == null || state.optInt("pow", 0) == 0) {
            resetIndicators();
            disableButtons();
        } else {
            enableButtons();
            if(state.optInt(thingName, 0) == 0) {
                holder.button.setCompoundDrawablesWithIntrinsicBounds(offIndicator, null , null, null);
            } else {
                holder.button.setCompoundDrawablesWithIntrinsicBounds(onIndicator, null , null, null);
            }
        }
    }


}
