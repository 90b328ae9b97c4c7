/*
 * Lists automations as selectable rows and highlights the one whose id matches selectedId,
 * ignoring case. Selection is held in the adapter. A tap updates selectedId, redraws every row so
 * the old highlight is cleared, and then reports the new id to the RoutineSelectListener. Each
 * row's icon is looked up by its drawable name when it is bound.
 */
package app.scene;

import android.content.Context;
import android.content.res.ColorStateList;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.Automation;
import com.rrkabel.smart.R;

import java.util.List;

import androidx.core.content.res.ResourcesCompat;

public class SceneRoutineAdapter extends RecyclerView.Adapter<SceneRoutineAdapter.RoutineViewHolder> {

    private final Context context;
    private final List<Automation> routines;
    /**
     * Mutable selection state that starts as the id passed in. When it is null, equalsIgnoreCase
     * returns false for every row, so nothing is highlighted.
     */
    private String selectedId;
    private final RoutineSelectListener listener;

    public SceneRoutineAdapter(Context context, List<Automation> routines, String selectedId, RoutineSelectListener listener){
        this.context = context;
        this.routines = routines;
        this.selectedId = selectedId;
        this.listener = listener;
    }

    private void onRoutineClick(Automation item, View view){
        this.selectedId = item.getId();
        // A full redraw is needed because the previously selected row's position is not tracked,
        // so only a redraw clears its highlight.
        this.notifyDataSetChanged();
        // The listener is optional; selection still updates visually without one.
        if(this.listener != null){
            this.listener.onSelected(this.selectedId);
        }
    }

    @Override
    public int getItemCount(){
        return this.routines.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView){
        super.onAttachedToRecyclerView(recyclerView);
    }

    @Override
    public void onBindViewHolder(RoutineViewHolder holder, int pos){
        final Automation item = this.routines.get(pos);
        holder.nameText.setText(item.getName());
        // getIdentifier turns the automation's icon name into a drawable id in this app's package,
        // and it returns 0 when no drawable has that name.
        holder.iconView.setImageResource(this.context.getResources().getIdentifier(item.getIcon(), "drawable", this.context.getPackageName()));
        if(item.getId().equalsIgnoreCase(this.selectedId)){
            // Selected rows get an accent background with white icon and text. Both branches set
            // all three properties because holders are recycled and would otherwise keep an
            // earlier row's colors.
            holder.container.setBackgroundColor(ResourcesCompat.getColor(this.context.getResources(), R.color.colorAccent, null));
            holder.iconView.setImageTintList(ColorStateList.valueOf(ResourcesCompat.getColor(this.context.getResources(), R.color.white, null)));
            holder.nameText.setTextColor(ResourcesCompat.getColor(this.context.getResources(), R.color.white, null));
        }
        else {
            holder.container.setBackgroundColor(ResourcesCompat.getColor(this.context.getResources(), R.color.white, null));
            holder.iconView.setImageTintList(ColorStateList.valueOf(ResourcesCompat.getColor(this.context.getResources(), R.color.black, null)));
            holder.nameText.setTextColor(ResourcesCompat.getColor(this.context.getResources(), R.color.black, null));
        }
        // The automation is captured final so the click reports this row's item, and the listener
        // is set again on every bind.
        holder.container.setOnClickListener((v) -> this.onRoutineClick(item, v));
    }

    @NonNull
    @Override
    public RoutineViewHolder onCreateViewHolder(ViewGroup parent, int viewType){
        // attachToRoot is false because the RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_scene_routine_layout, parent, false);
        return new RoutineViewHolder(view);
    }

    interface RoutineSelectListener {
        void onSelected(String id);
    }

    static class RoutineViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        TextView nameText;
        ImageView iconView;

        RoutineViewHolder(View view){
            super(view);
            this.container = view.findViewById(R.id.view_scene_routine_rl);
            this.nameText = view.findViewById(R.id.view_scene_routine_name_tv);
            this.iconView = view.findViewById(R.id.view_scene_routine_icon);
        }
    }
}
