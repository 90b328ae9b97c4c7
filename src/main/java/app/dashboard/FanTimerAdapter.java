/*
 * Presents timer durations, in seconds, as a list of buttons labelled in whole hours, and passes
 * the tapped duration to a TimerListener. Items either come ready-made as maps with "name" and
 * "value" keys, or are built from the "labels" object of a timer config and sorted ascending by
 * numeric value. Each bind registers the holder under its value, so indicator and enabled state
 * can be repainted across every bound button. The JSON state's "pow" and "timer" fields decide
 * which button shows the on indicator, and updateState pushes new state by rebinding all rows.
 */
package app.dashboard;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.core.content.res.ResourcesCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.base.DeviceBaseActivity;
import com.rrkabel.smart.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

import z9.TimerItem;

public class FanTimerAdapter extends RecyclerView.Adapter<FanTimerAdapter.TimerViewHolder> {
    private static final String LOG_TAG = "a4";
    /**
     * Maps a timer value in seconds to the holder currently showing it; filled only during
     * binding, so only rows bound at least once are reached by the bulk methods.
     */
    private Map<Integer, TimerViewHolder> holdersByValue;
    private List<Map<String, String>> items;

    public interface TimerListener {
        void onTimerSelected(int timer);
    }

    /**
     * Orders items by parsed "value", ascending, so "3600" comes before "7200"; a non-numeric
     * value throws NumberFormatException.
     */
    public Comparator<Map<String,String>> valueComparator = new Comparator<Map<String,String>>(){

        @Override
        public int compare(Map<String, String> stringStringMap, Map<String, String> t1) {
            if (Integer.parseInt(stringStringMap.get("value")) > Integer.parseInt(t1.get("value"))) {
                return 1;
            } else {
                return -1;
            }
        }
    };

    public static class TimerViewHolder extends RecyclerView.ViewHolder {
        private Button button;

        public TimerViewHolder(View view) {
            super(view);
            button = view.findViewById(R.id.fragment_switchBoard_dashboard_thingToggle_button);
        }
    }

    private Context context;
    private Drawable offIndicator;
    private Drawable onIndicator;
    private TimerListener listener;
    private JSONObject state;

    public FanTimerAdapter(DeviceBaseActivity context, List<Map<String, String>> items,
                           JSONObject state, TimerListener listener) {
        this.context = context;
        this.listener = listener;
        this.state = state;
        holdersByValue = new HashMap<>();
        this.items = items;
    }

    /**
     * One item per key of the config's "labels" object: the key becomes "value" and the label text
     * becomes "name". On a JSONException, items added before the failure are kept and still
     * sorted.
     */
    public FanTimerAdapter(Context context, TimerItem timerItem,
                           JSONObject state, TimerListener listener) {
        this.context = context;
        this.state = state;
        this.holdersByValue = new HashMap<>();
        this.listener = listener;
        this.items = new ArrayList<>();
        try {
            JSONObject labels = timerItem.getConfig().getJSONObject("labels");
            Iterator<String> keys = labels.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Map<String, String> pair = new HashMap<>();
                pair.put("name", labels.getString(key));
                pair.put("value", key);
                items.add(pair);
            }
        } catch (JSONException e) {
            Log.e(LOG_TAG, e.toString());
        }
        // Sorting after the loop makes display order follow the numeric value rather than key
        // iteration order.
        Collections.sort(items, valueComparator);
    }

    @Override
    public TimerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new TimerViewHolder(inflater.inflate(R.layout.fragment_thing_dash_toggle_functions_rv,
                parent, false));
    }

    public void resetIndicators() {
        for (TimerViewHolder holder : holdersByValue.values()) {
            holder.button.setCompoundDrawablesWithIntrinsicBounds(offIndicator, null, null, null);
        }
    }

    /**
     * Only the holder registered under exactly this value lights up; a value with no button, such
     * as 0, highlights nothing.
     */
    public void highlightSelected(int timer) {
        TimerViewHolder selected = holdersByValue.get(timer);
        if (selected != null) {
            selected.button.setCompoundDrawablesWithIntrinsicBounds(onIndicator, null, null, null);
        }
    }

    /**
     * notifyDataSetChanged rebinds every visible row, which re-applies the indicators against the
     * new state.
     */
    public void updateState(JSONObject state) {
        this.state = state;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public void disableButtons() {
        for (TimerViewHolder holder : holdersByValue.values()) {
            holder.button.setEnabled(false);
        }
    }

    public void enableButtons() {
        for (TimerViewHolder holder : holdersByValue.values()) {
            holder.button.setEnabled(true);
        }
    }

    @Override
    public void onBindViewHolder(TimerViewHolder holder, int position) {
        String rawValue = items.get(position).get("value");
        Objects.requireNonNull(rawValue);
        final int value = Integer.parseInt(rawValue);
        // Integer division gives whole hours, so 5400 seconds is shown as 1.
        String text = context.getString(R.string.fan_timer_hrs, value/3600);
        holder.button.setText(text);
        holder.button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onTimerSelected(value);
                }
            }
        });

        // The indicator fields are loaded here on each bind and are null before the first bind,
        // yet resetIndicators and highlightSelected read them.
        onIndicator = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_state_button_indicator_on, null);
        offIndicator = ResourcesCompat.getDrawable(context.getResources(), R.drawable.ic_state_button_indicator_off, null);

        // A recycled holder may still be registered under the value it showed before. Removing it
        // first keeps that old value from pointing at a row that now shows another timer.
        holdersByValue.values().remove(holder);
        holdersByValue.put(value, holder);

        // With no state, or "pow" of 0, every registered button is cleared and disabled. Otherwise
        // all are cleared and only the button whose value equals "timer" gets the on indicator.
        if (state == null || state.optInt("pow", 0) == 0) {
            resetIndicators();
            disableButtons();
        } else {
            int onTimer = state.optInt("timer", 0);
            resetIndicators();
            highlightSelected(onTimer);
        }
    }


}
