/*
 * Shows a list of condition rows in a RecyclerView, each a label with an optional icon, and reacts
 * to a tap. Binding fills each row from two parallel lists by position. A tap writes that row's
 * label into the activity's static routineName and then asks the activity to show
 * MetricConditionFragment, which reads the name back.
 */
package app.automation;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.smartthings.user.ui.automation.CreateAutomationRoutineActivity;
import com.rrkabel.smart.R;

import java.util.List;

public class ConditionAdapter extends RecyclerView.Adapter<ConditionAdapter.ConditionViewHolder>{

    List<String> labels;
    List<Integer> icons;
    CreateAutomationRoutineActivity activity;

    public ConditionAdapter(List<String> labels, List<Integer> icons, CreateAutomationRoutineActivity activity) {
        this.labels = labels;
        this.icons = icons;
        this.activity = activity;
    }

    /**
     * The click listener passes the position captured at bind time, and the label at that index
     * becomes the shared selection that the next fragment reads.
     */
    private void onConditionSelected(int position, View v) {
        CreateAutomationRoutineActivity.routineName = labels.get(position);
        activity.showFragment(new MetricConditionFragment());
    }

    @Override
    public ConditionViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.viewholder_automation_conditions, parent, false);
        return new ConditionViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ConditionViewHolder holder, int position) {
        holder.name.setText(labels.get(position));
        // Icons are used only when the list has entries, and then it must be at least as long as
        // labels because it is indexed by the same position; a null or empty list hides every
        // row's icon instead.
        if(icons != null && !icons.isEmpty()) {
            holder.icon.setImageDrawable(activity.getResources().getDrawable(icons.get(position)));
        } else {
            holder.icon.setVisibility(View.GONE);
        }
        holder.layout.setOnClickListener(v -> onConditionSelected(position, v));
    }

    @Override
    public int getItemCount() {
        return labels.size();
    }

    public static class ConditionViewHolder extends RecyclerView.ViewHolder {
        LinearLayout layout;
        ImageView icon;
        TextView name;
        public ConditionViewHolder(View itemView) {
            super(itemView);
            layout = itemView.findViewById(R.id.viewholder_automation_conditions_linearLayout);
            icon = itemView.findViewById(R.id.viewholder_automation_conditions_icon_imageView);
            name = itemView.findViewById(R.id.viewholder_automation_conditions_name_textView);
        }
    }
}
