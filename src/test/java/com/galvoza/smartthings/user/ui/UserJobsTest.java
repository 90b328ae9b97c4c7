package com.galvoza.smartthings.user.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.android.volley.Response;
import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.base.services.cloud.BackgroundJobService;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.smartthings.wifi.service.WifiRemoveForegroundService;
import com.galvoza.smartthings.wifi.ui.ResetFromCloudActivity;
import com.galvoza.smartthings.wifi.ui.ResetInDirectModeActivity;
import com.rrkabel.smart.R;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import api.ApiClient;
import standin.cloud.CloudServer;
import standin.device.DeviceServer;
import testsupport.StandIns;

/** The start and the home tab, run from the app's launcher against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class UserJobsTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Runs once for each test, because each test gets its own instance.
     */
    private final CloudServer cloud = StandIns.start();

    /**
     * Declares throws Exception, so request lambdas can build JSON inline without catching
     * JSONException.
     */
    private interface Call {
        void send(Response.Listener<String> l, Response.ErrorListener e) throws Exception;
    }

    /** One cloud call through the app's own client; its answer. */
    private static String call(Call request) throws Exception {
        String[] out = new String[1];
        // A failure becomes "error " plus the error, so the wait below ends on either outcome.
        request.send(r -> out[0] = r, e -> out[0] = "error " + e);
        // idleUntil's result is not checked, so if neither callback runs in time, null is
        // returned.
        StandIns.idleUntil(() -> out[0] != null);
        return out[0];
    }

    static <T extends Activity> T follow(Activity from, Class<T> to) {
        Intent next = StandIns.nextScreen(from);
        // Fails right away if the started screen is not the expected class, before anything is
        // built.
        assertEquals(to.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(to, next).setup().get();
    }

    private SplashActivity launch() {
        // A MAIN and LAUNCHER intent, as the home screen sends, so SplashActivity runs its launch
        // path.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, SplashActivity.class);
        return Robolectric.buildActivity(SplashActivity.class, main).setup().get();
    }

    private static String thing(String udid, String more) {
        // more is spliced in after a comma; every caller passes at least one field. Each thing
        // gets the same hardware id and type 5.
        return "{udid:'" + udid + "',hardware_id:'AA:BB:CC:DD:EE:01',type:5,password:'p',firmware:'1.0',f_lib_ver:'2'," + more + "}";
    }

    @Test
    public void startWithoutSessionOffersSignInAndSignUp() {
        SplashActivity splash = launch();
        // With no session stored, sign-up is offered.
        assertEquals(View.VISIBLE, splash.findViewById(R.id.activity_splash_signup_button).getVisibility());
        splash.findViewById(R.id.activity_splash_login_button).performClick();
        follow(splash, LoginActivity.class);
    }

    @Test
    public void startWithSessionLoadsTheAccountThenOpensHome() throws Exception {
        // signIn leaves a session in AppStorage, read back here for the direct API calls below.
        String user = StandIns.signIn("Ravi"), session = AppStorage.getSessionId(app);
        cloud.addThing(user, new JSONObject(thing("s1", "name:'Hall fan'")));
        String room = cloud.addRoom(user, "Hall", "living", "s1");
        cloud.addGroup(user, "Fans", "s1");
        // One of the two notifications is unread, which is the count checked at the end.
        cloud.account(user).put("location", new JSONObject("{city:'Pune'}")).put("notifications", new JSONArray("[{read:false},{read:true}]"));
        // The mesh and the routine are made through the app's own client before launch, so they
        // come back only through the splash's sync.
        call((l, e) -> ApiClient.createMesh(session, "Home mesh", new JSONArray("['s1']"), l, e));
        call((l, e) -> ApiClient.saveRoutine(session, new JSONObject("{name:'Night',things:{s1:{pow:0}}}"), l, e));
        SplashActivity splash = launch();
        // With a session, the login button is hidden.
        assertEquals(View.INVISIBLE, splash.findViewById(R.id.activity_splash_login_button).getVisibility());
        UserDashboardActivity home = follow(splash, UserDashboardActivity.class);
        // Each assertion checks one local store the sync filled: the thing's room id, the room
        // name read with getNotification by that id, the group, the mesh, the routine, the weather
        // city, the user name and the unread count.
        assertEquals(room, AppStorage.getThing(home, "s1").getRoomId());
        assertEquals("Hall", AppStorage.getNotification(home, room).getName());
        assertEquals("Fans", AppStorage.getAllLocations(home).get(0).getName());
        assertEquals("Home mesh", AppStorage.getAllGroups(home).get(0).getName());
        assertEquals("Night", AppStorage.getAllAutomations(home).get(0).name);
        assertEquals("Pune", AppStorage.getWeatherPref(home).json.getString("city"));
        assertEquals("Ravi", AppStorage.getUserInfo(home).getString("name"));
        assertEquals(1, AppStorage.getUnreadNotifCount(home));
    }

    @Test
    public void rejectedSessionIsSignedOut() {
        AppStorage.saveSession(app, "expired", "Old", "99");
        launch();
        StandIns.idleUntil(() -> AppStorage.getSessionId(app) == null);
        assertEquals(app.getString(R.string.app_logout_success), ShadowToast.getTextOfLatestToast());
        // Lets the restart queued after sign-out run, so the resumed activity is the fresh splash.
        shadowOf(Looper.getMainLooper()).idle();
        // The first activity in the RESUMED stage, looked up through the lifecycle registry rather
        // than through an intent.
        Activity now = ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        assertEquals(View.VISIBLE, now.findViewById(R.id.activity_splash_login_button).getVisibility());
    }

    @Test
    @Config(qualifiers = "hi")
    public void firstLaunchOffersTheSystemLanguage() {
        SplashActivity splash = launch();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_choose_language_default_language_yes_button).performClick();
        assertEquals("hi", AppStorage.getLocale(app));
        // Accepting the language finishes the splash and starts it again in that language.
        assertTrue(splash.isFinishing());
        follow(splash, SplashActivity.class);
    }

    @Test
    public void savedLanguageRestartsTheSplashInIt() {
        // A locale saved before launch makes the splash restart in it with no dialog.
        AppStorage.setLocale(app, "hi");
        SplashActivity splash = launch();
        assertTrue(splash.isFinishing());
        SplashActivity again = follow(splash, SplashActivity.class);
        assertEquals("hi", again.getResources().getConfiguration().getLocales().get(0).getLanguage());
        // The restarted splash stays open, so the restart happens once rather than in a loop.
        assertTrue(!again.isFinishing());
    }

    private static int icon(Activity a) {
        // The resource id the tile's power drawable was made from, which tells the on icon from
        // the off icon.
        return shadowOf(((ImageView) a.findViewById(R.id.viewholder_user_things_card_power_imageView)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void homeTilePowersTheDeviceAndFollowsItsState() throws Exception {
        String user = StandIns.signIn("Hema");
        cloud.addThing(user, new JSONObject(thing("h1", "name:'Hall fan',config:{pow:{type:'power'}}")));
        DeviceServer fan = new DeviceServer("h1", new JSONObject("{pow:0}"));
        fan.connectMqtt(StandIns.broker.url());
        UserDashboardActivity home = follow(launch(), UserDashboardActivity.class);
        assertEquals("Hall fan", ((TextView) home.findViewById(R.id.viewholder_user_things_card_textView_name)).getText().toString());
        assertEquals(R.drawable.ic_off_btn, icon(home));
        home.findViewById(R.id.viewholder_user_things_card_power_relativeLayout).performClick();
        StandIns.idleUntil(() -> icon(home) == R.drawable.ic_on_btn);
        // The command reached the device itself, not just the tile.
        assertEquals(1, fan.state().getInt("pow"));
        assertEquals(R.drawable.ic_on_btn, icon(home));
        // Switched off from elsewhere: the cloud relays it, the device reports its new state
        call((l, e) -> ApiClient.sendCloudCommand(cloud.openSession(user), "h1", new JSONObject("{pow:0}"), l, e));
        StandIns.idleUntil(() -> icon(home) == R.drawable.ic_off_btn);
        // After the device stops, the tile keeps the last reported state.
        fan.stop();
        assertEquals(R.drawable.ic_off_btn, icon(home));
    }

    /** Opens the tile's quick actions and taps a row; the confirmation's "yes" if one opens. */
    private static View quickAction(UserDashboardActivity home, int row) {
        // findViewById returns the first match, so this is the first tile's more-options button.
        home.findViewById(R.id.activityUserThingsAdapterMoreOption).performClick();
        ShadowDialog.getLatestDialog().findViewById(row).performClick();
        // When the tapped row opens no confirmation, the latest dialog has no yes button and null
        // is returned.
        return ShadowDialog.getLatestDialog().findViewById(R.id.settings_fragment_reset_dialog_yes);
    }

    @Test
    public void ownersQuickActionsOpenShareMoveResetAndRemove() throws Exception {
        String user = StandIns.signIn("Omar");
        cloud.addThing(user, new JSONObject(thing("q1", "name:'Hall fan'")));
        UserDashboardActivity home = follow(launch(), UserDashboardActivity.class);
        quickAction(home, R.id.dialog_device_quick_actions_shareThisDevice_linearLayout);
        // Sharing passes the thing's udid to the share screen.
        assertEquals("q1", follow(home, ShareDeviceActivity.class).getIntent().getStringExtra("udid"));
        quickAction(home, R.id.dialog_device_quick_actions_moveToRoom_relativeLayout);
        // Moving passes the udids as a list holding just this one.
        assertEquals("[q1]", follow(home, AddToRoomActivity.class).getIntent().getStringArrayListExtra("udids").toString());
        // An owner's remove leads, after the yes, to a direct-mode reset of that udid.
        quickAction(home, R.id.dialog_device_quick_actions_removeThisDevice_relativeLayout).performClick();
        Intent reset = StandIns.nextScreen(home);
        assertEquals(ResetInDirectModeActivity.class.getName(), reset.getComponent().getClassName());
        assertEquals("q1", reset.getStringExtra("udid"));
        // Force remove instead goes to a reset from the cloud with forced set to true.
        quickAction(home, R.id.dialog_device_quick_actions_forceRemove_relativeLayout).performClick();
        Intent remove = StandIns.nextScreen(home);
        assertEquals(ResetFromCloudActivity.class.getName(), remove.getComponent().getClassName());
        assertTrue(remove.getBooleanExtra("forced", false));
    }

    private static void rename(String name) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.dialog_change_device_name_edittext)).setText(name);
        dialog.findViewById(R.id.dialog_change_device_name_update_button).performClick();
    }

    @Test
    public void sharedAdminRenamesOnlineAndOfflineThenRemovesTheDevice() throws Exception {
        cloud.addThing(StandIns.signIn("Ann"), new JSONObject(thing("r1", "name:'Hall fan'")));
        // Bea is given r1 in her own things and is signed in last, so the app runs as her.
        cloud.things(StandIns.signIn("Bea")).put("r1", 1);
        UserDashboardActivity home = follow(launch(), UserDashboardActivity.class);
        TextView name = home.findViewById(R.id.viewholder_user_things_card_textView_name);
        // For this shared device, the move-to-room row leads to the rename dialog that rename
        // fills.
        quickAction(home, R.id.dialog_device_quick_actions_moveToRoom_relativeLayout);
        rename("A");
        // A one-character name is refused with an error on the field, and the dialog stays open.
        assertEquals(app.getString(R.string.fragment_user_profile_minimum_chars_for_name_txt),
                String.valueOf(((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_change_device_name_edittext)).getError()));
        rename("Desk fan");
        StandIns.idleUntil(() -> name.getText().toString().equals("Desk fan"));
        // The online rename reaches the cloud as well as the tile.
        assertEquals("Desk fan", cloud.thing("r1").getString("name"));

        String url = System.getProperty("cloud.url");
        System.setProperty("cloud.url", "http://127.0.0.1:9/api");
        quickAction(home, R.id.dialog_device_quick_actions_moveToRoom_relativeLayout);
        rename("Bed fan");
        StandIns.idleUntil(() -> name.getText().toString().equals("Bed fan"));
        System.setProperty("cloud.url", url);
        // The failed upload leaves a pending sync scheduled.
        assertTrue(IACEApp.getInstance().isPendingSyncScheduled(app));
        // Runs the background job directly with no parameters, which pushes the pending rename
        // once the real URL is back.
        Robolectric.buildService(BackgroundJobService.class).create().get().onStartJob(null);
        StandIns.idleUntil(() -> cloud.thing("r1").optString("name").equals("Bed fan"));
        assertEquals("Bed fan", cloud.thing("r1").getString("name"));

        quickAction(home, R.id.dialog_device_quick_actions_removeThisDevice_relativeLayout);
        // A shared user confirms removal in the shared-device dialog rather than through a reset.
        ShadowDialog.getLatestDialog().findViewById(R.id.fragment_shared_device_remove_device_yes_button).performClick();
        StandIns.idleUntil(() -> AppStorage.getThing(app, "r1") == null);
        assertNull(home.findViewById(R.id.viewholder_user_things_card_textView_name));
        // Removal clears the tile, the local thing and the cloud's list for the signed-in user.
        assertTrue(cloud.things(AppStorage.getUserId(app)).isEmpty());
    }

    private static WifiManager wifi(String... saved) {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        for (String ssid : saved) {
            WifiConfiguration config = new WifiConfiguration();
            // Saved networks hold their SSID in double quotes, so the expected lists below are
            // quoted too.
            config.SSID = "\"" + ssid + "\"";
            wifi.addNetwork(config);
        }
        return wifi;
    }

    private static String ssids(WifiManager wifi) {
        List<String> out = new ArrayList<>();
        // SSIDs in the order the manager returns them, which the string comparisons below depend
        // on.
        for (WifiConfiguration c : wifi.getConfiguredNetworks()) out.add(c.SSID);
        return out.toString();
    }

    private static boolean shows(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return true;
        // Searches depth first through every child, so a message anywhere in the window is found.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
            if (shows(((ViewGroup) v).getChildAt(i), text)) return true;
        return false;
    }

    @Test
    public void homeAfterSplashShowsThePopupForgetsDeviceNetworksAndOffersTheUpdate() throws Exception {
        // Play Core keeps one component per process, made with the first test's Application: start afresh
        java.lang.reflect.Field playCore = Class.forName("com.google.android.play.core.appupdate.zzb").getDeclaredField("zza");
        playCore.setAccessible(true);
        // Clears the static field so the next use builds a new component with this test's
        // Application.
        playCore.set(null, null);
        String user = StandIns.signIn("Ira");
        // Only w1 carries an ssid; w2 has none, so only w1's saved network can be matched and
        // forgotten.
        cloud.addThing(user, new JSONObject(thing("w1", "name:'Fan',ssid:'iot5-5-w1'")));
        cloud.addThing(user, new JSONObject(thing("w2", "name:'Lamp'")));
        WifiManager wifi = wifi("HomeWiFi", "iot5-5-w1");
        // The offer is stored as in-app notification 1 before launch, so home shows it as a popup.
        AppStorage.saveInAppNotif(1, new JSONObject().put("cta", "example.com/offer").put("content",
                "{title:'Festive offer',pop_up_body_type:'body',pop_up_body_text:'20% off',btn_text:'See offer'}"), app);
        UserDashboardActivity home = follow(launch(), UserDashboardActivity.class);
        Dialog popup = ShadowDialog.getLatestDialog();
        assertEquals("Festive offer", ((TextView) popup.findViewById(R.id.inapp_title)).getText().toString());
        popup.findViewById(R.id.dialog_inapp_notification_openLink).performClick();
        assertEquals("http://example.com/offer", StandIns.nextScreen(home).getDataString());
        // The device's own access point is forgotten, the home network (and the device without one) kept
        StandIns.idleUntil(() -> ssids(wifi).equals("[\"HomeWiFi\"]"));
        assertEquals("[\"HomeWiFi\"]", ssids(wifi));
        // Play's update check finds no Play Store here; its download broadcast still reaches the listener
        app.sendBroadcast(new Intent("com.google.android.play.core.install.ACTION_INSTALL_STATUS")
                .putExtra("package.name", app.getPackageName()).putExtra("install.status", 11));
        assertTrue(StandIns.idleUntil(() -> shows(home.getWindow().getDecorView(), "An update has just been downloaded.")));
    }

    @Test
    public void wifiRemoveServiceForgetsTheDevicesNetworksThenStops() throws Exception {
        WifiManager wifi = wifi("HomeWiFi", "iot5-5-w1");
        Device fan = new Device(new JSONObject(thing("w1", "name:'Fan',ssid:'iot5-5-w1'")));
        // forUdid gives the fan a state with only its udid, which is enough for the service to
        // read its ssid.
        fan.setController(DeviceState.forUdid("w1"));
        AppStorage.saveThingList(app, List.of(fan));
        // startCommand(0, 1) delivers one start with no flags and start id 1.
        WifiRemoveForegroundService service = Robolectric.buildService(WifiRemoveForegroundService.class).create().startCommand(0, 1).get();
        // The service stops itself once it is done, and the test waits for that before checking
        // the networks.
        StandIns.idleUntil(() -> shadowOf(service).isStoppedBySelf());
        assertEquals("[\"HomeWiFi\"]", ssids(wifi));
    }
}
