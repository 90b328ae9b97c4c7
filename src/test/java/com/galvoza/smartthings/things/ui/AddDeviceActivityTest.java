package com.galvoza.smartthings.things.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.smartthings.user.ui.BindUserActivity;
import com.galvoza.smartthings.wifi.ui.ScanWiFiActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

import java.util.function.BooleanSupplier;

import app.ui.Navigator;
import standin.cloud.CloudServer;
import standin.device.DeviceServer;

@RunWith(RobolectricTestRunner.class)
public class AddDeviceActivityTest {

    private final IACEApp app = IACEApp.getInstance();
    private final CloudServer cloud = new CloudServer(null);
    private final DeviceServer device = new DeviceServer("7002", new JSONObject());

    @After
    public void tearDown() {
        device.stop();
        cloud.stop();
        for (String key : new String[]{"cloud.url", "device.port"})
            System.clearProperty(key);
    }

    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The network request for the device's access point that the activity filed. */
    private ConnectivityManager.NetworkCallback deviceNetworkCallback() {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        return shadowOf(cm).getNetworkCallbacks().stream()
                .filter(c -> c.getClass().getName().startsWith(AddDeviceActivity.class.getName())).findFirst().orElse(null);
    }

    @Test
    public void scannedDeviceIsBoundOverItsAccessPoint() throws Exception {
        cloud.start();
        System.setProperty("cloud.url", cloud.baseUrl());
        String user = cloud.addAccount("ann@example.com", "", "Ann", "pw");
        String session = cloud.openSession(user);
        AppStorage.saveSession(app, session, "Ann", user);
        cloud.addDevice(new JSONObject("{udid:'7002',hardware_id:'a1:b2:c3:d4:e5:f7',type:6,ssid:'iot5-6-7002',password:'pw',"
                + "f_ver:'1.0',f_lib_ver:'3',f_cc_ver:'4'}"));
        device.info().put("model", "M1").put("variant", "V2");
        System.setProperty("device.port", String.valueOf(device.startHttp()));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = 0x0100007f; // 127.0.0.1, little-endian
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        AddDeviceActivity activity = Robolectric.buildActivity(AddDeviceActivity.class).setup().get();
        Navigator.openWifiScan(activity, 888);
        shadowOf(activity).receiveResult(new Intent(activity, ScanWiFiActivity.class), Activity.RESULT_OK,
                new Intent().putExtra("udid", "7002").putExtra("ssid", "iot5-6-7002"));
        await(() -> deviceNetworkCallback() != null);
        deviceNetworkCallback().onAvailable(ShadowNetwork.newInstance(1));

        await(activity::isFinishing);
        assertEquals(session, device.info().getString("owner"));
        assertEquals("M1", AppStorage.getThing(app, "7002").getUserAccessToken());
        Intent added = shadowOf(activity).getNextStartedActivity();
        assertEquals(BindUserActivity.class.getName(), added.getComponent().getClassName());
    }
}
