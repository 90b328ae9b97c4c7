/*
 * Covers a device's Wi-Fi setup and removal under Robolectric, with a CloudServer and a
 * DeviceServer serving HTTP on a local port. setUp signs in and stores the thing from THING on the
 * server and in AppStorage. It also grants location permission and points the app at the device
 * through the device.port property and the Wi-Fi DHCP info; tearDown stops the device and clears
 * that property. joined sets which network the phone is on. The captured network callback's
 * onAvailable or onUnavailable decides whether the device's access point was reached. Each flow is
 * followed screen by screen, building every next activity from the intent the previous one
 * started.
 */
package com.galvoza.smartthings.wifi.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static com.galvoza.smartthings.things.ui.AddDeviceJobsTest.dhcp;
import static com.galvoza.smartthings.things.ui.AddDeviceJobsTest.networkCallback;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.galvoza.base.AppStorage;
import com.galvoza.base.ConnectAndConfigureActivity;
import com.galvoza.base.ThingConnectActivity;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.galvoza.smartthings.user.ui.AddToRoomActivity;
import com.galvoza.smartthings.user.ui.UserDashboardActivity;
import com.rrkabel.smart.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.time.Duration;

import standin.cloud.CloudServer;
import standin.device.DeviceServer;
import testsupport.StandIns;

/** A device's Wi-Fi: home Wi-Fi, Wi-Fi direct, and removal through the cloud or its access point. */
@RunWith(RobolectricTestRunner.class)
public class WifiJobsTest {

    /**
     * The udid matches the DeviceServer's id, and the ssid matches the access point that joined()
     * reports when the phone is on the device's network.
     */
    private static final String THING = "{udid:'7003',hardware_id:'a1:b2:c3:d4:e5:f8',type:13,ssid:'iot5-13-7003',password:'pw',"
            + "f_ver:'1.0',f_lib_ver:'3',f_cc_ver:'4',uat:'tok',is_primary_user:true}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built per test with the same udid as THING and an empty initial JSON; its HTTP port is
     * picked in setUp by startHttp.
     */
    private final DeviceServer device = new DeviceServer("7003", new JSONObject());
    private CloudServer cloud;
    private String user;

    @Before
    public void setUp() throws Exception {
        cloud = StandIns.start();
        AppStorage.clearUserData(app); // the database outlives the tests before
        user = StandIns.signIn("Bea");
        cloud.addThing(user, new JSONObject(THING));
        AppStorage.saveThing(app, new Device(new JSONObject(THING)));
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // startHttp returns the port it bound. The property is set before any screen is built, so
        // every screen created afterwards finds the device there.
        System.setProperty("device.port", String.valueOf(device.startHttp()));
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp(0x0100007f)); // the device: 127.0.0.1
    }

    @After
    public void tearDown() {
        device.stop();
        // Clearing the property keeps one test's value, such as the "9" set in
        // refusedResetAndUnmappedDevice, from reaching the next.
        System.clearProperty("device.port");
    }

    /** The phone's Wi-Fi connection: the home network or the device's access point. */
    private void joined(String ssid) {
        // SupplicantState.COMPLETED marks the association as finished rather than in progress,
        // alongside the SSID.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    private WiFiSelectActivity wifiSelect(Intent open) {
        WiFiSelectActivity select = Robolectric.buildActivity(WiFiSelectActivity.class, open).setup().get();
        EditText ssid = select.findViewById(R.id.activity_wifi_select_InputWifiSsid);
        // The SSID field is expected to be filled from the phone's current network, which joined()
        // set beforehand; waiting for text keeps the test from pressing buttons before the screen
        // has read it.
        StandIns.idleUntil(() -> ssid.getText().length() > 0);
        return select;
    }

    /** Home, the device's quick actions: remove, yes; the screen that removes it. */
    private Intent removeFromHome() {
        ActivityController<UserDashboardActivity> screen = Robolectric.buildActivity(UserDashboardActivity.class).setup();
        UserDashboardActivity home = screen.get();
        // Running the main looper lets the dashboard finish loading its list, so the more-options
        // view of the device card exists.
        shadowOf(Looper.getMainLooper()).idle();
        // Screens started while the dashboard set itself up are cleared, so nextScreen returns the
        // one the removal starts.
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.activityUserThingsAdapterMoreOption).performClick();
        // The first dialog is the quick actions; choosing remove opens a confirmation dialog,
        // which is answered yes on the next line.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_device_quick_actions_removeThisDevice_relativeLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.settings_fragment_reset_dialog_yes).performClick();
        Intent next = StandIns.nextScreen(home);
        screen.pause().stop(); // covered by the next screen
        return next;
    }

    /** After binding (add reason): Wi-Fi direct to the device; later, from its settings, the home Wi-Fi (update reason). */
    @Test
    public void wifiDirectThenHomeWifiFromSettings() throws Exception {
        // Joining Home first makes the select screen pre-fill Home, so the Wi-Fi direct button is
        // pressed with a network already shown.
        joined("Home");
        WiFiSelectActivity add = wifiSelect(new Intent(app, WiFiSelectActivity.class)
                .putExtra("intent_reason", "WIFI_ADD_REASON").putExtra("udid", "7003"));
        add.findViewById(R.id.activity_wifi_select_wifiDirect_button).performClick();
        SkipConnectActivity connect = Robolectric.buildActivity(SkipConnectActivity.class, StandIns.nextScreen(add)).setup().get();
        joined("iot5-13-7003");
        // Reporting the network as available stands for the phone having reached the device's
        // access point, after joined switched the SSID to it.
        networkCallback(ThingConnectActivity.class).onAvailable(ShadowNetwork.newInstance(1));
        ThingDashboardActivity dash = Robolectric.buildActivity(ThingDashboardActivity.class, StandIns.nextScreen(connect)).setup().get();
        assertEquals("Wi-Fi direct", ((TextView) dash.findViewById(R.id.fragment_dash_actionbar_textView)).getText().toString());
        dash.findViewById(R.id.fragment_geyser_dashboard_btnPower_linearLayout).performClick();
        // The power tap reaches the device over the access point; the wait ends once its state
        // shows pow 1, and the assert makes a timeout fail plainly.
        StandIns.idleUntil(() -> device.state().optInt("pow") == 1);
        assertEquals(1, device.state().optInt("pow"));

        // Switching back to Home before the update makes the new select screen pre-fill Home,
        // which reappears below as the ssid extra.
        joined("Home");
        dash.openPage(ThingDashboardActivity.PAGE_SETTINGS);
        // The settings page builds its views after openPage, so the edit icon is waited for before
        // it is clicked.
        StandIns.idleUntil(() -> dash.findViewById(R.id.fragment_settings_wifi_edit_icon) != null);
        dash.findViewById(R.id.fragment_settings_wifi_edit_icon).performClick();
        WiFiSelectActivity update = wifiSelect(StandIns.nextScreen(dash));
        ((EditText) update.findViewById(R.id.activity_wifi_select_inputWifiPassword_editText)).setText("secret");
        update.findViewById(R.id.activity_wifi_select_connect_button).performClick();
        Intent homeWifi = StandIns.nextScreen(update);
        assertEquals(ConnectAndConfigureActivity.class.getName(), homeWifi.getComponent().getClassName());
        assertEquals("7003", homeWifi.getStringExtra("udid"));
        assertEquals("Home", homeWifi.getStringExtra("ssid"));
    }

    /** On the Wi-Fi entry screen after binding (add reason): the home Wi-Fi with this password, then the device's access point. */
    private ConnectAndConfigureActivity homeWifiOverAccessPoint(String password) {
        // Tells the DeviceServer which network and password it can join and which broker to reach
        // afterwards; the "wrong" password in deviceDoesNotComeOnline therefore keeps it offline.
        device.homeWifi("Home", "secret", StandIns.broker.url());
        joined("Home");
        WiFiSelectActivity add = wifiSelect(new Intent(app, WiFiSelectActivity.class)
                .putExtra("intent_reason", "WIFI_ADD_REASON").putExtra("udid", "7003"));
        ((EditText) add.findViewById(R.id.activity_wifi_select_inputWifiPassword_editText)).setText(password);
        add.findViewById(R.id.activity_wifi_select_connect_button).performClick();
        // The configure screen is built from the intent the connect button started, carrying the
        // Wi-Fi chosen on the select screen.
        ConnectAndConfigureActivity connect = Robolectric.buildActivity(ConnectAndConfigureActivity.class, StandIns.nextScreen(add)).setup().get();
        joined("iot5-13-7003");
        networkCallback(ThingConnectActivity.class).onAvailable(ShadowNetwork.newInstance(1));
        return connect;
    }

    /** The device gets the home Wi-Fi over its own access point, joins it and comes online; then a room, as after quick connect. */
    @Test
    public void homeWifiOverTheAccessPointThenARoom() throws Exception {
        ConnectAndConfigureActivity connect = homeWifiOverAccessPoint("secret");
        Intent next = StandIns.nextScreen(connect);
        assertEquals(AddToRoomActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(app.getString(R.string.activity_connect_and_configure_success, "Home"), ShadowToast.getTextOfLatestToast());
        // The device itself, the local thing and, below, the server record must all end up showing
        // Home.
        assertEquals("Home", device.info().getString("ssid"));
        assertEquals("Home", AppStorage.getThing(app, "7003").getInternetSsid());
        // String.valueOf turns a missing internet_info into "null", so the comparison only
        // succeeds once the server holds exactly {"ssid":"Home"}.
        assertTrue(StandIns.idleUntil(() -> "{\"ssid\":\"Home\"}".equals(String.valueOf(cloud.thing("7003").opt("internet_info"))))); // kept by a sync
    }

    /** Errors: with a wrong password the device never comes online; when the check's time runs out, E005 and back to the Wi-Fi setup. */
    @Test
    public void deviceDoesNotComeOnline() {
        ConnectAndConfigureActivity connect = homeWifiOverAccessPoint("wrong");
        // The countdown text appears only once the online check starts, so the layout assertion
        // waits for it.
        StandIns.idleUntil(() -> connect.getTimerText().length() > 0);
        View timer = connect.findViewById(R.id.activity_connect_configure_check_timer_tv);
        ViewGroup row = (ViewGroup) timer.getParent();
        assertTrue(timer.getLeft() > row.getChildAt(row.indexOfChild(timer) - 1).getRight()); // "Check 59", not "Check59"
        // Advancing the main looper by 61 seconds lets the check's timer run out without real
        // waiting, which brings up the Wi-Fi error dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.unable_to_configure), ((TextView) error.findViewById(R.id.dialog_wifi_error_title)).getText().toString());
        assertTrue(((TextView) error.findViewById(R.id.dialog_wifi_error_subtitle)).getText().toString()
                .contains(app.getString(R.string.activity_connect_and_configure_error3_1)));
        error.findViewById(R.id.dialog_wifi_ok_button).performClick();
        // OK on the error returns to Wi-Fi setup with the add reason, so the user can enter the
        // Wi-Fi again.
        assertEquals("WIFI_ADD_REASON", StandIns.nextScreen(connect).getStringExtra("intent_reason"));
    }

    /** Online, the device's removal goes through the cloud unmaps it and tells it to reset, polled until gone. */
    @Test
    public void removeThroughTheCloudFromQuickActions() throws Exception {
        // An owner marks the device as bound; its removal is proven below when the key disappears.
        device.info().put("owner", "someone").put("ssid", "Home");
        device.connectMqtt(StandIns.broker.url());
        // A local state with connected:true makes the app treat the device as online, so the
        // removal intent is used to open ResetFromCloudActivity.
        AppStorage.saveDeviceState(app, new DeviceState("7003", new JSONObject(), new JSONObject("{connected:true,ts:1}")));
        ResetFromCloudActivity reset = Robolectric.buildActivity(ResetFromCloudActivity.class, removeFromHome()).setup().get();
        assertEquals(UserDashboardActivity.class.getName(), StandIns.nextScreen(reset).getComponent().getClassName());
        assertEquals(app.getString(R.string.remove_device_success), ShadowToast.getTextOfLatestToast());
        assertNull(AppStorage.getThing(app, "7003"));
        assertFalse(cloud.things(user).containsKey("7003"));
        // The device drops its owner only after the reset message arrives over MQTT, which can be
        // later than the screen finishing, hence the wait.
        StandIns.idleUntil(() -> !device.info().has("owner"));
        assertFalse(device.info().has("owner"));
    }

    /** Offline, the device's removal goes over its access point: the device resets, then the cloud unmaps it. */
    @Test
    public void offlineDeviceIsResetOverItsAccessPoint() throws Exception {
        device.info().put("owner", "someone");
        // No online state is saved here, so the device counts as offline and the removal intent is
        // used to open the access-point reset screen.
        ResetInDirectModeActivity reset = Robolectric.buildActivity(ResetInDirectModeActivity.class, removeFromHome()).setup().get();
        // The access point becomes reachable, letting the screen reset the device directly before
        // unmapping it on the server.
        networkCallback(ResetInDirectModeActivity.class).onAvailable(ShadowNetwork.newInstance(1));
        assertEquals(UserDashboardActivity.class.getName(), StandIns.nextScreen(reset).getComponent().getClassName());
        assertFalse(device.info().has("owner"));
        assertNull(AppStorage.getThing(app, "7003"));
        assertFalse(cloud.things(user).containsKey("7003"));
    }

    /** Errors: the device's access point is out of reach (E002, back to the Wi-Fi setup; reset: dialog, then home). */
    @Test
    public void accessPointOutOfReach() {
        Intent open = new Intent(app, SkipConnectActivity.class).putExtra("udid", "7003");
        SkipConnectActivity connect = Robolectric.buildActivity(SkipConnectActivity.class, open).setup().get();
        // onUnavailable stands for the device's access point not being found.
        networkCallback(ThingConnectActivity.class).onUnavailable();
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.unable_to_connect), ((TextView) error.findViewById(R.id.dialog_wifi_error_title)).getText().toString());
        error.findViewById(R.id.dialog_wifi_ok_button).performClick();
        assertEquals("WIFI_ADD_REASON", StandIns.nextScreen(connect).getStringExtra("intent_reason"));

        open = new Intent(app, ResetInDirectModeActivity.class).putExtra("udid", "7003");
        ResetInDirectModeActivity reset = Robolectric.buildActivity(ResetInDirectModeActivity.class, open).setup().get();
        // The reset screen gets the same outcome from its own network callback, and shows a
        // different dialog layout from the connect error.
        networkCallback(ResetInDirectModeActivity.class).onUnavailable();
        error = ShadowDialog.getLatestDialog();
        assertEquals("Unable to connect", ((TextView) error.findViewById(R.id.error_custom_dialog_title)).getText().toString());
        error.findViewById(R.id.error_custom_dialog_ok_button).performClick();
        assertEquals(UserDashboardActivity.class.getName(), StandIns.nextScreen(reset).getComponent().getClassName());
        // A failed reset leaves the thing stored locally, so the device stays in the user's list.
        assertNotNull(AppStorage.getThing(app, "7003"));
    }

    /** Errors: a device that refuses the reset keeps its place; one the cloud no longer maps counts as removed. */
    @Test
    public void refusedResetAndUnmappedDevice() throws Exception {
        // This overrides the port set in setUp; tearDown clears it after the test.
        System.setProperty("device.port", "9"); // nothing answers on the access point
        Intent open = new Intent(app, ResetInDirectModeActivity.class).putExtra("udid", "7003");
        // The controller is not kept; the outcome is read from the latest dialog.
        Robolectric.buildActivity(ResetInDirectModeActivity.class, open).setup();
        networkCallback(ResetInDirectModeActivity.class).onAvailable(ShadowNetwork.newInstance(1));
        StandIns.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        assertEquals("Reset failed", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.error_custom_dialog_subtitle)).getText().toString());
        // After the refused reset the server still maps the device to the user.
        assertTrue(cloud.things(user).containsKey("7003"));

        cloud.things(user).remove("7003"); // removed from another phone
        // callingActivity set to "Settings" opens the cloud reset as if started from the device's
        // settings.
        open = new Intent(app, ResetFromCloudActivity.class).putExtra("udid", "7003").putExtra("callingActivity", "Settings");
        ResetFromCloudActivity reset = Robolectric.buildActivity(ResetFromCloudActivity.class, open).setup().get();
        // Since the server no longer maps the device, the screen treats it as removed: it returns
        // home and deletes the local thing.
        assertEquals(UserDashboardActivity.class.getName(), StandIns.nextScreen(reset).getComponent().getClassName());
        assertNull(AppStorage.getThing(app, "7003"));
    }
}
