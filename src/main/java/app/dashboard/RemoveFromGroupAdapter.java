/*
 * Lists a group's devices with name, room and icon, and in editable mode lets each row remove its
 * device through the GroupEditListener. A removal reads the current udid array from the listener.
 * If it holds a single entry, the listener is told the last device is going; otherwise the udid is
 * stripped and the array is passed to onGroupUpdated with the removed udid. setDevices only swaps
 * the list reference, so notifying RecyclerView is up to the caller.
 */
package app.dashboard;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import logging.Logger2;

import com.galvoza.base.AppStorage;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.Room;
import com.rrkabel.smart.R;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class RemoveFromGroupAdapter extends RecyclerView.Adapter<RemoveFromGroupAdapter.GroupDeviceViewHolder> {

    private final Context context;
    private List<Device> devices;
    /**
     * When true, rows show no remove icon and get no remove handler.
     */
    private boolean readOnly;
    private final GroupEditListener listener;

    public RemoveFromGroupAdapter(Context context, List<Device> devices, boolean readOnly, GroupEditListener listener) {
        this.context = context;
        this.devices = devices;
        this.readOnly = readOnly;
        this.listener = listener;
    }

    private void onRemoveClicked(Device device, View v) {

        // Without a listener, tapping remove does nothing.
        if(listener == null)
            return;

        JSONArray selectedDevices = listener.getSelectedDevices();

        //if group has a single device notify the listener
        if(selectedDevices.length() == 1){
            // The udid array is left as is here; the listener decides what removing the last
            // device means.
            listener.onLastDeviceRemoved();
        } else {
            //if group has multiple devices, remove the device selected
            for(int i = 0;i < selectedDevices.length(); i++){

                try {
                    if(device.getUdid().equals(selectedDevices.getString(i))) {
                        // The matching entry is removed by index with JSONArray.remove.
                        selectedDevices.remove(i);
                    }
                } catch (JSONException e) {
                    Logger2.logException(e);
                }
            }

            //update group
            listener.onGroupUpdated(selectedDevices, device.getUdid());
        }
    }

    @Override
    public GroupDeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.viewholder_remove_device_from_group, parent, false);
        return new GroupDeviceViewHolder(v);
    }

    public void setDevices(List<Device> devices) {
        this.devices = devices;
    }

    @Override
    public int getItemCount() {
        return devices.size();
    }

    public List<Device> getDevices() {
        return devices;
    }

    @Override
    public void onBindViewHolder(GroupDeviceViewHolder holder, int position) {
        final Device device = devices.get(position);

        holder.deviceName.setText(device.getDisplayName());
        // Room text is shown only when a room is found for the udid; otherwise it is cleared.
        Room room = AppStorage.getThingNotification(context, device.getUdid());
        if(room != null){
            holder.roomName.setText("In "+room.getName());
        } else {
            holder.roomName.setText("");
        }

        // getIdentifier returns 0 for an icon name with no drawable in the app package, which
        // selects the fallback board icon.
        int resourceId = context.getResources().getIdentifier(device.getIconName(), "drawable", context.getApplicationContext().getPackageName());
        if(resourceId!=0) {
            holder.deviceImage.setImageDrawable(ContextCompat.getDrawable(context.getApplicationContext(), resourceId));
        } else{
            holder.deviceImage.setImageDrawable(ContextCompat.getDrawable(context.getApplicationContext(), R.drawable.ic_developer_board_black_48dp));
        }

        //if read only hide remove option
        if(readOnly){
            holder.removeIcon.setVisibility(View.GONE);
        } else {
            holder.removeIcon.setVisibility(View.VISIBLE);
            // The handler is reset on each bind so a recycled row removes the device it now shows.
            holder.removeIcon.setOnClickListener(view -> onRemoveClicked(device, view));
        }
    }

    static class GroupDeviceViewHolder extends RecyclerView.ViewHolder {
        ImageView deviceImage, removeIcon;
        TextView deviceName, roomName;
        RelativeLayout container;

        GroupDeviceViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.activtityDeviceGroupingAdapterCv);
            deviceName = v.findViewById(R.id.view_remove_device_from_group_deviceName);
            removeIcon = v.findViewById(R.id.view_remove_device_from_group_remove_Iv);
            roomName = v.findViewById(R.id.view_remove_device_from_group_roomName);
            deviceImage = v.findViewById(R.id.view_remove_device_from_group_deviceImage);
        }
    }

    /**
     * Supplies the group's current udid array and receives the result of a removal.
     */
    public interface GroupEditListener {
        void onGroupUpdated(JSONArray udidList, String removedDeviceUDID);
        JSONArray getSelectedDevices();
        void onLastDeviceRemoved();
    }
}
