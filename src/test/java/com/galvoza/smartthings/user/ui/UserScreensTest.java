/*
 * Drives the sign-in screens under Robolectric against the CloudServer from StandIns.start():
 * email and phone login, login by OTP, password reset, binding a device to a room, and the
 * notification for a shared device. Each test seeds accounts, things or rooms on the server. It
 * then fills fields with type and presses controls with tap, and both first assert that the view
 * is shown. Results are read from the next started screen, from AppStorage, from dialogs caught by
 * ShadowDialog, or from the server's own records. OTP flows take the code the server recorded for
 * an address, so no mail or text is involved.
 */
package com.galvoza.smartthings.user.ui;

import static com.galvoza.smartthings.user.ui.UserJobsTest.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.galvoza.base.AppStorage;
import com.galvoza.db.dbModels.Room;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.messaging.RemoteMessage;
import com.rrkabel.smart.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import app.notification.PushMessagingService;
import standin.cloud.CloudServer;
import testsupport.StandIns;

/** The sign-in screens (and binding, the shared-device push message) against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class UserScreensTest {

    /**
     * JUnit makes a new instance for each test method, so this initializer calls StandIns.start()
     * once per test and each test talks to the server it returns.
     */
    private final CloudServer cloud = StandIns.start();

    /** Types into a field the user can see. */
    private static void type(Activity a, int id, String text) {
        // The visibility check makes a test fail when the current mode of the form hides the
        // field, instead of silently setting text a user could not enter.
        assertTrue(a.findViewById(id).isShown());
        ((EditText) a.findViewById(id)).setText(text);
    }

    /** Taps a view the user can see. */
    private static void tap(Activity a, int id) {
        assertTrue(a.findViewById(id).isShown());
        // performClick runs the click listener at once on the test thread. Any request it starts
        // is waited for afterwards through idleUntil, nextScreen or follow.
        a.findViewById(id).performClick();
    }

    /**
     * Reads the message a TextInputLayout shows under its field. String.valueOf turns a missing
     * error into the text "null", so an assertEquals against a resource string fails cleanly
     * instead of throwing.
     */
    private static String error(Activity a, int layout) {
        return String.valueOf(((TextInputLayout) a.findViewById(layout)).getError());
    }

    /** Waits for the OTP the cloud "sent" to address and for the app's "OTP sent" dialog; the OTP. */
    private String otpSentTo(String address) {
        // Both conditions are waited for because the server records the OTP when the request
        // arrives, while the app's dialog appears only after it handles the reply. Typing the OTP
        // then cannot race that handling.
        StandIns.idleUntil(() -> cloud.lastOtp(address) != null && ShadowDialog.getLatestDialog() != null);
        return cloud.lastOtp(address);
    }

    private static String nextScreen(Activity a) {
        // Yields the class name of the screen the activity started, for comparison with the
        // expected activity's getName().
        return StandIns.nextScreen(a).getComponent().getClassName();
    }

    @Test
    public void emailLoginLoadsTheAccountThenOpensHome() throws Exception {
        // addAccount returns the user id, which addThing needs to attach the thing to this
        // account.
        String user = cloud.addAccount("asha@example.com", "+919876543210", "Asha", "secret1");
        // The thing is seeded before login so that loading the account brings it into the home
        // list; its card's name is asserted at the end.
        cloud.addThing(user, new JSONObject("{udid:'l1',hardware_id:'AA:BB:CC:DD:EE:01',type:5,password:'p',firmware:'1.0',f_lib_ver:'2',name:'Porch light'}"));
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.activity_login_LoginEmail_editText, "asha@example.com");
        type(login, R.id.activity_login_userPassword_editText, "secret1");
        tap(login, R.id.activity_login_LoginBtn);
        // Login opens SplashActivity first, and the splash then opens the dashboard; the nested
        // follow calls step through both screens in that order.
        UserDashboardActivity home = follow(follow(login, SplashActivity.class), UserDashboardActivity.class);
        // Read after the dashboard is open, this shows the login stored a session for the account.
        assertNotNull(AppStorage.getSessionId(login));
        assertEquals("Porch light", ((TextView) home.findViewById(R.id.viewholder_user_things_card_textView_name)).getText().toString());
    }

    @Test
    public void phoneLoginOpensHome() {
        cloud.addAccount("pia@example.com", "+919812300001", "Pia", "secret1");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        tap(login, R.id.activity_login_WithPhone_button);
        // The number is typed without the +91 the account was created with, so the test expects
        // the app to match it to the stored international number.
        type(login, R.id.activity_login_Phone_edittext, "9812300001");
        type(login, R.id.activity_login_user_password_editText, "secret1");
        tap(login, R.id.activity_login_Login_button);
        assertEquals(SplashActivity.class.getName(), nextScreen(login));
        // The stored name comes from the account on the server, which shows the login saved the
        // returned profile and not only a session.
        assertEquals("Pia", AppStorage.getUserName(login));
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        cloud.addAccount("nina@example.com", "+919876544444", "Nina", "secret1");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.activity_login_LoginEmail_editText, "nina@example.com");
        type(login, R.id.activity_login_userPassword_editText, "guessed");
        tap(login, R.id.activity_login_LoginBtn);
        StandIns.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog shown = ShadowDialog.getLatestDialog();
        // The subtitle is compared with the server's wording, not a string resource, so the dialog
        // must pass through the server's message.
        assertEquals("Wrong email or password", ((TextView) shown.findViewById(R.id.error_custom_dialog_subtitle)).getText().toString());
        // A refused login must leave no session behind.
        assertNull(AppStorage.getSessionId(login));
    }

    @Test
    public void emptyOrMalformedFieldsAreRefusedBeforeAnyRequest() {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        // A missing domain after @ fails the email format check, which is reported before the
        // password is looked at.
        type(login, R.id.activity_login_LoginEmail_editText, "asha@");
        tap(login, R.id.activity_login_LoginBtn);
        assertEquals(login.getString(R.string.signup_err_invalid_email), error(login, R.id.activity_login_LoginEmail));
        type(login, R.id.activity_login_LoginEmail_editText, "asha@example.com");
        tap(login, R.id.activity_login_LoginBtn);
        // With the email now valid and the password still empty, the password length rule is what
        // trips next.
        assertEquals(login.getString(R.string.signup_err_password_char_limit), error(login, R.id.activity_login_UserPassword_textInputLayout));
        tap(login, R.id.activity_login_WithPhone_button);
        // Five digits is too short to be a phone number, so the phone form refuses it locally.
        type(login, R.id.activity_login_Phone_edittext, "98123");
        tap(login, R.id.activity_login_Login_button);
        assertEquals(login.getString(R.string.signup_err_invalid_phone), error(login, R.id.activity_login_Phone_textinput_layout));
        // No request went out: a sent one disables its button until the answer
        assertTrue(login.findViewById(R.id.activity_login_LoginBtn).isEnabled() && login.findViewById(R.id.activity_login_Login_button).isEnabled());
    }

    @Test
    public void emailOtpLoginOpensHome() {
        cloud.addAccount("oma@example.com", "+919812300002", "Oma", "secret1");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        tap(login, R.id.activity_login_LoginViaSms_textView);
        type(login, R.id.activity_login_email_input_editText, "oma@example.com");
        tap(login, R.id.activity_login_SendOtp_button);
        // For the email flow the server keeps the OTP under the email address itself.
        type(login, R.id.activity_login_EnterOtp_InputEditText, otpSentTo("oma@example.com"));
        tap(login, R.id.activity_login_ViaOtp_button);
        assertEquals(SplashActivity.class.getName(), nextScreen(login));
    }

    @Test
    public void phoneOtpLoginOpensHome() {
        cloud.addAccount("ola@example.com", "+919812300003", "Ola", "secret1");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        tap(login, R.id.activity_login_loginViaOTP_textView);
        type(login, R.id.activity_login_input_number_edittext, "9812300003");
        tap(login, R.id.activity_login_sendOtp_button);
        // The OTP is looked up under +919812300003 although only ten digits were typed, so the app
        // is expected to send the number with its country code.
        type(login, R.id.activity_login_enter_otp_edittext, otpSentTo("+919812300003"));
        tap(login, R.id.activity_login_viaOtp_button);
        assertEquals(SplashActivity.class.getName(), nextScreen(login));
    }

    @Test
    public void forgottenPasswordIsResetWithTheMailedOtp() throws Exception {
        String user = cloud.addAccount("mira@example.com", "+919876511111", "Mira", "oldpass1");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        type(login, R.id.activity_login_LoginEmail_editText, "mira@example.com");
        // The email is entered on the login screen only; the reset screen's send button is pressed
        // without retyping it, so the test relies on the address reaching ForgetPasswordActivity.
        tap(login, R.id.activity_login_forgetPassword_textView);
        ForgetPasswordActivity reset = follow(login, ForgetPasswordActivity.class);
        tap(reset, R.id.activity_forget_password_SendOtp_Button);
        type(reset, R.id.activity_forget_password_UserOtp_EditText, otpSentTo("mira@example.com"));
        type(reset, R.id.activity_forget_password_UserPassword_editText, "newpass1");
        tap(reset, R.id.activity_forget_password_update_button);
        // A successful update returns to LoginActivity; follow fails if another screen opens.
        follow(reset, LoginActivity.class);
        // Checked on the server record itself, since the app need not keep the password.
        assertEquals("newpass1", cloud.account(user).getString("password"));
    }

    @Test
    public void forgottenPhonePasswordIsResetWithTheTextedOtp() throws Exception {
        String user = cloud.addAccount("fay@example.com", "+919812300004", "Fay", "oldpass1");
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        tap(login, R.id.activity_login_WithPhone_button);
        type(login, R.id.activity_login_Phone_edittext, "9812300004");
        tap(login, R.id.activity_login_forgetPassword_textView_2);
        ForgetPasswordActivity reset = follow(login, ForgetPasswordActivity.class);
        // The phone path uses a different send button from the email path (sendotp_btn rather than
        // SendOtp_Button).
        tap(reset, R.id.activity_forget_password_sendotp_btn);
        type(reset, R.id.activity_forget_password_UserOtp_EditText, otpSentTo("+919812300004"));
        type(reset, R.id.activity_forget_password_UserPassword_editText, "newpass1");
        tap(reset, R.id.activity_forget_password_update_button);
        follow(reset, LoginActivity.class);
        assertEquals("newpass1", cloud.account(user).getString("password"));
    }

    @Test
    public void bindingPutsTheNewDeviceIntoTheChosenRoom() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String user = StandIns.signIn("Dev");
        // Unlike addThing, addDevice takes no user, so the device exists on the server but belongs
        // to no account until the bind submits.
        cloud.addDevice(new JSONObject("{udid:'b1',hardware_id:'AA:BB:CC:DD:EE:02',type:5,password:'p',firmware:'1.0',f_lib_ver:'3'}"));
        String roomId = cloud.addRoom(user, "Den", "bedroom");
        // The room is created on the server and also stored locally with an empty udids list, so
        // the bind screen can offer it.
        AppStorage.saveRoom(app, new Room(roomId, new JSONObject("{name:'Den',udids:[]}")));
        Intent open = new Intent(app, BindUserActivity.class).putExtra("udid", "b1").putExtra("uat", "tok");
        BindUserActivity bind = Robolectric.buildActivity(BindUserActivity.class, open).setup().get();
        type(bind, R.id.activity_bind_user_appbar_devicename_edittext, "Den fan");
        // The room is chosen through the activity's method rather than through its picker view.
        bind.setSelectedRoom(roomId);
        tap(bind, R.id.activity_bind_user_submit_button);
        assertNotNull(StandIns.nextScreen(bind));
        // The local copy of the new thing must carry the chosen room id, which proves the bind
        // result was saved with its room.
        assertEquals(roomId, AppStorage.getThing(bind, "b1").getRoomId());
    }

    @Test
    public void sharedDeviceNotificationOpensTheSharedDevices() {
        Application app = RuntimeEnvironment.getApplication();
        // The service is taken through its create lifecycle, then handed the message directly;
        // "to" is only the builder's required destination, and the data keys carry the share.
        Robolectric.buildService(PushMessagingService.class).create().get().onMessageReceived(new RemoteMessage.Builder("to")
                .addData("type", "device_shared").addData("udid", "s9").addData("sharingUserName", "Ravi")
                .addData("thingName", "Fan").addData("displayName", "Asha").build());
        // Only the first posted notification is examined; the message should have produced exactly
        // this one.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
        // contentIntent is a PendingIntent; its shadow yields the wrapped Intent, so the target
        // screen and extras are checked without firing it.
        Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
        assertEquals(SharedDevicesActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("s9", tap.getStringExtra("udid"));
    }
}
