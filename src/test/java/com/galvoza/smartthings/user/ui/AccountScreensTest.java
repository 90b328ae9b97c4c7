package com.galvoza.smartthings.user.ui;

import static com.galvoza.smartthings.user.ui.UserJobsTest.follow;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.StandIns.idleUntil;

import android.app.Activity;
import android.app.Dialog;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;
import com.galvoza.base.AppStorage;
import com.rrkabel.smart.R;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import standin.cloud.CloudServer;
import testsupport.StandIns;

/** Sign-up from the splash, and the profile's notifications and callback request, against the cloud stand-in. */
@RunWith(RobolectricTestRunner.class)
public class AccountScreensTest {

    /**
     * JUnit builds a new instance of the class for each test method, so this initializer runs once
     * per test, before the test body adds its accounts.
     */
    private final CloudServer cloud = StandIns.start();

    /**
     * Sets name, id and password and then clicks submit, so any local check or cloud request
     * starts inside the click; callers read errors or wait only after this returns. The id field
     * takes the email address in these tests.
     */
    private static void signUp(SignUpActivity screen, String name, String id, String password) {
        ((EditText) screen.findViewById(R.id.activity_sign_up_name_editText)).setText(name);
        ((EditText) screen.findViewById(R.id.activity_sign_up_id_editText)).setText(id);
        ((EditText) screen.findViewById(R.id.activity_sign_up_password_editText)).setText(password);
        screen.findViewById(R.id.activity_sign_up_button).performClick();
    }

    /**
     * String.valueOf turns a missing error into the text "null", so a comparison against an
     * expected message fails as an assertion rather than throwing.
     */
    private static String error(Activity screen, int layout) {
        return String.valueOf(((TextInputLayout) screen.findViewById(layout)).getError());
    }

    /** Home on its profile tab, opened by the splash for the signed-in user. */
    private static UserDashboardActivity profile() {
        // With a session already stored by signIn, the splash moves straight on, and follow yields
        // the home screen it started.
        UserDashboardActivity home = follow(Robolectric.setupActivity(SplashActivity.class), UserDashboardActivity.class);
        home.findViewById(R.id.userprofile).performClick();
        // The profile fragment's views exist only once the tab switch has been processed, so the
        // wait is on its name field appearing.
        idleUntil(() -> home.findViewById(R.id.fragment_user_profile_name_textView) != null);
        // Lets the profile's own cloud calls finish first, so they cannot land in the middle of a
        // test's later steps.
        StandIns.idleUntilAnswered();
        // Drops the starts recorded so far, so the next follow finds only the screen the test's
        // own click opens.
        shadowOf(home).clearNextStartedActivities();
        return home;
    }

    @Test
    public void splashSignUpCreatesTheAccountAndOpensHome() throws Exception {
        SplashActivity splash = Robolectric.setupActivity(SplashActivity.class);
        // The splash's sign-up button opens the sign-up screen, which follow picks up next.
        splash.findViewById(R.id.activity_splash_signup_button).performClick();
        SignUpActivity screen = follow(splash, SignUpActivity.class);
        signUp(screen, "Nia", "nia.new@example.com", "secret1");
        // After a successful sign-up the app goes back to the splash, which then opens home; this
        // is why follow is applied twice.
        UserDashboardActivity home = follow(follow(screen, SplashActivity.class), UserDashboardActivity.class);
        // The address typed into the id field is the one stored as the user's email.
        assertEquals("nia.new@example.com", AppStorage.getUserInfo(home).getString("email"));
        assertEquals("Nia", AppStorage.getUserName(home));
    }

    @Test
    public void signUpRefusesAShortPasswordAndShowsTheCloudsMessageForATakenAddress() {
        // Registering the address first makes the second submit reach the cloud's duplicate check.
        cloud.addAccount("taken@example.com", "9811100000", "Old", "secret1");
        SignUpActivity screen = Robolectric.setupActivity(SignUpActivity.class);
        // Five characters is refused locally before any request; the address is already taken, but
        // only the password rule can fire here.
        signUp(screen, "New", "taken@example.com", "12345");
        assertEquals(screen.getString(R.string.signup_err_password_char_limit), error(screen, R.id.activity_sign_up_password_inputLayout));
        // A local refusal leaves the button enabled, so the user can correct the field and submit
        // again.
        assertTrue(screen.findViewById(R.id.activity_sign_up_button).isEnabled());
        signUp(screen, "New", "taken@example.com", "secret2");
        // The cloud's refusal arrives asynchronously and is shown in a dialog, hence the wait.
        assertTrue(idleUntil(() -> ShadowDialog.getLatestDialog() != null));
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("This email is already registered", ((TextView) shown.findViewById(R.id.error_custom_dialog_subtitle)).getText().toString());
        // A failed sign-up stores no session.
        assertNull(AppStorage.getSessionId(screen));
    }

    @Test
    public void profileNotificationsListsThemAndMarksThemRead() throws Exception {
        String user = StandIns.signIn("Noor");
        // Two notifications are seeded, the first unread and the second read, before the profile
        // loads them.
        cloud.account(user).put("notifications", new JSONArray(
                "[{title:'Lamp shared',body:'Ola shared Lamp with you',read:false},{title:'Firmware update',body:'Fan 1.1',read:true}]"));
        UserDashboardActivity home = profile();
        // The count of one matches the single entry with read:false.
        assertEquals(1, AppStorage.getUnreadNotifCount(home));
        home.findViewById(R.id.fragment_user_profile_goto_notification_linearLayout).performClick();
        NotificationsActivity screen = follow(home, NotificationsActivity.class);
        // Opening the list marks the unread entry read and the stored count falls to zero; waiting
        // on this also lets the list load.
        assertTrue(idleUntil(() -> AppStorage.getUnreadNotifCount(screen) == 0));
        RecyclerView rows = screen.findViewById(R.id.activity_notifications_recyclerView);
        assertEquals(2, rows.getChildCount());
        TextView unread = rows.getChildAt(0).findViewById(R.id.viewholder_notification_title_textView);
        TextView read = rows.getChildAt(1).findViewById(R.id.viewholder_notification_title_textView);
        assertEquals("Lamp shared", unread.getText().toString());
        // Unread titles are drawn in black and read ones in grey.
        assertEquals(screen.getColor(R.color.black), unread.getCurrentTextColor());
        assertEquals(screen.getColor(R.color.grey), read.getCurrentTextColor());
        // Marking read reaches the cloud's record, not just the local count.
        assertTrue(cloud.account(user).getJSONArray("notifications").getJSONObject(0).getBoolean("read"));
    }

    @Test
    public void profileRequestCallbackRefusesAnEmptyNumberThenSendsTheRequest() throws Exception {
        String user = StandIns.signIn("Cal");
        // The callback screen prefills the account's phone number, checked on the next lines.
        String number = cloud.account(user).getString("phone");
        UserDashboardActivity home = profile();
        home.findViewById(R.id.fragment_user_profile_request_callback_linearLayout).performClick();
        RequestCallbackActivity screen = follow(home, RequestCallbackActivity.class);
        EditText phone = screen.findViewById(R.id.activity_request_callback_phone_editText);
        assertEquals(number, phone.getText().toString());
        // Clearing the field makes the next send fail locally with the no-phone error.
        phone.setText("");
        screen.findViewById(R.id.activity_request_callback_send_button).performClick();
        assertEquals(screen.getString(R.string.callback_err_no_phone), error(screen, R.id.activity_request_callback_phone_inputLayout));
        // The send button stays enabled after the local refusal.
        assertTrue(screen.findViewById(R.id.activity_request_callback_send_button).isEnabled());
        phone.setText(number);
        screen.findViewById(R.id.activity_request_callback_send_button).performClick();
        // The screen finishes only once the request has gone through.
        assertTrue(idleUntil(screen::isFinishing));
        // Exactly one callback, carrying the number, is recorded on the account.
        assertEquals(new JSONArray().put(number).toString(), cloud.account(user).getJSONArray("callbacks").toString());
        // The confirmation toast is formatted with the number that was sent.
        assertEquals(screen.getString(R.string.callback_sent_txt, number), ShadowToast.getTextOfLatestToast());
    }
}
