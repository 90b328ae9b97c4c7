package com.galvoza.base;

import android.os.Bundle;
import android.os.CountDownTimer;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.galvoza.IACEApp;
import com.galvoza.db.dbModels.Device;
import com.rrkabel.smart.R;

import java.util.ArrayList;

import app.ui.Navigator;
import device.route.DeviceRouter;
import local.LocalApi;
import logging.Logger2;

import org.json.JSONException;

/**
 * Gives the device named by "udid" the home Wi-Fi ("ssid", "password") in three steps: it joins the
 * device's own access point (connect), sends it the SSID and password over its local API (configure)
 * and waits, with the timer, until the device reports itself online through the cloud (check). A
 * device that had no home Wi-Fi yet is being added and goes on to a room, as after quick connect;
 * one that had goes back to its dashboard.
 */
public class ConnectAndConfigureActivity extends ThingConnectActivity implements DeviceRouter.ReachabilityListener {
	/** How long the check step waits for the device to come online, counted down on screen in seconds. */
	private static final long CHECK_TIMEOUT_MS = 60 * 1000;
	private String udid;
	private String ssid;
	private String password;
	private String attemptId;
	private boolean adding;
	private boolean configureSent;
	private CountDownTimer checkTimer;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Bundle b = getIntent().getExtras();
		if (b == null || b.getString("udid") == null || b.getString("ssid") == null || b.getString("password") == null) {
			showToast(R.string.app_something_bad, Toast.LENGTH_LONG);
			finish();
			return;
		}
		udid = b.getString("udid");
		ssid = b.getString("ssid");
		password = b.getString("password");
		attemptId = b.getString("attemptId", "");
		Device thing = AppStorage.getThing(this, udid);
		adding = thing == null || !thing.hasNetworkInfo();
		setTitleText(getString(adding ? R.string.activity_ws_add_wifi : R.string.activity_ws_update_wifi));
		if (!startConnection(udid, true)) {
			showWifiErrorDialog("E001", v -> backToWifiSetup());
		}
	}

	@Override
	protected void onStop() {
		stopStateHandler();
		super.onStop();
	}

	@Override
	protected void onDestroy() {
		if (checkTimer != null) {
			endCheck();
		}
		super.onDestroy();
	}

	private void backToWifiSetup() {
		Navigator.openBindingStatus(this, udid, attemptId, adding);
	}

	@Override
	protected void onConnectionFailed() {
		// Once the home Wi-Fi is sent, the device leaving its access point is expected.
		if (configureSent) {
			return;
		}
		super.onConnectionFailed();
		showWifiErrorDialog("E002", v -> backToWifiSetup());
	}

	@Override
	protected void onConnectionSucceeded() {
		// Below Q the state handler may report the same connection again.
		if (configureSent) {
			return;
		}
		configureSent = true;
		super.onConnectionSucceeded();
		LocalApi.sendWifiConfig(getHostAddress(), getThing().getUserAccessToken(), ssid, password,
				response -> onConfigured(),
				this::onConfigureFailed);
	}

	private void onConfigureFailed(VolleyError error) {
		Logger2.error(error.toString());
		stopStateHandler();
		unbindFromNetwork();
		showWifiErrorDialog("E002", v -> backToWifiSetup());
	}

	/**
	 * The device has the home Wi-Fi and leaves its access point, so the phone drops it too and
	 * listens for the device's cloud connection until the timer runs out.
	 */
	private void onConfigured() {
		stopStateHandler();
		unbindFromNetwork();
		showConfigureStep();
		IACEApp.getInstance().getConnectionManager().registerListeners(udid, null, this, null);
		checkTimer = new CountDownTimer(CHECK_TIMEOUT_MS, 1000) {
			@Override
			public void onTick(long millisUntilFinished) {
				getTimerText().setText(String.valueOf(millisUntilFinished / 1000));
			}

			@Override
			public void onFinish() {
				endCheck();
				showWifiErrorDialog("E005", v -> backToWifiSetup());
			}
		}.start();
	}

	private void endCheck() {
		checkTimer.cancel();
		checkTimer = null;
		IACEApp.getInstance().getConnectionManager().removeListeners(udid);
	}

	/** Called from the MQTT client's thread when the device's connection state arrives. */
	@Override
	public void onReachable(String udid, boolean reachable) {
		if (reachable) {
			runOnUiThread(this::onOnline);
		}
	}

	private void onOnline() {
		// The check already ended (timed out, or the screen is gone).
		if (checkTimer == null) {
			return;
		}
		endCheck();
		showCheckStep();
		Device thing = AppStorage.getThing(this, udid);
		if (thing != null) {
			thing.setInternetSsid(ssid);
			AppStorage.updateThing(this, thing);
		}
		try {
			AppStorage.setUserWifi(this, ssid, password);
		} catch (JSONException e) {
			Logger2.warn(e.toString());
		}
		showToastText(getString(R.string.activity_connect_and_configure_success, ssid), Toast.LENGTH_LONG);
		if (adding) {
			ArrayList<String> udids = new ArrayList<>();
			udids.add(udid);
			Navigator.openAddToRoom(this, udids);
		} else {
			Navigator.openThingDetails(this, udid);
		}
		finish();
	}
}
