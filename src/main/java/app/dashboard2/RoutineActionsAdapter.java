/*
 * Lists the devices a routine acts on. It keeps only the keys (udids) of the actions map and looks
 * each device up in AppStorage when its row binds. Rows reuse DeviceListAdapter2's holder with the
 * add-a-device layout. updateActions replaces the whole key list and redraws; the action objects
 * themselves are not kept.
 */
package app.dashboard2;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.base.AppStorage;
import com.galvoza.db.dbModels.Device;
import com.galvoza.smartthings.user.ui.CreateOrEditRoutineActivity;
import com.rrkabel.smart.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The devices a routine acts on (actions are keyed by udid), shown like the device picker's rows.
 */
public class RoutineActionsAdapter extends RecyclerView.Adapter<DeviceListAdapter2.DeviceViewHolder> {
    private final CreateOrEditRoutineActivity activity;
    private final List<String> udids = new ArrayList<>();

    public RoutineActionsAdapter(Map<String, JSONObject> actions, CreateOrEditRoutineActivity activity) {
        this.activity = activity;
        // Row order is the iteration order of the map's key set.
        udids.addAll(actions.keySet());
    }

    public void updateActions(Map<String, JSONObject> actions) {
        udids.clear();
        udids.addAll(actions.keySet());
        notifyDataSetChanged();
    }

    @Override
    public DeviceListAdapter2.DeviceViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_routines_add_a_device, parent, false);
        return new DeviceListAdapter2.DeviceViewHolder(view);
    }

    @Override
    public void onBindViewHolder(DeviceListAdapter2.DeviceViewHolder holder, int position) {
        Device device = AppStorage.getThing(activity, udids.get(position));
        // A udid that is not found in storage still gets a row, labelled with the raw udid.
        holder.deviceName.setText(device != null ? device.getDisplayName() : udids.get(position));
        // getIdentifier returns 0 for a name with no matching drawable. That case, like a missing
        // device, falls back to the generic board icon.
        int resId = device == null ? 0 : activity.getResources().getIdentifier(device.getIconName(), "drawable", activity.getPackageName());
        holder.deviceImage.setImageResource(resId != 0 ? resId : R.drawable.ic_developer_board_black_48dp);
    }

    @Override
    public int getItemCount() {
        return udids.size();
    }
}
