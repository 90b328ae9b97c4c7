/*
 * Lists the selectable levels of an extra function as radio rows and tracks which level is chosen.
 * The constructor turns the function's config into (name, value) items. Each bind maps the row's
 * value to its holder so that clearChecks and checkValue can update radios by value. A row tap
 * stores its value in selectedValue, which the caller reads through getSelectedValue.
 */
package ac.dashboard;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rrkabel.smart.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import z9.ExtraFunction;

public class PowerAdjustAdapter extends RecyclerView.Adapter<PowerAdjustAdapter.PowerAdjustViewHolder> {

    private static final String TAG = "x";

    /**
     * Maps each item value to the holder currently showing it; only bound rows are present.
     */
    private final Map<Integer, PowerAdjustViewHolder> holders;
    private final List<JSONObject> items;
    private JSONObject state;
    private int selectedValue = 0;
    private final Context context;

    /**
     * Keeps a value only if "labels" has a key equal to its decimal text; for example, values
     * [1,2,3] with labels for "1" and "3" yield two items, 1 and 3. If either key is missing, or
     * "values" is not an array, the list stays empty; a JSON error stops the loop but keeps the
     * items already added.
     */
    public PowerAdjustAdapter(Context context, ExtraFunction extraFunction, JSONObject state) {
        this.context = context;
        this.state = state;
        holders = new HashMap<>();
        this.items = new ArrayList<>();
        try {
            JSONObject c = extraFunction.getConfig();
            if (!c.has("values") || !c.has("labels")) {
                return;
            }
            if (c.get("values") instanceof JSONArray) {
                for (int i = 0; i < c.optJSONArray("values").length(); i++) {
                    int v = c.optJSONArray("values").getInt(i);
                    if (c.optJSONObject("labels").has(String.valueOf(v))) {
                        JSONObject o = new JSONObject();
                        o.put("name", c.optJSONObject("labels").getString(String.valueOf(v)));
                        o.put("value", v);
                        this.items.add(o);
                    }
                }
            }
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
    }

    @Override
    public void onBindViewHolder(PowerAdjustViewHolder holder, int position) {
        JSONObject item = this.items.get(position);
        String label = "";
        int v = 0;
        try {
            label = item.getString("name");
            v = item.getInt("value");
        } catch (JSONException e) {
            Log.e(TAG, e.toString());
        }
        // A recycled holder may still be mapped under its previous value, so that entry is removed
        // first to keep one value per holder.
        holders.values().remove(holder);
        holders.put(v, holder);
        holder.label.setText(label);
        // The radio itself ignores taps, so the whole row handles selection.
        holder.radio.setClickable(false);
        int finalV = v;
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedValue = finalV;
                clearChecks();
                checkValue(selectedValue);
            }
        });
        // Every bind resets the selection from the state's "adj" value (0 if absent) and redraws
        // the checks across all bound rows.
        selectedValue = state.optInt("adj", 0);
        clearChecks();
        enableAll();
        checkValue(selectedValue);
    }


    @Override
    public PowerAdjustViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_ac_power_adj, parent, false);
        return new PowerAdjustViewHolder(v);
    }

    public void clearChecks() {
        for (PowerAdjustViewHolder viewHolder : holders.values()) {
            viewHolder.radio.setChecked(false);
        }
    }

    public void checkValue(int value) {
        PowerAdjustViewHolder holder = holders.get(value);
        if (holder != null) {
            holder.radio.setChecked(true);
        }
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    public void enableAll() {
        for (PowerAdjustViewHolder viewHolder : holders.values()) {
            viewHolder.radio.setEnabled(true);
        }
    }

    public int getSelectedValue() {
        return selectedValue;
    }

    public static class PowerAdjustViewHolder extends RecyclerView.ViewHolder {
        private final TextView label;
        private final RadioButton radio;

        public PowerAdjustViewHolder(View itemView) {
            super(itemView);

            label = itemView.findViewById(R.id.viewholder_power_adj_tv);
            radio = itemView.findViewById(R.id.viewholder_power_adj_cb);
        }
    }
}
