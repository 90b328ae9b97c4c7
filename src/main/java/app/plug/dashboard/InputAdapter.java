/*
 * Lists a device's numeric input settings. Each row shows the setting's label, its current value
 * read from the state JSON under the setting's key, and the "unit" from its config. A tap passes
 * the range max and min, the key, the label and the shown value to the InputListener, which asks
 * for the new value. The owner replaces the state with updateInputs and toggles tapping with
 * disableInputs and enableInputs, and each of these redraws all rows.
 */
package app.plug.dashboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.base.DeviceBaseActivity;
import com.rrkabel.smart.R;

import java.util.List;

import org.json.JSONObject;

import z9.AdvanceSetting;

/** Numeric inputs of a device (components of type "input"): label, current value and unit; a tap asks for a new value. */
public class InputAdapter extends RecyclerView.Adapter<InputAdapter.InputHolder> {

    public interface InputListener {
        void onInputSelected(int max, int min, String tag, String name, String value);
    }

    private final DeviceBaseActivity activity;
    private final List<AdvanceSetting> inputs;
    private final InputListener listener;
    /**
     * Replaced rather than merged by updateInputs. It is held by reference, so outside edits to it
     * show on the next bind.
     */
    private JSONObject state;
    /**
     * Applies to every row; starts as true.
     */
    private boolean enabled = true;

    public InputAdapter(DeviceBaseActivity activity, List<AdvanceSetting> inputs, JSONObject state, InputListener listener) {
        this.activity = activity;
        this.inputs = inputs;
        this.state = state;
        this.listener = listener;
    }

    @Override
    public InputHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reuses the freezer attribute row layout; its three text views are looked up once in
        // InputHolder.
        return new InputHolder(LayoutInflater.from(activity).inflate(R.layout.viewholder_freezer_attributes, parent, false));
    }

    @Override
    public void onBindViewHolder(InputHolder holder, int position) {
        AdvanceSetting input = inputs.get(position);
        // A key absent from the state shows an empty value and passes "" to the listener.
        String value = state.optString(input.getKey(), "");
        holder.label.setText(input.getLabel());
        holder.value.setText(value);
        holder.unit.setText(input.getConfig().optString("unit"));
        // A disabled row view does not deliver clicks, so its listener below stays silent until
        // enableInputs rebinds the rows.
        holder.itemView.setEnabled(enabled);
        // A range without max or min passes 0 for that bound. The value passed is the one captured
        // at bind time, and it is refreshed only when a notify rebinds the row.
        holder.itemView.setOnClickListener(v -> listener.onInputSelected(input.getRange().optInt("max"),
                input.getRange().optInt("min"), input.getKey(), input.getLabel(), value));
    }

    @Override
    public int getItemCount() {
        return inputs.size();
    }

    public void disableInputs() {
        enabled = false;
        notifyDataSetChanged();
    }

    public void enableInputs() {
        enabled = true;
        notifyDataSetChanged();
    }

    public void updateInputs(JSONObject state) {
        this.state = state;
        notifyDataSetChanged();
    }

    static class InputHolder extends RecyclerView.ViewHolder {
        final TextView label;
        final TextView value;
        final TextView unit;

        InputHolder(View view) {
            super(view);
            label = view.findViewById(R.id.viewholder_freezer_attribute_label_textview);
            value = view.findViewById(R.id.viewholder_freezer_attribute_value_textview);
            unit = view.findViewById(R.id.viewholder_freezer_attribute_unit_textview);
        }
    }
}
