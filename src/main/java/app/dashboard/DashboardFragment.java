/*
 * Base fragment for device dashboards that wires a shared action bar and an offline overlay into
 * any layout containing them, while subclasses supply updateDevice. onViewCreated finds the
 * overlay and, when the action bar exists, bindActionBar fills the device or group name, room,
 * connection-mode text and colours from the host activity. It also hides the Wi-Fi mode switch for
 * locked and mesh devices and for some dashboard types. Tapping that switch runs
 * onActionBarWifiClick, which opens thing details, shows the connect-to-internet dialog, or checks
 * location and Wi-Fi before opening Wi-Fi direct, finishing the activity when it navigates.
 * statusText is set in bindActionBar and read by the later click handlers.
 */
package app.dashboard;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.res.ResourcesCompat;
import androidx.fragment.app.Fragment;

import app.door.DoorStatusFragment;
import app.led.LedDashboardFragment;
import app.scene.SceneControlFragment;
import app.ui.Navigator;

import com.galvoza.base.AppStorage;
import com.galvoza.base.DeviceBaseActivity;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.galvoza.db.dbModels.Room;
import com.galvoza.smartthings.things.ui.GroupDashboardActivity;
import com.galvoza.smartthings.things.ui.ThingDashboardActivity;
import com.rrkabel.smart.R;

public abstract class DashboardFragment extends Fragment {

    /**
     * Connect-to-internet dialog built by showConnectDialog; null until first shown, and dismissed
     * by its buttons and in onDestroyView.
     */
    private Dialog dialog;

    /**
     * Overlay shown while the device is unreachable; null when the layout lacks it, which
     * showOfflineMessage checks.
     */
    private View offlineFilterView;

    // returns true when the location permission or location service is missing and the user was prompted
    private boolean ensureWifiMode(DeviceBaseActivity activity) {
        // Permission is checked first, and the service check runs only once the permission is
        // held; either failure resets the status text to Wi-Fi direct.
        if (!activity.hasLocationPermission()) {
            activity.requestLocationPermission();
            statusText.setText(getString(R.string.wifi_direct_text));
            return true;
        }
        if (!activity.isLocationServiceEnabled()) {
            activity.showLocationPermissionDialog();
            statusText.setText(getString(R.string.wifi_direct_text));
            return true;
        }
        return false;
    }

    /**
     * Connection-mode label; found in bindActionBar and rewritten by the click handlers and
     * ensureWifiMode, which assume it is non-null.
     */
    private TextView statusText;

    private void bindActionBar(View view) {
        ImageView backButtonLayout = view.findViewById(R.id.fragment_dash_actionBar_relativeLayout);
        LinearLayout wifiActionlayout = view.findViewById(R.id.fragment_dash_actionBar_view_wifiAction_layout);
        statusText = view.findViewById(R.id.fragment_dash_actionbar_textView);
        TextView deviceName = view.findViewById(R.id.fragment_dash_actionBar_view_deviceName);
        TextView roomName = view.findViewById(R.id.fragment_dash_actionBar_view_Label_textView);
        ImageView internetMode = view.findViewById(R.id.fragment_dash_actionBar_view_internetMode);
        ImageView wifiDirectMode = view.findViewById(R.id.fragment_dash_actionBar_view_wifiDirectMode);

        // The cast assumes the host is a DeviceBaseActivity; any other host throws
        // ClassCastException here.
        DeviceBaseActivity activity = (DeviceBaseActivity) DashboardFragment.this.getActivity();
        if (activity != null) {
            if (activity instanceof ThingDashboardActivity) {
                ThingDashboardActivity sActivity = (ThingDashboardActivity) activity;
                Device device = sActivity.getDevice();
                // LED dashboards get black text and icons plus a black-outlined Wi-Fi switch
                // background.
                if (activity.getActivityClassForType(device.getType()) == LedDashboardFragment.class) {
                    roomName.setTextColor(Color.BLACK);
                    deviceName.setTextColor(Color.BLACK);
                    backButtonLayout.setColorFilter(Color.BLACK);
                    internetMode.setColorFilter(Color.BLACK);
                    statusText.setTextColor(Color.BLACK);
                    wifiActionlayout.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.rounded_black_outline, null));
                    wifiDirectMode.setColorFilter(Color.BLACK);
                }
                if (deviceName != null) {
                    deviceName.setText(device.getDisplayName());
                }

                if (wifiActionlayout != null) {
                    // Nothing below shows the layout again; the later checks only add more reasons
                    // to hide it.
                    if (device.isConnectionModeLocked() == true) {
                        wifiActionlayout.setVisibility(View.GONE);
                    }
                    // The label reflects the activity's mode at bind time only.
                    if (sActivity.isInternetMode()) {
                        statusText.setText(getString(R.string.internet));
                    } else {
                        statusText.setText(getString(R.string.wifi_direct_text));
                    }

                    // Door status, thing settings and scene control dashboards have no Wi-Fi mode
                    // switch.
                    if (activity.getActivityClassForType(device.getType()) == DoorStatusFragment.class || activity.getActivityClassForType(device.getType()) == ThingSettingsFragment.class || activity.getActivityClassForType(device.getType()) == SceneControlFragment.class) {
                        wifiActionlayout.setVisibility(View.GONE);
                    }
                    if (sActivity.getDevice().hasMeshId()) {
                        wifiActionlayout.setVisibility(View.GONE);
                    }

                    wifiActionlayout.setOnClickListener(v -> onActionBarWifiClick(activity, device, v));
                    // The room name is left unchanged when AppStorage finds no room for this udid.
                    Room room = AppStorage.getThingNotification(activity, device.getUdid());
                    if (room != null) {
                        roomName.setText(room.getName());
                    }
                }
            } else if (activity instanceof GroupDashboardActivity) {
                // For groups, the name comes from the group, and the mode switch and room label
                // are hidden; INVISIBLE keeps the room label's space in the layout.
                if (deviceName != null) {
                    GroupDashboardActivity sActivity = (GroupDashboardActivity) activity;
                    deviceName.setText(sActivity.getGroup().getName());
                    wifiActionlayout.setVisibility(View.GONE);
                    roomName.setVisibility(View.INVISIBLE);
                }
            }
            if (backButtonLayout != null) {
                backButtonLayout.setOnClickListener(this::onBackClicked);
            }
        }
    }

    @Override
    public void onDestroyView() {
        // A dialog still showing when the view is destroyed would outlive it; dismissing first
        // avoids a leaked window.
        if (dialog != null)
            dialog.dismiss();
        super.onDestroyView();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    private void onActionBarWifiClick(DeviceBaseActivity activity, Device device, View v) {
        // Joined to the device's own network with network info opens thing details; joined without
        // it offers internet setup; not joined goes through the location and Wi-Fi checks toward
        // Wi-Fi direct.
        if (activity.isConnectedTo(device.getSsid())) {
            if (device.hasNetworkInfo() == true) {
                Navigator.openThingDetails(activity, device.getUdid());
                activity.finish();
            } else {
                showConnectDialog();
                // The status reads internet while the dialog is up.
                statusText.setText(getString(R.string.internet));
            }
        } else {
            if (ensureWifiMode(activity)) return;
            if (!activity.getWifiManager().isWifiEnabled()) {
                statusText.setText(getString(R.string.wifi_direct_text));
                // This cast holds because the click listener is attached only in the
                // ThingDashboardActivity branch of bindActionBar.
                ThingDashboardActivity sActivity = (ThingDashboardActivity) activity;
                sActivity.showErrorDialog("Enable WiFi", activity.getString(R.string.app_err_wifi_disabled));
            } else {
                if (Build.VERSION.SDK_INT >= 29) {
                    Navigator.openWifiDirect(activity, device.getUdid());
                } else {
                    Navigator.openWifiDirect(activity, device.getUdid());
                }
                // Finishing removes this dashboard from the back stack, so Back does not return to
                // it.
                activity.finish();
            }
        }
    }

    private void onBackClicked(View v) {

        DeviceBaseActivity activity = (DeviceBaseActivity) DashboardFragment.this.getActivity();
        if (activity != null) {
            activity.onBackPressed();
        }
    }

    private void onConnectInternetClicked(ThingDashboardActivity activity, View v) {
        // With Wi-Fi off, the dialog is closed and an error shown instead of starting setup; with
        // Wi-Fi on, the dialog stays open while setup opens.
        if (!activity.getWifiManager().isWifiEnabled()) {
            dialog.dismiss();
            activity.showErrorDialog("Enable WiFi", activity.getString(R.string.app_err_wifi_disabled));
            return;
        }
        Navigator.openThingWifiSetup(activity, activity.getDevice().getUdid(), null);
    }

    private void onCancelConnectClicked(View v) {
        dialog.dismiss();
    }

    private void showConnectDialog() {
        ThingDashboardActivity activity = (ThingDashboardActivity) DashboardFragment.this.getActivity();
        if (activity != null) {
            // Each call replaces the field, so only the latest dialog is tracked for dismissal.
            dialog = new Dialog(activity);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            Window window = dialog.getWindow();
            if (window == null)
                return;
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.setContentView(R.layout.dialog_connect_to_internet);
            TextView messageTv = dialog.findViewById(R.id.dialog_connect_to_internet_not_connected_to_internet_textview);
            // The message is formatted with the device's display name.
            messageTv.setText(activity.getString(R.string.dialog_title_not_connected_to_internet, activity.getDevice().getDisplayName()));

            Button connect = dialog.findViewById(R.id.dialog_connect_to_internet_connect_button);
            Button cancel = dialog.findViewById(R.id.dialog_connect_to_internet_cancel_button);
            connect.setOnClickListener(v -> onConnectInternetClicked(activity, v));
            cancel.setOnClickListener(this::onCancelConnectClicked);
            dialog.show();
        }
    }

    /**
     * Subclasses render a new DeviceState in their own controls here.
     */
    public abstract void updateDevice(final DeviceState state);

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // May be null when the subclass layout has no overlay.
        offlineFilterView = view.findViewById(R.id.dashFragmentOfflineViewFilter);
        View actionbarview = view.findViewById(R.id.fragment_dashboard_actionbarLayout);
        if (actionbarview != null) {
            bindActionBar(actionbarview);
        }
    }

    /**
     * showOnline true hides the overlay; false writes host into the message and shows the overlay.
     */
    public void showOfflineMessage(boolean showOnline, String host) {

        // Returns when the layout has no overlay or when getActivity() or getContext() is null.
        if (offlineFilterView == null)
            return;

        if (getActivity() == null || getContext() == null)
            return;


        if (showOnline) {
            offlineFilterView.setVisibility(View.GONE);
        } else {

            TextView hostTextview = offlineFilterView.findViewById(R.id.window_offline_repeat_textView);
            hostTextview.setText(getString(R.string.not_connected, host));
            // consume all touches so the controls underneath stay blocked while offline
            offlineFilterView.setOnTouchListener((v, e) -> true);
            offlineFilterView.setVisibility(View.VISIBLE);
        }
    }
}
