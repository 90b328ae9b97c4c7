package com.galvoza.smartthings.things.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.rrkabel.smart.R;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;
import java.util.function.BooleanSupplier;

import standin.cloud.CloudServer;
import standin.device.DeviceServer;

@RunWith(RobolectricTestRunner.class)
public class QuickConnectActivityTest {

    private final IACEApp app = IACEApp.getInstance();
    private final CloudServer cloud = new CloudServer(null);
    private final DeviceServer device = new DeviceServer("7001", new JSONObject());

    @After
    public void tearDown() {
        device.stop();
        cloud.stop();
        for (String key : new String[]{"cloud.url", "esptouch.port", "esptouch.broadcast", "esptouch.timeout"})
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

    /** The phone is on the 2.4 GHz home Wi-Fi "Home". */
    private void onHomeWifi() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setFrequency(2412);
        shadowOf(info).setRssi(-40);
        shadowOf(wifi).setConnectionInfo(info);
        ScanResult home = new ScanResult();
        home.SSID = "Home";
        home.BSSID = "aa:bb:cc:dd:ee:ff";
        home.frequency = 2412;
        shadowOf(wifi).setScanResults(Collections.singletonList(home));
    }

    @Test
    public void quickConnectProvisionsTheDeviceAndOffersItForARoom() throws Exception {
        cloud.start();
        System.setProperty("cloud.url", cloud.baseUrl());
        String user = cloud.addAccount("ann@example.com", "", "Ann", "pw");
        AppStorage.saveSession(app, cloud.openSession(user), "Ann", user);
        device.info().put("mac", "a1b2c3d4e5f6");
        cloud.addDevice(new JSONObject("{udid:'7001',hardware_id:'a1:b2:c3:d4:e5:f6',type:6,ssid:'iot5-6-7001',password:'pw',"
                + "f_ver:'1.0',f_lib_ver:'3',f_cc_ver:'4'}"));
        System.setProperty("esptouch.port", String.valueOf(device.startEsptouch(0)));
        System.setProperty("esptouch.broadcast", "127.0.0.1");
        System.setProperty("esptouch.timeout", "1500");
        onHomeWifi();

        Intent intent = new Intent(app, QuickConnectActivity.class).putExtra("ssid", "Home").putExtra("password", "secret");
        Robolectric.buildActivity(QuickConnectActivity.class, intent).setup();

        await(() -> {
            Dialog dialog = ShadowDialog.getLatestDialog();
            return dialog != null && dialog.findViewById(R.id.dialog_configured_devices_rv) != null;
        });
        assertEquals("Home", device.info().getString("ssid"));
        assertNotNull(AppStorage.getThing(app, "7001"));
        assertEquals("secret", AppStorage.getUserWifiValue(app, "Home"));
    }
}
