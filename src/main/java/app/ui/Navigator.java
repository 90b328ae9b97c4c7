/*
 * Static helpers that build an explicit Intent for a screen, put string extras on it as key/value
 * pairs, and start it from the calling activity. Most go through intent() and open(); methods that
 * need non-string extras add them to the Intent that intent() returns. Screens reached after
 * login, splash or reset go through restart(), which replaces the whole task. Two screens are
 * started for a result: room creation with request code 2, and the Wi-Fi scan with the caller's
 * code, so the caller gets the answer in onActivityResult. Several public methods only forward to
 * another one with a fixed page or reason.
 */
package app.ui;

import android.app.Activity;
import android.content.Intent;
import android.provider.Settings;

import com.galvoza.base.ConnectAndConfigureActivity;

import com.galvoza.smartthings.things.ui.AddDeviceActivity;
import com.galvoza.smartthings.things.ui.GroupDashboardActivity;
import com.galvoza.smartthings.things.ui.GroupingActivity;
import com.galvoza.smartthings.things.ui.QuickConnectActivity;
import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.galvoza.smartthings.things.ui.ThingUpdateActivity;
import com.galvoza.smartthings.user.ui.AddToRoomActivity;
import com.galvoza.smartthings.user.ui.BindUserActivity;
import com.galvoza.smartthings.user.ui.CreateOrEditRoutineActivity;
import com.galvoza.smartthings.user.ui.CreateRoomActivity;
import com.galvoza.smartthings.user.ui.ForgetPasswordActivity;
import com.galvoza.smartthings.user.ui.LoginActivity;
import com.galvoza.smartthings.user.ui.NotificationsActivity;
import com.galvoza.smartthings.user.ui.RequestCallbackActivity;
import com.galvoza.smartthings.user.ui.ShareDeviceActivity;
import com.galvoza.smartthings.user.ui.SharedDevicesActivity;
import com.galvoza.smartthings.user.ui.SignUpActivity;
import com.galvoza.smartthings.user.ui.SplashActivity;
import com.galvoza.smartthings.user.ui.UserDashboardActivity;
import com.galvoza.smartthings.user.ui.wifiMesh.ManageMeshActivity;
import com.galvoza.smartthings.wifi.ui.ResetFromCloudActivity;
import com.galvoza.smartthings.wifi.ui.ResetInDirectModeActivity;
import com.galvoza.smartthings.wifi.ui.ScanWiFiActivity;
import com.galvoza.smartthings.wifi.ui.SkipConnectActivity;
import com.galvoza.smartthings.wifi.ui.WiFiSelectActivity;

import java.util.ArrayList;

/**
 * Opens the app's screens with the extras each one reads.
 */
public class Navigator {

    /**
     * Reads the extras as alternating key, value strings, so ("udid", id, "attemptId", a) gives
     * two extras. The count must be even, because extras[i + 1] is read for every key. A null
     * value is stored as a null string extra.
     */
    private static Intent intent(Activity a, Class<?> screen, String... extras) {
        Intent intent = new Intent(a, screen);
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(extras[i], extras[i + 1]);
        return intent;
    }

    /**
     * No flags are added, so the screen goes on top of the current task and Back returns to the
     * caller.
     */
    private static void open(Activity a, Class<?> screen, String... extras) {
        a.startActivity(intent(a, screen, extras));
    }

    // A new task: Back does not return to the screens left behind (login, reset, ...)
    private static void restart(Activity a, Intent intent) {
        // CLEAR_TASK only takes effect together with NEW_TASK. Together they finish every activity
        // in the target task and make the new screen its root.
        a.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    // Home (UserDashboardActivity)
    public static void openHome(Activity a) { restart(a, intent(a, UserDashboardActivity.class)); }

    // The launcher screen: with a session it loads the account from the cloud, then opens home
    public static void openStart(Activity a) { restart(a, intent(a, SplashActivity.class)); }

    /**
     * This is the same home screen as openHome, plus the boolean extra fromSplash=true.
     */
    public static void toHome(Activity a) {
        restart(a, intent(a, UserDashboardActivity.class).putExtra("fromSplash", true));
    }

    /**
     * Restarts the task at the home dashboard with target_frag set to "userroutines". No separate
     * routines activity is started.
     */
    public static void openRoutines(Activity a) {
        restart(a, intent(a, UserDashboardActivity.class, "target_frag", "userroutines"));
    }

    // Account
    public static void toLogin(Activity a) { restart(a, intent(a, LoginActivity.class)); }

    /**
     * action and authId go on as string extras. The screen opens on top of the caller, so Back
     * returns to it.
     */
    public static void openForgotPassword(Activity a, String action, String authId) {
        open(a, ForgetPasswordActivity.class, "action", action, "authId", authId);
    }

    public static void toSignUp(Activity a) { open(a, SignUpActivity.class); }
    public static void goToNotifications(Activity a) { open(a, NotificationsActivity.class); }
    public static void goToRequestCallback(Activity a) { open(a, RequestCallbackActivity.class); }
    // The home Wi-Fi reaches the chosen device over its own access point (connect, configure, check)
    public static void openThingWifiConnect(Activity a, String udid, String ssid, String password, String attemptId) {
        // udid, ssid and password must be non-null, or the screen shows an error and finishes. A
        // null attemptId is read back there as an empty string, because getString(key, "") returns
        // the default for a null value.
        open(a, ConnectAndConfigureActivity.class, "udid", udid, "ssid", ssid, "password", password, "attemptId", attemptId);
    }

    public static void goToSharedDevices(Activity a) { open(a, SharedDevicesActivity.class); }
    public static void goToMesh(Activity a) { open(a, ManageMeshActivity.class); }

    // Leaves the screen
    public static void goBack(Activity a) { a.finish(); }

    // Rooms and routines
    public static void openCreateRoom(Activity a) {
        // Request code 2, with the string extra FOR_RESULT = "1". The caller's onActivityResult
        // must check for that same code 2 to see the outcome.
        a.startActivityForResult(intent(a, CreateRoomActivity.class, "FOR_RESULT", "1"), 2);
    }

    public static void openAddToRoom(Activity a, ArrayList<String> udids) {
        // The list goes under "udids" through the typed putStringArrayListExtra, which intent()
        // cannot do because it only puts strings.
        a.startActivity(new Intent(a, AddToRoomActivity.class).putStringArrayListExtra("udids", udids));
    }

    /**
     * Wraps the one udid in a single-element list and reuses the add-to-room screen. For example,
     * "a1" becomes ["a1"].
     */
    public static void openChangeRoom(Activity a, String udid, String from) {
        ArrayList<String> udids = new ArrayList<>();
        udids.add(udid);
        openAddToRoom(a, udids);
    }

    public static void openCreateRoutine(Activity a) {
        // action is put as the int 1, not a string. Reading it with a string getter would return
        // null.
        a.startActivity(new Intent(a, CreateOrEditRoutineActivity.class).putExtra("action", 1));
    }

    // A device's dashboard, page 0 dashboard, 1 schedules, 2 settings. DeviceRouter picks the
    // route (device access point, LAN, MQTT or cloud) by itself.
    public static void openThingSettings(Activity a, String udid, int page) {
        // The udid goes on as a string through intent(), and page is then added as an int. The
        // overloads below fix page 2 (settings) or page 0 (dashboard).
        a.startActivity(intent(a, ThingDashboardActivity.class, "udid", udid).putExtra("page", page));
    }
    public static void openThingSettings(Activity a, String udid) { openThingSettings(a, udid, 2); }
    public static void openThingDetails(Activity a, String udid) { openThingSettings(a, udid, 0); }
    public static void openThing(Activity a, String udid, String source) { openThingDetails(a, udid); }
    public static void openThingInfo(Activity a, String udid, String source) { openThingDetails(a, udid); }
    public static void openConnectedThing(Activity a, String udid, int networkId, String host) { openThingDetails(a, udid); }

    public static void openGroup(Activity a, String groupId) { open(a, GroupDashboardActivity.class, "groupId", groupId); }

    // A new group of this device and the compatible devices the user picks
    public static void openGrouping(Activity a, String udid) { open(a, GroupingActivity.class, "udid", udid); }

    public static void openFirmwareUpdate(Activity a, String name, String udid) {
        open(a, ThingUpdateActivity.class, "udid", udid);
    }

    public static void openShareDevice(Activity a, String udid) { open(a, ShareDeviceActivity.class, "udid", udid); }

    // Removal: through the cloud, or over the device's own access point
    public static void openDeviceReset(Activity a, String udid, boolean forced, String tag) {
        // The caller's tag goes under callingActivity, next to the udid. forced is added
        // afterwards as a boolean extra, because intent() only takes strings.
        a.startActivity(intent(a, ResetFromCloudActivity.class, "udid", udid, "callingActivity", tag)
                .putExtra("forced", forced));
    }

    public static void openOfflineReset(Activity a, String udid, String tag) {
        open(a, ResetInDirectModeActivity.class, "udid", udid);
    }

    // Adding a device
    public static void openAddDevice(Activity a) { open(a, AddDeviceActivity.class); }

    // Add in Wi-Fi (access point) mode
    public static void openRetry(Activity a) { open(a, AddDeviceActivity.class, "wifi", ""); }

    public static void openWifiScan(Activity a, int requestCode) {
        // Starts the scan with no extras. The result reaches the caller under whatever requestCode
        // it passes here.
        a.startActivityForResult(new Intent(a, ScanWiFiActivity.class), requestCode);
    }

    public static void openQuickConnect(Activity a, String attemptId) {
        // Sets intent_reason to QUICK_CONNECT on the Wi-Fi selection screen. This overload and the
        // four-argument openQuickConnect open different activities, although they share a name.
        open(a, WiFiSelectActivity.class, "intent_reason", "QUICK_CONNECT", "attemptId", attemptId);
    }
    /**
     * Passes null for attemptId, so the extra is present but holds null.
     */
    public static void openQuickModeRetry(Activity a) { openQuickConnect(a, null); }

    public static void openQuickConnect(Activity a, String ssid, String password, String attemptId) {
        open(a, QuickConnectActivity.class, "ssid", ssid, "password", password, "attemptId", attemptId);
    }

    /**
     * add chooses the reason: true gives WIFI_ADD_REASON, false gives WIFI_UPDATE_REASON.
     * ConnectAndConfigureActivity calls this with its own adding flag to send the user back to
     * Wi-Fi setup after an error.
     */
    public static void openBindingStatus(Activity a, String udid, String attemptId, boolean add) {
        open(a, WiFiSelectActivity.class, "intent_reason", add ? "WIFI_ADD_REASON" : "WIFI_UPDATE_REASON",
                "udid", udid, "attemptId", attemptId);
    }
    /**
     * openThingWifiSetup is the adding case; openWifiSetup just below is the updating case.
     */
    public static void openThingWifiSetup(Activity a, String udid, String attemptId) {
        openBindingStatus(a, udid, attemptId, true);
    }
    public static void openWifiSetup(Activity a, String udid, String attemptId) {
        openBindingStatus(a, udid, attemptId, false);
    }

    // The bind token comes first (AddDeviceActivity stores it as the device's access token)
    public static void openThingAdded(Activity a, String udid, String uat, String modelId) {
        // All three values are string extras, under udid, uat and modelId.
        open(a, BindUserActivity.class, "udid", udid, "uat", uat, "modelId", modelId);
    }

    // Direct control over the device's access point (ThingConnectActivity handles both API paths)
    public static void openWifiDirect(Activity a, String udid) { open(a, SkipConnectActivity.class, "udid", udid); }

    /**
     * An implicit intent for the system Wi-Fi settings, with no extras and no result.
     */
    public static void openWifiSettings(Activity a) { a.startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS)); }
}
