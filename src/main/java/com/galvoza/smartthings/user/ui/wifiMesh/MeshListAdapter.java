/*
 * Binds the user's meshes to rows that show each mesh's name next to one fixed board icon. The
 * rows have no click handling, and the activity serves only as the context for inflating the row
 * layout.
 */
package com.galvoza.smartthings.user.ui.wifiMesh;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.Group;
import com.rrkabel.smart.R;

import java.util.List;

/** The user's meshes, by name. */
public class MeshListAdapter extends RecyclerView.Adapter<MeshListAdapter.ViewHolder> {
    private final ManageMeshActivity activity;
    private final List<Group> meshes;

    public MeshListAdapter(ManageMeshActivity activity, List<Group> meshes) {
        this.activity = activity;
        this.meshes = meshes;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Reuses the add-a-device row layout; the holder finds its image and name views by that
        // layout's ids.
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.viewholder_routines_add_a_device, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.name.setText(meshes.get(position).getName());
        // The icon does not depend on the mesh, so every row gets the same one.
        holder.icon.setImageResource(R.drawable.ic_developer_board_black_48dp);
    }

    @Override
    public int getItemCount() {
        return meshes.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.view_routines_add_a_device_deviceImage);
            name = itemView.findViewById(R.id.view_routines_add_a_device_deviceName);
        }
    }
}
