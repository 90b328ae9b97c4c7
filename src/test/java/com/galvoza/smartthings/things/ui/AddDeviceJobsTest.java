/*
 * Walks the add-device flows screen by screen against a local cloud server and local device
 * servers. Choosing a type loads that mode's instructions from the cloud. Quick mode hands off to
 * home Wi-Fi selection and QuickConnectActivity, while Wi-Fi mode scans for device access points,
 * joins one, binds the device and names it in BindUserActivity. Each step builds the next activity
 * from the intent that StandIns.nextScreen takes from the previous one. Setup clears storage,
 * signs in and registers instructions for both modes of type 13. System properties point the app
 * at the test servers and are cleared after each test.
 */
package com.galvoza.smartthings.things.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.base.AppStorage;
import com.galvoza.db.dbModels.Room;
import com.galvoza.smartthings.user.ui.AddToRoomActivity;
import com.galvoza.smartthings.user.ui.BindUserActivity;
import com.galvoza.smartthings.user.ui.UserDashboardActivity;
import com.galvoza.smartthings.wifi.ui.ScanWiFiActivity;
import com.galvoza.smartthings.wifi.ui.WiFiSelectActivity;
import com.google.android.material.textfield.TextInputLayout;
import com.rrkabel.smart.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.shadows.ShadowWifiManager;

import java.time.Duration;
import java.util.List;

import app.ui.Navigator;
import standin.cloud.CloudServer;
import standin.device.DeviceServer;
import testsupport.StandIns;

/** Adding a device: type, instructions, quick or Wi-Fi mode, binding, quick connect. */
@RunWith(RobolectricTestRunner.class)
public class AddDeviceJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Through the shadow, the tests choose the DHCP info, scan results and connection info that
     * the app sees.
     */
    private final ShadowWifiManager wifi = shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE));
    private CloudServer cloud;
    private String user;

    @Before
    public void setUp() throws Exception {
        cloud = StandIns.start();
        AppStorage.clearUserData(app); // the database outlives the tests before
        // room() uses this signed-in id to file rooms in the cloud.
        user = StandIns.signIn("Ann");
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The happy text holds HTML markup, and the later assertions read "Hold the ... button"
        // without tags. The confirmation text is reused in the toast that refuses an unticked
        // checkbox.
        for (String mode : new String[]{"quick", "wifi"})
            cloud.addInstructions("13", mode, new JSONObject().put("happy", "<b>Hold</b> the " + mode + " button")
                    .put("unhappy", "Unplug it").put("confirmation", "LED blinks").put("video", "https://www.youtube.com/watch?v=g1"));
    }

    @After
    public void tearDown() {
        // Clearing these keeps one test's ports and timeout from carrying over into later tests in
        // the same JVM.
        for (String key : new String[]{"device.port", "esptouch.port", "esptouch.broadcast", "esptouch.timeout"})
            System.clearProperty(key);
    }

    /** From the rooms tab: the geyser's instructions, then on to the home Wi-Fi for quick connect. */
    private AddDeviceActivity geyserInstructions(Intent open) {
        // Taps the gyser tile and then the first entry of the type list. The instructions text
        // fills asynchronously, which is why the helper waits.
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class, open).setup().get();
        add.findViewById(R.id.select_gyser).performClick();
        tapFirst(add.findViewById(R.id.activity_add_device_select_type_rv));
        TextView text = add.findViewById(R.id.activity_add_device_instructions_tv);
        StandIns.idleUntil(() -> text.getText().length() > 0);
        return add;
    }

    @Test
    public void typeInstructionsThenQuickMode() {
        UserDashboardActivity home = Robolectric.buildActivity(UserDashboardActivity.class,
                new Intent(app, UserDashboardActivity.class).putExtra("target_frag", "userroom")).setup().get();
        home.findViewById(R.id.fragment_user_rooms_addNewDevice_imageView).performClick();
        // The rooms tab's add button starts AddDeviceActivity, and its intent is taken and
        // launched here by hand.
        AddDeviceActivity add = geyserInstructions(StandIns.nextScreen(home));
        assertEquals("Hold the quick button", ((TextView) add.findViewById(R.id.activity_add_device_instructions_tv)).getText().toString());
        assertEquals(View.VISIBLE, add.findViewById(R.id.activity_add_device_lottie_animation).getVisibility());
        add.findViewById(R.id.add_device_video_guide_layout).performClick();
        // The video guide opens a view intent instead of playing inside the screen.
        assertEquals(Intent.ACTION_VIEW, shadowOf(add).getNextStartedActivity().getAction());
        add.findViewById(R.id.activity_add_device_confirm_button).performClick();
        // Confirming before the checkbox is ticked is refused with a toast built from the
        // confirmation text, lowercased after "Please".
        assertEquals("Please led blinks", ShadowToast.getTextOfLatestToast());
        ((CheckBox) add.findViewById(R.id.activity_add_device_mode_setup_cb)).setChecked(true);
        add.findViewById(R.id.activity_add_device_confirm_button).performClick();
        Intent next = StandIns.nextScreen(add);
        assertEquals(WiFiSelectActivity.class.getName(), next.getComponent().getClassName());
        // Without the wifi extra the screen sends the user to Wi-Fi selection with QUICK_CONNECT
        // and finishes itself.
        assertEquals("QUICK_CONNECT", next.getStringExtra("intent_reason"));
        assertTrue(add.isFinishing());
    }

    /** Wi-Fi mode (AddDeviceActivity with "wifi", as Retry opens it): scan, bind, name and room. */
    @Test
    public void wifiModeBindsTheScannedDeviceThenNamesIt() throws Exception {
        String room = room("Hall");
        cloud.addDevice(new JSONObject("{udid:'7002',hardware_id:'a1:b2:c3:d4:e5:f7',type:13,ssid:'iot5-13-7002',password:'pw',"
                + "f_ver:'1.0',f_lib_ver:'3',f_cc_ver:'4'}"));
        DeviceServer device = new DeviceServer("7002", new JSONObject());
        device.info().put("model", "M1").put("variant", "V2");
        // startHttp returns the port it bound, and the app reads that port from the device.port
        // property.
        System.setProperty("device.port", String.valueOf(device.startHttp()));
        wifi.setDhcpInfo(dhcp(0x0100007f)); // the device's access point gives 127.0.0.1
        wifi.setScanResults(List.of(ap("Home"), ap("iot5-13-7002"), ap("iot5x"))); // only well-formed iot5 names count

        AddDeviceActivity add = geyserInstructions(new Intent(app, AddDeviceActivity.class).putExtra("wifi", ""));
        assertEquals("Hold the wifi button", ((TextView) add.findViewById(R.id.activity_add_device_instructions_tv)).getText().toString());
        ((CheckBox) add.findViewById(R.id.activity_add_device_mode_setup_cb)).setChecked(true);
        add.findViewById(R.id.activity_add_device_confirm_button).performClick();
        Intent scanIntent = StandIns.nextScreen(add);
        ScanWiFiActivity scan = Robolectric.buildActivity(ScanWiFiActivity.class, scanIntent).setup().get();
        // Runs main-looper work posted within the first second before the scan-results broadcast
        // is delivered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        app.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = scan.findViewById(R.id.activity_wifi_scan_devices_listView);
        // Of the three access points, only the well-formed device name is listed.
        assertEquals(1, list.getAdapter().getCount());
        list.performItemClick(null, 0, 0);
        // The scan screen was built on its own, so its result is handed back to AddDeviceActivity
        // by hand, matched by the intent that started it.
        shadowOf(add).receiveResult(scanIntent, shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
        StandIns.idleUntil(() -> networkCallback(AddDeviceActivity.class) != null);
        // Reports the device's access point network as available, so the screen goes on to reach
        // the device server.
        networkCallback(AddDeviceActivity.class).onAvailable(ShadowNetwork.newInstance(1));

        BindUserActivity bind = Robolectric.buildActivity(BindUserActivity.class, StandIns.nextScreen(add)).setup().get();
        device.stop();
        // Binding recorded the current session id as the device's owner.
        assertEquals(AppStorage.getSessionId(app), device.info().getString("owner"));
        ((EditText) bind.findViewById(R.id.activity_bind_user_appbar_devicename_edittext)).setText("Bath geyser");
        // The first room in the list is the one created above, so the stored roomId must equal it.
        tapFirst(bind.findViewById(R.id.activity_bind_user_selectRoom_recyclerView));
        bind.findViewById(R.id.activity_bind_user_submit_button).performClick();
        Intent next = StandIns.nextScreen(bind);
        assertEquals("WIFI_ADD_REASON", next.getStringExtra("intent_reason"));
        assertEquals("Bath geyser", AppStorage.getThing(app, "7002").getDisplayName());
        assertEquals(room, AppStorage.getThing(app, "7002").getRoomId());
    }

    /** Quick connect: the home Wi-Fi, ESP-Touch to the device in pairing mode, the cloud by MAC, then a room. */
    @Test
    public void quickConnectProvisionsTheDeviceAndPutsItInARoom() throws Exception {
        String room = room("Den");
        cloud.addDevice(new JSONObject("{udid:'7001',hardware_id:'a1:b2:c3:d4:e5:f6',type:13,ssid:'iot5-13-7001',password:'pw',"
                + "f_ver:'1.0',f_lib_ver:'3',f_cc_ver:'4'}"));
        DeviceServer device = new DeviceServer("7001", new JSONObject());
        // The device reports its MAC without separators, and the cloud entry above holds the same
        // address as hardware_id, which is how quick connect finds the device.
        device.info().put("mac", "a1b2c3d4e5f6");
        System.setProperty("esptouch.port", String.valueOf(device.startEsptouch(0)));
        System.setProperty("esptouch.broadcast", "127.0.0.1");
        System.setProperty("esptouch.timeout", "1500");
        // 2412 MHz lies in the 2.4 GHz band, which quick connect accepts.
        onHomeWifi(2412);

        WiFiSelectActivity select = Robolectric.buildActivity(WiFiSelectActivity.class, new Intent(app, WiFiSelectActivity.class)
                .putExtra("intent_reason", "QUICK_CONNECT")).setup().get();
        EditText ssid = select.findViewById(R.id.activity_wifi_select_InputWifiSsid);
        // The SSID field is filled from the connection info that onHomeWifi set.
        StandIns.idleUntil(() -> ssid.getText().length() > 0);
        assertEquals("Home", ssid.getText().toString());
        ((EditText) select.findViewById(R.id.activity_wifi_select_inputWifiPassword_editText)).setText("secret");
        select.findViewById(R.id.activity_wifi_select_connect_button).performClick();
        QuickConnectActivity quick = Robolectric.buildActivity(QuickConnectActivity.class, StandIns.nextScreen(select)).setup().get();

        // The configured-devices dialog appears only after provisioning ends, so the test waits
        // for its list view.
        StandIns.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.dialog_configured_devices_rv) != null);
        device.stop();
        assertEquals("Home", device.info().getString("ssid"));
        // The password that was entered is remembered for its SSID.
        assertEquals("secret", AppStorage.getUserWifiValue(app, "Home"));
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_configured_devices_add_to_room_btn).performClick();
        AddToRoomActivity toRoom = Robolectric.buildActivity(AddToRoomActivity.class, StandIns.nextScreen(quick)).setup().get();
        tapFirst(toRoom.findViewById(R.id.activity_bind_user_selectRoom_recyclerView));
        toRoom.findViewById(R.id.activity_bind_user_submit_button).performClick();
        StandIns.nextScreen(toRoom);
        assertEquals(room, AppStorage.getThing(app, "7001").getRoomId());
    }

    /** Rules: the home Wi-Fi needs a password, a 5 GHz-only network is refused, and Retry offers Wi-Fi mode. */
    @Test
    public void homeWifiRulesThenRetryInWifiMode() {
        // 5180 MHz is a 5 GHz frequency, and it is the only network in the scan, so quick connect
        // has to refuse it.
        onHomeWifi(5180);
        WiFiSelectActivity select = Robolectric.buildActivity(WiFiSelectActivity.class, new Intent(app, WiFiSelectActivity.class)
                .putExtra("intent_reason", "QUICK_CONNECT")).setup().get();
        StandIns.idleUntil(() -> ((TextView) select.findViewById(R.id.activity_wifi_select_InputWifiSsid)).length() > 0);
        // Connecting with an empty password puts the error on the password's input layout.
        select.findViewById(R.id.activity_wifi_select_connect_button).performClick();
        assertEquals(app.getString(R.string.wfs_input_password_err),
                ((TextInputLayout) select.findViewById(R.id.activity_wifi_select_inputLayoutWifiPassword)).getError().toString());

        // Opening QuickConnectActivity directly with credentials reaches the 5 GHz check that the
        // password rule kept the first screen from reaching.
        QuickConnectActivity quick = Robolectric.buildActivity(QuickConnectActivity.class, new Intent(app, QuickConnectActivity.class)
                .putExtra("ssid", "Home").putExtra("password", "secret")).setup().get();
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.app_wifi_5GHz), ((TextView) error.findViewById(R.id.dialog_wifi_error_subtitle)).getText().toString());
        error.findViewById(R.id.dialog_wifi_retry_button).performClick();
        // Retry starts the add flow again with the wifi extra, which selects Wi-Fi mode.
        assertTrue(shadowOf(quick).getNextStartedActivity().hasExtra("wifi"));
    }

    /** Errors: instructions the cloud lacks close the screen; a device that cannot be bound is forgotten. */
    @Test
    public void missingInstructionsAndFailedBinding() throws Exception {
        AddDeviceActivity add = Robolectric.buildActivity(AddDeviceActivity.class, new Intent(app, AddDeviceActivity.class)).setup().get();
        tapFirst(add.findViewById(R.id.activity_add_device_select_type_rv)); // the fan: no instructions
        // A type without instructions in the cloud makes the screen show a toast and finish.
        StandIns.idleUntil(add::isFinishing);
        assertEquals(app.getString(R.string.add_device_activity_failed_to_fetch_instructions), ShadowToast.getTextOfLatestToast());

        cloud.addDevice(new JSONObject("{udid:'7004',hardware_id:'a1:b2:c3:d4:e5:f9',type:13,ssid:'iot5-13-7004',password:'pw',"
                + "f_ver:'1.0',f_lib_ver:'3'}"));
        System.setProperty("device.port", "9"); // nothing answers on the access point
        wifi.setDhcpInfo(dhcp(0x0100007f));
        add = Robolectric.buildActivity(AddDeviceActivity.class, new Intent(app, AddDeviceActivity.class).putExtra("wifi", "")).setup().get();
        // Opening the scan screen with request code 888 and then answering RESULT_OK with a udid
        // and SSID skips the real scan.
        Navigator.openWifiScan(add, 888);
        shadowOf(add).receiveResult(shadowOf(add).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().putExtra("udid", "7004").putExtra("ssid", "iot5-13-7004"));
        StandIns.idleUntil(() -> networkCallback(AddDeviceActivity.class) != null);
        networkCallback(AddDeviceActivity.class).onAvailable(ShadowNetwork.newInstance(1));
        // Binding fails because nothing answers. The test waits for the error dialog, dismisses
        // it, and expects the device not to be stored.
        StandIns.idleUntil(() -> ShadowDialog.getLatestDialog().findViewById(R.id.error_custom_dialog_title) != null);
        Dialog error = ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.error_binding_title), ((TextView) error.findViewById(R.id.error_custom_dialog_title)).getText().toString());
        error.findViewById(R.id.error_custom_dialog_ok_button).performClick();
        assertNull(AppStorage.getThing(app, "7004"));
    }

    /** The phone is on the home Wi-Fi "Home" at this frequency. */
    private void onHomeWifi(int frequency) {
        // Builds a completed connection to "Home" at the given frequency and makes it the only
        // scan result, so the connection info and the scan agree on the band.
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("Home");
        shadowOf(info).setFrequency(frequency);
        shadowOf(info).setRssi(-40);
        shadowOf(info).setSupplicantState(SupplicantState.COMPLETED);
        wifi.setConnectionInfo(info);
        wifi.setDhcpInfo(dhcp(0x0101a8c0));
        ScanResult home = ap("Home");
        home.frequency = frequency;
        wifi.setScanResults(List.of(home));
    }

    /** A room of the user's, in the cloud and on the phone. */
    private String room(String name) {
        String id = cloud.addRoom(user, name, "hall");
        // The room is stored both in the cloud for the signed-in user and on the phone, so the
        // room lists and the cloud both know its id.
        AppStorage.saveRoom(app, new Room(id, name));
        return id;
    }

    /** Taps the first tile of a list (types, rooms). */
    public static void tapFirst(RecyclerView list) {
        // A RecyclerView creates no child views until it is measured and laid out. Forcing an 800
        // by 800 layout creates the first view holder, which would otherwise be null.
        list.measure(0, 0);
        list.layout(0, 0, 800, 800);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
    }

    static ScanResult ap(String ssid) {
        ScanResult result = new ScanResult();
        result.SSID = ssid;
        // The last BSSID digit is the SSID length mod 10, so "Home" ends in 04 and "iot5-13-7002"
        // in 02. Every result starts at 2412 MHz unless the caller changes it.
        result.BSSID = "aa:bb:cc:dd:ee:0" + ssid.length() % 10;
        result.frequency = 2412;
        return result;
    }

    public static DhcpInfo dhcp(int server) {
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = server;
        // Only serverAddress varies between tests, while the phone's own address stays the same.
        dhcp.ipAddress = 0x0200007f;
        return dhcp;
    }

    /** The network request for a device's access point that the screen filed. */
    public static ConnectivityManager.NetworkCallback networkCallback(Class<?> screen) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Keeps callbacks whose class name starts with the screen's name, which matches inner or
        // anonymous classes declared in that screen. Returns null until one is registered.
        return shadowOf(cm).getNetworkCallbacks().stream()
                .filter(c -> c.getClass().getName().startsWith(screen.getName())).findFirst().orElse(null);
    }
}
