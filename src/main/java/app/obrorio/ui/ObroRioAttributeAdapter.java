/*
 * Lists metric items as rows of label, value and unit, reading each value from the device state
 * set through setConfig. The value is looked up by the metric's key. It is shown through the
 * metric's optional "labels" map when that map has an entry for it. The metric list is the
 * caller's own, and setConfig swaps the state and rebinds every row.
 */
package app.obrorio.ui;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.rrkabel.smart.R;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import z9.MetricItem;

public class ObroRioAttributeAdapter extends RecyclerView.Adapter<ObroRioAttributeAdapter.AttributeViewHolder> {

    private JSONObject config;
    /**
     * Kept by reference, so the row count follows the caller's list.
     */
    private final List<MetricItem> metrics;
    private static final String logTag= "a";



    public ObroRioAttributeAdapter(List<MetricItem> metricItems, JSONObject aConfig){
        this.config = aConfig;
        this.metrics= metricItems;
    }


    @NonNull
    @Override
    public AttributeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater layoutInflater= LayoutInflater.from(parent.getContext());
        final View view= layoutInflater.inflate(R.layout.viewholder_obrorio_attributes,parent,false);
        return new AttributeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull AttributeViewHolder holder, int position) {
        // If reading the label throws, the label view is cleared so a recycled holder does not
        // show its earlier text.
        MetricItem item= this.metrics.get(position);


        try{
            String label=item.getLabel();
            holder.labelView.setText(label);

        }catch (JSONException e){
            holder.labelView.setText("");
            Log.w(logTag,e.toString());
        }

        // optString turns stored numbers into text and gives "-" for a missing key. Example: state
        // {k: 2} with labels {"2": "Low"} shows Low, while state {k: 7} with no entry for "7"
        // shows 7.
        String value= config.optString(item.getKey(),"-");
        JSONObject labels= item.getConfig().optJSONObject("labels");
        if(labels!=null && labels.has(value)){
            holder.valueView.setText(labels.optString(value,""));
        }
        else {
            holder.valueView.setText(value);
        }

        // A missing unit yields an empty string, which also clears any earlier unit in a recycled
        // holder.
        String unit= item.getConfig().optString("unit");
        holder.unitView.setText(unit);

    }

    @Override
    public int getItemCount() {
        return this.metrics.size();
    }

    static class AttributeViewHolder extends RecyclerView.ViewHolder{
        private final TextView labelView;
        private final TextView unitView;
        private final TextView valueView;

        AttributeViewHolder(View vh){
            super(vh);
            labelView= vh.findViewById(R.id.viewholder_water_purifier_attribute_label_textview);
            unitView= vh.findViewById(R.id.viewholder_water_purifier_attribute_unit_textview);
            valueView= vh.findViewById(R.id.viewholder_water_purifier_attribute_value_textview);
        }
    }


    /**
     * Replaces the state used for every row and rebinds all of them.
     */
    public void setConfig(JSONObject config){
        this.config= config;
        this.notifyDataSetChanged();
    };



}
