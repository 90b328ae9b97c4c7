/*
 * Collects a Wi-Fi SSID and password and hands them to the next connection step, chosen by the
 * "intent_reason" extra. QUICK_CONNECT goes to quick connect, while WIFI_ADD_REASON and
 * WIFI_UPDATE_REASON go to the device Wi-Fi connect for the "udid" device. onCreate validates the
 * extras, loads the stored device and sets texts and buttons per reason. onResume starts a timer
 * that polls the phone's Wi-Fi, then fills in the current SSID and any saved password. Location
 * permission and service are checked on start and before connecting, and the single error dialog
 * is dismissed on pause and stop.
 */
package com.galvoza.smartthings.wifi.ui;

import app.ui.Navigator;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.DhcpInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.base.LocationPermissionActivity;
import com.galvoza.db.dbModels.Device;
import com.rrkabel.smart.R;

import java.net.InetAddress;
import java.net.UnknownHostException;

import logging.Logger2;

import org.json.JSONException;

import util.CryptoUtils;
import util.NetworkUtils;

public class WiFiSelectActivity extends LocationPermissionActivity {

    private static final String TAG = WiFiSelectActivity.class.getSimpleName();
    private TextInputEditText ssidInput;
    private TextInputEditText passwordInput;
    private TextInputLayout passwordLayout;

    private ImageView changeWifiImage;
    private ProgressBar scanProgress;
    /**
     * Filled from the current connection by the timer and cleared by the clear-SSID button.
     * onConnectClicked reads the SSID from the input field into a local of the same name instead.
     */
    private String ssid;
    private WifiManager wifiManager;
    private String udid;
    /**
     * After a successful onCreate this holds one of three accepted values, and it drives back
     * navigation, the connect target and the layout.
     */
    private String reason;
    private CountDownTimer countDownTimer;
    /**
     * Comes from the extra, or is derived in onStart when none was passed, and is forwarded to the
     * next screen.
     */
    private String attemptId;
    /**
     * Holds at most one dialog at a time, because showWifiErrorDialog dismisses any visible one
     * first.
     */
    private Dialog errorDialog;

    /**
     * The return sense is inverted: true means a requirement is missing and a permission request
     * or location dialog has just been started, so the caller should stop. False means permission
     * and location service are both available.
     */
    private boolean checkRequirements() {
        if (!hasLocationPermission()) {
            requestLocationPermission();
            return true;
        }
        if (!isLocationServiceEnabled()) {
            showLocationPermissionDialog();
            return true;
        }
        return false;
    }

    /**
     * Builds a new non-cancelable dialog with the given title and subtitle, and its OK button
     * opens the system Wi-Fi settings. If the dialog window is null it returns before showing,
     * though the new dialog is already stored in errorDialog.
     */
    public void showWifiErrorDialog(String title, String subtitle) {
        // Dismiss an existing dialog
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }

        // Initialize the dialog
        errorDialog = new Dialog(this);
        errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        errorDialog.setContentView(R.layout.error_custom_dialog);

        // Configure the dialog window
        Window dialogWindow = errorDialog.getWindow();
        if (dialogWindow == null) {
            return; // Early exit if the window is null
        }
        dialogWindow.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialogWindow.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        // Initialize UI components
        Button dialogOkButton = errorDialog.findViewById(R.id.error_custom_dialog_ok_button);
        TextView dialogTitle = errorDialog.findViewById(R.id.error_custom_dialog_title);
        TextView dialogSubtitle = errorDialog.findViewById(R.id.error_custom_dialog_subtitle);

        // Set dialog texts
        dialogTitle.setText(title);
        dialogSubtitle.setText(subtitle);

        // Set dialog behavior
        errorDialog.setCancelable(false);
        dialogOkButton.setOnClickListener(this::onErrorDialogOkClicked);

        // Show the dialog
        errorDialog.show();
    }

    private void onErrorDialogOkClicked(View v) {
        // Acts only while the dialog is visible, so a second tap after dismissal does nothing.
        if (errorDialog != null && errorDialog.isShowing()) {
            Navigator.openWifiSettings(this);
            errorDialog.dismiss();
        }
    }

    private void onBackClicked(View v) {
        onBackPressed();
    }

    @Override
    public void onBackPressed() {
        // A missing or empty reason makes back a no-op.
        if (reason == null || reason.isEmpty()) {
            return;
        }
        // QUICK_CONNECT returns to add-device and WIFI_ADD_REASON goes home, neither finishing
        // this screen here. WIFI_UPDATE_REASON falls to the default case and just closes it.
        switch (reason) {
            case "QUICK_CONNECT":
                Navigator.openAddDevice(this);
                break;
            case "WIFI_ADD_REASON":
                Navigator.openHome(this);
                break;
            default:
                finish();
                break;
        }
    }

    /**
     * Lets the user pick another network in system settings; on return onResume polls again and
     * refills the SSID.
     */
    private void onClearSsidClicked(View v) {
        ssidInput.setText(null);
        ssid = "";
        Navigator.openWifiSettings(this);

    }

    /**
     * Checks in order: the SSID is present and non-empty, the password is present and non-empty
     * after trimming, the location requirements are met, and Wi-Fi is on. The first failure stops
     * here. The password is sent trimmed while the SSID is sent as typed, so " pass " is sent as
     * "pass".
     */
    private void onConnectClicked(View v) {
        if (ssidInput.getText() == null) {
            ssidInput.setError(getText(R.string.wfs_input_ssid_err));
            return;
        }
        String ssid = ssidInput.getText().toString();
        if (ssid.isEmpty()) {
            ssidInput.requestFocus();
            ssidInput.setError(getText(R.string.wfs_input_ssid_err));
            return;
        }
        if (passwordInput.getText() == null) {
            passwordLayout.setError(getText(R.string.wfs_input_password_err));
            return;
        }
        String ssidPassword = passwordInput.getText().toString().trim();
        if (ssidPassword.isEmpty()) {
            passwordInput.requestFocus();
            passwordLayout.setError(getText(R.string.wfs_input_password_err));
            return;
        }
        passwordLayout.setError(null);
        // If this starts a permission request, the user has to tap Connect again after granting
        // it.
        if (checkRequirements()) return;
        if (!wifiManager.isWifiEnabled()) {
            showWifiErrorDialog(getString(R.string.wfs_enable_wifi), getString(R.string.app_err_wifi_disabled));
            return;
        }

        // reason cannot be null here, because onCreate finishes the activity otherwise.
        if (reason.equals("QUICK_CONNECT")) {
            Navigator.openQuickConnect(this, ssid, ssidPassword, attemptId);
        } else {
            Navigator.openThingWifiConnect(this, udid, ssid, ssidPassword, attemptId);
        }
        finish();
    }

    /**
     * Wi-Fi must be on in every case. On API 29 and above the location checks are skipped before
     * opening Wi-Fi Direct; below that they must pass first.
     */
    private void onWifiDirectClicked(View v) {
        if (!wifiManager.isWifiEnabled()) {
            showWifiErrorDialog(getString(R.string.wfs_enable_wifi), getString(R.string.app_err_wifi_disabled));
            return;
        }
        if (Build.VERSION.SDK_INT >= 29) {
            Navigator.openWifiDirect(this, udid);
            finish();
            return;
        }
        if (checkRequirements()) return;
        Navigator.openWifiDirect(this, udid);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each rejected extra shows a generic toast and finishes before setContentView. Android
        // then skips onStart and onResume, so their use of views and fields is not reached.
        Bundle b = getIntent().getExtras();
        if (b == null) {
            Log.e(TAG, "Bundle is missing");
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            finish();
            return;
        }
        reason = b.getString("intent_reason");
        if (reason == null || reason.isEmpty()) {
            Log.e(TAG, "Intent reason is missing");
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            finish();
            return;
        }
        // A null default lets onStart derive an id when the caller passed none.
        attemptId = b.getString("attemptId", null);
        // Only the two device reasons need a udid; QUICK_CONNECT leaves it null, and any other
        // reason is rejected.
        switch (reason) {
            case "QUICK_CONNECT":
                //nothing to do;
                break;
            case "WIFI_ADD_REASON":
            case "WIFI_UPDATE_REASON":
                udid = b.getString("udid");
                // Only null is rejected here; an empty udid goes on to the device lookup below.
                if (udid == null) {
                    Logger2.log("UDID argument is null");
                    showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
                    finish();
                    return;
                }
                break;
            default:
                Log.e(TAG, "Invalid intent reason");
                showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
                finish();
                return;
        }
        setContentView(R.layout.activity_wifi_select);
        ssidInput = findViewById(R.id.activity_wifi_select_InputWifiSsid);
        changeWifiImage = findViewById(R.id.activity_wifi_select_changeWifi_imageView);
        scanProgress = findViewById(R.id.activity_wifi_select_scanWifi_progressBar);
        passwordInput = findViewById(R.id.activity_wifi_select_inputWifiPassword_editText);
        passwordLayout = findViewById(R.id.activity_wifi_select_inputLayoutWifiPassword);
        ImageView back = findViewById(R.id.activity_wifi_select_back);
        back.setOnClickListener(this::onBackClicked);
        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Polls every 500 ms for up to 30 s. onFinish fills in the SSID either when a tick sees a
        // completed association with an address, or when the 30 s run out, so the SSID may also be
        // read without an address.
        countDownTimer = new CountDownTimer(30000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {
                // While Wi-Fi is off, each tick is skipped and the countdown keeps running.
                if (!wifiManager.isWifiEnabled()) {
                    return;
                }
                WifiInfo wifiInfo = wifiManager.getConnectionInfo();
                // COMPLETED means association and authentication are done; the DHCP checks below
                // then wait for an assigned address.
                if (wifiInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                    // IP Address
                    DhcpInfo dhcp = wifiManager.getDhcpInfo();
                    if (dhcp == null) {
                        return;
                    }
                    String ip;
                    try {
                        byte[] ipAddress = NetworkUtils.ipToBytes(dhcp.ipAddress);
                        ip = InetAddress.getByAddress(ipAddress).toString();
                    } catch (UnknownHostException ignored) {
                        return;
                    }
                    InetAddress address;
                    try {
                        byte[] serverAddress = NetworkUtils.ipToBytes(dhcp.serverAddress);
                        address = InetAddress.getByAddress(serverAddress);
                        String hostAddress = address.getHostAddress();
                        if (hostAddress.length() == 0 || ip.length() == 0 || ip.equals("/0.0.0.0"))
                            return;
                    } catch (UnknownHostException e) {
                        Log.e(TAG, e.getMessage());
                    }
                    // cancel() stops further ticks, and a cancelled CountDownTimer does not call
                    // onFinish, so it is called here by hand.
                    cancel();
                    onFinish();
                }
            }

            @Override
            public void onFinish() {
                changeWifiImage.setVisibility(View.VISIBLE);
                scanProgress.setVisibility(View.INVISIBLE);
                ssid = wifiManager.getConnectionInfo().getSSID();
                // The platform reports this unquoted placeholder when no network is associated.
                if ("<unknown ssid>".equals(ssid)) {
                    ssid = null;
                }
                if (ssid != null) {
                    // getSSID returns a UTF-8 name wrapped in double quotes, and this strips one
                    // leading and one trailing quote, so "\"Home\"" becomes "Home".
                    ssid = ssid.replaceAll("^\"|\"$", "");
                    ssidInput.setText(ssid);
                    // The password is cleared first so that one from another network does not
                    // remain when nothing is saved for this SSID.
                    passwordInput.setText(null);


                    try {
                        // The saved password is looked up by the unquoted SSID; a null or blank
                        // value leaves the field empty.
                        String pass = AppStorage.getUserWifiValue(WiFiSelectActivity.this, ssid);
                        if (pass == null || pass.trim().isEmpty()) {
                            return;
                        }
                        passwordInput.setText(pass);
                        passwordInput.clearFocus();
                    } catch (JSONException e) {
                        Log.d(TAG, e.toString());
                    }

                }
            }
        };
        changeWifiImage.setOnClickListener(this::onClearSsidClicked);
        Button connectButton = findViewById(R.id.activity_wifi_select_connect_button);
        connectButton.setOnClickListener(this::onConnectClicked);
        Button wifiDirect = findViewById(R.id.activity_wifi_select_wifiDirect_button);
        TextView skip = findViewById(R.id.activity_wifi_select_skip_textView);
        TextView title = findViewById(R.id.fragment_add_device_title);
        TextView username_text = findViewById(R.id.activity_wifi_select_greeting_textView);
        ImageView wifi_imageView = findViewById(R.id.activity_wifi_select_wifi_imageView);
        TextView hint_tv  = findViewById(R.id.activity_wifi_select_hint_textView);

        LinearLayout ll = findViewById(R.id.activity_add_device_mode_switch_ll);
        ll.setVisibility(View.GONE);

        // For QUICK_CONNECT the lookup runs with a null udid, and only the two device reasons
        // require a result.
        Device thing = AppStorage.getThing(this, udid);
        if ((reason.equals("WIFI_ADD_REASON")
                || reason.equals("WIFI_UPDATE_REASON")) && thing == null) {
            Logger2.log("Thing is null for UDID = %s", udid);
            FirebaseCrashlytics.getInstance().log("Thing is null for udid = " + udid + " in class = " + TAG);
            showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
            finish();
            return;
        }


        // Only WIFI_ADD_REASON shows the Wi-Fi Direct button and the skip text. In the device
        // cases thing is non-null because of the check above.
        switch (reason){
            case "QUICK_CONNECT":
                title.setText(getString(R.string.activity_add_device_title_tv));
                String hint_connect = getString(R.string.wifi_scan_hz_err);
                String quick_tv = getString(R.string.activity_add_device_quick_mode);
                wifi_imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_connect_to_internet));
                username_text.setText(quick_tv);
                hint_tv.setText(hint_connect);
                wifiDirect.setVisibility(View.INVISIBLE);
                skip.setVisibility(View.INVISIBLE);
                break;
            case "WIFI_UPDATE_REASON":
                title.setText(getString(R.string.activity_ws_update_wifi));
                username_text.setText(thing.getDisplayName());
                // getIdentifier returns 0 when the package has no drawable by that name, which
                // selects the wifi_light fallback.
                int wifi_iv_name = getResources().getIdentifier(thing.getIconName(), "drawable", getApplicationContext().getPackageName());
                if (wifi_iv_name != 0) {
                    wifi_imageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), wifi_iv_name));
                } else {
                    wifi_imageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.wifi_light));
                }
                wifiDirect.setVisibility(View.INVISIBLE);
                skip.setVisibility(View.INVISIBLE);
                break;
            case "WIFI_ADD_REASON":
                title.setText(getString(R.string.activity_ws_add_wifi));
                username_text.setText(thing.getDisplayName());
                int wifiLightId = getResources().getIdentifier(thing.getIconName(), "drawable", getApplicationContext().getPackageName());
                if (wifiLightId != 0) {
                    wifi_imageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), wifiLightId));
                } else {
                    wifi_imageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), R.drawable.wifi_light));
                }
                wifiDirect.setVisibility(View.VISIBLE);
                skip.setVisibility(View.VISIBLE);
                break;
            default:
                return;
        }

        wifiDirect.setOnClickListener(this::onWifiDirectClicked);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops polling while the screen is paused; onResume restarts the timer from a full 30 s.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The spinner shows until the timer's onFinish swaps it back for the change-Wi-Fi icon.
        changeWifiImage.setVisibility(View.GONE);
        scanProgress.setVisibility(View.VISIBLE);
        // With Wi-Fi off the timer is not started and the spinner stays. OK opens Wi-Fi settings,
        // and returning from there runs onResume again.
        if (!wifiManager.isWifiEnabled()) {
            showWifiErrorDialog(getString(R.string.wfs_enable_wifi), getString(R.string.app_err_wifi_disabled));
            return;
        }
        if (countDownTimer != null) {
            countDownTimer.start();
        }
        // Any password typed earlier is cleared on each resume, and the timer later refills it
        // from storage if one is saved for the network.
        passwordInput.setText(null);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (attemptId == null) {
            // Derived only when no attemptId extra was given: the session token and client id are
            // joined by a colon and hashed.
            attemptId = CryptoUtils.hash(getSessionToken() + ":" + IACEApp.getInstance().getClientId());
        }
        // The result is ignored, so this only starts a permission request or the location dialog
        // when one is needed.
        checkRequirements();
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (errorDialog != null && errorDialog.isShowing()) {
            errorDialog.dismiss();
        }
    }
}
