/*
 * Shows the user's device groups as dashboard cards; each card opens its group when tapped and can
 * toggle the group's power. The group list comes from the caller or, by default, from
 * AppStorage.getAllLocations. Binding stores each holder in a map keyed by group id.
 * refreshPowerState uses that map to redraw one card's power icon from the activity's group
 * settings without rebinding. Toggling reads the current "pow" value and asks the activity to send
 * the opposite one.
 */
package app.dashboard2;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.base.AppStorage;
import com.galvoza.db.dbModels.DeviceGroupModel;
import com.galvoza.db.dbModels.Room;
import com.galvoza.db.dbModels.SettingsRecord;
import com.galvoza.smartthings.user.ui.UserDashboardActivity;
import com.rrkabel.smart.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import logging.Logger2;
import androidx.core.content.res.ResourcesCompat;
import app.ui.Navigator;

public class UserGroupsAdapter extends RecyclerView.Adapter<UserGroupsAdapter.GroupViewHolder> {

    private final UserDashboardActivity activity;
    private final List<DeviceGroupModel> groups;
    /**
     * Maps a group id to the holder last bound for it; a group not bound yet has no entry, and
     * refreshPowerState then does nothing.
     */
    private final Map<String, GroupViewHolder> holders;

    public UserGroupsAdapter(UserDashboardActivity activity) {
        this(activity, AppStorage.getAllLocations(activity));
    }

    public UserGroupsAdapter(UserDashboardActivity activity, List<DeviceGroupModel> groups) {
        this.activity = activity;
        this.groups = groups;
        holders = new HashMap<>();
    }

    @Override
    public GroupViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_user_groups_card, parent, false);

        return new GroupViewHolder(view);
    }

    private void openGroup(DeviceGroupModel group, View view) {
        Navigator.openGroup(activity, group.getId());
    }

    /**
     * Only 1 counts as on: pow 1 sends {"pow":0}, while 0 or any other number sends {"pow":1}. A
     * missing "pow" key throws JSONException, and a null settings object throws
     * NullPointerException at getInt; both are logged and no command is sent.
     */
    private void togglePower(DeviceGroupModel group, View view) {
        try {
            JSONObject value = new JSONObject();
            JSONObject json = activity.getGroupSettings(group.getId());

            if (json.getInt("pow") == 1) {
                value.put("pow", 0);
            } else {
                value.put("pow", 1);
            }

            // The stored state record for the group is passed along with the new value.
            SettingsRecord state = AppStorage.getThingState(activity, group.getId());
            activity.sendGroupCommand(group, state, value);
        } catch (JSONException | NullPointerException e) {
            Logger2.error(e.toString());
        }
    }

    @Override
    public void onBindViewHolder(GroupViewHolder holder, final int position) {

        // Marks the holder as not recyclable, so RecyclerView does not put it in its pool for
        // reuse by another group, and the map entry keeps pointing at this group's card.
        holder.setIsRecyclable(false);

        final DeviceGroupModel intell = groups.get(position);
        holders.put(intell.getId(), holder);

        holder.nameView.setText(intell.getName());

        // Runs after the map entry is added, so the lookup finds this holder. The icon is set even
        // when the power control is hidden below.
        refreshPowerState(intell.getId());

        // A group with no room id shows the generic group label; a room id that AppStorage cannot
        // resolve falls back to the same label.
        if (intell.getRoomId() == null || intell.getRoomId().isEmpty())
            holder.roomLabel.setText(R.string.userthing_adapter_group);
        else {
            Room room = AppStorage.getNotification(activity, intell.getRoomId());
            if (room != null)
                holder.roomLabel.setText(room.getName());
            else
                holder.roomLabel.setText(R.string.userthing_adapter_group);
        }

        // Looks the icon name up as a drawable in the app package; getIdentifier returns 0 when no
        // such drawable exists, which selects the fallback board icon.
        int resID = activity.getResources().getIdentifier(intell.getIconName(), "drawable", activity.getApplicationContext().getPackageName());

        if (resID != 0) {
            Drawable dr = ContextCompat.getDrawable(activity.getApplicationContext(), resID);
            holder.iconView.setImageDrawable(dr);
        } else {
            holder.iconView.setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_developer_board_black_48dp));
        }

        holder.cardView.setOnClickListener(v -> openGroup(intell, v));

        //3 dots
        holder.moreOption.setVisibility(View.GONE);

        //power icon
        if (intell.hasPowerControl()) {
            holder.powerLayout.setVisibility(View.VISIBLE);
            holder.powerLayout.setOnClickListener(v -> togglePower(intell, v));
        } else {
            holder.powerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Called from bind, and public so it can be called again after settings change. A null
     * settings object shows the off icon; pow 1 shows on and any other number shows off. A missing
     * "pow" key is logged as a warning and the icon is left as it was.
     */
    public void refreshPowerState(String id) {

        GroupViewHolder holder = holders.get(id);

        if (holder == null)
            return;
        try {
            JSONObject state = activity.getGroupSettings(id);
            if(state == null){
                holder.powerIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(),
                        R.drawable.ic_off_btn, null));
                return;
            }
            String on = "pow";
            if (state.getInt(on) == 1) {
                holder.powerIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(),
                        R.drawable.ic_on_btn, null));
            } else {
                holder.powerIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(),
                        R.drawable.ic_off_btn, null));
            }
        } catch (JSONException e) {
            Logger2.warn(e.toString());
        }
    }

    @Override
    public int getItemCount() {
        return groups.size();
    }

    /**
     * Looks up the card's views once, when the card layout is inflated.
     */
    static class GroupViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView iconView, powerIcon;
        ImageView moreOption;
        TextView nameView;
        TextView roomLabel;
        RelativeLayout powerLayout;
        LinearLayout powerLinearLayout;

        GroupViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.activtityUserGroupAdapterCv);
            iconView = itemView.findViewById(R.id.viewholder_user_group_cardadapter_imageView);
            nameView = itemView.findViewById(R.id.viewholder_user_group_card_textView_name);
            powerIcon = itemView.findViewById(R.id.viewholder_user_group_card_power_imageView);
            powerLayout = itemView.findViewById(R.id.viewholder_user_group_card_power_relativeLayout);
            powerLinearLayout = itemView.findViewById(R.id.viewholder_user_group_card_power_linearLayout);
            roomLabel = itemView.findViewById(R.id.viewholder_user_group_card_roomLabel_textView);
            moreOption = itemView.findViewById(R.id.activityUserGroupAdapterMoreOption);
        }
    }
}
