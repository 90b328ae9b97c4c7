/*
 * Renders one grid cell per metric item and fills it from a device config object that is swapped
 * in later. Each cell's label comes from the item itself. Its value is the config entry under the
 * item's key, optionally mapped to display text through the item's "labels" table, and its unit
 * comes from the item's "unit" setting. The item list is fixed at construction, while updateConfig
 * replaces the config and rebinds every visible cell, so the same rows show new readings on each
 * device update.
 */
package obrorio;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rrkabel.smart.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import z9.MetricItem;

public class AttributeAdapter extends RecyclerView.Adapter<AttributeAdapter.AttributeViewHolder> {

    private static final String logTag = "a";
    /**
     * Held by reference and never changed here, so the row count follows whatever list the caller
     * passed in.
     */
    private final List<MetricItem> metricItems;
    /**
     * Starts as whatever the owner supplies (the fragment passes an empty object) and is replaced
     * wholesale by updateConfig.
     */
    private JSONObject config;

    public AttributeAdapter(List<MetricItem> metricItems, JSONObject config) {
        this.config = config;
        this.metricItems = metricItems;
    }

    @Override
    public int getItemCount() {
        return metricItems.size();
    }

    @Override
    public void onBindViewHolder(AttributeViewHolder holder, int position) {
        MetricItem metricItem = metricItems.get(position);
        try {
            String metricName = metricItem.getLabel();
            holder.labelView.setText(metricName);
        } catch (JSONException e) {
            holder.labelView.setText("");
            Log.w(logTag, e.toString());
        }

        String configKey = metricItem.getKey();
        // A key missing from the config shows "-" instead of an empty cell.
        String value = config.optString(configKey, "-");
        JSONObject metricObj = metricItem.getConfig();
        JSONObject labels = metricObj.optJSONObject("labels");
        // Raw values can be translated for display: a value "1" with labels {"1":"On"} shows "On",
        // while a value with no entry in the table is shown as it is.
        if (labels != null && labels.has(value)) {
            String displayLabel = labels.optString(value, "");
            holder.valueView.setText(displayLabel);
        } else {
            holder.valueView.setText(value);
        }

        // optString gives an empty string when no unit is set, which blanks any unit left from a
        // recycled row.
        String unit = metricObj.optString("unit");
        holder.unitView.setText(unit);

    }

    @Override
    public AttributeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_obrorio_attributes, parent, false);
        return new AttributeViewHolder(view);
    }

    static class AttributeViewHolder extends RecyclerView.ViewHolder {

        private final TextView labelView, unitView, valueView;

        AttributeViewHolder(View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.viewholder_water_purifier_attribute_label_textview);
            unitView = itemView.findViewById(R.id.viewholder_water_purifier_attribute_unit_textview);
            valueView = itemView.findViewById(R.id.viewholder_water_purifier_attribute_value_textview);
        }
    }

    public void updateConfig(JSONObject newConfig) {
        this.config = newConfig;
        // Every row reads the shared config, so all rows are rebound rather than tracking which
        // ones changed.
        notifyDataSetChanged();
    }
}
