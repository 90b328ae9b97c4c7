/*
 * Runs a three-step Wi-Fi provisioning flow: it checks that the network named in the launching
 * intent is in range on 2.4 GHz, broadcasts that network's credentials to nearby devices through
 * an EsptouchTask on a background AsyncTask, and looks up each responding device on the server by
 * MAC. onScanResults starts the countdown and ScanConfigTask. Each device the task reports passes
 * through addScanResult to a server lookup, and bridge devices also wait for a connection-manager
 * listener and a config fetch before they count as configured. foundDevices, responseCount and
 * scanFinished are shared by the task and network callbacks, and finishScan is triggered once the
 * scan has ended and every found device has answered. Success shows a dialog that leads to the
 * add-to-room screen; failures show an error dialog whose buttons open a retry screen and close
 * this one.
 */
package com.galvoza.smartthings.things.ui;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.ClientError;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.galvoza.IACEApp;
import com.galvoza.base.AppStorage;
import com.galvoza.base.LocationPermissionActivity;
import com.galvoza.db.dbModels.Device;
import com.galvoza.db.dbModels.DeviceState;
import com.rrkabel.smart.R;

import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import api.ApiClient;
import logging.Logger2;
import app.ui.Navigator;
import util.NetworkUtils;
import com.espressif.iot.esptouch.EsptouchTask;
import com.espressif.iot.esptouch.IEsptouchResult;
import com.espressif.iot.esptouch.IEsptouchTask;
import androidx.core.content.res.ResourcesCompat;

public class QuickConnectActivity extends LocationPermissionActivity {
	public static final String TAG = "QuickConnectActivity";

	private WifiManager wifiManager;
	private WifiScanReceiver wifiScanReceiver;
	/**
	 * Maps each device BSSID reported by the provisioning task to the address text from its
	 * result; its size is the number of server lookups that finishScan waits for.
	 */
	private Map<String, String> foundDevices;
	/**
	 * Counts finished server lookups, whether they succeeded or failed, so it can be compared with
	 * foundDevices.size() to know when every lookup has answered.
	 */
	private int responseCount;
	private String password;
	private String ssid;
	private String bssid;
	/**
	 * Stays null until the target network is confirmed; onStart uses this to decide whether a scan
	 * still has to run.
	 */
	private ScanConfigTask scanTask;
	private Dialog dialog;
	/**
	 * Filled with non-bridge devices straight from the lookup, and with bridge devices only after
	 * their config arrives; finishScan fails if it is empty.
	 */
	private List<Device> configuredDevices;
	/**
	 * UDIDs that still have a connection-manager listener registered, so onDestroy can remove any
	 * that never fired.
	 */
	private final List<String> listenerUdids = new ArrayList<>();

	private Drawable disabledCheckDrawable;
	private Drawable primaryCheckDrawable;

	private ProgressBar step1ProgressBar;
	private ProgressBar step2ProgressBar;
	private ProgressBar step3ProgressBar;

	private ImageView step1CheckIcon;
	private ImageView step2CheckIcon;
	private ImageView step3CheckIcon;

	private TextView step2Text;
	private TextView step1Text;
	private TextView countdownText;

	private RelativeLayout step2ProgressLayout;
	private CountDownTimer countdownTimer;
	private String attemptId;
	/**
	 * Set false in the task's background thread and true in onScanComplete; lookup callbacks call
	 * finishScan only when this is true.
	 */
	private boolean scanFinished;

	/**
	 * Each of ssid and password must be present and not blank, or the screen shows a toast and
	 * closes before any view is bound.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_quick_connect);

		Bundle extras = getIntent().getExtras();

		if (extras == null) {
			showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
			finish();
			return;
		}

		ssid = extras.getString("ssid");
		if (ssid == null || ssid.trim().isEmpty()) {
			showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
			finish();
			return;
		}

		password = extras.getString("password");
		if (password == null || password.trim().isEmpty()) {
			showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
			finish();
			return;
		}
		attemptId = extras.getString("attemptId");
		// A missing attemptId becomes an empty id rather than null, so the event-tracking calls
		// always get a value.
		if(attemptId==null){
			attemptId="";
		}

		Resources res = getResources();
		disabledCheckDrawable = ResourcesCompat.getDrawable(res, R.drawable.ic_process_check_disabled, null);
		primaryCheckDrawable = ResourcesCompat.getDrawable(res, R.drawable.ic_process_check_primary, null);

		step2ProgressLayout = findViewById(R.id.activity_qc_step2_progress_rl);
		countdownText = findViewById(R.id.activity_qc_step_2_rtimer_tv);
		step1ProgressBar = findViewById(R.id.activity_qc_step_1_pb);
		step2ProgressBar = findViewById(R.id.activity_qc_step_2_pb);
		step3ProgressBar = findViewById(R.id.activity_qc_step_3_pb);

		step1CheckIcon = findViewById(R.id.activity_qc_step_1_check);
		step2CheckIcon = findViewById(R.id.activity_qc_step_2_check);
		step3CheckIcon = findViewById(R.id.activity_qc_step_3_check);

		step2Text = findViewById(R.id.activity_qc_step_2_txt);
		step1Text = findViewById(R.id.activity_qc_step_1_txt);

		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiScanReceiver = new WifiScanReceiver();

		foundDevices = new HashMap<>();
		responseCount = 0;
		configuredDevices = new ArrayList<>();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (wifiScanReceiver != null) {
			wifiScanReceiver.unregister();
		}

		// cancel(true) stops onPostExecute from running, so no dialog is built for a screen that
		// is being destroyed.
		if (scanTask != null && (scanTask.getStatus() == AsyncTask.Status.RUNNING || scanTask.getStatus() == AsyncTask.Status.PENDING)) {
			scanTask.cancel(true);
		}
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		if(countdownTimer!=null) {
			countdownTimer.cancel();
		}
		// Removes listeners of bridge devices whose update never arrived; applyDeviceUpdate
		// removes the others itself.
		for (String udid : listenerUdids) {
			IACEApp.getInstance().getConnectionManager().removeListeners(udid);
		}
		listenerUdids.clear();

		IACEApp.getInstance().getEventTracker().logQuickConnectClosed(getSessionUser(),attemptId);
	}

	/**
	 * Back is ignored so the user cannot leave in the middle of provisioning; the dialogs' buttons
	 * are the only way out.
	 */
	@Override
	public void onBackPressed() {
		//Do nothing
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Once a config task exists, returning to the foreground does not restart the flow. Before
		// that, as after an error dialog, each start scans again.
		if (scanTask == null) {
			resetStepIcons();
			startWifiScan();
		}
		IACEApp.getInstance().getEventTracker().logQuickConnectStarted(getSessionUser(), attemptId);
	}

	/**
	 * Listens for scan-complete broadcasts after a fresh scan has been requested; the registered
	 * flag makes register and unregister safe to call more than once.
	 */
	private class WifiScanReceiver extends BroadcastReceiver {
		private boolean registered;

		public void register() {
			if (!registered) {
				IntentFilter intentFilter = new IntentFilter();
				intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
				registerReceiver(this, intentFilter);
				registered = true;
			}
		}

		public void unregister() {
			if (registered) {
				try {
					// The exception is swallowed so that unregistering during onDestroy cannot
					// crash if the system has already dropped the receiver.
					unregisterReceiver(this);
				} catch (IllegalArgumentException e) {
					//Do nothing
				}
				registered = false;
			}
		}

		@SuppressLint("MissingPermission")
		@Override
		public void onReceive(Context context, Intent intent) {
			onScanResults(0, wifiManager.getScanResults());
		}
	}

	/**
	 * Static, holding the activity only through a WeakReference, so the long-running broadcast
	 * does not keep a closed activity in memory; each callback returns early once the activity is
	 * gone.
	 */
	private static class ScanConfigTask extends AsyncTask<byte[], IEsptouchResult, List<IEsptouchResult>> {
		private final WeakReference<QuickConnectActivity> activityRef;
		private final Object lock = new Object();

		ScanConfigTask(QuickConnectActivity activity) {
			activityRef = new WeakReference<>(activity);
		}

		@Override
		protected List<IEsptouchResult> doInBackground(byte[]... args) {
			QuickConnectActivity activity = activityRef.get();
			if (activity == null) return null;

			IEsptouchTask request;
			synchronized (lock) {
				byte[] ssid;
				byte[] bssid;
				byte[] password;
				Context context;

				ssid = activity.ssid.getBytes(StandardCharsets.UTF_8);
				// bssid was set by onScanResults before this task was created, so the conversion
				// always has a colon-separated value to parse.
				bssid = activity.bssidToBytes();
				password = activity.password.getBytes(StandardCharsets.UTF_8);
				context = activity.getApplicationContext();

				request = new EsptouchTask(ssid, bssid, password, context);

				request.setPackageBroadcast(true);
				// Each device is passed to onProgressUpdate as soon as it answers, so lookups
				// start before the whole task ends.
				request.setEsptouchListener(result -> publishUpdate(ScanConfigTask.this, result));
			}
			activity.scanFinished = false;
			// A count of -1 (zero or less) makes the library wait for as many devices as answer
			// until it times out, instead of stopping at a fixed number.
			return request.executeForResults(-1);
		}

		@Override
		protected void onPostExecute(List<IEsptouchResult> results) {
			QuickConnectActivity activity = activityRef.get();
			if (activity == null) return;

			// A null list comes from doInBackground when the activity was already gone. It still
			// ends step 2, and the error dialog follows if nothing was found.
			if (results == null) {
				activity.onScanComplete();
				return;
			}

			// If the first result was cancelled or failed, the loop is skipped, but devices
			// already added through progress updates are kept and onScanComplete still runs.
			IEsptouchResult firstResult = results.get(0);

			if(firstResult.isCancelled()) {
				activity.onScanComplete();
				return;
			}

			if (!firstResult.isSuc()) {
				activity.onScanComplete();
				return;
			}

			for (IEsptouchResult result : results) {
				activity.addScanResult(result.getBssid(), result.getInetAddress().toString().substring(1));
			}

			activity.onScanComplete();
		}

		@Override
		protected void onProgressUpdate(IEsptouchResult... results) {
			QuickConnectActivity activity = activityRef.get();
			if (activity == null) return;

			IEsptouchResult result = results[0];

			activity.addScanResult(result.getBssid(), result.getInetAddress().toString().substring(1));
		}

		/**
		 * Static helper that lets the listener lambda call the protected publishProgress on the
		 * task.
		 */
		private static void publishUpdate(ScanConfigTask task, IEsptouchResult result) {
			task.publishProgress(result);
		}
	}

	@SuppressLint ("MissingPermission")
	private void startWifiScan() {
		// Wi-Fi is off, so onScanResults gets null and shows the "not nearby" error without
		// scanning.
		if (!wifiManager.isWifiEnabled()) {
			onScanResults(-13, null);
			return;
		}
		showStep1Progress();

		// From Android O on, cached scan results are used at once when there are any, which avoids
		// a new scan.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			List<ScanResult> scanResults = wifiManager.getScanResults();
			if(scanResults!=null && scanResults.size()>0){
				onScanResults(0,scanResults);
				return;
			}
		}

		// The receiver is registered before startScan so the results broadcast cannot arrive
		// before anyone is listening.
		wifiScanReceiver.register();

		// If the scan request is refused, older API levels get null, which leads to the error
		// dialog; O and later fall back to cached results.
		if (!wifiManager.startScan()) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				onScanResults(-14, wifiManager.getScanResults());
			}else{
				onScanResults(-14,null);
			}
		}
	}

	private void resetStepIcons() {
		step1ProgressBar.setVisibility(View.GONE);
		step2ProgressLayout.setVisibility(View.GONE);
		step3ProgressBar.setVisibility(View.GONE);

		step1CheckIcon.setVisibility(View.VISIBLE);
		step1CheckIcon.setImageDrawable(disabledCheckDrawable);

		step2CheckIcon.setVisibility(View.VISIBLE);
		step2CheckIcon.setImageDrawable(disabledCheckDrawable);

		step3CheckIcon.setVisibility(View.VISIBLE);
		step3CheckIcon.setImageDrawable(disabledCheckDrawable);
	}

	/**
	 * Unregisters first so later scan broadcasts cannot run the flow again. It then finds the
	 * target SSID, compared case-insensitively, and keeps the last 2.4 GHz and 5 GHz BSSIDs seen
	 * for it.
	 */
	private void onScanResults(int status, List<ScanResult> results) {
		wifiScanReceiver.unregister();

		if (results == null || results.size() == 0) {
			showWifiError(R.string.app_error_dialog_title, R.string.app_wifi_not_nearby);
			IACEApp.getInstance().getEventTracker().logWifiNotNearby(getSessionUser(),attemptId);
			return;
		}

		String bssid24 = null;
		String bssid5 = null;
		boolean hasSsid = false;
		List<Integer> sameChannelBssidsCount = new ArrayList<>();

		// Channel of the network the phone is connected to now; scan entries on the same channel
		// are counted for the quality text.
		int currentChannel = NetworkUtils.frequencyToChannel(wifiManager.getConnectionInfo().getFrequency());

		for (ScanResult result : results) {
			if (result.SSID.equalsIgnoreCase(ssid)) {
				hasSsid = true;
                // 2.4 GHz channels sit below 2500 MHz (for example 2437 MHz), while 5 GHz ones are
                // far above, so this splits the bands.
                if(result.frequency<2500) {
                    bssid24 = result.BSSID;
                }else{
                    bssid5=result.BSSID;
                }
			}

			int channel = NetworkUtils.frequencyToChannel(result.frequency);

			if(channel == currentChannel) {
				// The list holds one channel number per matching scan entry; only its size is used
				// later.
				sameChannelBssidsCount.add(channel);
			}
		}

		if (!hasSsid) {
			showWifiError(R.string.app_error_dialog_title, R.string.app_wifi_not_nearby);
			IACEApp.getInstance().getEventTracker().logWifiNotNearby(getSessionUser(),attemptId);
			return;
		}

		String signalText = getSignalQualityText(sameChannelBssidsCount);
		step1Text.setText(signalText);

		IACEApp.getInstance().getEventTracker().logWifiQuality(getSessionUser(),attemptId,
				getSignalLevel(),
				currentChannel,
				sameChannelBssidsCount.size(),
				wifiManager.getConnectionInfo().getRssi()
		);

		showStep1Done();


		// Stops here if the network is seen only on 5 GHz. If no 2.4 GHz entry is found and no 5
		// GHz one either, bssid stays null.
		if(bssid24==null && bssid5!=null){
			showWifiError(R.string.app_error_dialog_title, R.string.app_wifi_5GHz);
			IACEApp.getInstance().getEventTracker().logWifi5GhzOnly(getSessionUser(),attemptId);
			return;
		}

		bssid=bssid24;

		// The countdown starts before the task so step 2 shows its timer while the background
		// broadcast is still running.
		startCountdown();
		scanTask = new ScanConfigTask(this);
		scanTask.execute(new byte[0]);
	}

	/**
	 * Parses each colon-separated hex pair into one byte. For example "aa:bb:cc:dd:ee:ff" gives
	 * six bytes, and "ff" parses to 255, which the cast turns into -1.
	 */
	private byte[] bssidToBytes() {
		String[] strValues = bssid.split(":");
		byte[] bssid = new byte[strValues.length];
		for (int bssidIndex = 0; bssidIndex < strValues.length; bssidIndex++) {
			int inInt = Integer.parseInt(strValues[bssidIndex],16);
			bssid[bssidIndex]=(byte) inInt;
		}
		return bssid;
	}

	/**
	 * Turns the current RSSI into one of five levels, 0 to 4.
	 */
	public int getSignalLevel() {
		return WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 5);
	}

	/**
	 * Levels 0 to 2 get one dot. Otherwise the number of same-channel entries decides: 1 gives
	 * three dots, 2 or 3 give two dots, and more than 3 give one dot. An empty list gives the
	 * unknown-quality text. For example, level 3 with two entries gives "..".
	 */
	public String getSignalQualityText(List<Integer> sameChannelBssidsCount) {
		if(getSignalLevel() <= 2) {
			//Signal Low;
			return getString(R.string.activity_qc_checking_wifi)+".";
		}else  if(sameChannelBssidsCount.size()==1){
			return getString(R.string.activity_qc_checking_wifi)+"...";
		}else  if(sameChannelBssidsCount.size()>1 && sameChannelBssidsCount.size()<=3){
			return getString(R.string.activity_qc_checking_wifi)+"..";
		}else  if(sameChannelBssidsCount.size()>3){
			return getString(R.string.activity_qc_checking_wifi)+".";
		} else{
			return getString(R.string.activity_qc_wifi_unknown_quality_text);
		}
	}

	/**
	 * Lookup callbacks share this counter, so it is incremented under the activity's monitor.
	 */
	private synchronized void incrementResponseCount() {
		responseCount++;
	}

	/**
	 * Called when the task ends. If every lookup has already answered (their own checks were
	 * skipped because scanFinished was false), finishScan runs here. For example, two devices
	 * whose lookups both returned early make 2 == 2 true at this point.
	 */
	private void onScanComplete() {
		showStep2Done();
		scanFinished=true;
		if (foundDevices.size() == 0) {
			showWifiError(R.string.app_error_dialog_title, R.string.app_wifi_scan_failed);
			IACEApp.getInstance().getEventTracker().logNoDevicesFound(getSessionUser(), attemptId);
			return;
		}
		showStep3Progress();

		if (responseCount == foundDevices.size()) {
			finishScan();
		}
	}

	private void addScanResult(String bssid, String scanResult) {
		// The same BSSID can come from both a progress update and the final results; only the
		// first starts a lookup.
		if (foundDevices.containsKey(bssid)) return;

		foundDevices.put(bssid, scanResult);
		int count = foundDevices.size();
		String scanningFound = getString(R.string.activity_qc_scanning_txt,foundDevices.size());
		String waiting = getString(R.string.activity_qc_scanning_wait_txt);
		String text = scanningFound + " " + waiting;
		step2Text.setText(text);

		queryDeviceByMac(bssid);
	}

	private void queryDeviceByMac(final String bssid) {
		// Insert colons between the hex pairs of the 12-digit MAC
		StringBuilder bssidBuilder = new StringBuilder(bssid.substring(0, 2));
		bssidBuilder.append(":")
				.append(bssid.substring(2, 4)).append(":")
				.append(bssid.substring(4, 6)).append(":")
				.append(bssid.substring(6, 8)).append(":")
				.append(bssid.substring(8, 10)).append(":")
				.append(bssid.substring(10));

		String formattedBssid = bssidBuilder.toString();

		// The callbacks keep the unformatted BSSID, because foundDevices is keyed by that form.
		ApiClient.findDeviceByMac(getSessionToken(), formattedBssid, ssid, response -> onDeviceFound(bssid, response), error -> onDeviceLookupError(error));
	}

	/**
	 * Counts the response before parsing, so a malformed body still moves toward finishScan.
	 * Non-bridge devices are sent a LAN message and counted as configured at once; bridges wait
	 * for a listener callback.
	 */
	private void onDeviceFound(String deviceBssid, String response) {
		incrementResponseCount();

		try {
			JSONObject jsonObject = new JSONObject(response);
			final Device device = new Device(jsonObject);
			String tmpDeviceSsid = foundDevices.get(deviceBssid);
			if(tmpDeviceSsid == null) {
				return;
			}
			AppStorage.saveThing(QuickConnectActivity.this, device);
			AppStorage.saveDeviceState(getApplicationContext(), DeviceState.forUdid(device.getUdid()));
			// The device is saved locally with a fresh state before the LAN message goes out to
			// it.
			IACEApp.getInstance().getConnectionManager().unsubscribeDevice(device.getUdid());

			if(!device.isBridge()) {
				IACEApp.getInstance().getConnectionManager().sendLanMessage(device.getUdid(),tmpDeviceSsid,device.getUserAccessToken(),device.getPassword());
				configuredDevices.add(device);
			} else {
				queryDeviceInfo(device, tmpDeviceSsid);
			}
		} catch (JSONException e) {
			Log.e(TAG, e.toString());
		}
		// Completes the flow only when this was the last outstanding lookup and the provisioning
		// task has already ended.
		if (responseCount == foundDevices.size() && scanFinished) {
			finishScan();
		}
	}

	/**
	 * A failed lookup still counts as an answer, so one unreachable device cannot hold up the
	 * rest; that device is never configured.
	 */
	private void onDeviceLookupError(VolleyError error) {
		incrementResponseCount();

		if (responseCount == foundDevices.size() && scanFinished) {
			finishScan();
		}
	}

	private void finishScan() {
		// Network callbacks can arrive after the screen has closed; this keeps a dialog from being
		// shown on a finishing activity.
		if(isFinishing()||isDestroyed()){
			return;
		}
		if (configuredDevices.size() == 0) {
			showWifiError(R.string.app_error_dialog_title, R.string.app_wifi_scan_failed);
			IACEApp.getInstance().getEventTracker().logNoDevicesConfigured(getSessionUser(),attemptId);
			return;
		}

		showStep3Done();
		try {
			// The Wi-Fi credentials are stored only when at least one device was configured.
			AppStorage.setUserWifi(this, ssid, password);
		} catch (JSONException e) {
			Logger2.log(e.toString());
		}
		showConfiguredDevices(configuredDevices);
	}

	private void showConfiguredDevices(List<Device> configuredDevices) {
		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		// Builds the UDID list passed to the add-to-room screen and logs each configured device as
		// it goes.
		ArrayList<String> deviceUdidsInternal = new ArrayList<>(configuredDevices.size());
		for (Device dev : configuredDevices) {
			deviceUdidsInternal.add(dev.getUdid());

			IACEApp.getInstance().getEventTracker().logDeviceConfigured(getSessionUser(),dev.getUdid(),attemptId);
		}

		// finalized effectively final for lambda
		final ArrayList<String> deviceUdids = deviceUdidsInternal;

		dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_configured_devices);

		RecyclerView recyclerView = dialog.findViewById(R.id.dialog_configured_devices_rv);
		recyclerView.setLayoutManager(new LinearLayoutManager(dialog.getContext()));
		RecyclerView.Adapter adapter = new ConfiguredDevicesAdapter(configuredDevices, QuickConnectActivity.this);
		recyclerView.setAdapter(adapter);

		Button addToRoomButton = dialog.findViewById(R.id.dialog_configured_devices_add_to_room_btn);
		addToRoomButton.setOnClickListener((view) -> onAddToRoomClicked(deviceUdids, view));

		Window window = dialog.getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			window.setGravity(Gravity.CENTER);
		}

		// The dialog cannot be cancelled, so the add-to-room button is the only way to move on.
		dialog.setCancelable(false);
		dialog.show();
	}

	private void onAddToRoomClicked(ArrayList<String> deviceIds, View triggerView) {
		Navigator.openAddToRoom(this, deviceIds);
		dialog.dismiss();
		finish();
	}

	/**
	 * Fetches the bridge's config from the server; success is handled by onDeviceInfoLoaded and
	 * failure by onDeviceInfoError.
	 */
	public void fetchDeviceConfig(Device device) {

		ApiClient.getDeviceConfig(
				getSessionToken(),
				device.getUdid(),
				device.getModelName(),
				response -> onDeviceInfoLoaded(device, response),
				error -> onDeviceInfoError(device, error)
		);
	}

	/**
	 * Runs after the server reset succeeds and removes the local copy saved in onDeviceFound.
	 */
	private void onConfigLoaded(String udid, String response) {
		try {
			AppStorage.deleteThing(this, udid);
		} catch (JSONException e) {
			Logger2.log(e.toString());
		}
	}

	/**
	 * Picks a message by error type: no connection, timeout, or otherwise a server error. For a
	 * ClientError it uses the response body when there is one. The message is only logged, then
	 * the device is reset, so it never joins configuredDevices.
	 */
	private void onDeviceInfoError(Device device, VolleyError error) {
		CharSequence errorStringId = getText(R.string.app_server_error);

		if (error instanceof NoConnectionError)
			errorStringId = getText(R.string.app_no_internet);
		else if (error instanceof TimeoutError) {
			errorStringId = getText(R.string.app_timeout_error);
		} else if (error instanceof ClientError) {
			NetworkResponse errorResponse = error.networkResponse;
			byte[] byteData = errorResponse.data;
			if (byteData != null) {
				errorStringId = new String(byteData, StandardCharsets.UTF_8);
				Logger2.tag(TAG).log(errorStringId.toString());
			}
		}

		Logger2.log(errorStringId.toString());
		resolveDevice(device.getUdid());
	}

	private void resolveDevice( String udid) {
		ApiClient.resetThing(getSessionToken(),udid,true,
				(response) -> onConfigLoaded(udid, response),
				(error) -> logVolleyError(error)
		);
	}

	private static void logVolleyError(VolleyError error) {
		Logger2.log(error.toString());
	}

	/**
	 * Copies name, config, version, type and ssid onto the device and saves it. The device is
	 * added to configuredDevices even when parsing fails part way, and the completion check runs
	 * again here.
	 */
	private void onDeviceInfoLoaded(Device device, String response) {
		try {
			JSONObject json = new JSONObject(response);
			String name = json.getString("name");
			String version = json.getString("config_ver");
			String ssid = json.getString("ssid");
			int type = json.getInt("type");
			JSONObject config = json.optJSONObject("config");

			device.setName(name);
			device.setConfigFromJson(config);
			device.setConfigVersion(version);
			device.setType(type);
			device.setSsid(ssid);
			AppStorage.updateThing(this, device);
		} catch (JSONException e) {
			Logger2.log(e.toString());
		}

		configuredDevices.add(device);
		if (responseCount == foundDevices.size() && scanFinished) {
			finishScan();
		}
	}

	/**
	 * Records the UDID first so that onDestroy can remove the listener if it never fires.
	 */
	private void queryDeviceInfo(Device device, String otherSSid) {
		listenerUdids.add(device.getUdid());
		IACEApp.getInstance().getConnectionManager().registerListeners(device.getUdid(), null, null,
				(requester, response) -> applyDeviceUpdate(device,otherSSid, requester, response)
		);
	}

	/**
	 * The listener arguments arrive as (requester, response), so newSsid receives the requester
	 * and modelId the response.
	 */
	private void applyDeviceUpdate(Device device, String deviceSsid, String newSsid, String modelId) {
		// An empty modelId stops here: the device is never configured and its listener stays
		// until onDestroy removes it.
		if (modelId.isEmpty()) {
			return;
		}

		device.setModelId(modelId);
		AppStorage.updateThing(this, device);
		IACEApp.getInstance().getConnectionManager().sendLanMessage(device.getUdid(),deviceSsid,device.getUserAccessToken(),device.getPassword());
		fetchDeviceConfig(device);

		// The listener is removed after the first non-empty update, so the config fetch is started
		// only once per bridge.
		IACEApp.getInstance().getConnectionManager().removeListeners(device.getUdid());
		listenerUdids.remove(device.getUdid());
	}

	private void showStep1Progress() {
		step1CheckIcon.setVisibility(View.GONE);
		step1ProgressBar.setVisibility(View.VISIBLE);
	}

	private void showStep3Progress() {
		step3CheckIcon.setVisibility(View.GONE);
		step3ProgressBar.setVisibility(View.VISIBLE);
	}

	private void showStep1Done() {
		step1ProgressBar.setVisibility(View.GONE);
		step1CheckIcon.setVisibility(View.VISIBLE);
		step1CheckIcon.setImageDrawable(primaryCheckDrawable);
	}

	private void showStep3Done() {
		step3ProgressBar.setVisibility(View.GONE);
		step3CheckIcon.setVisibility(View.VISIBLE);
		step3CheckIcon.setImageDrawable(primaryCheckDrawable);
	}

	/**
	 * Shows a 45-second countdown that ticks once per second. For example, with 30500 ms left the
	 * text shows 30, because millis/1000 drops the fraction.
	 */
	private void startCountdown() {
		step2CheckIcon.setVisibility(View.GONE);
		step2ProgressLayout.setVisibility(View.VISIBLE);
		countdownText.setText(String.valueOf(45));
		countdownTimer = new CountDownTimer(45000,1000){
			private void updateDisplay(long millis){
				countdownText.setText(String.valueOf(millis/1000));
			}

			@Override
			public void onTick(long l) {
				runOnUiThread(()->updateDisplay(l));
			}

			@Override
			public void onFinish() {

			}
		};
		countdownTimer.start();
	}
	/**
	 * Expects startCountdown to have run already; this holds because onScanComplete is reached
	 * only through the task that onScanResults starts after the countdown.
	 */
	private void showStep2Done() {
		step2ProgressLayout.setVisibility(View.GONE);
		countdownTimer.cancel();
		step2CheckIcon.setVisibility(View.VISIBLE);
		step2CheckIcon.setImageDrawable(primaryCheckDrawable);

		if (foundDevices.size() > 0) {
			step2Text.setText(getString(R.string.activity_qc_scanning_txt, foundDevices.size()));
		} else {
			step2Text.setText(getString(R.string.activity_qc_scanning_txt,0));
		}
	}

	/**
	 * Replaces any dialog that is showing and keeps the new one in the shared field, so onDestroy
	 * can dismiss it.
	 */
	private void showWifiError(int title, int subtitle) {

		if(isFinishing() || isDestroyed()){
			return;
		}

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}

		final Dialog errorDialog = new Dialog(QuickConnectActivity.this);
		dialog = errorDialog;
		errorDialog.setContentView(R.layout.dialog_wifi_error);

		TextView titleText = errorDialog.findViewById(R.id.dialog_wifi_error_title);
		TextView subtitleText = errorDialog.findViewById(R.id.dialog_wifi_error_subtitle);

		Button okButton = errorDialog.findViewById(R.id.dialog_wifi_ok_button);
		okButton.setText(R.string.screen_quick_connect_retry_quick_mode);

		Button retryButton = errorDialog.findViewById(R.id.dialog_wifi_retry_button);
		retryButton.setVisibility(View.VISIBLE);

		titleText.setText(title);
		subtitleText.setText(subtitle);

		okButton.setOnClickListener((view) -> onErrorOkClicked(errorDialog, view));

		retryButton.setOnClickListener((view)-> onErrorRetryClicked(errorDialog,view));

		Window window = errorDialog.getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		errorDialog.setCancelable(false);
		errorDialog.show();
	}

	/**
	 * Opens the quick-mode retry screen and closes this one.
	 */
	private void onErrorOkClicked( Dialog dialog, View triggerView) {
		Navigator.openQuickModeRetry(this);
		dialog.dismiss();
		finish();
	}

	/**
	 * Opens the other retry screen and closes this one.
	 */
	private void onErrorRetryClicked( Dialog dialog, View triggerView) {
		Navigator.openRetry(this);
		dialog.dismiss();
		finish();
	}
}
