/*
 * Binds a list of metric definitions to RecyclerView rows, each showing a label, a value and a
 * unit. The definitions are fixed when the adapter is built. The current readings sit in a JSON
 * object that updateValues replaces before every row is redrawn. Each bound row looks up its
 * reading by the item's key and can translate it through the item's own label map.
 */
package app.freezer;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import logging.Logger2;
import z9.MetricItem;

import com.rrkabel.smart.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class AttributeAdapter extends RecyclerView.Adapter<AttributeAdapter.AttributeViewHolder> {

    private final List<MetricItem> items;
    private JSONObject labels;

    AttributeAdapter(List<MetricItem> items, JSONObject labels) {
        this.labels = labels;
        this.items = items;
    }


    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public void onBindViewHolder(AttributeViewHolder attributeViewHolder, int i) {
        MetricItem item = this.items.get(i);

        // If the label cannot be built, the failure is logged and the label is cleared, so a
        // recycled holder does not show its earlier text.
        try {
            String name = item.getLabel();
            attributeViewHolder.labelView.setText(name);
        } catch (JSONException exception) {
            attributeViewHolder.labelView.setText("");
            Logger2.logException(exception);
        }

        // A missing reading shows as "-". The lookup uses the adapter's reading object, not the
        // item's config.
        String value = labels.optString((item).getKey(), "-");


        // This local labels shadows the field and holds the item's value map. With labels
        // {"1":"Closed"}, a reading of "1" shows Closed; a reading with no entry is shown as it
        // is.
        JSONObject labels = item.getConfig().optJSONObject("labels");
        if (labels != null && labels.has(value)) {
            attributeViewHolder.valueView.setText(labels.optString(value, ""));
        } else {
            attributeViewHolder.valueView.setText(value);
        }

        // optString yields an empty string when the config has no unit, which clears the unit view
        // of a recycled holder.
        String unit = item.getConfig().optString("unit");
        attributeViewHolder.unitView.setText(unit);
    }

    @Override
    public AttributeViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.viewholder_freezer_attributes, viewGroup, false);
        return new AttributeViewHolder(view);
    }

    @SuppressLint("NotifyDataSetChanged")
    public void updateValues(JSONObject labels) {
        this.labels = labels;
        notifyDataSetChanged();
    }


    static class AttributeViewHolder extends RecyclerView.ViewHolder {

        private final TextView labelView;
        private final TextView valueView;
        private final TextView unitView;


        AttributeViewHolder(View itemView) {
            super(itemView);
            labelView = itemView.findViewById(R.id.viewholder_freezer_attribute_label_textview);

            valueView = itemView.findViewById(R.id.viewholder_freezer_attribute_value_textview);

            unitView = itemView.findViewById(R.id.viewholder_freezer_attribute_unit_textview);
        }
    }
}
