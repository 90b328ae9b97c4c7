/*
 * Shows one stored device in a single fragment container and keeps that fragment in step with the
 * device router. onCreate loads the Device and its last stored DeviceState, turns away devices
 * whose type has no dashboard fragment, and opens the requested page. openPage swaps fragments and
 * records the one that receives updates. While resumed, the activity is registered with the
 * router, so state and reachability callbacks land in onDeviceState and onReachable. These post to
 * the main thread, cache the state and forward it to the active fragment, and fragments read the
 * device, its state and the connection mode back through the getters and send commands through
 * applyStatus.
 */
package com.galvoza.smartthings.things.ui;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.Toast;

import ac.dashboard.AcDashboardFragment;
import ac.dashboard.AcMoreOptionFragment;
import app.dashboard.DashboardFragment;
import app.dashboard.ThingSettingsFragment;

import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.base.DeviceBaseActivity;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.rrkabel.smart.R;

import db.ScheduleFragment;
import device.route.DeviceRouter;
import logging.Logger2;

import java.util.Iterator;

import org.json.JSONObject;

/**
 * Host of one device (extra "udid"): opens its dashboard, schedules or settings page (extra
 * "page": 1 schedules, 2 settings, 4 the scenes of a scene-controller component) and passes state
 * from DeviceRouter to the shown fragment.
 */
public class ThingDashboardActivity extends DeviceBaseActivity implements DeviceRouter.StateListener, DeviceRouter.ReachabilityListener, remote.RemoteCallbacks {

    /**
     * The page numbers double as menu item ids, so onOptionsItemSelected can pass an item's id
     * straight to openPage.
     */
    public static final int PAGE_DASHBOARD = 0, PAGE_SCHEDULES = 1, PAGE_SETTINGS = 2, PAGE_MORE = 3, PAGE_SCENES = 4;

    private Device device;
    /**
     * Last known state, replaced by each router callback; isOnline treats null as offline.
     */
    private DeviceState deviceState;
    /**
     * Null until the first openPage, and the update callbacks skip the fragment while it is null.
     */
    private DashboardFragment activeFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String udid = getIntent().getStringExtra("udid");
        // A missing extra skips the lookup, so a missing extra and an unknown udid both end in the
        // check below.
        device = udid == null ? null : AppStorage.getThing(this, udid);
        // A type without a dashboard fragment class is turned away here, which lets openPage and
        // onBackPressed call getActivityClassForType on the type without a null check.
        if (device == null || getActivityClassForType(device.getType()) == null) {
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            // finish() does not stop onCreate, so the return is needed; device stays null, and the
            // lifecycle and menu methods test for that.
            finish();
            return;
        }
        deviceState = AppStorage.getThingInfo(this, udid);
        setTitle(device.getDisplayName());
        FrameLayout container = new FrameLayout(this);
        // The container is built in code and given the id that openPage replaces into, so no
        // layout file is needed.
        container.setId(R.id.activity_dashboard_fragment_container);
        setContentView(container);
        // Any page value without its own branch in openPage, including a missing extra, opens the
        // dashboard.
        openPage(getIntent().getIntExtra("page", PAGE_DASHBOARD));
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Covers the finishing case from onCreate, where device is null.
        if (device == null) return;
        DeviceRouter router = IACEApp.getInstance().getConnectionManager();
        // The listeners are registered before the state request so the reply can reach
        // onDeviceState; onPause removes them again.
        router.registerListeners(device.getUdid(), this, this, null);
        router.requestState(device.getUdid());
    }

    @Override
    protected void onPause() {
        // Removing by udid undoes the registration in onResume, so the paused activity gets no
        // callbacks.
        if (device != null) IACEApp.getInstance().getConnectionManager().removeListeners(device.getUdid());
        super.onPause();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        if (device == null) return false; // finishing: no such device
        menu.add(0, PAGE_SCHEDULES, 0, R.string.dash_menu_schedules);
        menu.add(0, PAGE_SETTINGS, 0, R.string.dash_menu_settings);
        // The extra options entry appears only for devices whose dashboard is the AC fragment.
        if (getActivityClassForType(device.getType()) == AcDashboardFragment.class) {
            menu.add(0, PAGE_MORE, 0, R.string.dash_menu_more);
        }
        if (hasSceneController()) menu.add(0, PAGE_SCENES, 0, R.string.scenes);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every item id reaches openPage, not just the four added above, and ids without a branch
        // there open the dashboard.
        openPage(item.getItemId());
        return true;
    }

    private boolean hasSceneController() {
        // Scans the top-level values of the device config: any value that is an object whose
        // "type" equals scene-controller, in any letter case, counts, while non-object values and
        // objects without a type are skipped.
        JSONObject config = device.getConfigJson();
        for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
            JSONObject component = config.optJSONObject(keys.next());
            if (component != null && component.optString("type").equalsIgnoreCase("scene-controller")) return true;
        }
        return false;
    }

    /** Any page other than the dashboard goes back to the dashboard. */
    @Override
    public void onBackPressed() {
        // A page counts as the dashboard when the active fragment's class is exactly the type's
        // dashboard class; the null test also keeps device from being read when onCreate finished
        // early.
        if (activeFragment != null && activeFragment.getClass() != getActivityClassForType(device.getType())) {
            openPage(PAGE_DASHBOARD);
        } else {
            super.onBackPressed();
        }
    }

    public void openPage(int page) {
        DashboardFragment fragment;
        if (page == PAGE_SCHEDULES) fragment = new ScheduleFragment();
        else if (page == PAGE_SETTINGS) fragment = new ThingSettingsFragment();
        else if (page == PAGE_MORE) fragment = new AcMoreOptionFragment();
        else if (page == PAGE_SCENES) fragment = new app.scenes.switches.SwitchScenesFragment();
        else {
            try {
                // The dashboard class is built through its no-argument constructor; if that fails,
                // the error is logged and the current page stays.
                fragment = getActivityClassForType(device.getType()).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                Logger2.logException(e);
                return;
            }
        }
        // commit() runs the swap later, so the new fragment may not be added when state arrives;
        // the callbacks check isAdded and skip the fragment until then.
        getSupportFragmentManager().beginTransaction().replace(R.id.activity_dashboard_fragment_container, fragment).commit();
        setActiveFragment(fragment);
    }

    /** The fragment that gets the state updates; fragments opening another page set it. */
    public void setActiveFragment(DashboardFragment fragment) {
        activeFragment = fragment;
    }

    public Device getDevice() {
        return device;
    }

    public boolean isOnline() {
        return deviceState != null && deviceState.isAvailable();
    }

    /** False while the phone is joined to the device's own access point (Wi-Fi direct). */
    public boolean isInternetMode() {
        // With no stored SSID there is no access point to join, so this is then always true.
        return device.getSsid() == null || !isConnectedTo(device.getSsid());
    }

    /** In Wi-Fi direct mode the cloud is out of reach, so cloud-side settings are withheld. */
    public boolean isRestrictedMode() {
        return !isInternetMode();
    }

    /** Stops listening to the device before it is reset or removed. */
    public void prepareReset() {
        DeviceRouter router = IACEApp.getInstance().getConnectionManager();
        // Listeners are removed before the subscription is dropped, so no state update reaches the
        // page during the reset.
        router.removeListeners(device.getUdid());
        router.unsubscribeDevice(device.getUdid());
    }

    @Override
    public String getConfigVersion() {
        return device.getConfigVersion();
    }

    @Override
    public int getDeviceType() {
        return device.getType();
    }

    @Override
    public DeviceState getThingModel() {
        return deviceState;
    }

    @Override
    public String getDeviceName() {
        return device.getDisplayName();
    }

    @Override
    public JSONObject readDeviceStatus() {
        // Returns the device's stored config JSON, not deviceState.
        return device.getConfigJson();
    }

    @Override
    public void applyStatus(JSONObject status) {
        IACEApp app = IACEApp.getInstance();
        // The current app time goes with the command, and a successful reply is handled exactly
        // like a pushed update, through onDeviceState.
        app.getConnectionManager().sendCommand(device, status, app.getCurrentTimeMillis(), new DeviceRouter.ResultCallback() {
            @Override
            public void onSuccess(DeviceState state) {
                onDeviceState(device.getUdid(), state);
            }

            @Override
            public void onFailure() {
                // Posted through runOnUiThread so the toast works whichever thread reports the
                // failure.
                runOnUiThread(() -> showToast(R.string.app_server_error, Toast.LENGTH_SHORT));
            }
        });
    }

    @Override
    public void onDeviceState(String udid, DeviceState state) {
        // All work is posted with runOnUiThread, so the cached state and the fragment are touched
        // only on the main thread.
        runOnUiThread(() -> {
            // The cache is updated even when no fragment is added, so isOnline and getThingModel
            // still see the new state.
            deviceState = state;
            if (activeFragment != null && activeFragment.isAdded()) {
                activeFragment.updateDevice(state);
                // state heard from the device itself (its access point, LAN, MQTT): it is there
                if (state.isAvailable()) activeFragment.showOfflineMessage(true, getDeviceName());
            }
        });
    }

    @Override
    public void onReachable(String udid, boolean reachable) {
        runOnUiThread(() -> {
            // The callback carries only a flag, so the state is reloaded from storage for isOnline
            // and getThingModel.
            deviceState = AppStorage.getThingInfo(this, udid);
            if (activeFragment != null && activeFragment.isAdded()) activeFragment.showOfflineMessage(reachable, getDeviceName());
        });
    }

    /** The IR remotes ask their host; the remote dashboard answers. */
    @Override
    public String getRemoteTitle() {
        // When the active page is not a remote, the device name is used instead.
        return activeFragment instanceof remote.RemoteCallbacks ? ((remote.RemoteCallbacks) activeFragment).getRemoteTitle() : getDeviceName();
    }

    @Override
    public void onLongPress(Object source) {
        // Long presses are dropped when the active fragment is not a remote.
        if (activeFragment instanceof remote.RemoteCallbacks) ((remote.RemoteCallbacks) activeFragment).onLongPress(source);
    }
}
