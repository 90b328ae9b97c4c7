/*
 * Binds a list of device types to tiles, each showing the type's label and an icon looked up by
 * name. A tapped tile's type and subtype are reported to the listener given at construction, and
 * the adapter does not change the list it was given.
 */
package com.galvoza.smartthings.things.ui;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.Device;
import com.rrkabel.smart.R;

import java.util.List;

/**
 * Tiles of the device types that can be added. A tap hands the type and subtype to the listener.
 */
public class ThingTypeAdapter extends RecyclerView.Adapter<ThingTypeAdapter.TypeViewHolder> {

    private final Activity activity;
    private final List<Device.DeviceType> types;
    private final OnTypeSelectedListener listener;

    public ThingTypeAdapter(Activity activity, List<Device.DeviceType> types, OnTypeSelectedListener listener) {
        this.activity = activity;
        this.types = types;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return types.size();
    }

    @Override
    public void onBindViewHolder(TypeViewHolder holder, int position) {
        Device.DeviceType type = types.get(position);
        holder.typeName.setText(type.getLabel());
        // No drawable for the type gives 0, which falls back to the generic board icon.
        int resourceId = activity.getResources().getIdentifier("ic_thing_dark_" + type.getType(), "drawable", activity.getPackageName());
        holder.typeImage.setImageDrawable(ContextCompat.getDrawable(activity,
                resourceId != 0 ? resourceId : R.drawable.ic_developer_board_black_48dp));
        // The lambda captures the type bound at this position, so the listener gets that tile's
        // values even after the holder is recycled and rebound.
        holder.itemView.setOnClickListener(view -> listener.onTypeSelected(type.getType(), type.getSubType()));
    }

    @Override
    public TypeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.viewholder_routines_add_a_device, parent, false);
        return new TypeViewHolder(v);
    }

    /**
     * Holds the tile's icon and name views so binding does not search the layout again.
     */
    static class TypeViewHolder extends RecyclerView.ViewHolder {
        ImageView typeImage;
        TextView typeName;

        TypeViewHolder(View v) {
            super(v);
            typeImage = v.findViewById(R.id.view_routines_add_a_device_deviceImage);
            typeName = v.findViewById(R.id.view_routines_add_a_device_deviceName);
        }
    }

    /**
     * Receives the numeric type and the subtype string of the tapped tile.
     */
    public interface OnTypeSelectedListener {
        void onTypeSelected(int type, String subType);
    }
}
