/*
 * Scans nearby WiFi for things and returns the one the user taps to the calling screen. startScan
 * runs in onStart and on swipe-to-refresh; the scanning flag blocks overlapping scans, and
 * requestScan from WifiScanActivity ends in onScanFinished. That callback resets the progress UI,
 * reacts to negative result codes with dialogs, permission requests or a toast, then keeps SSIDs
 * starting with "iot5" and splits them on "-" into a type and a udid. The list adapter shares the
 * discoveredDevices list; a tap returns udid, name and ssid extras with RESULT_OK, and Back
 * returns RESULT_CANCELED.
 */
package com.galvoza.smartthings.wifi.ui;

import app.ui.Navigator;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.galvoza.db.dbModels.Device;
import com.rrkabel.smart.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ScanWiFiActivity
    extends WifiScanActivity {

  private static final String TAG = ScanWiFiActivity.class.getSimpleName();

  private SwipeRefreshLayout swipeRefresh;
  private TextView scanStatusText;
  private ProgressBar progressBar;
  private TextView refreshHintText;
  private ListView deviceListView;
  private DeviceListAdapter deviceAdapter;

  /**
   * Set in startScan and cleared in onScanFinished and onStop, so a refresh during a scan is
   * ignored but a later onStart can scan again.
   */
  private boolean scanning;
  /**
   * The same list object is held by the adapter, so it is only cleared or appended to, never
   * reassigned.
   */
  private ArrayList<Map<String, String>> discoveredDevices;
  private WifiManager wifiManager;
  private Dialog errorDialog;


  @Override
  protected void onScanFinished(int result, List<ScanResult> scanResults) {
    super.onScanFinished(result, scanResults);
    // The progress UI is reset before the result is checked, so failed scans also stop the
    // spinner.
    swipeRefresh.setRefreshing(false);
    scanning = false;
    progressBar.setVisibility(View.INVISIBLE);
    refreshHintText.setVisibility(View.VISIBLE);

    // -13 shows a dialog whose OK opens WiFi settings, -11 shows the location permission dialog,
    // -10 requests location permission, and -14 toasts only below Android O; other codes show
    // nothing. Parsing below then runs on whatever results came back.
    switch (result) {
      case -13:
        showErrorDialog("Enable WiFi",
            this.getString(R.string.app_err_wifi_disabled));
        break;

      case -11:
        showLocationPermissionDialog();
        break;

      case -10:
        requestLocationPermission();
        break;

      case -14:
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
          showToast(R.string.app_wifi_scan_failed, Toast.LENGTH_LONG);
        }

        break;
    }

    // The list was already cleared and redrawn in startScan, so returning without notifying the
    // adapter leaves it empty.
    if (scanResults == null || scanResults.size() == 0) {
      scanStatusText.setText(R.string.activity_add_device_wifi_scan_tv_no_devices);
      return;
    }

    for (ScanResult scanResult : scanResults) {
      // The SSID is lowercased first, so the prefix match ignores case.
      if (scanResult.SSID.toLowerCase().startsWith("iot5")) {
        Map<String, String> device = new HashMap<>();
        try {
          // Example: "IoT5-12-ABCDEF" gives type "12", udid "ABCDEF" and name "12-ABCD". Fewer
          // than three fields, or a udid shorter than 4 characters, throws
          // IndexOutOfBoundsException, and that entry is logged and skipped.
          String[] fields = scanResult.SSID.split("-");
          String type = fields[1];
          String udid = fields[2];

          device.put("name", type + "-" + udid.substring( 0, 4));
          device.put("udid", udid);
          device.put("ssid", scanResult.SSID);
          // Entries are not de-duplicated, so each matching scan result adds its own row.
          discoveredDevices.add(device);
        } catch (IndexOutOfBoundsException exception) {
          Log.w(TAG, "Invalid name: " + scanResult.SSID);
        }
      }
    }

    int numDevices = discoveredDevices.size();
    Log.d(TAG, "Number of devices discovered = " + numDevices);
    if (numDevices == 0) {
      scanStatusText.setText(R.string.activity_add_device_wifi_scan_tv_no_devices);
    } else if (numDevices == 1) {
      scanStatusText.setText(R.string.wifi_scan_tv_one_device);
    } else {
      // The device count is passed as the format argument of the plural message.
      scanStatusText.setText(getString(R.string.wifi_scan_tv_many_devices, numDevices));
    }

    deviceAdapter.notifyDataSetChanged();
  }


  public void showErrorDialog(String title, String subtitle) {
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
    TextView errorTitle = errorDialog.findViewById(R.id.error_custom_dialog_title);
    TextView errorSubtitle = errorDialog.findViewById(R.id.error_custom_dialog_subtitle);
    errorTitle.setText(title);
    errorSubtitle.setText(subtitle);
    // Not cancelable, so only the OK button closes it.
    errorDialog.setCancelable(false);

    okButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        // The screen stays open; when it becomes visible again after WiFi settings, onStart scans
        // again.
        if (errorDialog != null && errorDialog.isShowing()) {
          Navigator.openWifiSettings(ScanWiFiActivity.this);
          errorDialog.dismiss();
        }
      }
    });

    errorDialog.show();
  }


  public void startScan() {
    // The pull-to-refresh spinner is stopped at once; the progress bar shows the running scan
    // instead.
    swipeRefresh.setRefreshing(false);
    if (scanning) {
      return;
    }

    scanning = true;
    scanStatusText.setText(R.string.activity_add_device_wifi_scan_scan_status_tv);
    progressBar.setVisibility(View.VISIBLE);
    refreshHintText.setVisibility(View.INVISIBLE);
    // Old entries are dropped before the new scan, so results from earlier scans never mix in.
    discoveredDevices.clear();
    deviceAdapter.notifyDataSetChanged();
    requestScan();
  }


  @Override
  public void onBackPressed() {
    setResult(RESULT_CANCELED);
    finish();
  }


  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_wifi_scan);

    swipeRefresh = findViewById(R.id.wifi_scan_swp_layout);
    swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

      @Override
      public void onRefresh() {
        startScan();
      }
    });

    scanStatusText = findViewById(R.id.activity_wifi_scan_scanStatus_textView);
    progressBar = findViewById(R.id.activity_wifi_scan_progressbar);
    refreshHintText = findViewById(R.id.activity_wifi_scan_scanRefreshHint_textView);
    deviceListView = findViewById(R.id.activity_wifi_scan_devices_listView);
    discoveredDevices = new ArrayList<>();
    deviceAdapter = new DeviceListAdapter(discoveredDevices);
    deviceListView.setAdapter(deviceAdapter);
    deviceListView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes the shared list directly; the extras use the same keys as the map.
        Map<String, String> selectedDevice = discoveredDevices.get(position);
        Intent payload = new Intent();
        payload.putExtra("udid", selectedDevice.get("udid"));
        payload.putExtra("name", selectedDevice.get("name"));
        payload.putExtra("ssid", selectedDevice.get("ssid"));
        setResult(RESULT_OK, payload);
        finish();
      }
    });

    wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
  }


  private class DeviceListAdapter
      extends BaseAdapter {

    private LayoutInflater inflater;
    private ArrayList<Map<String, String>> devices;


    DeviceListAdapter(ArrayList<Map<String, String>> devices) {
      this.devices = devices;
      this.inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }


    @Override
    public int getCount() {
      return devices.size();
    }


    @Override
    public Object getItem(int position) {
      return devices.get(position);
    }


    @Override
    public long getItemId(int position) {
      // Rows have no stable id, so the position serves as the id.
      return position;
    }


    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      // Recycled rows are reused; only new ones are inflated.
      if (convertView == null) {
        convertView = inflater.inflate(R.layout.wifi_scan_device_list_row, null);
      }

      ImageView imageView = convertView.findViewById(R.id.wifi_scan_device_list_imageView);
      TextView nameView = convertView.findViewById(R.id.wifi_scan_device_list_name_textView);
      nameView.setText(devices.get(position).get("name"));
      // A known type picks the drawable "ic_thing_dark_" plus the type, such as ic_thing_dark_12;
      // -1 picks a generic board icon.
      int thingType = Device.getTypeFromName(devices.get(position).get("name"));
      int resourceId;

      if (thingType != -1) {
        resourceId = getResources().getIdentifier(
            "ic_thing_dark_" + thingType,
            "drawable",
            getApplicationContext().getPackageName());
      } else {
        resourceId = getResources().getIdentifier(
            "ic_developer_board_black_48dp",
            "drawable",
            getApplicationContext().getPackageName());
      }

      // getIdentifier returns 0 when no drawable has that name, and then the image is left
      // unchanged.
      if (resourceId != 0) {// resource found
        imageView.setImageDrawable(ContextCompat.getDrawable(getApplicationContext(), resourceId));
      }

      return convertView;
    }
  }


  @Override
  protected void onStart() {
    super.onStart();
    // Each time the screen becomes visible, a fresh scan starts.
    startScan();
  }


  @Override
  protected void onStop() {
    super.onStop();
    // Cleared so the scan started by the next onStart is not blocked.
    scanning = false;
    if (errorDialog != null && errorDialog.isShowing()) {
      errorDialog.dismiss();
    }
  }
}
