/*
 * Shows a list of devices, each row with a display name and an icon looked up by resource name,
 * and reports the udid of a tapped row to an OnDeviceSelectedListener. Rows are bound straight
 * from the list passed to the constructor, so the adapter shows whatever that list holds at bind
 * time.
 */
package app.dashboard2;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.db.dbModels.Device;

import java.util.List;

public class DeviceListAdapter2 extends RecyclerView.Adapter<DeviceListAdapter2.DeviceViewHolder> {
    private final Context context;
    private final OnDeviceSelectedListener listener;
    /**
     * Stored by reference; getItemCount and onBindViewHolder read it directly, so changes to the
     * caller's list appear only after the adapter is notified.
     */
    private final List<Device> devices;

    DeviceListAdapter2(List<Device> devices, Context context, OnDeviceSelectedListener listener) {
        this.devices = devices;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    /**
     * Only the device's udid reaches the listener, not the Device object itself.
     */
    private void onItemClick(final Device device, View view) {
        listener.onDeviceSelected(device.getUdid());
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        final Device device = devices.get(position);

        holder.deviceName.setText(device.getDisplayName());
        // Look up the device icon by name, falling back to a generic board icon
        int resId = context.getResources().getIdentifier(device.getIconName(), "drawable",
                context.getApplicationContext().getPackageName());
        // getIdentifier returns 0 when no drawable carries the icon name, which sends the row to
        // the generic board icon.
        if (resId != 0) {
            holder.deviceImage.setImageDrawable(ContextCompat.getDrawable(
                            context.getApplicationContext(),
                            resId));
        } else {
            holder.deviceImage.setImageDrawable(ContextCompat.getDrawable(
                            context.getApplicationContext(),
                            com.rrkabel.smart.R.drawable.ic_developer_board_black_48dp));
        }

        // A new listener is set on each bind, so a recycled row reports the device now bound to it
        // rather than an earlier one.
        holder.itemView.setOnClickListener((view) -> {
            onItemClick(device, view);
        });

    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view =
                LayoutInflater.from(parent.getContext()).inflate(com.rrkabel.smart.R.layout.viewholder_routines_add_a_device, parent, false);
        return new DeviceViewHolder((view));
    }

    public interface OnDeviceSelectedListener {
        void onDeviceSelected(String udid);
    }

    /**
     * Caches the icon and name views once per inflated row so each bind skips findViewById.
     */
    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        ImageView deviceImage;
        TextView deviceName;

        DeviceViewHolder(final View itemView) {
            super(itemView);
            deviceImage = itemView.findViewById(com.rrkabel.smart.R.id.view_routines_add_a_device_deviceImage);
            deviceName = itemView.findViewById(com.rrkabel.smart.R.id.view_routines_add_a_device_deviceName);
        }
    }
}
