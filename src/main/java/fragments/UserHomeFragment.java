/*
 * Builds the home tab from the host dashboard activity: the activity's device list feeds a
 * two-column device grid, and a group adapter fills a second grid. Status callbacks from the host
 * for online, offline and power refresh are passed on to the adapters, with power refreshes going
 * to both grids. Removing a shared device calls the cloud, then deletes the device from local
 * storage and from the device grid. onCreateView must run first, since the other methods use the
 * fields it sets.
 */
package fragments;

import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.ClientError;
import com.android.volley.VolleyError;
import com.galvoza.base.AppStorage;
import com.galvoza.db.dbModels.Device;
import com.galvoza.smartthings.user.ui.UserDashboardActivity;
import com.rrkabel.smart.R;

import java.nio.charset.StandardCharsets;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;
import app.dashboard2.BaseFragment;
import app.dashboard2.UserGroupsAdapter;
import app.dashboard2.UserThingsAdapter;
import logging.Logger2;

/**
 * The home tab: the user's groups and devices as cards.
 */
public class UserHomeFragment extends BaseFragment {

    private UserDashboardActivity activity;
    private UserThingsAdapter deviceAdapter;
    private UserGroupsAdapter groupAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The host must be a UserDashboardActivity or the cast fails; the session token and the
        // device list are reached through it.
        activity = (UserDashboardActivity) getActivity();
        View view = inflater.inflate(R.layout.fragment_user_home, container, false);
        List<Device> devices = activity.getUserDevices();
        deviceAdapter = new UserThingsAdapter(activity, devices);
        groupAdapter = new UserGroupsAdapter(activity);
        showGrid(view, R.id.fragment_user_home_devices_recyclerView, deviceAdapter);
        showGrid(view, R.id.fragment_user_home_groups_recyclerView, groupAdapter);
        // The no-devices text shows only for an empty list, while the groups heading hides when
        // the group adapter has zero items.
        view.findViewById(R.id.fragment_user_home_nodevices_textView).setVisibility(devices.isEmpty() ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.fragment_user_home_groups_textView).setVisibility(groupAdapter.getItemCount() == 0 ? View.GONE : View.VISIBLE);
        return view;
    }

    private void showGrid(View view, int id, RecyclerView.Adapter<?> adapter) {
        RecyclerView recyclerView = view.findViewById(id);
        // Each grid has two columns.
        recyclerView.setLayoutManager(new GridLayoutManager(activity, 2));
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onDeviceOnline(String udid) {
        deviceAdapter.markOnline(udid);
    }

    @Override
    public void onDeviceOffline(String udid) {
        deviceAdapter.markOffline(udid);
    }

    @Override
    public void refreshDevice(String id) {
        // Both adapters refresh, as the id may appear on a device card and on a group card.
        deviceAdapter.refreshPowerState(id);
        groupAdapter.refreshPowerState(id);
    }

    /**
     * Takes a device shared with the user off their account. It leaves the list on success, or when
     * the cloud answers that the device is no longer mapped to the user.
     */
    public void removeDevice(String udid, Dialog dialog) {
        // The dialog is dismissed on success and on failure alike, so it never stays open after
        // the call.
        ApiClient.removeSharedThing(activity.getSessionToken(), udid, response -> {
            dropDevice(udid);
            dialog.dismiss();
        }, error -> {
            // Any other error keeps the device in the list.
            if (isUnmapped(error)) dropDevice(udid);
            dialog.dismiss();
        });
    }

    private static boolean isUnmapped(VolleyError error) {
        // Only a ClientError (a 4xx answer) is read; a body that isn't JSON, or whose "code"
        // doesn't match ignoring case, counts as not unmapped.
        if (!(error instanceof ClientError)) return false;
        try {
            return new JSONObject(new String(error.networkResponse.data, StandardCharsets.UTF_8))
                    .optString("code").equalsIgnoreCase("THING_USER_MAPPING_MISSING");
        } catch (JSONException e) {
            return false;
        }
    }

    private void dropDevice(String udid) {
        try {
            // A failed storage delete is only logged, and the row leaves the grid either way.
            AppStorage.deleteThing(activity, udid);
        } catch (JSONException e) {
            Logger2.logException(e);
        }
        deviceAdapter.removeThing(udid);
    }
}
