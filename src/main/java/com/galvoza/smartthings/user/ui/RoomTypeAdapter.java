/*
 * Shows a fixed list of room types, reusing RoomAdapter's view holder and room layout. The chosen
 * type is held in the static CreateRoomActivity.roomType rather than in the adapter.
 */
package com.galvoza.smartthings.user.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Room types to pick from when creating a room. A tap stores the type in CreateRoomActivity.roomType
 * and moves the check mark; taps are ignored while selectionEnabled is false.
 */
public class RoomTypeAdapter extends RecyclerView.Adapter<RoomAdapter.ViewHolder> {
    /**
     * The array order is the tile order, and each string is both the stored room type and the
     * suffix of its icon name.
     */
    private static final String[] TYPES = {"living_room", "bedroom", "kitchen", "dining_room", "bathroom", "office", "kids_room", "other"};

    public boolean selectionEnabled = true;
    private final CreateRoomActivity activity;

    public RoomTypeAdapter(CreateRoomActivity activity) {
        this.activity = activity;
    }

    @Override
    public RoomAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RoomAdapter.ViewHolder(LayoutInflater.from(activity).inflate(com.rrkabel.smart.R.layout.viewholder_room, parent, false));
    }

    @Override
    public void onBindViewHolder(RoomAdapter.ViewHolder holder, int position) {
        String type = TYPES[position];
        holder.title.setText(com.galvoza.db.dbModels.Room.displayName(type));
        // The icon is looked up by name, so kitchen gives ic_room_kitchen; 0 means none was found,
        // and the location outline is used.
        int icon = activity.getResources().getIdentifier("ic_room_" + type, "drawable", activity.getPackageName());
        holder.image.setImageResource(icon != 0 ? icon : com.rrkabel.smart.R.drawable.ic_location_outline);
        // Because the choice is a static field, the check also reflects a value set before this
        // screen opened, not only taps here.
        holder.check.setVisibility(type.equals(CreateRoomActivity.roomType) ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> {
            if (!selectionEnabled) return;
            CreateRoomActivity.roomType = type;
            // Rebinds every tile so the old check mark is hidden and the new one is shown.
            notifyDataSetChanged();
        });
    }

    @Override
    public int getItemCount() {
        return TYPES.length;
    }
}
