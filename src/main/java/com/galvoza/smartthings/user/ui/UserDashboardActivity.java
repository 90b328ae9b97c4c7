/*
 * Runs the user dashboard screen: the bottom navigation swaps fragments into one frame, and
 * currentFragment records the fragment that receives device state, online and refresh events. The
 * room and device dialogs all share the single dialog field; each show method replaces it, and the
 * click handlers dismiss it or hand it on to a fragment. onCreate loads the start fragment and
 * sets up the in-app update flow, and onStart launches a background thread that removes saved
 * Wi-Fi networks matching the user's devices. onResume registers device and group listeners with
 * the app's connection manager, and onPause removes them, releases the video player and closes the
 * shared dialog. Server calls go through ApiClient, and their callbacks come back to the private
 * handlers in this activity.
 */
package com.galvoza.smartthings.user.ui;

import android.widget.Toast;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.bumptech.glide.Glide;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;
import com.google.android.play.core.install.InstallState;
import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.base.LocationPermissionActivity;
import com.galvoza.db.AppDatabase;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceGroupModel;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.db.dbModels.SettingsRecord;
import com.galvoza.db.dbModels.Room;
import com.galvoza.db.dbModels.Automation;
import com.galvoza.db.dbModels.Group;
import com.galvoza.smartthings.wifi.service.WifiRemoveForegroundService;
import com.joanzapata.iconify.widget.IconButton;
import com.rrkabel.smart.R;

import api.ApiClient;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import device.route.DeviceRouter;
import app.dashboard2.BaseFragment;
import app.dashboard2.RoomDashboardFragment;
import app.dashboard2.UserRoutinesFragment;
import fragments.UserHomeFragment;
import app.dashboard2.UserProfileFragment;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import logging.Logger2;
import app.ui.Navigator;
import w9.PendingRequest;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * getSessionToken, showToast, showToastText, hasNotificationPermission and
 * requestNotificationPermission are not declared in this class, so they come from
 * LocationPermissionActivity or one of its ancestors.
 */
public class UserDashboardActivity extends LocationPermissionActivity {
    /**
     * Passed to the device reset screens through Navigator as the caller identifier.
     */
    public static final String TAG = "UserDashboardActivity";

    private BottomNavigationView bottomNavigation;
    /**
     * Holds the fragment that gets device events. It is set by loadFragment, loadRoomDashboard and
     * setCurrentFragment. applyDeviceState, markDeviceOnline and markDeviceOffline use it without
     * a null check, so it must be set before onResume registers listeners; onCreate sets it
     * through loadTargetFragment.
     */
    private BaseFragment currentFragment;
    /**
     * A new thread is created in each onStart. onDestroy interrupts it only if it is still
     * running.
     */
    private WifiCleanupThread wifiCleanupThread;

    // WifiManager used to manage Wi-Fi connections
    private WifiManager wifiManager;
    /**
     * Created in onCreate; in this class it is only dismissed, in onStop, when it is showing.
     */
    private ProgressDialog progressDialog;
    /**
     * Shared by every dialog in this class. Each show method overwrites it, so handlers always act
     * on the most recently built dialog. Several handlers call dismiss without a null check and so
     * rely on that dialog having been created first.
     */
    private Dialog dialog;
    /**
     * Non-null only between initializePlayer and releasePlayer.
     */
    private SimpleExoPlayer player;
    /**
     * Kept so releasePlayer can remove the same listener instance it added.
     */
    private PlayerEventListener playerListener;

    // Handles app updates
    private AppUpdateManager appUpdateManager;

    // Handles app updates
    private InstallStateUpdatedListener installStateListener;
    /**
     * Counts back presses while the home fragment, or a fragment with no special case, is showing;
     * see onBackPressed.
     */
    private int backPressCount = 0;
    /**
     * Set at the end of onCreate and cleared by the next onResume.
     */
    private boolean updateCheckedInCreate = false;
    /**
     * These three values survive releasePlayer. For example, after a release at window 0 and 5000
     * ms, the next initializePlayer seeks to window 0 at 5000 ms and restores the saved
     * play-when-ready flag.
     */
    private boolean playWhenReady = true;
    private int currentWindowIndex = 0;
    private long playbackPosition = 0L;

    /**
     * Cancel handler of the delete room dialog.
     */
    private void onDeleteRoomCancel(View view) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Confirms a factory reset for a device owned by the primary user. The dialog is not
     * cancelable, so only Yes or Cancel closes it. The same layout is reused by
     * showForceRemoveDialog with different texts.
     */
    private void showResetDeviceDialog(Context context, Device device) {
        dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setContentView(R.layout.fragment_settings_reset_device_confirm_dialog);

        IconButton yes = dialog.findViewById(R.id.settings_fragment_reset_dialog_yes);
        Button cancel = dialog.findViewById(R.id.settings_fragment_reset_dialog_cancel);

        // Yes is passed in so the handler can disable it and block a second tap while navigation
        // starts.
        yes.setOnClickListener(v -> onResetDeviceConfirmed(yes, device, v));

        cancel.setOnClickListener(this::dismissResetDialog);

        dialog.show();
    }

    /**
     * Success path of the room delete call. It drops the stored entry keyed by the room id (the
     * same entry canDeleteRoom checks), then returns to the home screen.
     */
    private void onRoomDeleted(String roomId, String msg) {
        Logger2.debug(msg);
        AppStorage.removeNotification(this, roomId);
        showToastText(getString(R.string.room_delete_success), Toast.LENGTH_SHORT);
        Navigator.openHome(this);
    }

    /**
     * Enables both buttons again so the user can retry later, reports a generic error and closes
     * the dialog.
     */
    private void onRoomDeleteError(IconButton yes, Button no, VolleyError volleyError) {
        yes.setEnabled(true);
        no.setEnabled(true);
        showToastText(getString(R.string.app_something_bad), Toast.LENGTH_SHORT);
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /**
     * Deletes the room only when canDeleteRoom passes. Both buttons are disabled during the
     * request so the delete cannot be sent twice, and the Yes text changes to the progress label.
     * If the room still has things, a toast asks the user to remove them first and no request is
     * made.
     */
    private void confirmRoomDelete(String roomId, IconButton yes, Button no, View view) {
        if (canDeleteRoom(roomId)) {
            yes.setEnabled(false);
            no.setEnabled(false);
            yes.setText(getString(R.string.dialog_delete_room_btn_txt));
            ApiClient.deleteRoom(getSessionToken(), roomId, msg -> onRoomDeleted(roomId, msg), volleyError -> onRoomDeleteError(yes, no, volleyError));
        } else showToastText(getString(R.string.activity_user_dashboard_remove_all_device_txt), Toast.LENGTH_SHORT);
    }

    /**
     * Handler of the move-to-room row. A primary-user device opens the change-room screen with the
     * "OLD" flag. Any other device, which reaches this handler only when the row is visible (the
     * admin case in showDeviceQuickActions, where the row is relabelled as change name), gets the
     * rename dialog instead.
     */
    private void onRenameDeviceClicked(Device device, TextView deviceName, View v) {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
        if (device.isPrimaryUser()) {
            Navigator.openChangeRoom(this, device.getUdid(), "OLD");
        } else {
            showRenameDeviceDialog(device, deviceName);
        }
    }

    /**
     * The quick actions dialog is dismissed first because the next show call replaces the shared
     * field. Primary-user devices go to the reset confirmation; all other devices go to
     * shared-device removal.
     */
    private void onRemoveDeviceClicked(Device device, View view) {
        dialog.dismiss();
        if (device.isPrimaryUser()) {
            showResetDeviceDialog(this, device);
        } else {
            showRemoveSharedDeviceDialog(device.getUdid());
        }
    }

    /**
     * The force-remove row is only made visible for primary-user devices. For any other device
     * this handler just closes the dialog.
     */
    private void onForceRemoveClicked(Device device, View view) {
        dialog.dismiss();
        if (device.isPrimaryUser()) {
            showForceRemoveDialog(this, device);
        }
    }

    /**
     * Navigation starts before the dialog is dismissed; the null and showing check keeps the
     * dismiss harmless if the dialog is already gone.
     */
    private void onShareDeviceClicked(Device device, View view) {
        Navigator.openShareDevice(this, device.getUdid());
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Close button of the quick actions dialog.
     */
    private void onQuickActionsClose(View view) {
        dialog.dismiss();
    }

    /**
     * Callback of the install state listener created in createInstallStateListener. After the
     * install finishes, it unregisters itself so no further states arrive; any other status is
     * only logged.
     */
    private void onInstallStateUpdated(InstallState state) {
        // 11 = update downloaded, 4 = update installed
        if (state.installStatus() == 11) {
            showUpdateDownloadedSnackbar();
        } else if (state.installStatus() == 4) {
            AppUpdateManager manager = appUpdateManager;
            if (manager != null) {
                manager.unregisterListener(installStateListener);
            }
        } else {
            Logger2.info("InstallStateUpdatedListener: state: %s", state.installStatus());
        }
    }

    /**
     * Marks the item checked explicitly and returns false. Per the Material listener contract,
     * false means the view does not apply the selection itself. Any id without its own case,
     * including the home item, loads UserHomeFragment.
     */
    private boolean onNavigationItemSelected(MenuItem item) {
        item.setChecked(true);
        switch (item.getItemId()) {
            case R.id.userprofile:
                loadFragment(new UserProfileFragment());
                break;
            case R.id.userroom:
                loadFragment(new RoomsFragment());
                break;
            case R.id.userroutines:
                loadFragment(new UserRoutinesFragment());
                break;
            default:
                loadFragment(new UserHomeFragment());
                break;
        }
        return false;
    }

    /**
     * Runs on the UI thread. It does nothing if the activity is finishing or the fragment reports
     * itself inactive. Otherwise it stores the new state on the Device object, signals online or
     * offline from state.isAvailable(), then asks the fragment to redraw that device.
     */
    private void applyDeviceState(Device device, DeviceState state, String udid) {
        if (!isFinishing() && !currentFragment.isInactive()) {
            device.setController(state);
            if (state.isAvailable()) {
                currentFragment.onDeviceOnline(udid);
            } else {
                currentFragment.onDeviceOffline(udid);
            }
            currentFragment.refreshDevice(device.getUdid());
        }
    }

    /**
     * State callbacks come from the connection manager, so the work is moved to the UI thread
     * before fragment views are touched.
     */
    private void onDeviceStateChanged(Device device, String udid, DeviceState state) {
        runOnUiThread(() -> applyDeviceState(device, state, udid));
    }

    /**
     * Same finishing and inactive guard as applyDeviceState, without storing any state.
     */
    private void markDeviceOnline(String udid) {
        if (!isFinishing() && !currentFragment.isInactive()) {
            currentFragment.onDeviceOnline(udid);
        }
    }

    private void markDeviceOffline(String udid) {
        if (!isFinishing() && !currentFragment.isInactive()) {
            currentFragment.onDeviceOffline(udid);
        }
    }

    /**
     * Connection callback registered in onResume; true and false are routed to separate UI-thread
     * tasks.
     */
    private void onDeviceConnectionChanged(String udid, boolean online) {
        if (online) {
            runOnUiThread(() -> markDeviceOnline(udid));
        } else {
            runOnUiThread(() -> markDeviceOffline(udid));
        }
    }

    /**
     * Install action of the downloaded snackbar. completeUpdate asks the update manager to install
     * the downloaded update.
     */
    private void onInstallUpdateClicked(Snackbar snackbar, View view) {
        snackbar.dismiss();
        AppUpdateManager manager = appUpdateManager;
        if (manager != null) {
            manager.completeUpdate();
        }
    }

    /**
     * Success only if the "code" field equals STATUS_SUCCESS, ignoring case. Any other code is
     * logged. A body that is not JSON, or has no "code" field, throws JSONException, which is
     * logged together with the raw response.
     */
    private void onRoutineRunResponse(String response) {
        try {
            if (new JSONObject(response).getString("code").equalsIgnoreCase("STATUS_SUCCESS")) {
                showToastText(getString(R.string.create_routine_activity_ran_success_txt), Toast.LENGTH_SHORT);
            } else {
                Logger2.error(response);
            }
        } catch (JSONException e) {
            Logger2.error(e.toString());
            Logger2.error(response);
        }
    }

    /**
     * Only logs. The VolleyError details are not recorded.
     */
    private static void onRoutineRunError(VolleyError error) {
        Logger2.error("Routine Run Error");
    }

    /**
     * Cancel handler of the change room dialog.
     */
    private void onChangeRoomCancel(View view) {
        dialog.dismiss();
    }

    /**
     * Success path of renameRoom. It updates the Room row read from the database, saves it through
     * AppStorage, writes the new name into the list row that opened the dialog, then closes the
     * dialog.
     */
    private void onRoomRenamed(String roomId, String name, RoomsAdapter.RoomViewHolder holder, String response) {
        Logger2.debug(response);
        Room room = AppDatabase.getInstance(this).getRoomDao().getById(roomId);
        if (room != null) {
            room.setName(name);
        }
        AppStorage.saveRoom(this, room);
        holder.nameText.setText(name);
        dialog.dismiss();
        showToastText(getString(R.string.ativity_user_dashboard_room_change_success_txt), Toast.LENGTH_SHORT);
    }

    /**
     * Only a ClientError shows the server's own text. A JSON body with "message" shows that
     * message, a JSON body without it shows nothing, and a body that is not JSON is shown raw.
     * No-connection and timeout errors get fixed texts, other error types show nothing, and the
     * dialog is closed in every case.
     */
    private void onRoomRenameError(VolleyError error) {
        if (error instanceof NoConnectionError) {
            showToastText(getString(R.string.app_no_internet), Toast.LENGTH_SHORT);
        } else if (error instanceof TimeoutError) {
            showToastText(getString(R.string.app_timeout_error), Toast.LENGTH_SHORT);
        } else if (error instanceof ClientError) {
            byte[] data = error.networkResponse.data;
            if (data != null) {
                String body = new String(data, StandardCharsets.UTF_8);
                try {
                    JSONObject object = new JSONObject(body);
                    if (object.has("message")) {
                        showToastText(object.getString("message"), Toast.LENGTH_LONG);
                    }
                } catch (JSONException e) {
                    showToastText(body, Toast.LENGTH_LONG);
                }
            }
        }
        dialog.dismiss();
    }

    /**
     * Empty input gets the empty-name warning. Otherwise the trimmed name must be 3 to 15
     * characters: "  ab " trims to "ab", length 2, and gets the minimum-length error, while
     * "Kitchen" is sent. The buttons are disabled and the keyboard hidden before the request
     * starts.
     */
    private void onSaveRoomNameClicked(EditText input, IconButton save, Button cancel, String roomId,
            RoomsAdapter.RoomViewHolder holder, TextInputLayout inputLayout, View view) {
        if (input.getText() != null && !input.getText().toString().equals("")) {
            String name = input.getText().toString().trim();
            if (name.length() > 2 && name.length() < 16) {
                try {
                    save.setEnabled(false);
                    cancel.setEnabled(false);
                    hideKeyboard(this);
                    save.setText(getString(R.string.dialog_change_room_btn_txt));
                    ApiClient.renameRoom(getSessionToken(), roomId, name,
                            response -> onRoomRenamed(roomId, name, holder, response), this::onRoomRenameError);
                } catch (JSONException e) {
                    Logger2.error(e.toString());
                }
            } else {
                inputLayout.setError(getString(R.string.fragment_user_profile_minimum_chars_for_name_txt));
            }
        } else {
            inputLayout.setError(getString(R.string.dilaog_name_change_warning_txt));
        }
    }

    /**
     * The true flag and the caller TAG are passed to the reset screen; onResetDeviceConfirmed
     * passes false for a normal reset.
     */
    private void onForceRemoveConfirmed(Device device, View view) {
        Navigator.openDeviceReset(this, device.getUdid(), true, TAG);
    }

    /**
     * Cancel handler of the force-remove dialog.
     */
    private void onForceRemoveCancel(View view) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    private void onInAppLinkClicked(String link, Dialog notificationDialog, View view) {
        if (!link.equals("")) {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://" + link)));
        } else if (notificationDialog.isShowing()) {
            notificationDialog.dismiss();
        }
    }

    /**
     * Closing the in-app notification also releases the player, which stops any video and saves
     * its position.
     */
    private void onInAppNotificationClosed(Dialog notificationDialog, View view) {
        notificationDialog.dismiss();
        releasePlayer();
    }

    /**
     * On a successful update the new name is applied to the Device, the visible TextView and the
     * stored thing. A response that is not JSON, or has no "code", is logged, and the dialog is
     * closed as in the other failure cases.
     */
    private void onDeviceNameUpdated(Device device, String name, TextView nameView, String response) {
        try {
            // Only the code "THING_UPDATED" counts as success. Any other code closes the dialog
            // and keeps the old name.
            if (new JSONObject(response).getString("code").equals("THING_UPDATED")) {
                showToast(R.string.fragment_settings_device_name_update_success_tv, Toast.LENGTH_SHORT);
                device.setName(name);
                nameView.setText(name);
                AppStorage.saveThing(this, device);
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            } else if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        } catch (JSONException e) {
            Logger2.error(e.toString());
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    /**
     * A NoConnectionError is handled as an offline rename. The session, udid and new name are
     * saved as a pending "update_thing_name" request, the name is applied locally as if it had
     * succeeded, and a pending sync is scheduled unless one already is. Other errors are only
     * logged. The dialog is closed in both cases.
     */
    private void onDeviceNameUpdateError(Device device, String name, TextView nameView, VolleyError error) {
        Logger2.error("remove device error = %s", error.toString());
        if (error instanceof NoConnectionError) {
            // Offline: queue the rename and apply it locally
            JSONObject object = new JSONObject();
            try {
                object.put("sessionId", getSessionToken());
                object.put("udid", device.getUdid());
                object.put("name", name);
                AppDatabase database = AppDatabase.getInstance(this);
                PendingRequest pendingRequest = new PendingRequest("update_thing_name", object.toString(), "thing");
                database.getPendingRequestDao().insert(pendingRequest);
                showToast(R.string.fragment_settings_device_name_update_success_tv, Toast.LENGTH_SHORT);
                device.setName(name);
                nameView.setText(name);
                AppStorage.saveThing(this, device);
                if (!IACEApp.getInstance().isPendingSyncScheduled(this)) {
                    IACEApp.getInstance().schedulePendingSync();
                }
            } catch (JSONException e) {
                Logger2.debug(e.toString());
            }
        }
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * The trimmed name must be 2 to 15 characters. For example, "A" gets the minimum-length error
     * and keeps focus, while "Lamp" is sent. Note that room names need at least 3 characters. The
     * update text changes and both buttons are disabled while the request runs.
     */
    private void onUpdateDeviceNameClicked(EditText input, IconButton update, Button cancel, Device device,
            TextView nameView, View view) {
        String name = input.getText().toString().trim();
        if (name.length() > 1 && name.length() < 16) {
            update.setText(getString(R.string.app_updating_action_txt));
            hideKeyboard(this);
            update.setEnabled(false);
            cancel.setEnabled(false);
            ApiClient.updateThingName(getSessionToken(), device.getUdid(), name,
                    response -> onDeviceNameUpdated(device, name, nameView, response),
                    error -> onDeviceNameUpdateError(device, name, nameView, error));
        } else {
            input.requestFocus();
            input.setError(getString(R.string.fragment_user_profile_minimum_chars_for_name_txt));
        }
    }

    /**
     * Cancel handler of the rename device dialog.
     */
    private void onRenameDeviceCancel(View view) {
        dialog.dismiss();
    }

    /**
     * The shared dialog is handed to the current fragment's removeDevice so the fragment can close
     * it when removal ends. The buttons are disabled first. A fragment that is neither
     * UserHomeFragment nor RoomDashboardFragment receives no call.
     */
    private void onRemoveSharedDeviceConfirmed(IconButton yes, Button cancel, String udid, View view) {
        yes.setEnabled(false);
        cancel.setEnabled(false);
        yes.setText(getString(R.string.dialog_remove_device_dialog));
        BaseFragment fragment = currentFragment;
        if (fragment instanceof UserHomeFragment) {
            ((UserHomeFragment) fragment).removeDevice(udid, dialog);
        } else if (fragment instanceof RoomDashboardFragment) {
            ((RoomDashboardFragment) fragment).removeDevice(udid, dialog);
        }
    }

    /**
     * Cancel handler of the remove shared device dialog.
     */
    private void onRemoveSharedDeviceCancel(View view) {
        dialog.dismiss();
    }

    /**
     * Integer.parseInt needs the library version to be a decimal integer string. Online devices
     * with version above 1 open the full reset; online devices with version 1 or lower open the
     * offline reset; the activity finishes in both cases. For an offline device, version "2" opens
     * the offline reset and the activity stays, while version "1" opens nothing and leaves Yes
     * disabled.
     */
    private void onResetDeviceConfirmed(IconButton yesButton, Device device, View v) {
        yesButton.setEnabled(false);
        if (device.isOnline()) {
            if (Integer.parseInt(device.getLibraryVersion()) > 1) {
                Navigator.openDeviceReset(this, device.getUdid(), false, TAG);
            } else {
                Navigator.openOfflineReset(this, device.getUdid(), TAG);
            }
            finish();
        } else if (Integer.parseInt(device.getLibraryVersion()) > 1) {
            Navigator.openOfflineReset(this, device.getUdid(), TAG);
        }
    }

    /**
     * Cancel handler of the reset device dialog.
     */
    private void dismissResetDialog(View v) {
        if (dialog != null && dialog.isShowing()) dialog.dismiss();
    }

    /**
     * Response of updateGroupState; only logged.
     */
    private static void onGroupStateUpdated(String response) {
        Logger2.debug(response);
    }

    /**
     * Error of updateGroupState; only logged.
     */
    private static void onGroupStateUpdateError(VolleyError error) {
        Logger2.error(error.toString());
    }

    /**
     * The string passed to DefaultDataSourceFactory is used as the HTTP user agent. The
     * progressive source plays a single media file from the given URI.
     */
    private MediaSource buildMediaSource(Uri uri) {
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(this,
                "exoplayer-codelab");
        return new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri));
    }

    /**
     * The in-app notification is shown only when the launching intent carries fromSplash=true;
     * other launches never show it from onCreate.
     */
    private void showInAppNotificationIfFromSplash() {
        if (getIntent().getBooleanExtra("fromSplash", false)) {
            showInAppNotification();
        }
    }

    /**
     * Passes the room id to the fragment as the "id" argument and makes it currentFragment. Unlike
     * loadFragment, it does not change the bottom navigation.
     */
    private void loadRoomDashboard(BaseFragment fragment, String roomId) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        Bundle bundle = new Bundle();
        bundle.putString("id", roomId);
        fragment.setArguments(bundle);
        transaction.replace(R.id.activity_user_things_frameLayout, fragment);
        transaction.commit();
        currentFragment = fragment;
    }

    /**
     * Picks the start fragment from the "target_frag" extra. With no extra, home is loaded and the
     * navigation selection is left as it is; an unknown value loads home and selects the home
     * item.
     */
    private void loadTargetFragment() {
        if (getIntent().getStringExtra("target_frag") != null) {
            String targetFragment = getIntent().getStringExtra("target_frag");
            String id = getIntent().getStringExtra("id");
            switch (targetFragment) {
                case "userroutines":
                    loadFragment(new UserRoutinesFragment());
                    bottomNavigation.setSelectedItemId(R.id.userroutines);
                    break;
                case "userroom":
                    loadFragment(new RoomsFragment());
                    bottomNavigation.setSelectedItemId(R.id.userroom);
                    break;
                case "roomDashboard":
                    // setSelectedItemId runs the item-selected listener set in onCreate, which
                    // loads a new RoomsFragment. Selecting first and then calling
                    // loadRoomDashboard makes the room dashboard the fragment that remains.
                    bottomNavigation.setSelectedItemId(R.id.userroom);
                    loadRoomDashboard(new RoomDashboardFragment(), id);
                    break;
                case "userprofile":
                    loadFragment(new UserProfileFragment());
                    bottomNavigation.setSelectedItemId(R.id.userprofile);
                    break;
                default:
                    loadFragment(new UserHomeFragment());
                    bottomNavigation.setSelectedItemId(R.id.userhome);
                    break;
            }
        } else {
            loadFragment(new UserHomeFragment());
        }
    }

    /**
     * Fallback state {"pow":0} used when no stored state exists. The put cannot fail for these
     * values, so the catch returns the same object either way.
     */
    private JSONObject getDefaultState() {
        JSONObject object = new JSONObject();
        try {
            object.put("pow", 0);
            return object;
        } catch (JSONException e) {
            Logger2.error(e.toString());
            return object;
        }
    }

    /**
     * LENGTH_INDEFINITE keeps the bar until the user acts. The action added after show still
     * appears on the visible bar, and tapping it installs the update.
     */
    private void showUpdateDownloadedSnackbar() {
        Snackbar snackbar = Snackbar.make(findViewById(android.R.id.content), "An update has just been downloaded.",
                Snackbar.LENGTH_INDEFINITE);
        View view = snackbar.getView();
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) view.getLayoutParams();
        layoutParams.gravity = Gravity.BOTTOM;
        view.setLayoutParams(layoutParams);
        snackbar.setAnimationMode(Snackbar.ANIMATION_MODE_SLIDE);
        snackbar.show();
        snackbar.setAction("Install", v -> onInstallUpdateClicked(snackbar, v));
    }

    /**
     * Saves play-when-ready, position and window index before release so a later initializePlayer
     * resumes at the same point. Setting player to null lets initializePlayer build a new one.
     */
    private void releasePlayer() {
        if (player != null) {
            playWhenReady = player.getPlayWhenReady();
            playbackPosition = player.getCurrentPosition();
            currentWindowIndex = player.getCurrentWindowIndex();
            player.removeListener(playerListener);
            player.release();
            player = null;
        }
    }

    /**
     * A room can be deleted only if its stored entry exists and no things are stored for it; both
     * checks read AppStorage with the room id.
     */
    private boolean canDeleteRoom(String roomId) {
        return AppStorage.getNotification(this, roomId) != null && AppStorage.getThingsForNotification(this, roomId).isEmpty();
    }

    /**
     * Does nothing while a player exists. The saved flag and seek position are applied before
     * prepare. Passing resetPosition=false to prepare keeps that seek, so playback resumes at the
     * saved position.
     */
    private void initializePlayer(PlayerView playerView, String url) {
        if (player == null) {
            player = new SimpleExoPlayer.Builder(this).build();
            playerView.setPlayer(player);
            playerListener = new PlayerEventListener();
            player.addListener(playerListener);
            MediaSource mediaSource = buildMediaSource(Uri.parse(url));
            player.setPlayWhenReady(playWhenReady);
            player.seekTo(currentWindowIndex, playbackPosition);
            player.prepare(mediaSource, false, false);
        }
    }

    /**
     * Builds on the reset confirmation layout but swaps in the force-remove title and a subtitle
     * containing the device's display name. requireNonNull makes a missing window fail right away.
     * The dialog is not cancelable.
     */
    private void showForceRemoveDialog(UserDashboardActivity activity, Device device) {
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        Objects.requireNonNull(window);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.fragment_settings_reset_device_confirm_dialog);
        Button yes = dialog.findViewById(R.id.settings_fragment_reset_dialog_yes);
        Button cancel = dialog.findViewById(R.id.settings_fragment_reset_dialog_cancel);
        TextView title = dialog.findViewById(R.id.settings_fragment_reset_dialog_title);
        TextView subtitle = dialog.findViewById(R.id.settings_fragment_reset_dialog_subtitle);
        title.setText(R.string.fragment_settings_btn_force_remove_device);
        subtitle.setText(getString(R.string.fragment_settings_force_remove_subtitle1) + " " + device.getDisplayName()
                + " " + getString(R.string.fragment_settings_force_remove_subtitle2) + "\n\n"
                + getString(R.string.fragment_settings_force_remove_subtitle3));
        yes.setOnClickListener(v -> onForceRemoveConfirmed(device, v));
        cancel.setOnClickListener(this::onForceRemoveCancel);
        dialog.show();
    }

    /**
     * Reads the stored in-app notification; an object that prints as "{}" means there is none. The
     * "content" field is itself a JSON string and is parsed again. A notification without
     * "content" gives "", which fails to parse, so the JSONException is logged and no dialog is
     * shown.
     */
    private void showInAppNotification() {
        try {
            JSONObject notification = AppStorage.getInAppNotif(this);
            if (!notification.toString().equals("{}")) {
                JSONObject content = new JSONObject(notification.optString("content"));
                String buttonText = content.optString("btn_text", "");
                String bodyType = content.optString("pop_up_body_type", "");
                String videoUrl = content.optString("video_url", "");
                String imageUrl = content.optString("image_url", "");
                String title = content.optString("title", "");
                String bodyText = content.optString("pop_up_body_text", "");
                String link = notification.optString("cta", "");
                Dialog notificationDialog = new Dialog(this);
                notificationDialog.setContentView(R.layout.dialog_inapp_notification);
                ImageView imageView = notificationDialog.findViewById(R.id.dialog_inapp_notification_image);
                TextView titleView = notificationDialog.findViewById(R.id.inapp_title);
                TextView subtitleView = notificationDialog.findViewById(R.id.dialog_inapp_notification_subtitle);
                TextView cancelView = notificationDialog.findViewById(R.id.dialog_inapp_notification_cancel);
                Button openLinkButton = notificationDialog.findViewById(R.id.dialog_inapp_notification_openLink);
                PlayerView videoView = notificationDialog.findViewById(R.id.dialog_inapp_notification_inapp_video);
                ImageView youtubeView = notificationDialog.findViewById(R.id.dialog_inapp_notification_yt_video);
                if (!title.equals("")) {
                    titleView.setVisibility(View.VISIBLE);
                    titleView.setText(title);
                }
                if (!buttonText.equals("")) {
                    openLinkButton.setVisibility(View.VISIBLE);
                    openLinkButton.setText(buttonText);
                    openLinkButton.setOnClickListener(v -> onInAppLinkClicked(link, notificationDialog, v));
                } else {
                    openLinkButton.setVisibility(View.GONE);
                }
                // The body type chooses one area: "video" plays video_url, "body" shows non-empty
                // body text, and "image" loads image_url with Glide. Any other value shows no
                // body.
                switch (bodyType) {
                    case "video":
                        videoView.setVisibility(View.VISIBLE);
                        initializePlayer(videoView, videoUrl);
                        break;
                    case "body":
                        if (!bodyText.equals("")) {
                            subtitleView.setVisibility(View.VISIBLE);
                            subtitleView.setText(bodyText);
                        }
                        break;
                    case "image":
                        imageView.setVisibility(View.VISIBLE);
                        Glide.with(notificationDialog.getContext()).load(imageUrl).into(imageView);
                        break;
                    default:
                        break;
                }
                cancelView.setOnClickListener(v -> onInAppNotificationClosed(notificationDialog, v));
                Window window = notificationDialog.getWindow();
                WindowManager.LayoutParams attributes;
                if (window != null) {
                    attributes = window.getAttributes();
                } else {
                    attributes = null;
                }
                // The dialog is configured and shown only when its window attributes exist. The
                // width is set to match the parent after show.
                if (attributes != null) {
                    attributes.gravity = Gravity.CENTER;
                    attributes.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                    notificationDialog.setCancelable(false);
                    notificationDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    notificationDialog.show();
                    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
                }
            }
        } catch (JSONException e) {
            Logger2.debug(e.toString());
        }
    }

    /**
     * The dialog is cancelable and prefilled with the display name. setMaxEms limits the field
     * width, not the text length; the length check is done in onUpdateDeviceNameClicked.
     */
    private void showRenameDeviceDialog(Device device, TextView nameView) {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        Objects.requireNonNull(window);
        window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.dialog_change_device_name);
        IconButton update = dialog.findViewById(R.id.dialog_change_device_name_update_button);
        Button cancel = dialog.findViewById(R.id.dialog_change_device_name_cancel_button);
        EditText input = dialog.findViewById(R.id.dialog_change_device_name_edittext);
        input.setImeOptions(EditorInfo.IME_ACTION_DONE);
        input.setMaxEms(15);
        input.setText(device.getDisplayName());
        update.setOnClickListener(v -> onUpdateDeviceNameClicked(input, update, cancel, device, nameView, v));
        cancel.setOnClickListener(this::onRenameDeviceCancel);
        dialog.show();
        // Layout and gravity are set on the window after show.
        Window shownWindow = dialog.getWindow();
        shownWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        shownWindow.setGravity(Gravity.CENTER);
    }

    /**
     * When both update types are allowed, the flexible one wins. Request code 11 is the one
     * onActivityResult checks. If no update is available but one is already downloaded, only the
     * install snackbar is shown.
     */
    private void onAppUpdateInfo(AppUpdateInfo appUpdateInfo) {
        // 2 = update available; update type 0 = flexible, 1 = immediate
        if (appUpdateInfo.updateAvailability() == 2 && appUpdateInfo.isUpdateTypeAllowed(0)) {
            try {
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, 0, this, 11);
            } catch (IntentSender.SendIntentException e) {
                Logger2.debug(e.toString());
            }
        } else if (appUpdateInfo.updateAvailability() == 2 && appUpdateInfo.isUpdateTypeAllowed(1)) {
            try {
                appUpdateManager.startUpdateFlowForResult(appUpdateInfo, 1, this, 11);
            } catch (IntentSender.SendIntentException e) {
                Logger2.debug(e.toString());
            }
        } else if (appUpdateInfo.installStatus() == 11) {
            showUpdateDownloadedSnackbar();
        } else {
            Logger2.error("checkForAppUpdateAvailability: something else");
        }
    }

    /**
     * The dialog is cancelable. Yes passes the buttons and udid on so removal can proceed through
     * the current fragment.
     */
    private void showRemoveSharedDeviceDialog(String udid) {
        dialog = new Dialog(this);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setCancelable(true);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.setContentView(R.layout.fragment_shared_device_remove_device_dialog);
        IconButton yes = dialog.findViewById(R.id.fragment_shared_device_remove_device_yes_button);
        Button cancel = dialog.findViewById(R.id.fragment_shared_device_remove_device_cancel_button);
        yes.setOnClickListener(v -> onRemoveSharedDeviceConfirmed(yes, cancel, udid, v));
        cancel.setOnClickListener(this::onRemoveSharedDeviceCancel);
        dialog.show();
    }

    /**
     * Called from onStop; registerInstallListener is called from onCreate and onStart. Both skip
     * silently before appUpdateManager exists.
     */
    public void unregisterInstallListener() {
        AppUpdateManager manager = appUpdateManager;
        if (manager != null) {
            manager.unregisterListener(installStateListener);
        }
    }

    /**
     * Stamps the command with "ts" and sends it to the room named by the group id before any local
     * update. If the group has no stored devices it returns after sending. Otherwise the command
     * is merged into the stored SettingsRecord, the merged "settings" are pushed to the server,
     * saved locally and the group row is refreshed. RuntimeExceptions in the local part are only
     * logged.
     */
    public void sendGroupCommand(DeviceGroupModel group, SettingsRecord state, JSONObject command) {
        long timestamp = IACEApp.getInstance().getCurrentTimeMillis();
        try {
            command.put("ts", timestamp);
        } catch (JSONException e) {
            Logger2.debug(e.toString());
        }
        IACEApp.getInstance().getConnectionManager().sendToRoom(group.getId(), command);
        try {
            List<Device> devices = AppStorage.getThingsForGroup(this, group.getId());
            if (devices == null || devices.isEmpty()) {
                return;
            }
            state.mergeSettings(command, timestamp);
            updateGroupState(state.toJson().optJSONObject("settings"), group.getId(), false);
            AppStorage.updateSettings(this, state);
            BaseFragment fragment = currentFragment;
            if (fragment != null) {
                fragment.refreshDevice(group.getId());
            }
        } catch (RuntimeException e) {
            Logger2.warn(e.toString());
        }
    }

    /**
     * Volley callbacks only log. The boolean is passed through to ApiClient unchanged;
     * sendGroupCommand passes false.
     */
    public void updateGroupState(JSONObject state, String groupId, boolean flag) {
        ApiClient.updateGroupState(groupId, getSessionToken(), state, flag,
                UserDashboardActivity::onGroupStateUpdated, UserDashboardActivity::onGroupStateUpdateError);
    }

    /**
     * The caller supplies both callbacks. A JSONException while building the request is logged,
     * and neither callback runs.
     */
    public void submitRoutine(Automation routine, Response.Listener<String> listener, Response.ErrorListener errorListener) {
        try {
            ApiClient.submitRoutine(getSessionToken(), routine.getId(), listener, errorListener);
        } catch (JSONException e) {
            Logger2.error(e.toString());
        }
    }

    /**
     * The timestamp goes with the command to the connection manager. On success the current
     * fragment redraws the device; failure is ignored and exceptions are logged.
     */
    public void sendDeviceCommand(Device device, JSONObject command) {
        long timestamp = IACEApp.getInstance().getCurrentTimeMillis();
        try {
            IACEApp.getInstance().getConnectionManager().sendCommand(device, command, timestamp,
                    new DeviceRouter.ResultCallback() {
                        @Override
                        public void onSuccess(DeviceState state) {
                            if (UserDashboardActivity.this.currentFragment != null) {
                                UserDashboardActivity.this.currentFragment.refreshDevice(device.getUdid());
                            }
                        }

                        @Override
                        public void onFailure() {}
                    });
        } catch (RuntimeException e) {
            Logger2.error(e.toString());
        }
    }

    /**
     * Replaces the fragment in the frame and makes it currentFragment. Only the routines fragment
     * also checks its navigation item here, since it can be reached from paths that do not pass
     * through the navigation listener.
     */
    protected void loadFragment(BaseFragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.activity_user_things_frameLayout, fragment);
        transaction.commit();
        currentFragment = fragment;
        if (fragment instanceof UserRoutinesFragment) {
            bottomNavigation.getMenu().findItem(R.id.userroutines).setChecked(true);
        }
    }

    /**
     * Requires appUpdateManager to be created, which onCreate does before the first call. Only the
     * success result is handled, by onAppUpdateInfo.
     */
    public void checkForAppUpdate() {
        appUpdateManager.getAppUpdateInfo().addOnSuccessListener(this::onAppUpdateInfo);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 11 is the update flow started in onAppUpdateInfo; any result other than
        // RESULT_OK, including the user cancelling, shows the failure toast.
        if (requestCode == 11 && resultCode != RESULT_OK) {
            showToastText("App update failed", Toast.LENGTH_SHORT);
        }
    }

    /**
     * The profile, rooms and routines fragments go back to home and check the first navigation
     * item; the room dashboard goes back to the rooms list. Home and any other fragment use the
     * counter: the first press shows an exit hint, and the second or any later press finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        BaseFragment fragment = currentFragment;
        if (fragment instanceof UserProfileFragment) {
            loadFragment(new UserHomeFragment());
            bottomNavigation.getMenu().getItem(0).setChecked(true);
        } else if (fragment instanceof RoomsFragment) {
            loadFragment(new UserHomeFragment());
            bottomNavigation.getMenu().getItem(0).setChecked(true);
        } else if (fragment instanceof RoomDashboardFragment) {
            loadFragment(new RoomsFragment());
        } else if (fragment instanceof UserRoutinesFragment) {
            loadFragment(new UserHomeFragment());
            bottomNavigation.getMenu().getItem(0).setChecked(true);
        } else {
            int count = backPressCount + 1;
            backPressCount = count;
            if (count == 1) {
                showToastText(getString(R.string.userthings_activity_smarthome_exit), Toast.LENGTH_SHORT);
            } else if (count > 1) {
                finish();
                super.onBackPressed();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The navigation listener is set before loadTargetFragment because that method's
        // setSelectedItemId calls depend on the listener. The update manager is created before the
        // listener is built, registered and the first check is made.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_things);
        Window window = getWindow();
        // Layout stable | layout fullscreen
        window.getDecorView().setSystemUiVisibility(1280);
        window.setStatusBarColor(Color.TRANSPARENT);
        bottomNavigation = findViewById(R.id.activity_user_things_bottomnavigationview);
        progressDialog = new ProgressDialog(this);
        bottomNavigation.setOnNavigationItemSelectedListener(this::onNavigationItemSelected);
        // Read from the application context and kept here so WifiCleanupThread can copy it in its
        // constructor.
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        loadTargetFragment();
        showInAppNotificationIfFromSplash();

        // Initialize the app update manager
        appUpdateManager = AppUpdateManagerFactory.create(this);
        createInstallStateListener();
        registerInstallListener();
        checkForAppUpdate();
        updateCheckedInCreate = true;
    }

    @Override
    protected void onDestroy() {
        // If the cleanup thread is still working when the activity is destroyed, it is interrupted
        // and the foreground service is started instead.
        Thread thread = wifiCleanupThread;
        if (thread != null && thread.isAlive()) {
            wifiCleanupThread.interrupt();
            ContextCompat.startForegroundService(this, new Intent(this, WifiRemoveForegroundService.class));
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // Undoes onResume: releases the player, closes the shared dialog, unsubscribes every
        // stored device and removes every group message listener. The device and group lists are
        // read again here, not cached.
        super.onPause();
        releasePlayer();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        for (Device device : getUserDevices()) {
            IACEApp.getInstance().getConnectionManager().unsubscribeDevice(device.getUdid());
        }
        for (Group group : AppStorage.getAllGroups(this)) {
            IACEApp.getInstance().getConnectionManager().removeMessageListener(group.getId());
        }
    }

    @Override
    protected void onResume() {
        // Registers a state callback and a connection callback for each stored device, and a
        // message listener for each stored group, whose handler ignores the message.
        super.onResume();
        for (Device device : getUserDevices()) {
            IACEApp.getInstance().getConnectionManager().registerListeners(device.getUdid(),
                    (udid, state) -> onDeviceStateChanged(device, udid, state), this::onDeviceConnectionChanged, null);
        }
        for (Group group : AppStorage.getAllGroups(this)) {
            IACEApp.getInstance().getConnectionManager().addMessageListener(group.getId(),
                    UserDashboardActivity::onGroupMessage);
        }
        // From API 33 the update check runs only once notification permission is held; below that
        // it always runs. The first resume after onCreate skips it, since onCreate already checked.
        if (updateCheckedInCreate) {
            updateCheckedInCreate = false;
        } else if (Build.VERSION.SDK_INT >= 33) {
            if (hasNotificationPermission()) {
                checkForAppUpdate();
            }
        } else {
            checkForAppUpdate();
        }
    }

    @Override
    protected void onStart() {
        // A fresh cleanup thread starts on each start. The install listener is registered again
        // because onStop unregisters it.
        super.onStart();
        // Starts a new thread for Wi-Fi cleanup
        wifiCleanupThread = new WifiCleanupThread(this);
        wifiCleanupThread.start();
        registerInstallListener();
        // On API 33 and above, the notification permission is requested whenever it is missing,
        // and onResume's update check waits for it.
        if (Build.VERSION.SDK_INT >= 33 && !hasNotificationPermission()) {
            requestNotificationPermission();
        }
    }

    @Override
    protected void onStop() {
        // Closes the progress dialog if it is showing and unregisters the install listener before
        // the activity stops.
        Dialog shownProgressDialog = progressDialog;
        if (shownProgressDialog != null && shownProgressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        unregisterInstallListener();
        super.onStop();
    }

    /**
     * The confirmation text includes the room name. Yes runs confirmRoomDelete, which checks that
     * the room can be deleted before any request. The window is centred, dimmed, transparent and
     * full width.
     */
    public void showDeleteRoomDialog(String roomId, String roomName) {
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_delete_room);
        TextView message = dialog.findViewById(R.id.dialog_delete_room_text);
        IconButton yes = dialog.findViewById(R.id.dialog_delete_room_yes_button);
        Button cancel = dialog.findViewById(R.id.dialog_delete_room_cancel_textview);
        message.setText(getString(R.string.dialog_delete_room_delete_confirmation_tv, roomName));
        cancel.setOnClickListener(this::onDeleteRoomCancel);
        yes.setOnClickListener(v -> confirmRoomDelete(roomId, yes, cancel, v));
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.gravity = Gravity.CENTER;
            attributes.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    /**
     * Uses the listener built by createInstallStateListener; it must be created first, as onCreate
     * does.
     */
    public void registerInstallListener() {
        AppUpdateManager manager = appUpdateManager;
        if (manager != null) {
            manager.registerListener(installStateListener);
        }
    }

    /**
     * The rows depend on the user's role. A primary user sees all four rows and the reset icon. An
     * admin sees share and remove (relabelled as remove shared device), with the move row
     * relabelled as change name and force remove hidden. Any other user sees only remove, as
     * remove shared device. The click handlers then branch on the same role.
     */
    public void showDeviceQuickActions(Device device, TextView nameView) {
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_device_quick_actions);
        RelativeLayout shareLayout = dialog.findViewById(R.id.dialog_device_quick_actions_shareThisDevice_linearLayout);
        RelativeLayout moveToRoomLayout = dialog.findViewById(R.id.dialog_device_quick_actions_moveToRoom_relativeLayout);
        RelativeLayout removeLayout = dialog.findViewById(R.id.dialog_device_quick_actions_removeThisDevice_relativeLayout);
        RelativeLayout forceRemoveLayout = dialog.findViewById(R.id.dialog_device_quick_actions_forceRemove_relativeLayout);
        TextView removeText = dialog.findViewById(R.id.dialog_device_quick_actions_remove_device_textview);
        ImageView removeImage = dialog.findViewById(R.id.dialog_device_quick_actions_remove_device_image);
        TextView changeRoomText = dialog.findViewById(R.id.dialog_device_quick_actions_change_room_textView);
        ImageView changeRoomImage = dialog.findViewById(R.id.dialog_device_quick_actions_change_room_image);
        if (device.isPrimaryUser()) {
            shareLayout.setVisibility(View.VISIBLE);
            moveToRoomLayout.setVisibility(View.VISIBLE);
            removeLayout.setVisibility(View.VISIBLE);
            removeImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),
                    R.drawable.ic_settings_icon_reset));
            forceRemoveLayout.setVisibility(View.VISIBLE);
        } else if (device.isAdmin()) {
            shareLayout.setVisibility(View.VISIBLE);
            changeRoomText.setText(getString(R.string.fragment_settings_change_name_tv));
            changeRoomImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),
                    R.drawable.ic_abc));
            removeLayout.setVisibility(View.VISIBLE);
            removeText.setText(getString(R.string.fragment_settings_remove_shared_device));
            removeImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),
                    R.drawable.ic_remove_shared_device));
            forceRemoveLayout.setVisibility(View.GONE);
        } else {
            shareLayout.setVisibility(View.GONE);
            moveToRoomLayout.setVisibility(View.GONE);
            removeText.setText(getString(R.string.fragment_settings_remove_shared_device));
            removeLayout.setVisibility(View.VISIBLE);
            removeImage.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(),
                    R.drawable.ic_remove_shared_device));
            forceRemoveLayout.setVisibility(View.GONE);
        }
        moveToRoomLayout.setOnClickListener(v -> onRenameDeviceClicked(device, nameView, v));
        removeLayout.setOnClickListener(v -> onRemoveDeviceClicked(device, v));
        forceRemoveLayout.setOnClickListener(v -> onForceRemoveClicked(device, v));
        shareLayout.setOnClickListener(v -> onShareDeviceClicked(device, v));
        ((Button) dialog.findViewById(R.id.dialog_device_quick_actions_close_button))
                .setOnClickListener(this::onQuickActionsClose);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
            window.setGravity(Gravity.CENTER);
        }
        dialog.show();
    }

    /**
     * Returns the stored "settings" object of the group's SettingsRecord. A missing record,
     * missing settings, a NullPointerException while converting, or an empty object all give the
     * default. For example, stored settings {} return {"pow":0}.
     */
    public JSONObject getGroupSettings(String groupId) {
        SettingsRecord state = AppStorage.getThingState(this, groupId);
        if (state == null) {
            return getDefaultState();
        }
        JSONObject settings;
        try {
            settings = state.toJson().optJSONObject("settings");
            if (settings == null) {
                return getDefaultState();
            }
        } catch (NullPointerException e) {
            Logger2.warn(e.toString());
            return getDefaultState();
        }
        return settings.length() == 0 ? getDefaultState() : settings;
    }

    /**
     * Same fallback rules as getGroupSettings, but returns the whole stored device state as JSON;
     * JSONException is caught as well.
     */
    public JSONObject getDeviceStateJson(String udid) {
        DeviceState state = AppStorage.getThingInfo(this, udid);
        if (state == null) {
            return getDefaultState();
        }
        JSONObject object;
        try {
            object = state.toJson();
        } catch (JSONException | NullPointerException e) {
            Logger2.warn(e.toString());
            return getDefaultState();
        }
        return object.length() == 0 ? getDefaultState() : object;
    }

    /**
     * The response is checked in onRoutineRunResponse; errors are only logged.
     */
    public void runRoutine(String routineId) {
        ApiClient.runRoutine(getSessionToken(), routineId, this::onRoutineRunResponse,
                UserDashboardActivity::onRoutineRunError);
    }

    /**
     * All stored things, used for listener registration and Wi-Fi cleanup.
     */
    public List<Device> getUserDevices() {
        return AppStorage.getAllThings(this);
    }

    /**
     * Lets fragments make themselves the target of device events.
     */
    public void setCurrentFragment(BaseFragment currentFragment) {
        this.currentFragment = currentFragment;
    }

    /**
     * Looks for focus in the shared dialog, not in the activity window, so it must only be called
     * while a dialog is set. The activity parameter only provides the input method service.
     */
    public void hideKeyboard(UserDashboardActivity activity) {
        View currentFocus = dialog.getCurrentFocus();
        if (currentFocus != null) {
            ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                    .hideSoftInputFromWindow(currentFocus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * The name is prefilled from the database, or left empty if the room id is not found. The text
     * watcher clears a shown error as soon as the user edits the text. It is added before setText,
     * so the prefill also passes through it, when no error is set.
     */
    public void showChangeRoomDialog(String roomId, RoomsAdapter.RoomViewHolder holder) {
        dialog = new Dialog(this);
        dialog.setContentView(R.layout.dialog_change_room);
        IconButton save = dialog.findViewById(R.id.dialog_change_room_saveChanges_button);
        Button cancel = dialog.findViewById(R.id.dialog_change_room_cancel_dialog_textView);
        cancel.setOnClickListener(this::onChangeRoomCancel);
        Room room = AppDatabase.getInstance(this).getRoomDao().getById(roomId);
        String roomName = room != null ? room.getName() : "";
        EditText input = dialog.findViewById(R.id.dialog_change_room_editText);
        TextInputLayout inputLayout = dialog.findViewById(R.id.dialog_change_room_editText_textIL);
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence sequence, int start, int before, int count) {
                if (inputLayout.getError() != null && inputLayout.getError() != "") {
                    inputLayout.setError("");
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {}

            @Override
            public void beforeTextChanged(CharSequence sequence, int start, int count, int after) {}
        });
        input.setText(roomName);
        save.setOnClickListener(v -> onSaveRoomNameClicked(input, save, cancel, roomId, holder, inputLayout, v));
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.gravity = Gravity.CENTER;
            attributes.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
        dialog.show();
    }

    /**
     * Must run before registerInstallListener, which otherwise registers a null listener
     * reference.
     */
    public void createInstallStateListener() {
        installStateListener = this::onInstallStateUpdated;
    }

    /**
     * A known LAN IP counts as online without checking stored state. Otherwise the stored
     * availability decides, and a device with no stored state counts as offline.
     */
    public boolean isDeviceOnline(Device device) {
        if (IACEApp.getInstance().getConnectionManager().getLanIp(device) != null) {
            return true;
        }
        DeviceState state = AppStorage.getThingInfo(this, device.getUdid());
        if (state == null) {
            return false;
        }
        return state.isAvailable();
    }

    // Group messages are not handled on this screen
    private static void onGroupMessage(String groupId, JSONObject message) {}

    /**
     * Only logs player state changes. Codes 1 to 4 map to the IDLE, BUFFERING, READY and ENDED
     * labels, and any other code to UNKNOWN; for example, 3 logs the READY label.
     */
    private static class PlayerEventListener implements Player.Listener {
        @Override
        public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            Logger2.debug("changed state to " + (playbackState != 1
                    ? playbackState != 2
                    ? playbackState != 3 ? playbackState != 4 ? "UNKNOWN_STATE             -" : "ExoPlayer.STATE_ENDED     -"
                    : "ExoPlayer.STATE_READY     -" : "ExoPlayer.STATE_BUFFERING -" : "ExoPlayer.STATE_IDLE      -")
                    + " playWhenReady: " + playWhenReady);
        }
    }

    // Removes saved Wi-Fi networks that belong to the user's devices
    private static class WifiCleanupThread extends Thread {
        /**
         * Log tag built from the class name.
         */
        private final String tag = WifiCleanupThread.class.getSimpleName();
        /**
         * A weak reference so the running thread does not keep the activity alive.
         */
        private final WeakReference<UserDashboardActivity> activityWeakReference;
        /**
         * Copied from the activity at construction, so the thread must be built after onCreate has
         * set the activity's wifiManager, as onStart is.
         */
        private final WifiManager wifiManager;

        WifiCleanupThread(UserDashboardActivity activity) {
            this.activityWeakReference = new WeakReference<>(activity);
            this.wifiManager = activity.wifiManager;
        }

        /**
         * Returns null when there is no manager or the platform denies access with
         * SecurityException. run treats null like an empty list and does nothing.
         */
        private List<WifiConfiguration> getConfiguredNetworks() {
            WifiManager manager = this.wifiManager;
            if (manager != null) {
                try {
                    return manager.getConfiguredNetworks();
                } catch (SecurityException e) {
                    return null;
                }
            }
            return null;
        }

        @Override
        public void run() {
            // Compares every stored device with every saved network and checks for interruption
            // before each pair, so onDestroy's interrupt stops it between comparisons.
            super.run();
            Logger2.debug("WiFi cleanup task started");
            UserDashboardActivity activity = activityWeakReference.get();
            List<WifiConfiguration> networks = getConfiguredNetworks();
            // With 2 devices and 3 saved networks, up to 6 comparisons run. Each match tries
            // removeNetwork: on success any stored network info for that udid is cleared; on
            // failure the networkId is saved for that udid.
            if (networks != null && networks.size() != 0) {
                List<Device> devices = activity.getUserDevices();
                try {
                    for (Device device : devices) {
                        for (WifiConfiguration configuration : networks) {
                            if (isInterrupted()) {
                                return;
                            }
                            // WifiConfiguration.SSID is normally wrapped in double quotes, so a
                            // substring test is used instead of equals. A device SSID that occurs
                            // inside another network's name also matches.
                            // A device without an SSID matches no network ("" is in every name).
                            if (!device.getSsid().isEmpty() && configuration.SSID.contains(device.getSsid())) {
                                Logger2.debug(tag,
                                        "Found network for = " + device.getUdid() + " / Network ID = " + configuration.networkId);
                                if (wifiManager.removeNetwork(configuration.networkId)) {
                                    AppStorage.removeNetworkInfo(activity, device.getUdid());
                                    // After a removal, the loop moves on to the next saved network
                                    // for the same device, so later networks whose names also
                                    // contain the SSID are removed too.
                                    continue;
                                }
                                Logger2.debug(tag, " Unable to remove network. Saving in prefs");
                                AppStorage.saveNetworkInfo(activity, device.getUdid(), configuration.networkId);
                            }
                        }
                    }
                } catch (JSONException e) {
                    Logger2.exception(e);
                }
            }
        }
    }
}
