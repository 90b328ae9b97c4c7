/*
 * Joins the phone to a device's own Wi-Fi access point during setup and shows a three-step
 * progress view for connect, configure and check. On Android Q and later, a NetworkRequest with a
 * 60 s timeout reports the result through its callback. On older versions, startConnection clears
 * stale saved networks, adds and enables a WPA configuration, and WifiStateHandler polls the
 * supplicant state every 500 ms until an address is leased. Both paths store the device's DHCP
 * server address as the host address and end in onConnectionSucceeded or onConnectionFailed.
 * onCreate must bind the views before startConnection is called, and onStart sets deviceKey for
 * event tracking.
 */
package com.galvoza.base;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.galvoza.IACEApp;
import com.galvoza.db.dbModels.Device;
import com.rrkabel.smart.R;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import logging.Logger2;

import org.json.JSONException;

import util.CryptoUtils;
import util.NetworkUtils;

public abstract class ThingConnectActivity extends ConnectedBaseActivity {
	/**
	 * Used only in the crash log message when no stored device is found.
	 */
	protected static final String logTag = "n";
	private ProgressBar step1Progress, step2Progress, step3Progress;
	private ImageView step1Check, step2Check, step3Check;
	/**
	 * The configuration id from addNetwork on the pre-Q path, or -1 when no stored id could be
	 * read.
	 */
	private int networkId;
	private ConnectivityManager connectivityManager;
	private WifiManager wifiManager;
	private NetworkRequest networkRequest;
	private ConnectivityManager.NetworkCallback networkCallback;
	private WifiStateHandler stateHandler;
	private TextView progressText, timerText, deviceNameText, titleText;
	/**
	 * The device's DHCP server address as a string. It is set by the network callback on Q+ and by
	 * the poller on older versions.
	 */
	private String hostAddress;
	private String ssid;
	/**
	 * Set from bindProcessToNetwork in onAvailable. It decides whether unbindFromNetwork acts and
	 * whether the poller reads DHCP addresses.
	 */
	private boolean boundToNetwork = false;
	private Device thing;
	/**
	 * Hash of the session token and client id, recomputed in onStart and passed with every tracked
	 * event.
	 */
	public String deviceKey;
	private ConstraintLayout stepsLayout;

	/**
	 * Create a new network callback.  This network callback is notified when the
	 * network of the device becomes available or is lost
	 * @return A ConnectivityManager.NetworkCallback.
	 */
	private ConnectivityManager.NetworkCallback createNetworkCallback() {
		return new ConnectivityManager.NetworkCallback() {
			@Override
			public void onAvailable(Network network) {
				// Acts only while the current Wi-Fi SSID contains the target ssid, so other
				// networks that satisfy the request are ignored.
				if (wifiManager.getConnectionInfo().getSSID().contains(ssid)) {
					super.onAvailable(network);
					// Binding routes the app's sockets through the device network even though it
					// offers no internet.
					boundToNetwork = connectivityManager.bindProcessToNetwork(network);
					String serverAddress;
					// The DHCP server is taken as the device. If the address bytes cannot be
					// converted, the "device.host" setting is used, with its built-in default when
					// that setting is absent.
					byte[] addressBytes = NetworkUtils.ipToBytes(wifiManager.getDhcpInfo().serverAddress);
					try {
						serverAddress = InetAddress.getByAddress(addressBytes).getHostAddress();
					} catch (UnknownHostException e) {
						Logger2.logException(e);
						serverAddress = IACEApp.setting("device.host", "192.168.4.1");
					}
					// Below Q the process is still bound here, but success is reported only by
					// WifiStateHandler once it sees a leased address.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
						setHostAddress(serverAddress);
						onConnectionSucceeded();
					}
				}
			}

			@Override
			public void onLost(Network network) {
				Logger2.warn("Network Lost");
				// On Q+ a lost device network counts as a failure. Below Q, disconnects are left
				// to the poller.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					onConnectionFailed();
				}
				super.onLost(network);
			}

			@Override
			public void onUnavailable() {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
					// Reached after the 60 s timeout given to requestNetwork. Clearing
					// networkCallback lets a later startConnection file a fresh request.
					connectivityManager.unregisterNetworkCallback(this);
					networkCallback = null;
					onConnectionFailed();
				}
				super.onUnavailable();
			}

		};
	}

	/**
	 * Build a network requests for the wifi networks.  This is just for listening
	 * to network changes
	 * @return A NetworkRequest
	 */
	private NetworkRequest buildNetworkRequest() {
		// Matches trusted Wi-Fi networks. Dropping the internet and captive-portal capabilities
		// means access points without either still match. It is only registered below Q, to learn
		// about the network and bind to it.
		return new NetworkRequest.Builder()
				.addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
				.addCapability(NetworkCapabilities.NET_CAPABILITY_TRUSTED)
				.removeCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
				.removeCapability(NetworkCapabilities.NET_CAPABILITY_CAPTIVE_PORTAL)
				.build();
	}

	/**
	 * The caller's listener runs first, while the activity is still alive. Only then is the dialog
	 * dismissed and the activity finished.
	 */
	private void runDialogAction(View.OnClickListener failedListener, Dialog dialog, View v) {
		failedListener.onClick(v);
		dialog.dismiss();
		finish();
	}

	public void setTitleText(String title){
		titleText.setText(title);
	}

	/**
	 * Does nothing once the activity is finishing or destroyed, since the dialog needs a live
	 * window. Codes other than E001, E002 and E005 produce empty title and details.
	 */
	protected void showWifiErrorDialog(String code,final View.OnClickListener failedListener) {
		if (isFinishing() || isDestroyed()) {
			return;
		}
		Dialog dialog = new Dialog(this);
		dialog.setContentView(R.layout.dialog_wifi_error);
		TextView title = dialog.findViewById(R.id.dialog_wifi_error_title);
		TextView subtitle = dialog.findViewById(R.id.dialog_wifi_error_subtitle);
		Button Ok = dialog.findViewById(R.id.dialog_wifi_ok_button);
		title.setText(getErrorTitle(code));
		subtitle.setText(getErrorDetails(code));
		Ok.setOnClickListener(view -> runDialogAction(failedListener, dialog, view));
		Window window = dialog.getWindow();
		if (window != null) {
			window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
			window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
		// Dismissing by back or an outside tap closes only the dialog: the listener is not run and
		// the activity is not finished.
		dialog.setCancelable(true);
		dialog.show();
	}

	/**
	 * Safe to call when no handler exists, which is always the case on the Q+ path.
	 */
	public void stopStateHandler(){
		if (stateHandler != null) {
			stateHandler.stopMonitoring();
		}
	}


	/**
	 * Unbind from the current wireless network.
	 */
	public void unbindFromNetwork() {
		// Releases the process binding and unregisters the callback. Clearing the field lets the
		// next startConnection register a new one.
		if (isBoundToNetwork()) {
			Logger2.debug("Unbinding process");
			connectivityManager.bindProcessToNetwork(null);
			connectivityManager.unregisterNetworkCallback(networkCallback);
			networkCallback = null;
			boundToNetwork = false;
		}
	}

	public void setProgressText(int res){
		progressText.setText(res);
	}

	/**
	 * The three step methods move forward in order. Step 1 gets a check and step 2 a spinner, then
	 * step 2 a check and step 3 a spinner, then step 3 a check. resetStepIcons returns to the
	 * start.
	 */
	void showConnectStepDone(){
		step1Progress.setVisibility(View.INVISIBLE);
		step1Check.setVisibility(View.VISIBLE);
		step1Check.setImageDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(this,R.drawable.ic_process_check_primary));
		step2Check.setVisibility(View.INVISIBLE);
		step2Progress.setVisibility(View.VISIBLE);
	}

	void showConfigureStepDone(){
		step2Check.setVisibility(View.VISIBLE);
		step2Check.setImageDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(this,R.drawable.ic_process_check_primary));
		step2Progress.setVisibility(View.INVISIBLE);
		step3Progress.setVisibility(View.VISIBLE);
		step3Check.setVisibility(View.INVISIBLE);
	}

	void showCheckStepDone(){
		step3Progress.setVisibility(View.INVISIBLE);
		step3Check.setVisibility(View.VISIBLE);
		step3Check.setImageDrawable(androidx.appcompat.content.res.AppCompatResources.getDrawable(this,R.drawable.ic_process_check_primary));
	}

	public String getHostAddress() {
		return hostAddress;
	}

	/**
	 * Joins a "possible reasons" header and the reasons with newlines: two reasons for E001, three
	 * for E002 and seven for E005. Other codes give "". The code must not be null, since a switch
	 * on a null String throws NullPointerException.
	 */
	protected String getErrorDetails(String errorCode) {
		String details = "";
		switch (errorCode) {
			case "E001":
				details = getString(R.string.activity_connect_and_configure_possible_reasons) + "\n" + getString(R.string.activity_connect_and_configure_error1_1) + "\n" + getString(R.string.activity_connect_and_configure_error1_2);
				break;
			case "E002":
				details = getString(R.string.activity_connect_and_configure_possible_reasons) + "\n" + getString(R.string.activity_connect_and_configure_error2_1) + "\n" + getString(R.string.activity_connect_and_configure_error2_2) + "\n" + getString(R.string.activity_connect_and_configure_error2_3);
				break;
			case "E005":
				details = getString(R.string.activity_connect_and_configure_possible_reasons) + "\n" + getString(R.string.activity_connect_and_configure_error3_1) + "\n" + getString(R.string.activity_connect_and_configure_error3_2) + "\n" + getString(R.string.activity_connect_and_configure_error3_3) + "\n" + getString(R.string.activity_connect_and_configure_error3_4) + "\n" + getString(R.string.activity_connect_and_configure_error3_5) + "\n" + getString(R.string.activity_connect_and_configure_error3_6) + "\n" + getString(R.string.activity_connect_and_configure_error3_7);
				break;
		}
		return details;
	}

	/**
	 * E001 and E002 share the "unable to connect" title, and E005 uses "unable to configure".
	 */
	protected String getErrorTitle(String errorCode) {
		String title = "";
		switch (errorCode) {
			case "E001":
			case "E002":
				title = getString(R.string.unable_to_connect);
				break;
			case "E005":
				title = getString(R.string.unable_to_configure);
				break;
		}
		return title;
	}

	public int getNetworkId() {
		return networkId;
	}

	public Device getThing(){
		return thing;
	}

	public TextView getTimerText() {
		return timerText;
	}


	/**
	 * The views must be found before resetStepIcons, which dereferences every step view.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_connect_configure);
		progressText=findViewById(R.id.activity_connect_configure_progress_textview);
		timerText=findViewById(R.id.activity_connect_configure_check_timer_tv);
		step1Check=findViewById(R.id.activity_connect_configure_connect_step_1_check);
		step2Check=findViewById(R.id.activity_connect_configure_configure_step_2_check);
		step3Check=findViewById(R.id.activity_connect_configure_check_step_3_check);

		step1Progress=findViewById(R.id.activity_connect_configure_connect_step_1_pb);
		step2Progress=findViewById(R.id.activity_connect_configure_configure_step_2_pb);
		step3Progress=findViewById(R.id.activity_connect_configure_check_step_3_pb);
		stepsLayout = findViewById(R.id.activity_connect_configure_Steps_layout);
		deviceNameText = findViewById(R.id.connect_and_configure_device_name_textView);
		titleText = findViewById(R.id.fragment_cnc_title);
		connectivityManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

		resetStepIcons();
	}

	@Override
	protected void onStart() {
		super.onStart();
		// The session token and client id are joined with ':' before hashing.
		deviceKey=CryptoUtils.hash(getSessionToken()+':'+IACEApp.getInstance().getClientId());
	}

	public WifiManager getWifiManager() {
		return wifiManager;
	}

	public boolean isBoundToNetwork() {
		return boundToNetwork;
	}

	/**
	 * Back is ignored, so the activity ends only through its own finish() calls, such as the error
	 * dialog's OK button or the early exits in startConnection.
	 */
	@Override
	public void onBackPressed() {}

	public void showConfigureStep(){
		showConfigureStepDone();
	}

	public void showCheckStep(){
		showCheckStepDone();
	}




	/**
	 * May be called from the network callback or the poller, so the icon reset is posted to the UI
	 * thread.
	 */
	protected void onConnectionFailed() {
		Logger2.error( "Connection to device cannot be established");
		runOnUiThread(this::resetStepIcons);
		IACEApp.getInstance().getEventTracker().trackConnectionFailed(ssid,getSessionUser(),deviceKey);
	}

	/**
	 * Like the failure path, this posts the step change to the UI thread, because the Q+ callback
	 * calls it off the UI thread.
	 */
	protected void onConnectionSucceeded() {
		Logger2.debug("Connection to device is successful");
		runOnUiThread(this::showConnectStepDone);
		IACEApp.getInstance().getEventTracker().trackConnectionSucceeded(ssid,getSessionUser(),deviceKey);
	}

	/**
	 * Removes the saved device network, keeping its id stored if the removal fails
	 */
	public void removeSavedNetwork() {
		try {
			// When removal fails, the ssid-to-id pair is stored. The next pre-Q startConnection
			// reads it back and removes that network first.
			if (wifiManager.removeNetwork(networkId)) {
				AppStorage.removeNetworkInfo(this,  ssid);
			} else {
				AppStorage.saveNetworkInfo(this, ssid,networkId);
			}
		} catch (JSONException e) {
			Logger2.error( e.toString());
		}
	}

	/**
	 * Tries to initiate a wireless connection to the access point of the device
	 */
	public boolean startConnection(String ssid, boolean connectionAttempt) {
		// The ssid is stored before any check, because the callbacks and the event tracker read
		// it.
		this.ssid = ssid;
		// connectionAttempt only decides whether the step progress is visible.
		if(connectionAttempt){
			stepsLayout.setVisibility(View.VISIBLE);
		}else{
			stepsLayout.setVisibility(View.INVISIBLE);
		}
		thing = AppStorage.getThing(this,ssid);
		if (thing == null) {
			Logger2.error("Data corruption");
			FirebaseCrashlytics.getInstance().log("Thing is null in class = " + logTag);
			finish();
			return false;
		}
		deviceNameText.setText(thing.getDisplayName());
		// Each early exit below finishes the activity and returns false: Wi-Fi is off, or any
		// network carries VPN transport.
		if (!wifiManager.isWifiEnabled()) {
			showToast(R.string.app_err_wifi_disabled, Toast.LENGTH_LONG);
			finish();
			return false;
		}
		Network[] networks=connectivityManager.getAllNetworks();
		for (Network network:networks){
			NetworkCapabilities networkCapabilities=connectivityManager.getNetworkCapabilities(network);
			if(null!=networkCapabilities&&networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)){
				showToastText("Please disable VPN to proceed",Toast.LENGTH_LONG );
				finish();
				return false;
			}
		}
		// On Q+, true means only that the request is filed. The outcome arrives later through the
		// callback.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
			// The request is built once, and a callback is filed only while none is live, so
			// repeated calls do not file a second request. The timeout is 60 * 1000 = 60000 ms,
			// after which onUnavailable reports failure.
			if (networkRequest == null) {
				networkRequest = NetworkUtils.createNetworkRequest(thing.getSsid(),thing.getProvisioningHardwareId(),thing.getPassword(),thing.isDirectControlSupported());
			}
			if (networkCallback == null) {
				this.networkCallback = createNetworkCallback();
				connectivityManager.requestNetwork(networkRequest, networkCallback, 60 * 1000);
			}
			return true;
		} else {
			try {
				// An id stored by an earlier failed removal is cleared first. An unreadable store
				// is treated as no id, -1.
				networkId =AppStorage.getNetworkInfo(this, ssid) ;
			} catch (JSONException e) {
				Logger2.warn( e.toString());
				networkId = -1;
			}
			if (networkId != -1) {
				wifiManager.removeNetwork(networkId);
				try {
					AppStorage.removeNetworkInfo(this, ssid);
				} catch (JSONException e) {
					Logger2.warn(e.toString());
				}
			}
			List<WifiConfiguration> networkList = null;
			try {
				// The list may be refused with a SecurityException, in which case the cleanup
				// below is skipped.
				networkList = wifiManager.getConfiguredNetworks();
			} catch ( SecurityException e){
				Logger2.warn(e.toString());
			}
			if (networkList != null && networkList.size() > 0) {
				for (WifiConfiguration item : networkList) {
					// Quotes are stripped and names ending in "-" plus the ssid are removed. For
					// example, a saved "\"Dev-AB12\"" with ssid "AB12" becomes "Dev-AB12", which
					// matches. If any such removal fails, the method returns false before adding a
					// configuration.
					if (item.SSID.replace("\"", "").endsWith("-"+ssid)) {
						Logger2.debug("Found network for = " + ssid+" / Network ID = "+item.networkId);
						if (!wifiManager.removeNetwork(item.networkId)) {
							return false;
						}
					}
				}
			}
			WifiConfiguration wifiConfig=NetworkUtils.createWifiConfiguration(thing.getSsid(),thing.getPassword(),"WPA",thing.isDirectControlSupported());
			// addNetwork returns -1 when the configuration cannot be saved. That is tracked and
			// returned as false.
			networkId=wifiManager.addNetwork(wifiConfig);
			if (networkId == -1) {
				Logger2.error("Unable to save wifi configuration for: %s", this.thing.getSsid());
				IACEApp.getInstance().getEventTracker().trackWifiConfigFailed(thing.getUdid(),getSessionUser(),deviceKey);
				return false;
			}
			// A new handler is created on each call, with the current ssid and networkId, after
			// the previous one is stopped.
			stopStateHandler();
			stateHandler = new WifiStateHandler(this, ssid, networkId);
			// The current Wi-Fi is dropped before the device network is enabled, so the supplicant
			// moves to it.
			wifiManager.disconnect();
			boolean  success=stateHandler.tryEnableNetwork();
			if(success){
				// Below Q the callback is registered as a listener, not requested, and is added
				// only while none is live.
				if (networkCallback == null) {
					this.networkCallback = createNetworkCallback();
					connectivityManager.registerNetworkCallback(buildNetworkRequest(), networkCallback);
				}
				// Resets the tick count to zero, so the 60 s timeout counts from this point.
				stateHandler.restartMonitoring();
			}
			return success;
		}
	}

	/**
	 * Returns to the initial view: step 1 spinning and steps 2 and 3 showing disabled checks. It
	 * runs at creation and on every failure.
	 */
	void resetStepIcons() {
		step1Check.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(),R.drawable.ic_process_check_disabled,null));
		step2Check.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(),R.drawable.ic_process_check_disabled,null));
		step3Check.setImageDrawable(androidx.core.content.res.ResourcesCompat.getDrawable(getResources(),R.drawable.ic_process_check_disabled,null));
		step1Check.setVisibility(View.INVISIBLE);
		step2Check.setVisibility(View.VISIBLE);
		step3Check.setVisibility(View.VISIBLE);
		step1Progress.setVisibility(View.VISIBLE);
		step2Progress.setVisibility(View.INVISIBLE);
		step3Progress.setVisibility(View.INVISIBLE);
	}

	public void setHostAddress(String hostAddress){
		this.hostAddress = hostAddress;
	}

	/**
	 * Polls the supplicant state of the wifi connection to the device every 500 ms
	 * and updates the progress of the activity
	 */
	private static class WifiStateHandler extends Handler {

		/**
		 * A weak reference, so pending messages do not keep the activity alive. Each use calls
		 * get() again.
		 */
		private final WeakReference<ThingConnectActivity> activityRef;

		/**
		 * Values as used below: -3 stopped, -2 joined a different network, -1 dropped from the
		 * device network, 0 just enabled, 1 scanning or associating, 2 associated or
		 * authenticating, 3 connected with an address.
		 */
		private int state = -3;

		private static final int DELAY_MS = 500;

		/**
		 * 120 ticks × 500 ms = 60 s of polling before checkTimeout forces a disconnect.
		 */
		private static final int MAX_TICKS = 120;

		private final String ssid;

		private final int networkId;

		/**
		 * Reset only by restartMonitoring, so re-enabling after landing on a different network
		 * keeps counting toward the timeout.
		 */
		private int elapsedTicks;

		/**
		 * True while polling is active. handleMessage does nothing when it is false.
		 */
		private boolean connected;

		/**
		 * Decremented only when re-enabling after a drop (state -1) succeeds. Three such
		 * recoveries take it from 3 to 0, and the next call returns false.
		 */
		private int retryCount = 3;

		WifiStateHandler(ThingConnectActivity activity, String ssid, int networkId) {
			// Uses the main looper, so handleMessage's text updates run on the UI thread.
			super(Looper.getMainLooper());
			this.activityRef = new WeakReference<>(activity);
			this.state = -3;
			this.ssid = ssid;
			this.networkId = networkId;
		}

		private boolean tryEnableNetwork() {
			if (retryCount <= 0) {
				Logger2.debug( "Request Connection Count finished");
				return false;
			}
			// Read before stopMonitoring, which resets state to -3 and would hide the drop.
			boolean dropped = state == -1;
			stopMonitoring();
			boolean success = activityRef.get().getWifiManager().enableNetwork(networkId, true);
			if (success) {
				if (dropped) {
					--retryCount;
				}
				// State 0 marks a fresh enable. A DISCONNECTED reading while state is 0 is skipped
				// instead of being treated as another drop.
				state = 0;
			}
			else{
				Logger2.debug( "Not able to enable network for connection");
				IACEApp.getInstance().getEventTracker().trackEnableNetworkFailed(ssid,activityRef.get().getSessionUser(),activityRef.get().deviceKey);
			}
			return success;
		}

		/**
		 * Runs on every poll. Once the count passes 120 (the 121st poll) while still monitoring,
		 * it stops polling, unbinds, removes the saved network and reports failure.
		 */
		private void checkTimeout() {
			++elapsedTicks;
			if (elapsedTicks > MAX_TICKS) {
				if (connected) {
					Logger2.error("Force disconnection from thing");
					stopMonitoring();
					activityRef.get().unbindFromNetwork();
					activityRef.get().removeSavedNetwork();
					activityRef.get().onConnectionFailed();
					IACEApp.getInstance().getEventTracker().trackForcedDisconnect(ssid,activityRef.get().getSessionUser(),activityRef.get().deviceKey);
				}
			}
		}

		/**
		 * Clearing pending messages before posting keeps a single polling chain. The tick count is
		 * left as it is.
		 */
		private synchronized void startMonitoring() {
			connected = true;
			removeCallbacksAndMessages(null);
			sendEmptyMessage(0);
		}

		private synchronized void restartMonitoring() {
			connected = true;
			elapsedTicks = 0;
			removeCallbacksAndMessages(null);
			sendEmptyMessage(0);
		}

		/**
		 * Clears pending polls and returns state to -3, the stopped value.
		 */
		private synchronized void stopMonitoring() {
			connected = false;
			removeCallbacksAndMessages(null);
			state = -3;
		}

		@Override
		public void handleMessage(Message msg) {
			String serverAddress = "";
			if (connected) {
				WifiInfo connectedWifiInfo = activityRef.get().getWifiManager().getConnectionInfo();
				Logger2.debug("SSID="+connectedWifiInfo.getSSID()+", STATE="+connectedWifiInfo.getSupplicantState().name());
				checkTimeout();
				switch (connectedWifiInfo.getSupplicantState()) {
					case SCANNING:
						activityRef.get().setProgressText(R.string.app_device_wifi_state_scanning);
						state = 1;
						break;
					case ASSOCIATING:
						if (connectedWifiInfo.getSSID().contains(ssid)) {
							activityRef.get().setProgressText(R.string.app_device_wifi_state_connecting);
							state =1;
						}
						break;
					case ASSOCIATED:
						if (connectedWifiInfo.getSSID().contains(ssid)) {
							activityRef.get().setProgressText(R.string.app_device_wifi_state_connecting);
							state = 2;
						}
						break;
					case AUTHENTICATING:
						if (connectedWifiInfo.getSSID().contains(ssid)) {
							activityRef.get().setProgressText(R.string.app_device_wifi_state_auth);
							state = 2;
						}
						break;
					case COMPLETED:
						// On the device network, state moves to 2 until an address is read, unless
						// it is already 3. On any other network the device network is re-enabled
						// and monitoring restarts without resetting ticks. If re-enabling fails,
						// the flow ends in failure. The return skips the reschedule at the end.
						if (connectedWifiInfo.getSSID().contains(ssid)) {
							if (state != 3) {
								state = 2;
								activityRef.get().setProgressText(R.string.app_device_wifi_state_auth_complete);
							}
						} else {
							state = -2;
							activityRef.get().setProgressText(R.string.app_device_wifi_state_disconnected);
							if (tryEnableNetwork()) {
								startMonitoring();
							} else {
								activityRef.get().removeSavedNetwork();
								activityRef.get().unbindFromNetwork();
								activityRef.get().onConnectionFailed();
							}
							return;
						}
						// Addresses are read only after the network callback has bound the
						// process.
						if (activityRef.get().isBoundToNetwork()) {
							DhcpInfo wifiDhcpInfo = activityRef.get().getWifiManager().getDhcpInfo();
							byte[] clientAddressBytes = NetworkUtils.ipToBytes(wifiDhcpInfo.ipAddress);
							String clientAddress = "";
							try {
								clientAddress = InetAddress.getByAddress(clientAddressBytes).toString();
							} catch (UnknownHostException e) {
							}
							byte[] addressBytes = NetworkUtils.ipToBytes(wifiDhcpInfo.serverAddress);
							try {
								serverAddress = InetAddress.getByAddress(addressBytes).getHostAddress();
							} catch (UnknownHostException e) {
								Logger2.error( e.toString());
							}
							if (serverAddress == null || serverAddress.length() == 0 || clientAddress.length() == 0 || clientAddress.equals("/0.0.0.0")) {
								break;
							}
							activityRef.get().setHostAddress(serverAddress);
							// The host address is refreshed on every poll, but state 3 makes
							// success be reported only once.
							if (state == 3) {
								break;
							}
							state = 3;
							activityRef.get().setProgressText(R.string.app_device_wifi_state_connected);
							activityRef.get().onConnectionSucceeded();
						}
						break;
					case DISCONNECTED:
						// A disconnect counts only on the device network and is ignored right
						// after enabling (state 0). Otherwise it is a drop: re-enabling uses up a
						// retry and restarts monitoring with ticks reset to zero.
						if (connectedWifiInfo.getSSID().contains(ssid)) {
							activityRef.get().setProgressText(R.string.app_device_wifi_state_disconnected);
							if (state == 0) {
								break;
							}
							state = -1;
							if (tryEnableNetwork()) {
								restartMonitoring();
							} else {
								activityRef.get().removeSavedNetwork();
								activityRef.get().unbindFromNetwork();
								activityRef.get().onConnectionFailed();
							}
							return;
						}
						break;
				}
				// Reached after every case except the two paths that return early, keeping the 500
				// ms loop going.
				sendEmptyMessageDelayed(0, DELAY_MS);
			}
		}
	}
}
