/*
 * Binds Automation objects to rows of the scene/routine layout, looking up each routine's icon by
 * drawable name. Clicks are handed back to UserDashboardActivity: a tap calls runRoutine with the
 * routine id. A long press starts CreateOrEditRoutineActivity with the extras action=2 and the
 * routine id. The list is held by reference, so the caller must notify the adapter after changing
 * it.
 */
package app.dashboard2;

import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.Automation;
import com.galvoza.smartthings.user.ui.CreateOrEditRoutineActivity;
import com.galvoza.smartthings.user.ui.UserDashboardActivity;
import com.rrkabel.smart.R;

import java.util.List;

/**
 * Tap-to-run routines: a tap runs the routine, a long press opens it in the editor.
 */
public class RoutineListAdapter extends RecyclerView.Adapter<RoutineListAdapter.RoutineViewHolder> {
    private final List<Automation> routines;
    private final UserDashboardActivity activity;

    public RoutineListAdapter(List<Automation> routines, UserDashboardActivity activity) {
        this.routines = routines;
        this.activity = activity;
    }

    @Override
    public RoutineViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RoutineViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.viewholder_scene_routine_layout, parent, false));
    }

    @Override
    public void onBindViewHolder(RoutineViewHolder holder, int position) {
        Automation routine = routines.get(position);
        holder.name.setText(routine.getName());
        // A null icon skips the lookup, and a name with no matching drawable gives 0. Both cases
        // end on ic_tap_to_run.
        int icon = routine.getIcon() == null ? 0
                : activity.getResources().getIdentifier(routine.getIcon(), "drawable", activity.getPackageName());
        holder.icon.setImageResource(icon != 0 ? icon : R.drawable.ic_tap_to_run);
        holder.itemView.setOnClickListener(v -> activity.runRoutine(routine.getId()));
        holder.itemView.setOnLongClickListener(v -> {
            // The editor receives "action" set to 2 together with the routine's "id".
            activity.startActivity(new Intent(activity, CreateOrEditRoutineActivity.class)
                    .putExtra("action", 2).putExtra("id", routine.getId()));
            // Returning true consumes the long press, so the click listener does not also run the
            // routine.
            return true;
        });
    }

    @Override
    public int getItemCount() {
        return routines.size();
    }

    static class RoutineViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        RoutineViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.view_scene_routine_icon);
            name = itemView.findViewById(R.id.view_scene_routine_name_tv);
        }
    }
}
