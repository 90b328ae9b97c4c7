package com.galvoza.smartthings.user.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.galvoza.base.AppStorage;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.db.dbModels.Room;
import com.rrkabel.smart.R;

import java.time.Duration;
import java.util.Base64;
import java.util.Collections;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import api.ApiClient;
import app.notification.NotificationHelper;
import standin.Broker;
import standin.cloud.CloudServer;
import standin.device.DeviceServer;

/** The user screens' jobs against the cloud, broker and device stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {

    private static Broker broker;
    private static CloudServer cloud;

    @BeforeClass
    public static void startStandIns() throws Exception {
        broker = Broker.start();
        cloud = new CloudServer(broker.url());
        cloud.start();
        System.setProperty("cloud.url", cloud.baseUrl());
    }

    @AfterClass
    public static void stopStandIns() {
        cloud.stop();
        broker.stop();
    }

    /** Runs the main looper (and its delayed checks) until the activity starts another one. */
    private static Intent nextScreen(Activity activity) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 8000;
        Intent next;
        while ((next = shadowOf(activity).getNextStartedActivity()) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return next;
    }

    @Test
    public void emailLoginStoresTheSessionAndOpensHome() throws Exception {
        cloud.addAccount("asha@example.com", "9876543210", "Asha", "secret1");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.activity_login_LoginEmail_editText)).setText("asha@example.com");
        ((EditText) login.findViewById(R.id.activity_login_userPassword_editText)).setText("secret1");
        login.findViewById(R.id.activity_login_LoginBtn).performClick();
        assertEquals(UserDashboardActivity.class.getName(), nextScreen(login).getComponent().getClassName());
        assertNotNull(AppStorage.getSessionId(login));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() throws Exception {
        cloud.addAccount("nina@example.com", "9876544444", "Nina", "secret1");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.activity_login_LoginEmail_editText)).setText("nina@example.com");
        ((EditText) login.findViewById(R.id.activity_login_userPassword_editText)).setText("guessed");
        login.findViewById(R.id.activity_login_LoginBtn).performClick();
        long deadline = System.currentTimeMillis() + 5000;
        while (ShadowDialog.getLatestDialog() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("Wrong email or password", ((TextView) shown.findViewById(R.id.error_custom_dialog_subtitle)).getText().toString());
        assertEquals(null, AppStorage.getSessionId(login));
    }

    @Test
    public void splashLoadsTheUsersThingsThenOpensHome() throws Exception {
        String user = cloud.addAccount("ravi@example.com", "9876500000", "Ravi", "secret1");
        cloud.addThing(user, new JSONObject("{udid:'t1',hardware_id:'AA:BB:CC:DD:EE:01',type:5,password:'p',"
                + "firmware:'1.0',f_lib_ver:'2',name:'Hall fan',ssid:'iot5-5-t1'}"));
        AppStorage.saveSession(RuntimeEnvironment.getApplication(), cloud.openSession(user), "Ravi", user);
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        Intent home = nextScreen(splash);
        assertEquals(UserDashboardActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(home.getBooleanExtra("fromSplash", false));
        assertEquals("Hall fan", AppStorage.getThing(splash, "t1").getDisplayName());
    }

    @Test
    public void homeCardSwitchesTheDeviceOn() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String user = cloud.addAccount("hema@example.com", "9876533333", "Hema", "secret1");
        String session = cloud.openSession(user);
        AppStorage.saveSession(app, session, "Hema", user);
        AppStorage.saveMi(app, Base64.getEncoder().encodeToString((broker.url() + "::" + user + "::" + session).getBytes()));
        JSONObject thing = new JSONObject("{udid:'h1',hardware_id:'AA:BB:CC:DD:EE:03',type:5,password:'p',"
                + "firmware:'1.0',f_lib_ver:'2',name:'Hall fan',config:{pow:{type:'power'}}}");
        cloud.addThing(user, thing);
        DeviceServer fan = new DeviceServer("h1", new JSONObject("{pow:0}"));
        fan.connectMqtt(broker.url());
        Device device = new Device(thing);
        device.setController(new DeviceState("h1", new JSONObject("{pow:0}"), new JSONObject("{connected:true,ts:1}")));
        AppStorage.saveThingList(app, Collections.singletonList(device));
        UserDashboardActivity home = Robolectric.setupActivity(UserDashboardActivity.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Hall fan", ((TextView) home.findViewById(R.id.viewholder_user_things_card_textView_name)).getText().toString());
        home.findViewById(R.id.viewholder_user_things_card_power_relativeLayout).performClick();
        long deadline = System.currentTimeMillis() + 5000;
        while (fan.state().optInt("pow") != 1 && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        fan.stop();
        assertEquals(1, fan.state().optInt("pow"));
    }

    @Test
    public void forgottenPasswordIsResetWithTheMailedOtp() throws Exception {
        String user = cloud.addAccount("mira@example.com", "9876511111", "Mira", "oldpass1");
        Intent open = new Intent(RuntimeEnvironment.getApplication(), ForgetPasswordActivity.class)
                .putExtra("action", "email").putExtra("authId", "mira@example.com");
        ForgetPasswordActivity reset = Robolectric.buildActivity(ForgetPasswordActivity.class, open).setup().get();
        reset.findViewById(R.id.activity_forget_password_SendOtp_Button).performClick();
        long deadline = System.currentTimeMillis() + 5000;
        while (cloud.lastOtp("mira@example.com") == null && System.currentTimeMillis() < deadline) Thread.sleep(10);
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) reset.findViewById(R.id.activity_forget_password_UserOtp_EditText)).setText(cloud.lastOtp("mira@example.com"));
        ((EditText) reset.findViewById(R.id.activity_forget_password_UserPassword_editText)).setText("newpass1");
        reset.findViewById(R.id.activity_forget_password_update_button).performClick();
        assertEquals(LoginActivity.class.getName(), nextScreen(reset).getComponent().getClassName());
        assertEquals("newpass1", cloud.account(user).getString("password"));
    }

    @Test
    public void bindingPutsTheNewDeviceIntoTheChosenRoom() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String user = cloud.addAccount("dev@example.com", "9876522222", "Dev", "secret1");
        String session = cloud.openSession(user);
        AppStorage.saveSession(app, session, "Dev", user);
        cloud.addDevice(new JSONObject("{udid:'b1',hardware_id:'AA:BB:CC:DD:EE:02',type:5,password:'p',firmware:'1.0',f_lib_ver:'3'}"));
        String[] roomId = new String[1];
        ApiClient.createRoom(session, "Den", "bedroom", r -> roomId[0] = r.replaceAll(".*\"id\":\"([^\"]+)\".*", "$1"), e -> { });
        long deadline = System.currentTimeMillis() + 5000;
        while (roomId[0] == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        AppStorage.saveRoom(app, new Room(roomId[0], new JSONObject("{name:'Den',udids:[]}")));
        Intent open = new Intent(app, BindUserActivity.class).putExtra("udid", "b1").putExtra("uat", "tok");
        BindUserActivity bind = Robolectric.buildActivity(BindUserActivity.class, open).setup().get();
        ((EditText) bind.findViewById(R.id.activity_bind_user_appbar_devicename_edittext)).setText("Den fan");
        bind.setSelectedRoom(roomId[0]);
        bind.findViewById(R.id.activity_bind_user_submit_button).performClick();
        assertNotNull(nextScreen(bind));
        assertEquals(roomId[0], AppStorage.getThing(bind, "b1").getRoomId());
    }

    @Test
    public void sharedDeviceNotificationOpensTheSharedDevices() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        NotificationHelper.showDeviceSharedNotification(app, "s9", "Ravi", "Fan", "Asha");
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SharedDevicesActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("s9", tap.getStringExtra("udid"));
    }
}
