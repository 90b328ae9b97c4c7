/*
 * Shows each entry of a filter array as a gauge of remaining life in percent, computed from the
 * device state passed to setConfig. Each entry supplies a label and, under config.life.data, a
 * max, a baseline and the name of the state key holding the used amount. The adapter starts with
 * the state object it is given and rebinds every row whenever setConfig replaces it.
 */
package app.obrorio.ui;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.smartthings.things.ui.obroRio.CustomGauge;
import com.rrkabel.smart.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterListAdapter extends RecyclerView.Adapter<FilterListAdapter.GaugeViewHolder> {

    /**
     * Array entries, one row each; the caller's array is kept by reference.
     */
    private final JSONArray items;
    private JSONObject config;
    private static final String logTag= "h";


    public FilterListAdapter(JSONArray metricItems, JSONObject aConfig){
        this.items= metricItems;
        this.config= aConfig;
    }



    @NonNull
    @Override
    public GaugeViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater layoutInflater= LayoutInflater.from(parent.getContext());
        final View view= layoutInflater.inflate(R.layout.viewholder_obrorio_filters,parent,false);
        return new GaugeViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull GaugeViewHolder holder, int position) {

        JSONObject item;
        try{
            // An entry that is not an object is logged and the row is not bound.
            item = this.items.getJSONObject(position);
        }catch (JSONException e){
            Log.w(logTag,e.toString());
            return;
        }

        String label= item.optString("label","-");
        holder.labelView.setText(label);

        JSONObject lifeConfig;


        try{
            // A missing config, life or data object falls back to an empty object, so max and
            // baseline read 0 and the metric name is empty.
            lifeConfig= item.getJSONObject("config").getJSONObject("life").getJSONObject("data");

        }catch (JSONException | NullPointerException e){
            Log.e(logTag, e.toString());
            lifeConfig= new JSONObject();

        }

        int lifeMax= lifeConfig.optInt("max",0);
        int baseline= lifeConfig.optInt("baseline", 0);

        String metric= lifeConfig.optString("metric","");

        // Used amount read from the current state; an absent key counts as 0.
        double value= config.optDouble(metric, 0);


        // remaining filter life in percent, clamped to 0..100
        int usePercent= (int) Math.round((baseline + lifeMax - value)*100/lifeMax);

        // Worked example: baseline 0, max 1000 and value 250 give (0+1000-250)*100/1000 = 75.
        // Value 1200 gives -20, which is raised to 0. Baseline 100 with value 0 gives 110, which
        // is lowered to 100.
        if(usePercent<0){
            usePercent= 0;
        }
        else if(usePercent> 100){
            usePercent= 100;

        }

        holder.valueView.setText(String.valueOf(usePercent));
        holder.gauge.setValue(usePercent);

    }

    @Override
    public int getItemCount() {
        return this.items.length();
    }

    static class GaugeViewHolder extends RecyclerView.ViewHolder{
        private final TextView valueView;
        private final TextView labelView;
        private final CustomGauge gauge;

        public GaugeViewHolder(View vh){
            super(vh);

            this.valueView= vh.findViewById(R.id.viewholder_water_purifier_filter_value);
            this.labelView= vh.findViewById(R.id.viewholder_water_purifier_filter_label);
            this.gauge= vh.findViewById(R.id.viewholder_water_purifier_customGauge);

            // The gauge range matches the clamped percent, 0 to 100.
            this.gauge.setEndValue(100);
            this.gauge.setStartValue(0);


        }
    }


    /**
     * Replaces the state used for every row and rebinds all of them.
     */
    public void setConfig(JSONObject config){
        this.config= config;
        this.notifyDataSetChanged();
    }

}
