/*
 * Activity that runs a device group through a single-device dashboard, using the first member as
 * the model for type, config version and config. onCreate builds a DeviceState keyed by the group
 * id from that member's stored state. applyStatus merges each change into that state, sends it to
 * the room connection and to the cloud, then refreshes the active fragment. openPage swaps between
 * the type's dashboard fragment and GroupSettingsFragment in one container, and onBackPressed
 * returns from settings to the dashboard.
 */
package com.galvoza.smartthings.things.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import app.dashboard.DashboardFragment;
import app.dashboard.GroupSettingsFragment;

import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.base.DeviceBaseActivity;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceGroupModel;
import com.galvoza.db.dbModels.DeviceState;
import com.rrkabel.smart.R;

import java.util.List;

import api.ApiClient;
import logging.Logger2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Host of a device group (extra "groupId"): shows the dashboard of its devices' type and sends
 * each command to the whole group; the group state is kept here and stored in the cloud.
 */
public class GroupDashboardActivity extends DeviceBaseActivity {

    private DeviceGroupModel group;
    /**
     * Stands in for the whole group wherever the base class asks about a single device.
     */
    private Device firstDevice;
    /**
     * Owned here rather than read from storage; after onCreate, applyStatus is its only writer.
     */
    private DeviceState groupState;
    private DashboardFragment activeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String groupId = getIntent().getStringExtra("groupId");
        group = groupId == null ? null : AppStorage.getLocation(this, groupId);
        List<Device> devices = group == null ? null : AppStorage.getThingsForGroup(this, groupId);
        // Finishes early when there is no id, no stored group, no members, or no dashboard class
        // for the first member's type, so the code below runs only with a group and a first
        // device.
        if (devices == null || devices.isEmpty() || getActivityClassForType(devices.get(0).getType()) == null) {
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            finish();
            return;
        }
        firstDevice = devices.get(0);
        DeviceState memberState = AppStorage.getThingInfo(this, firstDevice.getUdid());
        try {
            // Marked connected, so the group state counts as reachable; when the member has no
            // stored state, the group starts from {}.
            groupState = new DeviceState(groupId, memberState == null ? null : memberState.getState(), new JSONObject().put("connected", true));
        } catch (JSONException e) {
            Logger2.logException(e);
        }
        setTitle(group.getName());
        FrameLayout container = new FrameLayout(this);
        // The container gets the id that openPage replaces fragments into.
        container.setId(R.id.activity_dashboard_fragment_container);
        setContentView(container);
        openPage(false);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(R.string.dash_menu_settings);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The menu has one item, and any selection opens settings.
        openPage(true);
        return true;
    }

    @Override
    public void onBackPressed() {
        // Back from settings returns to the dashboard, because openPage adds nothing to the back
        // stack.
        if (activeFragment instanceof GroupSettingsFragment) {
            openPage(false);
        } else {
            super.onBackPressed();
        }
    }

    private void openPage(boolean settings) {
        DashboardFragment fragment;
        try {
            // The dashboard class needs a no-argument constructor; a reflective failure is logged
            // and the current page stays.
            fragment = settings ? new GroupSettingsFragment() : getActivityClassForType(getDeviceType()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            Logger2.logException(e);
            return;
        }
        getSupportFragmentManager().beginTransaction().replace(R.id.activity_dashboard_fragment_container, fragment).commit();
        setActiveFragment(fragment);
    }

    public void setActiveFragment(DashboardFragment fragment) {
        activeFragment = fragment;
    }

    public DeviceGroupModel getGroup() {
        return group;
    }

    public void setGroup(DeviceGroupModel group) {
        this.group = group;
    }

    /** A new array of the members' udids on each call. */
    public JSONArray getDeviceIds() {
        JSONArray ids = new JSONArray();
        // Read from storage on each call, so membership changes show up.
        for (Device device : AppStorage.getThingsForGroup(this, group.getId())) {
            ids.put(device.getUdid());
        }
        return ids;
    }

    @Override
    public String getConfigVersion() {
        return firstDevice.getConfigVersion();
    }

    @Override
    public int getDeviceType() {
        return firstDevice.getType();
    }

    @Override
    public DeviceState getThingModel() {
        return groupState;
    }

    @Override
    public String getDeviceName() {
        return group.getName();
    }

    @Override
    public JSONObject readDeviceStatus() {
        return firstDevice.getConfigJson();
    }

    @Override
    public void applyStatus(JSONObject status) {
        long ts = IACEApp.getInstance().getCurrentTimeMillis();
        try {
            // The same app-clock time stamps both the outgoing status and the merged state.
            status.put("ts", ts);
            // Merged first, so the cloud update below carries the change; a JSON failure returns
            // before anything is sent.
            groupState.updateState(status, ts);
        } catch (JSONException e) {
            Logger2.logException(e);
            return;
        }
        // The room's devices get only the changed status, while the cloud gets the full merged
        // state.
        IACEApp.getInstance().getConnectionManager().sendToRoom(group.getId(), status);
        ApiClient.updateGroupState(group.getId(), getSessionToken(), groupState.getState(), false,
                response -> Logger2.debug(response), error -> Logger2.error(error.toString()));
        // A fragment that is not attached is skipped; the change is already kept in groupState.
        if (activeFragment != null && activeFragment.isAdded()) activeFragment.updateDevice(groupState);
    }
}
