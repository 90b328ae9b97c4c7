/*
 * Binds rooms to tiles and keeps one selected room id, and each tile shows a check mark when its
 * room id equals that id. An accepted tap stores the id, rebinds every tile to move the mark, and
 * then tells the listener. setRooms and setSelected let the owner replace the list or preset the
 * choice, and both rebind all tiles.
 */
package com.galvoza.smartthings.user.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.Room;
import com.rrkabel.smart.R;

import java.util.List;

/**
 * Room grid to pick one room from; the picked room shows a check mark. Taps are ignored while
 * selectable is false.
 */
public class RoomAdapter extends RecyclerView.Adapter<RoomAdapter.ViewHolder> {

    public interface OnRoomSelectedListener {
        void onRoomSelected(String roomId);
    }

    /**
     * Read at tap time, so changing it also affects tiles that are already bound.
     */
    public boolean selectable = true;
    private final Context context;
    private final OnRoomSelectedListener listener;
    private List<Room> rooms;
    /**
     * Null until a room is picked or preset, and while it is null no tile shows the mark.
     */
    private String selected;

    public RoomAdapter(Context context, List<Room> rooms, OnRoomSelectedListener listener) {
        this.context = context;
        this.rooms = rooms;
        this.listener = listener;
    }

    public void setRooms(List<Room> rooms) {
        // The list is kept as given and rebound at once.
        this.rooms = rooms;
        notifyDataSetChanged();
    }

    public void setSelected(String roomId) {
        selected = roomId;
        notifyDataSetChanged();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.viewholder_room, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Room room = rooms.get(position);
        holder.title.setText(room.getName());
        holder.image.setImageResource(room.getIconId());
        // Calling equals on the room id keeps a null selection from throwing; every tile then
        // hides the check.
        holder.check.setVisibility(room.getId().equals(selected) ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> {
            if (!selectable) return;
            // The mark moves before the listener is told.
            setSelected(room.getId());
            listener.onRoomSelected(room.getId());
        });
    }

    @Override
    public int getItemCount() {
        return rooms.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView image;
        final ImageView check;
        final TextView title;

        ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.viewholder_room_image);
            title = itemView.findViewById(R.id.viewholder_room_title);
            check = itemView.findViewById(R.id.viewholderRoom_check);
        }
    }
}
