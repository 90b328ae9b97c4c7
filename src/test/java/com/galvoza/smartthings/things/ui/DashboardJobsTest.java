/*
 * Drives the app end to end under Robolectric. Most tests sign a user in, register things in the
 * cloud with a DeviceServer holding each one's state, and set the phone's Wi-Fi so the app reaches
 * the device by one of four routes: its own network, the home LAN, an unreachable broker, or MQTT.
 * The test then starts at the splash screen, taps home's card and works the dashboard. Taps go
 * through screen(), find() and clickable(), which look in the showing dialog first. Assertions
 * poll device state or views with StandIns.idleUntil. The open helpers set shared fields (user,
 * role, device, top, dash, devices) that later steps read, and tearDown disconnects MQTT, stops
 * every server and clears the port properties.
 */
package com.galvoza.smartthings.things.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import com.galvoza.base.AppStorage;
import com.google.android.material.textfield.TextInputLayout;
import com.galvoza.base.MqttClient;
import com.galvoza.db.AppDatabase;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.IACEApp;
import com.galvoza.smartthings.user.ui.ShareDeviceActivity;
import com.galvoza.smartthings.user.ui.SplashActivity;
import com.galvoza.smartthings.user.ui.UserDashboardActivity;
import com.galvoza.smartthings.wifi.ui.ResetFromCloudActivity;
import com.galvoza.smartthings.wifi.ui.ResetInDirectModeActivity;
import com.galvoza.smartthings.wifi.ui.SkipConnectActivity;
import com.rrkabel.smart.R;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import ac.dashboard.AcDashboardFragment;
import standin.device.DeviceServer;
import testsupport.StandIns;

/** The device dashboards' jobs, from home through the dashboard's controls to the device stand-in and back. */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {

    /**
     * An air conditioner of type 7 with power, a temperature range of 16 to 30, a three-step fan
     * speed labelled low/mid/high, and two modes labelled cool and dry. Tests find "mid" and tap
     * "dry" through these labels. The text uses single quotes and unquoted keys, which the lenient
     * org.json parser accepts. The string ends in four closing braces, and
     * acMoreOptionsAndScenesReachTheDevice replaces exactly those braces to splice in extra config
     * entries and settings.
     */
    private static final String AC = "{udid:'a1',hardware_id:'AA:BB:CC:00:00:A1',type:7,password:'p',firmware:'1.0',"
            + "f_lib_ver:'2',f_cc_ver:'4',ssid:'iot-7-a1',name:'Hall AC',uat:'tok',internet_info:{ssid:'HomeNet'},config:{"
            + "pow:{type:'power'},temp:{type:'temperature',values:{min:16,max:30}},fspd:{type:'fanSpeed',values:{min:1,max:3},"
            + "labels:{'1':'low','2':'mid','3':'high'}},mode:{type:'mode',values:[1,2],labels:{'1':'cool','2':'dry'}}}}";

    /**
     * A fan of type 5 whose access point is iot-5-f1, with speed 1 to 5, modes breeze/turbo, timer
     * presets keyed by seconds (3600 and 7200), and a toggle labelled Led. Tests tap these labels
     * and expect the matching keys and values on the device.
     */
    private static final String FAN = "{udid:'f1',hardware_id:'AA:BB:CC:00:00:F1',type:5,password:'p',firmware:'1.0',f_lib_ver:'2',"
            + "f_cc_ver:'4',ssid:'iot-5-f1',name:'Bed fan',uat:'tok',config_ver:'1',internet_info:{ssid:'HomeNet'},config:{"
            + "pow:{type:'power'},fspd:{type:'fanSpeed',values:{min:1,max:5}},mode:{type:'mode',values:[1,2],labels:{'1':'breeze',"
            + "'2':'turbo'}},timer:{type:'timer',labels:{'3600':'1h','7200':'2h'}},led:{type:'toggle',label:'Led'}}}";

    /**
     * A fan with a master power and three components. The fan component has its own power, speed 1
     * to 4 and a 3600-second preset. The dimmer d1 has no label, so tests find its row by the text
     * "d1". The light l1 is labelled Lamp. The thing has no internet_info.
     */
    private static final String FAN_PARTS = "{udid:'c1',hardware_id:'AA:BB:CC:00:00:C1',type:5,password:'p',firmware:'1.0',f_lib_ver:'2',"
            + "ssid:'iot-5-c1',name:'Den fan',config_ver:'1',config:{pow:{type:'power',value:'master'},components:["
            + "{type:'fan',name:'fan',label:'Fan',config:{pow:{type:'power'},spd:{type:'fanSpeed',values:{min:1,max:4}},"
            + "timer:{type:'timer',labels:{'3600':'1h'}}}},{type:'dimmer',name:'d1',config:{pow:{type:'power'}}},"
            + "{type:'light',name:'l1',label:'Lamp',config:{pow:{type:'power'}}}]}}";

    /**
     * A switchboard of type 4. It has a board-wide timer with a 7200-second preset and four
     * components: switch s1 (Lamp), dimmer d1, a fan with speed 1 to 4, and curtain c1 (Blind),
     * whose "Open" control the LAN test expects to send action 1.
     */
    private static final String BOARD = "{udid:'s4',hardware_id:'AA:BB:CC:00:00:B4',type:4,password:'p',firmware:'1.0',f_lib_ver:'2',"
            + "f_cc_ver:'4',ssid:'iot-4-s4',name:'Hall board',config_ver:'1',internet_info:{ssid:'HomeNet'},config:{pow:{type:'power'},"
            + "timer:{type:'timer',label:'Board timer',labels:{'7200':'2h'}},components:[{type:'switch',name:'s1',label:'Lamp'},"
            + "{type:'dimmer',name:'d1'},{type:'fan',name:'fan',label:'Fan',config:{pow:{type:'power'},spd:{type:'fanSpeed',"
            + "values:{min:1,max:4}}}},{type:'curtain',name:'c1',label:'Blind'}]}}";

    /**
     * A power strip of type 10 whose two outlets, o1 labelled TV and o2 labelled Radio, have only
     * a name and label, with no type or config.
     */
    private static final String STRIP = "{udid:'p1',hardware_id:'AA:BB:CC:00:00:D1',type:10,password:'p',firmware:'1.0',f_lib_ver:'2',"
            + "ssid:'iot-10-p1',name:'Desk strip',config_ver:'1',config:{pow:{type:'power'},components:[{name:'o1',label:'TV'},"
            + "{name:'o2',label:'Radio'}]}}";

    /**
     * String replace is case-sensitive, so only the udid and ssid change from f1 to g1; every copy
     * keeps hardware_id AA:BB:CC:00:00:F1. The group helpers derive g2 and g3 by replacing "g1"
     * and "one" again, so those substrings must stay in this text.
     */
    private static final String FAN_ONE = FAN.replace("f1", "g1").replace("Bed fan", "Fan one");

    /**
     * The same Application serves as context for the database, storage and shadows throughout a
     * test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every DeviceServer a test created, in creation order. tearDown stops each one, and group
     * tests check all of them or the first two.
     */
    private final List<DeviceServer> devices = new ArrayList<>();
    /**
     * The server the test drives. deviceHas reads its state, and openFromHome starts its HTTP or
     * LAN listener.
     */
    private DeviceServer device;
    /**
     * The activity whose window screen() searches when no dialog shows. Helpers move it to each
     * new screen they open.
     */
    private Activity top;
    private ThingDashboardActivity dash;
    private String user;
    /**
     * addDevice reads this value when it registers a thing, so a test must change it before the
     * call it should affect. openGrouping leaves it at 0 for every device added after that point.
     */
    private int role = 2; // the user's role on the device: 2 owner, 0 shared with

    @Before
    public void forgetEarlierTests() {
        // renameWithoutTheCloudIsQueuedAndShown reads the pending request at index 0, which holds
        // only because every table starts empty here.
        AppDatabase.getInstance(app).clearAllTables(); // the database outlives a test's app
    }

    @After
    public void tearDown() {
        // The app singleton outlives each test, so its connection manager is reached through
        // IACEApp. It may hold no MQTT client if nothing connected.
        MqttClient mqtt = IACEApp.getInstance().getConnectionManager().getMqtt();
        if (mqtt != null) mqtt.disconnect(); // else this app's client hears the next tests' devices
        // This also stops servers a test already stopped, such as those in the offline and
        // unreachable-reset tests.
        devices.forEach(DeviceServer::stop);
        // These properties steer the app to a device's HTTP and LAN ports. Left set, they would
        // send the next test's app to a server that has stopped.
        for (String key : new String[]{"device.port", "lan.port"}) System.clearProperty(key);
        StandIns.start(); // the cloud's address again
    }

    private void signIn() {
        // Both permissions are granted before any screen starts, so the app's checks pass without
        // a prompt. Android needs fine location before it reports the Wi-Fi SSID that openFromHome
        // uses to pick the route.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.ACCESS_FINE_LOCATION);
        // The returned user keys every later cloud call, such as addThing, addRoom, addGroup,
        // things and groups.
        user = StandIns.signIn("Ann");
    }

    /** The thing in the cloud for the user (in the user's role); its stand-in, on MQTT when online. */
    private DeviceServer addDevice(JSONObject thing, String state, boolean online) throws Exception {
        // The thing goes into the user's cloud list before the app starts, so the splash screen
        // loads it with the account.
        StandIns.cloud.addThing(user, thing);
        // Records the user's role for this udid; the shared-user tests depend on role 0 here.
        StandIns.cloud.things(user).put(thing.getString("udid"), role);
        // The server starts from the given state, and deviceHas compares against it until commands
        // change it.
        DeviceServer server = new DeviceServer(thing.getString("udid"), new JSONObject(state));
        // Offline servers skip the broker, so the app can reach them only through startHttp or
        // startLan.
        if (online) server.connectMqtt(StandIns.broker.url());
        devices.add(server);
        return server;
    }

    /** The app from its start (SplashActivity, which loads the account) to home. */
    private UserDashboardActivity startApp() {
        // setupActivity takes the splash screen through its lifecycle, and StandIns.nextScreen
        // returns the intent it started. Home is built from that intent so its extras carry over.
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        return Robolectric.buildActivity(UserDashboardActivity.class, StandIns.nextScreen(splash)).setup().get();
    }

    /**
     * The thing in the user's room; the phone on Wi-Fi ssid: the device's own network (its HTTP API), the home
     * network (LAN), "cloud" (the broker out of reach), else MQTT. The app starts and home taps the card.
     */
    private void openFromHome(String thingJson, String state, boolean online, String ssid) throws Exception {
        // Sign-in, the thing, the room, Wi-Fi and stored addresses all come before startApp,
        // because the app picks the route to the device when it loads.
        signIn();
        JSONObject thing = new JSONObject(thingJson);
        String udid = thing.getString("udid");
        device = addDevice(thing, state, online);
        // Putting the thing in the room gives home a card to tap and gives the dashboard the
        // "Hall" label the first test checks.
        StandIns.cloud.addRoom(user, "Hall", "living", udid);
        if (ssid != null) onWifi(ssid);
        // For "cloud", the stored MQTT info, encoded in Base64, points at port 1 on the loopback
        // address, so the broker is out of reach while the device itself stays online.
        if ("cloud".equals(ssid))
            AppStorage.saveMi(app, Base64.getEncoder().encodeToString("tcp://127.0.0.1:1::u::p".getBytes(StandardCharsets.UTF_8)));
        // Only when the phone's SSID equals the thing's own ssid does the app get the device's
        // HTTP port, through the device.port property.
        if (thing.getString("ssid").equals(ssid)) System.setProperty("device.port", String.valueOf(device.startHttp()));
        if ("HomeNet".equals(ssid)) {
            // With port 0, startLan binds a port the system chooses, and the property passes the
            // returned number to the app.
            System.setProperty("lan.port", String.valueOf(device.startLan(0)));
            AppStorage.saveThingIp(app, udid, "127.0.0.1", Long.MAX_VALUE / 2);
        }
        UserDashboardActivity home = startApp();
        // Robolectric does not launch the activity a click starts. The dashboard is therefore
        // built from the intent the card's click left behind.
        home.findViewById(R.id.user_things_fragment_thing_cv).performClick();
        // The dashboard becomes both the activity screen() searches and the one the tests read
        // views from.
        top = dash = Robolectric.buildActivity(ThingDashboardActivity.class, StandIns.nextScreen(home)).setup().get();
    }

    private void onWifi(String ssid) {
        // The shadow WifiManager reports whatever connection info is set on it, so the app reads
        // ssid as the current network.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        shadowOf(wifi).setConnectionInfo(info);
        DhcpInfo dhcp = new DhcpInfo();
        // DhcpInfo stores IPv4 addresses as little-endian ints, so 0x7f in the low byte is the
        // first octet.
        dhcp.serverAddress = 0x0100007f; // 127.0.0.1
        shadowOf(wifi).setDhcpInfo(dhcp);
    }

    /**
     * Throws if id is missing or is not a TextView, which fails the test at that line.
     */
    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** The first shown view under root with text that can be tapped (itself or its row). */
    private static View find(View root, String text) {
        // Defaults to tappable, so text in a view nobody can click, such as a status line, is not
        // matched.
        return find(root, text, true);
    }

    /**
     * A depth-first search in child order that returns the first match, or null. Any view that is
     * not VISIBLE cuts off its whole subtree, so hidden rows and pages are never matched. A
     * TextView matches only on its exact full text. For example, "1 h 0 min" does not match "1 h".
     */
    private static View find(View root, String text, boolean tappable) {
        if (root.getVisibility() != View.VISIBLE) return null;
        // When tappable is set, a text match also needs a clickable view at or above it; otherwise
        // the search goes on into later siblings.
        if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && (!tappable || clickable(root) != null)) return root;
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            View found = find(((ViewGroup) root).getChildAt(i), text, tappable);
            if (found != null) return found;
        }
        return null;
    }

    /** The showing dialog's views, else the dashboard's. */
    private View screen() {
        // Only the most recently created dialog is checked. Once it is dismissed, lookups fall
        // back to the top activity's window.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : top.getWindow().getDecorView();
    }

    /** Taps what shows text (or the row holding it). */
    private void tap(String text) {
        // Waits until the text is both shown and clickable, since views can appear after
        // background work. It then looks the view up again, because the tree may have been rebuilt
        // while waiting. If the wait gives up, find returns null and the tap throws, which fails
        // the test.
        StandIns.idleUntil(() -> clickable(find(screen(), text)) != null);
        clickable(find(screen(), text)).performClick();
    }

    /**
     * Climbs from view to its parents until one has a click listener or is a CompoundButton, since
     * switches toggle on click without a listener. It returns null at the window root, whose
     * parent is not a View, or when view is null.
     */
    private static View clickable(View view) {
        while (view != null && !view.hasOnClickListeners() && !(view instanceof CompoundButton)) view = view.getParent() instanceof View ? (View) view.getParent() : null;
        return view;
    }

    /**
     * Compares text forms, so the int 25 matches a stored 25, and a nested object must match the
     * device's JSON text exactly, key order included. A missing key reads as "null".
     */
    private boolean deviceHas(String key, Object value) {
        return StandIns.idleUntil(() -> String.valueOf(value).equals(String.valueOf(device.state().opt(key))));
    }

    /**
     * Polls the view's text rather than reading it once, because state from the device arrives
     * after the dashboard is drawn.
     */
    private static boolean shows(Activity a, int id, Predicate<String> text) {
        return StandIns.idleUntil(() -> text.test(text(a, id)));
    }

    @Test
    public void homeOpensTheDashboardOfTheDevicesType() throws Exception {
        // With no Wi-Fi set and the device on the broker, the dashboard opens in internet mode,
        // reaching the device over MQTT.
        openFromHome(AC, "{pow:1,temp:24}", true, null);
        // The fragment chosen for the container follows the thing's type, here 7.
        assertTrue(dash.getSupportFragmentManager().findFragmentById(R.id.activity_dashboard_fragment_container) instanceof AcDashboardFragment);
        assertEquals("Hall AC", text(dash, R.id.fragment_dash_actionBar_view_deviceName));
        assertEquals("Hall", text(dash, R.id.fragment_dash_actionBar_view_Label_textView));
        assertEquals("Internet", text(dash, R.id.fragment_dash_actionbar_textView));
        assertEquals(View.GONE, dash.findViewById(R.id.dashFragmentOfflineViewFilter).getVisibility());
        // Internet mode -> Wi-Fi direct: the app joins the device's own network
        dash.findViewById(R.id.fragment_dash_actionBar_view_wifiAction_layout).performClick();
        assertEquals(SkipConnectActivity.class.getName(), StandIns.nextScreen(dash).getComponent().getClassName());
        assertTrue(dash.isFinishing());
    }

    @Test
    public void deviceGoingOfflineCoversTheDashboard() throws Exception {
        openFromHome(AC, "{pow:1,temp:24}", true, null);
        StandIns.idleUntilAnswered(); // a sync answered after the device left would bring back its cloud state
        // The server leaves the broker, which the dashboard reports as the device going offline.
        device.stop();
        assertTrue(StandIns.idleUntil(() -> dash.findViewById(R.id.dashFragmentOfflineViewFilter).getVisibility() == View.VISIBLE));
        assertEquals("Not connected to Hall AC", text(dash, R.id.window_offline_repeat_textView));
    }

    @Test
    public void acControlsReachTheDeviceOverMqtt() throws Exception {
        openFromHome(AC, "{pow:1,temp:24,fspd:2,mode:1}", true, null);
        assertTrue(shows(dash, R.id.fragment_ac_dashboard_temp_editText, "24°C"::equals));
        // One step up from 24 stays inside the 16 to 30 range, so the device must end at 25.
        dash.findViewById(R.id.fragment_ac_dashboard_tempIncrease_button).performClick();
        assertTrue(deviceHas("temp", 25));
        assertTrue(shows(dash, R.id.fragment_ac_dashboard_temp_editText, "25°C"::equals));
        assertTrue(shows(dash, R.id.ac_dash_speed_tv, "mid"::equals));
        // "dry" is the label of mode value 2 in the config, so tapping it must set mode 2.
        tap("dry");
        assertTrue(deviceHas("mode", 2));
        // Power starts at 1, so one click turns it off, and the off text then shows.
        dash.findViewById(R.id.fragment_ac_dashboard_powerLayout).performClick();
        assertTrue(deviceHas("pow", 0));
        assertTrue(StandIns.idleUntil(() -> dash.findViewById(R.id.fragment_ac_dashboard_powerOff_textView).getVisibility() == View.VISIBLE));
    }

    @Test
    public void acMoreOptionsAndScenesReachTheDevice() throws Exception {
        // Adds a swing toggle, an extra with values 1 and 2 labelled eco and full, an on-timer and
        // a scene list to the config. It also adds stored settings whose scene s1 (Sleep) sets
        // temp 26 and mode 1.
        openFromHome(AC.replace("}}}}", "}},swing:{type:'toggle',label:'swing'},adj:{type:'extra',label:'power',values:[1,2],"
                + "labels:{'1':'eco','2':'full'}},ontimer:{type:'timer',label:'On timer'},scene:{type:'scene',label:'Scenes',"
                + "labels:{s1:'Sleep'}}},settings:{scene:{s1:{label:'Sleep',states:[{temp:26,mode:1}]}}}}"), "{pow:1,temp:24}", true, null);
        // Tapping the scene's label sends it; the device then holds scene as an object whose value
        // is the scene key s1.
        tap("Sleep");
        assertTrue(StandIns.idleUntil(() -> device.state().has("scene")));
        assertEquals("s1", device.state().getJSONObject("scene").getString("value"));
        // A long-click on the scene's label opens its editor. find already ensured the text is in
        // a tappable row.
        find(screen(), "Sleep").performLongClick();
        ((EditText) screen().findViewById(R.id.dialog_ac_scene_sceneName_edt)).setText("Night");
        // One step up from the scene's stored 26 gives the 27 the device must receive after
        // saving.
        screen().findViewById(R.id.dialog_ac_scene_temp_plus).performClick();
        screen().findViewById(R.id.dialog_device_config_ac_saveChanges_button).performClick();
        assertTrue(StandIns.idleUntil(() -> device.state().toString().contains("\"temp\":27")));
        // the cloud keeps the edit where the next sync gives it to the AC
        assertTrue(new Device(StandIns.cloud.thing("a1")).getSettings().toString().contains("Night"));

        // The More page holds the swing, extra and timer controls used below.
        shadowOf(dash).clickMenuItem(ThingDashboardActivity.PAGE_MORE);
        tap("Swing");
        assertTrue(deviceHas("swing", 1));
        // The extra opens a choice of its labels. "full" picks value 2, which is sent only after
        // "Done".
        tap("power");
        tap("full");
        tap("Done");
        assertTrue(deviceHas("adj", 2));
        tap("On timer");
        screen().findViewById(R.id.dialog_switch_timer_set_relativeLayout).performClick(); // 0 h 0 min
        assertEquals("Select a time", ShadowToast.getTextOfLatestToast());
        ((NumberPicker) screen().findViewById(R.id.dialog_switch_timer_number_picker_hour)).setValue(1);
        screen().findViewById(R.id.dialog_switch_timer_set_relativeLayout).performClick();
        assertTrue(deviceHas("ontimer", 3600));
        tap("On timer");
        // Resetting the timer sends 0, which clears it.
        screen().findViewById(R.id.dialog_switch_timer_reset_relativeLayout).performClick();
        assertTrue(deviceHas("ontimer", 0));
    }

    @Test
    public void fanControlsReachTheDeviceOverItsAccessPoint() throws Exception {
        // Offline and on the thing's own ssid, so openFromHome started the device's HTTP API and
        // the dashboard talks to it directly.
        openFromHome(FAN, "{pow:1,fspd:2,mode:1}", false, "iot-5-f1");
        assertEquals("Wi-Fi direct", text(dash, R.id.fragment_dash_actionbar_textView));
        assertTrue(shows(dash, R.id.fragment_fan_dashboard_speed_textView, "Speed 2"::equals));
        // The offline cover must stay hidden even though the device never joined the broker.
        assertTrue(StandIns.idleUntil(() -> dash.findViewById(R.id.dashFragmentOfflineViewFilter).getVisibility() == View.GONE));
        // One step up from speed 2 gives 3, inside the config's 1 to 5.
        dash.findViewById(R.id.fragment_fan_dashboard_SpeedIncrease_button).performClick();
        assertTrue(deviceHas("fspd", 3));
        assertTrue(shows(dash, R.id.fragment_fan_dashboard_speed_textView, "Speed 3"::equals));
        tap("turbo");
        assertTrue(deviceHas("mode", 2));
        // The "1 h" preset sends timer 3600, the preset's key in seconds.
        tap("1 h");
        assertTrue(deviceHas("timer", 3600));
        // The Led toggle starts off, so one tap sets led to 1.
        tap("Led");
        assertTrue(deviceHas("led", 1));
        // Wi-Fi direct -> internet: the dashboard opens again in internet mode
        dash.findViewById(R.id.fragment_dash_actionBar_view_wifiAction_layout).performClick();
        // The new dashboard intent carries the same udid.
        assertEquals("f1", StandIns.nextScreen(dash).getStringExtra("udid"));
        assertTrue(dash.isFinishing());
    }

    /** The control in the component row showing label: its n-th view. */
    private View part(String label, int n) {
        StandIns.idleUntil(() -> find(screen(), label, false) != null);
        return ((ViewGroup) find(screen(), label, false).getParent()).getChildAt(n);
    }

    private static void slide(View bar, int to) {
        ((SeekBar) bar).setProgress(to);
        shadowOf((SeekBar) bar).getOnSeekBarChangeListener().onStopTrackingTouch((SeekBar) bar);
    }

    @Test
    public void fanComponentsReachTheDeviceAndAreRenamed() throws Exception {
        // Online over MQTT. Each component's state is a nested object keyed by its name.
        openFromHome(FAN_PARTS, "{pow:1,fan:{pow:1,spd:2},d1:{pow:1,dim:40},l1:{pow:1}}", true, null);
        // Lamp's power starts at 1, so clicking its switch must leave l1 as exactly {"pow":0}.
        part("Lamp", 1).performClick();
        assertTrue(deviceHas("l1", "{\"pow\":0}"));
        // The dimmer row's slider is the second child of the row's grandparent. Sliding it to 70
        // replaces dim while pow stays 1.
        slide(((ViewGroup) part("d1", 0).getParent().getParent()).getChildAt(1), 70);
        assertTrue(deviceHas("d1", "{\"pow\":1,\"dim\":70}"));
        // The fan's slider sits one level deeper than the dimmer's. Speed 3 is inside its 1 to 4
        // range.
        slide(((ViewGroup) ((ViewGroup) part("Fan", 0).getParent().getParent()).getChildAt(1)).getChildAt(0), 3);
        assertTrue(deviceHas("fan", "{\"pow\":1,\"spd\":3}"));
        // The component's preset merges timer 3600 into the fan object without dropping pow or
        // spd.
        tap("1 h");
        assertTrue(deviceHas("fan", "{\"pow\":1,\"spd\":3,\"timer\":3600}"));
        // "Timer" opens the custom timer dialog. Two hours are sent as 7200 and replace the
        // earlier 3600.
        tap("Timer");
        ((NumberPicker) screen().findViewById(R.id.dialog_switch_timer_number_picker_hour)).setValue(2);
        screen().findViewById(R.id.dialog_switch_timer_set_relativeLayout).performClick();
        assertTrue(deviceHas("fan", "{\"pow\":1,\"spd\":3,\"timer\":7200}"));
        // Tapping a component's label opens the rename dialog rather than a control.
        tap("Lamp");
        ((EditText) screen().findViewById(R.id.dialog_component_name_et)).setText("Porch");
        screen().findViewById(R.id.dialog_component_name_update_action_btn).performClick();
        assertTrue(StandIns.idleUntil(() -> find(dash.getWindow().getDecorView(), "Porch") != null));
        // The cloud keeps component names in user_config, keyed by component name rather than by
        // label.
        assertEquals("Porch", StandIns.cloud.thing("c1").getJSONObject("user_config").getString("l1"));
    }

    @Test
    public void switchboardControlsReachTheDeviceOverTheLan() throws Exception {
        // Offline on the home network, so commands go to the LAN listener at the address
        // openFromHome stored.
        openFromHome(BOARD, "{pow:1,s1:{pow:0},d1:{pow:1,dim:20},fan:{pow:1,spd:1}}", false, "HomeNet");
        // s1 starts off, so clicking its switch must leave it exactly {"pow":1}.
        part("Lamp", 1).performClick();
        assertTrue(deviceHas("s1", "{\"pow\":1}"));
        part("Lamp", 2).performClick();
        ((NumberPicker) screen().findViewById(R.id.dialog_switch_timer_number_picker_hour)).setValue(1);
        screen().findViewById(R.id.dialog_switch_timer_set_relativeLayout).performClick();
        assertTrue(deviceHas("s1", "{\"pow\":1,\"timer\":3600}"));
        // The row then shows the running timer as hours and minutes.
        assertTrue(StandIns.idleUntil(() -> find(screen(), "1 h 0 min") != null));
        slide(((ViewGroup) part("d1", 0).getParent().getParent()).getChildAt(1), 70);
        assertTrue(deviceHas("d1", "{\"pow\":1,\"dim\":70}"));
        slide(((ViewGroup) ((ViewGroup) part("Fan", 0).getParent().getParent()).getChildAt(1)).getChildAt(0), 3);
        assertTrue(deviceHas("fan", "{\"pow\":1,\"spd\":3}"));
        // The curtain's "Open" control sends action 1 at the top level of the state.
        tap("Open");
        assertTrue(deviceHas("action", 1));
        // The board-wide preset sets timer at the top level, not inside a component.
        tap("2 h");
        assertTrue(deviceHas("timer", 7200));
        // The countdown text cannot be tapped, so the search turns tappable off.
        assertTrue(StandIns.idleUntil(() -> find(screen(), "2 h 0 min", false) != null));
        tap("2 h"); // the running preset again: off
        assertTrue(deviceHas("timer", 0));
        tap("Lamp");
        ((EditText) screen().findViewById(R.id.dialog_component_name_et)).setText("Desk");
        screen().findViewById(R.id.dialog_component_name_update_action_btn).performClick();
        assertTrue(StandIns.idleUntil(() -> find(dash.getWindow().getDecorView(), "Desk") != null));
        assertEquals("Desk", StandIns.cloud.thing("s4").getJSONObject("user_config").getString("s1"));
    }

    @Test
    public void powerStripOutletsReachTheDeviceThroughTheCloud() throws Exception {
        // Online on the broker, but the app's MQTT info points at port 1 on the loopback address,
        // so commands must go through the cloud.
        openFromHome(STRIP, "{pow:1,o1:{pow:0},o2:{pow:1}}", true, "cloud");
        part("TV", 1).performClick();
        assertTrue(deviceHas("o1", "{\"pow\":1}"));
        part("TV", 2).performClick();
        ((NumberPicker) screen().findViewById(R.id.dialog_switch_timer_number_picker_hour)).setValue(2);
        screen().findViewById(R.id.dialog_switch_timer_set_relativeLayout).performClick();
        // On this route the timer reaches the outlet as the string "7200", and deviceHas compares
        // that exact text.
        assertTrue(deviceHas("o1", "{\"pow\":1,\"timer\":\"7200\"}"));
        assertTrue(StandIns.idleUntil(() -> find(screen(), "2 h 0 min") != null));
        assertTrue(((Switch) part("TV", 1)).isChecked()); // the timer merged into the outlet's state
        tap("TV");
        ((EditText) screen().findViewById(R.id.dialog_component_name_et)).setText("Telly");
        screen().findViewById(R.id.dialog_component_name_update_action_btn).performClick();
        assertTrue(StandIns.idleUntil(() -> find(dash.getWindow().getDecorView(), "Telly") != null));
        assertEquals("Telly", StandIns.cloud.thing("p1").getJSONObject("user_config").getString("o1"));
    }

    private void openSettings() {
        // The settings page loads after the menu click, so the helper waits for its device
        // information view.
        shadowOf(dash).clickMenuItem(ThingDashboardActivity.PAGE_SETTINGS);
        StandIns.idleUntil(() -> dash.findViewById(R.id.fragment_settings_device_information_textView) != null);
    }

    private void rename(String name) {
        // The rename dialog's edit text and update button are read through screen(), so they come
        // from the dialog, not the dashboard.
        dash.findViewById(R.id.fragment_settings_change_device_name_rl).performClick();
        ((EditText) screen().findViewById(R.id.dialog_change_device_name_edittext)).setText(name);
        screen().findViewById(R.id.dialog_change_device_name_update_button).performClick();
    }

    @Test
    public void settingsShowTheDeviceRenameShareAndSetUpItsWifi() throws Exception {
        // The rssi of -50 in the device state is what the quality line must show as "Good".
        openFromHome(AC, "{pow:1,rssi:-50}", true, null);
        openSettings();
        assertEquals("Hall AC - a1", text(dash, R.id.fragment_settings_device_information_textView));
        assertEquals("HomeNet", text(dash, R.id.fragment_settings_wifi_information_text));
        assertTrue(shows(dash, R.id.fragment_settings_wifi_quality_information_text, "Good"::equals));
        dash.findViewById(R.id.fragment_settings_wifi_refresh_icon).performClick();
        // The refresh click shows the waiting text at once; the quality returns to "Good" only
        // after the device answers.
        assertEquals("Refreshing…", text(dash, R.id.fragment_settings_wifi_quality_information_text));
        assertTrue(shows(dash, R.id.fragment_settings_wifi_quality_information_text, "Good"::equals));
        rename("Study AC");
        assertTrue(shows(dash, R.id.fragment_settings_device_information_textView, "Study AC - a1"::equals));
        // A rename reaches the cloud's thing name as well as the settings line.
        assertEquals("Study AC", StandIns.cloud.thing("a1").getString("name"));
        dash.findViewById(R.id.fragment_settings_share_device_rl).performClick();
        assertEquals(ShareDeviceActivity.class.getName(), StandIns.nextScreen(dash).getComponent().getClassName());
        dash.findViewById(R.id.fragment_settings_wifi_edit_icon).performClick();
        // The Wi-Fi edit icon starts a screen whose intent carries the reason
        // "WIFI_UPDATE_REASON".
        assertEquals("WIFI_UPDATE_REASON", StandIns.nextScreen(dash).getStringExtra("intent_reason"));
    }

    @Test
    public void renameWithoutTheCloudIsQueuedAndShown() throws Exception {
        openFromHome(AC, "{pow:1}", true, null);
        openSettings();
        // Port 1 on the loopback address makes later cloud calls fail.
        System.setProperty("cloud.url", "http://127.0.0.1:1/api"); // the cloud is out of reach
        rename("Study AC");
        assertTrue(shows(dash, R.id.fragment_settings_device_information_textView, "Study AC - a1"::equals));
        // The failed rename is stored as a pending request of type update_thing_name, and a sync
        // is scheduled to send it later.
        assertEquals("update_thing_name", AppDatabase.getInstance(app).getPendingRequestDao().getAll().get(0).getType());
        assertTrue(IACEApp.getInstance().isPendingSyncScheduled(app));
        // The stored thing already shows the new name before the cloud has it.
        assertEquals("Study AC", AppStorage.getThing(app, "a1").getDisplayName());
    }

    @Test
    public void sharedUserRemovesTheDevice() throws Exception {
        // Role 0 makes the user a shared user of the AC, so settings offer removal instead of
        // reset.
        role = 0;
        openFromHome(AC, "{pow:1}", true, null);
        openSettings();
        dash.findViewById(R.id.fragment_settings_remove_device_rl).performClick();
        screen().findViewById(R.id.fragment_shared_device_remove_device_yes_button).performClick();
        assertEquals(UserDashboardActivity.class.getName(), StandIns.nextScreen(dash).getComponent().getClassName());
        // Removal drops the thing from local storage and from the user's cloud list, then returns
        // home.
        assertEquals(null, AppStorage.getThing(app, "a1"));
        assertTrue(StandIns.cloud.things(user).isEmpty());
    }

    /**
     * Clicks reset and confirms, then returns the intent the dashboard started. Tests check which
     * screen it targets or build that screen from it.
     */
    private Intent reset() {
        dash.findViewById(R.id.fragment_settings_reset_relativelayout).performClick();
        screen().findViewById(R.id.settings_fragment_reset_dialog_yes).performClick();
        return StandIns.nextScreen(dash);
    }

    @Test
    public void resetGoesThroughTheCloudToTheDevice() throws Exception {
        openFromHome(AC, "{pow:1}", true, null);
        // The owner is recorded on the device, and a reset through the cloud must remove it.
        device.info().put("owner", user);
        openSettings();
        // The reset screen does its work when set up from the returned intent.
        Robolectric.buildActivity(ResetFromCloudActivity.class, reset()).setup();
        assertTrue(StandIns.idleUntil(() -> !device.info().has("owner")));
        assertTrue(StandIns.cloud.things(user).isEmpty());
    }

    @Test
    public void resetOfAnUnreachableDeviceGoesOverItsOwnNetwork() throws Exception {
        openFromHome(AC, "{pow:1}", true, null);
        openSettings();
        device.stop();
        // Waits until stored state marks the AC offline, because the reset screen is chosen from
        // that state.
        StandIns.idleUntil(() -> !AppStorage.getThing(app, "a1").isOnline());
        assertEquals(ResetInDirectModeActivity.class.getName(), reset().getComponent().getClassName());
    }

    /** Two fans of the user in a group; the app starts and home taps the group's card. */
    private GroupDashboardActivity openGroupFromHome() throws Exception {
        signIn();
        // Both fans are online. device is the first, g1, named "Fan one".
        device = addDevice(new JSONObject(FAN_ONE), "{pow:1,mode:1}", true);
        addDevice(new JSONObject(FAN_ONE.replace("g1", "g2").replace("one", "two")), "{pow:1,mode:1}", true);
        // The udids become the cloud group's members, in the order given.
        return openGroupFromHome("Fans", "g1", "g2");
    }

    /** The user's group of the devices; the app starts and home taps the group's card. */
    private GroupDashboardActivity openGroupFromHome(String name, String... udids) {
        StandIns.cloud.addGroup(user, name, udids);
        UserDashboardActivity home = startApp();
        // Home shows the group as its own card, and the group dashboard is built from the intent
        // that card starts.
        home.findViewById(R.id.activtityUserGroupAdapterCv).performClick();
        GroupDashboardActivity group = Robolectric.buildActivity(GroupDashboardActivity.class, StandIns.nextScreen(home)).setup().get();
        // Group screens become the top, so taps and dialog lookups search their window.
        top = group;
        return group;
    }

    @Test
    public void groupCommandReachesEveryDevice() throws Exception {
        GroupDashboardActivity group = openGroupFromHome();
        assertEquals("Fans", text(group, R.id.fragment_dash_actionBar_view_deviceName));
        // One tap on the group's mode label must set mode 2 on every fan in devices.
        tap("turbo");
        for (DeviceServer fan : devices) assertTrue(StandIns.idleUntil(() -> fan.state().optInt("mode") == 2));
    }

    /** ACs with a room temperature reading, in a group: the group's dashboard is the AC dashboard. */
    @Test
    public void acGroupWithARoomTemperatureOpens() throws Exception {
        signIn();
        // Inserts a room-temperature metric before the mode entry of the AC config.
        String ac = AC.replace("mode:{", "rt:{type:'metric',label:'Room Temperature'},mode:{");
        device = addDevice(new JSONObject(ac), "{pow:1,temp:24,rt:27}", true);
        // The second AC differs only in udid and name, so both report the same room temperature of
        // 27.
        addDevice(new JSONObject(ac.replace("a1", "a2").replace("Hall AC", "Den AC")), "{pow:1,temp:24,rt:27}", true);
        GroupDashboardActivity group = openGroupFromHome("ACs", "a1", "a2");
        assertTrue(group.getSupportFragmentManager().findFragmentById(R.id.activity_dashboard_fragment_container) instanceof AcDashboardFragment);
    }

    @Test
    public void groupIsRenamedLosesADeviceAndIsDeleted() throws Exception {
        GroupDashboardActivity group = openGroupFromHome();
        String id = group.getGroup().getId();
        // Menu item 0 opens the group's settings page, whose edit icon appears after it loads.
        shadowOf(group).clickMenuItem(0);
        StandIns.idleUntil(() -> group.findViewById(R.id.fragment_settings_group_edit_icon) != null);
        group.findViewById(R.id.fragment_settings_group_edit_icon).performClick();
        ((EditText) screen().findViewById(R.id.dialog_change_device_name_edittext)).setText("Kids fans");
        screen().findViewById(R.id.dialog_change_device_name_update_button).performClick();
        assertTrue(shows(group, R.id.fragment_settings_group_name_tv, "Kids fans"::equals));
        ((View) part("Fan two", 0).getParent().getParent()).findViewById(R.id.view_remove_device_from_group_remove_Iv).performClick();
        screen().findViewById(R.id.fragment_shared_device_remove_device_yes_button).performClick();
        assertTrue(StandIns.idleUntil(() -> find(group.getWindow().getDecorView(), "Fan two", false) == null));
        // After removal the cloud group lists only g1.
        assertEquals("[\"g1\"]", StandIns.cloud.groups(user).get(id).getJSONArray("udids").toString());
        group.findViewById(R.id.fragment_group_setting_delete_group_Rl).performClick();
        screen().findViewById(R.id.fragment_shared_device_remove_device_yes_button).performClick();
        // Deleting the group leaves it and goes home, and the cloud then holds no groups.
        assertEquals(UserDashboardActivity.class.getName(), StandIns.nextScreen(group).getComponent().getClassName());
        assertTrue(StandIns.cloud.groups(user).isEmpty());
    }

    /**
     * Fan one and, of the user's other devices, a fan (offered), an AC and a fan shared with the user (not offered);
     * from fan one's settings Grouping opens.
     */
    private GroupingActivity openGrouping() throws Exception {
        signIn();
        // Only this fan and its g3 copy support a group topic, inserted into the JSON before
        // f_lib_ver.
        String fan = FAN_ONE.replace("f_lib_ver", "group_topic_supported:true,f_lib_ver");
        device = addDevice(new JSONObject(fan), "{pow:1,mode:1}", true);
        // Fan two lacks the group-topic flag but is still offered.
        // groupingMakesAGroupThatHomeShowsAndOpens expects it to receive commands on its own
        // topic.
        addDevice(new JSONObject(FAN_ONE.replace("g1", "g2").replace("one", "two")), "{pow:1,mode:1}", true); // no group topic
        addDevice(new JSONObject(AC), "{pow:1}", true);
        // From here on, devices are shared with the user. Fan three therefore has role 0 and must
        // not be offered.
        role = 0;
        addDevice(new JSONObject(fan.replace("g1", "g3").replace("one", "three")), "{pow:1}", true);
        top = startApp();
        // Home shows several cards here, so the fan's card is tapped by its name rather than by
        // id.
        tap("Fan one");
        top = dash = Robolectric.buildActivity(ThingDashboardActivity.class, StandIns.nextScreen(top)).setup().get();
        openSettings();
        // Grouping opens from fan one's settings, so fan one is its subject.
        dash.findViewById(R.id.fragment_settings_grouping_relativelayout).performClick();
        GroupingActivity grouping = Robolectric.buildActivity(GroupingActivity.class, StandIns.nextScreen(dash)).setup().get();
        top = grouping;
        return grouping;
    }

    private void createGroup(GroupingActivity grouping, String name) {
        ((EditText) grouping.findViewById(R.id.activity_grouping_name_edittext)).setText(name);
        // The button reads the name field at click time, so the text is set before the click.
        grouping.findViewById(R.id.activity_grouping_create_btn).performClick();
    }

    @Test
    public void groupingMakesAGroupThatHomeShowsAndOpens() throws Exception {
        GroupingActivity grouping = openGrouping();
        // Selects fan two to join fan one, the device Grouping was opened from.
        tap("Fan two");
        createGroup(grouping, "Fans");
        // the group's dashboard opens over a new home
        GroupDashboardActivity group = Robolectric.buildActivity(GroupDashboardActivity.class, StandIns.nextScreen(grouping)).setup().get();
        UserDashboardActivity home = Robolectric.buildActivity(UserDashboardActivity.class, StandIns.nextScreen(grouping)).setup().get();
        String id = group.getGroup().getId();
        // The cloud stores the group as id, name and the udids in order, with fan one first.
        assertEquals("{\"id\":\"" + id + "\",\"name\":\"Fans\",\"udids\":[\"g1\",\"g2\"]}", StandIns.cloud.groups(user).get(id).toString());
        assertEquals("[\"g1\",\"g2\"]", group.getDeviceIds().toString());
        assertEquals("Fans", text(group, R.id.fragment_dash_actionBar_view_deviceName));
        home.findViewById(R.id.activtityUserGroupAdapterCv).performClick();
        assertEquals(id, StandIns.nextScreen(home).getStringExtra("groupId"));
        // over MQTT: fan one by the group's topic, fan two by its own
        MqttClient mqtt = IACEApp.getInstance().getConnectionManager().getMqtt();
        // The group command is sent over MQTT, so the test waits for the app's client to connect.
        assertTrue(StandIns.idleUntil(() -> mqtt.getConnectionStatus() == MqttClient.ConnectionStatus.Connected));
        top = group;
        tap("turbo");
        // The first two servers are fan one and fan two. Each must reach mode 2, one through the
        // group topic and one through its own.
        for (DeviceServer fan : devices.subList(0, 2)) assertTrue(StandIns.idleUntil(() -> fan.state().optInt("mode") == 2));
    }

    @Test
    public void groupingOffersOnlyOwnCompatibleDevicesAndRefusesAShortName() throws Exception {
        GroupingActivity grouping = openGrouping();
        assertTrue(StandIns.idleUntil(() -> find(screen(), "Fan two") != null));
        // Neither a fan shared with the user nor a device of another type is listed.
        assertEquals(null, find(screen(), "Fan three", false));
        assertEquals(null, find(screen(), "Hall AC", false));
        // "Fa" has two characters, which the screen refuses with its minimum-length error and
        // creates no group.
        createGroup(grouping, "Fa");
        assertEquals(grouping.getString(R.string.fragment_user_profile_minimum_chars_for_name_txt),
                String.valueOf(((TextInputLayout) grouping.findViewById(R.id.activity_grouping_name_textIL)).getError()));
        assertTrue(StandIns.cloud.groups(user).isEmpty());
    }

    @Test
    public void masterPowerIsKnownOnlyWhenEveryComponentAgrees() throws Exception {
        Device board = new Device(new JSONObject("{udid:'m1',hardware_id:'x',type:4,password:'p',firmware:'1',f_lib_ver:'2',config:{"
                + "pow:{type:'power',value:'master'},components:[{name:'s1',config:{pow:{type:'power'}}},{name:'s2',config:{pow:{type:'power'}}}]}}"));
        // With every component off, the master power resolves to 0.
        assertEquals(0, board.resolvePowerState(new JSONObject("{s1:{pow:0},s2:{pow:0}}")));
        // When the components disagree, the result is -1, meaning the master state is unknown.
        assertEquals(-1, board.resolvePowerState(new JSONObject("{s1:{pow:1},s2:{pow:0}}")));
    }

    @Test
    public void aCommandMergesIntoTheStateComponentByComponent() throws Exception {
        DeviceState state = new DeviceState("m1", new JSONObject("{pow:1,fan:{pow:1,spd:2}}"), null);
        // The command's fan object merges key by key: spd becomes 3, fan's pow stays 1, the
        // top-level pow stays, and ts is set to the 5 passed.
        state.updateState(new JSONObject("{fan:{spd:3}}"), 5);
        assertEquals("{\"pow\":1,\"fan\":{\"pow\":1,\"spd\":3},\"ts\":5}", state.getState().toString());
    }
}
