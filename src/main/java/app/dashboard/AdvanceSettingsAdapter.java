/*
 * Builds one row per AdvanceSetting, choosing at bind time a switch, a slider or a number field
 * from the setting's type, and seeding it from a settings JSON object and the setting's config.
 * Edits made by the user are collected in the values map, keyed by setting key. The defaults map
 * records the starting value each control was bound with, and views maps each key to its live
 * control. Callers read results through getValue and getView, and refreshView resets a control to
 * its recorded default. All of these depend on onBindViewHolder having run for that key, since the
 * maps are filled only there.
 */
package app.dashboard;

import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.rrkabel.smart.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import logging.Logger2;
import z9.AdvanceSetting;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter to show advance settings of a device
 */
public class AdvanceSettingsAdapter extends RecyclerView.Adapter<AdvanceSettingsAdapter.AdvanceSettingsViewHolder> {

    private final List<AdvanceSetting> settings; //list containing all the advance settings
    /**
     * Values the user has changed, keyed by setting key: 1 or 0 for toggles, an int for sliders
     * and the entered text as a String for number fields. Keys not touched since binding are
     * absent, so getValue returns null for them.
     */
    private final Map<String, Object> values;
    /**
     * Control last bound for each setting key; a later bind for the same key replaces the entry.
     */
    private final Map<String, View> views;
    /**
     * Value each control was bound with: the stored or configured value for toggles and number
     * fields, the range minimum for sliders. refreshView restores from here.
     */
    private final Map<String, Object> defaults;
    /**
     * Current settings; may be null, and its entries may sit under a "value" object (see
     * onBindViewHolder).
     */
    private final JSONObject settingsJson;

    AdvanceSettingsAdapter(List<AdvanceSetting> settings, JSONObject settingsJson) {
        this.settings = settings;
        values = new HashMap<>();
        views = new HashMap<>();
        defaults = new HashMap<>();
        this.settingsJson = settingsJson;
    }

    /**
     * Records a toggle as 1 or 0 rather than a boolean, the same encoding its stored value and
     * default use; the button argument is unused.
     */
    private void onToggleChanged(AdvanceSetting setting, CompoundButton button, boolean checked) {

        values.put(setting.getKey(), checked ? 1 : 0);
    }

    @Override
    public void onBindViewHolder(AdvanceSettingsViewHolder holder, int position) {
        final AdvanceSetting setting = settings.get(position);

        holder.label.setText(setting.getLabel());

        // A recycled holder still carries the control added for its previous setting; removing it
        // first keeps one control per row.
        if (holder.control != null) {
            holder.container.removeView(holder.control);
            holder.control = null;
        }
        // Restores the slider area's visibility from the inflated layout, so a holder reused after
        // a slider row hides it again unless this row is a slider too.
        holder.seekBarLayout.setVisibility(holder.seekBarLayoutVisibility);

        //layout params for the views added programmatically
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.setMargins(10,10,10,10);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.CENTER_VERTICAL);

        // Settings may be wrapped as {"value": {...}} or given flat; for example {"value":{"k":1}}
        // yields obj {"k":1}. If "value" is present but not an object, optJSONObject returns null
        // and every control falls back to its default.
        JSONObject obj = null;
        if (settingsJson != null && settingsJson.has("value")) {
            obj = settingsJson.optJSONObject("value");
        } else {
            obj = settingsJson;
        }

        switch (setting.getType()) {
            case "field_toggle":

                Switch switchAdvanceSetting = new Switch(holder.itemView.getContext());

                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);

                holder.container.addView(switchAdvanceSetting, params);
                holder.control = switchAdvanceSetting;

                // The configured default applies only when the stored settings lack this key; a
                // non-integer "default" is logged and 0 is kept.
                int defaultValue = 0;
                if (setting.getConfig().has("default")) {
                    try {
                        defaultValue = setting.getConfig().getInt("default");
                    } catch (JSONException e) {
                        Logger2.logWarning(e.toString());
                    }
                }
                defaults.put(setting.getKey(), defaultValue);
                int value = defaultValue;
                if (obj != null && obj.has(setting.getKey())) {
                    // optInt gives 0 when the stored entry cannot be read as a number, so such a
                    // toggle shows off.
                    value = obj.optInt(setting.getKey(), 0);
                }
                // Only exactly 1 counts as on; 2 or -1 both show as off.
                switchAdvanceSetting.setChecked(value == 1);
                // For the setting whose code is "1000", the switch is also disabled when the value
                // is not 1, so when bound in the off state it cannot be switched on here.
                if (setting.getCode().equalsIgnoreCase("1000")) {
                    switchAdvanceSetting.setEnabled(value == 1);
                }
                switchAdvanceSetting.setOnCheckedChangeListener((buttonView, isChecked) -> onToggleChanged(setting, buttonView, isChecked));
                views.put(setting.getKey(), switchAdvanceSetting);
                break;
            case "field_slider": //set visibility of slider layout to visible
                holder.seekBarLayout.setVisibility(View.VISIBLE);
                // Minimum stays 0 when the range is unreadable; if "max" is missing, getInt throws
                // before "min" is read, and the seek bar keeps its previous maximum.
                int min = 0;

                try {

                    // This local shadows the values field only inside the try block.
                    JSONObject values = setting.getRange();
                    int max = values.getInt("max");
                    min = values.getInt("min");
                    holder.seekBar.setMax(max);
                } catch (JSONException e) {
                    Logger2.logDebug(e.toString());
                }
                // A stored value becomes the progress as given; SeekBar itself limits progress to
                // its range.
                if (obj != null && obj.has(setting.getKey())) {
                    try {
                        int dimValue = obj.getInt(setting.getKey());
                        holder.seekBar.setProgress(dimValue);
                    } catch (JSONException e) {
                        Logger2.logWarning(e.toString());
                    }
                }
                // A slider's default is its range minimum, not any configured "default".
                defaults.put(setting.getKey(), min);
                // Copied into an effectively final local so the anonymous listener can capture it.
                int finalMin = min;
                holder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Progress is recorded only when the user lifts the finger, and values
                        // below min are raised: with min 10 and progress 4, 10 is stored while the
                        // bar still shows 4.
                        int value = seekBar.getProgress();
                        if (value < finalMin)
                            value = finalMin;
                        values.put(setting.getKey(), value);

                    }
                });
                // The holder's own seek bar is registered, since slider rows reuse the one from
                // the layout instead of adding a control.
                views.put(setting.getKey(), holder.seekBar);
                break;
            case "field_number":

                EditText editxt_number = new EditText(holder.itemView.getContext());
                editxt_number.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                editxt_number.setTextSize(16);
                editxt_number.setInputType(InputType.TYPE_CLASS_NUMBER);
                editxt_number.setMaxLines(1);
                // Reuses the defaultValue declared in the toggle case, as all switch cases share
                // one scope. Resolution order is 0, then config "default" (non-integer gives 0),
                // then the stored value.
                defaultValue = 0;
                if (setting.getConfig().has("default")) {
                    defaultValue = setting.getConfig().optInt("default", 0);
                }
                if (obj != null && obj.has(setting.getKey())) {
                    try {
                        defaultValue = obj.getInt(setting.getKey());
                    } catch (JSONException e) {
                        Logger2.logWarning(e.toString());
                    }
                }
                // The text is set before the watcher is attached, so this initial value is not
                // written into values.
                editxt_number.setText(String.valueOf(defaultValue));
                defaults.put(setting.getKey(), defaultValue);
                params.addRule(RelativeLayout.ALIGN_BASELINE);
                holder.container.addView(editxt_number, params);
                holder.control = editxt_number;
                editxt_number.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {

                    }

                    @Override
                    public void afterTextChanged(Editable s) {
                        // A cleared field records nothing, so the previous valid entry stays in
                        // values.
                        if (s == null || s.toString().equals(""))
                            return;

                        Integer val = null;
                        try {
                            val = Integer.parseInt(s.toString());
                        } catch (NumberFormatException e) {
                            Logger2.logWarning(e.toString());
                        }
                        // Bounds come from a config "values" object when present, else from
                        // top-level min and max; missing bounds read as 0, so with no bounds only
                        // 0 passes.
                        int max = 0;
                        int min = 0;
                        if (setting.getConfig().has("values")) {
                            max = setting.getConfig().optJSONObject("values").optInt("max");
                            min = setting.getConfig().optJSONObject("values").optInt("min");
                        } else {
                            max = setting.getConfig().optInt("max");
                            min = setting.getConfig().optInt("min");
                        }


                        // With min 1 and max 100, "150" shows the error and leaves values
                        // unchanged, while "42" clears the error and stores "42" as a String. Text
                        // that does not parse, such as a number too large for int, leaves val null
                        // and also fails.
                        if (val == null || val > max || val < min) {
                            editxt_number.setError("Value should be between " + min + " and " + max);
                        } else {
                            editxt_number.setError(null);
                            values.put(setting.getKey(), editxt_number.getText().toString());
                        }
                    }
                });
                views.put(setting.getKey(), editxt_number);
                break;
        }
    }

    @Override
    public AdvanceSettingsViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_advance_settings, parent, false);
        return new AdvanceSettingsViewHolder(v);
    }

    /**
     * Puts the control for this key back to the default recorded at its last bind, and returns
     * silently when that key was never bound. Changing a switch or text fires its listener, which
     * writes the default into values; a seek bar records only on touch release, so for sliders
     * values keeps its last entry.
     */
    public void refreshView(String setting) {
        View view = views.get(setting);
        Object o = defaults.get(setting);
        if (o == null) {
            return;
        }
        // Toggle defaults are stored as Integer, so equals(1) is true only for an int 1.
        if (view instanceof Switch) {
            ((Switch) view).setChecked(o.equals(1));
        } else if (view instanceof EditText) {
            ((EditText) view).setText(o.toString());
        } else if (view instanceof SeekBar) {
            ((SeekBar) view).setProgress(Integer.parseInt(o.toString()));
        }
    }

    @Override
    public int getItemCount() {
        return settings.size();
    }

    public Object getValue(String setting) {
        return values.get(setting);
    }

    public View getView(String setting) {
        return views.get(setting);
    }

    /**
     * control is the view added at bind time for switch and number rows, null otherwise.
     * seekBarLayoutVisibility keeps the slider area's inflated visibility so each bind can restore
     * it.
     */
    static class AdvanceSettingsViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container, seekBarLayout;
        TextView label;
        SeekBar seekBar;
        View control;
        int seekBarLayoutVisibility;

        AdvanceSettingsViewHolder(View view) {
            super(view);
            container = view.findViewById(R.id.advance_settings_view_layout);
            label = view.findViewById(R.id.viewholder_advance_settings_label_textView);
            seekBar = view.findViewById(R.id.fragment_led_advance_setting_Seekbar);
            seekBarLayout = view.findViewById(R.id.fragment_led_advance_setting_seekbar_rl);
            // Captured once here, before any bind changes it.
            seekBarLayoutVisibility = seekBarLayout.getVisibility();
        }
    }
}
