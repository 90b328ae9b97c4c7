/*
 * Turns a device's modes into a RecyclerView of toggle buttons, one per value and label pair, and
 * reports taps through OnModeSelectedListener. Either constructor fills items with objects holding
 * "name" and "value", from a ModeConfig's values and labels or from a ComponentInfo's labels.
 * onBindViewHolder records which holder shows each mode value. resetIndicators, highlightMode,
 * enableAll and disableAll then act on those recorded holders according to the current state
 * object. setState swaps the state and rebinds every row, redrawing indicators from its "pow",
 * "mode" and "clean" fields.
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

import com.galvoza.base.DeviceBaseActivity;
import com.rrkabel.smart.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import z9.ComponentInfo;
import z9.ModeConfig;

public class ThingFunctionAdapter extends RecyclerView.Adapter<ThingFunctionAdapter.ToggleViewHolder> {



    private static final String TAG = "n1";

    public interface OnModeSelectedListener {
        void onModeSelected(int modeValue);
    }

    private final Context context;
    private final List<JSONObject> items;
    /**
     * Maps a mode value to the holder currently showing it; a recycled holder is moved to its new
     * value on each bind.
     */
    private final Map<Integer, ToggleViewHolder> holders;
    private final OnModeSelectedListener listener;
    private JSONObject state;
    /**
     * Loaded anew on every bind, so they are null until the first row is bound.
     */
    private Drawable offIndicator, onIndicator;

    /**
     * Needs both "values" and "labels", and "values" must be a JSONArray. Values without a label
     * are skipped. For example, values [1, 2] with labels {"1":"eco"} yield one item, with name
     * eco and value 1.
     */
    public ThingFunctionAdapter(Context context, ModeConfig mode, JSONObject deviceState, OnModeSelectedListener listener) {
        this.context = context;
        this.state = deviceState;
        this.listener = listener;
        this.holders = new HashMap<>();
        this.items = new ArrayList<>();

        JSONObject modeConfig = mode.getConfig();
        if (!modeConfig.has("values") || !modeConfig.has("labels")) {
            return;
        }

        JSONArray values = null;
        JSONObject labels = null;
        try {
            labels = modeConfig.optJSONObject("labels");
            if (modeConfig.get("values") instanceof JSONArray) {
                values = modeConfig.optJSONArray("values");
                for (int i = 0; i < values.length(); i++) {
                    int value = values.getInt(i);
                    if (!labels.has(String.valueOf(value))) {
                        continue;
                    }
                    JSONObject item = new JSONObject();
                    item.put("name", labels.getString(String.valueOf(value)));
                    item.put("value", value);
                    items.add(item);
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }

    }

    /**
     * Each label key must map to an object with "label" and "value". If either is missing, the
     * item is not added; the catch only writes a name into the discarded object. Order follows the
     * keys() iteration.
     */
    public ThingFunctionAdapter(DeviceBaseActivity context, ComponentInfo c, JSONObject deviceState, OnModeSelectedListener listener) {
        this.context = context;
        this.state = deviceState;
        this.listener = listener;
        this.holders = new HashMap<>();
        this.items = new ArrayList<>();
        try {
            JSONObject labels = c.getLabels();
            Iterator<?> keys = labels.keys();
            while (keys.hasNext())
            {
                String key = (String) keys.next();
                JSONObject item = new JSONObject();
                try {
                    item.put("name",  labels.getJSONObject(key).getString("label"));
                    item.put("value", labels.getJSONObject(key).getInt("value"));
                    items.add(item);
                }
                catch (JSONException e)
                {
                    item.put("name",  key);
                }

            }
            }
        catch (JSONException e){
            Log.w(TAG, e.toString());
        }

    }

    @Override
    public ToggleViewHolder onCreateViewHolder( ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.fragment_thing_dash_toggle_functions_rv, parent, false);
        return new ToggleViewHolder(view);
    }

    @Override
    public void onBindViewHolder( ToggleViewHolder holder, int position) {
        JSONObject item = items.get(position);
        String name = "";
        int value = 0;
        try {
            name = item.getString("name");
            value = item.getInt("value");
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        // Looks for a string resource named app_thing_config_ plus the name, for example
        // app_thing_config_eco; if none exists (id 0), the raw name is kept.
        int resId = context.getResources().getIdentifier("app_thing_config_" + name, "string", context.getApplicationContext().getPackageName());
        Button button = holder.toggleButton;
        button.setText(name);
        if (resId != 0) button.setText(resId); else button.setText(name);

        final int modeValue = value;
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ThingFunctionAdapter.this.listener != null) {
                    // Tapping the mode already active sends 0, the same default optInt gives when
                    // the state has no mode.
                    if (ThingFunctionAdapter.this.state.optInt("mode", 0) == modeValue) {
                        ThingFunctionAdapter.this.listener.onModeSelected(0);
                    } else {
                        ThingFunctionAdapter.this.listener.onModeSelected(modeValue);
                    }
                }
            }
        });

        onIndicator = context.getApplicationContext().getResources().getDrawable(R.drawable.ic_state_button_indicator_on);
        offIndicator  = context.getApplicationContext().getResources().getDrawable(R.drawable.ic_state_button_indicator_off);
        // Drops the first entry that maps to this recycled holder before re-keying it under its
        // new value.
        holders.values().remove(holder);
        holders.put(value, holder);

        // If light state is off then disable toggles
        if (state.optInt("pow",0) == 0) {
            // A missing or 0 "pow" leaves every toggle unlit and disabled.
            resetIndicators();
            disableAll();
            return;
        }
        else {
            // The active mode is lit before the "clean" check, so while clean is 1 the indicator
            // still shows but no toggle can be tapped.
            int selectedValue = state.optInt("mode", 0);
            resetIndicators();
             enableAll();
            highlightMode(selectedValue);
            if (state.optInt("clean", 0) == 1) {
                disableAll();
            }
        }
    }

    /**
     * Uses the drawables from the latest bind and touches only holders recorded in the map.
     */
    public void resetIndicators() {
        // resetting all labels button to turn off
        holders.forEach((modeValue, viewHolder) -> {

            viewHolder.toggleButton.setCompoundDrawablesWithIntrinsicBounds(offIndicator, null, null, null);
        });
    }

    /**
     * Does nothing when no bound row shows the given value.
     */
    public void highlightMode(int value) {
        ToggleViewHolder holder;
        holder = holders.get(value);
        if (holder != null) {
            Log.d(TAG, "selected mode calling");
            holder.toggleButton.setCompoundDrawablesWithIntrinsicBounds(onIndicator, null, null, null);

        }
    }

    /**
     * notifyDataSetChanged rebinds every row, which reapplies the pow, mode and clean rules.
     */
    public void setState(JSONObject deviceState) {
        this.state = deviceState;
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ToggleViewHolder extends RecyclerView.ViewHolder {
        private final Button toggleButton;

        public ToggleViewHolder( View itemView) {
            super(itemView);
            toggleButton = itemView.findViewById(R.id.fragment_switchBoard_dashboard_thingToggle_button);
        }
    }

    /**
     * Affects only holders recorded in the map, not rows that have never been bound.
     */
    public void disableAll() {
        holders.forEach((modeValue, viewHolder) -> {
            viewHolder.toggleButton.setEnabled(false);
        });
    }

    public void enableAll() {
        holders.forEach((modeValues, viewHolder) -> {
            Log.d(TAG, "viewholder calling");
            viewHolder.toggleButton.setEnabled(true);
        });
    }
}
