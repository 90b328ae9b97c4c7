/*
 * Shows the settings screen for one device inside a ThingDashboardActivity and runs its actions.
 * When the view is made, it reads the device from the host activity. It then shows or hides each
 * row based on the user's role (primary user, admin or view-only shared user), restricted mode,
 * the firmware library version and the device type, and links each visible row to a navigation
 * call, a dialog or an API call. Live state comes in through updateDevice, which onResume also
 * calls, and feeds the Wi-Fi signal row. The fragment tracks at most one dialog in shownDialog:
 * every show method replaces it, the confirm and cancel handlers dismiss it, and onDestroy
 * dismisses any that is still showing. Renames go to the API, and when there is no connection they
 * are queued as a pending request and applied locally.
 */
package app.dashboard;

import android.widget.Toast;
import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NoConnectionError;
import com.google.android.material.textfield.TextInputLayout;
import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.db.AppDatabase;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.joanzapata.iconify.widget.IconButton;
import com.rrkabel.smart.R;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;
import logging.Logger2;
import z9.AdvanceSetting;
import app.ui.Navigator;
import w9.PendingRequest;

public class ThingSettingsFragment extends DashboardFragment {
    private static final String logTag = ThingSettingsFragment.class.getSimpleName();
    /**
     * The one dialog this fragment currently owns. Each show method overwrites it, so the dismiss
     * calls in the shared handlers always act on the most recently opened dialog.
     */
    private Dialog shownDialog;
    /**
     * Taken from the host activity in onCreateView. Every row's visibility and every action is
     * decided from this object.
     */
    private Device device;
    /**
     * The host activity, cast once in onCreate and reused for navigation, session tokens, Wi-Fi
     * checks and dialogs.
     */
    private ThingDashboardActivity activity;
    private TextView deviceInfoText;
    private TextView wifiQualityText;
    /**
     * expandIcon rotates to show whether the advanced panel is open. wifiRefreshIcon spins from a
     * refresh click until an online state arrives.
     */
    private ImageView expandIcon, wifiRefreshIcon;
    private RelativeLayout advancedPanel, wifiQualityLayout;
    /**
     * Only the settings from device.getSettings() whose level is "A". This list is rebuilt on
     * every setupViews call and drives the advanced settings dialog.
     */
    private List<AdvanceSetting> advancedSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The cast requires the host to be a ThingDashboardActivity; any other host throws
        // ClassCastException here.
        this.activity = (ThingDashboardActivity) getActivity();
        this.advancedSettings = new ArrayList<>();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_setting, container, false);
        // The device is read here rather than in onCreate so that each new view picks up the
        // activity's current device before setupViews uses it.
        this.device = this.activity.getDevice();
        setupViews(v);
        return v;
    }

    @Override
    public void onResume() {
        // Pushes the activity's latest state model into the signal row each time the fragment
        // becomes visible again, without waiting for the next live update.
        updateDevice(this.activity.getThingModel());
        super.onResume();
    }

    @Override
    public void onDestroy() {
        // Dismissing here keeps a dialog that is still showing from outliving the fragment.
        if (this.shownDialog != null && this.shownDialog.isShowing())
            this.shownDialog.dismiss();
        super.onDestroy();
    }

    @Override
    public void updateDevice(DeviceState deviceState) {
        if (activity == null) {
            return;
        }
        if (deviceState == null) {
            return;
        }
        JSONObject s;
        try {
            // If getState throws NullPointerException, an empty JSONObject is used instead, which
            // falls through to hiding the signal row below.
            s = deviceState.getState();
        } catch (NullPointerException ee) {
            Logger2.error(ee);
            s = new JSONObject();
        }
        Context context = getContext();
        // getContext() is null when the fragment is not attached. In that case the views are left
        // untouched.
        if ((context != null ? context.getResources() : null) == null) {
            return;
        }
        // The row appears only when the state carries an "rssi" key. For example, {"power":1}
        // hides the whole row.
        if (s.length() == 0 || !s.has("rssi")) {
            wifiQualityLayout.setVisibility(View.GONE);
            return;
        }
        wifiQualityLayout.setVisibility(View.VISIBLE);
        // The rssi reading is shown only for a reachable device. Offline devices show a fixed
        // label and no refresh icon, because a refresh request could not be answered.
        if (!deviceState.isAvailable()) { // offline
            wifiQualityText.setText("Offline");
            wifiRefreshIcon.setVisibility(View.GONE);
        } else { // online
            String signalQuality = getSignalQuality(s.optInt("rssi"));
            wifiQualityText.setText(signalQuality);
            wifiRefreshIcon.setVisibility(View.VISIBLE);
            // Stops the endless spin that onRefreshWifiClick started, so the arrival of fresh
            // online state ends the refresh.
            wifiRefreshIcon.clearAnimation();
        }
    }

    public int getSignalLevel(int rssi) {
        // Maps the reading onto one of five levels, 0 to 4, using the platform's Wi-Fi level
        // calculation.
        return WifiManager.calculateSignalLevel(rssi, 5);
    }

    public String getSignalQuality(int rssi) {
        int signalLevel = getSignalLevel(rssi);
        // Levels 0, 1 and 2 read as "Bad", and levels 3 and 4 read as "Good". For example, a
        // reading that maps to level 2 shows "Bad".
        return (signalLevel <= 2) ? "Bad" : "Good";
    }

    public void startRefreshAnimation() {
        // A half turn around the icon's centre (0.5 of its own width and height), 500 ms long,
        // repeated with no limit at a constant speed. It stops only when clearAnimation is called
        // in updateDevice.
        RotateAnimation rotateAnimation = new RotateAnimation(
                0, 180,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);
        rotateAnimation.setDuration(500);
        rotateAnimation.setRepeatCount(Animation.INFINITE);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        wifiRefreshIcon.startAnimation(rotateAnimation);
    }

    @SuppressLint("SetTextI18n")
    private void setupViews(View v) {
        if (this.activity == null || this.device == null) {
            return;
        }

        RelativeLayout connectLayout = v.findViewById(R.id.fragment_settings_update_relativelayout);
        RelativeLayout resetLayout = v.findViewById(R.id.fragment_settings_reset_relativelayout);

        wifiQualityLayout = v.findViewById(R.id.fragment_settings_wifi_quality_Rl);

        wifiQualityText = v.findViewById(R.id.fragment_settings_wifi_quality_information_text);
        wifiRefreshIcon = v.findViewById(R.id.fragment_settings_wifi_refresh_icon);
        TextView versionText      = v.findViewById(R.id.fragment_settings_update_version_textView);
        deviceInfoText            = v.findViewById(R.id.fragment_settings_device_information_textView);
        TextView wifiInfoText     = v.findViewById(R.id.fragment_settings_wifi_information_text);
        expandIcon                = v.findViewById(R.id.fragment_settings_device_share_icon_imageView);
        ImageView wifiEditIcon    = v.findViewById(R.id.fragment_settings_wifi_edit_icon);
        advancedPanel             = v.findViewById(R.id.fragment_settings_change_relativeLayout);
        RelativeLayout changeDeviceName = v.findViewById(R.id.fragment_settings_change_device_name_rl);
        View divider1             = v.findViewById(R.id.fragment_settings_change_device_name_separator);
        RelativeLayout shareDevice      = v.findViewById(R.id.fragment_settings_share_device_rl);
        View divider2             = v.findViewById(R.id.fragment_settings_share_device_separator);
        RelativeLayout changeRoom       = v.findViewById(R.id.fragment_settings_change_room_rl);
        View divider3             = v.findViewById(R.id.fragment_settings_change_room_separator);
        RelativeLayout removeShared     = v.findViewById(R.id.fragment_settings_remove_device_rl);
        View divider4             = v.findViewById(R.id.fragment_settings_remove_shared_separator);
        RelativeLayout grouping         = v.findViewById(R.id.fragment_settings_grouping_relativelayout);

        // Grouping can be hidden by several checks in a row: restricted mode, no group-topic
        // support, and the conditions below. Later checks only ever hide it, so it stays visible
        // only if every check passes.
        if (activity.isRestrictedMode()){
            grouping.setVisibility(View.GONE);
        } else {
            grouping.setVisibility(View.VISIBLE);
        }
        if(activity.getDevice().isGroupTopicSupported()){
            // A click listener is attached only for devices that support group topics. Otherwise
            // the row is hidden.
            grouping.setOnClickListener(this::onGroupingClick);
        } else {
            grouping.setVisibility(View.GONE);
        }
        wifiRefreshIcon.setOnClickListener(this::onRefreshWifiClick);

// FW version
        TextView fullVersionTv  = v.findViewById(R.id.fragment_settings_fw_version_tv);
        fullVersionTv.setText(getString(R.string.fragment_user_profile_version_tv, device.getFirmware()));

        // This also hides grouping for groups, for any library version other than "2" (compared
        // case-insensitively), and for device types 15, 13 and 3.
        if (activity.getDevice().isGroup() || !activity.getDevice().getLibraryVersion().equalsIgnoreCase("2")
                || activity.getDevice().getType() == 15
                || activity.getDevice().getType() == 13 || activity.getDevice().getType() == 3)
            grouping.setVisibility(View.GONE);

        /*  Setup views */
        versionText.setText("version " + device.getFirmware());
        // check device shared or not
        if (device.isPrimaryUser() && device.isOtaSupported()) {
            connectLayout.setVisibility(View.VISIBLE);
            connectLayout.setOnClickListener(this::onConnectClick);
        } else connectLayout.setVisibility(View.GONE);

        // Strips every character that is not an ASCII letter or a space from the name before
        // appending the udid. For example, "Lamp-2 (Hall)" becomes "Lamp Hall - " followed by the
        // udid.
        String deviceData = device.getDisplayName().replaceAll("[^\\p{Alpha} ]", "") + " - " + device.getUdid();
        deviceInfoText.setText(deviceData);
        expandIcon.setOnClickListener(this::toggleAdvancePanel);

        // A user who is neither primary nor admin only views a shared device. Such a user cannot
        // rename or share it, and the Wi-Fi edit icon is made INVISIBLE so it still keeps its
        // space.
        if (!device.isPrimaryUser() && !device.isAdmin()) { // shared with -> view only
            changeDeviceName.setVisibility(View.GONE); divider1.setVisibility(View.GONE);
            shareDevice.setVisibility(View.GONE); divider2.setVisibility(View.GONE);
            wifiEditIcon.setVisibility(View.INVISIBLE);
        } else { // individual or shared by
            changeDeviceName.setVisibility(View.VISIBLE); divider1.setVisibility(View.VISIBLE);
            shareDevice.setVisibility(View.VISIBLE); divider2.setVisibility(View.VISIBLE);
        }
        // Only the primary user may move the device to another room.
        if (device.isPrimaryUser()) {
            changeRoom.setVisibility(View.VISIBLE); divider3.setVisibility(View.VISIBLE);
        } else {
            changeRoom.setVisibility(View.GONE); divider3.setVisibility(View.GONE);
        }
        // The remove row is for users the device was shared with. The primary user gets force
        // remove further down instead.
        if (device.isPrimaryUser()) { // individual
            removeShared.setVisibility(View.GONE); divider4.setVisibility(View.GONE);
        } else {
            removeShared.setVisibility(View.VISIBLE); divider4.setVisibility(View.VISIBLE);
        }
        // Listeners are attached even to hidden rows. A GONE row cannot be clicked, so role checks
        // are enforced by visibility alone.
        changeDeviceName.setOnClickListener(this::onChangeNameClick);
        shareDevice.setOnClickListener(this::onShareDeviceClick);
        changeRoom.setOnClickListener(this::onChangeRoomClick);
        removeShared.setOnClickListener(this::onRemoveDeviceClick);
        wifiInfoText.setText(device.getInternetSsid());

        // A lock or disable flag hides the edit icon for everyone. Otherwise, primary and admin
        // users get a working icon, and view-only users keep the INVISIBLE state set above.
        if (device.isWifiEditLocked() || device.isWifiEditDisabled()) {
            wifiEditIcon.setVisibility(View.GONE);
        } else if (device.isPrimaryUser() || device.isAdmin()){ // individual or shared by
            wifiEditIcon.setVisibility(View.VISIBLE);
            wifiEditIcon.setOnClickListener(this::onShareWifiClick);
        }

        RelativeLayout advanceSettingButton = v.findViewById(R.id.fragment_settings_relativelayout_advance);
        advancedSettings.clear();
        JSONObject advance = device.getSettings();
        if(advance != null){
            Iterator<String> it = advance.keys();
            while (it.hasNext()){
                String key = it.next();
                JSONObject obj = advance.optJSONObject(key);
                // A setting is kept only if its value is a JSON object whose "level" is "A",
                // ignoring case. When "level" is missing it defaults to "N", so such a setting is
                // skipped. Non-object values are skipped as well.
                if (obj == null || !obj.optString("level", "N").equalsIgnoreCase("A")) {
                    continue;
                }
                AdvanceSetting db = new AdvanceSetting(key, obj);
                advancedSettings.add(db);
            }
            // The button is shown only when at least one advanced setting qualifies. With none,
            // its visibility is left as the layout defines it.
            if(advancedSettings.size() > 0){
                advanceSettingButton.setVisibility(View.VISIBLE);
                advanceSettingButton.setOnClickListener(this::onAdvanceSettingsClick);
            }
        }

        // Reset needs the primary user, an online device and a session that is not in restricted
        // mode.
        if (device.isPrimaryUser() && device.isOnline() && !activity.isRestrictedMode()) {
            resetLayout.setVisibility(View.VISIBLE);
            resetLayout.setOnClickListener(this::onResetClick);
        } else resetLayout.setVisibility(View.GONE);

        RelativeLayout forceRemoveLayout = v.findViewById(R.id.fragment_settings_force_remove_relativelayout);
        // Unlike reset, force remove does not require the device to be online. This gives the
        // primary user a way to remove an unreachable device.
        if (device.isPrimaryUser() && !activity.isRestrictedMode()) {
            forceRemoveLayout.setVisibility(View.VISIBLE);
            forceRemoveLayout.setOnClickListener(this::onForceRemoveClick);
        } else forceRemoveLayout.setVisibility(View.GONE);
    }

    private void onChangeRoomClick(View v) {
        // Opens the room picker for this device with the fixed mode "OLD".
        Navigator.openChangeRoom(this.activity, this.activity.getDevice().getUdid(), "OLD");
    }

    private void onRemoveDeviceClick(View v) {
        showRemoveSharedDeviceDialog();
    }

    private void onShareWifiClick(View v) {
        // Wi-Fi setup is opened only when the phone's Wi-Fi is on. Otherwise an error dialog asks
        // the user to turn it on, and no navigation happens.
        if (!this.activity.getWifiManager().isWifiEnabled()) {
            this.activity.showErrorDialog("Enable WiFi", this.activity.getString(R.string.app_err_wifi_disabled));
            return;
        }

        Navigator.openWifiSetup(this.activity, this.activity.getDevice().getUdid(), null);
    }

    private void onAdvanceSettingsClick(View v) {
        this.showAdvanceSettingsDialog();
    }

    private void onResetClick(View v) {
        this.showResetDeviceDialog(this.activity);
    }

    private void onForceRemoveClick(View v) {
        this.showForceRemoveDialog(this.activity);
    }

    private void onGroupingClick(View v) {
        Navigator.openGrouping(this.activity, this.activity.getDevice().getUdid());
    }

    private void onRefreshWifiClick(View v) {
        // The spin and the "refreshing" text stay until a later updateDevice call with online
        // state replaces them. The request itself only asks the connection manager to fetch state,
        // and no reply is handled here.
        startRefreshAnimation();
        wifiQualityText.setText(R.string.fragment_settings_refreshing_tv);
        IACEApp.getInstance().getConnectionManager().requestState(this.device.getUdid());

    }

    private void onConnectClick(View v) {
        // An offline device cannot take an update, so the user is sent to the connect-to-internet
        // dialog instead.
        if (this.device.isOnline()) {
            Navigator.openFirmwareUpdate(this.activity, this.device.getDisplayName(), this.device.getUdid());
        } else {
            this.showConnectToInternetDialog();
        }
    }

    private void toggleAdvancePanel(View v) {
        // The current visibility of the panel decides the direction. The icon turns to -180
        // degrees while the panel is open and back to 0 while it is closed.
        if (advancedPanel.getVisibility() == View.VISIBLE) {
            collapsePanel(advancedPanel);
            rotateIcon(expandIcon, 0);
        } else {
            expandPanel(advancedPanel);
            rotateIcon(expandIcon, -180);
        }
    }

    private void onChangeNameClick(View v) {
        Context context = this.getContext();
        this.showChangeNameDialog(context);
    }

    private void onShareDeviceClick(View v) {
        Navigator.openShareDevice(this.activity, this.device.getUdid());
    }

    /**
     * Copies the animator's current float into the view's vertical offset. It is used as the
     * update listener for the collapse animation.
     */
    private static void setTranslationFromCollapse(View v, ValueAnimator va) {
        float translationY = (Float)va.getAnimatedValue();
        v.setTranslationY(translationY);
    }

    /**
     * Does the same as setTranslationFromCollapse, but serves as the update listener for the
     * expand animation.
     */
    private static void setTranslationFromExpand(View v, ValueAnimator va) {
        float translationY = (Float)va.getAnimatedValue();
        v.setTranslationY(translationY);
    }

    private void collapsePanel(View v) {
        // Animates the offset from 0 to -100 px over 1000 ms. A repeat count of 1 means the run
        // plays twice.
        ValueAnimator animation = ValueAnimator.ofFloat(0.0f, -100.0f);
        animation.setDuration(1000);
        animation.addUpdateListener((animator) -> {
            setTranslationFromCollapse(v, animator);
        });
        animation.setRepeatCount(1);
        animation.start();
        v.setVisibility(View.GONE);
    }

    private void expandPanel(View v) {
        v.setVisibility(View.VISIBLE);
        // The panel is made visible before the animation starts. The offset then animates from 0
        // to 1 px, played twice.
        ValueAnimator animation = ValueAnimator.ofFloat(0.0f, 1.0f);
        animation.setDuration(1000);
        animation.addUpdateListener((animator) -> {
            setTranslationFromExpand(v, animator);
        });
        animation.setRepeatCount(1);
        animation.start();
    }

    private void rotateIcon(@NonNull ImageView view, int degrees) {
        // A view property animation starts on its own, so no start() call is needed. It animates
        // from the current rotation, whatever it is.
        view.animate().rotation(degrees).setDuration(600);
    }

    /**
     * Checks the entered values and applies them all at once through the activity. successful is
     * shared across every Save click of the same dialog.
     */
    private void saveAdvanceSettings(IconButton saveButton, AdvanceSettingsAdapter settingsAdapter, AtomicBoolean successful, View v) {
        JSONObject updates = new JSONObject();
        saveButton.setText(this.getString(R.string.dialog_change_room_btn_txt));
        Iterator settingIterator = this.advancedSettings.iterator();
        while(settingIterator.hasNext()) {
            AdvanceSetting setting = (AdvanceSetting)settingIterator.next();
            // The adapter returns null for a setting that has no entered value. Such a setting is
            // skipped and left out of updates.
            Object value = settingsAdapter.getValue(setting.getKey());

            if (value == null) {
                continue;
            }
            // Only "field_number" settings are range-checked. Their config gives the bounds, which
            // default to 0 and 100 when absent.
            if (setting.getType().equals("field_number")) {
                JSONObject obj = setting.getConfig();
                int max = obj.optInt("max", 100);
                int min = obj.optInt("min", 0);
                // Number fields are expected to hold their value as a String of digits, which is
                // parsed twice for the two bounds.
                String val = (String)value;

                // With max 100, an entry of "150" puts "<label> can't be more than 100" on that
                // field and stops the loop. Nothing is applied because the flag is now false.
                if (Integer.parseInt(val) > max) {
                    ((EditText)settingsAdapter.getView(setting.getKey())).setError(setting.getLabel() + " can't be more than " + max);
                    successful.set(false);
                    saveButton.setText(getString(R.string.activity_thing_update_txt));
                    break;
                }
                // With min 0, an entry of "-5" fails the same way with the "less than" message.
                if (Integer.parseInt(val) < min) {
                    ((EditText)settingsAdapter.getView(setting.getKey())).setError(setting.getLabel() + " can't be less than " + min);
                    successful.set(false);
                    saveButton.setText(getString(R.string.activity_thing_update_txt));
                    break;
                }
            }

            try {
                // Each value that is stored marks the save as successful again. A failed bound
                // breaks out of the loop before this point, so the flag stays false.
                successful.set(true);
                updates.put(setting.getKey(), value);
            } catch (JSONException putError) {
                Logger2.warn(putError);
            }
        }
        if (successful.get()) {
            // All collected keys are sent in one applyStatus call, and the dialog closes only
            // after the call has been made.
            this.activity.applyStatus(updates);
            if (this.shownDialog != null && this.shownDialog.isShowing()) {
                this.shownDialog.dismiss();
            }
        }

    }

    /**
     * Puts every field back to the value the adapter holds for it, then closes the dialog without
     * sending anything.
     */
    private void resetAdvanceSettings(AdvanceSettingsAdapter settingsAdapter, View v) {
        Iterator settingIterator = this.advancedSettings.iterator();

        while(settingIterator.hasNext()) {
            AdvanceSetting setting = (AdvanceSetting)settingIterator.next();
            settingsAdapter.refreshView(setting.getKey());
        }

        this.shownDialog.dismiss();

    }

    /**
     * Builds the advanced settings dialog. The adapter receives the filtered settings and the
     * activity's current device status, from which it can show the current values.
     */
    private void showAdvanceSettingsDialog() {
        this.shownDialog = new Dialog(this.activity);
        this.shownDialog.requestWindowFeature(1);
        this.shownDialog.setContentView(R.layout.dialog_advance_settings);
        RecyclerView recyclerView = this.shownDialog.findViewById(R.id.dialog_advance_settings_recyclerView);
        IconButton saveButton = this.shownDialog.findViewById(R.id.dialog_advance_settings_saveChanges_button);
        Button resetButton = this.shownDialog.findViewById(R.id.dialog_advance_settings_resetButton);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.shownDialog.getContext()));
        AdvanceSettingsAdapter settingsAdapter = new AdvanceSettingsAdapter(this.advancedSettings, this.activity.getDeviceStatus());
        recyclerView.setAdapter(settingsAdapter);
        settingsAdapter.notifyDataSetChanged();
        // Created once per dialog, so its result carries over between repeated Save clicks on the
        // same dialog.
        AtomicBoolean successful = new AtomicBoolean(true);
        saveButton.setOnClickListener((v) -> {
            saveAdvanceSettings(saveButton, settingsAdapter, successful, v);
        });
        // Refreshing each key right after attaching the adapter fills the fields before the dialog
        // is shown.
        Iterator settingIterator = this.advancedSettings.iterator();
        while(settingIterator.hasNext()) {
            AdvanceSetting setting = (AdvanceSetting)settingIterator.next();
            settingsAdapter.refreshView(setting.getKey());
        }
        resetButton.setOnClickListener((v) -> {
            resetAdvanceSettings(settingsAdapter, v);
        });
        Window window = this.shownDialog.getWindow();
        // The dialog is shown only when it has a window, and the transparent background (a zero
        // colour, so alpha 0) is applied at the same point.
        if (window != null) {
            this.shownDialog.setCancelable(true);
            window.setBackgroundDrawable(new ColorDrawable(0));
            this.shownDialog.show();
        }
    }

    /**
     * Shown when an update is chosen for an offline device. It offers Wi-Fi setup, so the device
     * can be put online first.
     */
    private void showConnectToInternetDialog() {
        if (this.activity == null) return;

        this.shownDialog = new Dialog(this.activity);
        this.shownDialog.requestWindowFeature(1);
        this.shownDialog.setCancelable(true);
        this.shownDialog.setContentView(R.layout.dialog_connect_to_internet);
        Objects.requireNonNull(shownDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(0));

        TextView notConnected   = shownDialog.findViewById(R.id.dialog_connect_to_internet_not_connected_to_internet_textview);
        // The device's display name is placed into the "not connected" title.
        notConnected.setText(this.activity.getString(R.string.dialog_title_not_connected_to_internet, this.activity.getDevice().getDisplayName()));
        Button connectBtn       = shownDialog.findViewById(R.id.dialog_connect_to_internet_connect_button);
        Button dialogCancelBtn  = shownDialog.findViewById(R.id.dialog_connect_to_internet_cancel_button);
// Listeners
        connectBtn.setOnClickListener(this::onConnectInternetConfirm);
        dialogCancelBtn.setOnClickListener(this::onConnectInternetCancel);

        shownDialog.show();
    }

    void onConnectInternetConfirm(View view) {
        // Performs the same Wi-Fi check as onShareWifiClick. This dialog stays open either way,
        // and only Cancel dismisses it.
        if (!this.activity.getWifiManager().isWifiEnabled()) {
            this.activity.showErrorDialog("Enable WiFi", this.activity.getString(R.string.app_err_wifi_disabled));
            return;
        }
        Navigator.openWifiSetup(this.activity, this.activity.getDevice().getUdid(), null);
    }

    void onConnectInternetCancel(View view) {
        if (this.shownDialog != null && this.shownDialog.isShowing()) {
            this.shownDialog.dismiss();
        }
    }

    /**
     * Asks a shared user to confirm removing the device from their account. The dialog can be
     * cancelled by tapping outside it or with the back key.
     */
    private void showRemoveSharedDeviceDialog() {
        this.shownDialog = new Dialog(this.activity);
        this.shownDialog.requestWindowFeature(1);
        this.shownDialog.setCancelable(true);
        this.shownDialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
        this.shownDialog.setContentView(R.layout.fragment_shared_device_remove_device_dialog);
    // Find views
        IconButton dialogRemoveBtn = this.shownDialog.findViewById(R.id.fragment_shared_device_remove_device_yes_button);
        Button dialogCancelBtn = this.shownDialog.findViewById(R.id.fragment_shared_device_remove_device_cancel_button);
    // Set listeners
        dialogRemoveBtn.setOnClickListener((View view) -> onRemoveConfirm(dialogRemoveBtn, dialogCancelBtn, view));
        dialogCancelBtn.setOnClickListener(this::onRemoveCancel);

        this.shownDialog.show();
    }

    void onRemoveConfirm(IconButton removeDeviceButton, Button dialogCancelBtn, View v) {
        // Both buttons are disabled before the request starts, so the user cannot send it twice or
        // cancel it while it runs.
        removeDeviceButton.setEnabled(false);
        dialogCancelBtn.setEnabled(false);
        removeDeviceButton.setText(this.getString(R.string.dialog_remove_device_dialog));
        // On success, the order is: stop live updates for the device, drop it from local storage,
        // go to the home screen, then close the dialog.
        ApiClient.removeSharedThing(this.activity.getSessionToken(), this.device.getUdid(), (response) -> {
            IACEApp.getInstance().getConnectionManager().unsubscribeDevice(this.device.getUdid());
            AppStorage.removeDevice(this.activity, this.device.getUdid());
            Navigator.openHome(this.activity);
            if (this.shownDialog != null && this.shownDialog.isShowing()) {
                this.shownDialog.dismiss();
            }
        }, (err) -> {
            if (this.shownDialog != null && this.shownDialog.isShowing()) {
                this.shownDialog.dismiss();
            }
        });
    }

    void onRemoveCancel(View v) {
        if (this.shownDialog != null && this.shownDialog.isShowing()) {
            this.shownDialog.dismiss();
        }
    }

    private void showResetDeviceDialog(ThingDashboardActivity activity) {
        this.shownDialog = new Dialog(activity);
        this.shownDialog.requestWindowFeature(1);
        // The dialog cannot be cancelled, so only its two buttons can close it.
        this.shownDialog.setCancelable(false);
        Objects.requireNonNull(this.shownDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(0));
        this.shownDialog.setContentView(R.layout.fragment_settings_reset_device_confirm_dialog);
    // Find views
        Button dialogOKBtn = this.shownDialog.findViewById(R.id.settings_fragment_reset_dialog_yes);
        Button dialogCancelBtn = this.shownDialog.findViewById(R.id.settings_fragment_reset_dialog_cancel);
    // Set listeners
        dialogOKBtn.setOnClickListener((View view) -> onResetConfirm(activity, view));
        dialogCancelBtn.setOnClickListener(this::onResetCancel);
        this.shownDialog.show();
    }

    void onResetConfirm(ThingDashboardActivity activity, View v) {
        resetDevice(activity);
    }

    void onResetCancel(View v) {
        if (this.shownDialog != null && this.shownDialog.isShowing()) this.shownDialog.dismiss();
    }

    @SuppressLint("SetTextI18n")
    private void showForceRemoveDialog(ThingDashboardActivity activity) {
        this.shownDialog = new Dialog(activity);
        this.shownDialog.requestWindowFeature(1);
        this.shownDialog.setCancelable(false);
        Objects.requireNonNull(this.shownDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(0));
        this.shownDialog.setContentView(R.layout.fragment_settings_reset_device_confirm_dialog);
    // Find views
        Button dialogOKBtn      = this.shownDialog.findViewById(R.id.settings_fragment_reset_dialog_yes);
        Button dialogCancelBtn  = this.shownDialog.findViewById(R.id.settings_fragment_reset_dialog_cancel);
        TextView dialogTitle    = this.shownDialog.findViewById(R.id.settings_fragment_reset_dialog_title);
        TextView dialogBody     = this.shownDialog.findViewById(R.id.settings_fragment_reset_dialog_subtitle);
    // set values
        dialogTitle.setText(R.string.fragment_settings_btn_force_remove_device);
        // The body reads: first subtitle, a space, the device name, a space, the second subtitle,
        // a blank line, then the third subtitle.
        dialogBody.setText(this.getString(R.string.fragment_settings_force_remove_subtitle1) + " " + this.device.getDisplayName() + " " + this.getString(R.string.fragment_settings_force_remove_subtitle2) + "\n\n" + this.getString(R.string.fragment_settings_force_remove_subtitle3));
    // Set listeners
        dialogOKBtn.setOnClickListener((View view) -> onForceRemoveConfirm(dialogOKBtn, activity, view));
        dialogCancelBtn.setOnClickListener(this::onDialogCancel);
        this.shownDialog.show();
    }

    void onForceRemoveConfirm(Button dialogOKBtn, ThingDashboardActivity activity, View v) {
        // The OK button is disabled so a second tap cannot open the reset screen twice. The host
        // activity is finished right after navigating away.
        dialogOKBtn.setEnabled(false);
        // Opens the reset flow with the flag true. A normal online reset in resetDevice passes
        // false.
        Navigator.openDeviceReset(activity, this.device.getUdid(), true, logTag);
        activity.finish();
    }

    void onDialogCancel(View v) {
        if (this.shownDialog != null && this.shownDialog.isShowing()) this.shownDialog.dismiss();
    }

    private void showChangeNameDialog(Context context) {
        // Built from the fragment's context rather than the activity, unlike the other dialogs.
        this.shownDialog = new Dialog(context);
        this.shownDialog.requestWindowFeature(1);
        this.shownDialog.setCancelable(true);
        Objects.requireNonNull(this.shownDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(0));
        this.shownDialog.setContentView(R.layout.dialog_change_device_name);
    // Find views
        IconButton dialogUpdateBtn = this.shownDialog.findViewById(R.id.dialog_change_device_name_update_button);
        Button dialogCancelBtn = this.shownDialog.findViewById(R.id.dialog_change_device_name_cancel_button);
        EditText device_name_Et = this.shownDialog.findViewById(R.id.dialog_change_device_name_edittext);
        TextInputLayout changeDeviceNameTextInputLayout = this.shownDialog.findViewById(R.id.dialog_change_device_name_textIL);
        device_name_Et.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // The field is limited in width (15 ems), not in characters. The real length rule is
        // applied in onChangeNameConfirm.
        device_name_Et.setMaxEms(15);
        // The field is prefilled with the current name, so an unchanged submit sends the same name
        // again.
        device_name_Et.setText(device.getDisplayName());
        device_name_Et.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            // Clears the error the moment the user types, so a message from the last failed submit
            // does not stay on screen.
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (changeDeviceNameTextInputLayout.getError() != null && changeDeviceNameTextInputLayout.getError() != "") {
                    changeDeviceNameTextInputLayout.setError("");
                }
            }

            public void afterTextChanged(Editable s) {
            }
        });
    // Set listeners
        dialogUpdateBtn.setOnClickListener((View view) -> onChangeNameConfirm(device_name_Et, dialogUpdateBtn, dialogCancelBtn, changeDeviceNameTextInputLayout, view));
        dialogCancelBtn.setOnClickListener(this::onChangeNameCancel);
        this.shownDialog.show();
        Window window = this.shownDialog.getWindow();
        window.setLayout(-1, -2);
        window.setGravity(17);
    }

    void onChangeNameConfirm(EditText device_name_Et, IconButton dialogUpdateBtn, Button dialogCancelBtn, TextInputLayout changeDeviceNameTextInputLayout, View v) {
        // The trimmed name must have 3 to 15 characters. For example, "  Den " trims to "Den" (3)
        // and is sent, "AB" gets the minimum-length error, and an empty field gets the "enter a
        // name" error.
        String newName = device_name_Et.getText().toString().trim();
        if (newName.length() > 2 && newName.length() < 16) {
            dialogUpdateBtn.setText(this.activity.getString(R.string.app_updating_action_txt));
            // The keyboard is hidden using the dialog's focused view, so this must run while the
            // dialog is still showing.
            this.hideKeyboard(this.activity);
            dialogUpdateBtn.setEnabled(false);
            dialogCancelBtn.setEnabled(false);
            ApiClient.updateThingName(this.activity.getSessionToken(), this.device.getUdid(), newName, (s) -> {
                try {
                    JSONObject resJSON = new JSONObject(s);
                    // If the body is not JSON or has no "code", the exception path below closes
                    // the dialog and the name stays unchanged.
                    String code = resJSON.getString("code");
                    // Only the "THING_UPDATED" code updates the cached device, the header text and
                    // storage. Any other code leaves the name as it was and closes the dialog.
                    if (code.equals("THING_UPDATED")) {
                        this.activity.showToast(R.string.fragment_settings_device_name_update_success_tv, Toast.LENGTH_SHORT);
                        this.device.setName(newName);
                        // Rebuilds the header text with the same filter as setupViews, so the new
                        // name looks the same as it will on the next load.
                        String deviceData = this.device.getDisplayName().replaceAll("[^\\p{Alpha} ]", "") + " - " + this.device.getUdid();
                        this.deviceInfoText.setText(deviceData);
                        AppStorage.saveThing(this.activity, this.device);
                        if (this.shownDialog != null && this.shownDialog.isShowing()) {
                            this.shownDialog.dismiss();
                        }
                    } else if (this.shownDialog != null && this.shownDialog.isShowing()) {
                        this.shownDialog.dismiss();
                    }
                } catch (JSONException e) {
                    Logger2.warn(e);
                    if (this.shownDialog != null && this.shownDialog.isShowing()) {
                        this.shownDialog.dismiss();
                    }
                }
            }, (err) -> {
                if (err instanceof NoConnectionError) {
                    // No connection: queue the rename for a later sync and apply it locally
                    JSONObject json = new JSONObject();
                    try {
                        // The queued payload repeats the API call's arguments (session token, udid
                        // and name) so that a later sync can replay it.
                        json.put("sessionId", this.activity.getSessionToken());
                        json.put("udid", this.device.getUdid());
                        json.put("name", newName);

                        AppDatabase db = AppDatabase.getInstance(this.activity);
                        // The request is stored under the action "update_thing_name" in the
                        // "thing" group. Replaying it is left to the pending sync.
                        PendingRequest pendingRequest = new PendingRequest("update_thing_name", json.toString(),"thing");
                        db.getPendingRequestDao().insert(pendingRequest);

                        this.activity.showToast(R.string.fragment_settings_device_name_update_success_tv, Toast.LENGTH_SHORT);

                        this.device.setName(newName);
                        String deviceData = this.device.getDisplayName().replaceAll("[^\\p{Alpha} ]", "") + " - " + this.device.getUdid();
                        this.deviceInfoText.setText(deviceData);
                        AppStorage.saveThing(this.activity, this.device);
                        // Schedules a sync only if none is already scheduled, so repeated offline
                        // renames share one scheduled sync.
                        if (!IACEApp.getInstance().isPendingSyncScheduled(activity)) {
                            IACEApp.getInstance().schedulePendingSync();
                        }
                    } catch (JSONException e) {
                        Logger2.error(e);
                    }
                }
                // Every error path ends here, with the dialog closed. For errors other than
                // NoConnectionError, nothing is saved or queued.
                if (this.shownDialog != null && this.shownDialog.isShowing()) {
                    this.shownDialog.dismiss();
                }
            });
        } else if (newName.length() == 0) {
            device_name_Et.requestFocus();
            changeDeviceNameTextInputLayout.setError(this.activity.getString(R.string.enter_device_name));
        } else {
            device_name_Et.requestFocus();
            changeDeviceNameTextInputLayout.setError(this.activity.getString(R.string.fragment_user_profile_minimum_chars_for_name_txt));
        }
    }

    public void hideKeyboard(Activity activity) {
        // Reads focus from the current dialog rather than the activity, because the text field
        // lives inside the dialog's window. It needs shownDialog to be set.
        View view = this.shownDialog.getCurrentFocus();
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 2);
        }

    }

    void onChangeNameCancel(View v) {
        this.shownDialog.dismiss();
    }

    private void resetDevice(ThingDashboardActivity activity) {
        // prepareReset on the activity runs first, before any branch decides where to go.
        activity.prepareReset();
        if (this.device.isOnline()) {
            // Online devices with a library version above 1 get the normal reset screen (flag
            // false). Versions of 1 or less use the offline reset, and the host activity finishes
            // in both cases.
            if (Integer.parseInt(this.device.getLibraryVersion()) > 1) {
                Navigator.openDeviceReset(activity, this.device.getUdid(), false, logTag);
            } else {
                Navigator.openOfflineReset(activity, this.device.getUdid(), logTag);
            }
            activity.finish();
        } else {
            // For an offline device, only a version above 1 opens the offline reset. Otherwise
            // nothing happens after prepareReset, and the activity stays open.
            if (Integer.parseInt(this.device.getLibraryVersion()) > 1) Navigator.openOfflineReset(activity, this.device.getUdid(), logTag);
        }
    }

}
