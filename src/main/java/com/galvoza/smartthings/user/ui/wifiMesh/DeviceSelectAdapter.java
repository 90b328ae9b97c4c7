/*
 * Lists devices with their names and icons, and keeps a set of the udids the user has checked.
 * Each tap flips the device's membership in that set and rebinds its row, which shows the check
 * mark only for members. The caller reads the result through getSelectedDevices.
 */
package com.galvoza.smartthings.user.ui.wifiMesh;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.Device;
import com.rrkabel.smart.R;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Devices to put into a new mesh or group; a tap checks or unchecks one. */
public class DeviceSelectAdapter extends RecyclerView.Adapter<DeviceSelectAdapter.ViewHolder> {
    private final Activity activity;
    private final List<Device> devices;
    /**
     * Selection is keyed by udid rather than position, so it follows the device when rows are
     * recycled. Iteration gives the udids in the order they were checked.
     */
    private final Set<String> selected = new LinkedHashSet<>();

    public DeviceSelectAdapter(Activity activity, List<Device> devices) {
        this.activity = activity;
        this.devices = devices;
    }

    /** The udids of the checked devices. */
    public Set<String> getSelectedDevices() {
        // Returns the live set, so it reflects later taps.
        return selected;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(activity).inflate(R.layout.viewholder_room, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        Device device = devices.get(position);
        String udid = device.getUdid();
        holder.name.setText(device.getDisplayName());
        // getIdentifier returns 0 when no drawable has that name, and 0 selects the fallback icon
        // below.
        int icon = activity.getResources().getIdentifier(device.getIconName(), "drawable", activity.getPackageName());
        holder.icon.setImageResource(icon != 0 ? icon : R.drawable.ic_developer_board_black_48dp);
        holder.check.setVisibility(selected.contains(udid) ? View.VISIBLE : View.GONE);
        holder.itemView.setOnClickListener(v -> {
            // remove returns false when the udid was not checked, so one tap either unchecks the
            // device or checks it.
            if (!selected.remove(udid)) selected.add(udid);
            // The holder's current adapter position is used because the bound position may be
            // stale by the time of the tap.
            notifyItemChanged(holder.getAdapterPosition());
        });
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final ImageView icon;
        final ImageView check;
        final TextView name;

        ViewHolder(View itemView) {
            super(itemView);
            icon = itemView.findViewById(R.id.viewholder_room_image);
            name = itemView.findViewById(R.id.viewholder_room_title);
            check = itemView.findViewById(R.id.viewholderRoom_check);
        }
    }
}
