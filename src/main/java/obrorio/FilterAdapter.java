/*
 * Shows one gauge per filter component as a remaining-life percentage between 0 and 100. Each
 * component in the JSON array carries config.life.data with "max", "baseline" and "metric". The
 * metric names the entry in the current device config that holds the consumed amount. The
 * component array is fixed, and updateConfig swaps in a fresh device config and rebinds every cell
 * so the gauges follow live readings.
 */
package obrorio;

import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.smartthings.things.ui.obroRio.CustomGauge;
import com.rrkabel.smart.R;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.FilterViewHolder> {

    private static final String logTag = "e";
    private final JSONArray components;
    /**
     * Replaced by updateConfig, and read only inside onBindViewHolder.
     */
    private JSONObject config;


    public FilterAdapter(JSONArray components, JSONObject config) {
        this.components = components;
        this.config = config;
    }

    @Override
    public int getItemCount() {
        return components.length();
    }

    @Override
    public void onBindViewHolder(FilterAdapter.FilterViewHolder holder, int position) {
        final JSONObject component;
        String label;
        try {
            component = components.getJSONObject(position);
            label = component.optString("label", "-");
        } catch (JSONException e) {
            Log.w(logTag, e.toString());
            // A component that is not a JSON object is skipped, so the holder keeps whatever a
            // previous binding left in it.
            return;
        }

        holder.labelView.setText(label);
        JSONObject data;
        try {
            JSONObject servConfig = component.getJSONObject("config");
            data = servConfig.getJSONObject("life").getJSONObject("data");
        } catch (JSONException | NullPointerException e) {
            data = new JSONObject();
            Log.e(logTag, e.toString());
        }
        int maxLife = data.optInt("max", 0);
        int baseline = data.optInt("baseline", 0);

        String metric = data.optString("metric", "");

        // A metric absent from the config counts as a reading of 0.
        final double curValue = config.optDouble(metric, 0);
        // Remaining life is (baseline + max - current) as a share of max. For example, baseline 0,
        // max 1000 and current 250 gives round(100 * 750 / 1000) = 75.
        int percentage = (int) Math.round(100 * (baseline + maxLife - curValue) / maxLife);
        // Clamped because a reading past baseline + max would go negative, and a reading below
        // baseline would go above 100.
        percentage = percentage < 0 ? 0 : percentage > 100 ? 100 : percentage;

        holder.valueView.setText(String.valueOf(percentage));
        holder.gauge.setValue(percentage);
    }

    @Override
    public FilterAdapter.FilterViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_obrorio_filters, parent, false);
        return new FilterAdapter.FilterViewHolder(view);
    }

    static class FilterViewHolder extends RecyclerView.ViewHolder {

        private final TextView valueView, labelView;
        private final CustomGauge gauge;

        public FilterViewHolder(View itemView) {
            super(itemView);
            valueView = itemView.findViewById(R.id.viewholder_water_purifier_filter_value);
            labelView = itemView.findViewById(R.id.viewholder_water_purifier_filter_label);
            gauge = itemView.findViewById(R.id.viewholder_water_purifier_customGauge);

            // The gauge range is set to 0 to 100 to match the clamped percentage passed to
            // setValue.
            gauge.setEndValue(100);
            gauge.setStartValue(0);
        }
    }

    public void updateConfig(JSONObject newConfig) {
        this.config = newConfig;
        notifyDataSetChanged();
    }
}
