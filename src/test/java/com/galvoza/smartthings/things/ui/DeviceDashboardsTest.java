/*
 * Runs each device dashboard in Robolectric against a simulated device and checks both directions
 * of traffic: taps, slides and dialog input must change the device's state, and the device's
 * reported values must appear on screen. Every test first calls open, which stores one thing,
 * starts a DeviceServer holding a live JSON state and builds ThingDashboardActivity for that
 * thing's udid. The device is reached either over HTTP on its own Wi-Fi network or through the
 * cloud and MQTT broker after a sign-in. The helpers tap, slide and item drive the UI, while
 * reaches, shows and visible poll with StandIns.idleUntil until the expected result appears.
 * tearDown stops the server and clears the port property, so no test inherits another's direct
 * connection.
 */
package com.galvoza.smartthings.things.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galvoza.base.AppStorage;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.rrkabel.smart.R;

import java.time.Duration;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.device.DeviceServer;
import testsupport.StandIns;

/** Each device dashboard opened on a stored thing: its controls reach the device, its reports reach the screen. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDashboardsTest {

    /**
     * Base thing record shared by every test; open adds udid, type, config and config_ver to it
     * per call, so the same JSON string serves every device type.
     */
    private static final String THING = "{hardware_id:'AA:BB:CC:00:00:01',password:'p',firmware:'1.0',f_lib_ver:'2',"
            + "f_cc_ver:'4',ssid:'iot-d',name:'Dev',model_id:'m1',is_admin:true,config_ver:'2',internet_info:{ssid:'HomeNet'}}";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by open; componentDashboards replaces it several times in one test, stopping the
     * previous one first.
     */
    private DeviceServer device;
    /**
     * The state object handed to the DeviceServer; metricsArePolled edits it in place to change
     * what the device reports next.
     */
    private JSONObject live;
    private ActivityController<ThingDashboardActivity> controller;
    private ThingDashboardActivity dash;
    /**
     * Copied into the thing's config_ver by open, so a test may change it before calling open to
     * get a thing of another config version.
     */
    private String configVersion = "2";

    @After
    public void tearDown() {
        // A test that fails before open leaves device null, hence the guard.
        if (device != null) device.stop();
        // Without clearing this, a later online test would still point the app at the previous
        // test's HTTP port.
        System.clearProperty("device.port");
    }

    /**
     * Stores a thing of the type and config, starts the device with its state and opens the dashboard, on the device's own
     * access point when direct, else online (cloud, MQTT); returns once the device's state has reached the screen.
     */
    private void open(int type, String config, String state, boolean direct) throws Exception {
        // The udid differs per type, which keeps cloud records apart; for example, type 1 gives
        // dash1, which ledScenes reads back from the cloud.
        String udid = "dash" + type;
        JSONObject thing = new JSONObject(THING).put("udid", udid).put("type", type).put("config", new JSONObject(config))
                .put("config_ver", configVersion);
        // The same object is handed to the server, so later edits to live are what the server
        // holds as its state.
        live = new JSONObject(state);
        device = new DeviceServer(udid, live);
        if (direct) {
            // The port of the started HTTP server is published as a system property for the app's
            // direct connection to use.
            System.setProperty("device.port", String.valueOf(device.startHttp()));
            WifiManager wifi = app.getSystemService(WifiManager.class);
            WifiInfo info = ShadowWifiInfo.newInstance();
            // The SSID matches the thing's ssid field iot-d, so the app sees the phone as joined
            // to the device's own access point.
            shadowOf(info).setSSID("iot-d");
            shadowOf(wifi).setConnectionInfo(info);
            DhcpInfo dhcp = new DhcpInfo();
            dhcp.serverAddress = 0x0100007f;
            shadowOf(wifi).setDhcpInfo(dhcp);
        } else {
            // The online path needs a signed-in user who owns the thing in the cloud, and a device
            // connected to the same broker the app uses.
            String user = StandIns.signIn("Ann");
            StandIns.cloud.addThing(user, thing);
            device.connectMqtt(StandIns.broker.url());
        }
        Device d = new Device(thing);
        // The controller state marks the device as connected before the dashboard opens.
        d.setController(new DeviceState(udid, new JSONObject(), new JSONObject("{connected:true,ts:1}")));
        // Replaces the stored thing list with this one device; the activity looks it up by the
        // udid extra.
        AppStorage.saveThingList(app, List.of(d));
        controller = Robolectric.buildActivity(ThingDashboardActivity.class, new Intent(app, ThingDashboardActivity.class).putExtra("udid", udid));
        // setup runs create, start and resume, so the dashboard is shown and has issued its first
        // requests.
        dash = controller.setup().get();
        com.galvoza.base.MqttClient mqtt = com.galvoza.IACEApp.getInstance().getConnectionManager().getMqtt();
        // Waits until the model holds a non-empty state and, online only, until the app's MQTT
        // client is connected; a false result fails the test here instead of in a later assertion.
        assertTrue(StandIns.idleUntil(() -> dash.getThingModel().getState().length() > 0
                && (direct || mqtt.getConnectionStatus() == com.galvoza.base.MqttClient.ConnectionStatus.Connected)));
        long settled = System.currentTimeMillis() + 300; // the reports asked for on start have come
        // The result is ignored on purpose: this only lets about 300 ms of wall time pass while
        // the looper keeps running.
        StandIns.idleUntil(() -> System.currentTimeMillis() > settled);
    }

    private void open(int type, String config, String state) throws Exception {
        open(type, config, state, false);
    }

    /**
     * Clicks a view on the dashboard and drains the main looper, so fragments or dialogs the click
     * opens exist before the next step.
     */
    private void tap(int id) {
        dash.findViewById(id).performClick();
        ShadowLooper.idleMainLooper();
    }

    /** The view at pos of a list, laid out as on screen. */
    private View item(int list, int pos) {
        // Without an explicit measure and layout, the RecyclerView has created no view holders,
        // and findViewHolderForAdapterPosition returns null for every position.
        RecyclerView rv = dash.findViewById(list);
        // The width is fixed at 1080 px; the height is at most 1920 px, so only the items that fit
        // in that height get holders.
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.AT_MOST));
        rv.layout(0, 0, 1080, 1920);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    private void slide(int id, int progress) {
        SeekBar bar = dash.findViewById(id);
        // setProgress alone does not call onStopTrackingTouch, which is where the dashboards send
        // the value, so the test calls the listener itself as if the finger were lifted.
        bar.setProgress(progress);
        shadowOf(bar).getOnSeekBarChangeListener().onStopTrackingTouch(bar);
    }

    /** The device's state holds value under the path of keys. */
    private void reaches(Object value, String... path) {
        // Fails with the dotted path in its message; for example, reaches(1, "scene", "value")
        // reports "scene.value at the device".
        assertTrue(String.join(".", path) + " at the device", StandIns.idleUntil(() -> {
            JSONObject state = device.state();
            // Walks every key but the last through nested objects and stops early when one is
            // missing, leaving state null.
            for (int i = 0; i < path.length - 1 && state != null; i++) state = state.optJSONObject(path[i]);
            // Both sides are compared as strings, so 1 and "1" match, and a missing key is never
            // equal to a value that is not the text "null".
            return state != null && String.valueOf(state.opt(path[path.length - 1])).equals(String.valueOf(value));
        }));
    }

    private void shows(int id, String text) {
        TextView view = dash.findViewById(id);
        // Uses contains, not equals, so labels around the value, such as units or prefixes, do not
        // break the check.
        assertTrue(text + " on screen", StandIns.idleUntil(() -> view.getText().toString().contains(text)));
    }

    private void visible(int id, boolean shown) {
        // Waits for the view to be visible exactly when shown is true and not visible when it is
        // false; GONE and INVISIBLE both count as hidden.
        assertTrue(StandIns.idleUntil(() -> (dash.findViewById(id).getVisibility() == View.VISIBLE) == shown));
    }

    @Test
    public void ledLight() throws Exception {
        // Type 1 is the LED light; it starts off at full intensity, so the first tap on power must
        // turn it on.
        open(1, "{i:{type:'intensity'},color:{type:'colorRGB'},colorTemp:{type:'colorTemp'}}", "{pow:0,i:100}");
        tap(R.id.led_dash_power_btn);
        reaches(1, "pow");
        visible(R.id.led_dash_powerOff_tv, false);
        slide(R.id.led_dash_intensity_sb, 40);
        reaches(40, "i");
        slide(R.id.led_dash_colorTemp_sb, 50);
        // The dashboard turns slider position 50 into 4500 before sending it to the device.
        reaches(4500, "colorTemp");
        View color = dash.findViewById(R.id.led_dash_color_csb);
        // A single ACTION_DOWN at the view's origin picks a colour; the test expects 0xFF0000 to
        // arrive at the device.
        color.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, 0, 0, 0));
        reaches(0xFF0000, "color");
    }

    @Test
    public void plug() throws Exception {
        // The limit input accepts 1 to 16 and starts at 10; the timer has one entry, labelled 3600
        // seconds.
        open(2, "{pow:{type:'power'},timer:{type:'timer',labels:{'3600':'1 h'}},lim:{type:'input',label:'Limit',values:{min:1,max:16}},"
                + "mv:{type:'metric'},mp:{type:'metric'}}", "{pow:1,mv:230,mp:12.5,lim:10}");
        shows(R.id.fragment_plug_dashboard_voltage_textView, "230 V");
        shows(R.id.fragment_plug_dashboard_power_textView, "12.5 W");
        item(R.id.fragment_plug_dashboard_timer_recyclerView, 0).findViewById(R.id.fragment_switchBoard_dashboard_thingToggle_button).performClick();
        reaches(3600, "timer");
        item(R.id.fragment_plug_dashboard_voltage_recycler, 0).performClick();
        android.app.Dialog first = ShadowDialog.getLatestDialog();
        // Pausing and resuming the activity closes the dialog the first tap opened; the next
        // assertion needs the second tap to open a new dialog.
        controller.pause().resume(); // closes the open input, which opens again on the next tap
        item(R.id.fragment_plug_dashboard_voltage_recycler, 0).performClick();
        android.app.Dialog input = ShadowDialog.getLatestDialog();
        assertTrue(input != first && input.isShowing());
        TextView value = input.findViewById(R.id.dialog_component_name_et);
        value.setText("20");
        input.findViewById(R.id.dialog_component_name_update_action_btn).performClick();
        // 20 is above the maximum of 16, so update must leave the dialog open with an error on the
        // field; 12 is in range and is sent.
        assertTrue("out of range: the input stays open", input.isShowing() && value.getError() != null);
        value.setText("12");
        input.findViewById(R.id.dialog_component_name_update_action_btn).performClick();
        reaches(12, "lim");
        tap(R.id.fragment_plug_dashboard_BtnPowerLayout);
        reaches(0, "pow");
        visible(R.id.fragment_plug_dashboard_powerOff_textView, true);
    }

    @Test
    public void chimney() throws Exception {
        // Fan speed runs from 1 to 4 and starts at 2, so one tap on increase must send 3.
        open(6, "{pow:{type:'power'},fspd:{type:'fanSpeed',values:{min:1,max:4}},mode:{type:'mode',values:[0,1],labels:{'0':'manual','1':'auto'}},"
                + "temperature:{type:'metric',label:'T',values:{min:0,max:100}}}", "{pow:1,fspd:2,mode:0,temperature:40}");
        shows(R.id.fragment_chimney_tempValue, "40 ℃");
        tap(R.id.fragment_chimney_dashboard_SpeedIncrease);
        reaches(3, "fspd");
        shows(R.id.fragment_chimney_showSpeed_textView, app.getString(R.string.fragment_dashboard_tv_feedbackView_speed, 3));
    }

    @Test
    public void heater() throws Exception {
        // Heat level runs from 1 to 3 and starts at 1, so one increase sends 2.
        open(11, "{pow:{type:'power'},lvl:{type:'levels',values:{min:1,max:3}}}", "{pow:1,lvl:1}");
        tap(R.id.fragment_heater_dashboard_SpeedIncrease_button);
        reaches(2, "lvl");
        shows(R.id.fragment_heater_dashboard_speed_textView, app.getString(R.string.fragment_heater_dashboard_heat_level_txt, 2));
        tap(R.id.fragment_heater_dashboard_btnPower_linearLayout);
        reaches(0, "pow");
        visible(R.id.fragment_heater_dashboard_powerOff_textView, true);
    }

    @Test
    public void geyser() throws Exception {
        // The set temperature runs from 30 to 75 and starts at 50, so one increase sends 51; ctemp
        // and mv are reported values shown on screen.
        open(13, "{temp:{type:'temperature',values:{min:30,max:75},default:50},ctemp:{type:'metric'},mv:{type:'metric'}}", "{pow:1,temp:50,ctemp:41,mv:231}");
        shows(R.id.fragment_geyser_dash_current_temperature_tv, "41 °C");
        shows(R.id.fragment_geyser_voltage_value_tv, "231 V");
        tap(R.id.fragment_geyser_dashboard_tempIncrease_button);
        reaches(51, "temp");
        shows(R.id.fragment_geyser_dashboard_temp_editText, "51 °C");
    }

    @Test
    public void cooler() throws Exception {
        // The health list holding '1' is what the test expects to show the empty water tank text.
        open(14, "{fspd:{type:'fanSpeed',values:{min:1,max:3}},lvl:{type:'levels',values:{min:1,max:3}}}", "{pow:1,fspd:1,lvl:1,health:['1']}");
        visible(R.id.cooler_dash_water_tank_empty_txt, true);
        tap(R.id.fragment_cooler_dashboard_levelIncrease);
        reaches(2, "lvl");
        shows(R.id.fragment_cooler_dashboard_level_textView, app.getString(R.string.cooler_dashboard_tv_feedbackView_level, 2));
        tap(R.id.fragment_cooler_dashboard_SpeedIncrease);
        reaches(2, "fspd");
    }

    /** A cooler of another config version lists the timers of its config. */
    @Test
    public void coolerTimersOfAnotherConfigVersion() throws Exception {
        // Must be set before open, which copies it into config_ver.
        configVersion = "1";
        open(14, "{fspd:{type:'fanSpeed',values:{min:1,max:3}},timer:{type:'timer',labels:{'3600':'1h'}}}", "{pow:1,fspd:1}");
        item(R.id.fragment_cooler_dashboard_timer_recyclerView, 0).findViewById(R.id.fragment_switchBoard_dashboard_thingToggle_button).performClick();
        reaches(3600, "timer");
    }

    @Test
    public void doorStatus() throws Exception {
        // The readings sit under a value object, not at the top level of the state.
        open(18, "{door:{type:'metric'}}", "{value:{door:1,battery:1}}");
        shows(R.id.fragment_door_sensor_status, app.getString(R.string.fragment_door_open_tv));
        shows(R.id.fragment_battery_dashboard_Show_status, app.getString(R.string.fragment_door_battery_status_low_tv));
    }

    @Test
    public void freezer() throws Exception {
        // mp is reported as 80 but shown as 80.0 W, while ctemp keeps its integer form.
        open(24, "{pow:{type:'power'},ctemp:{type:'metric'},mp:{type:'metric'},door:{type:'metric',label:'Door'}}", "{pow:1,ctemp:-18,mp:80,door:0}");
        shows(R.id.fragment_freezer_dash_temperature_tv, "-18 ℃");
        shows(R.id.fragment_freezer_power_value_tv, "80.0 W");
        tap(R.id.fragment_freezer_dashboard_btnPower_linearLayout);
        reaches(0, "pow");
        visible(R.id.fragment_freezer_dashboard_PowerOff_textView, true);
    }

    @Test
    public void airPurifier() throws Exception {
        open(26, "{pow:{type:'power'},fspd:{type:'fanSpeed',values:{min:1,max:5}},pm25:{type:'metric',label:'PM2.5'},"
                + "components:[{label:'HEPA',config:{life:{data:{max:1000,baseline:0,metric:'hepa'}}}}]}", "{pow:1,fspd:2,pm25:35,hepa:250}");
        View filter = item(R.id.fragment_air_purifier_filter_recyclerview, 0);
        // With 250 used of 1000, the filter view shows 75.
        assertEquals("75", ((TextView) filter.findViewById(R.id.viewholder_water_purifier_filter_value)).getText().toString());
        slide(R.id.air_purifier_speed_Seekbar, 4);
        reaches(4, "fspd");
    }

    /** A fan speed without its range: the dashboard opens without speed labels. */
    @Test
    public void airPurifierWithoutASpeedRange() throws Exception {
        // fanSpeed has no values range here, which is the case this test exercises.
        open(26, "{pow:{type:'power'},fspd:{type:'fanSpeed'}}", "{pow:1,fspd:2}");
        ShadowLooper.idleMainLooper();
        // The dashboard must still be open after the looper drains.
        assertTrue(!dash.isFinishing());
    }

    @Test
    public void waterPurifier() throws Exception {
        open(27, "{pow:{type:'power'},tdsout:{type:'metric'},tdsin:{type:'metric',label:'In'}}", "{pow:1,tdsout:42,tdsin:300}");
        shows(R.id.fragment_obroRio_dashboard_showTime_textView, "42 PPM");
        tap(R.id.fragment_obroRio_dashboard_PowerButton_linearLayout);
        reaches(0, "pow");
        visible(R.id.fragment_obroRio_dashboard_powerOff_textView, true);
    }

    @Test
    public void syroVex() throws Exception {
        // Type 21 is the only device opened directly on its access point in a control test;
        // tapping power must send a 30 second timer.
        open(21, "{pow:{type:'power'}}", "{pow:0}", true);
        tap(R.id.fragment_uvc_led_thing_power_control_btn_imageView);
        reaches(30, "timer");
        visible(R.id.uvc_proc_step_3_pb, true);
        // Destroys the screen before advancing the clock 31 s, so the countdown ends with the
        // activity and not while it is shown.
        controller.pause().stop().destroy(); // the countdown ends with the screen
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
    }

    @Test
    public void ledScenes() throws Exception {
        // Scenes are listed with labels and values; scene 2 flashes at speed 2 through three
        // states, and the device starts on scene '0'.
        open(1, "{i:{type:'intensity'},scenes:{type:'scenes',labels:{'1':'relax','2':'party'},values:[{'1':{flash:0,states:[{colorRGB:255,i:50}]}},"
                + "{'2':{flash:1,speed:2,states:[{colorRGB:65280,i:80},{colorRGB:255,i:80},{colorRGB:16711680,i:80}]}}]}}", "{pow:1,scene:{value:'0'}}");
        tap(R.id.led_dash_scenes_btn);
        // Position 1 of the scene list holds the scene sent as "2".
        item(R.id.fragment_led_scene_recycler, 1).performClick();
        reaches("2", "scene", "value");
        shows(R.id.fragment_led_scenes_name_tv, "party");
        tap(R.id.fragment_led_scenes_edit_iv);
        ((TextView) dash.findViewById(R.id.fragment_switch_scenes_edit_scene_name_textInputEditText)).setText("disco");
        item(R.id.dialog_led_scenes_edit_scene_color_recycler_view, 0).performClick();
        slide(R.id.fragment_LED_Scene_dashboardIntensity_Seekbar, 30);
        tap(R.id.dialog_led_scenes_edit_save_changes_button);
        // Waits until the first state of the running scene carries intensity 30, which was set by
        // the slider in the editor.
        assertTrue(StandIns.idleUntil(() -> device.state().optJSONObject("scene").optJSONArray("states").optJSONObject(0).optInt("i") == 30));
        shows(R.id.fragment_led_scenes_name_tv, "disco");
        // The new name is saved in the cloud under user_config.scene.2.name of thing dash1, as
        // well as shown on screen.
        assertEquals("disco", StandIns.cloud.thing("dash1").getJSONObject("user_config").getJSONObject("scene").getJSONObject("2").getString("name"));
    }

    /** The device runs a scene the app does not know: its editor opens with no name and saves nothing. */
    @Test
    public void ledSceneEditorOfAnUnknownScene() throws Exception {
        // Only scene 1 is known, while the device runs scene '9'.
        open(1, "{i:{type:'intensity'},scenes:{type:'scenes',labels:{'1':'relax'},values:[{'1':{flash:0,states:[{colorRGB:255,i:50}]}}]}}",
                "{pow:1,scene:{value:'9'}}");
        tap(R.id.led_dash_scenes_btn);
        tap(R.id.fragment_led_scenes_edit_iv);
        assertEquals("", ((TextView) dash.findViewById(R.id.fragment_switch_scenes_edit_scene_name_textInputEditText)).getText().toString());
        tap(R.id.dialog_led_scenes_edit_save_changes_button);
        // Saving from the editor of an unknown scene leaves the device's scene value at '9'.
        assertEquals("9", device.state().getJSONObject("scene").getString("value"));
    }

    @Test
    public void sceneController() throws Exception {
        // A routine is stored before the dashboard opens, so the scene editor can list it.
        AppStorage.saveAutomation(app, new com.galvoza.db.dbModels.Automation(new JSONObject("{id:'rt1',name:'Wake up',icon:'ic_routine'}")));
        open(12, "{sc:{type:'scenes',labels:{'1':'morning','2':'night'}}}", "{pow:1}");
        item(R.id.fragment_scene_control_scenes_rv, 0).findViewById(R.id.fragment_scene_control_switch_cv).performClick();
        reaches(1, "scene", "value");
        // The screen shows the scene label as Running Morning, capitalised, though the config
        // label is morning.
        shows(R.id.fragment_scene_control_running_scene_name_tv, "Running Morning");
        assertTrue(StandIns.idleUntil(() -> "morning ran successfully".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast())));
        item(R.id.fragment_scene_control_scenes_rv, 1).findViewById(R.id.scene_control_switch_edit_iv).performClick();
        ShadowLooper.idleMainLooper();
        ((TextView) dash.findViewById(R.id.fragment_sc_edit_scene_name_textInputEditText)).setText("Sleep");
        List<com.galvoza.db.dbModels.Automation> routines = AppStorage.getAllAutomations(app);
        // Other automations may also be stored, so the list position of rt1 is looked up by id,
        // not assumed.
        int routine = 0;
        while (!routines.get(routine).getId().equals("rt1")) routine++;
        item(R.id.fragment_sc_edit_routine_rv, routine).findViewById(R.id.view_scene_routine_rl).performClick();
        tap(R.id.fragment_sc_edit_save_changes_button);
        // Assigning the routine to scene 2 must reach the device under scenes.2.routine.
        reaches("rt1", "scenes", "2", "routine");
        // The list is laid out again inside the poll, because the edit replaces the shown page and
        // its rows.
        assertTrue(StandIns.idleUntil(() -> dash.findViewById(R.id.fragment_scene_control_scenes_rv) != null
                && ((TextView) item(R.id.fragment_scene_control_scenes_rv, 1).findViewById(R.id.scene_control_switch_name_tv)).getText().toString().equals("Sleep")));
    }

    /** The dashboard's scenes page, from its menu. */
    private void openScenesPage() {
        // RoboMenu lets the test build the activity's options menu without a toolbar and select
        // the scenes item by its id.
        android.view.Menu menu = new org.robolectric.fakes.RoboMenu(dash);
        dash.onCreateOptionsMenu(menu);
        dash.onOptionsItemSelected(menu.findItem(ThingDashboardActivity.PAGE_SCENES));
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void switchScenes() throws Exception {
        // Type 10 is the switch board; each scene value maps the switch component s1 on or off.
        open(10, "{pow:{type:'power'},sc:{type:'scene-controller',labels:{'1':'evening','2':'away'},values:[{'1':{s1:1}},{'2':{s1:0}}]},"
                + "components:[{name:'s1',type:'switch',label:'Lamp'}]}", "{pow:1}");
        openScenesPage();
        item(R.id.fragment_switch_scene_recycler, 0).performClick();
        reaches("1", "scene", "value");
        shows(R.id.fragment_switch_scenes_name_tv, "Evening");
        tap(R.id.fragment_switch_scenes_edit_iv);
        ((TextView) dash.findViewById(R.id.fragment_switch_scenes_edit_scene_name_textInputEditText)).setText("Dusk");
        tap(R.id.fragment_switch_scenes_edit_save_changes_button);
        reaches("1", "scene.value");
        shows(R.id.fragment_switch_scenes_name_tv, "Dusk");
    }

    /** A scene that keeps the board's power but not its fan is edited and saved. */
    @Test
    public void switchSceneOfABoardWithAFan() throws Exception {
        // Scene 1 sets s1 and the board's pow, while the fan component f1 has its own power but no
        // entry in the scene.
        open(10, "{pow:{type:'power'},sc:{type:'scene-controller',labels:{'1':'evening'},values:[{'1':{s1:1,pow:1}}]},"
                + "components:[{name:'s1',type:'switch',label:'Lamp'},{name:'f1',type:'fan',label:'Fan',config:{pow:{type:'power'}}}]}", "{pow:1}");
        openScenesPage();
        item(R.id.fragment_switch_scene_recycler, 0).performClick();
        reaches("1", "scene", "value");
        tap(R.id.fragment_switch_scenes_edit_iv);
        ((TextView) dash.findViewById(R.id.fragment_switch_scenes_edit_scene_name_textInputEditText)).setText("Dusk");
        tap(R.id.fragment_switch_scenes_edit_save_changes_button);
        reaches("1", "scene.value");
        shows(R.id.fragment_switch_scenes_name_tv, "Dusk");
    }

    @Test
    public void irRemote() throws Exception {
        open(23, "{pow:{type:'power'}}", "{pow:1}");
        // Picks remotes by position in the dashboard's item row: child 0 opens the TV remote and
        // child 2 opens the AC remote.
        android.view.ViewGroup items = dash.findViewById(R.id.device_dash_items_ll);
        items.getChildAt(0).performClick();
        ShadowLooper.idleMainLooper();
        shows(R.id.fragment_tv_remote_ir_blaster_title_textview, "TV");
        dash.onBackPressed();
        ShadowLooper.idleMainLooper();
        // After going back, the TV remote's view is no longer in the hierarchy.
        assertEquals(null, dash.findViewById(R.id.fragment_tv_remote_ir_blaster_title_textview));
        items.getChildAt(2).performClick();
        ShadowLooper.idleMainLooper();
        shows(R.id.fragment_ac_remote_ir_blaster_title_textview, "AC");
        tap(R.id.device_dash_power_btn);
        reaches(0, "pow");
    }

    /** Sensor, motion, thermostat, appliance, controller and custom things share the component dashboard. */
    @Test
    public void componentDashboards() throws Exception {
        // Each type is opened in turn against a fresh device, with the same config; the stored
        // thing list always holds only the current one.
        for (int type : new int[]{20, 25, 15, 3, 99, 101}) {
            // The server from the previous pass must be stopped before open starts a new one.
            if (device != null) device.stop();
            open(type, "{pow:{type:'power'},temp:{type:'temperature',label:'Set',values:{min:16,max:30}},hum:{type:'metric',label:'Humidity',unit:'%'}}",
                    "{pow:1,temp:20,hum:50}");
            // The fragment in the container must be of the class the activity picks for that type.
            assertEquals(dash.getActivityClassForType(type), dash.getSupportFragmentManager().findFragmentById(R.id.activity_dashboard_fragment_container).getClass());
            android.view.ViewGroup items = dash.findViewById(R.id.device_dash_items_ll);
            // Row 1 is the humidity metric; its first child shows the label, value and unit.
            assertTrue(StandIns.idleUntil(() -> ((TextView) ((android.view.ViewGroup) items.getChildAt(1)).getChildAt(0)).getText().toString().equals("Humidity: 50 %")));
        }
        // Uses the dashboard of the last type, 101; row 0 is the Set temperature row.
        android.view.ViewGroup set = (android.view.ViewGroup) ((android.view.ViewGroup) dash.findViewById(R.id.device_dash_items_ll)).getChildAt(0);
        // The third child of the row raises the set temperature by one, from 20 to 21.
        set.getChildAt(2).performClick();
        reaches(21, "temp");
        assertTrue(StandIns.idleUntil(() -> ((TextView) set.getChildAt(0)).getText().toString().equals("Set: 21 ")));
    }

    /** The dashboard asks the device (here on its access point) again every 30 s while shown, and shows what it reports. */
    @Test
    public void metricsArePolled() throws Exception {
        // Direct connection, so polling goes over HTTP to the device.
        open(13, "{temp:{type:'temperature',values:{min:30,max:75},default:50},ctemp:{type:'metric'}}", "{pow:1,temp:50,ctemp:20}", true);
        shows(R.id.fragment_geyser_dash_current_temperature_tv, "20 °C");
        // Locks on the device while changing the state it serves, since its server reads that
        // state off the main thread.
        synchronized (device) {
            live.put("ctemp", 45);
        }
        // Advancing the looper clock 30 s triggers one poll, which should bring back 45.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        shows(R.id.fragment_geyser_dash_current_temperature_tv, "45 °C");
        controller.pause();
        synchronized (device) {
            live.put("ctemp", 50);
        }
        // The clock advances a full 60 s while paused; the real one-second wait after it gives any
        // poll that was wrongly started time to finish.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        long later = System.currentTimeMillis() + 1000;
        StandIns.idleUntil(() -> System.currentTimeMillis() > later);
        // The stored thing's state must still hold 45, not the 50 set during the pause.
        assertEquals("no poll while paused", 45, AppStorage.getThingInfo(app, "dash13").getState().optInt("ctemp"));
    }
}
