/*
 * Binds each Room to a card in a RecyclerView and handles taps on the card, its edit button and
 * its power button. Each card shows the room's name, icon, a text summary of its devices and a
 * power toggle. Device lists come from AppStorage, while online state and per-device state JSON
 * come from the UserDashboardActivity; a device's power is read from the "pow" field of that JSON.
 * onBindViewHolder records each bound holder in holdersByRoomId, so refreshRoom can later update
 * one room's card by id without rebinding it. A card tap opens a RoomDashboardFragment, the edit
 * button hands the room to the activity's change-room dialog, and the power button sends a "pow"
 * command to every device in the room.
 */
package com.galvoza.smartthings.user.ui;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.base.AppStorage;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.Room;
import com.rrkabel.smart.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.dashboard2.RoomDashboardFragment;

import logging.Logger2;

import org.json.JSONException;
import org.json.JSONObject;

public class RoomsAdapter extends RecyclerView.Adapter<RoomsAdapter.RoomViewHolder> {

    /**
     * Used as the Context for strings and resources, and as the source of device online state,
     * device state JSON and the command channel.
     */
    private final UserDashboardActivity activity;
    private List<Room> rooms;
    /**
     * Holds the last holder bound for each room id; refreshRoom looks holders up here, so a room
     * that was never bound is never refreshed.
     */
    private final Map<String, RoomViewHolder> holdersByRoomId;
    /**
     * Set once in the constructor from memory figures at that moment; onBindViewHolder uses it to
     * choose between the full drawable and a bitmap downsampled toward 100x50.
     */
    private final boolean lowMemoryDevice;

    RoomsAdapter(UserDashboardActivity activity, List<Room> rooms) {
        this.activity = activity;
        this.rooms = rooms;
        this.holdersByRoomId = new HashMap<>();

        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        // availMem is in bytes, so dividing by 1048576 gives MiB, and the 2048 test below means
        // more than 2 GiB free.
        double availableMegs = mi.availMem / 1048576.0;
        // maxMemory is the heap limit in bytes; a 512 MiB limit (536870912 bytes) gives about
        // 4.83, and the value first reaches 4 at roughly 444 million bytes.
        double threshold = Runtime.getRuntime().maxMemory() * 9e-9;
        // Drawables are loaded unscaled only when both the heap limit and free memory are large
        lowMemoryDevice = threshold >= 4 && availableMegs > 2048;
    }

    /**
     * Doubles the sample size while both halved dimensions, divided by it, stay strictly above the
     * request, and returns 1 when the image already fits in either dimension. Example: a 400x200
     * image with a 100x50 request gives halves of 200x100; at 1 the test passes (200>100, 100>50),
     * at 2 it fails (100/2=50 is not >50), so 2 is returned and the decode yields 200x100.
     */
    public static int calculateInSampleSize(BitmapFactory.Options o, int reqWidth, int reqHeight) {
        int inSampleSize = 1;
        int height = o.outHeight;
        int width = o.outWidth;
        if (width > reqWidth || height > reqHeight) {
            int halfHeight = height / 2;
            int halfWidth = width / 2;
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }
        return inSampleSize;
    }

    public static Bitmap decodeSampledBitmap(Resources res, int id, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // The first pass only fills outWidth and outHeight without allocating pixels, so the
        // sample size can be computed before the real decode.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(res, id, options);
        options.inSampleSize = calculateInSampleSize(options, reqWidth, reqHeight);
        // Must be reset here, otherwise the second call would again return no bitmap.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeResource(res, id, options);
    }

    /**
     * Counts the room's devices in one pass: offline devices only go into disconnectedCount, while
     * online ones go into connectedCount and, when their power field is nonzero, into onCount.
     * Offline devices are reported only when no device is online; otherwise the text describes the
     * online devices alone.
     */
    private String buildDeviceSummary(String roomId) {
        int connectedCount = 0;
        int onCount = 0;
        int disconnectedCount = 0;

        for (Device device : AppStorage.getThingsForNotification(activity, roomId)) {
            if (!activity.isDeviceOnline(device)) {
                disconnectedCount++;
                continue;
            }

            if (isDeviceOn(device.getUdid())) {
                onCount++;
            }
            connectedCount++;
        }

        // Example: a room with 2 offline devices and none online gets the n-devices text with 2.
        if (connectedCount == 0) {
            if (disconnectedCount == 0) {
                return activity.getString(R.string.room_adapter_no_device);
            }
            if (disconnectedCount == 1) {
                return activity.getString(R.string.room_adapter_one_device_in_room);
            }
            return activity.getString(R.string.room_adapter_n_devices_in_room, disconnectedCount);
        }

        if (onCount == 0) {
            if (connectedCount == 1) {
                return activity.getString(R.string.room_adapter_one_device_off);
            }
            return activity.getString(R.string.room_adapter_all_devices_off, connectedCount);
        }

        if (onCount == connectedCount) {
            if (onCount == 1) {
                return activity.getString(R.string.room_adapter_one_device_on);
            }
            return activity.getString(R.string.room_adapter_all_devices_on, onCount);
        }

        // Mixed case: for example, 3 online devices with 1 on gives on=1 and off=2.
        return activity.getString(R.string.room_adapter_x_device_on_y_device_off, onCount, connectedCount - onCount);
    }

    /**
     * A missing state or a missing "pow" key counts as off; unlike anyDeviceOn, any nonzero value
     * counts as on, not only 1.
     */
    private boolean isDeviceOn(String udid) {
        JSONObject state = activity.getDeviceStateJson(udid);
        if (state == null) {
            return false;
        }
        return state.optInt("pow", 0) != 0;
    }

    @Override
    public RoomViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.viewholder_user_rooms_card_new, parent, false);
        return new RoomViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final RoomViewHolder holder, int position) {
        // Keeps RecyclerView from reusing this holder for another position, so the entry stored in
        // holdersByRoomId keeps pointing at views that show this room.
        holder.setIsRecyclable(false);
        final Room room = rooms.get(position);
        String roomName = Room.displayName(room.getName());
        holder.nameText.setText(roomName);
        // Must come before refreshRoom below, which does nothing when no holder is registered for
        // the id.
        holdersByRoomId.put(room.getId(), holder);
        String devicesTxt = buildDeviceSummary(room.getId());
        holder.devicesText.setText(devicesTxt);
        // Also recomputes the summary text and sets the power toggle's icon, label, colour and
        // visibility.
        refreshRoom(room.getId());
        // A false flag decodes the icon resource downsampled toward 100x50 through
        // decodeSampledBitmap.
        if (lowMemoryDevice)
            holder.cardImage.setImageDrawable(ContextCompat.getDrawable(activity.getApplicationContext(), room.getIconId()));
        else holder.cardImage.setImageBitmap(decodeSampledBitmap(activity.getResources(), room.getIconId(), 100, 50));
        holder.cardView.setOnClickListener(view -> openRoom(room, view));
        holder.editButton.setOnClickListener(view -> onEditRoom(room, holder, view));
        holder.powerLayout.setOnClickListener(view -> togglePower(room, view));
    }

    /**
     * Replaces the activity's main container with a RoomDashboardFragment that receives the room
     * id under the "id" key; adding the transaction to the back stack lets Back return to this
     * list.
     */
    private void openRoom(Room room, View view) {
        FragmentTransaction t = activity.getSupportFragmentManager().beginTransaction();
        RoomDashboardFragment roomDashboardFragment = new RoomDashboardFragment();
        Bundle extras = new Bundle();
        extras.putString("id", room.getId());
        roomDashboardFragment.setArguments(extras);
        t.replace(R.id.activity_user_things_frameLayout, roomDashboardFragment, "rooms_fragment");
        t.addToBackStack("rooms_fragment");
        t.commit();
    }

    private void onEditRoom(Room room, RoomViewHolder holder, View view) {
        // Passes the bound holder together with the room id.
        activity.showChangeRoomDialog(room.getId(), holder);
    }

    /**
     * Sends one "pow" command to each device in the room, offline ones included: 0 when
     * anyDeviceOn finds an online device with pow 1, otherwise 1. The room state is read again
     * before each device's command. An empty room sends nothing, and a JSON error is logged before
     * the loop moves on to the next device.
     */
    private void togglePower(Room room, View view) {
        int val;
        List<Device> things = AppStorage.getThingsForNotification(activity, room.getId());
        for (Device device : things) {
            JSONObject deviceData = new JSONObject();
            int status = anyDeviceOn(room.getId());
            try {
                if (status == 1) {
                    val = 0;
                } else {
                    val = 1;
                }
                deviceData.put("pow", val);
                activity.sendDeviceCommand(device, deviceData);
            } catch (JSONException e) {
                Logger2.logError(e.toString());
            }
        }
    }

    /**
     * Returns 1 as soon as an online device has pow exactly 1, else 0; offline devices are skipped
     * and a missing state counts as 0.
     */
    public int anyDeviceOn(String roomId) {
        List<Device> things = AppStorage.getThingsForNotification(activity, roomId);
        for (Device device : things) {
            if (!activity.isDeviceOnline(device)) {
                continue;
            }
            JSONObject state = activity.getDeviceStateJson(device.getUdid());
            int statusInt = state == null ? 0 : state.optInt("pow", 0);
            if (statusInt == 1)
                return 1;
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return rooms != null ? rooms.size() : 0;
    }

    /**
     * Updates a bound card in place, first the summary text and then the power toggle. The toggle
     * is hidden for a room with no devices. It shows the "off" action as soon as an online device
     * has pow 1, otherwise the "on" action. Example: one online device with pow 0 plus one offline
     * device shows the "on" action.
     */
    public void refreshRoom(String roomId) {
        RoomViewHolder holder = holdersByRoomId.get(roomId);
        // A room that has not been bound yet has no holder; it gets its state when
        // onBindViewHolder runs.
        if (holder == null) {
            return;
        }

        String devicesTxt = buildDeviceSummary(roomId);
        holder.devicesText.setText(devicesTxt);

        List<Device> things = AppStorage.getThingsForNotification(activity, roomId);
        if (things.isEmpty()) {
            holder.powerLayout.setVisibility(View.GONE);
            return;
        }

        holder.powerLayout.setVisibility(View.VISIBLE);
        // Stays true while no connected device has been seen; the power toggle is hidden then
        boolean hasOfflineDevice = true;
        for (Device device : things) {
            if (!activity.isDeviceOnline(device)) {
                continue;
            }
            JSONObject state = activity.getDeviceStateJson(device.getUdid());
            int pow = state == null ? 0 : state.optInt("pow", 0);
            if (pow == 1) {
                holder.powerImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_off_room_btn));
                holder.powerText.setText(R.string.user_room_power_off_tv);
                holder.powerText.setTextColor(activity.getResources().getColor(R.color.room_power_off_color));
                // Returning here leaves the toggle visible even when other devices in the room are
                // offline.
                return;
            }
            hasOfflineDevice = false;
        }
        holder.powerImage.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_on_room_btn));
        holder.powerText.setText(R.string.user_rooms_power_on_tv);
        holder.powerText.setTextColor(activity.getResources().getColor(R.color.room_power_on_color));
        if (hasOfflineDevice) {
            holder.powerLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Replaces the list and rebinds every card; entries in holdersByRoomId are overwritten as the
     * cards bind again.
     */
    public void setRooms(List<Room> rooms) {
        this.rooms = rooms;
        notifyDataSetChanged();
    }

    /**
     * Caches the card's child views, which are looked up once per inflated card.
     */
    static class RoomViewHolder extends RecyclerView.ViewHolder {
        TextView nameText;
        TextView devicesText;
        ImageView powerImage;
        ImageView cardImage;
        CardView cardView;
        TextView powerText;
        RelativeLayout powerLayout;
        ImageView editButton;

        RoomViewHolder(View itemView) {
            super(itemView);
            cardView = itemView.findViewById(R.id.fragmentUserRoomsAdapterCv);
            cardImage = itemView.findViewById(R.id.viewholder_user_rooms_card_adapter_imageView);
            nameText = itemView.findViewById(R.id.viewholder_user_rooms_card_adapterName_textView);
            devicesText = itemView.findViewById(R.id.viewholder_user_rooms_card_devices_textView);
            powerText = itemView.findViewById(R.id.viewholder_user_rooms_power_on_off_tv);
            powerLayout = itemView.findViewById(R.id.view_holder_user_room_power_RL);
            editButton = itemView.findViewById(R.id.user_rooms_card_edit);
            powerImage = itemView.findViewById(R.id.viewholder_user_rooms_card_power_imageView);
        }
    }
}
