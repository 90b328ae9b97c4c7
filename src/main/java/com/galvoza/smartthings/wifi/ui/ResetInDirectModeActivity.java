/*
 * Resets a thing while the phone is joined to the thing's own WiFi, then confirms the reset with
 * the cloud. On Android Q and later, onStart requests the thing's network for up to 60 s, binds
 * the process to it and sends a local reset to the DHCP server address; on state 3 it unbinds and
 * calls requestReset. Older versions run LegacyResetTask, whose states update the progress text
 * and, on state 3, queue the status handler, which calls the cloud only while NetworkMonitor
 * reports readyToReset. A cloud success or a THING_USER_MAPPING_MISSING client error deletes the
 * local record and goes home; no-connection and other client errors retry after 2 s. onStop tears
 * all of this down.
 */
package com.galvoza.smartthings.wifi.ui;

import android.widget.Toast;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.android.volley.ClientError;
import com.android.volley.NoConnectionError;
import com.android.volley.VolleyError;
import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.base.LocationPermissionActivity;
import com.galvoza.db.dbModels.Device;
import com.rrkabel.smart.R;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

import app.ui.Navigator;

import logging.Logger2;

import api.ApiClient;

import directmode.LegacyResetTask;
import directmode.LocalResetClient;

import network.NetworkMonitor;
import util.NetworkUtils;

public class ResetInDirectModeActivity
    extends LocationPermissionActivity {

  private static final String TAG = ResetInDirectModeActivity.class.getSimpleName();
  private TextView progressText;
  /**
   * Set only below Android Q; stays null otherwise, which onStop checks.
   */
  private LegacyResetTask stateMonitor;
  private DirectModeStatusHandler statusHandler;
  private Dialog errorDialog;
  private String udid;
  private NetworkMonitor wifiWatcher;
  private ConnectivityManager.NetworkCallback networkCallback;
  private WifiManager wifiManager;
  /**
   * Set true once any cloud reset reply arrives; after that, losing the device network shows no
   * dialog.
   */
  boolean connected = false;
  /**
   * Updated by the NetworkMonitor. The status handler calls the cloud only while this is
   * true.
   */
  boolean readyToReset = false;


  private void requestReset() {
    ApiClient.resetThing(
        getSessionToken(),
        udid,
        false,
        this::onResetSuccess,
        this::onResetError);
  }


  /**
   * Acts only while the dialog is shown: it goes home and closes this screen.
   */
  private void onErrorDialogOk(View view) {
    if (errorDialog != null && errorDialog.isShowing()) {
      Navigator.openHome(this);
      errorDialog.dismiss();
      finish();
    }
  }


  private void onResetSuccess(String response) {
    connected = true;
    Logger2.logMessage(response);
    try {
      // A failure here is only logged; navigation home still happens.
      AppStorage.deleteThing(this, udid);
    } catch (JSONException e) {
      Logger2.logError(e);
    }

    Navigator.openHome(this);
    finish();
  }


  private void onResetError(VolleyError error) {
    connected = true;
    // Retried through the status handler, which again waits until readyToReset is true before
    // calling the cloud.
    if (error instanceof NoConnectionError) {
      statusHandler.sendEmptyMessageDelayed(0, 2000);
      return;
    }

    String responseBody;
    // Errors that are neither NoConnectionError nor ClientError end this method without further
    // action.
    if (error instanceof ClientError) {
      responseBody = new String(error.networkResponse.data, StandardCharsets.UTF_8);
      try {
        JSONObject data = new JSONObject(responseBody);
        if (data.getString("code").equalsIgnoreCase("THING_USER_MAPPING_MISSING")) {
          try {
            AppStorage.deleteThing(this, udid);
            IACEApp.getInstance().getConnectionManager().unsubscribeDevice(udid);
          } catch (JSONException e) {
            Logger2.logError(e);
          }

          Navigator.openHome(ResetInDirectModeActivity.this);
          finish();
          return;
        }
      } catch (JSONException e) {
        Logger2.logError(e);
      }

      // Any other client error code is retried after 2 s.
      statusHandler.sendEmptyMessageDelayed(0, 2000);
    }
  }


  private static class DirectModeStatusHandler
      extends Handler {

    WeakReference<ResetInDirectModeActivity> activityRef;


    DirectModeStatusHandler(ResetInDirectModeActivity activity) {
      // Uses the main looper so requestReset and its callbacks run on the UI thread.
      super(Looper.getMainLooper());
      activityRef = new WeakReference<>(activity);
    }


    public void cancelPolling() {
      removeCallbacksAndMessages(null);
    }


    @Override
    public void handleMessage(Message message) {
      ResetInDirectModeActivity activity = activityRef.get();
      if (activity == null) {
        return;
      }

      // Rechecks every 2 s with no attempt limit until readyToReset turns true, the activity is
      // gone or onStop cancels polling.
      if (activity.readyToReset) {
        activity.requestReset();
      } else {
        sendEmptyMessageDelayed(0, 2000);
      }
    }
  }


  /**
   * Codes from LegacyResetTask: 0 shows connecting, 1 and 2 show resetting, 3 starts the cloud
   * step, 4 shows failure and a dialog; any other value is ignored.
   */
  private void onWifiStateChanged(int state, String text) {
    switch (state) {
      case 0:
        progressText.setText(R.string.app_device_wifi_state_connecting);
        break;

      case 1:
      case 2:
        progressText.setText(getString(R.string.app_device_wifi_state_resetting));
        break;

      case 3:
        statusHandler.sendEmptyMessageDelayed(0, 2000);
        break;

      case 4:
        progressText.setText(getString(R.string.app_device_wifi_state_failed));
        showSubtitleDialog(getString(R.string.app_device_wifi_state_reset_failed));
        break;
    }
  }


  private void setReadyToReset(boolean readyToReset) {
    this.readyToReset = readyToReset;
  }


  public void showErrorDialog(String title, String subtitle) {
    // A dialog needs a live window, so nothing is shown once the activity is finishing or
    // destroyed.
    if (isFinishing() || isDestroyed()) {
      return;
    }

    // Replaces any dialog already on screen so only one is shown at a time.
    if (errorDialog != null && errorDialog.isShowing()) {
      errorDialog.dismiss();
    }

    errorDialog = new Dialog(this);
    errorDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    errorDialog.setContentView(R.layout.error_custom_dialog);

    Window window = errorDialog.getWindow();
    if (window == null) {
      return;
    }

    window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

    Button okButton = errorDialog.findViewById(R.id.error_custom_dialog_ok_button);
    TextView titleView = errorDialog.findViewById(R.id.error_custom_dialog_title);
    TextView subtitleView = errorDialog.findViewById(R.id.error_custom_dialog_subtitle);

    titleView.setText(title);
    subtitleView.setText(subtitle);
    // Not cancelable, so only the OK button closes it, and that button also leaves the screen.
    errorDialog.setCancelable(false);

    okButton.setOnClickListener(this::onErrorDialogOk);

    errorDialog.show();
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_reset_thing);

    Bundle bundle = getIntent().getExtras();
    if (bundle == null) {
      showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
      Navigator.openHome(this);
      finish();
      return;
    }

    udid = bundle.getString("udid");
    if (udid == null || udid.isEmpty()) {
      showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
      Navigator.openHome(this);
      finish();
      return;
    }

    // Shares the activity_reset_thing layout with ResetFromCloudActivity.
    progressText = findViewById(R.id.activity_reset_from_cloud_progress_textView);
    statusHandler = new DirectModeStatusHandler(this);
    // Its change listener is attached in onStart and removed by stop in onStop.
    wifiWatcher = new NetworkMonitor(getApplicationContext());
    wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
  }


  @Override
  protected void onStart() {
    super.onStart();

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // The stored thing's SSID, provisioning hardware id, password and direct-control flag build
      // the network request below.
      Device thing = AppStorage.getThing(this, udid);
      networkCallback = new ConnectivityManager.NetworkCallback() {

        @Override
        public void onAvailable(Network network) {
          // Binding routes this process's traffic, including the local reset, over the thing's
          // network instead of the default one.
          getConnectivityManager().bindProcessToNetwork(network);

          String LOCAL_ADDRESS;
          // The DHCP server of the joined network is used as the thing's host; if the converted
          // bytes are rejected, the "device.host" setting is used.
          int privIP = wifiManager.getDhcpInfo().serverAddress;
          byte[] ipAddressByte = NetworkUtils.ipToBytes(privIP);
          try {
            LOCAL_ADDRESS = InetAddress.getByAddress(ipAddressByte).getHostAddress();
          } catch (UnknownHostException e) {
            Logger2.logException(e);
            LOCAL_ADDRESS = IACEApp.setting("device.host", "192.168.4.1");
          }

          // State 4 unbinds and shows a failure dialog; state 3 unbinds first so the cloud call
          // below can use the regular network; other states are ignored.
          new LocalResetClient(thing).sendReset(LOCAL_ADDRESS, (state, text) -> {
            switch (state) {
              case 4:
                getConnectivityManager().bindProcessToNetwork(null);
                showSubtitleDialog("Reset failed");
                break;

              case 3:
                getConnectivityManager().bindProcessToNetwork(null);
                requestReset();
                break;
            }
          });
        }


        @Override
        public void onLost(Network network) {
          super.onLost(network);
          // No cloud reply yet, so the drop interrupted the reset and the user is told.
          if (! connected) {
            showErrorDialog("Lost Connection",
                "We have lost connection with the device WiFi. Please confirm if " +
                    "the device is nearby and turned ON and then try again.");
          }

          getConnectivityManager().bindProcessToNetwork(null);
        }

        @Override
        public void onUnavailable() {
          super.onUnavailable();
          // Called when no matching network turns up within the 60000 ms request timeout.
          showErrorDialog("Unable to connect",
              "We are unable to connect with the device WiFi. " +
                  "It does not seem to be nearby.");
          getConnectivityManager().bindProcessToNetwork(null);
        }
      };

      getConnectivityManager().requestNetwork(
          NetworkUtils.createNetworkRequest(
              thing.getSsid(),
              thing.getProvisioningHardwareId(),
              thing.getPassword(),
              thing.isDirectControlSupported()
          ),
          networkCallback,
          60000);
    } else {
      stateMonitor = new LegacyResetTask(getApplicationContext(), udid);
      stateMonitor.start(this::onWifiStateChanged);
    }

    // Set on both paths; readyToReset stays false until the monitor first reports a change.
    wifiWatcher.setOnChangeListener(this::setReadyToReset);
  }


  @Override
  protected void onStop() {
    // Teardown runs on every stop: legacy task, queued checks, dialog, network binding and
    // callback, monitor, then pending requests tagged with TAG.
    if (stateMonitor != null) {
      stateMonitor.stop();
    }

    if (statusHandler != null) {
      statusHandler.cancelPolling();
    }

    if (errorDialog != null && errorDialog.isShowing()) {
      errorDialog.dismiss();
    }

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
        && networkCallback != null) {
      // Unbinds before unregistering so the process is not left tied to a network that is no
      // longer requested.
      getConnectivityManager().bindProcessToNetwork(null);
      getConnectivityManager().unregisterNetworkCallback(networkCallback);
    }

    if (wifiWatcher != null) {
      wifiWatcher.stop();
    }

    IACEApp.getInstance().cancelPendingRequests(TAG);

    super.onStop();
  }
}
