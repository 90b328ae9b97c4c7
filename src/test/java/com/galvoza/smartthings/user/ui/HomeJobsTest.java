package com.galvoza.smartthings.user.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StandIns.cloud;
import static testsupport.StandIns.idleUntil;
import static testsupport.StandIns.idleUntilAnswered;
import static testsupport.StandIns.nextScreen;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.galvoza.base.AppStorage;

import com.galvoza.smartthings.user.ui.wifiMesh.ManageMeshActivity;
import com.rrkabel.smart.R;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.device.DeviceServer;
import testsupport.StandIns;

/** The rooms tab, rooms, profile and sharing, reached from home as a user reaches them. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    /** A thing as the cloud keeps it. */
    private static JSONObject device(String udid, String name) throws Exception {
        // Builds the cloud record by concatenating a relaxed JSON literal; hardware_id is the udid
        // prefixed with hw, so udid k1 gives hwk1. An empty name, as in the binding test, yields
        // name:''. A single quote inside udid or name would break the literal.
        return new JSONObject("{udid:'" + udid + "',hardware_id:'hw" + udid + "',type:5,password:'p',firmware:'1.0',f_lib_ver:'2',name:'" + name + "'}");
    }

    /** A thing of the user's, powered by a device stand-in on the broker with the given power. */
    private static DeviceServer thing(String user, String udid, String name, int pow) throws Exception {
        cloud.addThing(user, device(udid, name).put("config", new JSONObject("{pow:{type:'power'}}")));
        DeviceServer device = new DeviceServer(udid, new JSONObject().put("pow", pow));
        device.connectMqtt(StandIns.broker.url());
        // Returns only once the cloud holds a pow value for this udid, so home later loads a known
        // on/off count.
        idleUntil(() -> cloud.state(udid).has("pow"));
        return device;
    }

    /** Home as the app opens it: the splash loads the user's things, rooms and profile, then opens home. */
    private static UserDashboardActivity home() {
        // setupActivity runs the splash through its start, during which it loads the user's data
        // and starts home.
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // nextScreen gives the Intent the splash started, and building home from it keeps whatever
        // extras the splash put on it.
        Intent home = nextScreen(splash);
        return Robolectric.buildActivity(UserDashboardActivity.class, home).setup().get();
    }

    /**
     * findViewById returns the first matching view in the hierarchy, so with several cards only
     * the first card's text is read.
     */
    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    @Test
    public void roomsTabSwitchesAndRenamesARoom() throws Exception {
        String user = StandIns.signIn("Uma");
        // Fan on and lamp off, so the room card should read one device on and one off.
        DeviceServer fan = thing(user, "k1", "Fan", 1), lamp = thing(user, "k22", "Lamp", 0);
        // Both udids go into the room; the returned id is used later to look the room up on the
        // cloud.
        String room = cloud.addRoom(user, "Hall", "living_room", "k1", "k22");
        UserDashboardActivity home = home();
        home.findViewById(R.id.userroom).performClick();
        // Waits until the rooms fragment has bound at least one card.
        idleUntil(() -> home.findViewById(R.id.viewholder_user_rooms_card_devices_textView) != null);
        assertEquals("Hall", text(home, R.id.viewholder_user_rooms_card_adapterName_textView));
        assertEquals(home.getString(R.string.room_adapter_x_device_on_y_device_off, 1, 1),
                text(home, R.id.viewholder_user_rooms_card_devices_textView));
        home.findViewById(R.id.view_holder_user_room_power_RL).performClick();
        assertTrue(idleUntil(() -> fan.state().optInt("pow") == 0 && lamp.state().optInt("pow") == 0));
        home.findViewById(R.id.user_rooms_card_edit).performClick();
        // The rename dialog is the one shown most recently after the edit click.
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.dialog_change_room_editText)).setText("Lounge");
        rename.findViewById(R.id.dialog_change_room_saveChanges_button).performClick();
        assertTrue(idleUntil(() -> text(home, R.id.viewholder_user_rooms_card_adapterName_textView).equals("Lounge")));
        // The rename reaches the cloud's room record as well as the card.
        assertEquals("Lounge", cloud.rooms(user).get(room).getString("name"));
        fan.stop();
        lamp.stop();
    }

    @Test
    public void roomDashboardRemovesASharedDeviceThenTheEmptyRoom() throws Exception {
        String user = StandIns.signIn("Ira");
        // s1 belongs to another account and is put among the user's things with value 0, the value
        // the sharing test stores for normal access.
        String owner = cloud.addAccount("ira.owner@example.com", "+919855500011", "Omar", "secret1");
        cloud.addThing(owner, device("s1", "Guest fan"));
        cloud.things(user).put("s1", 0);
        String room = cloud.addRoom(user, "Den", "bedroom", "s1");
        // The group also holds s1, so the groups side of the switcher has a card to show.
        cloud.addGroup(user, "Lights", "s1");
        UserDashboardActivity home = home();
        home.findViewById(R.id.userroom).performClick();
        idleUntil(() -> home.findViewById(R.id.fragmentUserRoomsAdapterCv) != null);
        // Tapping the room card opens that room's dashboard inside home, whose title becomes the
        // room name.
        home.findViewById(R.id.fragmentUserRoomsAdapterCv).performClick();
        idleUntil(() -> home.findViewById(R.id.viewholder_user_things_card_textView_name) != null);
        assertEquals("Den", text(home, R.id.fragment_user_dashboard_tvSmarthome_textView));
        assertEquals("Guest fan", text(home, R.id.viewholder_user_things_card_textView_name));
        // The switcher toggles between things and groups; the second click returns to things.
        home.findViewById(R.id.fragment_user_things_switcher_layout).performClick();
        idleUntil(() -> home.findViewById(R.id.viewholder_user_group_card_textView_name) != null);
        assertEquals("Lights", text(home, R.id.viewholder_user_group_card_textView_name));
        home.findViewById(R.id.fragment_user_things_switcher_layout).performClick();
        idleUntil(() -> home.findViewById(R.id.activityUserThingsAdapterMoreOption) != null);
        home.findViewById(R.id.activityUserThingsAdapterMoreOption).performClick();
        // Removing a shared device needs a second confirming dialog, found as the latest one.
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_device_quick_actions_removeThisDevice_relativeLayout).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.fragment_shared_device_remove_device_yes_button).performClick();
        assertTrue(idleUntil(() -> home.findViewById(R.id.viewholder_user_things_card_textView_name) == null));
        // The removal drops s1 from the user's things on the cloud.
        assertTrue(!cloud.things(user).containsKey("s1"));
        // Clears earlier starts so nextScreen finds the restart that follows the room deletion.
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.user_rooms_card_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_room_yes_button).performClick();
        // Deleting the now-empty room restarts home.
        assertEquals(UserDashboardActivity.class.getName(), nextScreen(home).getComponent().getClassName());
        assertTrue(!cloud.rooms(user).containsKey(room));
    }

    @Test
    public void roomsRefuseShortNamesAndDeletingARoomWithDevices() throws Exception {
        String user = StandIns.signIn("Rex");
        cloud.addThing(user, device("x1", "Fan"));
        String room = cloud.addRoom(user, "Hall", "living_room", "x1");
        UserDashboardActivity home = home();
        home.findViewById(R.id.userroom).performClick();
        idleUntil(() -> home.findViewById(R.id.user_rooms_card_edit) != null);
        home.findViewById(R.id.user_rooms_card_edit).performClick();
        Dialog rename = ShadowDialog.getLatestDialog();
        ((EditText) rename.findViewById(R.id.dialog_change_room_editText)).setText("TV");
        rename.findViewById(R.id.dialog_change_room_saveChanges_button).performClick();
        assertEquals(home.getString(R.string.fragment_user_profile_minimum_chars_for_name_txt),
                ((TextInputLayout) rename.findViewById(R.id.dialog_change_room_editText_textIL)).getError().toString());
        // Dismissing the rename dialog lets the later getLatestDialog call return the delete
        // confirmation.
        rename.dismiss();
        // Opens the room's dashboard, which is where the delete control is.
        home.findViewById(R.id.fragmentUserRoomsAdapterCv).performClick();
        idleUntil(() -> home.findViewById(R.id.user_rooms_card_delete) != null);
        home.findViewById(R.id.user_rooms_card_delete).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_delete_room_yes_button).performClick();
        // A room still holding a device is not deleted; a toast asks for its devices to be removed
        // first, and the cloud keeps the room unchanged.
        assertEquals(home.getString(R.string.activity_user_dashboard_remove_all_device_txt), ShadowToast.getTextOfLatestToast());
        assertEquals("Hall", cloud.rooms(user).get(room).getString("name"));
    }

    @Test
    public void createRoomAsksForATypeAndAName() {
        StandIns.signIn("Kai");
        CreateRoomActivity create = Robolectric.buildActivity(CreateRoomActivity.class).setup().get();
        ((EditText) create.findViewById(R.id.room_name_edittext)).setText("Pantry");
        // No room type has been chosen yet, so submit is refused with a toast.
        create.findViewById(R.id.create_room_btn).performClick();
        assertEquals(create.getString(R.string.create_room_activity_select_room_type_tv), ShadowToast.getTextOfLatestToast());
        ((RecyclerView) create.findViewById(R.id.room_type_recycler)).getChildAt(0).performClick();
        ((EditText) create.findViewById(R.id.room_name_edittext)).setText("TV");
        // The first type is now chosen but the name is too short, so the field shows an error
        // instead.
        create.findViewById(R.id.create_room_btn).performClick();
        assertEquals(create.getString(R.string.fragment_user_profile_minimum_chars_for_name_txt),
                ((TextInputLayout) create.findViewById(R.id.room_name_edittext_textIL)).getError().toString());
        // Neither refusal closes the screen.
        assertTrue(!create.isFinishing());
    }

    @Test
    public void bindingWithoutRoomsCreatesOneAndBindsTheDeviceThere() throws Exception {
        String user = StandIns.signIn("Ned");
        // The device exists on the cloud with no owner and an empty name, and the user has no
        // rooms.
        cloud.addDevice(device("b7", ""));
        BindUserActivity bind = Robolectric.buildActivity(BindUserActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                BindUserActivity.class).putExtra("udid", "b7").putExtra("uat", "tok")).setup().get();
        // With no rooms to offer, binding first opens room creation.
        Intent open = nextScreen(bind);
        CreateRoomActivity create = Robolectric.buildActivity(CreateRoomActivity.class, open).setup().get();
        idleUntilAnswered(); // each screen's start syncs the account; a late sync would drop the new room
        RecyclerView types = create.findViewById(R.id.room_type_recycler);
        // The third room type; the assertion below expects it to be stored as kitchen.
        types.getChildAt(2).performClick();
        ((EditText) create.findViewById(R.id.room_name_edittext)).setText("Pantry");
        create.findViewById(R.id.create_room_btn).performClick();
        assertTrue(idleUntil(create::isFinishing));
        // Hands the creation screen's result back to the binding screen as the system would on
        // return.
        shadowOf(bind).receiveResult(open, shadowOf(create).getResultCode(), shadowOf(create).getResultIntent());
        ((EditText) bind.findViewById(R.id.activity_bind_user_appbar_devicename_edittext)).setText("Pantry fan");
        bind.findViewById(R.id.activity_bind_user_submit_button).performClick();
        // Binding finishes the screen only after the cloud accepts it.
        assertTrue(idleUntil(bind::isFinishing));
        // The user had no rooms before, so the only room is the one just created.
        JSONObject room = cloud.rooms(user).values().iterator().next();
        assertEquals("kitchen", room.getString("type"));
        assertEquals("b7", room.getJSONArray("udids").getString(0));
        assertEquals("Pantry fan", cloud.thing("b7").getString("name"));
    }

    @Test
    public void quickActionMovesADeviceToAnotherRoom() throws Exception {
        String user = StandIns.signIn("Lia");
        cloud.addThing(user, device("m1", "Fan"));
        cloud.addRoom(user, "Hall", "living_room", "m1");
        // Study starts empty; the returned id lets the test check the move.
        String study = cloud.addRoom(user, "Study", "office");
        UserDashboardActivity home = home();
        // Clears earlier starts so nextScreen finds the move screen.
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.activityUserThingsAdapterMoreOption).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_device_quick_actions_moveToRoom_relativeLayout).performClick();
        AddToRoomActivity move = Robolectric.buildActivity(AddToRoomActivity.class, nextScreen(home)).setup().get();
        // Submitting before choosing a room shows an error dialog rather than a request.
        move.findViewById(R.id.activity_bind_user_submit_button).performClick();
        assertEquals("Please select a room", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.error_custom_dialog_subtitle)).getText());
        RecyclerView rooms = move.findViewById(R.id.activity_bind_user_selectRoom_recyclerView);
        // The second row; the assertion below shows it is Study.
        rooms.getChildAt(1).performClick();
        move.findViewById(R.id.activity_bind_user_submit_button).performClick();
        assertTrue(idleUntil(move::isFinishing));
        assertEquals("m1", cloud.rooms(user).get(study).getJSONArray("udids").getString(0));
        // The local copy of the thing is updated to the new room too.
        assertEquals(study, AppStorage.getThing(move, "m1").getRoomId());
    }

    /** Home on its profile tab. */
    private static UserDashboardActivity profile() {
        // Built on home(), so the splash has already loaded the user's data.
        UserDashboardActivity home = home();
        home.findViewById(R.id.userprofile).performClick();
        idleUntil(() -> home.findViewById(R.id.fragment_user_profile_name_textView) != null);
        idleUntilAnswered(); // the profile's links
        // Leaves only the starts caused by the test's own clicks.
        shadowOf(home).clearNextStartedActivities();
        return home;
    }

    @Test
    public void profileRenamesTheUserAndChangesThePasswordByOtp() throws Exception {
        String user = StandIns.signIn("Uma");
        String email = cloud.account(user).getString("email");
        UserDashboardActivity home = profile();
        // The profile shows the account's email.
        assertEquals(email, text(home, R.id.fragment_user_profile_selectEmail_textView));
        home.findViewById(R.id.fragment_user_profileName_linearLayout).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.dialog_change_device_name_edittext)).setText("Uma Rao");
        // The update sends the new name to the cloud; the wait confirms the label changes once it
        // is accepted.
        name.findViewById(R.id.dialog_change_device_name_update_button).performClick();
        assertTrue(idleUntil(() -> text(home, R.id.fragment_user_profile_name_textView).equals("Uma Rao")));
        assertEquals("Uma Rao", cloud.account(user).getString("name"));
        home.findViewById(R.id.fragment_user_profile_userProfilePassword_linearLayout).performClick();
        Dialog password = ShadowDialog.getLatestDialog();
        // Asking for an OTP reveals the set-password section once the cloud answers.
        password.findViewById(R.id.dialog_change_password_request_otp_btn).performClick();
        assertTrue(idleUntil(() -> password.findViewById(R.id.dialog_change_password_setpassword_ll).getVisibility() == View.VISIBLE));
        ((EditText) password.findViewById(R.id.dialog_change_password_otp_edittext)).setText(cloud.lastOtp(email));
        ((EditText) password.findViewById(R.id.dialog_change_password_edittext)).setText("newpass1");
        password.findViewById(R.id.dialog_change_password_submit_password_OTP_button).performClick();
        assertTrue(idleUntil(() -> "newpass1".equals(cloud.account(user).optString("password"))));
    }

    @Test
    public void profileRefusesShortNamesAndShowsTheServersOtpError() throws Exception {
        StandIns.signIn("Zed");
        UserDashboardActivity home = profile();
        home.findViewById(R.id.fragment_user_profileName_linearLayout).performClick();
        Dialog name = ShadowDialog.getLatestDialog();
        ((EditText) name.findViewById(R.id.dialog_change_device_name_edittext)).setText("Al");
        name.findViewById(R.id.dialog_change_device_name_update_button).performClick();
        assertEquals(home.getString(R.string.fragment_user_profile_minimum_chars_for_name_txt),
                ((TextInputLayout) name.findViewById(R.id.dialog_change_device_name_textIL)).getError().toString());
        // Dismissed so the latest dialog is next the password one.
        name.dismiss();
        home.findViewById(R.id.fragment_user_profile_userProfilePassword_linearLayout).performClick();
        Dialog password = ShadowDialog.getLatestDialog();
        ((EditText) password.findViewById(R.id.dialog_change_password_otp_edittext)).setText("000000");
        ((EditText) password.findViewById(R.id.dialog_change_password_edittext)).setText("newpass1");
        // No OTP was requested, so any code is refused by the server.
        password.findViewById(R.id.dialog_change_password_submit_password_OTP_button).performClick();
        // The server's error dialog replaces the password dialog as the latest one.
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != password));
        assertEquals("Invalid OTP", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.error_custom_dialog_subtitle)).getText());
    }

    @Test
    public void profileOpensTheLinksTheCloudGivesAndSwitchesLanguage() throws Exception {
        String user = StandIns.signIn("Vik");
        // A mesh-capable thing; the manage mesh card is clicked further down.
        cloud.addThing(user, device("v1", "Hub").put("mesh_supported", true));
        // The links the cloud serves: a privacy URL, a support phone and two assistant links.
        cloud.links().put("about", new JSONObject("{privacy:'https://example.com/privacy'}"))
                .put("support", new JSONObject("{phone:'919800000000'}"))
                .put("alexa", new JSONObject("{app_link:'https://alexa.example/app',lwa_link:'https://alexa.example/lwa'}"));
        UserDashboardActivity home = profile();
        // Only a privacy link is given, and the terms row is expected to be hidden.
        assertEquals(View.GONE, home.findViewById(R.id.fragment_user_profile_terms_and_condition_11).getVisibility());
        // Each pair is an id suffix after fragment_user_profile_ and the prefix the opened URL
        // must start with; the assistant row appears twice on purpose.
        String[][] opens = {{"privacy_ll", "https://example.com/privacy"}, {"start_a_chat_linearLayout", "whatsapp://send?phone=919800000000"},
                {"connect_with_alexa_linearLayout", "https://alexa.example/lwa?state="}, {"connect_with_google_home", "https://play.google.com/"},
                {"connect_with_alexa_linearLayout", "https://alexa.example/lwa?state="}};
        for (String[] open : opens) {
            // The id is resolved by name at run time, since the pairs hold suffix strings.
            home.findViewById(home.getResources().getIdentifier("fragment_user_profile_" + open[0], "id", home.getPackageName())).performClick();
            String url = shadowOf(home).getNextStartedActivity().getDataString();
            // indexOf equals lastIndexOf when state= occurs once or not at all (both -1), so a
            // second click on the assistant row must not add a second state parameter.
            assertTrue(url, url.startsWith(open[1]) && url.indexOf("state=") == url.lastIndexOf("state="));
        }
        home.findViewById(R.id.manage_mesh_cardView).performClick();
        assertEquals(ManageMeshActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
        home.findViewById(R.id.fragment_user_profile_customer_support_ll).performClick();
        // Copies the support email to the system clipboard, read back below.
        ShadowDialog.getLatestDialog().findViewById(R.id.copy_email_to_clipboard).performClick();
        ClipboardManager clipboard = (ClipboardManager) home.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(home.getString(R.string.support_email), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        ((Spinner) home.findViewById(R.id.fragment_user_profile_language_spinner)).setSelection(1);
        // Picking the second language restarts home, and the stored locale becomes hi.
        assertEquals(UserDashboardActivity.class.getName(), nextScreen(home).getComponent().getClassName());
        assertEquals("hi", AppStorage.getLocale(home));
    }

    @Test
    public void logOutEndsTheSessionAndOpensLogin() throws Exception {
        StandIns.signIn("Lou");
        UserDashboardActivity home = profile();
        // The session is kept to prove below that the cloud no longer accepts it.
        String session = AppStorage.getSessionId(home);
        home.findViewById(R.id.fragment_user_profilelogout_imageView).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_user_logout_yes_button).performClick();
        assertEquals(LoginActivity.class.getName(), nextScreen(home).getComponent().getClassName());
        assertEquals(null, AppStorage.getSessionId(home));
        // A direct request to /user with the old session gets 401, so logout ended the session on
        // the cloud, not only locally.
        HttpURLConnection me = (HttpURLConnection) new URL(cloud.baseUrl() + "/user").openConnection();
        me.setRequestProperty("Authorization", session);
        assertEquals(401, me.getResponseCode());
    }

    @Test
    public void accountIsDeletedOnlyOnceItsDevicesAreReset() throws Exception {
        String user = StandIns.signIn("Dee");
        // An owned thing makes the first delete attempt fail.
        cloud.addThing(user, device("d1", "Hub"));
        UserDashboardActivity home = profile();
        home.findViewById(R.id.fragment_user_profile_delete_account).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.settings_fragment_reset_dialog_yes).performClick();
        assertTrue(idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null));
        // The refusal is an alert dialog whose title says the account cannot be deleted.
        assertEquals(home.getString(R.string.unable_to_delete_account_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        // With the user's things cleared, the same steps now delete the account and open login.
        cloud.things(user).clear();
        home.findViewById(R.id.fragment_user_profile_delete_account).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.settings_fragment_reset_dialog_yes).performClick();
        assertEquals(LoginActivity.class.getName(), nextScreen(home).getComponent().getClassName());
        assertEquals(null, cloud.account(user));
    }

    @Test
    public void sharedDevicesListsOnlyTheDevicesOthersShared() throws Exception {
        String user = StandIns.signIn("Sam");
        String owner = cloud.addAccount("sam.owner@example.com", "+919855500022", "Ola", "secret1");
        cloud.addThing(owner, device("s2", "Guest lamp"));
        // s2 is shared in with value 0 while o2 is owned, so the list should hold one entry.
        cloud.things(user).put("s2", 0);
        cloud.addThing(user, device("o2", "Own lamp"));
        UserDashboardActivity home = profile();
        home.findViewById(R.id.fragment_user_profile_manage_shared_devices_linearLayout).performClick();
        SharedDevicesActivity shared = Robolectric.buildActivity(SharedDevicesActivity.class, nextScreen(home)).setup().get();
        RecyclerView grid = shared.findViewById(R.id.fragment_shared_with_me_recyclerView);
        assertEquals(1, grid.getChildCount());
        assertEquals("Guest lamp", text(shared, R.id.view_routines_add_a_device_deviceName));
        grid.getChildAt(0).performClick();
        // Tapping the entry starts a screen carrying the device's udid.
        assertEquals("s2", nextScreen(shared).getStringExtra("udid"));
    }

    @Test
    public void shareDeviceFindsUsersByEmailOrPhoneAndSharesWithTheChosenAccess() throws Exception {
        String user = StandIns.signIn("Ana");
        String admin = cloud.addAccount("ana.raj@example.com", "+919855500033", "Raj Kumar", "secret1");
        String normal = cloud.addAccount("ana.tia@example.com", "+919855500044", "Tia", "secret1");
        cloud.addThing(user, device("h9", "Fan"));
        UserDashboardActivity home = home();
        shadowOf(home).clearNextStartedActivities();
        home.findViewById(R.id.activityUserThingsAdapterMoreOption).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_device_quick_actions_shareThisDevice_linearLayout).performClick();
        ShareDeviceActivity share = Robolectric.buildActivity(ShareDeviceActivity.class, nextScreen(home)).setup().get();
        EditText who = share.findViewById(R.id.activity_share_device_enter_phoneNum_Email_EditText);
        // An unknown email, the admin found by email, and the normal user found by phone number
        // written without the leading +91.
        String[][] cases = {{"nobody@example.com", null}, {"ana.raj@example.com", admin}, {"9855500044", normal}};
        for (String[] c : cases) {
            who.setText(c[0]);
            share.findViewById(R.id.activity_share_device_SearchUser_button).performClick();
            // Waits for the search's progress bar to hide, meaning the lookup has returned.
            idleUntil(() -> share.findViewById(R.id.activity_share_device_ShareProgressBar).getVisibility() != View.VISIBLE);
            if (c[1] == null) {
                // An unknown user shows a warning and the loop skips sharing.
                assertEquals("Invalid Input or User doesn't exists", text(share, R.id.activity_share_device_warning_text));
                continue;
            }
            share.findViewById(R.id.activity_share_device_dialogSharedDevice_button).performClick();
            // Sharing with no access level chosen is refused with a toast.
            assertEquals(share.getString(R.string.share_device_activity_access_level), ShadowToast.getTextOfLatestToast());
            // Chooses administrator for the admin account and normal user for the other.
            share.findViewById(c[1].equals(admin) ? R.id.activity_share_device_administrator_tv : R.id.activity_share_device_normal_user_tv).performClick();
            share.findViewById(R.id.activity_share_device_dialogSharedDevice_button).performClick();
            // Waits until the cloud lists h9 among that account's things.
            assertTrue(idleUntil(() -> cloud.things(c[1]).containsKey("h9")));
        }
        // The last user found, Tia, is shown masked as T**.
        assertEquals("T**", text(share, R.id.activity_share_device_dialogSharedDeviceInvalidCredentials_textView));
        // Administrator access is stored as 1 and normal access as 0.
        assertEquals(Integer.valueOf(1), cloud.things(admin).get("h9"));
        assertEquals(Integer.valueOf(0), cloud.things(normal).get("h9"));
    }
}
