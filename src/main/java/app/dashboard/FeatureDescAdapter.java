/*
 * Renders FeatureDescItem values in a RecyclerView, each row a single padded TextView built in
 * code rather than inflated from a layout. Binding joins the item's label and description with a
 * newline, so they show as two lines in one view. The adapter keeps a reference to the caller's
 * list, so later changes to that list appear only after the caller notifies the adapter.
 */
package app.dashboard;

import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/** Lists features as "label" over "description". */
public class FeatureDescAdapter extends RecyclerView.Adapter<FeatureDescAdapter.FeatureDescViewHolder> {

    private final List<FeatureDescItem> items;

    public FeatureDescAdapter(List<FeatureDescItem> items) {
        this.items = items;
    }

    @Override
    public FeatureDescViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        TextView view = new TextView(parent.getContext());
        // Padding is in pixels, 16 above and 16 below, with none at the sides.
        view.setPadding(0, 16, 0, 16);
        return new FeatureDescViewHolder(view);
    }

    @Override
    public void onBindViewHolder(FeatureDescViewHolder holder, int position) {
        FeatureDescItem item = items.get(position);
        holder.text.setText(item.getLabel() + "\n" + item.getDescription());
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class FeatureDescViewHolder extends RecyclerView.ViewHolder {
        /**
         * Held so that binding sets text directly without a view lookup.
         */
        final TextView text;

        FeatureDescViewHolder(TextView view) {
            super(view);
            text = view;
        }
    }
}
