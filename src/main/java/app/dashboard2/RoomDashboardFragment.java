/*
 * Shows one room: its icon and name, and a two-column grid listing either the room's devices or
 * its groups. The choice comes from a view option kept in AppStorage: 0 means devices, and
 * refreshDevice reads 1 as groups. onCreate loads the room, devices and groups from AppStorage
 * using the "id" argument, and onCreateView builds the views and adapters from that data. The same
 * stored option gates the live-update callbacks, so status and power updates reach only the
 * adapter that matches the current mode. Removing a device goes through ApiClient. On success, or
 * on a missing-mapping error, the device is unsubscribed, dropped from the grid and deleted from
 * storage.
 */
package app.dashboard2;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.ClientError;
import com.android.volley.VolleyError;
import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceGroupModel;
import com.galvoza.db.dbModels.Room;
import com.galvoza.smartthings.user.ui.UserDashboardActivity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;
import androidx.core.content.res.ResourcesCompat;

public class RoomDashboardFragment extends BaseFragment {
    public static final String TAG = RoomDashboardFragment.class.getSimpleName();


    /**
     * The room's devices from AppStorage, replaced in onCreate and onResume; each time they are
     * handed to a UserThingsAdapter they pass through sortDevices first.
     */
    private List<Device> devices;

    /**
     * The room's groups, loaded once in onCreate and given unsorted to UserGroupsAdapter.
     */
    private List<DeviceGroupModel> groups;

    /**
     * Adapter for device mode; onCreateView and switchMode may replace it, and removal and status
     * callbacks act on whichever instance is current.
     */
    private UserThingsAdapter deviceAdapter;

    private UserGroupsAdapter groupAdapter;

    /**
     * Set in onCreate and again in onCreateView by casting the host activity, so the fragment must
     * be hosted by a UserDashboardActivity.
     */
    private UserDashboardActivity activity;
    private String roomId;
    private Room room;

    // Devices flagged as network devices come first, each part sorted on its own
    private List<Device> sortDevices(List<Device> devices) {
        // Returns a new list and leaves the input untouched; null or empty input gives an empty
        // list. Example: A and C with network info and B without gives A and C in UdidComparator
        // order, then B.
        List<Device> sorted = new ArrayList<>();
        if (devices == null || devices.size() == 0) return sorted;

        List<Device> networkDevices = new ArrayList<>();
        List<Device> others = new ArrayList<>();

        for (Device device : devices) {
            if (device.hasNetworkInfo()) {
                networkDevices.add(device);
            } else {
                others.add(device);
            }
        }

        Collections.sort(networkDevices, new Device.UdidComparator());
        Collections.sort(others, new Device.UdidComparator());

        sorted.addAll(networkDevices);
        sorted.addAll(others);

        return sorted;
    }

    private void onBackClicked(View view) {
        activity.onBackPressed();
    }

    /**
     * Reads the stored option before changing it. At 0 (device mode) it installs a fresh
     * UserGroupsAdapter and calls setThingsViewOptionDefault. Otherwise it installs a fresh
     * UserThingsAdapter over the sorted devices and calls setThingsViewOptionOff. The header and
     * option-button labels are swapped to match the new mode.
     */
    private void switchMode(RecyclerView recyclerView, TextView tvChecking, TextView tvOptionButton, View view) {
        if (AppStorage.getThingsViewOption(activity, 0) == 0) {
            groupAdapter = new UserGroupsAdapter(activity, groups);
            recyclerView.setAdapter(groupAdapter);
            tvChecking.setText(com.rrkabel.smart.R.string.userthings_activity_groups_tv);
            tvOptionButton.setText(com.rrkabel.smart.R.string.fragment_user_thing_all_tv);
            AppStorage.setThingsViewOptionDefault(activity);
        } else {
            deviceAdapter = new UserThingsAdapter(activity, sortDevices(devices));
            recyclerView.setAdapter(deviceAdapter);
            tvOptionButton.setText(com.rrkabel.smart.R.string.fragment_user_thing_group_only_selection);
            tvChecking.setText(com.rrkabel.smart.R.string.fragment_user_room_my_devices_tv);
            AppStorage.setThingsViewOptionOff(activity);

        }
    }

    /**
     * Only swaps the label, its colour and the power icon. The branch is chosen by comparing the
     * current text with "Turn OFF", and any other text leads to the Turn OFF branch.
     */
    private void toggleAllPower(TextView tv, ImageView imageView, View view) {
        if (tv.getText().equals("Turn OFF")) {
            tv.setText("Turn ON");
            tv.setTextColor(ContextCompat.getColor(requireContext(), com.rrkabel.smart.R.color.darkgreen));
            imageView.setImageResource(com.rrkabel.smart.R.drawable.ic_on_room_btn);
        } else {
            tv.setText("Turn OFF");
            tv.setTextColor(ContextCompat.getColor(requireContext(), com.rrkabel.smart.R.color.red));
            imageView.setImageResource(com.rrkabel.smart.R.drawable.ic_off_room_btn);
        }
    }

    /**
     * Passes the id and name of the room loaded from AppStorage to the activity's delete dialog.
     */
    private void onDeleteRoomClicked(View view) {
        activity.showDeleteRoomDialog(room.getId(), room.getName());
    }


    /**
     * Runs once the server has removed the device. It unsubscribes the udid, removes its card and
     * deletes it from AppStorage, and only then dismisses the progress dialog.
     */
    private void onRemoveDeviceSuccess(String udid, Dialog progressDialog, String response) {
        try {
            // Keeps the JSONException handler below reachable for the compiler
            if (false) {
                throw (JSONException) null;
            }
            IACEApp.getInstance().getConnectionManager().unsubscribeDevice(udid);
            deviceAdapter.removeThing(udid);
            AppStorage.deleteThing(activity, udid);
            progressDialog.dismiss();
        } catch (JSONException e) {
            Log.d(TAG, e.toString());
            progressDialog.dismiss();
        }
    }

    private void onRemoveDeviceError(String udid, Dialog dialog, VolleyError error) {
        Log.d(TAG, "remove device error = " + error.toString());
        boolean shouldClearMapping = false;
        // Only a ClientError body is parsed; any other failure goes straight to dismissing the
        // dialog.
        if (error instanceof ClientError) {
            String resp = new String(error.networkResponse.data, StandardCharsets.UTF_8);
            // A body that is not JSON, or has no "code" string, lands in the catch and leaves the
            // device in place.
            try {
                // The device is no longer mapped to the user on the server, so drop it locally too
                shouldClearMapping = new JSONObject(resp).getString("code")
                        .equalsIgnoreCase("THING_USER_MAPPING_MISSING");
                if (shouldClearMapping) {
                    IACEApp.getInstance().getConnectionManager().unsubscribeDevice(udid);
                    deviceAdapter.removeThing(udid);
                    AppStorage.deleteThing(activity, udid);
                }
            } catch (JSONException e) {
                Log.e(TAG, e.toString());
            }
        }
        // The dialog is dismissed on every error path, whether or not the device was cleared.
        dialog.dismiss();

    }

    @Override
    public void onResume() {
        super.onResume();
        // Only in device mode does it reload the room and its devices from AppStorage. devices is
        // replaced either way, but the grid is refreshed only if the room is still found.
        if (AppStorage.getThingsViewOption(activity, 0) == 0) {
            room = AppStorage.getNotification(getActivity(), roomId);
            this.devices = AppStorage
                    .getThingsForNotification(activity, roomId);
            if (room != null) {
                deviceAdapter.updateThings(sortDevices(devices));
            }

        }
    }

    @Override
    public void onDeviceOffline(String udid) {
        // Ignored once the activity is finishing or while groups are shown; the null check covers
        // a fragment whose view was never built.
        if (activity != null && !activity.isFinishing())
            if (AppStorage.getThingsViewOption(activity, 0) == 0) {
                if (deviceAdapter != null)
                    deviceAdapter.markOffline(udid);
            }
    }

    @Override
    public void onDeviceOnline(String udid) {
        // Same gating as onDeviceOffline, marking the device card online instead.
        if (activity != null && !activity.isFinishing())
            if (AppStorage.getThingsViewOption(activity, 0) == 0) {
                if (deviceAdapter != null)
                    deviceAdapter.markOnline(udid);
            }
    }

    @Override
    public void refreshDevice(String udid) {
        // Device mode refreshes the device card and option 1 refreshes the group cards; any other
        // stored value updates nothing.
        if (activity != null && !activity.isFinishing())
            if (AppStorage.getThingsViewOption(activity, 0) == 0) {
                if (deviceAdapter != null)
                    deviceAdapter.refreshPowerState(udid);
            }
        if (activity != null && !activity.isFinishing())
            if (AppStorage.getThingsViewOption(activity, 0) == 1) {
                if (groupAdapter != null)
                    groupAdapter.refreshPowerState(udid);
            }
    }


    /**
     * Calls the shared-thing removal endpoint with the activity's session token; whichever
     * callback runs dismisses the caller's dialog.
     */
    public void removeDevice(final String udid, final Dialog dialog) {
        ApiClient.removeSharedThing(activity.getSessionToken(), udid,
                (String response) -> onRemoveDeviceSuccess(udid, dialog, response),
                error -> onRemoveDeviceError(udid, dialog, error));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments it returns before roomId, room, devices and groups are set, leaving
        // them null.
        if (getArguments() == null) {
            return;
        }
        final Bundle bundle = getArguments();
        roomId = bundle.getString("id");
        activity = (UserDashboardActivity) getActivity();
        // Data is loaded only when the activity exists and is not finishing.
        if (activity != null && !activity.isFinishing()) {
            activity.setCurrentFragment(this);
            room = AppStorage.getNotification(getActivity(), roomId);
            this.devices = AppStorage
                    .getThingsForNotification(activity, roomId);
            this.groups = AppStorage.getLocationsByThing(activity, roomId);
        }

    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {

        activity = (UserDashboardActivity) getActivity();

        View rootView = layoutInflater.inflate(com.rrkabel.smart.R.layout.fragment_user_room_dash_board, container, false);
        final ImageView back = rootView.findViewById(com.rrkabel.smart.R.id.fragment_user_room_dash_back_iv);
        back.setOnClickListener((view) -> {
            onBackClicked(view);
        });

        ImageView roomImage = rootView.findViewById(com.rrkabel.smart.R.id.fragment_user_room_dashboard_header_image);
        ImageView delete = rootView.findViewById(com.rrkabel.smart.R.id.user_rooms_card_delete);

        // The room's icon id is used directly as a drawable resource id.
        roomImage.setImageDrawable(ResourcesCompat.getDrawable(getResources(),
                room.getIconId(), null));

        TextView roomName = rootView.findViewById(com.rrkabel.smart.R.id.fragment_user_dashboard_tvSmarthome_textView);
        roomName.setText(room.getName());

        RecyclerView recyclerView = rootView.findViewById(com.rrkabel.smart.R.id.fragment_user_dashboard_recyclerView);
        recyclerView.setLayoutManager(new GridLayoutManager(activity.getApplicationContext(), 2));
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        recyclerView.setItemAnimator(itemAnimator);
        // The device adapter is built before the mode check, so the grid has an adapter either
        // way; in device mode it is rebuilt just below.
        this.deviceAdapter = new UserThingsAdapter(activity, sortDevices(devices));
        recyclerView.setAdapter(deviceAdapter);

        TextView tvNoDevices = rootView.findViewById(com.rrkabel.smart.R.id.fragment_user_room_dashboard_nodevices_textView);

        // The empty label follows the device count even when groups are shown.
        if (this.devices.isEmpty()) {
            tvNoDevices.setVisibility(View.VISIBLE);
        } else {
            tvNoDevices.setVisibility(View.GONE);
        }

        final TextView turnOnOffText = rootView.findViewById(com.rrkabel.smart.R.id.user_thing_turn_on_off_tv);

        final ImageView powerImage = rootView.findViewById(com.rrkabel.smart.R.id.user_things_card_power_imageView);

        // Read once here to set up the initial mode; switchMode re-reads the stored option on each
        // tap instead of using this value.
        final int viewOption = AppStorage.getThingsViewOption(activity, 0);
        final TextView tvOptionButton = rootView.findViewById(com.rrkabel.smart.R.id.user_thing_option_button);
        LinearLayout layoutAllOnOffButton = rootView.findViewById(com.rrkabel.smart.R.id.fragment_user_dashboard_all_btn_on_off_layout);
        LinearLayout groubOnly = rootView.findViewById(com.rrkabel.smart.R.id.fragment_user_things_switcher_layout);
        final TextView mySwitcher = rootView.findViewById(com.rrkabel.smart.R.id.fragment_user_room_my_devices);
        if (viewOption == 0) {
            this.deviceAdapter = new UserThingsAdapter(activity, sortDevices(devices));
            recyclerView.setAdapter(deviceAdapter);
            tvOptionButton.setText(com.rrkabel.smart.R.string.fragment_user_thing_group_only_selection);
            mySwitcher.setText(com.rrkabel.smart.R.string.fragment_user_room_my_devices_tv);
        } else {
            this.groupAdapter = new UserGroupsAdapter(activity, groups);
            recyclerView.setAdapter(groupAdapter);
            tvOptionButton.setText(com.rrkabel.smart.R.string.fragment_user_thing_all_tv);
            mySwitcher.setText(com.rrkabel.smart.R.string.userthings_activity_groups_tv);
        }

        // Each tap on the switcher flips between devices and groups through switchMode.
        groubOnly.setOnClickListener((view) -> {
            switchMode(recyclerView, mySwitcher, tvOptionButton, view);
        });

        layoutAllOnOffButton.setOnClickListener((view) -> {
            toggleAllPower(turnOnOffText, powerImage, view);
        });

        delete.setOnClickListener((view) -> {
            onDeleteRoomClicked(view);
        });

        return rootView;
    }

}
