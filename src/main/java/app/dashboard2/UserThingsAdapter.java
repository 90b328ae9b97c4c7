/*
 * Shows the user's devices as dashboard cards whose look and tap action depend on whether the
 * device is offline, unavailable or usable. Each bind records the holder in a map keyed by device
 * udid, so markOffline, markOnline and refreshPowerState can restyle one card later without
 * rebinding the list. The power control sends the opposite of the device's current "pow" value
 * through the activity. The power icon reads the same state, adjusted for master-powered devices.
 * updateThings replaces the device list and removeThing shortens it; both redraw every card.
 */
package app.dashboard2;

import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.smartthings.user.ui.UserDashboardActivity;
import com.rrkabel.smart.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.Navigator;
import logging.Logger2;
import androidx.core.content.res.ResourcesCompat;

public class UserThingsAdapter extends RecyclerView.Adapter<UserThingsAdapter.ThingViewHolder> {

    private final UserDashboardActivity activity;
    private List<Device> things;
    /**
     * Maps a udid to the holder now showing that device. Bind removes a holder's old entry before
     * adding the new one, so each holder appears under at most one udid.
     */
    private final Map<String, ThingViewHolder> holders;
    /**
     * Passed to IACEApp.setCurrentScreen when this adapter is attached (onAttachedToRecyclerView).
     */
    private final static String screenId ="f1";

    public UserThingsAdapter(UserDashboardActivity activity, List<Device> things) {
        this.activity = activity;
        this.things = things;
        holders = new HashMap<>();
    }

    @Override
    public ThingViewHolder onCreateViewHolder(ViewGroup parent,
                                             int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.viewholder_user_things_card, parent, false);

        return new ThingViewHolder(view);
    }


    /**
     * Wired to the three-dots view, not to the name; the device and its name view are handed to
     * showDeviceQuickActions.
     */
    private void onThingNameClick(Device thing,
                                  ThingViewHolder holder, View view) {
        activity.showDeviceQuickActions(thing,holder.nameView);
    }

    private void openThingDetail(Device thing, View view) {

        Navigator.openThingInfo(activity, thing.getUdid(), null);
    }

    /**
     * This method and openThingRoom make the same Navigator.openThing call with "roomDashboard";
     * they are bound in different card states.
     */
    private void openRoomDashboard(Device thing, View view) {
        Navigator.openThing(activity, thing.getUdid(), "roomDashboard");

    }

    private void openThingRoom(Device thing, View view) {
        Navigator.openThing(activity, thing.getUdid(), "roomDashboard");
    }

    /**
     * pow 1 sends {"pow":0}, and any other number sends {"pow":1}. A missing key or a null state
     * object is logged and nothing is sent.
     */
    private void togglePower(Device thing, View view) {
        try {
            JSONObject value = new JSONObject();
            JSONObject json = activity.getDeviceStateJson(thing.getUdid());

            if (json.getInt("pow") == 1) {
                value.put("pow", 0);
            } else {
                value.put("pow", 1);
            }

            activity.sendDeviceCommand(thing, value);
        } catch (JSONException | NullPointerException e) {
            Logger2.error(e.toString());
        }
    }

    /**
     * Greys one card and hides its power control in place when a device goes offline. INVISIBLE
     * keeps the control's space, so the card layout does not shift. Does nothing for a device with
     * no bound card, and leaves the tap action set at bind time unchanged.
     */
    public void markOffline(String thingId) {

        ThingViewHolder holder = holders.get(thingId);

        if (holder == null)
            return;

        @SuppressWarnings("deprecation")
        int grey = activity.getResources().getColor(R.color.cardBackgroundGray);
        holder.cardView.setCardBackgroundColor(grey);
        holder.powerLayout.setVisibility(View.INVISIBLE);
    }

    /**
     * Turns the card white, then shows the power control and redraws its icon only when the stored
     * device has a power component; a device missing from AppStorage keeps the control as it was.
     */
    public void markOnline(String thingId) {

        ThingViewHolder holder = holders.get(thingId);

        if (holder == null)
            return;

        @SuppressWarnings("deprecation")
        int white = activity.getResources().getColor(R.color.white);
        holder.cardView.setCardBackgroundColor(white);
        final Device thing = AppStorage.getThing(activity, thingId);

        if (thing != null && thing.hasPowerComponent()) {
            holder.powerLayout.setVisibility(View.VISIBLE);
            refreshPowerState(thingId);
        }
    }

    @Override
    public void onBindViewHolder(ThingViewHolder holder, final int position) {

        final Device thing = things.get(position);
        final DeviceState thingInfo = AppStorage.getThingInfo(activity, thing.getUdid());

        // A reused holder may still be mapped under the device it showed before; removing that
        // entry first stops markOffline or refreshPowerState for the old device from restyling
        // this card.
        holders.values().remove(holder);
        holders.put(thing.getUdid(), holder);

        holder.nameView.setText(thing.getDisplayName());

        //tripleDots
        holder.moreOption.setOnClickListener(view -> onThingNameClick(thing, holder, view));

        int resID = activity.getResources().getIdentifier(thing.getIconName(), "drawable", activity.getApplicationContext().getPackageName());
        if (resID != 0) {
            Drawable dr = ContextCompat.getDrawable(activity.getApplicationContext(), resID);
            holder.iconView.setImageDrawable(dr);
        } else {
            holder.iconView.setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), R.drawable.ic_developer_board_black_48dp));
        }

        // Offline wins over availability: an offline device is greyed and opens its info screen
        // whatever thingInfo says.
        if (!thing.isOnline()) {

            @SuppressWarnings("deprecation")
            int gray = activity.getResources().getColor(R.color.cardBackgroundGray);
            holder.cardView.setCardBackgroundColor(gray);
            holder.roomLabel.setBackgroundColor(gray);
            holder.powerLayout.setVisibility(View.INVISIBLE);
            holder.cardView.setOnClickListener(v -> openThingDetail(thing, v));
        }

        else if (thingInfo != null && !thingInfo.isAvailable()) {

            // Online but reported unavailable: greyed, power hidden, and a tap opens the room
            // dashboard. A null thingInfo does not count as unavailable and falls through to the
            // usable case.
            @SuppressWarnings("deprecation")
            int gray = activity.getResources().getColor(R.color.cardBackgroundGray);
            holder.cardView.setCardBackgroundColor(gray);
            holder.powerLayout.setVisibility(View.INVISIBLE);
            holder.cardView.setOnClickListener(v -> openRoomDashboard(thing, v));
        }

        else {

            // Usable device: white card, and a power control only when the device has a power
            // component. GONE removes the control's space entirely, unlike the INVISIBLE used for
            // the grey states.
            int white = Color.WHITE;
            holder.cardView.setCardBackgroundColor(white);
            holder.cardView.setOnClickListener(v -> openThingRoom(thing, v));

            if (thing.hasPowerComponent()) {

                holder.powerLayout.setVisibility(View.VISIBLE);
                holder.powerLayout.setOnClickListener(v -> togglePower(thing, v));
                // Runs after the map put above, so the lookup finds this holder.
                refreshPowerState(thing.getUdid());
            } else {
                holder.powerLayout.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Example: state {"pow":0} for a master-powered device whose resolvePowerState returns 1 shows
     * the on icon; if it returns -1, the raw 0 is kept and the off icon shows. A null state shows
     * off. A missing "pow" key throws before resolvePowerState is reached; it is logged and the
     * icon is left unchanged.
     */
    public void refreshPowerState(String id) {

        ThingViewHolder holder = holders.get(id);

        if (holder == null)
            return;

        try {
            JSONObject state = activity.getDeviceStateJson(id);

            if (state == null) {
                holder.powerIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(),
                        R.drawable.ic_off_btn, null));

                return;
            }

            int pow = state.getInt("pow");
            Device t = AppStorage.getThing(activity, id);

            // Some things report their power state in a different form
            if (t != null && t.isMasterPowered()) {
                int np = t.resolvePowerState(state);

                if (np != -1)
                    pow = np;
            }

            if (pow == 1)
                holder.powerIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(),
                        R.drawable.ic_on_btn, null));
            else
                holder.powerIcon.setImageDrawable(ResourcesCompat.getDrawable(activity.getResources(),
                        R.drawable.ic_off_btn, null));
        } catch (JSONException e) {
            Logger2.warn(e.toString());
        }
    }

    /**
     * Keeps the given list object itself and redraws every card.
     */
    public void updateThings(List<Device> things) {
        this.things = things;

        notifyDataSetChanged();
    }

    /**
     * Removes only the first device with that udid, from the same list object the caller supplied,
     * then redraws. An unknown udid changes nothing and triggers no redraw. The break ends
     * iteration right after iterator.remove.
     */
    public void removeThing(String id) {
        Iterator<Device> iterator = things.iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getUdid().equals(id)) {
                iterator.remove();
                notifyDataSetChanged();
                break;
            }
        }
    }

    @Override
    public int getItemCount() {
        return things.size();
    }

    @Override
    public void onAttachedToRecyclerView(RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        // Each attach records a "screen" event with screenId in the app's event tracker.
        IACEApp.getInstance().getEventTracker().track("screen", screenId);
    }

    static class ThingViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        ImageView moreOption;
        ImageView iconView, powerIcon;
        TextView nameView, roomLabel;
        RelativeLayout powerLayout;

        ThingViewHolder(View itemView) {
            super(itemView);
            cardView=itemView.findViewById(R.id.user_things_fragment_thing_cv);
            iconView = itemView.findViewById(R.id.viewholder_user_things_cardadapter_imageView);
            nameView = itemView.findViewById(R.id.viewholder_user_things_card_textView_name);
            powerIcon = itemView.findViewById(R.id.viewholder_user_things_card_power_imageView);
            powerLayout = itemView.findViewById(R.id.viewholder_user_things_card_power_relativeLayout);
            roomLabel = itemView.findViewById(R.id.viewholder_user_things_card_roomLabel_textView);
            moreOption=itemView.findViewById(R.id.activityUserThingsAdapterMoreOption);
            // The room label is hidden on every card from creation; bind only changes its colour.
            roomLabel.setVisibility(View.INVISIBLE);

        }
    }


}
