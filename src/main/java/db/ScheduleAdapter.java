/*
 * Shows one row per schedule in the given list and routes each row's actions to a listener.
 * Binding formats the time in 12-hour form and wires the switch and buttons to the schedule at
 * that position. The listener makes the requests and receives the holder, which lets it reach the
 * row's buttons.
 */
package db;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.Device;
import com.rrkabel.smart.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Rows of a thing's schedules: time, an enable switch ("state" update), save ("save" update) and
 * delete. The buttons are disabled while their request runs; the listener enables them again.
 */
public class ScheduleAdapter extends RecyclerView.Adapter<ScheduleAdapter.ScheduleViewHolder> {

    private final ArrayList<ThingSchedule> schedules;
    private final ScheduleAdapterListener listener;

    public ScheduleAdapter(Context context, ArrayList<ThingSchedule> schedules, Device thing, ScheduleAdapterListener listener) {
        this.schedules = schedules;
        this.listener = listener;
    }

    /**
     * Returns the adapter's own list, so changes to it show only after the adapter is notified.
     */
    public List<ThingSchedule> getSchedules() {
        return schedules;
    }

    @Override
    public int getItemCount() {
        return schedules.size();
    }

    @Override
    public ScheduleViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ScheduleViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.viewholder_thing_schedule, parent, false));
    }

    @Override
    public void onBindViewHolder(ScheduleViewHolder holder, int position) {
        ThingSchedule schedule = schedules.get(position);
        // Converts 0–23 to 12-hour form: 0 gives 12 AM, 9 gives 9 AM, 12 gives 12 PM and 13 gives
        // 1 PM.
        int hour = schedule.getHour() % 12 == 0 ? 12 : schedule.getHour() % 12;
        // Locale.US keeps the digits and zero padding the same whatever the device language.
        holder.time.setText(String.format(Locale.US, "%02d:%02d %s", hour, schedule.getMinute(), schedule.getHour() < 12 ? "AM" : "PM"));
        // The old listener is removed first; otherwise setChecked would fire a recycled holder's
        // listener and update another schedule.
        holder.enabled.setOnCheckedChangeListener(null);
        holder.enabled.setChecked(schedule.isEnabled());
        holder.enabled.setOnCheckedChangeListener((button, checked) -> {
            // The flag is set on the schedule object before any request, so a later save carries
            // it.
            schedule.setEnabled(checked);
            // An unsaved schedule takes the flag with its first save.
            if (schedule.getId() != 0)
                listener.onUpdate(holder, schedule, "state");
        });
        // The action name lets the listener tell a full save apart from the switch's state update.
        holder.updateButton.setOnClickListener(v -> listener.onUpdate(holder, schedule, "save"));
        holder.deleteButton.setOnClickListener(v -> {
            // The button is disabled before the call, so a second tap cannot send another delete
            // while this one runs.
            holder.deleteButton.setEnabled(false);
            listener.onDelete(holder, schedule);
        });
    }

    public static class ScheduleViewHolder extends RecyclerView.ViewHolder {
        final TextView time;
        final CompoundButton enabled;
        public final View updateButton;
        public final View deleteButton;

        ScheduleViewHolder(View v) {
            super(v);
            time = v.findViewById(R.id.viewholder_thing_schedule_time);
            enabled = v.findViewById(R.id.viewholder_thing_schedule_enabled);
            updateButton = v.findViewById(R.id.viewholder_thing_schedule_save);
            deleteButton = v.findViewById(R.id.viewholder_thing_schedule_delete);
        }
    }

    public interface ScheduleAdapterListener {
        void onDelete(ScheduleViewHolder holder, ThingSchedule schedule);

        void onUpdate(ScheduleViewHolder holder, ThingSchedule schedule, String action);
    }
}
