package device.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;

import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.base.MqttClient;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import standin.Broker;
import standin.cloud.CloudServer;
import standin.device.DeviceServer;

@RunWith(RobolectricTestRunner.class)
public class DeviceRouterTest {

    private static final String THING = "{udid:'d1',hardware_id:'aa:bb:cc:dd:ee:ff',type:6,ssid:'Plug-d1',password:'pw',"
            + "f_ver:'1.0',f_lib_ver:'2',f_cc_ver:'4',uat:'tok',internet_info:{ssid:'HomeNet'}}";

    private final IACEApp app = IACEApp.getInstance();
    private final AtomicReference<DeviceState> reported = new AtomicReference<>();
    private final DeviceServer device = new DeviceServer("d1", new JSONObject().put("pow", 0));
    private Device thing;
    private Broker broker;
    private CloudServer cloud;

    public DeviceRouterTest() throws Exception {
    }

    @Before
    public void setUp() throws Exception {
        thing = new Device(new JSONObject(THING));
        AppStorage.saveThing(app, thing);
    }

    @After
    public void tearDown() {
        device.stop();
        if (cloud != null)
            cloud.stop();
        if (broker != null)
            broker.stop();
        for (String key : new String[]{"device.port", "lan.port", "cloud.url"})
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

    private void onWifi(String ssid) {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.serverAddress = 0x0100007f; // 127.0.0.1, little-endian
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    private DeviceRouter router() {
        DeviceRouter router = new DeviceRouter(app);
        router.registerListeners("d1", (udid, state) -> reported.set(state), null, null);
        return router;
    }

    private boolean reportedOn() {
        return reported.get() != null && reported.get().getState().optInt("pow") == 1;
    }

    private static JSONObject on() throws Exception {
        return new JSONObject().put("pow", 1);
    }

    @Test
    public void commandOnTheDeviceAccessPointGoesOverItsHttpApi() throws Exception {
        System.setProperty("device.port", String.valueOf(device.startHttp()));
        onWifi("Plug-d1");
        DeviceRouter router = router();
        AtomicReference<DeviceState> result = new AtomicReference<>();
        router.sendCommand(thing, on(), 1000, new DeviceRouter.ResultCallback() {
            public void onSuccess(DeviceState state) { result.set(state); }
            public void onFailure() { }
        });
        await(() -> result.get() != null);
        assertEquals(1, device.state().getInt("pow"));

        router.requestState("d1");
        await(this::reportedOn);
    }

    @Test
    public void commandOnTheHomeNetworkGoesOverLan() throws Exception {
        System.setProperty("lan.port", String.valueOf(device.startLan(0)));
        onWifi("HomeNet");
        AppStorage.saveThingIp(app, "d1", "127.0.0.1", app.getCurrentTime());
        router().sendCommand(thing, on(), 1000, null);
        await(this::reportedOn);
        assertEquals(1, device.state().getInt("pow"));
    }

    @Test
    public void staleLanIpIsNotUsed() {
        onWifi("HomeNet");
        AppStorage.saveThingIp(app, "d1", "127.0.0.1", app.getCurrentTime() - 11);
        assertNull(router().getLanIp(thing));
    }

    @Test
    public void commandGoesOverMqttWhenConnected() throws Exception {
        broker = Broker.start();
        device.connectMqtt(broker.url());
        DeviceRouter router = router();
        router.setCredentials(Base64.getEncoder().encodeToString((broker.url() + "::u::p").getBytes(StandardCharsets.UTF_8)));
        router.getMqtt().connect();
        await(() -> router.getMqtt().getConnectionStatus() == MqttClient.ConnectionStatus.Connected);
        router.sendCommand(thing, on(), 1000, null);
        await(this::reportedOn);
        assertEquals(1, device.state().getInt("pow"));
    }

    @Test
    public void commandGoesThroughTheCloudWithoutMqtt() throws Exception {
        broker = Broker.start();
        device.connectMqtt(broker.url());
        cloud = new CloudServer(broker.url());
        cloud.start();
        String user = cloud.addAccount("ann@example.com", "5550100", "Ann", "secret");
        cloud.addThing(user, new JSONObject(THING));
        AppStorage.saveSession(app, cloud.openSession(user), "Ann", user);
        System.setProperty("cloud.url", cloud.baseUrl());
        DeviceRouter router = router();
        AtomicReference<DeviceState> result = new AtomicReference<>();
        router.sendCommand(thing, on(), 1000, new DeviceRouter.ResultCallback() {
            public void onSuccess(DeviceState state) { result.set(state); }
            public void onFailure() { }
        });
        await(() -> result.get() != null && device.state().optInt("pow") == 1);

        router.requestState("d1");
        await(this::reportedOn);
    }
}
