/*
 * Draws one text tab per component-type string and remembers the index of the selected tab. A tap
 * updates that index, redraws every tab so the bold accent styling moves, and then reports the
 * tapped type to the LayoutSelectListener.
 */
package app.dashboard2;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.rrkabel.smart.R;

import java.util.List;

/** Tabs of the scene editor, one per component type; the selected one is shown in the accent colour. */
public class LayoutSelectorAdapter extends RecyclerView.Adapter<LayoutSelectorAdapter.TabHolder> {

    public interface LayoutSelectListener {
        void onLayoutSelected(String type);
    }

    private final Context context;
    private final List<String> types;
    private final LayoutSelectListener listener;
    /**
     * Position of the highlighted tab. It is 0 until the first tap, so the first type starts
     * highlighted before the listener has ever been called.
     */
    private int selected;

    public LayoutSelectorAdapter(Context context, List<String> types, LayoutSelectListener listener) {
        this.context = context;
        this.types = types;
        this.listener = listener;
    }

    @Override
    public TabHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView tab = new TextView(context);
        tab.setGravity(Gravity.CENTER);
        // Padding is in pixels: 8 at the sides, 24 above and below.
        tab.setPadding(8, 24, 8, 24);
        tab.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new TabHolder(tab);
    }

    @Override
    public void onBindViewHolder(TabHolder holder, int position) {
        String type = types.get(position);
        // Capitalises only the first letter, so "dimmer" becomes "Dimmer". Each type must be at
        // least one character long for substring(0, 1).
        holder.tab.setText(type.substring(0, 1).toUpperCase() + type.substring(1));
        boolean isSelected = position == selected;
        holder.tab.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
        holder.tab.setTextColor(ContextCompat.getColor(context, isSelected ? R.color.colorAccent : R.color.grey));
        holder.tab.setOnClickListener(v -> {
            // Uses the holder's current position rather than the position it was bound at, so the
            // index stays right if rows have moved since binding.
            selected = holder.getAdapterPosition();
            notifyDataSetChanged();
            // Reported after the redraw is requested, using the type captured when the row was
            // bound.
            listener.onLayoutSelected(type);
        });
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    static class TabHolder extends RecyclerView.ViewHolder {
        final TextView tab;

        TabHolder(TextView tab) {
            super(tab);
            this.tab = tab;
        }
    }
}
