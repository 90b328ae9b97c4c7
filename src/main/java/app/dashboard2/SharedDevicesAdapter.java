package app.dashboard2;

import android.widget.TextView;

import com.galvoza.db.dbModels.Device;
import com.galvoza.smartthings.user.ui.SharedDevicesActivity;

import java.util.List;

import app.ui.Navigator;

/** The devices shared with the user, as icon and name; a tap opens the device. */
public class SharedDevicesAdapter extends DeviceListAdapter2 {

    public SharedDevicesAdapter(SharedDevicesActivity activity, List<Device> devices, TextView emptyView, int mode) {
        super(devices, activity, udid -> Navigator.openThingDetails(activity, udid));
    }
}
