package com.galvoza.smartthings.wifi.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.db.dbModels.Device;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

import java.util.function.BooleanSupplier;

import standin.cloud.CloudServer;
import standin.device.DeviceServer;

@RunWith(RobolectricTestRunner.class)
public class ResetInDirectModeActivityTest {

    private static final String THING = "{udid:'7003',hardware_id:'a1:b2:c3:d4:e5:f8',type:6,ssid:'iot5-6-7003',password:'pw',"
            + "f_ver:'1.0',f_lib_ver:'3',f_cc_ver:'4',uat:'tok'}";

    private final IACEApp app = IACEApp.getInstance();
    private final CloudServer cloud = new CloudServer(null);
    private final DeviceServer device = new DeviceServer("7003", new JSONObject());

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

    @Test
    public void deviceIsResetOverItsAccessPointThenUnmapped() throws Exception {
        cloud.start();
        System.setProperty("cloud.url", cloud.baseUrl());
        String user = cloud.addAccount("ann@example.com", "", "Ann", "pw");
        AppStorage.saveSession(app, cloud.openSession(user), "Ann", user);
        cloud.addThing(user, new JSONObject(THING));
        AppStorage.saveThing(app, new Device(new JSONObject(THING)));
        device.info().put("owner", "someone").put("ssid", "Home");
        System.setProperty("device.port", String.valueOf(device.startHttp()));
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = 0x0100007f; // 127.0.0.1, little-endian
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setDhcpInfo(dhcp);

        ResetInDirectModeActivity activity = Robolectric.buildActivity(ResetInDirectModeActivity.class,
                new Intent(app, ResetInDirectModeActivity.class).putExtra("udid", "7003")).setup().get();
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).getNetworkCallbacks().stream()
                .filter(c -> c.getClass().getName().startsWith(ResetInDirectModeActivity.class.getName()))
                .findFirst().get().onAvailable(ShadowNetwork.newInstance(1));

        await(activity::isFinishing);
        assertFalse(device.info().has("owner"));
        assertNull(AppStorage.getThing(app, "7003"));
    }
}
