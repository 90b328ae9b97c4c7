/*
 * Shows a list of Device records as rows with a name and an icon, and reports a tapped row's udid
 * to the OnDeviceSelectedListener given at construction. onCreateViewHolder inflates a row layout,
 * and DeviceViewHolder caches its image and text views. onBindViewHolder then fills those views
 * from the device at that position and attaches the click handler. The list is kept by reference,
 * so its current size and order drive both getItemCount and binding.
 */
package app.dashboard;

import android.content.Context;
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

public class AddDeviceAdapter extends RecyclerView.Adapter<AddDeviceAdapter.DeviceViewHolder> {

    private List<Device> devices;

    private Context context;

    private OnDeviceSelectedListener listener;

    public AddDeviceAdapter(List<Device> devices, Context context, OnDeviceSelectedListener listener) {
        this.devices = devices;
        this.context = context;
        this.listener = listener;
    }

    /**
     * Only the udid reaches the listener; the clicked view is not used.
     */
    private void onDeviceClicked(Device device, View v) {
        listener.onDeviceSelected(device.getUdid());
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int position) {
        final Device device = devices.get(position);

        holder.deviceName.setText(device.getDisplayName());

        // getIdentifier resolves the device's icon name to a drawable id at run time and returns 0
        // when no drawable by that name exists in the app package, which selects the fallback
        // board icon below.
        int resourceId = context.getResources().getIdentifier(device.getIconName(), "drawable", context.getApplicationContext().getPackageName());
        if(resourceId!=0) {
            holder.deviceImage.setImageDrawable(ContextCompat.getDrawable(context.getApplicationContext(), resourceId));
        } else{
            holder.deviceImage.setImageDrawable(ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.ic_developer_board_black_48dp));
        }

        // The listener is reset on every bind because holders are recycled; capturing the final
        // device makes a tap report the device now bound, not one shown earlier in this holder.
        holder.itemView.setOnClickListener(view -> onDeviceClicked(device, view));
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.viewholder_routines_add_a_device, parent, false);
        return new DeviceViewHolder(v);
    }

    static class DeviceViewHolder extends RecyclerView.ViewHolder {
        ImageView deviceImage;
        TextView deviceName;


        DeviceViewHolder(View v) {
            super(v);
            deviceImage =  v.findViewById(R.id.view_routines_add_a_device_deviceImage);
            deviceName = v.findViewById(R.id.view_routines_add_a_device_deviceName);
        }
    }

    /**
     * Receives the udid of the tapped device.
     */
    public interface OnDeviceSelectedListener {
        void onDeviceSelected(String udid);
    }

}
