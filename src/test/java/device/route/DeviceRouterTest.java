/*
 * These Robolectric tests check three DeviceRouter rules: a LAN address saved too long ago is not
 * returned, a mesh command whose group is not stored still reaches the cloud, and a disconnect for
 * an unknown udid adds nothing to storage. Before each test, setUp saves device d1, whose home
 * network is HomeNet, to AppStorage.
 */
package device.route;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiInfo;

import testsupport.StandIns;

/** The route rules the dashboards' job tests do not reach (the routes themselves run in DashboardJobsTest). */
@RunWith(RobolectricTestRunner.class)
public class DeviceRouterTest {

    /**
     * internet_info's ssid matches the Wi-Fi SSID that staleLanIpIsNotUsed sets, so the phone
     * looks to be on the device's network.
     */
    private static final String THING = "{udid:'d1',hardware_id:'aa:bb:cc:dd:ee:ff',type:6,ssid:'Plug-d1',password:'pw',"
            + "f_ver:'1.0',f_lib_ver:'2',f_cc_ver:'4',uat:'tok',internet_info:{ssid:'HomeNet'}}";

    private final IACEApp app = IACEApp.getInstance();
    private Device thing;

    @Before
    public void setUp() throws Exception {
        thing = new Device(new JSONObject(THING));
        AppStorage.saveThing(app, thing);
    }

    @Test
    public void staleLanIpIsNotUsed() {
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID("HomeNet");
        shadowOf(wifi).setConnectionInfo(info);
        // The address is saved 11 units of getCurrentTime earlier; getLanIp gives null for it even
        // on the right network.
        AppStorage.saveThingIp(app, "d1", "127.0.0.1", app.getCurrentTime() - 11);
        assertNull(new DeviceRouter(app).getLanIp(thing));
    }

    /** A mesh device whose group is not stored, with no MQTT client: the command goes through the cloud. */
    @Test
    public void meshCommandWithoutItsGroupGoesThroughTheCloud() throws Exception {
        String user = StandIns.signIn("Ann");
        // This copy of THING gets udid m1 and mesh id m9; no group for m9 is saved.
        JSONObject mesh = new JSONObject(THING).put("udid", "m1").put("mesh_id", "m9").put("mesh_supported", true);
        // cloud is set here because signIn has already called StandIns.start().
        StandIns.cloud.addThing(user, mesh);
        boolean[] answered = new boolean[1];
        new DeviceRouter(app).sendCommand(new Device(mesh), new JSONObject("{pow:1}"), app.getCurrentTime(), new DeviceRouter.ResultCallback() {
            @Override
            public void onSuccess(DeviceState state) {
                answered[0] = true;
            }

            @Override
            public void onFailure() {
            }
        });
        // onFailure does nothing, so a failed send shows up only as this wait timing out.
        assertTrue(StandIns.idleUntil(() -> answered[0]));
        // The cloud's state for m1 now holds pow 1, so the command went through the server.
        assertEquals(1, StandIns.cloud.state("m1").optInt("pow"));
    }

    @Test
    public void disconnectOfADeviceNoLongerStoredIsIgnored() {
        // The udid "gone" was never saved; the assert checks that the disconnect did not create a
        // record for it.
        new DeviceRouter(app).markDisconnected("gone", app.getCurrentTime(), false);
        assertNull(AppStorage.getThing(app, "gone"));
    }
}
