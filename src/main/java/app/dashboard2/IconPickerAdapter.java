/*
 * Shows routine icons in cells that reuse RoomListAdapter's holder and room layout, with the title
 * hidden. Each cell is identified by its drawable's resource entry name. A tap writes that name to
 * the routine held by CreateOrEditRoutineActivity and redraws every cell, so the check mark
 * follows the selection. The initial selection is the icon name passed to the constructor.
 */
package app.dashboard2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.smartthings.user.ui.CreateOrEditRoutineActivity;
import com.rrkabel.smart.R;

import java.util.List;

/**
 * Routine icons to choose from. A routine's icon is the drawable's resource name; a tap stores it
 * on the activity's routine and moves the check mark.
 */
public class IconPickerAdapter extends RecyclerView.Adapter<RoomListAdapter.RoomViewHolder> {
    private final List<Integer> drawables;
    private final CreateOrEditRoutineActivity activity;
    private String selectedIcon;

    public IconPickerAdapter(List<Integer> drawables, CreateOrEditRoutineActivity activity, String currentIcon) {
        this.drawables = drawables;
        this.activity = activity;
        this.selectedIcon = currentIcon;
    }

    @Override
    public RoomListAdapter.RoomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_room, parent, false);
        return new RoomListAdapter.RoomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RoomListAdapter.RoomViewHolder holder, int position) {
        int drawable = drawables.get(position);
        // Icons are compared by entry name rather than by resource id, so they match the name
        // stored on the routine. A null currentIcon leaves every check mark hidden.
        String icon = activity.getResources().getResourceEntryName(drawable);
        holder.image.setImageResource(drawable);
        holder.title.setVisibility(View.GONE);
        holder.check.setVisibility(icon.equals(selectedIcon) ? View.VISIBLE : View.GONE);
        holder.root.setOnClickListener(v -> {
            selectedIcon = icon;
            activity.getRoutine().setIcon(icon);
            // A full refresh is needed to clear the old check mark, because its position is not
            // tracked.
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return drawables.size();
    }
}
